/*
 * Stand-in for the Play services measurement parcel zzeb (an app's measurement identity, passed to the measurement service), under the name that
 * service.ipc uses. The project's code reads none of its fields, so it carries none: it crosses a
 * Parcel as an empty value.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzeb implements Parcelable {
    public static final Parcelable.Creator<zzeb> CREATOR = new Parcelable.Creator<zzeb>() {
        @Override
        public zzeb createFromParcel(Parcel in) {
            return new zzeb();
        }

        @Override
        public zzeb[] newArray(int size) {
            return new zzeb[size];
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
