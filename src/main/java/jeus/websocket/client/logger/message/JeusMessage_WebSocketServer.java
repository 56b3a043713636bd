/*
 * Log message texts with MessageFormat placeholders such as {0}, each paired with the Level to log
 * it at through a constant of the same name plus _LEVEL; _0005 has no level constant.
 */
package jeus.websocket.client.logger.message;

import java.util.logging.Level;

public class JeusMessage_WebSocketServer {
    public static final String _0005 = "preInit was not called.";
    public static final String _0006 = "[{0}] Close failed.";
    public static final Level _0006_LEVEL = Level.WARNING;
    public static final String _0013 = "[{0}] Bad frame or end of input.";
    public static final Level _0013_LEVEL = Level.FINE;
    public static final String _0014 = "[{0}] Read error.";
    public static final Level _0014_LEVEL = Level.FINE;
    public static final String _0015 = "[{0}] Closing the connection.";
    public static final Level _0015_LEVEL = Level.FINE;
    public static final String _0016 = "{0} is open.";
    public static final Level _0016_LEVEL = Level.FINE;
    public static final String _0017 = "[{0}] Data is available.";
    public static final Level _0017_LEVEL = Level.FINEST;
    public static final String _0018 = "{0} received an error.";
    public static final Level _0018_LEVEL = Level.FINE;
    public static final String _0021 = "{0} bytes read, readPos={1}, writePos={2}: {3}";
    public static final Level _0021_LEVEL = Level.FINEST;
}
