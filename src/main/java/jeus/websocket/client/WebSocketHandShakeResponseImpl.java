/*
 * Handshake response whose headers sit in a writable map with case-insensitive names.
 */
package jeus.websocket.client;

import java.util.*;

import javax.websocket.HandshakeResponse;

public class WebSocketHandShakeResponseImpl implements HandshakeResponse {
    private final Map<String, List<String>> headers = new CaseInsensitiveHeaderNameMap(new HashMap<>(), false);

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
