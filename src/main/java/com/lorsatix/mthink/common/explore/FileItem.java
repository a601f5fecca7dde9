/*
 * Holds one file entry for a file browser list, sorts entries by name, and passes them between
 * components as a Parcel. Only name, size and path go into the Parcel; file, fileType, checked and
 * mimeType come back at their defaults.
 */
package com.lorsatix.mthink.common.explore;

import android.os.Parcel;
import android.os.Parcelable;

import app.fileexplore.NamedEntry;

import java.io.File;
import java.util.Comparator;

public class FileItem implements NamedEntry, Parcelable, Comparator<FileItem> {

	public File file = null;
	public String name = null;
	public long size = 0;
	public int fileType = 0;
	public boolean checked = false;
	public String path = null;
	public String mimeType = null;

	public FileItem() {
	}

	@Override
	public int getItemType() {
		return 1;
	}

	@Override
	public int compare(FileItem lhs, FileItem rhs) {
		String left = "";
		String right = "";
		
		if (lhs != null && lhs.name != null) left = lhs.name;
		if (rhs != null && rhs.name != null) right = rhs.name;
		
		return left.compareTo(right);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in the Parcel constructor, or fields would
		// come back swapped.
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeString(path);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
		public FileItem createFromParcel(Parcel in) {
			return new FileItem(in);
		}

		public FileItem[] newArray(int size) {
			return new FileItem[size];
		}
	};

	public FileItem(Parcel in) {
		name = in.readString();
		size = in.readLong();
		path = in.readString();
	}
}
