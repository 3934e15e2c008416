/*
 * Start-page data mapped from JSON by Gson and carried across Android Parcels. Categories are
 * exposed only through getSecondLevelCategoriesList, which returns the children of the first
 * top-level category rather than the stored list. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StartPage implements Parcelable {

	@SerializedName("username")
	private String userName;
	@SerializedName("balance")
	private Money balance;
	@SerializedName("registration_url")
	private String registrationUrl;
	@SerializedName("content_languages")
	private List<Language> contentLanguages;
	@SerializedName("categories")
	private List<Category> categoriesList;
	@SerializedName("lists")
	private List<BookList> startPagesBookList;
	@SerializedName("terms_url")
	private String termsOfUse;
	@SerializedName("privacy_policy_url")
	private String privacyPolicy;

	public StartPage() {

	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Money getBalance() {
		return balance;
	}

	public void setBalance(Money balance) {
		this.balance = balance;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	/**
	 * Returns null when no categories were set; otherwise returns a new list holding the
	 * subcategories of the first category only, and that list must be non-empty or get(0) throws.
	 * Each subcategory has its parent cleared in place, so the change also shows in the objects
	 * held by categoriesList, and repeated calls return the same objects.
	 */
	public List<Category> getSecondLevelCategoriesList() {
		List<Category> secondLevelCategoriesList = null;

		if (categoriesList != null) {
			secondLevelCategoriesList = new ArrayList<Category>();
			for (Category category : categoriesList.get(0).getSubCategories()) {
				category.setParent(null);
				secondLevelCategoriesList.add(category);
			}
		}

		return secondLevelCategoriesList;
	}

	public void setCategoriesList(List<Category> categoriesList) {
		this.categoriesList = categoriesList;
	}

	public List<Language> getContentLanguages() {
		return contentLanguages;
	}

	public void setContentLanguages(List<Language> contentLanguages) {
		this.contentLanguages = contentLanguages;
	}

	public List<BookList> getStartPagesBookList() {
		return startPagesBookList;
	}

	public void setStartPagesBookList(List<BookList> startPagesBookList) {
		this.startPagesBookList = startPagesBookList;
	}

	public String getTermsOfUse() {
		return termsOfUse;
	}

	public void setTermsOfUse(String termsOfUse) {
		this.termsOfUse = termsOfUse;
	}

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		// balance is written as a Parcelable and read back with Money's class loader.
		dest.writeParcelable(balance, 1);
		dest.writeString(registrationUrl);
		dest.writeList(contentLanguages);
		dest.writeList(categoriesList);
		dest.writeList(startPagesBookList);
		dest.writeString(termsOfUse);
		dest.writeString(privacyPolicy);
	}

	/**
	 * All three lists are created before any is read, then filled in the order they were written:
	 * languages, categories, book lists. After a round trip categoriesList is non-null even if it
	 * was null before. getSecondLevelCategoriesList therefore calls get(0) on it and needs at
	 * least one category.
	 */
	private StartPage(Parcel in) {
		this.userName = in.readString();
		this.balance = in.readParcelable(Money.class.getClassLoader());
		this.registrationUrl = in.readString();
		if (contentLanguages == null) {
			contentLanguages = new ArrayList<Language>();
		}
		if (categoriesList == null) {
			categoriesList = new ArrayList<Category>();
		}
		if (startPagesBookList == null) {
			startPagesBookList = new ArrayList<BookList>();
		}
		in.readList(contentLanguages, Language.class.getClassLoader());
		in.readList(categoriesList, Category.class.getClassLoader());
		in.readList(startPagesBookList, BookList.class.getClassLoader());
		this.termsOfUse = in.readString();
		this.privacyPolicy = in.readString();
	}

	public static final Creator<StartPage> CREATOR = new Creator<StartPage>() {
		@Override
		public StartPage createFromParcel(Parcel in) {
			return new StartPage(in);
		}

		@Override
		public StartPage[] newArray(int size) {
			return new StartPage[size];
		}
	};
}
