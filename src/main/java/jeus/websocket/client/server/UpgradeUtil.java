/*
 * Performs the server side of the WebSocket opening handshake using the Servlet API.
 * isWebSocketUpgradeRequest screens a request. doUpgrade checks the handshake headers and
 * negotiates the subprotocol and extensions through the endpoint's configurator. It then writes
 * the 101 response headers, creates the endpoint and hands the connection to
 * WebSocketHttpUpgradeHandler through HttpServletRequest.upgrade. The private helpers split
 * comma-separated values across every occurrence of a header, so repeated headers and lists inside
 * one header are treated alike.
 */
package jeus.websocket.client.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.message.JeusMessageBundles;
import jeus.util.security.encrypt.Base64Coder;
import jeus.websocket.client.Constants;
import jeus.websocket.client.Util;
import jeus.websocket.client.WebSocketHandShakeResponseImpl;
import jeus.websocket.client.logger.message.JeusMessage_WebSocketContainer;
import jeus.websocket.client.pojo.PojoEndpointServer;

public class UpgradeUtil {
    /**
     * Fixed value that getWebSocketAccept hashes after the client key to produce
     * Sec-WebSocket-Accept. It is encoded as ISO-8859-1 once, when the class loads.
     */
    private static final byte[] WS_ACCEPT = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes(Constants.ISO_8859_1);

    /**
     * Private constructor to hide the default constructor.
     */
    private UpgradeUtil() {
    }

    /**
     * Returns true only for a GET whose Upgrade header holds a "websocket" token, compared
     * ignoring case. A non-HTTP request or response gives false, so WebSocketFilter passes it down
     * the chain.
     */
    public static boolean isWebSocketUpgradeRequest(ServletRequest request,
                                                    ServletResponse response) {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            return false;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        return ("GET".equals(httpServletRequest.getMethod()) && headerContainsToken(httpServletRequest, "Upgrade", "websocket"));
    }


