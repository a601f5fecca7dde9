/*
 * Stand-in for the Play services measurement library's protobuf-nano wire-format helper, under the
 * name that service.ipc uses. The work is handed on to protobuf-javanano's WireFormatNano.
 */
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class h_2 {
    private h_2() {
    }

    /** Counts the entries of a repeated field that follow one another under tag, without consuming them. */
    public static int a(a_2 in, int tag) throws f_2 {
        try {
            return WireFormatNano.getRepeatedFieldArrayLength(in.input, tag);
        } catch (IOException e) {
            throw f_2.from(e);
        }
    }
}
