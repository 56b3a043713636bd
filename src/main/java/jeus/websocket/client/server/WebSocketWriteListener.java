/*
 * Receives the servlet non-blocking output callbacks for an upgraded connection. onWritePossible
 * is forwarded to the server remote endpoint and onError to the upgrade handler. It holds no state
 * of its own beyond these two references.
 */
package jeus.websocket.client.server;

import java.io.IOException;

import javax.servlet.WriteListener;

class WebSocketWriteListener implements WriteListener {
    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer;

    WebSocketWriteListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler,
                           WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketRemoteEndpointImplServer = webSocketRemoteEndpointImplServer;
    }

    public void onWritePossible() throws IOException {
        webSocketRemoteEndpointImplServer.onWritePossible();
    }

    public void onError(Throwable throwable) {
        webSocketHttpUpgradeHandler.onError(throwable);
    }
}
