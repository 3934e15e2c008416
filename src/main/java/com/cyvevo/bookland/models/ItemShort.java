/*
 * Summary of a catalogue item, mapped from JSON by Gson through the SerializedName keys, carried
 * across Android Parcels and sorted in lists. Identity is the id alone: equals, hashCode and merge
 * all key on it, and merge folds acquisition state from another instance with the same id into
 * this one. Three comparators give title, price-then-title and first-contributor-then-title
 * orders, and each falls back on the shared compareTitle helper. writeParcel and the Parcel
 * constructor are protected so that Item can write and read these fields first and then append its
 * own.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ItemShort implements Parcelable {

	public static final String ITEM_SHORT_KEY = "item_short_key";

	public static final Creator<ItemShort> CREATOR = new Creator<ItemShort>() {
		@Override
		public ItemShort createFromParcel(Parcel in) {
			return new ItemShort(in);
		}

		@Override
		public ItemShort[] newArray(int size) {
			return new ItemShort[size];
		}
	};

	@SerializedName("id")
	protected String id;
	@SerializedName("title")
	protected String title;
	@SerializedName("publisher")
	protected String publisher;
	@SerializedName("price")
	protected Money price;
	@SerializedName("renting")
	protected Renting renting;
	@SerializedName("contributors")
	protected List<Contributor> contributorsList;
	@SerializedName("files")
	protected List<FileModel> files;
	@SerializedName("picture_list")
	protected String pictureUrl;
	@SerializedName("acquired")
	protected boolean aquired;
	@SerializedName("rented")
	protected boolean rented;
	@SerializedName("picture_list_size")
	protected PictureSize listPictureSize;
	@SerializedName("acquiring_date")
	protected String acquiringDate;
	@SerializedName("rent_date")
	protected String rentDate;
	@SerializedName("access_expire_date")
	protected String accessExpireDate;
	@SerializedName("acquiring_type")
	protected String acquiringType;

	public ItemShort() {

	}

	/**
	 * Copies the acquired flag, acquiring date, acquiring type and the files list reference from
	 * itemShort only when this id is non-null and equals the other id, and returns true when that
	 * copy took place. Example: ids "42" and "42" copy and return true, while a null id here
	 * returns false even if the other id is null too. Title, price and all other fields stay as
	 * they are.
	 */
	public boolean merge(ItemShort itemShort) {
		if (itemShort == null) {
			return false;
		}

		if (this.id != null && this.id.equals(itemShort.id)) {
			this.aquired = itemShort.aquired;
			this.acquiringDate = itemShort.acquiringDate;
			this.acquiringType = itemShort.acquiringType;
			this.files = itemShort.files;
			return true;
		}

		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public Money getPrice() {
		return price;
	}

	public void setPrice(Money price) {
		this.price = price;
	}

	public Renting getRenting() {
		return renting;
	}

	public void setRenting(Renting renting) {
		this.renting = renting;
	}

	public List<Contributor> getContributorsList() {
		return contributorsList;
	}

	public void setContributorsList(List<Contributor> contributorsList) {
		this.contributorsList = contributorsList;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public boolean isAquired() {
		return aquired;
	}

	public void setAquired(boolean aquired) {
		this.aquired = aquired;
	}

	public boolean isRented() {
		return rented;
	}

	public void setRented(boolean rented) {
		this.rented = rented;
	}

	public List<FileModel> getFiles() {
		return files;
	}

	public void setFiles(List<FileModel> files) {
		this.files = files;
	}

	public PictureSize getListPictureSize() {
		return listPictureSize;
	}

	public void setListPictureSize(PictureSize listPictureSize) {
		this.listPictureSize = listPictureSize;
	}

	public String getAcquiringDate() {
		return acquiringDate;
	}

	public void setAcquiringDate(String acquiringDate) {
		this.acquiringDate = acquiringDate;
	}

	public String getRentDate() {
		return rentDate;
	}

	public void setRentDate(String rentDate) {
		this.rentDate = rentDate;
	}

	public String getAccessExpireDate() {
		return accessExpireDate;
	}

	public void setAccessExpireDate(String accessExpireDate) {
		this.accessExpireDate = accessExpireDate;
	}

	public String getAcquiringType() {
		return acquiringType;
	}

	public void setAcquiringType(String acquiringType) {
		this.acquiringType = acquiringType;
	}

	/**
	 * A missing price counts as free; otherwise the amount must be exactly zero.
	 */
	public boolean isFree() {
		return ((price == null) || (price.getAmount() == 0f));
	}

	/**
	 * True only for a free item whose first file has a URL that StringUtils.isEmpty does not
	 * reject. Later files are not checked, and a null or empty files list gives false.
	 */
	public boolean isFreeForDownload() {
		return isFree() && files != null && files.size() != 0
				&& !StringUtils.isEmpty(files.get(0).getUrl());
	}

	@Override
	public String toString() {
		return "ItemShort [id=" + id + ", title=" + title + ", price=" + price
				+ ", contributorsList=" + contributorsList + ", files=" + files
				+ ", pictureUrl=" + pictureUrl + ", aquired=" + aquired
				+ ", listPictureSize=" + listPictureSize + ", publisher="
				+ publisher + "]";
	}

	/**
	 * The hash depends only on id, matching equals: 31 * 1 + id.hashCode(), or 31 when id is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requiring the exact class means an Item and an ItemShort with the same id are not equal,
		// although merge accepts them as the same item.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ItemShort other = (ItemShort) obj;
		// Two null ids count as equal, so instances without an id collapse together in hash-based
		// collections.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	/**
	 * Matches an acquiringType string case-insensitively against the lower-case tokens; for
	 * example, RENT.is("Rent") is true. is(ItemShort) returns false for a null item, and both
	 * forms return false for a null string, because equalsIgnoreCase does so for null.
	 */
	public enum AcquiringType {
		PURCHASE("purchase"), RENT("rent");

		public final String type;

		AcquiringType(String type) {
			this.type = type;
		}

		public boolean is(ItemShort item) {
			return (item != null && type.equalsIgnoreCase(item
					.getAcquiringType()));
		}

		public boolean is(String acquiringType) {
			return type.equalsIgnoreCase(acquiringType);
		}
	}

	public static class TitleComparator implements Comparator<ItemShort> {
		@Override
		public int compare(ItemShort lhs, ItemShort rhs) {
			return compareTitle(lhs, rhs);
		}
	}

	/**
	 * Orders items by ascending price amount and breaks ties by title; both items need a non-null
	 * price and title. Example: amounts 5 and 3 return 1 without looking at titles.
	 */
	public static class PriceComparator implements Comparator<ItemShort> {
		@Override
		public int compare(ItemShort lhs, ItemShort rhs) {
			double lhsamount = lhs.getPrice().getAmount();
			double rhsamount = rhs.getPrice().getAmount();

			if (lhsamount < rhsamount) {
				return -1;
			}
			if (lhsamount > rhsamount) {
				return 1;
			}

			return compareTitle(lhs, rhs);
		}
	}

	/**
	 * Items with no contributors (null or empty list) sort after those with contributors, and two
	 * such items fall back to title order. Otherwise the first contributor names are compared with
	 * case-sensitive String.compareTo, and equal names defer to the title. Example: "Ann" against
	 * "Bob" gives a negative result whatever the titles.
	 */
	public static class NameComparator implements Comparator<ItemShort> {
		@Override
		public int compare(ItemShort lhs, ItemShort rhs) {
			List<Contributor> lshContributors = lhs.getContributorsList();
			List<Contributor> rhsContributors = rhs.getContributorsList();

			if ((lshContributors == null || lshContributors.size() == 0)
					&& (rhsContributors == null || rhsContributors.size() == 0)) {
				return compareTitle(lhs, rhs);
			}

			if (lshContributors == null || lshContributors.size() == 0) {
				return 1;
			}
			if (rhsContributors == null || rhsContributors.size() == 0) {
				return -1;
			}

			String lshcontributor = lshContributors.get(0).getName();
			String rshcontributor = rhsContributors.get(0).getName();

			int compare = lshcontributor.compareTo(rshcontributor);
			if (compare == 0) {
				return compareTitle(lhs, rhs);
			} else {
				return compare;
			}
		}
	}

	/**
	 * Uses case-sensitive String.compareTo on the titles; a null title on either side throws.
	 */
	private static int compareTitle(ItemShort lhs, ItemShort rhs) {
		String lhsTitle = lhs.getTitle();
		String rhsTitle = rhs.getTitle();

		return lhsTitle.compareTo(rhsTitle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeParcel(dest);
	}

	/**
	 * Writes only the fields that the constructor below reads back, in the same order. rented,
	 * rentDate, accessExpireDate and listPictureSize are not written, so they come back as false
	 * or null. Returning dest lets the caller chain further writes.
	 */
	protected Parcel writeParcel(Parcel dest) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(publisher);
		dest.writeParcelable(price, 1);
		dest.writeParcelable(renting, 1);
		dest.writeList(contributorsList);
		dest.writeList(files);
		dest.writeString(pictureUrl);
		dest.writeInt(aquired ? 1 : 0);
		dest.writeString(acquiringDate);
		dest.writeString(acquiringType);

		return dest;
	}

	protected ItemShort(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.publisher = in.readString();
		this.price = in.readParcelable(Money.class.getClassLoader());
		this.renting = in.readParcelable(Renting.class.getClassLoader());
		// No field initializers exist, so these lists are null here; fresh lists are created and
		// readList fills them, leaving them non-null after any round trip.
		if (contributorsList == null) {
			contributorsList = new ArrayList<Contributor>();
		}
		in.readList(contributorsList, Contributor.class.getClassLoader());
		if (files == null) {
			files = new ArrayList<FileModel>();
		}
		in.readList(files, FileModel.class.getClassLoader());
		this.pictureUrl = in.readString();
		this.aquired = (in.readInt() == 1) ? true : false;
		this.acquiringDate = in.readString();
		this.acquiringType = in.readString();
	}

}
