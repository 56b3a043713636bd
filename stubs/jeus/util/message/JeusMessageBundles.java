// Stand-in for the application server's message bundles.
package jeus.util.message;

import java.text.MessageFormat;

public class JeusMessageBundles {
    public static String getMessage(String message, Object... params) {
        return MessageFormat.format(message, params);
    }
}
