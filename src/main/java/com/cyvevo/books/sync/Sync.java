package com.cyvevo.books.sync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sync file (a name inside the local sync folder) and what the sync pass does or did with
 * it. Ordered by file path, so a set holds one entry per file. Crosses to the data holder process
 * and to native booksSync0.
 */
public class Sync implements Parcelable, Comparable<Sync> {

	public enum Operation {
		NONE, WAS_DELETED, WAS_DOWNLOADED, NEED_UPLOAD, NEED_DELETE
	}

	private final String filepath;
	private final Operation operation;

	public Sync(String filepath, Operation operation) {
		this.filepath = filepath;
		this.operation = operation;
	}

	private Sync(Parcel in) {
		filepath = in.readString();
		operation = Operation.values()[in.readInt()];
	}

	public String getFilepath() {
		return filepath;
	}

	public Operation getOperation() {
		return operation;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filepath);
		dest.writeInt(operation.ordinal());
	}

	public static final Parcelable.Creator<Sync> CREATOR = new Parcelable.Creator<Sync>() {
		public Sync createFromParcel(Parcel in) {
			return new Sync(in);
		}

		public Sync[] newArray(int size) {
			return new Sync[size];
		}
	};

	@Override
	public int compareTo(Sync another) {
		return filepath.compareTo(another.filepath);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sync && filepath.equals(((Sync) o).filepath);
	}

	@Override
	public int hashCode() {
		return filepath.hashCode();
	}

	@Override
	public String toString() {
		return filepath + ":" + operation;
	}
}
