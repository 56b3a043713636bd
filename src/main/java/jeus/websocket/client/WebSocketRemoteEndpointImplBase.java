/*
 * Turns outgoing text, binary, object and control messages into unmasked WebSocket frames and
 * hands each whole frame to the subclass's writeFrame. sendFrame is the one synchronized path that
 * builds headers and tracks fragmentation, so frames from different threads never mix mid-frame.
 * The session sets webSocketSession before use, and the nested Async runs each send on the calling
 * thread, returning an already-finished future.
 */
package jeus.websocket.client;

import static jeus.websocket.client.Constants.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.concurrent.*;

import javax.websocket.*;

public abstract class WebSocketRemoteEndpointImplBase implements RemoteEndpoint.Basic {
    protected WebSocketSession webSocketSession;
    final RemoteEndpoint.Async async = new Async();
    private long sendTimeout;
    private boolean fragmented;

    protected WebSocketRemoteEndpointImplBase(long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    protected abstract void writeFrame(byte[] frame) throws IOException;

    protected abstract void closeConnection();

    void sendClose(CloseReason closeReason) throws IOException {
        int code = closeReason.getCloseCode().getCode();
        // An abnormal-closure code is not sent as a frame; the connection is just closed.
        if (code == CloseReason.CloseCodes.CLOSED_ABNORMALLY.getCode()) {
            closeConnection();
            return;
        }
        byte[] reason = closeReason.getReasonPhrase().getBytes(UTF_8);
        ByteBuffer payload = ByteBuffer.allocate(2 + reason.length);
        // For NO_STATUS_CODE nothing is put, so the flipped payload is empty; otherwise code plus
        // reason must fit 125 bytes or sendFrame throws.
        if (code != CloseReason.CloseCodes.NO_STATUS_CODE.getCode()) {
            payload.putShort((short) code).put(reason);
        }
        sendFrame(OPCODE_CLOSE, payload.flip(), true);
    }

    private synchronized void sendFrame(int opcode, ByteBuffer payload, boolean last) throws IOException {
        // Data frames after a non-final one become continuations; control frames may come between
        // fragments and leave that state alone.
        if (opcode < OPCODE_CLOSE) {
            opcode = fragmented ? OPCODE_CONTINUATION : opcode;
            fragmented = !last;
        } else if (payload.remaining() > 125) {
            throw new IllegalArgumentException("A control frame takes at most 125 bytes.");
        }
        int length = payload.remaining();
        // Under 126 the length fits the second byte, under 65536 it takes 126 plus two bytes, else
        // 127 plus eight; example: 300 bytes gives 126, 1, 44.
        int headerLength = length < 126 ? 2 : length < 65536 ? 4 : 10;
        byte[] frame = new byte[headerLength + length];
        frame[0] = (byte) ((last ? 0x80 : 0) | opcode);
        // The mask bit is never set here.
        frame[1] = (byte) (length < 126 ? length : length < 65536 ? 126 : 127);
        // Writes the extended length big-endian, most significant byte first.
        for (int i = 2; i < headerLength; i++) {
            frame[i] = (byte) ((long) length >>> (8 * (headerLength - 1 - i)));
        }
        // duplicate leaves the caller's buffer position unchanged.
        payload.duplicate().get(frame, headerLength, length);
        writeFrame(frame);
    }

    public void sendText(String text) throws IOException {
        sendText(text, true);
    }

    public void sendBinary(ByteBuffer data) throws IOException {
        sendBinary(data, true);
    }

    public void sendText(String partialMessage, boolean isLast) throws IOException {
        sendFrame(OPCODE_TEXT, ByteBuffer.wrap(partialMessage.getBytes(UTF_8)), isLast);
    }

    public void sendBinary(ByteBuffer partialByte, boolean isLast) throws IOException {
        sendFrame(OPCODE_BINARY, partialByte, isLast);
    }

    public OutputStream getSendStream() {
        // Collects everything in memory and sends one binary message on close; nothing goes out
        // before close.
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                sendBinary(ByteBuffer.wrap(toByteArray()));
            }
        };
    }

    public Writer getSendWriter() {
        return new StringWriter() {
            public void close() throws IOException {
                sendText(toString());
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void sendObject(Object data) throws IOException, EncodeException {
        // Strings and boxed primitives go as text via String.valueOf, byte arrays and buffers as
        // binary; anything else needs an encoder.
        if (data instanceof String || data instanceof Number || data instanceof Boolean || data instanceof Character) {
            sendText(String.valueOf(data));
            return;
        } else if (data instanceof ByteBuffer || data instanceof byte[]) {
            sendBinary(data instanceof byte[] ? ByteBuffer.wrap((byte[]) data) : (ByteBuffer) data);
            return;
        }
        for (Encoder encoder : webSocketSession.encoders) {
            // Encoders are tried in configured order and the first whose encode parameter accepts
            // the object wins; an unfound type resolves to Void, which matches nothing.
            if (encoder instanceof Encoder.Text && Util.getParameterType(encoder, "encode").isInstance(data)) {
                sendText(((Encoder.Text<Object>) encoder).encode(data));
                return;
            } else if (encoder instanceof Encoder.Binary && Util.getParameterType(encoder, "encode").isInstance(data)) {
                sendBinary(((Encoder.Binary<Object>) encoder).encode(data));
                return;
            }
        }
        throw new EncodeException(data, "No encoder for " + data.getClass().getName());
    }

    /**
     * Batching is not supported; every send goes out at once.
     */
    public void setBatchingAllowed(boolean allowed) {
    }

    public boolean getBatchingAllowed() {
        return false;
    }

    public void flushBatch() {
    }

    public void sendPing(ByteBuffer applicationData) throws IOException {
        sendFrame(OPCODE_PING, applicationData, true);
    }

    public void sendPong(ByteBuffer applicationData) throws IOException {
        sendFrame(OPCODE_PONG, applicationData, true);
    }

    private interface Send {
        void send() throws IOException, EncodeException;
    }

    private class Async implements RemoteEndpoint.Async {
        private final RemoteEndpoint.Basic basic = WebSocketRemoteEndpointImplBase.this;

        /**
         * The timeout is only stored and returned; no send here waits on it.
         */
        public long getSendTimeout() {
            return sendTimeout;
        }

        public void setSendTimeout(long timeout) {
            sendTimeout = timeout;
        }

        public void sendText(String text, SendHandler handler) {
            send(() -> basic.sendText(text), handler);
        }

        public Future<Void> sendText(String text) {
            return send(() -> basic.sendText(text));
        }

        public Future<Void> sendBinary(ByteBuffer data) {
            return send(() -> basic.sendBinary(data));
        }

        public void sendBinary(ByteBuffer data, SendHandler handler) {
            send(() -> basic.sendBinary(data), handler);
        }

        public Future<Void> sendObject(Object data) {
            return send(() -> basic.sendObject(data));
        }

        public void sendObject(Object data, SendHandler handler) {
            send(() -> basic.sendObject(data), handler);
        }

        /**
         * Checked failures become a failed future; runtime exceptions reach the caller.
         */
        private CompletableFuture<Void> send(Send send) {
            try {
                send.send();
                return CompletableFuture.completedFuture(null);
            } catch (IOException | EncodeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        private void send(Send send, SendHandler handler) {
            // The handler runs before this returns, since the future is already finished.
            send(send).whenComplete((result, e) -> handler.onResult(e == null ? new SendResult() : new SendResult(e)));
        }

        public void setBatchingAllowed(boolean allowed) {
        }

        public boolean getBatchingAllowed() {
            return false;
        }

        public void flushBatch() {
        }

        public void sendPing(ByteBuffer applicationData) throws IOException {
            basic.sendPing(applicationData);
        }

        public void sendPong(ByteBuffer applicationData) throws IOException {
            basic.sendPong(applicationData);
        }
    }
}
