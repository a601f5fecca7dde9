package service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes Binder call values: a parcelable as a 0/1 presence flag and its contents, a
 * boolean as an int.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
        return in.readInt() == 0 ? null : creator.createFromParcel(in);
    }

    public static boolean readBoolean(Parcel in) {
        return in.readInt() != 0;
    }

    public static void writeParcelable(Parcel out, Parcelable value) {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            value.writeToParcel(out, 0);
        }
    }
}
