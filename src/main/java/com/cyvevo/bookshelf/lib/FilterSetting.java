/*
 * An immutable filter condition made of a type, an operator and a text value, passed between
 * components as a Parcelable and compared on all three parts.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FilterSetting implements Parcelable
{
	public static final Parcelable.Creator<FilterSetting> CREATOR = new Parcelable.Creator<FilterSetting>() {
		
		@Override
		public FilterSetting createFromParcel(Parcel source) {
			return new FilterSetting(source);
		}
		
		@Override
		public FilterSetting[] newArray(int size) {
			return new FilterSetting[size];
		}
	};
	
	public final FilterType mFilterType;
	public final FilterOp mFilterOp;
	public final String mValue;
	
	public FilterSetting(FilterType filterType, FilterOp filterOp, String value) {
		// Null or empty input becomes "", so mValue is never null and equals can call
		// mValue.equals directly.
		mValue = TextUtils.isEmpty(value) ? "" : value;
		mFilterOp = filterOp;
		mFilterType = filterType;
	}
	
	private FilterSetting(Parcel source) {
		mValue = source.readString();
		// Enums travel as their name() strings and are rebuilt with valueOf, so renaming a
		// constant stops parcels written under the old name from reading back.
		mFilterOp = FilterOp.valueOf(source.readString());
		mFilterType = FilterType.valueOf(source.readString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mValue != null ? mValue : "");
		dest.writeString(mFilterOp.name());
		dest.writeString(mFilterType.name());
	}
	
	public FilterType getFilterType() {
		return mFilterType;
	}
	
	public FilterOp getFilterOp() {
		return mFilterOp;
	}
	
	public String getValue() {
		return mValue;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		if (!(o instanceof FilterSetting))
			return false;
		FilterSetting filterSetting = (FilterSetting)o;
		// Enum fields compare by identity; the value compares by content.
		return mValue.equals(filterSetting.mValue)
			&& mFilterOp == filterSetting.mFilterOp
			&& mFilterType == filterSetting.mFilterType;
	}
	
	@Override
	public String toString() {
		return "[FilterType=" + mFilterType.name() + " FilterOp=" + mFilterOp.name() + " Value=" + mValue + "]";
	}
}
