/*
 * Parcelable creator that rebuilds a zzex from a field-tagged parcel. It reads an object header,
 * then loops over field headers, storing field ids 2 to 5 as name, params, origin and timestamp
 * and skipping any other id. Fields absent from the parcel stay null or 0 in the constructed
 * object.
 */
package service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzeu;
import com.google.android.gms.internal.measurement.zzex;

import safeparcel.ParcelReader;

public final class EventCreator implements Parcelable.Creator {

    public EventCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int len = ParcelReader.validateObjectHeader(in);
        java.lang.String name = null;
        zzeu params = null;
        java.lang.String origin = null;
        long timestamp = 0;
        // len works as an end position, not a byte count: it is compared with dataPosition, so
        // field headers are read until the parcel position reaches it.
        while(in.dataPosition() < len) {
            int position = ParcelReader.readHeader(in);
            switch(ParcelReader.getFieldId(position)) {
                case 2:
                    name = ParcelReader.createString(in, position);
                    break;
                case 3:
                    params = ParcelReader.createParcelable(in, position, zzeu.CREATOR);
                    break;
                case 4:
                    origin = ParcelReader.createString(in, position);
                    break;
                case 5:
                    timestamp = ParcelReader.readLong(in, position);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, position);
            }
        }
        ParcelReader.ensureAtEnd(in, len);
        return new zzex(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzex[size];
    }
}
