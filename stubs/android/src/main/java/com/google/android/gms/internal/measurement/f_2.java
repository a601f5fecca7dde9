/*
 * Stand-in for the Play services measurement library's protobuf-nano parse exception, under the
 * name that service.ipc uses; it is protobuf-javanano's InvalidProtocolBufferNanoException.
 */
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

public class f_2 extends InvalidProtocolBufferNanoException {
    public f_2(String message) {
        super(message);
    }

    static f_2 from(IOException e) {
        return e instanceof f_2 ? (f_2) e : (f_2) new f_2(e.getMessage()).initCause(e);
    }
}