    /**
     * Checks run in a fixed order, and each failure writes its own status and returns without
     * upgrading. A missing "upgrade" token in Connection or a missing key gives 400, a version
     * other than 13 gives 426, and a refused origin gives 403. Only after all checks pass are the
     * 101 status and headers set and the connection upgraded.
     */
    public static void doUpgrade(WebSocketServerContainer serverContainer,
                                 HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerEndpointConfig sec,
                                 Map<String, String> pathParameters) throws ServletException, IOException {

        if (!headerContainsToken(httpServletRequest, "Connection", "upgrade")) {
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Token matching means a client offering "8, 13" passes. A client offering only "8" gets
        // 426 with a Sec-WebSocket-Version: 13 header naming the version it must retry with.
        if (!headerContainsToken(httpServletRequest, "Sec-WebSocket-Version", "13")) {
            httpServletResponse.setStatus(426);
            httpServletResponse.setHeader("Sec-WebSocket-Version", "13");
            return;
        }
        String skey = httpServletRequest.getHeader("Sec-WebSocket-Key");
        if (skey == null) {
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        ServerEndpointConfig.Configurator configurator = sec.getConfigurator();
        // An endpoint config may carry no configurator, so the default one supplies origin checks,
        // negotiation and instantiation.
        if (configurator == null) {
            configurator = new DefaultServerEndpointConfigurator();
        }

        String origin = httpServletRequest.getHeader("Origin");
        if (!configurator.checkOrigin(origin)) {
            httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Negotiate the sub-protocol
        List<String> subProtocols = getTokensFromHeader(httpServletRequest, "Sec-WebSocket-Protocol");
        // The server's supported list and the client's requested list go to the configurator. A
        // null or empty result means no Sec-WebSocket-Protocol header is sent back.
        String subProtocol = configurator.getNegotiatedSubprotocol(sec.getSubprotocols(), subProtocols);
        httpServletResponse.setStatus(HttpServletResponse.SC_SWITCHING_PROTOCOLS);
        httpServletResponse.setHeader("Upgrade", "websocket");
        httpServletResponse.setHeader("Connection", "upgrade");
        httpServletResponse.setHeader("Sec-WebSocket-Accept", getWebSocketAccept(skey));
        if (subProtocol != null && !subProtocol.isEmpty()) {
            httpServletResponse.setHeader("Sec-WebSocket-Protocol", subProtocol);
        }
        List<Extension> extensionsRequested = new ArrayList<>();
        // Sec-WebSocket-Extensions may occur several times. Each occurrence is parsed into the
        // same list, in arrival order.
        Enumeration<String> extHeaders = httpServletRequest.getHeaders("Sec-WebSocket-Extensions");
        while (extHeaders.hasMoreElements()) {
            Util.parseExtensionHeader(extensionsRequested, extHeaders.nextElement());
        }

        List<Extension> installedExtensions = sec.getExtensions();
        // A null installed list or a null negotiation result is replaced with an empty list, so
        // the code below and preInit never receive null.
        if (installedExtensions == null) {
            installedExtensions = Collections.emptyList();
        }

        List<Extension> negotiatedExtensions = configurator.getNegotiatedExtensions(installedExtensions,
                extensionsRequested);
        if (negotiatedExtensions == null) {
            negotiatedExtensions = Collections.emptyList();
        }

        // Writes only the extension names, joined by commas, so negotiating "a" then "b" gives
        // "a,b". The first name is taken before the loop so there is no leading comma, and the
        // isEmpty guard keeps that first next() call valid.
        if (!negotiatedExtensions.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<Extension> iter = negotiatedExtensions.iterator();
            stringBuilder.append(iter.next().getName());
            while (iter.hasNext()) {
                stringBuilder.append(',').append(iter.next().getName());
            }
            httpServletResponse.setHeader("Sec-WebSocket-Extensions", stringBuilder.toString());
        }

        WebSocketHandShakeRequestImpl webSocketHandShakeRequest = new WebSocketHandShakeRequestImpl(httpServletRequest);
        WebSocketHandShakeResponseImpl webSocketHandShakeResponse = new WebSocketHandShakeResponseImpl();
        // modifyHandshake gets a per-session wrapper around sec rather than sec itself. The same
        // wrapper later becomes the session's EndpointConfig.
        WebSocketServerEndpointConfigPerSession serverEndpointConfigPerSession = new WebSocketServerEndpointConfigPerSession(sec);
        configurator.modifyHandshake(serverEndpointConfigPerSession, webSocketHandShakeRequest, webSocketHandShakeResponse);


        // Headers added by modifyHandshake go on with addHeader, so they add to the headers set
        // above and do not replace them.
        for (Map.Entry<String, List<String>> entry : webSocketHandShakeResponse.getHeaders().entrySet()) {
            for (String headerValue : entry.getValue()) {
                httpServletResponse.addHeader(entry.getKey(), headerValue);
            }
        }

        Endpoint endpoint;
        try {
            Class<?> clazz = sec.getEndpointClass();
            // Classes that extend Endpoint are created by the configurator, and any other class
            // gets a PojoEndpointServer. An instantiation failure surfaces as ServletException.
            if (Endpoint.class.isAssignableFrom(clazz)) {
                endpoint = (Endpoint) configurator.getEndpointInstance(clazz);
            } else {
                endpoint = new PojoEndpointServer();
            }
        } catch (InstantiationException e) {
            throw new ServletException(e);
        }

        // The container calls init on the returned handler later, and init rejects a handler with
        // no endpoint, so preInit must follow upgrade here.
        WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler = httpServletRequest.upgrade(WebSocketHttpUpgradeHandler.class);
        webSocketHttpUpgradeHandler.preInit(endpoint, serverEndpointConfigPerSession, serverContainer, webSocketHandShakeRequest,
                negotiatedExtensions, subProtocol, pathParameters, httpServletRequest.isSecure());
    }

    /**
     * Splits every occurrence of the header on commas and trims each token before comparing it
     * ignoring case. For example, "keep-alive, Upgrade" matches "upgrade". An absent header gives
     * false.
     */
    private static boolean headerContainsToken(HttpServletRequest request, String headerName, String target) {
        Enumeration<String> headers = request.getHeaders(headerName);
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            StringTokenizer tokenizer = new StringTokenizer(header, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (target.equalsIgnoreCase(token)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Same splitting as headerContainsToken, but keeps every trimmed token in order with its case
     * unchanged. An absent header gives an empty list.
     */
    private static List<String> getTokensFromHeader(HttpServletRequest httpServletRequest, String headerName) {
        List<String> result = new ArrayList<>();
        Enumeration<String> headers = httpServletRequest.getHeaders(headerName);
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            StringTokenizer tokenizer = new StringTokenizer(header, ",");
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken().trim());
            }
        }
        return result;
    }

    /**
     * Hashes the key bytes followed by WS_ACCEPT with SHA-1 and Base64-encodes the 20-byte digest.
     * digest(WS_ACCEPT) feeds the constant and then finishes the hash. If SHA-1 is unavailable, a
     * ServletException is thrown.
     */
    private static String getWebSocketAccept(String key) throws ServletException {
        MessageDigest sha1Helper;
        try {
            sha1Helper = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0014), e);
        }
        sha1Helper.reset();
        sha1Helper.update(key.getBytes(Constants.ISO_8859_1));
        return Base64Coder.byteArrayToBase64(sha1Helper.digest(WS_ACCEPT));
    }
}
