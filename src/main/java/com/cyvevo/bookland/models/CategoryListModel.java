package com.cyvevo.bookland.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson holder for the "categories" array of the categories call; it is not Parcelable.
 */
public class CategoryListModel {
	@SerializedName("categories")
	private List<Category> catList;

	public List<Category> getCatList() {
		return catList;
	}

	public void setCatList(List<Category> catList) {
		this.catList = catList;
	}
}
