/*
 * Stand-in for the Play services measurement library's protobuf-nano unknown-field store, under the
 * name that service.ipc uses. It keeps the fields a message does not know, tag and value, as they
 * were read, so that they are written back unchanged.
 */
package com.google.android.gms.internal.measurement;

import java.util.Arrays;

public final class c_2 {
    byte[] data = new byte[0];

    void add(byte[] field) {
        byte[] joined = Arrays.copyOf(data, data.length + field.length);
        System.arraycopy(field, 0, joined, data.length, field.length);
        data = joined;
    }

    /** True when no field is kept. */
    public boolean b() {
        return data.length == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof c_2 && Arrays.equals(data, ((c_2) obj).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
