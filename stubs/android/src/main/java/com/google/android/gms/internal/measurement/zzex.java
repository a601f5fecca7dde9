/*
 * Stand-in for the Play services measurement parcel zzex (an event: name, parameters, origin and
 * time), under the name that service.ipc uses. It is written in the SafeParcel layout (an object
 * header, then each field as an id and length before its value) that service.ipc.EventCreator,
 * its CREATOR, reads back.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import service.ipc.EventCreator;

public final class zzex implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<zzex> CREATOR = new EventCreator();

    private static final int OBJECT_HEADER = 20293;

    private final String name;
    private final zzeu params;
    private final String origin;
    private final long timestamp;

    public zzex(String name, zzeu params, String origin, long timestamp) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int object = beginField(out, OBJECT_HEADER);
        if (name != null) {
            int field = beginField(out, 2);
            out.writeString(name);
            endField(out, field);
        }
        if (params != null) {
            int field = beginField(out, 3);
            params.writeToParcel(out, flags);
            endField(out, field);
        }
        if (origin != null) {
            int field = beginField(out, 4);
            out.writeString(origin);
            endField(out, field);
        }
        int field = beginField(out, 5);
        out.writeLong(timestamp);
        endField(out, field);
        endField(out, object);
    }

    /** Writes the header of field id with its length to follow; returns where the value starts. */
    private static int beginField(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void endField(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
