/*
 * Icon drawable, tagged "icon", holding its variants and the images that make it up; both lists
 * start empty. Variant.getParent narrows the inherited parent link to IconInfo.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("icon")
public class IconInfo extends IDrawable
{
	public static class Variant extends IDrawable.Variant
	{
		/**
		 * Throws ClassCastException if the variant's parent is not an IconInfo.
		 */
		@JsonIgnore @Override public IconInfo getParent() {
			return (IconInfo) parent;
		}



		// @formatter:off
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int        gate;
		@JsonInclude(JsonInclude.Include.NON_NULL   ) public FilterInfo filter;

		// @formatter:on
	}



	@Override public List<? extends Variant> getVariants() {
		return variants;
	}



	// @formatter:off
	public ArrayList<Variant > variants;
	/**
	 * Left out of the output when empty, while variants are always written.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)  public ArrayList<IconImage> images;
	// @formatter:on
	{
		variants = new ArrayList<>();
		images = new ArrayList<>();
	}
}
