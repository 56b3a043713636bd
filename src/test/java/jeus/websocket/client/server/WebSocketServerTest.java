/*
 * Integration test that starts embedded Tomcat through EmbeddedWebEngine on a free port. It adds
 * TestEndpoint at /test/{a}/{b} with the chat subprotocol, the extension foo and TestConfigurator,
 * then drives raw HTTP and WebSocket frames over a plain socket. get opens a new socket into the
 * static field that send and frame use, so each exchange must start with get. The static queue
 * collects close results from endpoints and method names from a proxy.
 */
package jeus.websocket.client.server;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import javax.servlet.http.*;
import javax.websocket.*;
import javax.websocket.server.*;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.*;

import jeus.servlet.engine.EmbeddedWebEngine;
import jeus.websocket.client.Util;
import jeus.websocket.client.WebSocketSession;

public class WebSocketServerTest {
    /**
     * Ends with the version header name, so callers append the version; WS appends 13 and a key.
     */
    static final String UPGRADE = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: ";
    /**
     * The key is fixed, so the Sec-WebSocket-Accept value asserted in
     * handshakeNegotiatesAndSeesTheHttpSession is fixed too.
     */
    static final String WS = UPGRADE + "13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
    static final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
    static int port;
    /**
     * Each get replaces this socket and does not close the previous one.
     */
    static Socket socket;

    // The closes of /test/{a}/z are recorded.
    public static class TestEndpoint extends Endpoint {
        public void onOpen(Session session, EndpointConfig config) {
            RemoteEndpoint.Async remote = session.getAsyncRemote();
            // For /test/c/z this sends "cz", the first frame closeFromEitherSide reads.
            remote.sendText(session.getPathParameters().get("a") + session.getPathParameters().get("b"));
            session.addMessageHandler(String.class, text -> {
                // Echoes the text followed by whether the session is among its own open sessions,
                // for example "closetrue".
                remote.sendText(text + session.getOpenSessions().contains(session));
                if (text.equals("close")) {
                    ((WebSocketSession) session).close(new CloseReason(() -> 4001, "done"));
                }
            });
        }

        public void onClose(Session session, CloseReason reason) {
            // Only paths whose second parameter is z are recorded, so the handshake tests at
            // /test/a/b add nothing to the queue.
            if (session.getPathParameters().get("b").equals("z")) {
                // For example "c" + 4000 + "bye" gives "c4000bye".
                closed.add(session.getPathParameters().get("a") + reason.getCloseCode().getCode() + reason.getReasonPhrase());
            }
        }
    }

    public static class TestConfigurator extends ServerEndpointConfig.Configurator {
        public boolean checkOrigin(String origin) {
            return origin == null;
        }

