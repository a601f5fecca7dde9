package service.ipc;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ReferrerServiceStub extends BinderStubBase implements ReferrerService {

    /**
     * A null binder gives null. A binder in this process returns its local object directly. A
     * remote one is wrapped in a proxy.
     */
    public static ReferrerService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            // This descriptor must match the one ReferrerServiceProxy sends.
            IInterface iin = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iin instanceof ReferrerService) {
                return (ReferrerService)iin;
            } else {
                return new ReferrerServiceProxy(binder);
            }
        }
    }

    protected ReferrerServiceStub() {
        super(null);
    }
}
