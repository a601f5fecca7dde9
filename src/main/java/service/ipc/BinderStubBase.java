package service.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The local side of a Binder interface: it checks the caller's interface token and hands each call
 * to dispatchTransaction.
 */
public abstract class BinderStubBase extends Binder implements IInterface {

    protected BinderStubBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Reads the arguments of call code from in and writes the reply to out; false for an unknown code. */
    protected abstract boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, in, out, flags);
        }
        in.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, in, out, flags);
    }
}
