/*
 * Describes how a book list is grouped and filtered: a Grouping, the attribute list type derived
 * from it, whether the view shows groups or their items, and an ordered list of FilterSetting
 * values. It can be rebuilt from JSON saved by toJsonString, passed as a Parcelable, copied with
 * clone and compared with equals. The Grouping is not part of the JSON; the caller supplies it
 * when rebuilding. buildDefaultState fills in the other fields for FOLDER, AUTHOR, GENRE and NONE
 * only.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupingConfigState implements Cloneable, Parcelable
{
	public interface OnGroupingConfigStateChangeListener {
	    void onGroupingChange(GroupingConfigState state);
	}
	
	public enum ItemsGroupState {
		IN_GROUP_STATE, IN_ITEMS_STATE;
	}
	
	public static final Parcelable.Creator<GroupingConfigState> CREATOR = new Parcelable.Creator<GroupingConfigState>() {

		@Override
		public GroupingConfigState createFromParcel(Parcel source) {
			return new GroupingConfigState(source);
		}

		@Override
		public GroupingConfigState[] newArray(int size) {
			return new GroupingConfigState[size];
		}
	};
	
	protected Grouping mGrouping;
	private ItemsGroupState mItemsGroupState = ItemsGroupState.IN_GROUP_STATE;
	private AttrsListType mAttrsListType;
	private List<FilterSetting> mFilterSettings = new ArrayList<FilterSetting>(); 
	
	private GroupingConfigState(Parcel source) {
		mGrouping = Grouping.valueOf(source.readString());
		String attrListType = source.readString();
		// writeToParcel stores the literal string "null" when no attribute list type is set, so
		// that marker maps back to a null field.
		if (!"null".equals(attrListType)) {
			mAttrsListType = AttrsListType.valueOf(attrListType); 
		} 
		mItemsGroupState = ItemsGroupState.valueOf(source.readString());
		Parcelable[] ffs = source.readParcelableArray(getClass().getClassLoader());
		for (Parcelable p: ffs) {
			mFilterSettings.add((FilterSetting)p);
		}
	}
	
	public GroupingConfigState(Grouping grouping) {
		this.mGrouping = grouping;
		buildDefaultState();
	}
	
	public GroupingConfigState(Grouping grouping, String jsonStr) {
		this.mGrouping = grouping;
		// Empty text, or an empty JSON array or object, means nothing was saved; toJsonString
		// itself returns "{}" when it fails.
		if (TextUtils.isEmpty(jsonStr) || jsonStr.equals("[]") || jsonStr.equals("{}")) {			
			buildDefaultState();			
		} else {
			try {
				parse(jsonStr);
			} catch (JSONException e) {				
				// parse may have added some filters before failing, so they are dropped before
				// defaults apply. Enum fields set before the failure are overwritten by
				// buildDefaultState, except that NONE leaves mAttrsListType as parse set it.
				clearDataFromExeption();
				buildDefaultState();
			}
		}		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGrouping.name());
		dest.writeString(mAttrsListType != null ? mAttrsListType.name() : "null");
		dest.writeString(mItemsGroupState.name());
		FilterSetting[] fss = new FilterSetting[mFilterSettings.size()];
		for (int i = 0; i < mFilterSettings.size(); i++) {
			fss[i] = mFilterSettings.get(i);
		}
		dest.writeParcelableArray(fss, 0);
	}
	
	@Override
	protected GroupingConfigState clone() {
		// Goes through the grouping constructor, so an unsupported grouping throws here too; the
		// filter list is new but holds the same FilterSetting objects.
		GroupingConfigState cloned = new GroupingConfigState(this.mGrouping);		
		cloned.mAttrsListType = this.mAttrsListType;
		cloned.mItemsGroupState = this.mItemsGroupState;
		for (FilterSetting fs : this.mFilterSettings) {
			cloned.mFilterSettings.add(fs);
		}
		return cloned;
	}
	
	public AttrsListType getAttrsListType() {
		return mAttrsListType;
	}

	public void setItemsGroupState(ItemsGroupState itemsGroupState) {
		this.mItemsGroupState = itemsGroupState;		
	}
	
	public ItemsGroupState getItemsGroupState() {
		return mItemsGroupState;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this state and its
	 * equals result.
	 */
	public List<FilterSetting> getItemsFilters() {
		return mFilterSettings;
	}
	
	public void addFilter(FilterSetting filter)
	{
		mFilterSettings.add(filter);
	}
	
	protected void buildDefaultState() {
		mItemsGroupState = ItemsGroupState.IN_GROUP_STATE;
		
		// FOLDER shares the AUTHOR list type; NONE keeps whatever mAttrsListType already holds,
		// which is null on a fresh instance.
		switch (mGrouping) {
		  	case FOLDER: 
		  	case AUTHOR: {
	  			mAttrsListType = AttrsListType.AUTHOR;
		  		break;
		  	}
		  	case GENRE: {
		  		mAttrsListType = AttrsListType.GENRE;
		  		break;
		  	}
		  	
		  	case NONE:
		  		break;
		  	
		  	default: {
	  			throw new IllegalStateException("Grouping in eink may be FOLDER, AUTHOR, GENRE or NONE states");		  			
		  	}
		}		
	}
	
	protected void clearDataFromExeption() {
		mFilterSettings.clear();		
	}	
	
	protected void parse(String jsonStr) throws JSONException {		
		JSONObject savedJsonObj = new JSONObject(jsonStr);		
		
		mItemsGroupState = ItemsGroupState.valueOf(savedJsonObj.getString("items_grouping_state"));
		mAttrsListType = AttrsListType.valueOf(savedJsonObj.getString("attrs_list_type"));
		
		JSONArray jsonFilters = savedJsonObj.getJSONArray("filter_settings");		
		for (int i = 0, size = jsonFilters.length(); i < size; i++) {
			final JSONObject filterObj = jsonFilters.getJSONObject(i);
			final FilterOp filterOp = FilterOp.valueOf(filterObj.getString("filter_op"));
			final FilterType filterType = FilterType.valueOf(filterObj.getString("filter_type"));
			final String value = filterObj.getString("value");
			final FilterSetting filterSetting = new FilterSetting(filterType, filterOp, value);
			mFilterSettings.add(filterSetting);
		}		
	}
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise equals
	 * decides.
	 */
	public static boolean isGroupingConfigStateEquals(GroupingConfigState configState1, GroupingConfigState configState2) {
		boolean result;
		if (configState1 == null && configState2 == null) {
			result = true;
		} else if ((configState1 == null && configState2 != null) || (configState1 != null && configState2 == null)) {
			result = false;
		} else {
			result = configState1.equals(configState2);
		}
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		// Requires an exact class match, so a subclass instance never equals a plain
		// GroupingConfigState with the same fields.
		if (getClass() != o.getClass())
			return false;
		
		GroupingConfigState gcs = (GroupingConfigState)o;
		
		// Filters must match in the same order, element by element, using FilterSetting.equals.
		boolean result = this.mGrouping == gcs.mGrouping
							&& this.mAttrsListType == gcs.mAttrsListType
							&& this.mItemsGroupState == gcs.mItemsGroupState
							&& this.mFilterSettings.equals(gcs.mFilterSettings);
						
		return result;
	}
		
	public String toJsonString() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("items_grouping_state", mItemsGroupState.name());
			// With NONE grouping mAttrsListType can be null; name() then throws, the catch logs it
			// and "{}" is returned, which the JSON constructor reads back as the default state.
			obj.put("attrs_list_type", mAttrsListType.name());
			
			final JSONArray filterArray = new JSONArray();
			for (final FilterSetting fs : this.mFilterSettings) {
				final JSONObject filterObj = new JSONObject();
				filterObj.put("filter_op", fs.getFilterOp().name());
				filterObj.put("filter_type", fs.getFilterType().name());
				String val = fs.getValue();
				filterObj.put("value", val != null ? val : "");
				filterArray.put(filterObj);				
			}
			obj.put("filter_settings", filterArray);
			
			return obj.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}				
		
		return "{}";
	}	

	@Override
	public String toString() {
		return toJsonString();
	}
}
