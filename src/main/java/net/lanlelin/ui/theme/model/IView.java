/*
 * Jackson-mapped plain view, also the base of text views and frames, holding background and frame
 * references as strings. It has no variants, and getVariants returns null, so callers have to
 * check for null before iterating.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * A missing or unknown type name yields a plain IView.
 */
@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IView.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = IView.class, name = "view"),
	@JsonSubTypes.Type(value = TextviewInfo.class, name = "textview"),
	@JsonSubTypes.Type(value = FrameInfo.class, name = "frame")
})
public class IView extends GUIObject
{
	public static class Variant extends GUIObject.Variant
	{
	}



	// @formatter:off
	@JsonInclude(JsonInclude.Include.NON_NULL) public String background;
	@JsonInclude(JsonInclude.Include.NON_NULL) public String frame;

	// @formatter:on
	@Override public List<? extends Variant> getVariants() {
		return null;
	}
}
