/*
 * Base model for theme GUI objects. It holds the class, type, @name, action and paddings
 * properties, and the any-setter and any-getter capture every other JSON property in an ordered
 * map so those properties are written back out. Typed getters read that map with lenient
 * conversion and a fallback value. Objects are identified by @name, names are interned, and clone
 * copies the map while giving named clones a new identity-based name.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lanlelin.ui.theme.control.Action;

@JsonIdentityInfo(generator=ObjectIdGenerators.PropertyGenerator.class, property="@name")
public class GUIObject implements Cloneable
{
	@JsonInclude(JsonInclude.Include.NON_NULL   )
	@JsonProperty("class")
	public  String             clazz;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	@JsonProperty("type")
	public  String             type;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	@JsonProperty("@name")
	public  String             name;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public  Action             action;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public  List<String>       paddings;

	/**
	 * Base objects have no variants. Returning null lets NON_EMPTY drop the property and lets
	 * clone go ahead.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public  List<? extends Variant> getVariants() { return null; }

	@JsonAnyGetter
	public Map<String, Object> getOthers()
	{ return values; }

	@JsonAnySetter
	public void putOtherRaw(String name, Object value)
	{ values.put(name, value); }

	@JsonIgnore
	public boolean hasOther(String name)
		{ return values.containsKey(name); }

	@JsonSetter("@name")
	public void setName(String name)
		{ this.name = name != null ? name.intern() : null; }

	/**
	 * Insertion-ordered, so captured properties keep their JSON order.
	 */
	@JsonIgnore
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	@Override protected GUIObject clone()
	{
		GUIObject object = null;

		try { object = (GUIObject) super.clone(); }
		catch (Throwable e) { return object; }

		// The map is copied so property changes on the clone do not reach the original, though the
		// values themselves are shared.
		object.values = new LinkedHashMap<>(this.values);

		// A named clone gets a name built from its identity hash, so it does not reuse the
		// original's @name. For example, a hash of 0x1a2b gives id:00001a2b.
		if (object.name != null)
			object.setName(String.format("id:%08x", System.identityHashCode(object)));

		List<? extends Variant> variants = object.getVariants();
		// Only objects whose getVariants returns null can be cloned. For any other object, clone
		// throws.
		if (variants != null)
			throw new RuntimeException();

		return object;
	}

	@JsonIgnore public boolean getBoolean(String name, boolean fallback)
	{
		Object object = values.get(name);
		// A string counts as true only if it equals true ignoring case, so "yes" gives false
		// rather than the fallback.
		Boolean result = toBoolean(object);

		return result != null ? result : fallback;
	}

	@JsonIgnore public float getFloat(String name, float fallback)
	{
		Object object = values.get(name);
		// Strings are parsed as double and narrowed, so "1.5" gives 1.5f. Text that cannot be
		// parsed gives the fallback.
		Float result = toFloat(object);

		return result != null ? result : fallback;
	}

	@JsonIgnore public int getInt(String name, int fallback)
	{
		Object object = values.get(name);
		// Strings are parsed as double and truncated, so "2.9" gives 2 and "1e10" saturates at
		// Integer.MAX_VALUE. Other numbers use intValue.
		Integer result = toInteger(object);

		return result != null ? result : fallback;
	}

	@JsonIgnore public String getString(String name, String fallback)
	{
		Object object = values.get(name);
		// Non-string values are converted with String.valueOf, so an Integer 5 gives "5". An
		// absent key gives the fallback.
		String result = toString(object);

		return (result != null) ? result : fallback;
	}

	/**
	 * Returns a String[] as it is, turns a collection into strings with String.valueOf, and
	 * returns null for anything else, including a single string.
	 */
	@JsonIgnore public String[] getStringArray(String name)
	{
		Object object = values.get(name);

		if (object == null)
			object = null;
		else if (object instanceof String[])
			object = (String[]) object;
		else if (!(object instanceof Collection))
			object = null;
		else {
			Collection col = (Collection) object;
			String res[] = new String[col.size()];

			int pos = 0;
			for (Object obj: col)
				res[pos++] = String.valueOf(obj);

			object = res;
		}

		return (String[]) object;
	}

	/**
	 * A variant of a GUI object, selected by its flags. parent links back to the owning object and
	 * is left out of JSON.
	 */
	public static class Variant
	{
		@JsonIgnore
		public  GUIObject getParent() { return parent; }

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public  List<String>  flags;
		@JsonIgnore
		public  GUIObject  parent;
	}

	private static Boolean toBoolean(Object value)
	{
		return value instanceof Boolean ? (Boolean) value :
			value instanceof String ? Boolean.valueOf((String) value) :
			null;
	}
	private static Float toFloat(Object value)
	{
		Float f = null;

		if (value instanceof Float)
			f = (Float) value;
		else if (value instanceof Number)
			f = ((Number) value).floatValue();
		else if (value instanceof String)
		{
			try
				{ return (float) Double.parseDouble((String) value); }
			catch (NumberFormatException ex)
				{ /*ignore */ }
		}

		return f;
	}
	private static Integer toInteger(Object value)
	{
		Integer integer = null;

		if (value instanceof Integer)
			integer = (Integer) value;
		else if (value instanceof Number)
			integer = ((Number) value).intValue();
		else if (value instanceof String)
		{
			try
				{ return (int) Double.parseDouble((String) value); }
			catch (NumberFormatException ex)
				{ /*ignore */ }
		}
		return integer;
	}
	private static String toString(Object value)
	{
		return value instanceof String ? (String) value :
			value != null ? String.valueOf(value) :
			null;
	}
}
