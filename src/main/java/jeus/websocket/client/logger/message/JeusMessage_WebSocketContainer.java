/*
 * Holds a log message text for a missing SHA-1 digest.
 */
package jeus.websocket.client.logger.message;

public class JeusMessage_WebSocketContainer {
    public static final String _0014 = "SHA-1 is not available.";
}