        public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
            HttpSession session = (HttpSession) request.getHttpSession();
            // Sends "none" without an HTTP session, otherwise the id plus whether the handshake
            // request found a web session, such as id + "true".
            response.getHeaders().put("X-Session", List.of(session == null ? "none"
                    : session.getId() + (((WebSocketHandShakeRequestImpl) request).getWebSession() != null)));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the connector.
        Tomcat tomcat = EmbeddedWebEngine.start(0);
        port = tomcat.getConnector().getLocalPort();
        Context context = (Context) tomcat.getHost().findChild("");
        // The servlet only creates a session, so a test can read its JSESSIONID cookie.
        Tomcat.addServlet(context, "session", new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                request.getSession();
            }
        });
        context.addServletMappingDecoded("/session", "session");
        List<Extension> extensions = new ArrayList<>();
        // The endpoint is configured with extension foo only. The client offers "bar, foo; p=1"
        // and expects foo back without parameters.
        Util.parseExtensionHeader(extensions, "foo");
        ServerContainer serverContainer = (ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName());
        serverContainer.addEndpoint(ServerEndpointConfig.Builder.create(TestEndpoint.class, "/test/{a}/{b}")
                .subprotocols(List.of("chat")).extensions(extensions).configurator(new TestConfigurator()).build());
        serverContainer.setDefaultMaxBinaryMessageBufferSize(4);
    }

    static String get(String path, String headers) throws IOException {
        socket = new Socket("localhost", port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n").getBytes());
        String head = "";
        // Reading one byte at a time stops right at the blank line, so no bytes of following
        // frames are buffered away from frame(). The 5-second socket timeout makes a stalled read
        // fail.
        while (!head.endsWith("\r\n\r\n")) {
            head += (char) socket.getInputStream().read();
        }
        return head;
    }

    // Masked with a zero key, unless b0 has the RSV bit 0x10, which is cleared
    static void send(int b0, byte[] payload) throws IOException {
        int mask = (b0 & 0x10) == 0 ? 0x80 : 0;
        // The payload length goes into the 7-bit field, so payloads must stay under 126 bytes.
        // Example: b0 0x81 gives second byte 0x80|len and a 4-byte key (mask/32). b0 0x91 gives
        // 0x81, no mask bit and no key.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 6).put((byte) (b0 & 0xef)).put((byte) (mask | payload.length));
        // Only frame.position() bytes are written: len+6 when masked, len+2 when not.
        socket.getOutputStream().write(frame.put(new byte[mask / 32]).put(payload).array(), 0, frame.position());
    }

    static String frame() throws IOException {
        InputStream in = socket.getInputStream();
        int opcode = in.read() & 0x0f;
        // The second byte is taken directly as the length, which works only for unmasked server
        // frames under 126 bytes.
        byte[] payload = in.readNBytes(in.read());
        // A close frame shows only its two-byte status code, as in "8:4000", and the reason is
        // dropped. Pong is opcode 10.
        return opcode + ":" + (opcode == 8 ? ByteBuffer.wrap(payload).getShort() : new String(payload));
    }

    @Test
    public void handshakesThatDoNotUpgrade() throws IOException {
        // These cover an unknown path (404), Connection: close (400), version 8 (426 advertising
        // 13), a missing key (400) and a foreign Origin (403).
        assertTrue(get("/nothing", WS).startsWith("HTTP/1.1 404"));
        assertTrue(get("/echo", WS.replace("Connection: Upgrade", "Connection: close")).startsWith("HTTP/1.1 400"));
        assertTrue(get("/echo", UPGRADE + "8\r\n").matches("HTTP/1.1 426 (?s).*Sec-WebSocket-Version: 13.*"));
        assertTrue(get("/echo", UPGRADE + "13\r\n").startsWith("HTTP/1.1 400"));
        assertTrue(get("/test/a/b", WS + "Origin: http://other\r\n").startsWith("HTTP/1.1 403"));
    }

    @Test
    public void handshakeNegotiatesAndSeesTheHttpSession() throws IOException {
        String id = get("/session", "").split("JSESSIONID=")[1].split(";")[0];
        String head = get("/test/a/b", WS + "Sec-WebSocket-Protocol: x, chat\r\nSec-WebSocket-Extensions: bar, foo; p=\"1\"\r\n"
                + "Cookie: JSESSIONID=" + id + "\r\n");
        // "Protocol: chat" shows chat was chosen from "x, chat". "Extensions: foo\r" shows the
        // line ends after foo, so neither bar nor p came back. The X-Session value shows the web
        // session was found.
        for (String header : new String[] {"Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", "Protocol: chat", "Extensions: foo\r", "X-Session: " + id + "true"}) {
            assertTrue(head, head.contains(header));
        }
    }

    @Test
    public void endpointsExchangeMessages() throws IOException {
        get("/hello/bob", WS);
        send(0x81, "hi".getBytes());
        // Hello is an annotated endpoint whose return value is sent back as text with the path
        // parameter name in front.
        assertEquals("1:bob: hi", frame());
        get("/echo", WS);
        send(0x82, new byte[] {'b'});
        assertEquals("2:b", frame());
    }

    @Test
    public void closeFromEitherSide() throws Exception {
        get("/test/c/z", WS);
        send(0x88, ByteBuffer.allocate(5).putShort((short) 4000).put("bye".getBytes()).array());
        // The open frame "cz" comes first, then the server's close reply repeating code 4000.
        assertEquals("1:cz", frame());
        assertEquals("8:4000", frame());
        assertEquals("c4000bye", closed.poll(5, TimeUnit.SECONDS));
        get("/test/d/z", WS);
        send(0x81, "close".getBytes());
        assertEquals("1:dz", frame());
        // The echo arrives before the close that the handler starts.
        assertEquals("1:closetrue", frame());
        assertEquals("8:4001", frame());
        assertEquals("d4001done", closed.poll(5, TimeUnit.SECONDS));
        get("/test/e/z", WS);
        socket.close();
        // Closing the socket without a close frame is reported as code 1006.
        assertEquals("e1006", closed.poll(5, TimeUnit.SECONDS));
        Logger.getLogger("jeus.websocket.server").setLevel(Level.FINE);
        WebSocketHttpUpgradeHandler handler = new WebSocketHttpUpgradeHandler();
        handler.preInit(new TestEndpoint(), null, null, null, null, null, null, false);
        // The handler returns the Boolean from closed.add for every call, so any proxied method
        // whose return type cannot take a Boolean throws ClassCastException, which init is
        // expected to pass on.
        assertThrows(ClassCastException.class, () -> handler.init((WebConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebConnection.class}, (proxy, method, args) -> closed.add(method.getName()))));
        handler.destroy();
        // The queue now holds method names, and "close" shows that destroy closed the web
        // connection.
        assertTrue(closed.contains("close"));
    }

    @Test
    public void frameRules() throws IOException {
        get("/echo", WS);
        // A text frame without FIN (0x01) and a final continuation (0x80) are joined into "abcd".
        // The ping sent after them is answered with a pong, which arrives after the echo.
        send(0x01, "ab".getBytes());
        send(0x80, "cd".getBytes());
        send(0x89, "p".getBytes());
        assertEquals("1:abcd", frame());
        assertEquals("10:p", frame());
        // These are triples of first byte, payload and expected close code. 0x91 sends an unmasked
        // text frame (1002), 0xff is not valid UTF-8 (1007), and 5 bytes exceed the 4-byte binary
        // limit set in start (1009).
        Object[] cases = {0x91, new byte[1], 1002, 0x81, new byte[] {(byte) 0xff}, 1007, 0x82, new byte[5], 1009};
        for (int i = 0; i < cases.length; i += 3) {
            get("/echo", WS);
            send((Integer) cases[i], (byte[]) cases[i + 1]);
            assertEquals("8:" + cases[i + 2], frame());
        }
    }
}
