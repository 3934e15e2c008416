/*
 * Abstract root of the drawable resources, with the concrete kind picked by a type name. Each
 * subclass supplies its own list of Variant entries, and each variant's inherited parent link is
 * cast back to the drawable that owns it.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * No defaultImpl is given here, so each drawable in the JSON has to name one of the four subtypes
 * listed below.
 */
@JsonTypeInfo(
	use     = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
	@JsonSubTypes.Type(value = IconInfo.class, name = "icon"),
	@JsonSubTypes.Type(value = StateListInfo.class, name = "statelist"),
	@JsonSubTypes.Type(value = LayerListInfo.class, name = "layerlist"),
	@JsonSubTypes.Type(value = DrawableInfo.class, name = "drawable")
})
public abstract class IDrawable extends GUIObject
{
	public static class Variant extends GUIObject.Variant
	{
		// @formatter:off
		public String     rname;
		@JsonInclude(JsonInclude.Include.NON_EMPTY) public ColorInfo shadow_color;
		/**
		 * Runtime-only value ignored by Jackson, so it stays 0 after loading until other code
		 * assigns it.
		 */
		@JsonIgnore public int                   resid;
		// @formatter:on

		@JsonIgnore
		public IDrawable getParent() {
			// The cast holds only while parent refers to an IDrawable; any other owner makes it
			// throw ClassCastException.
			return (IDrawable)parent;
		}
	}



	@JsonInclude(JsonInclude.Include.NON_EMPTY) public List<String> shadow;

	// @formatter:off
	@Override public abstract List<? extends Variant> getVariants();

	// @formatter:on
}
