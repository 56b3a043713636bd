/*
 * Server-side negotiation and endpoint creation, each choice decided from the given lists with no
 * state kept.
 */
package jeus.websocket.client.server;

import java.util.List;
import java.util.stream.Collectors;

import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

// The platform's default, which the base class's methods call
public class DefaultServerEndpointConfigurator extends ServerEndpointConfig.Configurator {

    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        // The first requested subprotocol the server supports, in the client's order; an empty
        // string if none match.
        return requested.stream().filter(supported::contains).findFirst().orElse("");
    }

    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        // Keeps requested extensions, in request order with their parameters, when an installed
        // one has the same name.
        return requested.stream().filter(r -> installed.stream().anyMatch(i -> i.getName().equals(r.getName())))
                .collect(Collectors.toList());
    }

    public boolean checkOrigin(String originHeaderValue) {
        return true;
    }

    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
    }

    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            // Needs a public no-argument constructor; any reflective failure becomes an
            // InstantiationException carrying its text.
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InstantiationException(e.toString());
        }
    }
}
