/*
 * Client-side proxy that sends getInstallReferrer as transaction 1 on the remote binder and
 * decodes the Bundle reply.
 */
package service.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class ReferrerServiceProxy extends BinderProxyBase implements ReferrerService {
    ReferrerServiceProxy(IBinder remoteInstance) {
        super(remoteInstance, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public final Bundle getInstallReferrer(Bundle bundle) {
        Parcel data = this.obtainData();
        ParcelUtils.writeParcelable(data, bundle);
        Parcel reply = this.transactAndReadException(1, data);
        Bundle result = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read from it, because recycling
        // hands the parcel back for reuse.
        reply.recycle();
        return result;
    }
}
