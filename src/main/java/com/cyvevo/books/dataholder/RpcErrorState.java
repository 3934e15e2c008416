/*
 * Carries an error code and a native error code across a Parcel and renders them as text. The two
 * ints are written and read in the same order, err then native_err.
 */
package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

public class RpcErrorState implements Parcelable {

	public int err, native_err;

	/**
	 * Must read fields in the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel in) {
		err = in.readInt();
		native_err = in.readInt();
	}

	public RpcErrorState() {
	}

	private RpcErrorState(Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(err);
		dest.writeInt(native_err);
	}

	public static final int NO_ERR = 0, ERR_DB_BUSY = 1, ERR_DB_NO_OPEN = 2, ERR_DB_ALREADY_OPEN = 3,
			ERR_DB_COUNT_ERR = 4, ERR_DB_NATIVE_ERR = 5, ERR_SOCKET_WAS_CREATED = 6, ERR_CACH_NOT_INIT = 7;

	public static final Parcelable.Creator<RpcErrorState> CREATOR = new Parcelable.Creator<RpcErrorState>() {
		public RpcErrorState createFromParcel(Parcel in) {
			return new RpcErrorState(in);
		}

		public RpcErrorState[] newArray(int size) {
			return new RpcErrorState[size];
		}
	};

	@Override
	public String toString() {
		return getHumanReadable(err, native_err);
	}

	/**
	 * Maps err to its constant name; nerr appears only for ERR_DB_NATIVE_ERR, so err 5 with
	 * native_err 12 gives "ERR_DB_NATIVE_ERR[12]", and an unlisted code such as 9 gives "UNKNOWN
	 * err=<9>".
	 */
	private static String getHumanReadable(int err, int nerr) {
		String s;
		switch (err) {
		case NO_ERR:
			s = "NO_ERR";
			break;
		case ERR_DB_BUSY:
			s = "ERR_DB_BUSY";
			break;
		case ERR_DB_NO_OPEN:
			s = "ERR_DB_NO_OPEN";
			break;
		case ERR_DB_ALREADY_OPEN:
			s = "ERR_DB_ALREADY_OPEN";
			break;
		case ERR_DB_COUNT_ERR:
			s = "ERR_DB_COUNT_ERR";
			break;
		case ERR_DB_NATIVE_ERR:
			s = "ERR_DB_NATIVE_ERR[" + nerr + "]";
			break;
		case ERR_SOCKET_WAS_CREATED:
			s = "ERR_SOCKET_WAS_CREATED";
			break;
		case ERR_CACH_NOT_INIT:
			s = "ERR_CACH_NOT_INIT";
			break;
		default:
			s = "UNKNOWN err=<" + err + ">";
			break;
		}

		return s;
	}
}
