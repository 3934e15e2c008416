/*
 * A saved card that Gson parses and that is passed as a Parcelable. It is identified by its server
 * id, so a card whose label changes is still the same card in lists and sets.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A card saved on the server for top-ups. The label holds the first two (BIN) and last four digits.
 * Two cards are equal when their ids are.
 */
public class PayOnlineCardInfo implements Parcelable {

	@SerializedName("id")
	private String id;
	@SerializedName("label")
	private String label;

	public PayOnlineCardInfo() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PayOnlineCardInfo)) {
			return false;
		}
		PayOnlineCardInfo other = (PayOnlineCardInfo) o;
		// The label plays no part in equality. Two cards with null ids are equal to each other.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same id gives the same hash, and a null id gives 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "PayOnlineCardInfo [id=" + id + ", label=" + label + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// The Parcel constructor reads these back in this order, id then label.
		pa.writeString(id);
		pa.writeString(label);
	}

	private PayOnlineCardInfo(final Parcel pa) {
		id = pa.readString();
		label = pa.readString();
	}

	public static final Parcelable.Creator<PayOnlineCardInfo> CREATOR = new Parcelable.Creator<PayOnlineCardInfo>() {

		@Override
		public PayOnlineCardInfo createFromParcel(Parcel source) {
			return new PayOnlineCardInfo(source);
		}

		@Override
		public PayOnlineCardInfo[] newArray(int size) {
			return new PayOnlineCardInfo[size];
		}
	};
}
