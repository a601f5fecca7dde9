/*
 * Stand-in for the Play services measurement parcel zzef (a conditional user property of the measurement service), under the name that
 * service.ipc uses. The project's code reads none of its fields, so it carries none: it crosses a
 * Parcel as an empty value.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzef implements Parcelable {
    public static final Parcelable.Creator<zzef> CREATOR = new Parcelable.Creator<zzef>() {
        @Override
        public zzef createFromParcel(Parcel in) {
            return new zzef();
        }

        @Override
        public zzef[] newArray(int size) {
            return new zzef[size];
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
