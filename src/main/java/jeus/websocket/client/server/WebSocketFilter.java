/*
 * Servlet filter that sends WebSocket upgrade requests to registered endpoints. Requests that are
 * not upgrades, or whose path has no mapping in the server container, continue down the filter
 * chain unchanged. A matched request is upgraded by UpgradeUtil.doUpgrade and the chain is not
 * continued, because the handshake response is written entirely there.
 */
package jeus.websocket.client.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSocketFilter implements Filter {
    final static String FILTER_NAME = "JEUS WebSocket(JSR 356) Filter";
    private WebSocketServerContainer serverContainer;

    public void init(FilterConfig filterConfig) throws ServletException {
        // The container is looked up once, under the standard JSR 356 context attribute name, and
        // shared by every request this filter handles.
        serverContainer = (WebSocketServerContainer) filterConfig.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        if (!UpgradeUtil.isWebSocketUpgradeRequest(servletRequest, servletResponse)) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        String path;
        // The mapping key is the servlet path plus any path info. For example, "/ws" with
        // "/chat/7" gives "/ws/chat/7", and path info of null leaves just "/ws".
        String pathInfo = httpServletRequest.getPathInfo();
        if (pathInfo == null) {
            path = httpServletRequest.getServletPath();
        } else {
            path = httpServletRequest.getServletPath() + pathInfo;
        }

        WebSocketMappingResult mappingResult = serverContainer.findMapping(path);
        if (mappingResult == null) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        // The chain is not called after this point. The response now belongs to the handshake or,
        // on a rejected handshake, to its error status.
        UpgradeUtil.doUpgrade(serverContainer, httpServletRequest, httpServletResponse, mappingResult.getConfig(),
                mappingResult.getPathParams());
    }

    @Override
    public void destroy() {
    }
}
