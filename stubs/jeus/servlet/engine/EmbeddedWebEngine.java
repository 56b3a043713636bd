// Stand-in for the application server's web engine: embedded Tomcat and the example endpoints.
package jeus.servlet.engine;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.*;
import javax.servlet.http.*;
import javax.websocket.*;
import javax.websocket.server.*;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.websocket.client.server.WebSocketServerContainerInitializer;

public class EmbeddedWebEngine {

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).getServer().await();
    }

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        // The upgrade handler reads the request after the upgrade.
        tomcat.getConnector().setDiscardFacades(false);
        org.apache.catalina.Context context = tomcat.addContext("", null);
        // For exec:java, whose class loader is not the system one
        context.setParentClassLoader(EmbeddedWebEngine.class.getClassLoader());
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        context.addServletContainerInitializer(new WebSocketServerContainerInitializer(), Set.of(Hello.class));
        context.addServletContainerInitializer((classes, servletContext) -> {
            servletContext.addFilter("engineContext", engineContextFilter(context)).addMappingForUrlPatterns(null, false, "/*");
            try {
                ((ServerContainer) servletContext.getAttribute(ServerContainer.class.getName()))
                        .addEndpoint(ServerEndpointConfig.Builder.create(Echo.class, "/echo").build());
            } catch (DeploymentException e) {
                throw new ServletException(e);
            }
        }, null);
        tomcat.start();
        return tomcat;
    }

    private static Filter engineContextFilter(org.apache.catalina.Context context) {
        WebSessionManager webSessionManager = id -> Arrays.stream(context.getManager().findSessions())
                .anyMatch(session -> session.getId().equals(id)) ? new WebSession() {
                } : null;
        ServletContext engineContext = (ServletContext) Proxy.newProxyInstance(EmbeddedWebEngine.class.getClassLoader(),
                new Class<?>[] {Context.class}, (proxy, method, args) -> method.getName().equals("getWebSessionManager")
                        ? webSessionManager : method.invoke(context.getServletContext(), args));
        return (request, response, chain) -> chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
            public ServletContext getServletContext() {
                return engineContext;
            }
        }, response);
    }

    public static class Echo extends Endpoint {
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, text -> session.getAsyncRemote().sendText(text));
            session.addMessageHandler(ByteBuffer.class, data -> session.getAsyncRemote().sendBinary(data));
        }
    }

    @ServerEndpoint("/hello/{name}")
    public static class Hello {
        @OnMessage
        public String onMessage(String message, @PathParam("name") String name) {
            return name + ": " + message;
        }
    }
}
