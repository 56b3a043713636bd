/*
 * Keeps the server-side WebSocket registry: endpoint configurations keyed by path, open sessions
 * grouped by endpoint class, and the default limits and timeouts. The constructor puts
 * WebSocketFilter on every URL and stores the container under the standard ServerContainer
 * attribute, which is where deployment code and the test find it. Annotated classes are turned
 * into ServerEndpointConfig objects and stored by path. findMapping resolves a request path,
 * trying an exact match first and then path templates. Sessions are registered and unregistered
 * per endpoint class, and every client connect method throws.
 */
package jeus.websocket.client.server;

import java.net.URI;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.websocket.*;
import javax.websocket.server.*;

import jeus.websocket.client.WebSocketSession;

public class WebSocketServerContainer implements ServerContainer {
    /**
     * Insertion order matters: when two templates fit one path, findMapping returns the one added
     * first. The map is not thread-safe itself, so it is only touched inside synchronized methods.
     */
    private final Map<String, ServerEndpointConfig> configs = new LinkedHashMap<>();
    /**
     * Holds one concurrent set per endpoint class, made on first use, so registering and
     * unregistering from different connections needs no lock.
     */
    private final Map<Class<?>, Set<Session>> sessions = new ConcurrentHashMap<>();
    private long defaultAsyncSendTimeout = -1;
    private long defaultMaxSessionIdleTimeout;
    /**
     * The test lowers this to 4, and a 5-byte binary message then draws close code 1009.
     */
    private int defaultMaxBinaryMessageBufferSize = 8192;
    private int defaultMaxTextMessageBufferSize = 8192;

    /**
     * addFilter is only allowed while the servlet context is being initialized, so the container
     * must be built from a ServletContainerInitializer or an equivalent startup hook. The null
     * dispatcher set means REQUEST, and true places the filter after any filters declared in the
     * deployment descriptor.
     */
    public WebSocketServerContainer(ServletContext servletContext) {
        servletContext.addFilter(WebSocketFilter.FILTER_NAME, WebSocketFilter.class)
                .addMappingForUrlPatterns(null, true, "/*");
        servletContext.setAttribute("javax.websocket.server.ServerContainer", this);
    }

    /**
     * Builds a config from the annotation's path, subprotocols and encoders, plus a new
     * configurator made through its public no-argument constructor. A configurator without such a
     * constructor, or one that fails, becomes a DeploymentException carrying the class name.
     */
    public void addEndpoint(Class<?> endpointClass) throws DeploymentException {
        ServerEndpoint serverEndpoint = endpointClass.getAnnotation(ServerEndpoint.class);
        try {
            addEndpoint(ServerEndpointConfig.Builder.create(endpointClass, serverEndpoint.value())
                    .subprotocols(Arrays.asList(serverEndpoint.subprotocols()))
                    .encoders(Arrays.asList(serverEndpoint.encoders()))
                    .configurator(serverEndpoint.configurator().getConstructor().newInstance()).build());
        } catch (ReflectiveOperationException e) {
            throw new DeploymentException(endpointClass.getName(), e);
        }
    }

    public synchronized void addEndpoint(ServerEndpointConfig sec) throws DeploymentException {
        // Only the exact path string is checked, so "/a/{x}" and "/a/{y}" are both accepted, and
        // the one added first wins in findMapping.
        if (configs.putIfAbsent(sec.getPath(), sec) != null) {
            throw new DeploymentException("The path is taken: " + sec.getPath());
        }
    }

