/*
 * Turns an upgraded servlet connection into a WebSocket session. doUpgrade calls preInit with the
 * negotiated state. The container then calls init with the WebConnection, which builds the remote
 * endpoint, session and frame reader, installs the write listener, fires onOpen, registers the
 * session and finally installs the read listener. destroy closes the connection. onError and close
 * are package-private hooks through which WebSocketReadListener reports failures and closes.
 */
package jeus.websocket.client.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.client.WebSocketSession;
import jeus.websocket.client.logger.WebSocketLoggers;
import jeus.websocket.client.logger.message.JeusMessage_WebSocketServer;

public class WebSocketHttpUpgradeHandler implements HttpUpgradeHandler {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private Endpoint endpoint;
    private EndpointConfig endpointConfig;
    private WebSocketServerContainer webSocketServerContainer;
    private WebSocketHandShakeRequestImpl handshakeRequest;
    private List<Extension> negotiatedExtensions;
    private String subProtocol;
    private Map<String, String> pathParameters;
    private boolean secure;

    private WebConnection connection;
    private WebSocketSession webSocketSession;

    /**
     * Public no-argument constructor, because HttpServletRequest.upgrade creates the handler from
     * its class.
     */
    public WebSocketHttpUpgradeHandler() {
    }

    /**
     * Only stores its arguments. It must be called before init, since init depends on these
     * fields.
     */
    public void preInit(Endpoint endpoint, EndpointConfig endpointConfig,
        WebSocketServerContainer webSocketServerContainer, WebSocketHandShakeRequestImpl handshakeRequest,
        List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
        boolean secure) {
        this.endpoint = endpoint;
        this.endpointConfig = endpointConfig;
        this.webSocketServerContainer = webSocketServerContainer;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
    }

    @Override
    public void init(WebConnection connection) {

        // A null endpoint means preInit never ran on this instance.
        if (endpoint == null) {
            // Shouldn't happen
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0005));
        }

        this.connection = connection;

        ServletInputStream servletInputStream;
        ServletOutputStream servletOutputStream;
        // Stream failures are wrapped unchecked because init cannot throw checked exceptions.
        try {
            servletInputStream = connection.getInputStream();
            servletOutputStream = connection.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        try {
            // The write listener is in place before onOpen, where the endpoint may already send.
            // Because the read listener is installed last, no incoming frame is processed before
            // onOpen has returned and the session is registered.
            WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer = new WebSocketRemoteEndpointImplServer(connection, servletOutputStream,
                    webSocketServerContainer);
            webSocketSession = new WebSocketSession(
                    endpoint, webSocketRemoteEndpointImplServer, webSocketServerContainer,
                    handshakeRequest, negotiatedExtensions, subProtocol, pathParameters, secure, endpointConfig, "peer=" + handshakeRequest.getPeerInfo());


            if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, webSocketSession);
            }

            WebSocketFrameServer webSocketFrameServer = new WebSocketFrameServer(servletInputStream, webSocketSession);

            servletOutputStream.setWriteListener(new WebSocketWriteListener(this, webSocketRemoteEndpointImplServer));

            endpoint.onOpen(webSocketSession, endpointConfig);
            webSocketServerContainer.registerSession(endpoint, webSocketSession);

            servletInputStream.setReadListener(new WebSocketReadListener(this, webSocketFrameServer, webSocketSession));
        } catch (DeploymentException e){
            throw new RuntimeException(e);
        }
    }


    /**
     * Does nothing when init never ran. A failure while closing is logged and not thrown. The log
     * id is null if the session was never created.
     */
    @Override
    public void destroy() {
        if (connection != null) {
            try {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0015_LEVEL, JeusMessage_WebSocketServer._0015, webSocketSession == null ? null : webSocketSession.getLoggableId());
                }
                connection.close();
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0006_LEVEL, JeusMessage_WebSocketServer._0006, webSocketSession == null ? null : webSocketSession.getLoggableId(), e);
                }
            }
        }
    }

    /**
     * Forwards to the endpoint only while the session is open, so errors arriving after a close
     * are dropped.
     */
    void onError(Throwable throwable) {
        if (webSocketSession.isOpen()) {
            endpoint.onError(webSocketSession, throwable);
        }
    }

    /**
     * Passes the close reason to the session's own close handling.
     */
    void close(CloseReason closeReason) {
        webSocketSession.onClose(closeReason);
    }
}
