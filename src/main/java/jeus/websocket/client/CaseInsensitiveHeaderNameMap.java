/*
 * Keeps handshake headers in a map whose name lookups ignore case, so "Origin" and "origin" reach
 * one entry, and copied-in names that differ only in case collapse to one. In read-only mode put
 * throws UnsupportedOperationException and the entry set cannot be changed.
 */
package jeus.websocket.client;

import java.util.*;

public class CaseInsensitiveHeaderNameMap extends AbstractMap<String, List<String>> {
    private final Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final boolean readOnly;

    public CaseInsensitiveHeaderNameMap(Map<String, List<String>> headers, boolean readOnly) {
        map.putAll(headers);
        this.readOnly = readOnly;
    }

    public List<String> get(Object key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public List<String> put(String key, List<String> value) {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
        return map.put(key, value);
    }

    public Set<Entry<String, List<String>>> entrySet() {
        return readOnly ? Collections.unmodifiableSet(map.entrySet()) : map.entrySet();
    }
}
