/*
 * Stand-in for the Play services measurement library's protobuf-nano input reader, under the
 * name that service.ipc uses. The reading is handed on to protobuf-javanano's
 * CodedInputByteBufferNano.
 */
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

import service.ipc.MessageBase;

public final class a_2 {
    final CodedInputByteBufferNano input;

    private a_2(CodedInputByteBufferNano input) {
        this.input = input;
    }

    public static a_2 newInstance(byte[] data) {
        return new a_2(CodedInputByteBufferNano.newInstance(data));
    }

    /** Reads the next field tag, or 0 at the end of the data or of the current message. */
    public int n() throws f_2 {
        try {
            return input.readTag();
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }

    /** Reads an int32 value. */
    public int p() throws f_2 {
        try {
            return input.readInt32();
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }

    /** Reads a bool value. */
    public boolean o() throws f_2 {
        try {
            return input.readBool();
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }

    /** Reads a length-delimited embedded message into message. */
    public void d(MessageBase message) throws f_2 {
        try {
            int oldLimit = input.pushLimit(input.readRawVarint32());
            message.mergeFrom(this);
            input.checkLastTagWas(0);
            input.popLimit(oldLimit);
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }
}
