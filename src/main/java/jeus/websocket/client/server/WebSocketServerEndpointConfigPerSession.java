/*
 * Gives each session its own view of a shared endpoint config. Everything is delegated to the
 * shared config except user properties. Those are copied once at construction into a private
 * ConcurrentHashMap, so a session can change its properties without touching the shared config or
 * other sessions. Changes made to the shared map later are not seen.
 */
package jeus.websocket.client.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.*;
import javax.websocket.server.ServerEndpointConfig;

public class WebSocketServerEndpointConfigPerSession implements ServerEndpointConfig {
    private final ServerEndpointConfig sec;
    private final Map<String, Object> userProperties;

    public WebSocketServerEndpointConfigPerSession(ServerEndpointConfig sec) {
        this.sec = sec;
        // The copy is shallow: the property values stay shared objects. ConcurrentHashMap rejects
        // nulls, so a null key or value in the source throws NullPointerException here.
        userProperties = new ConcurrentHashMap<>(sec.getUserProperties());
    }

    public Class<?> getEndpointClass() {
        return sec.getEndpointClass();
    }

    public String getPath() {
        return sec.getPath();
    }

    public List<String> getSubprotocols() {
        return sec.getSubprotocols();
    }

    public List<Extension> getExtensions() {
        return sec.getExtensions();
    }

    public Configurator getConfigurator() {
        return sec.getConfigurator();
    }

    public List<Class<? extends Encoder>> getEncoders() {
        return sec.getEncoders();
    }

    public List<Class<? extends Decoder>> getDecoders() {
        return sec.getDecoders();
    }

    public Map<String, Object> getUserProperties() {
        return userProperties;
    }
}
