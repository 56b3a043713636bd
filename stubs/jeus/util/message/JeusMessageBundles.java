// Stand-in for the application server's message bundles: formats a MessageFormat pattern.
package jeus.util.message;

import java.text.MessageFormat;

public class JeusMessageBundles {
    public static String getMessage(String message, Object... params) {
        return MessageFormat.format(message, params);
    }
}
