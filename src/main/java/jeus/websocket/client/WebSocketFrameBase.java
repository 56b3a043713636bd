/*
 * Parses incoming WebSocket frames from bytes placed in inputBuffer up to writePos, and turns them
 * into session events: close, pong replies to pings, pong delivery, and text or binary messages.
 * processInputBuffer consumes every whole frame present, checks each header, unmasks the payload
 * in place and hands it to processFrame, then moves leftover bytes to the front. Fragments collect
 * in one stream until a final frame, and handlers get partial or whole messages by their kind.
 */
package jeus.websocket.client;

import static jeus.websocket.client.Constants.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.*;
import java.util.Arrays;

import javax.websocket.*;
import javax.websocket.CloseReason.CloseCodes;

import jeus.util.logging.JeusLogger;
import jeus.websocket.client.logger.WebSocketLoggers;

public abstract class WebSocketFrameBase {
    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket");

    protected final WebSocketSession webSocketSession;
    /**
     * Replaced by a larger array when one pending frame does not fit.
     */
    protected byte[] inputBuffer = new byte[8192];
    protected int writePos;
    private int readPos;
    private int messageOpcode;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /**
     * Decoded characters of the current text message already given to a partial handler; zero
     * between messages.
     */
    private int textDelivered;

    protected WebSocketFrameBase(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
    }

    public int getReadPos() {
        return readPos;
    }

    protected boolean isOpen() {
        return webSocketSession.isOpen();
    }

    protected abstract boolean isMasked();

    protected void processInputBuffer() throws IOException {
        int needed = 0;
        // Two bytes are the least that shows the full header size.
        while (isOpen() && writePos - readPos >= 2) {
            int b0 = inputBuffer[readPos] & 0xff;
            int b1 = inputBuffer[readPos + 1] & 0xff;
            int opcode = b0 & 0x0f;
            int length = b1 & 0x7f;
            boolean control = opcode >= OPCODE_CLOSE;
            // Rejects reserved bits, reserved or unknown opcodes, a mask bit other than this side
            // expects, fragmented or over-125-byte control frames, a continuation with no message
            // started, and a new data frame while one is unfinished.
            if ((b0 & 0x70) != 0 || (opcode > OPCODE_BINARY && !control) || opcode > OPCODE_PONG || b1 >= 0x80 != isMasked()
                    || (control && (b0 < 0x80 || length > 125)) || (opcode == OPCODE_CONTINUATION) == (messageOpcode == 0) && !control) {
                throw new WebSocketIOException(CloseCodes.PROTOCOL_ERROR, "Invalid frame");
            }
            // Header end: two bytes, plus 2 or 8 for an extended length, plus a 4-byte mask key;
            // example: masked with length field 126 gives readPos + 8.
            int start = readPos + 2 + (length == 126 ? 2 : length == 127 ? 8 : 0) + (isMasked() ? 4 : 0);
            if (writePos < start) {
                break;
            }
            ByteBuffer header = ByteBuffer.wrap(inputBuffer);
            // A 64-bit length with its top bit set reads as negative, which the check below
            // rejects.
            long payloadLength = length == 126 ? header.getShort(readPos + 2) & 0xffff : length == 127 ? header.getLong(readPos + 2) : length;
            int max = (opcode == OPCODE_CONTINUATION ? messageOpcode : opcode) == OPCODE_TEXT ? webSocketSession.getMaxTextMessageBufferSize()
                    : webSocketSession.getMaxBinaryMessageBufferSize();
            // The limit covers the whole message so far, not just this frame; control frames are
            // exempt.
            if (!control && (payloadLength < 0 || message.size() + payloadLength > max)) {
                throw new WebSocketIOException(CloseCodes.TOO_BIG, "Message too big");
            }
            if (writePos - start < payloadLength) {
                // The full frame size, so compaction can grow the buffer to hold it.
                needed = start - readPos + (int) payloadLength;
                break;
            }
            // Each payload byte is XORed with key byte i mod 4, in place.
            for (int i = 0; isMasked() && i < payloadLength; i++) {
                inputBuffer[start + i] ^= inputBuffer[start - 4 + (i & 3)];
            }
            // The frame counts as consumed before dispatch, so getReadPos already points past it
            // while handlers run.
            readPos = start + (int) payloadLength;
            processFrame(b0 >= 0x80, opcode, start, (int) payloadLength);
        }
        // Example: with an 8192-byte buffer and a 10000-byte frame pending, unread bytes move into
        // a new 10000-byte array; otherwise the same array is reused.
        byte[] buffer = needed > inputBuffer.length ? new byte[needed] : inputBuffer;
        System.arraycopy(inputBuffer, readPos, buffer, 0, writePos - readPos);
        writePos -= readPos;
        readPos = 0;
        inputBuffer = buffer;
    }

