/*
 * Immutable pair of a sort type and a sort direction, parceled as the two enum constant names and
 * rebuilt with valueOf. SortFilterState.add keeps at most one of these per sort type in its
 * sorting list.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class SortingSetting implements Parcelable {
	public static final Parcelable.Creator<SortingSetting> CREATOR = new Parcelable.Creator<SortingSetting>() {
		@Override
		public SortingSetting createFromParcel(Parcel source) {
			return new SortingSetting(source);
		}

		@Override
		public SortingSetting[] newArray(int size) {
			return new SortingSetting[size];
		}
	};
	public final SortType mSortType;
	public final SortDirection mSortDirection;

	public SortingSetting(SortType sortType, SortDirection sortDirection) {
		super();
		mSortType = sortType;
		mSortDirection = sortDirection;
	}

	/**
	 * Reads in the order writeToParcel writes, type name then direction name, and valueOf throws
	 * if a name has no matching constant.
	 */
	private SortingSetting(Parcel source) {
		super();
		mSortType = SortType.valueOf(source.readString());
		mSortDirection = SortDirection.valueOf(source.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// name() is called on both fields, so only settings with both fields set can be written.
		dest.writeString(mSortType.name());
		dest.writeString(mSortDirection.name());
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (this == o) {
			return true;
		} else if (!(o instanceof SortingSetting)) {
			return false;
		} else {
			SortingSetting sortingSetting = (SortingSetting) o;
			// Equal only when both type and direction match, so the same type with opposite
			// directions counts as a different setting.
			return mSortType.equals(sortingSetting.mSortType)
					&& mSortDirection.equals(sortingSetting.mSortDirection);
		}
	}

	@Override
	public int hashCode() {
		int result = mSortType == null ? 0 : mSortType.hashCode();
		return 31 * result + (mSortDirection == null ? 0 : mSortDirection.hashCode());
	}

	public SortType getSortType() {
		return mSortType;
	}

	public SortDirection getSortDirection() {
		return mSortDirection;
	}

	@Override
	public String toString() {
		return "[SortType=" + mSortType + " SortDirection=" + mSortDirection + "]";
	}
}
