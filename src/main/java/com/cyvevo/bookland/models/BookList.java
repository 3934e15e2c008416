/*
 * A titled book list that Gson fills from the JSON keys label, path, url and items, and that can
 * also travel in an Android Parcel. writeToParcel and the private Parcel constructor must keep the
 * same order: three strings, then the nested ItemsList.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BookList implements Parcelable {
    
    /**
     * The JSON key differs from the field name; Gson maps it through this annotation.
     */
    @SerializedName("label")
    private String title;
    
    @SerializedName("path")
    private String itemListPath;
    
    @SerializedName("url")
    private String itemListUrl;
    
    @SerializedName("items")
    private ItemsList itemsList;
    
    /**
     * Public no-argument constructor; all fields start null.
     */
    public BookList() {}
    
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getItemListPath() {
		return itemListPath;
	}

	public void setItemListPath(String listPath) {
		this.itemListPath = listPath;
	}

	public String getItemListUrl() {
		return itemListUrl;
	}

	public void setItemListUrl(String listUrl) {
		this.itemListUrl = listUrl;
	}

	public ItemsList getItemsList() {
        return itemsList;
    }

    public void setItemsList(ItemsList itemsList) {
        this.itemsList = itemsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pa, int flags) {
        pa.writeString(title);
        pa.writeString(itemListPath);
        pa.writeString(itemListUrl);
        // The nested list is written with its class name, so readParcelable can rebuild it; a null
        // list is allowed.
        pa.writeParcelable(itemsList, 1);
    }
    
    private BookList(final Parcel pa) {
        title = pa.readString();
        itemListPath = pa.readString();
        itemListUrl = pa.readString();
        // The ItemsList class loader is needed to find that class when reading back.
        itemsList = pa.readParcelable(ItemsList.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<BookList> CREATOR = new Parcelable.Creator<BookList>() {

        @Override
        public BookList createFromParcel(Parcel source) {
            return new BookList(source);
        }

        @Override
        public BookList[] newArray(int size) {
            return new BookList[size];
        }
    };

}
