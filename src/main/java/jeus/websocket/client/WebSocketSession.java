/*
 * Represents one open WebSocket connection: it links the endpoint, the remote endpoint used for
 * sending, the container and the handshake data, and holds the message handlers that the frame
 * reader looks up by message type. Buffer limits and idle timeout start from container defaults.
 * Closing, whether asked locally or caused by a peer close frame, goes through onClose, which runs
 * once: it sends the close frame, tells the endpoint and unregisters from the container.
 */
package jeus.websocket.client;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.*;

import jeus.websocket.client.server.WebSocketHandShakeRequestImpl;
import jeus.websocket.client.server.WebSocketServerContainer;

public class WebSocketSession implements Session {
    private final String id = UUID.randomUUID().toString();
    private final Endpoint endpoint;
    private final WebSocketRemoteEndpointImplBase remoteEndpoint;
    private final WebSocketServerContainer container;
    private final WebSocketHandShakeRequestImpl handshakeRequest;
    private final List<Extension> negotiatedExtensions;
    private final String subProtocol;
    private final Map<String, String> pathParameters;
    private final boolean secure;
    private final EndpointConfig endpointConfig;
    private final String loggableId;
    /**
     * Built once per session from the config's encoder classes; sendObject tries them in order.
     */
    final List<Encoder> encoders = new ArrayList<>();

    /**
     * Keyed only by String, ByteBuffer or PongMessage, with at most one handler each.
     */
    final Map<Class<?>, MessageHandler> messageHandlers = new ConcurrentHashMap<>();
    /**
     * Set when a byte[] handler is registered, so binary messages go as arrays; removing that
     * handler does not reset it.
     */
    boolean binaryAsArray;

    /**
     * Starts true and is flipped to false once, by onClose.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    private long maxIdleTimeout;
    private int maxBinaryMessageBufferSize;
    private int maxTextMessageBufferSize;

    public WebSocketSession(Endpoint endpoint, WebSocketRemoteEndpointImplBase remoteEndpoint,
                            WebSocketServerContainer container, WebSocketHandShakeRequestImpl handshakeRequest,
                            List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
                            boolean secure, EndpointConfig endpointConfig, String loggableId) throws DeploymentException {
        this.endpoint = endpoint;
        this.remoteEndpoint = remoteEndpoint;
        this.container = container;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
        this.endpointConfig = endpointConfig;
        this.loggableId = loggableId;
        maxIdleTimeout = container.getDefaultMaxSessionIdleTimeout();
        maxBinaryMessageBufferSize = container.getDefaultMaxBinaryMessageBufferSize();
        maxTextMessageBufferSize = container.getDefaultMaxTextMessageBufferSize();
        // Gives the remote endpoint the session whose encoders and limits it uses.
        remoteEndpoint.webSocketSession = this;
        for (Class<? extends Encoder> encoderClass : endpointConfig.getEncoders()) {
            try {
                // Each encoder needs a public no-argument constructor; init gets this session's
                // endpoint config.
                Encoder encoder = encoderClass.getConstructor().newInstance();
                encoder.init(endpointConfig);
                encoders.add(encoder);
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException("Cannot make the encoder " + encoderClass.getName(), e);
            }
        }
    }

    public String getLoggableId() {
        return loggableId;
    }

    public EndpointConfig getEndpointConfig() {
        return endpointConfig;
    }

    void onError(Throwable throwable) {
        endpoint.onError(this, throwable);
    }

    public void onClose(CloseReason closeReason) {
        // getAndSet lets only the first caller through, so the endpoint sees onClose once.
        if (!open.getAndSet(false)) {
            return;
        }
        try {
            // A failed close frame write is ignored so the endpoint is still told and the session
            // still unregistered.
            remoteEndpoint.sendClose(closeReason);
        } catch (IOException ignored) {
        }
        endpoint.onClose(this, closeReason);
        container.unregisterSession(endpoint, this);
    }

    public void close() {
        // A normal closure with no reason phrase.
        close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
    }

    public void close(CloseReason closeReason) {
        onClose(closeReason);
    }

    public void addMessageHandler(MessageHandler handler) {
        // The type comes from the handler's non-bridge onMessage parameter; if none is found it is
        // Void and registration is refused.
        addMessageHandler(Util.getParameterType(handler, "onMessage"), handler);
    }

    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        addMessageHandler((Class<?>) clazz, handler);
    }

    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        addMessageHandler((Class<?>) clazz, handler);
    }

    private void addMessageHandler(Class<?> clazz, MessageHandler handler) {
        // byte[] handlers share the ByteBuffer slot, so a session cannot hold both.
        Class<?> kind = clazz == byte[].class ? ByteBuffer.class : clazz;
        // Other types throw, and so does a second handler of one kind; example: adding a String
        // handler twice fails on the second call.
        if (!Arrays.asList(String.class, ByteBuffer.class, PongMessage.class).contains(kind)
                || messageHandlers.putIfAbsent(kind, handler) != null) {
            throw new IllegalStateException("Cannot add a message handler for " + clazz);
        }
        binaryAsArray |= clazz == byte[].class;
    }

    public Set<MessageHandler> getMessageHandlers() {
        // A copy, so changing it leaves registrations alone.
        return new HashSet<>(messageHandlers.values());
    }

    public void removeMessageHandler(MessageHandler handler) {
        // Removes the first entry holding this handler; unknown handlers are ignored.
        messageHandlers.values().remove(handler);
    }

    public WebSocketServerContainer getContainer() {
        return container;
    }

    public String getProtocolVersion() {
        return "13";
    }

    public String getNegotiatedSubprotocol() {
        return subProtocol;
    }

    public List<Extension> getNegotiatedExtensions() {
        return negotiatedExtensions;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isOpen() {
        return open.get();
    }

    public long getMaxIdleTimeout() {
        return maxIdleTimeout;
    }

    public void setMaxIdleTimeout(long milliseconds) {
        maxIdleTimeout = milliseconds;
    }

    public void setMaxBinaryMessageBufferSize(int length) {
        maxBinaryMessageBufferSize = length;
    }

    public int getMaxBinaryMessageBufferSize() {
        return maxBinaryMessageBufferSize;
    }

    public void setMaxTextMessageBufferSize(int length) {
        maxTextMessageBufferSize = length;
    }

    public int getMaxTextMessageBufferSize() {
        return maxTextMessageBufferSize;
    }

    public RemoteEndpoint.Async getAsyncRemote() {
        return remoteEndpoint.async;
    }

    public RemoteEndpoint.Basic getBasicRemote() {
        return remoteEndpoint;
    }

    public String getId() {
        return id;
    }

    public URI getRequestURI() {
        return handshakeRequest.getRequestURI();
    }

    public Map<String, List<String>> getRequestParameterMap() {
        return handshakeRequest.getParameterMap();
    }

    public String getQueryString() {
        return handshakeRequest.getQueryString();
    }

    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    public Map<String, Object> getUserProperties() {
        return endpointConfig.getUserProperties();
    }

    public Principal getUserPrincipal() {
        return handshakeRequest.getUserPrincipal();
    }

    public Set<Session> getOpenSessions() {
        return container.getOpenSessions(this);
    }

    public String toString() {
        return "WebSocketSession[" + id + ", " + loggableId + "]";
    }
}
