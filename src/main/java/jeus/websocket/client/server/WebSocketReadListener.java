/*
 * ReadListener that the container calls when the upgraded connection has input. It passes each
 * callback to WebSocketFrameServer and turns failures into session closes through
 * WebSocketHttpUpgradeHandler. Only a general IOException is also reported to the endpoint's
 * onError before the close.
 */
package jeus.websocket.client.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.websocket.CloseReason;

import jeus.util.logging.JeusLogger;
import jeus.websocket.client.WebSocketIOException;
import jeus.websocket.client.WebSocketSession;
import jeus.websocket.client.logger.WebSocketLoggers;
import jeus.websocket.client.logger.message.JeusMessage_WebSocketServer;

class WebSocketReadListener implements ReadListener {
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketFrameServer webSocketFrameServer;
    private final WebSocketSession webSocketSession;

    WebSocketReadListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler, WebSocketFrameServer webSocketFrameServer, WebSocketSession webSocketSession) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketFrameServer = webSocketFrameServer;
        this.webSocketSession = webSocketSession;
    }

    /**
     * EOFException is a subclass of IOException, so it must be caught before IOException or it
     * would take the error path. A WebSocketIOException closes with the reason it carries. A bare
     * end of stream closes with CLOSED_ABNORMALLY and its message, and neither of these calls
     * onError.
     */
    @Override
    public void onDataAvailable() {
        try {
            webSocketFrameServer.onDataAvailable();
        } catch (WebSocketIOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), e);
            }
            webSocketHttpUpgradeHandler.close(e.getCloseReason());
        } catch (EOFException eof) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), eof);
            }
            CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, eof.getMessage());
            webSocketHttpUpgradeHandler.close(closeReason);
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0014_LEVEL, JeusMessage_WebSocketServer._0014, webSocketSession.getLoggableId(), ioe);
            }
            // This goes through the handler's onError while the session is still open, so the
            // endpoint sees the error before the close below.
            onError(ioe);
            CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, ioe.getMessage());
            webSocketHttpUpgradeHandler.close(closeReason);
        }
    }

    /**
     * The input ending without a close frame is treated as an abnormal close with no reason text.
     */
    @Override
    public void onAllDataRead() throws IOException {
        // Connection has been closed
        webSocketHttpUpgradeHandler.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, null));
    }

    /**
     * Errors the container reports are logged and forwarded to the endpoint while the session is
     * open. No close is started here.
     */
    @Override
    public void onError(Throwable t) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0018_LEVEL, JeusMessage_WebSocketServer._0018, this.getClass().getSimpleName(), t);
        }
        webSocketHttpUpgradeHandler.onError(t);
    }
}
