/*
 * A language that Gson parses and that is passed as a Parcelable. It has no equals, so two
 * instances with the same id are still different objects in lists and sets.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A content language; id is its ISO 639-3 code, e.g. "tur".
 */
public class Language implements Parcelable {

	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	/**
	 * May be null or empty; LangSpinnerAdapter then shows name instead.
	 */
	@SerializedName("native_name")
	private String nativeName;

	public Language() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNativeName() {
		return nativeName;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}

	@Override
	public String toString() {
		return "Language [id=" + id + ", name=" + name + ", nativeName=" + nativeName + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		// Written as id, name, then nativeName; the Parcel constructor reads them in the same
		// order.
		pa.writeString(id);
		pa.writeString(name);
		pa.writeString(nativeName);
	}

	private Language(final Parcel pa) {
		id = pa.readString();
		name = pa.readString();
		nativeName = pa.readString();
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {

		@Override
		public Language createFromParcel(Parcel source) {
			return new Language(source);
		}

		@Override
		public Language[] newArray(int size) {
			return new Language[size];
		}
	};
}
