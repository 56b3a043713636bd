/*
 * Pairs the endpoint config matched for a request path with the path parameters taken from it;
 * only code in this package builds one.
 */
package jeus.websocket.client.server;

import java.util.Map;

import javax.websocket.server.ServerEndpointConfig;

public class WebSocketMappingResult {
    private final ServerEndpointConfig config;
    private final Map<String, String> pathParams;

    WebSocketMappingResult(ServerEndpointConfig config, Map<String, String> pathParams) {
        this.config = config;
        this.pathParams = pathParams;
    }

    public ServerEndpointConfig getConfig() {
        return config;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }
}
