/*
 * Describes a drawable with an optional shape and size, plus variants carrying fill, stroke and
 * gradient colors. Variants reach their drawable through getParent. The color fields go through
 * ColorInfo's deserializer, so each one is a literal, a registered name or an inline definition.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("drawable")
public class DrawableInfo extends IDrawable
{
	@JsonInclude(JsonInclude.Include.NON_NULL  )
	public          ShapeType shape;
	@JsonInclude(JsonInclude.Include.NON_NULL  )
	public          String    shape_width;
	@JsonInclude(JsonInclude.Include.NON_NULL  )
	public          String    shape_height;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public          ArrayList<Variant> variants;

	public static class Variant extends IDrawable.Variant
	{
		/**
		 * Narrows parent to DrawableInfo, so a parent of any other type makes the cast throw.
		 */
		@Override @JsonIgnore
		public DrawableInfo getParent() { return (DrawableInfo) parent; }

		@JsonInclude(JsonInclude.Include.NON_EMPTY  )
		public          ColorInfo   fill_color;
		@JsonInclude(JsonInclude.Include.NON_EMPTY  )
		public          ColorInfo   stroke_color;
		@JsonInclude(JsonInclude.Include.NON_EMPTY  )
		public          String      stroke_width;
		@JsonInclude(JsonInclude.Include.NON_EMPTY  )
		public          ColorInfo   center_color; // for gradient
		@JsonInclude(JsonInclude.Include.NON_EMPTY  )
		public          ColorInfo   end_color;    // for gradient
	}

	@Override public List<? extends Variant> getVariants() { return variants; }

	public DrawableInfo()
	{
		// Starts empty so variants can be appended without a null check. getVariants returns this
		// same list.
		variants = new ArrayList<>();
	}
}
