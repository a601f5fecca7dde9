/*
 * Stand-in for the Play services measurement parcel zzeu (an event's parameters), under the name
 * that service.ipc uses. It carries the parameters as one Bundle.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class zzeu implements Parcelable {
    public static final Parcelable.Creator<zzeu> CREATOR = new Parcelable.Creator<zzeu>() {
        @Override
        public zzeu createFromParcel(Parcel in) {
            return new zzeu(in.readBundle(zzeu.class.getClassLoader()));
        }

        @Override
        public zzeu[] newArray(int size) {
            return new zzeu[size];
        }
    };

    private final Bundle params;

    public zzeu(Bundle params) {
        this.params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(params);
    }
}
