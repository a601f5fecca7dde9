/*
 * A message with no fields of its own: the constructor clears b and starts cachedSize at -1,
 * mergeFrom passes each tag it reads to g, and equals and hashCode look only at b, so two filters
 * are equal exactly when their b values are.
 */
package service.ipc;

import com.google.android.gms.internal.measurement.a_2;
import com.google.android.gms.internal.measurement.b_2;
import com.google.android.gms.internal.measurement.e_2;
import com.google.android.gms.internal.measurement.f_2;

import java.util.Objects;

/**
 * A filter of ConfigMessage (field 3). The code reads none of its fields, so each field it holds is
 * kept as read and written back unchanged.
 */
public final class FilterMessage extends b_2<FilterMessage> {
    private static volatile FilterMessage[] cachedInstances;

    /**
     * Double-checked locking on e_2.b: the volatile field lets later calls skip the lock, and the
     * inner check keeps two racing threads from each creating the array.
     */
    public static FilterMessage[] getInstances() {
        if (cachedInstances == null) {
            synchronized (e_2.b) {
                if (cachedInstances == null) {
                    cachedInstances = new FilterMessage[0];
                }
            }
        }
        return cachedInstances;
    }

    public FilterMessage() {
        this.b = null;
        this.cachedSize = -1;
    }

    @Override
    public final MessageBase mergeFrom(a_2 in) throws f_2 {
        while (true) {
            int tag = in.n();
            if (tag == 0 || !g(in, tag)) {
                return this;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof FilterMessage && Objects.equals(this.b, ((FilterMessage) obj).b);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.b);
    }
}
