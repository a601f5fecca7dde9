/*
 * Server side of the measurement binder interface: dispatchTransaction maps each transaction code
 * to one MeasurementService method, reading arguments from the request parcel in the order the
 * caller wrote them. Calls without a result break out of the switch to a shared writeNoException.
 * Calls with a result write the no-exception marker, then the value, and return early. Codes it
 * does not recognise return false.
 */
package service.ipc;

import android.os.Parcel;

import com.google.android.gms.internal.measurement.zzeb;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.internal.measurement.zzex;
import com.google.android.gms.internal.measurement.zzka;

import java.util.List;

public abstract class MeasurementServiceStub extends BinderStubBase implements MeasurementService {

    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        java.lang.String stringResult;
        List listResult;
        switch(code) {
            case 1:
                this.storeEvent(ParcelUtils.readParcelable(in, zzex.CREATOR), ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            case 2:
                this.setUserAttribute(ParcelUtils.readParcelable(in, zzka.CREATOR), ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            case 4:
                this.upload(ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            case 5:
                this.logEvent(ParcelUtils.readParcelable(in, zzex.CREATOR), in.readString(), in.readString());
                break;
            case 6:
                this.startAppMeasurement(ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            case 7:
                // The result goes after writeNoException so the caller reads the exception marker
                // before the list; writeTypedList writes the list size followed by each element.
                listResult = this.getAllUserAttributes(ParcelUtils.readParcelable(in, zzeb.CREATOR), ParcelUtils.readBoolean(in));
                out.writeNoException();
                out.writeTypedList(listResult);
                return true;
            case 9:
                byte[] bytesResult = this.getEventBytes(ParcelUtils.readParcelable(in, zzex.CREATOR), in.readString());
                out.writeNoException();
                out.writeByteArray(bytesResult);
                return true;
            case 10:
                this.logEventWithTime(in.readLong(), in.readString(), in.readString(), in.readString());
                break;
            case 11:
                stringResult = this.getAppInstanceId(ParcelUtils.readParcelable(in, zzeb.CREATOR));
                out.writeNoException();
                out.writeString(stringResult);
                return true;
            case 12:
                this.setConditionalUserProperty(ParcelUtils.readParcelable(in, zzef.CREATOR), ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            case 13:
                this.clearConditionalUserProperty(ParcelUtils.readParcelable(in, zzef.CREATOR));
                break;
            case 14:
                listResult = this.getUserAttributes(in.readString(), in.readString(), ParcelUtils.readBoolean(in), ParcelUtils.readParcelable(in, zzeb.CREATOR));
                out.writeNoException();
                out.writeTypedList(listResult);
                return true;
            case 15:
                // Unlike case 14, the boolean here is read last, after three strings.
                listResult = this.getUserAttributesByOrigin(in.readString(), in.readString(), in.readString(), ParcelUtils.readBoolean(in));
                out.writeNoException();
                out.writeTypedList(listResult);
                return true;
            case 16:
                List propertiesForApp = this.getConditionalUserPropertiesForApp(in.readString(), in.readString(), ParcelUtils.readParcelable(in, zzeb.CREATOR));
                out.writeNoException();
                out.writeTypedList(propertiesForApp);
                return true;
            case 17:
                List properties = this.getConditionalUserProperties(in.readString(), in.readString(), in.readString());
                out.writeNoException();
                out.writeTypedList(properties);
                return true;
            case 18:
                this.resetAppData(ParcelUtils.readParcelable(in, zzeb.CREATOR));
                break;
            // Codes 3 and 8, and any code above 18, land here and return false without writing a
            // reply.
            default:
                return false;
        }

        // Reached only by the cases without a result; it writes the same no-exception marker the
        // result cases write before their values.
        out.writeNoException();
        return true;
    }
}
