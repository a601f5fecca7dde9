/*
 * Stand-in for the Play services measurement parcel zzka (a user attribute of the measurement service), under the name that
 * service.ipc uses. The project's code reads none of its fields, so it carries none: it crosses a
 * Parcel as an empty value.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzka implements Parcelable {
    public static final Parcelable.Creator<zzka> CREATOR = new Parcelable.Creator<zzka>() {
        @Override
        public zzka createFromParcel(Parcel in) {
            return new zzka();
        }

        @Override
        public zzka[] newArray(int size) {
            return new zzka[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
