/*
 * A category that Gson parses from JSON and that is passed between components as a Parcelable.
 * Each node holds its subcategories and an optional items list, so one parse yields a whole tree.
 * The caller has to set the parent link after parsing or unparceling.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the store's category tree; path is its API path, e.g. "/books/fiction/poetry". The
 * parent link is neither parsed by Gson nor parceled.
 */
public class Category implements Parcelable {

	@SerializedName("name")
	private String name;
	@SerializedName("path")
	private String path;
	@SerializedName("url")
	private String url;
	@SerializedName("subcategories")
	private List<Category> subCategories;
	@SerializedName("items")
	private ItemsList items;

	/**
	 * Stays null after parsing or unparceling until setParent is called.
	 */
	private transient Category parent;

	public Category() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Category> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<Category> subCategories) {
		this.subCategories = subCategories;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public ItemsList getItems() {
		return items;
	}

	public void setItems(ItemsList items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "Category [name=" + name + ", path=" + path + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pa, int flags) {
		pa.writeString(name);
		pa.writeString(path);
		pa.writeString(url);
		// Subcategories are parceled recursively, each through its own writeToParcel.
		pa.writeList(subCategories);
		pa.writeParcelable(items, flags);
	}

	private Category(final Parcel pa) {
		name = pa.readString();
		path = pa.readString();
		url = pa.readString();
		// A fresh list is filled here, so after unparceling subCategories is never null, even when
		// it was null before writing.
		subCategories = new ArrayList<Category>();
		pa.readList(subCategories, Category.class.getClassLoader());
		items = pa.readParcelable(ItemsList.class.getClassLoader());
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
