/*
 * Payment card details that can be passed between Android components in a Parcel. writeToParcel
 * writes the six fields in a fixed order, and the private Parcel constructor reads them back in
 * that order. The public no-argument constructor leaves everything at defaults for callers to fill
 * through setters. CREATOR is how Android rebuilds instances.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {
    
    private long cardNumber;
    private String exparationMonth;
    private String exparationYear;
    private String cvv;
    private String cardHolderName;
    /**
     * Written to the Parcel as int 1 or 0; read back as true only for 1.
     */
    private boolean remember;
    
    /**
     * The only public way to build a Card; every field starts at zero, null or false.
     */
    public Card() {
        
    }
    
    public long getCardNumber() {
        return cardNumber;
    }
    
    public void setCardNumber(long cardNumber) {
        this.cardNumber = cardNumber;
    }
    
    public String getCvv() {
        return cvv;
    }
    
    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
    
    public String getCardHolderName() {
        return cardHolderName;
    }
    
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
    
    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public String getExparationMonth() {
        return exparationMonth;
    }

    public void setExparationMonth(String exparationDateMonth) {
        this.exparationMonth = exparationDateMonth;
    }

    public String getExparationYear() {
        return exparationYear;
    }

    public void setExparationYear(String exparationDateYear) {
        this.exparationYear = exparationDateYear;
    }

    @Override
    public String toString() {
        return "Card [cardNumber=" + cardNumber + ", exparationMonth=" + exparationMonth
                + ", exparationYear=" + exparationYear + ", cvv=" + cvv + ", cardHolderName="
                + cardHolderName + ", remember=" + remember + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pa, int flags) {
        pa.writeLong(cardNumber);
        pa.writeString(exparationMonth);
        pa.writeString(exparationYear);
        pa.writeString(cvv);
        pa.writeString(cardHolderName);
        // The boolean is sent as an int, matching the readInt() == 1 on the reading side.
        pa.writeInt(remember ? 1 : 0);
    }
    
    /**
     * Reads fields in the same order as writeToParcel: long, string, string, string, string, int.
     * Any mismatch shifts every later field.
     */
    private Card(final Parcel pa) {
        cardNumber = pa.readLong();
        exparationMonth = pa.readString();
        exparationYear = pa.readString();
        cvv = pa.readString();
        cardHolderName = pa.readString();
        remember = pa.readInt() == 1;
    }
    
    /**
     * Android looks up this static field by name to rebuild a Card from a Parcel; newArray
     * supplies typed arrays.
     */
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {

        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
