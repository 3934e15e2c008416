/*
 * Builds bitmap filters from FilterInfo descriptions and caches them, keeping one instance for
 * each width, height and filter name. makeFilter looks up the cache with a shared static Key. On a
 * miss it creates the filter for the type. If the description chains another filter through after,
 * it builds that filter with the same recursive call and wraps both in a SeqFilter.
 */
package net.lanlelin.ui.theme.filter;

import java.util.HashMap;

import net.lanlelin.ui.theme.model.FilterInfo;

public class FilterFactory
{
	/**
	 * Cache key. The name is compared by reference, so a hit needs the same String instance, which
	 * FilterInfo.setName gets by interning. hashCode dereferences name, so a name must not be
	 * null.
	 */
	static final class Key
	{
		int    w;
		int    h;
		String  name;

		Key(int w, int h, String name)
		{
			this.w = w;
			this.h = h;
			this.name = name;
		}

		@Override public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Key)) return false;

			Key key = (Key) o;

			if (h   != key.h)   return false;
			if (w   != key.w)   return false;
			if (name != key.name) return false;

			return true;
		}

		@Override public int hashCode()
		{
			int result = w;
			result = 31 * result + h;
			result = 31 * result + name.hashCode();
			return result;
		}
	}

	static HashMap<Key, BaseFilter> filters = new HashMap<>();
	/**
	 * Lookup key that is reused and overwritten on every call, which is why entries are stored
	 * under a fresh Key.
	 */
	static Key key = new Key(0, 0, "");

	public static BaseFilter makeFilter(FilterInfo flt, int w, int h)
	{
		key.w    = w;
		key.h    = h;
		key.name = flt.name;

		BaseFilter f = filters.get(key);

		if (f == null)
		{
			switch (flt.type) {
				case InvertColor:    f = new InvertFilter(w, h);                           break;
				case MultiplayColor: f = new MultiplayFilter(w, h, flt.color.value_argb);  break;
				default:             f = new NoOpFilter(w, h);
			}

			if (flt.after != null)
				f = new SeqFilter(w, h, makeFilter(flt.after, w, h), f);

			filters.put(new Key(w, h, flt.name), f);
		}

		return f;
	}
}
