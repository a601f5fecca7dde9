package service.ipc;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * Writes messages in the protobuf wire format into a byte array. The encoding is protobuf-nano's
 * CodedOutputByteBufferNano.
 */
public final class MessageWriter {
    private final CodedOutputByteBufferNano out;

    private MessageWriter(CodedOutputByteBufferNano out) {
        this.out = out;
    }

    /** A writer that fills buffer from its start; the buffer must hold the message's size. */
    public static MessageWriter newInstance(byte[] buffer) {
        return new MessageWriter(CodedOutputByteBufferNano.newInstance(buffer));
    }

    public static int computeTagSize(int field) {
        return CodedOutputByteBufferNano.computeTagSize(field);
    }

    public static int computeInt32Size(int field, int value) {
        return CodedOutputByteBufferNano.computeInt32Size(field, value);
    }

    /** The size of an embedded message with its tag and length. This stores the message's size. */
    public static int computeMessageSize(int field, MessageBase message) {
        int size = message.updateCachedSize();
        return computeTagSize(field) + CodedOutputByteBufferNano.computeRawVarint32Size(size) + size;
    }

    public void writeInt32(int field, int value) throws MessageException {
        try {
            out.writeInt32(field, value);
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }

    public void writeBool(int field, boolean value) throws MessageException {
        try {
            out.writeBool(field, value);
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }

    /** Writes an embedded message, using the size stored by computeMessageSize. */
    public void writeMessage(int field, MessageBase message) throws MessageException {
        try {
            out.writeTag(field, 2);
            out.writeRawVarint32(message.getCachedSize());
        } catch (IOException e) {
            throw new MessageException(e);
        }
        message.writeTo(this);
    }

    public void writeRawBytes(byte[] bytes) throws MessageException {
        try {
            out.writeRawBytes(bytes);
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }
}
