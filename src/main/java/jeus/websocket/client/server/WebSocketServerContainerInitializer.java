/*
 * The servlet container passes every class annotated with @ServerEndpoint, or null if there are
 * none, to onStartup. That call builds the container, which registers its filter and attribute,
 * and adds each class. The first class that fails aborts startup with a ServletException.
 */
package jeus.websocket.client.server;

import java.util.Set;

import javax.servlet.*;
import javax.servlet.annotation.HandlesTypes;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerEndpoint;

@HandlesTypes(ServerEndpoint.class)
public class WebSocketServerContainerInitializer implements ServletContainerInitializer {

    public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
        WebSocketServerContainer serverContainer = new WebSocketServerContainer(servletContext);
        for (Class<?> clazz : classes == null ? Set.<Class<?>>of() : classes) {
            try {
                serverContainer.addEndpoint(clazz);
            } catch (DeploymentException e) {
                throw new ServletException(e);
            }
        }
    }
}
