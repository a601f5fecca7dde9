/*
 * Carries no fields of its own: construction clears b and sets cachedSize to -1, mergeFrom hands
 * every tag it reads to g, and equality and hashing depend on b alone, with Objects handling a
 * null b.
 */
package service.ipc;

import com.google.android.gms.internal.measurement.a_2;
import com.google.android.gms.internal.measurement.b_2;
import com.google.android.gms.internal.measurement.e_2;
import com.google.android.gms.internal.measurement.f_2;

import java.util.Objects;

/**
 * A rule of ConfigMessage (field 2). The code reads none of its fields, so each field it holds is
 * kept as read and written back unchanged.
 */
public final class RuleMessage extends b_2<RuleMessage> {
    private static volatile RuleMessage[] cachedInstances;

    /**
     * Lazily builds one shared empty array; checking again inside the lock on e_2.b stops two
     * threads from both assigning it, and volatile publishes the result.
     */
    public static RuleMessage[] getInstances() {
        if (cachedInstances == null) {
            synchronized (e_2.b) {
                if (cachedInstances == null) {
                    cachedInstances = new RuleMessage[0];
                }
            }
        }
        return cachedInstances;
    }

    public RuleMessage() {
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
        return obj instanceof RuleMessage && Objects.equals(this.b, ((RuleMessage) obj).b);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.b);
    }
}
