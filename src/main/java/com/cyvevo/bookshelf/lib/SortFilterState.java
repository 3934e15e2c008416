/*
 * Immutable search state that holds an ordered list of sorting settings, a list of filter
 * settings, a search string and a string tag map. Every change method returns a new instance, or
 * this when nothing changes, so a state that is held is never altered. It travels as a Parcelable,
 * written and read in one fixed order: sorting array, filter array, search string, tag bundle.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SortFilterState implements Parcelable {
	public final List<SortingSetting> mSortingSettings;
	public final List<FilterSetting> mFilterSettings;
	public final String mSearchCriteria;
	public final Map<String, String> mTagMap;

	/**
	 * Empty state: no settings, an empty search string and an empty tag map.
	 */
	public SortFilterState() {
		super();
		mSortingSettings = Collections.emptyList();
		mFilterSettings = Collections.emptyList();
		mSearchCriteria = "";
		mTagMap = Collections.emptyMap();
	}

	/**
	 * The lists are stored as given, so callers pass unmodifiable copies; the tag map, by
	 * contrast, is copied here, and a null map becomes empty.
	 */
	private SortFilterState(List<SortingSetting> sortingSettings, List<FilterSetting> filterSettings, String searchCriteria, Map<String, String> tagMap) {
		super();
		if (sortingSettings == null || filterSettings == null || searchCriteria == null) {
			throw new NullPointerException("sorting and filter lists may be empty, but no can equals NULL");
		}
		mSortingSettings = sortingSettings;
		mFilterSettings = filterSettings;
		mSearchCriteria = searchCriteria;
		if (tagMap != null) {
			mTagMap = Collections.unmodifiableMap(new HashMap<String, String>(tagMap));
		} else {
			mTagMap = Collections.emptyMap();
		}
	}

	/**
	 * Must read in exactly the order writeToParcel writes, and the casts assume the arrays were
	 * written from this class.
	 */
	private SortFilterState(Parcel source) {
		super();
		List<SortingSetting> sl = new ArrayList<SortingSetting>();
		Parcelable[] ps = source.readParcelableArray(getClass().getClassLoader());
		for (Parcelable p : ps) {
			sl.add((SortingSetting) p);
		}
		mSortingSettings = Collections.unmodifiableList(sl);
		List<FilterSetting> fs = new ArrayList<FilterSetting>();
		Parcelable[] fa = source.readParcelableArray(getClass().getClassLoader());
		for (Parcelable f : fa) {
			fs.add((FilterSetting) f);
		}

		mFilterSettings = Collections.unmodifiableList(fs);
		mSearchCriteria = source.readString();
		mTagMap = Collections.unmodifiableMap(readMap(source));
	}

	/**
	 * Null is treated as the empty string, and an unchanged value returns this instance rather
	 * than a copy.
	 */
	public SortFilterState setSearchCriteria(String searchCriteria) {
		if (searchCriteria == null) {
			searchCriteria = "";
		}
		if (searchCriteria.equals(mSearchCriteria)) {
			return this;
		}

		return new SortFilterState(mSortingSettings, mFilterSettings, searchCriteria, mTagMap);
	}

	public static final Parcelable.Creator<SortFilterState> CREATOR = new Parcelable.Creator<SortFilterState>() {
		@Override
		public SortFilterState createFromParcel(Parcel source) {
			return new SortFilterState(source);
		}

		@Override
		public SortFilterState[] newArray(int size) {
			return new SortFilterState[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		SortingSetting[] ss = new SortingSetting[mSortingSettings.size()];
		for (int i = 0; i < mSortingSettings.size(); i++) {
			ss[i] = mSortingSettings.get(i);
		}

		// The parcel takes arrays here, which is why each list is copied into an array first.
		dest.writeParcelableArray(ss, 0);
		FilterSetting[] fs = new FilterSetting[mFilterSettings.size()];
		for (int i = 0; i < mFilterSettings.size(); i++) {
			fs[i] = mFilterSettings.get(i);
		}

		dest.writeParcelableArray(fs, 0);
		dest.writeString(mSearchCriteria);
		writeMap(mTagMap, dest);
	}

	public SortFilterState setGroupingState(GroupingConfigState groupingConfigState) {
		throw new IllegalStateException("not implemented");
	}

	public boolean isGroupingStateExist() {
		throw new IllegalStateException("not implemented");
	}

	public GroupingConfigState getGroupingConfigState() {
		throw new IllegalStateException("not implemented");
	}

	public String getSearchCriteria() {
		return mSearchCriteria;
	}

	/**
	 * Drops any existing setting of the same sort type and appends the new one at the end, so the
	 * latest choice comes last; for example, settings [A asc, B desc] plus A desc give [B desc, A
	 * desc]. A null argument leaves the state unchanged.
	 */
	public SortFilterState add(SortingSetting sortingSetting) {
		if (sortingSetting == null) {
			return this;
		}
		ArrayList<SortingSetting> sl = new ArrayList<SortingSetting>();
		for (int i = 0; i < mSortingSettings.size(); i++) {
			SortingSetting s = mSortingSettings.get(i);
			if (s.getSortType() != sortingSetting.getSortType()) {
				sl.add(s);
			}
		}

		sl.add(sortingSetting);
		return new SortFilterState(
				Collections.unmodifiableList(sl),
				mFilterSettings, mSearchCriteria, mTagMap);
	}

	/**
	 * Removes any filter equal to the argument before appending it, so adding an existing filter
	 * again moves it to the end instead of duplicating it.
	 */
	public SortFilterState add(FilterSetting filterSetting) {
		if (filterSetting == null) {
			return this;
		}
		ArrayList<FilterSetting> fl = new ArrayList<FilterSetting>();
		for (FilterSetting i : mFilterSettings) {
			if (!i.equals(filterSetting)) {
				fl.add(i);
			}
		}
		fl.add(filterSetting);
		return new SortFilterState(mSortingSettings,
				Collections.unmodifiableList(fl), mSearchCriteria, mTagMap);
	}

	/**
	 * Merges only the other state's sorting and filter settings, applying each in order through
	 * the single-item add methods; this state's search string and tag map are kept.
	 */
	public SortFilterState add(SortFilterState sortFilterState) {
		SortFilterState ret = this;
		for (SortingSetting ss : sortFilterState.mSortingSettings) {
			ret = ret.add(ss);
		}
		for (FilterSetting fs : sortFilterState.mFilterSettings) {
			ret = ret.add(fs);
		}
		return ret;
	}

	/**
	 * Replaces the whole tag map rather than merging it, and null gives an empty map.
	 */
	public SortFilterState addTagMap(Map<String, String> tagMap) {
		return new SortFilterState(mSortingSettings, mFilterSettings, mSearchCriteria, tagMap);
	}

	public List<SortingSetting> getSortingSettings() {
		return mSortingSettings;
	}

	public List<FilterSetting> getFilterSettings() {
		return mFilterSettings;
	}

	public Map<String, String> getTagMap() {
		return mTagMap;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SortFilterState)) {
			return false;
		} else {
			SortFilterState s = (SortFilterState) o;
			boolean equalsGroupingConfigStates = true;
			
			boolean searchCriteriaEquals = mSearchCriteria == null && s.mSearchCriteria == null || mSearchCriteria.equals(s.mSearchCriteria);

			return equalsGroupingConfigStates	&& searchCriteriaEquals
					&& mSortingSettings.equals(s.mSortingSettings)
					&& mFilterSettings.equals(s.mFilterSettings)
					&& mTagMap.equals(s.mTagMap);
		}
	}

	@Override
	public int hashCode() {
		// Uses only the list sizes, not their contents, which still agrees with equals because
		// equal lists have equal sizes.
		int result = mSearchCriteria == null ? 0 : mSearchCriteria.hashCode();
		result = 31 * result + mSortingSettings.size();
		result = 31 * result + mFilterSettings.size();
		result = 31 * result + mTagMap.hashCode();
		return result;
	}

	/**
	 * Values are read back with getString, so entries must have been stored as strings, as
	 * writeMap does.
	 */
	private Map<String, String> readMap(Parcel in) {
		Map<String, String> map = new HashMap<String, String>();
		if (in != null) {
			final Bundle bundle = in.readBundle(String.class.getClassLoader());
			for (String key : bundle.keySet()) {
				map.put(key, bundle.getString(key));
			}
		}
		return map;
	}

	private void writeMap(Map<String, String> map, Parcel out) {
		// An empty or null map still writes Bundle.EMPTY, so readMap always finds a bundle at this
		// position in the parcel.
		if (map != null && map.size() > 0) {
			Set<String> keys = map.keySet();
			Bundle bundle = new Bundle();
			for (String key : keys) {
				bundle.putString(key, map.get(key));
			}
			out.writeBundle(bundle);
		} else {
			out.writeBundle(Bundle.EMPTY);
		}
	}

	@Override
	public String toString() {
		return "SortFilterState [\nsorting=" + mSortingSettings + "\nfilters=" + mFilterSettings + "\nsearchCriteria=" + mSearchCriteria + "\ntags=" + mTagMap + "]";
	}
}
