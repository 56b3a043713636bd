/*
 * Wraps the HTTP upgrade request as a JSR 356 HandshakeRequest. The constructor copies the query
 * string, principal, session, URI, parameters and headers into final fields once. isUserInRole,
 * getPeerInfo and getContextPathAdjusted still call through to the underlying servlet request. It
 * also resolves the server's own WebSession that shares the HttpSession's id, for callers that
 * need it.
 */
package jeus.websocket.client.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.server.HandshakeRequest;

import jeus.servlet.engine.Context;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.websocket.client.CaseInsensitiveHeaderNameMap;

public class WebSocketHandShakeRequestImpl implements HandshakeRequest {

    private final HttpServletRequest request;
    private final URI requestUri;
    private final Map<String, List<String>> parameterMap;
    private final String queryString;
    private final Principal userPrincipal;
    private final Map<String, List<String>> headers;
    private final HttpSession httpSession;
    private final WebSession webSession;

    public WebSocketHandShakeRequestImpl(HttpServletRequest request) {
        this.request = request;
        queryString = request.getQueryString();
        userPrincipal = request.getUserPrincipal();
        // getSession(false) never creates a session, so httpSession and webSession are both null
        // when the client has none.
        httpSession = request.getSession(false);

        if (httpSession != null) {
            // The servlet context is cast to the server's Context to reach its session manager.
            // The assert records that a WebSession must exist whenever an HttpSession does, but it
            // is checked only when assertions are enabled.
            Context servletContext = (Context) request.getServletContext();
            WebSessionManager sessionManager = servletContext.getWebSessionManager();
            webSession = sessionManager.getSession(httpSession.getId());
            assert (webSession != null);
        } else {
            webSession = null;
        }


        // The request URI and query are joined with "?". For example, "/app/ws" with "a=1" gives
        // "/app/ws?a=1". A syntax error is rethrown unchecked from the constructor.
        StringBuilder stringBuilder = new StringBuilder(request.getRequestURI());
        if (queryString != null) {
            stringBuilder.append("?").append(queryString);
        }

        try {
            requestUri = new URI(stringBuilder.toString());
        } catch (URISyntaxException use) {
            throw new IllegalArgumentException(use);
        }

        // Convert the parameters
        Map<String, String[]> originalParameterMap = request.getParameterMap();
        // Each String[] value becomes an unmodifiable list, and the outer map is unmodifiable too,
        // so handshake code cannot alter the parameters.
        Map<String, List<String>> newParameterMap = new HashMap<>(originalParameterMap.size());
        for (Map.Entry<String, String[]> entry : originalParameterMap.entrySet()) {
            newParameterMap.put(entry.getKey(), Collections.unmodifiableList(Arrays.asList(entry.getValue())));
        }
        parameterMap = Collections.unmodifiableMap(newParameterMap);

        // Headers
        Map<String, List<String>> newHeaders = new HashMap<>();
        // Every header name is stored with all of its values, in the order the container returns
        // them, before being wrapped in CaseInsensitiveHeaderNameMap.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            newHeaders.put(headerName, Collections.unmodifiableList(Collections.list(request.getHeaders(headerName))));
        }
        headers = new CaseInsensitiveHeaderNameMap(newHeaders, true);
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    @Override
    public URI getRequestURI() {
        return requestUri;
    }

    @Override
    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    @Override
    public HttpSession getHttpSession() {
        return httpSession;
    }

    public WebSession getWebSession() {
        return webSession;
    }

    @Override
    public Map<String, List<String>> getParameterMap() {
        return parameterMap;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public String getPeerInfo() {
        return request.getRemoteAddr() + ":" + request.getRemotePort();
    }

    /**
     * A root-deployed application has an empty context path, which is reported here as "/".
     */
    public String getContextPathAdjusted() {
        String contextPath = request.getContextPath();
        if (contextPath.isEmpty()) {
            return "/";
        } else {
            return contextPath;
        }
    }
}