    private void processFrame(boolean fin, int opcode, int start, int length) throws IOException {
        ByteBuffer payload = ByteBuffer.wrap(inputBuffer, start, length);
        if (opcode == OPCODE_CLOSE) {
            // A body shorter than two bytes reports NO_STATUS_CODE; reading the code advances the
            // buffer so only the reason is decoded.
            int code = length < 2 ? CloseCodes.NO_STATUS_CODE.getCode() : payload.getShort() & 0xffff;
            if (code < 1000 || code > 4999) {
                throw new WebSocketIOException(CloseCodes.PROTOCOL_ERROR, "Invalid frame");
            }
            webSocketSession.onClose(new CloseReason(CloseCodes.getCloseCode(code), decode(payload, true)));
        } else if (opcode == OPCODE_PING) {
            webSocketSession.getBasicRemote().sendPong(payload);
        } else if (opcode == OPCODE_PONG) {
            // Copied, since the input buffer is compacted and reused after this returns.
            ByteBuffer applicationData = ByteBuffer.wrap(Arrays.copyOfRange(inputBuffer, start, start + length));
            deliver(webSocketSession.messageHandlers.get(PongMessage.class), (PongMessage) () -> applicationData, true);
        } else {
            messageOpcode = opcode == OPCODE_CONTINUATION ? messageOpcode : opcode;
            boolean isText = messageOpcode == OPCODE_TEXT;
            MessageHandler handler = webSocketSession.messageHandlers.get(isText ? String.class : ByteBuffer.class);
            // Every fragment collects here, for whole delivery and the size limit, even when a
            // partial handler takes pieces.
            message.write(inputBuffer, start, length);
            // The whole text so far is re-decoded each time; on a non-final fragment a cut
            // character waits for the next one.
            String text = isText ? decode(ByteBuffer.wrap(message.toByteArray()), fin) : "";
            if (handler instanceof MessageHandler.Partial) {
                // Partial text handlers get only characters not yet delivered; partial binary
                // handlers get this frame's bytes.
                deliver(handler, isText ? text.substring(textDelivered) : Arrays.copyOfRange(inputBuffer, start, start + length), fin);
            } else if (fin) {
                deliver(handler, isText ? text : message.toByteArray(), true);
            }
            textDelivered = fin ? 0 : text.length();
            if (fin) {
                messageOpcode = 0;
                message.reset();
            }
        }
    }

    // The text, less a character cut at the end unless complete
    private static String decode(ByteBuffer bytes, boolean complete) throws WebSocketIOException {
        // UTF-8 never yields more chars than bytes, so this buffer always fits.
        CharBuffer text = CharBuffer.allocate(bytes.remaining());
        // Malformed bytes, or a truncated last character when complete, raise NOT_CONSISTENT.
        if (UTF_8.newDecoder().decode(bytes, text, complete).isError()) {
            throw new WebSocketIOException(CloseCodes.NOT_CONSISTENT, "Invalid UTF-8");
        }
        return text.flip().toString();
    }

    @SuppressWarnings("unchecked")
    private void deliver(MessageHandler handler, Object message, boolean last) {
        // Binary goes as a ByteBuffer unless a byte[] handler was registered.
        if (message instanceof byte[] && !webSocketSession.binaryAsArray) {
            message = ByteBuffer.wrap((byte[]) message);
        }
        try {
            if (handler instanceof MessageHandler.Partial) {
                ((MessageHandler.Partial<Object>) handler).onMessage(message, last);
            } else if (handler != null) {
                ((MessageHandler.Whole<Object>) handler).onMessage(message);
            }
        } catch (RuntimeException e) {
            // Handler exceptions go to the endpoint's onError and do not stop frame processing.
            webSocketSession.onError(e);
        }
    }
}
