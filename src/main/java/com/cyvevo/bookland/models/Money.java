/*
 * A value type for amounts that Gson parses and that is passed as a Parcelable. Two instances are
 * equal when both amount and currency are equal, and hashCode agrees with that.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An amount in a currency: a price, a balance or a top-up charge.
 */
public class Money implements Parcelable {

	@SerializedName("amount")
	private double amount;
	@SerializedName("currency")
	private String currency;

	public Money() {

	}

	public Money(double amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Money)) {
			return false;
		}
		Money other = (Money) o;
		// Uses Double.compare rather than ==, so 0.0 and -0.0 differ while NaN equals NaN, which
		// matches the bit-based hash below. Amounts must match exactly: 0.1 + 0.2 does not equal
		// 0.3.
		return Double.compare(amount, other.amount) == 0
				&& (currency == null ? other.currency == null : currency.equals(other.currency));
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(amount);
		// Folds the amount's 64 bits into an int and mixes in the currency. An amount of 0.0 has
		// bits 0, so the hash is just the currency's hash, or 0 when there is no currency.
		return 31 * (int) (bits ^ (bits >>> 32)) + (currency == null ? 0 : currency.hashCode());
	}

	@Override
	public String toString() {
		return "Money [amount=" + amount + ", currency=" + currency + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		pa.writeDouble(amount);
		pa.writeString(currency);
	}

	private Money(final Parcel pa) {
		amount = pa.readDouble();
		currency = pa.readString();
	}

	public static final Parcelable.Creator<Money> CREATOR = new Parcelable.Creator<Money>() {

		@Override
		public Money createFromParcel(Parcel source) {
			return new Money(source);
		}

		@Override
		public Money[] newArray(int size) {
			return new Money[size];
		}
	};
}
