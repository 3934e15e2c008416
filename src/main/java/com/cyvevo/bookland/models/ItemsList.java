/*
 * One page of ItemShort results, mapped from JSON by Gson together with the sort, limit, total
 * count and offset reported with it, and carried across Android Parcels. The two trim methods
 * shorten every item's contributor or file list in place.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemsList implements Parcelable {

	public static final String ITEM_LIST_KEY = "item_list_key";

	public static final Creator<ItemsList> CREATOR = new Creator<ItemsList>() {
		@Override
		public ItemsList createFromParcel(Parcel in) {
			return new ItemsList(in);
		}

		@Override
		public ItemsList[] newArray(int size) {
			return new ItemsList[size];
		}
	};

	@SerializedName("sort")
	private String sort;
	@SerializedName("limit")
	private int limit;
	@SerializedName("total_count")
	private int totalCount;
	@SerializedName("offset")
	private int offset;
	@SerializedName("items")
	private List<ItemShort> items;

	public ItemsList() {

	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<ItemShort> getItems() {
		return items;
	}

	public void setItems(List<ItemShort> items) {
		this.items = items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Keeps the first min(size, count) contributors of each item; for example, size 2 keeps 2 of 5
	 * contributors and the only one of 1. The kept list is a subList view backed by the original
	 * list. Each item needs a non-null contributors list, a negative size makes subList throw, and
	 * a null or empty items list returns at once.
	 */
	public void trimContributorsToSize(int size) {
		if (items == null || items.size() == 0) {
			return;
		}

		for (ItemShort itemShort : items) {
			int sizeToTrim = (size > itemShort.getContributorsList().size()) ? itemShort
					.getContributorsList().size() : size;

			itemShort.setContributorsList(itemShort.getContributorsList()
					.subList(0, sizeToTrim));
		}
	}

	/**
	 * Applies the same min(size, count) rule to each item's files list, which must be non-null.
	 */
	public void trimFilesToSize(int size) {
		if (items == null || items.size() == 0) {
			return;
		}

		for (ItemShort itemShort : items) {
			int sizeToTrim = (size > itemShort.getFiles().size()) ? itemShort
					.getFiles().size() : size;

			itemShort.setFiles(itemShort.getFiles().subList(0, sizeToTrim));
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sort);
		dest.writeInt(limit);
		dest.writeInt(totalCount);
		dest.writeInt(offset);
		dest.writeList(items);
	}

	private ItemsList(Parcel in) {
		this.sort = in.readString();
		this.limit = in.readInt();
		this.totalCount = in.readInt();
		this.offset = in.readInt();
		// items is null at this point, so a new list is created and filled with elements loaded
		// through the ItemShort class loader.
		if (this.items == null) {
			this.items = new ArrayList<ItemShort>();
		}
		in.readList(this.items, ItemShort.class.getClassLoader());
	}

	@Override
	public String toString() {
		return "ItemsList [sort=" + sort + ", limit=" + limit + ", totalCount="
				+ totalCount + ", offset=" + offset + ", items=" + items + "]";
	}
}
