/*
 * A currency that Gson parses and that is passed as a Parcelable. Equality and hash use only the
 * id, so it can serve as a key in maps and sets.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A payment currency and its exchange rate. Two currencies are equal when their ids are.
 */
public class Currency implements Parcelable {

	@SerializedName("id")
	private String id;
	@SerializedName("exchangeRate")
	private double exchangeRate;

	public Currency() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Currency)) {
			return false;
		}
		Currency other = (Currency) o;
		// exchangeRate is ignored. A currency "USD" at rate 1.0 equals "USD" at rate 1.2, so a set
		// keeps only one of them. Two null ids count as equal.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "Currency [id=" + id + ", exchangeRate=" + exchangeRate + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// The Parcel constructor reads these back in this order, id first and then the rate.
		pa.writeString(id);
		pa.writeDouble(exchangeRate);
	}

	private Currency(final Parcel pa) {
		id = pa.readString();
		exchangeRate = pa.readDouble();
	}

	public static final Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator<Currency>() {

		@Override
		public Currency createFromParcel(Parcel source) {
			return new Currency(source);
		}

		@Override
		public Currency[] newArray(int size) {
			return new Currency[size];
		}
	};
}
