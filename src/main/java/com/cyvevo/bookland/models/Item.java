/*
 * Holds the full detail of a catalogue item on top of the summary fields it inherits from
 * ItemShort, and carries it across Android Parcels. An instance is built empty and filled through
 * setters, copied from an ItemShort, or rebuilt from a Parcel through CREATOR. writeToParcel first
 * writes the inherited fields through writeParcel and then this class's own fields. The private
 * Parcel constructor reads them back through super(in) and then in the same order, so the two
 * sequences must always change together.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Item extends ItemShort implements Parcelable {

	public static final String ITEM_KEY = "item_key";

	/**
	 * Required by the Parcelable contract; createFromParcel routes to the private constructor,
	 * which is the only path from a Parcel to an Item.
	 */
	public static final Creator<Item> CREATOR = new Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	private long lastModified;
	private boolean sellable;
	private boolean cyvevoDRMprotected;
	private String sample;
	private String pictureBigUrl;
	private String description;
	private String isbn;
	private int publicationYear;
	private long publicationDate;
	private String number;
	private String label;
	private int pagesNumber;
	private int duration;
	private int bitrate;
	private List<Language> languages;
	private List<Language> languagesSubtitles;
	private List<Language> languagesFrom;
	private List<Language> languagesTo;
	private List<Category> categories;
	private List<String> platforms;
	private String creationDate;
	/**
	 * Has the same name as the protected ItemShort field, so inside Item the name refers to this
	 * field. The overridden getter and setter below read and write it, and the ItemShort accessors
	 * that touch the inherited field never run for an Item.
	 */
	private String accessExpireDate;
	private boolean rentable;

	public Item() {

	}

	/**
	 * Copies the summary fields from source by assignment, so the price, renting, contributors and
	 * files objects are shared with source rather than duplicated; source must not be null. The
	 * detail fields and listPictureSize keep their defaults (null, 0 or false) until set.
	 * accessExpireDate lands in this class's own field, read through source's getter.
	 */
	public Item(ItemShort source) {
		id = source.getId();
		title = source.getTitle();
		publisher = source.getPublisher();
		price = source.getPrice();
		contributorsList = source.getContributorsList();
		pictureUrl = source.getPictureUrl();
		aquired = source.isAquired();
		rented = source.isRented();
		files = source.getFiles();
		renting = source.getRenting();
		acquiringDate = source.getAcquiringDate();
		rentDate = source.getRentDate();
		accessExpireDate = source.getAccessExpireDate();
		acquiringType = source.getAcquiringType();

	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isSellable() {
		return sellable;
	}

	public void setSellable(boolean sellable) {
		this.sellable = sellable;
	}

	public boolean isCyvevoDRMprotected() {
		return cyvevoDRMprotected;
	}

	public void setCyvevoDRMprotected(boolean cyvevoDRMprotected) {
		this.cyvevoDRMprotected = cyvevoDRMprotected;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	public String getPictureBigUrl() {
		return pictureBigUrl;
	}

	public void setPictureBigUrl(String pictureBigUrl) {
		this.pictureBigUrl = pictureBigUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public int getPublicationYear() {
		return publicationYear;
	}

	public void setPublicationYear(int publicationYear) {
		this.publicationYear = publicationYear;
	}

	public long getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(long publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPagesNumber() {
		return pagesNumber;
	}

	public void setPagesNumber(int pagesNumber) {
		this.pagesNumber = pagesNumber;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}

	public List<Language> getLanguagesSubtitles() {
		return languagesSubtitles;
	}

	public void setLanguagesSubtitles(List<Language> languagesSubtitles) {
		this.languagesSubtitles = languagesSubtitles;
	}

	public List<Language> getLanguagesFrom() {
		return languagesFrom;
	}

	public void setLanguagesFrom(List<Language> languagesFrom) {
		this.languagesFrom = languagesFrom;
	}

	public List<Language> getLanguagesTo() {
		return languagesTo;
	}

	public void setLanguagesTo(List<Language> languagesTo) {
		this.languagesTo = languagesTo;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<String> getPlatforms() {
		return platforms;
	}

	public void setPlatforms(List<String> platforms) {
		this.platforms = platforms;
	}

	/**
	 * Overrides the base accessor so that code holding an ItemShort reference to an Item still
	 * reads this class's field.
	 */
	@Override
	public String getAccessExpireDate() {
		return accessExpireDate;
	}

	@Override
	public void setAccessExpireDate(String accessExpireDate) {
		this.accessExpireDate = accessExpireDate;
	}

	public boolean isRentable() {
		return rentable;
	}

	public void setRentable(boolean rentable) {
		this.rentable = rentable;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first because the Parcel constructor starts with super(in). The inherited
		// writer leaves accessExpireDate out, so this class writes its own copy near the end.
		writeParcel(dest);

		dest.writeLong(lastModified);
		// Booleans travel as ints, 1 for true and 0 for false, and the reader treats only 1 as
		// true.
		dest.writeInt(sellable ? 1 : 0);
		dest.writeInt(cyvevoDRMprotected ? 1 : 0);
		dest.writeString(sample);
		dest.writeString(pictureBigUrl);
		dest.writeString(description);
		dest.writeString(isbn);
		dest.writeInt(publicationYear);
		dest.writeLong(publicationDate);
		dest.writeString(number);
		dest.writeString(label);
		dest.writeInt(pagesNumber);
		dest.writeInt(duration);
		dest.writeInt(bitrate);
		dest.writeList(languages);
		dest.writeList(languagesSubtitles);
		dest.writeList(languagesFrom);
		dest.writeList(languagesTo);
		dest.writeList(categories);
		dest.writeList(platforms);
		dest.writeString(creationDate);
		dest.writeString(accessExpireDate);
		dest.writeInt(rentable ? 1 : 0);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; reading one out of turn
	 * would shift every later value.
	 */
	private Item(Parcel in) {
		super(in);

		lastModified = in.readLong();
		sellable = (in.readInt() == 1) ? true : false;
		cyvevoDRMprotected = (in.readInt() == 1) ? true : false;
		sample = in.readString();
		pictureBigUrl = in.readString();
		description = in.readString();
		isbn = in.readString();
		publicationYear = in.readInt();
		publicationDate = in.readLong();
		number = in.readString();
		label = in.readString();
		pagesNumber = in.readInt();
		duration = in.readInt();
		bitrate = in.readInt();
		// No field initializers exist, so each list is still null here. A fresh ArrayList is
		// created and readList fills it in place, which leaves every list non-null after a round
		// trip even if it was null before writing.
		if (languages == null) {
			languages = new ArrayList<Language>();
		}
		in.readList(languages, Language.class.getClassLoader());
		if (languagesSubtitles == null) {
			languagesSubtitles = new ArrayList<Language>();
		}
		in.readList(languagesSubtitles, Language.class.getClassLoader());
		if (languagesFrom == null) {
			languagesFrom = new ArrayList<Language>();
		}
		in.readList(languagesFrom, Language.class.getClassLoader());
		if (languagesTo == null) {
			languagesTo = new ArrayList<Language>();
		}
		in.readList(languagesTo, Language.class.getClassLoader());
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		in.readList(categories, Category.class.getClassLoader());
		if (platforms == null) {
			platforms = new ArrayList<String>();
		}
		in.readList(platforms, String.class.getClassLoader());
		creationDate = in.readString();
		accessExpireDate = in.readString();
		rentable = (in.readInt() == 1) ? true : false;
	}
}