    /**
     * Example: the path "/test/c/z" against the template "/test/{a}/{b}". Both split into 4
     * segments, and i walks 0..3, matching "" and "test" literally and putting a=c and b=z. i ends
     * at 4, so the mapping is returned. Returns null when nothing fits.
     */
    public synchronized WebSocketMappingResult findMapping(String path) {
        ServerEndpointConfig sec = configs.get(path);
        if (sec != null) {
            return new WebSocketMappingResult(sec, Collections.emptyMap());
        }
        // String.split drops trailing empty strings, so "/test/c/z/" gives the same segments as
        // "/test/c/z".
        String[] segments = path.split("/");
        for (ServerEndpointConfig template : configs.values()) {
            String[] templateSegments = template.getPath().split("/");
            Map<String, String> pathParams = new HashMap<>();
            int i = 0;
            while (templateSegments.length == segments.length && i < segments.length
                    && (templateSegments[i].equals(segments[i]) || templateSegments[i].startsWith("{"))) {
                if (templateSegments[i].startsWith("{")) {
                    // Removing every brace turns "{a}" into the key "a". A brace segment accepts
                    // any request segment, including an empty one.
                    pathParams.put(templateSegments[i].replaceAll("[{}]", ""), segments[i]);
                }
                i++;
            }
            if (i == segments.length && !pathParams.isEmpty()) {
                return new WebSocketMappingResult(template, pathParams);
            }
        }
        return null;
    }

    /**
     * The endpoint argument is not used. The set is chosen by the session's endpoint class.
     */
    public void registerSession(Endpoint endpoint, WebSocketSession session) {
        getSessions(session).add(session);
    }

    public void unregisterSession(Endpoint endpoint, WebSocketSession session) {
        getSessions(session).remove(session);
    }

    /**
     * The result is a copy, so callers may iterate it while other connections open or close. It
     * includes the caller's own session once that session is registered, which the test sees as
     * "closetrue".
     */
    public Set<Session> getOpenSessions(WebSocketSession session) {
        return new HashSet<>(getSessions(session));
    }

    private Set<Session> getSessions(WebSocketSession session) {
        // This needs the session's config to be a ServerEndpointConfig, as
        // WebSocketServerEndpointConfigPerSession is. Any other config fails with
        // ClassCastException.
        Class<?> endpointClass = ((ServerEndpointConfig) session.getEndpointConfig()).getEndpointClass();
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two first sessions of one class
        // share one set.
        return sessions.computeIfAbsent(endpointClass, k -> ConcurrentHashMap.newKeySet());
    }

    public long getDefaultAsyncSendTimeout() {
        return defaultAsyncSendTimeout;
    }

    public void setAsyncSendTimeout(long timeout) {
        defaultAsyncSendTimeout = timeout;
    }

    public long getDefaultMaxSessionIdleTimeout() {
        return defaultMaxSessionIdleTimeout;
    }

    public void setDefaultMaxSessionIdleTimeout(long timeout) {
        defaultMaxSessionIdleTimeout = timeout;
    }

    public int getDefaultMaxBinaryMessageBufferSize() {
        return defaultMaxBinaryMessageBufferSize;
    }

    public void setDefaultMaxBinaryMessageBufferSize(int max) {
        defaultMaxBinaryMessageBufferSize = max;
    }

    public int getDefaultMaxTextMessageBufferSize() {
        return defaultMaxTextMessageBufferSize;
    }

    public void setDefaultMaxTextMessageBufferSize(int max) {
        defaultMaxTextMessageBufferSize = max;
    }

    public Set<Extension> getInstalledExtensions() {
        return Collections.emptySet();
    }

    /**
     * Every client overload ends here and throws DeploymentException.
     */
    public Session connectToServer(Object annotatedEndpointInstance, URI path) throws DeploymentException {
        throw new DeploymentException("There is no client here.");
    }

    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException {
        // The cast to Object picks the overload above. Without the cast, this call would resolve
        // to this same method and recurse.
        return connectToServer((Object) annotatedEndpointClass, path);
    }

    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig cec, URI path) throws DeploymentException {
        return connectToServer((Object) endpoint, path);
    }

    public Session connectToServer(Class<? extends Endpoint> endpointClass, ClientEndpointConfig cec, URI path) throws DeploymentException {
        return connectToServer((Object) endpointClass, path);
    }
}
