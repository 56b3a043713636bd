/*
 * Adapts an annotated plain object to the Endpoint callbacks. On open it gets the object from the
 * configurator, indexes its public methods by annotation type, registers a whole-message handler
 * for each plain parameter of the OnMessage method, then calls the OnOpen method. Every callback
 * goes through call, which fills arguments by type and path parameter and invokes the indexed
 * method, if any.
 */
package jeus.websocket.client.pojo;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.util.*;

import javax.websocket.*;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpointConfig;

public class PojoEndpointServer extends Endpoint {
    /**
     * One method per annotation type; if several carry the same annotation, the last in getMethods
     * order replaces the others.
     */
    private final Map<Class<? extends Annotation>, Method> methods = new HashMap<>();
    private Object pojo;
    private EndpointConfig config;

    @SuppressWarnings("unchecked")
    public void onOpen(Session session, EndpointConfig config) {
        ServerEndpointConfig sec = (ServerEndpointConfig) config;
        try {
            pojo = sec.getConfigurator().getEndpointInstance(sec.getEndpointClass());
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
        this.config = config;
        for (Method method : pojo.getClass().getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                methods.put(annotation.annotationType(), method);
            }
        }
        Method onMessage = methods.get(OnMessage.class);
        for (Parameter parameter : onMessage == null ? new Parameter[0] : onMessage.getParameters()) {
            // Path parameters and the Session are filled by call, so only the rest name a message
            // type, which the session must accept.
            if (parameter.getAnnotations().length > 0 || parameter.getType() == Session.class) {
                continue;
            }
            session.addMessageHandler((Class<Object>) parameter.getType(), (MessageHandler.Whole<Object>) message -> {
                try {
                    Object result = call(OnMessage.class, session, message);
                    // A non-null return value is sent back through sendObject.
                    if (result != null) {
                        session.getBasicRemote().sendObject(result);
                    }
                } catch (IOException | EncodeException e) {
                    onError(session, e);
                }
            });
        }
        call(OnOpen.class, session, null);
    }

    public void onClose(Session session, CloseReason closeReason) {
        call(OnClose.class, session, closeReason);
    }

    public void onError(Session session, Throwable throwable) {
        call(OnError.class, session, throwable);
    }

    private Object call(Class<? extends Annotation> annotation, Session session, Object value) {
        Method method = methods.get(annotation);
        Parameter[] parameters = method == null ? new Parameter[0] : method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < args.length; i++) {
            PathParam pathParam = parameters[i].getAnnotation(PathParam.class);
            for (Object candidate : new Object[] {value, config, session}) {
                // Of value, config and session, the last that fits the parameter type wins, so an
                // Object parameter gets the session; null if none fits.
                args[i] = parameters[i].getType().isInstance(candidate) ? candidate : args[i];
            }
            // A PathParam value replaces that, looked up by name; a missing name gives null.
            args[i] = pathParam == null ? args[i] : session.getPathParameters().get(pathParam.value());
        }
        try {
            return method == null ? null : method.invoke(pojo, args);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from the method are rethrown as they are; checked ones are
            // wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
