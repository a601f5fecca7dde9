/*
 * Base for messages that cache their encoded size: cachedSize holds -1 until getCachedSize or
 * updateCachedSize stores computeSize's result. Subclasses override computeSize, writeTo and
 * mergeFrom.
 */
package service.ipc;

public abstract class MessageBase {

    protected volatile int cachedSize;

    public MessageBase() {
        this.cachedSize = -1;
    }

    protected int computeSize() {
        return 0;
    }

    public void writeTo(MessageWriter writer) throws MessageException {
    }

    public abstract MessageBase mergeFrom(com.google.android.gms.internal.measurement.a_2 reader)
            throws com.google.android.gms.internal.measurement.f_2;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.cloneMessage();
    }

    /**
     * Object.clone makes a shallow field copy and throws CloneNotSupportedException unless the
     * runtime class implements Cloneable, which MessageBase does not declare.
     */
    public MessageBase cloneMessage() throws CloneNotSupportedException {
        return (MessageBase)super.clone();
    }

    /**
     * Once set, the cached value is never recomputed here, so a caller that changes fields must
     * call updateCachedSize.
     */
    public final int getCachedSize() {
        if (this.cachedSize < 0) {
            this.updateCachedSize();
        }
        return this.cachedSize;
    }

    public final int updateCachedSize() {
        return this.cachedSize = this.computeSize();
    }

    @Override
    public String toString() {
        return ObjectUtils.print(this);
    }

}
