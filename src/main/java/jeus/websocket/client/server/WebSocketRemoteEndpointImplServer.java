/*
 * Writes frames to a servlet output stream in non-blocking mode. Frames are queued, and
 * onWritePossible drains the queue while the stream is ready, alternating one write with one
 * flush. When the stream stops being ready, draining resumes on the next onWritePossible call, and
 * frames keep their send order.
 */
package jeus.websocket.client.server;

import java.io.IOException;
import java.util.*;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.WebConnection;

import jeus.websocket.client.Constants;
import jeus.websocket.client.WebSocketRemoteEndpointImplBase;

public class WebSocketRemoteEndpointImplServer extends WebSocketRemoteEndpointImplBase {
    private final WebConnection connection;
    private final ServletOutputStream servletOutputStream;
    /**
     * Frames queued after the close frame are never written.
     */
    private final Queue<byte[]> frames = new ArrayDeque<>();
    private boolean flushNeeded;
    private boolean closeWritten;

    public WebSocketRemoteEndpointImplServer(WebConnection connection, ServletOutputStream servletOutputStream,
                                             WebSocketServerContainer webSocketServerContainer) {
        super(webSocketServerContainer.getDefaultAsyncSendTimeout());
        this.connection = connection;
        this.servletOutputStream = servletOutputStream;
    }

    /**
     * Shares the lock with onWritePossible, so queue and flags change together.
     */
    protected synchronized void writeFrame(byte[] frame) throws IOException {
        frames.add(frame);
        onWritePossible();
    }

    // Each frame is flushed, as nothing goes out in non-blocking mode until then, and the
    // connection is closed once the close frame is out.
    synchronized void onWritePossible() throws IOException {
        while (servletOutputStream.isReady()) {
            if (flushNeeded) {
                flushNeeded = false;
                servletOutputStream.flush();
            } else if (closeWritten) {
                closeConnection();
                return;
            } else if (frames.isEmpty()) {
                return;
            } else {
                byte[] frame = frames.poll();
                servletOutputStream.write(frame);
                flushNeeded = true;
                closeWritten = (frame[0] & 0x0f) == Constants.OPCODE_CLOSE;
            }
        }
    }

    protected void closeConnection() {
        try {
            // Errors while closing are ignored.
            connection.close();
        } catch (Exception ignored) {
        }
    }
}
