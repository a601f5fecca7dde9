/*
 * Stand-in for the Play services measurement library's protobuf-nano extendable message base,
 * under the name that service.ipc uses. It keeps the fields a message does not know in b (c_2)
 * and counts and writes them with the message; the decoding is protobuf-javanano's.
 */
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

import service.ipc.MessageBase;
import service.ipc.MessageException;
import service.ipc.MessageWriter;

public abstract class b_2<M extends b_2<M>> extends MessageBase {
    /** The fields read but not known to the message; null when there are none. */
    protected c_2 b;

    @Override
    protected int computeSize() {
        return b == null ? 0 : b.data.length;
    }

    @Override
    public void writeTo(MessageWriter out) throws MessageException {
        if (b != null) {
            out.writeRawBytes(b.data);
        }
    }

    /**
     * Keeps the field whose tag was just read. Returns false at an end-group tag, where the
     * message ends.
     */
    protected final boolean g(a_2 in, int tag) throws f_2 {
        try {
            int start = in.input.getPosition() - CodedOutputByteBufferNano.computeRawVarint32Size(tag);
            if (!in.input.skipField(tag)) {
                return false;
            }
            if (b == null) {
                b = new c_2();
            }
            b.add(in.input.getData(start, in.input.getPosition() - start));
            return true;
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }
}
