/*
 * Server-side stub for the referrer interface, plus the asInterface factory that turns a binder
 * into a ReferrerService.
 */
package service.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ReferrerServiceStub extends BinderStubBase implements ReferrerService {

    /**
     * A null binder gives null. A binder whose local interface for this descriptor is a
     * ReferrerService is returned directly, for in-process calls. Anything else is wrapped in a
     * ReferrerServiceProxy.
     */
    public static ReferrerService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iin = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iin instanceof ReferrerService) {
                return (ReferrerService)iin;
            } else {
                return new ReferrerServiceProxy(binder);
            }
        }
    }

    protected ReferrerServiceStub() {
        super("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    /**
     * Only transaction 1 is handled, mirroring the proxy's order: one Bundle read in, then a
     * no-exception marker and a Bundle written out.
     */
    @Override
    protected boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code != 1) {
            return false;
        }
        Bundle result = this.getInstallReferrer(ParcelUtils.readParcelable(in, Bundle.CREATOR));
        out.writeNoException();
        ParcelUtils.writeParcelable(out, result);
        return true;
    }
}
