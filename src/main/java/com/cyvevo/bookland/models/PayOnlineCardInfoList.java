/*
 * Wraps the card list that Gson reads from the "cards" JSON key, exposed through a plain getter
 * and setter.
 */
package com.cyvevo.bookland.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PayOnlineCardInfoList {
	@SerializedName("cards")
	private ArrayList<PayOnlineCardInfo> cardsList;

	public ArrayList<PayOnlineCardInfo> getCardsList() {
		return cardsList;
	}

	public void setCardsList(ArrayList<PayOnlineCardInfo> cardsList) {
		this.cardsList = cardsList;
	}

}
