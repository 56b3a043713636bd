/*
 * I/O failure carrying the close code to send; the message doubles as the close reason phrase.
 */
package jeus.websocket.client;

import java.io.IOException;

import javax.websocket.CloseReason;

public class WebSocketIOException extends IOException {
    private final CloseReason closeReason;

    public WebSocketIOException(CloseReason.CloseCode closeCode, String message) {
        super(message);
        closeReason = new CloseReason(closeCode, message);
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }
}
