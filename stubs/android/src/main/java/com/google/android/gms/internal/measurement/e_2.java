/*
 * Stand-in for the Play services measurement library's protobuf-nano internal helpers, under the
 * names that service.ipc uses. The work is handed on to protobuf-javanano's InternalNano.
 */
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.InternalNano;

public final class e_2 {
    /** The lock for lazily made shared instances. */
    public static final Object b = InternalNano.LAZY_INIT_LOCK;

    private e_2() {
    }

    /** Compares two repeated message fields; null and empty are equal, null elements are skipped. */
    public static boolean b(Object[] first, Object[] second) {
        return InternalNano.equals(first, second);
    }

    /** The hash of a repeated message field, matching b(Object[], Object[]). */
    public static int d(Object[] field) {
        return InternalNano.hashCode(field);
    }
}
