/*
 * Reads WebSocket frames from the client on an upgraded servlet connection without blocking.
 * onDataAvailable moves whatever bytes the stream has ready into the base class's input buffer and
 * calls processInputBuffer after each read. This reader reports frames as masked.
 */
package jeus.websocket.client.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletInputStream;

import jeus.util.HexaDump;
import jeus.websocket.client.WebSocketFrameBase;
import jeus.websocket.client.WebSocketSession;
import jeus.websocket.client.logger.message.JeusMessage_WebSocketServer;

public class WebSocketFrameServer extends WebSocketFrameBase {

    private final ServletInputStream servletInputStream;

    public WebSocketFrameServer(ServletInputStream servletInputStream, WebSocketSession webSocketSession) {
        super(webSocketSession);
        this.servletInputStream = servletInputStream;
    }

    /**
     * Called from WebSocketReadListener. Returning lets the container call again when more bytes
     * arrive, and any IOException propagates to that listener.
     */
    public void onDataAvailable() throws IOException {

        if (logger.isLoggable(JeusMessage_WebSocketServer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0017_LEVEL, JeusMessage_WebSocketServer._0017, webSocketSession.getLoggableId());
        }

        // The loop stops once the session closes or the stream has nothing ready. It must stop
        // there, because reading when isReady is false is not allowed in non-blocking servlet I/O.
        while (isOpen() && servletInputStream.isReady()) {
            // Fills only the free space after writePos. A read of 0 returns and waits for the next
            // callback. A read of -1 throws EOFException, which the read listener turns into an
            // abnormal close.
            int read = servletInputStream.read(inputBuffer, writePos, inputBuffer.length - writePos);
            if (read == 0) {
                return;
            } else if (read == -1) {
                throw new EOFException();
            } else {
                writePos += read;
            }
            if (logger.isLoggable(JeusMessage_WebSocketServer._0021_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0021_LEVEL, JeusMessage_WebSocketServer._0021, read, getReadPos(),
                        writePos, HexaDump.dump(inputBuffer, getReadPos(), writePos - getReadPos()));
            }
            processInputBuffer();
        }
    }

    /**
     * Always true on this server-side reader, since RFC 6455 requires every frame a client sends
     * to be masked.
     */
    @Override
    protected boolean isMasked() {
        return true;
    }
}
