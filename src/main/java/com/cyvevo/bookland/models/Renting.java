/*
 * Rent terms that Gson parses and that are passed as a Parcelable. Price and currency are stored
 * as separate fields rather than as Money.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The rent offer of an item: its price and how many days the rent lasts.
 */
public class Renting implements Parcelable {

	@SerializedName("price")
	private double price;
	@SerializedName("currency")
	private String currency;
	/**
	 * A whole number of days; it stays 0 when never set.
	 */
	@SerializedName("duration")
	private int duration;

	public Renting() {

	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "Renting [price=" + price + ", currency=" + currency + ", duration=" + duration + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// The order double, string, int must match the Parcel constructor. Reading in any other
		// order would mix up the values.
		pa.writeDouble(price);
		pa.writeString(currency);
		pa.writeInt(duration);
	}

	private Renting(final Parcel pa) {
		price = pa.readDouble();
		currency = pa.readString();
		duration = pa.readInt();
	}

	public static final Parcelable.Creator<Renting> CREATOR = new Parcelable.Creator<Renting>() {

		@Override
		public Renting createFromParcel(Parcel source) {
			return new Renting(source);
		}

		@Override
		public Renting[] newArray(int size) {
			return new Renting[size];
		}
	};
}
