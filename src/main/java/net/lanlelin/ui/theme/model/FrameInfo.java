/*
 * A frame view holding a list of variants, each of which reaches its frame through getParent.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("frame")
public class FrameInfo extends IView
{
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public          ArrayList<Variant>   variants;

	public static class Variant extends IView.Variant
	{
		@Override @JsonIgnore
		public FrameInfo getParent() { return (FrameInfo) parent; }
	}

	@Override public List<? extends Variant> getVariants() { return variants; }

	/**
	 * Starts empty, so getVariants returns a list rather than null unless JSON sets the field to
	 * null.
	 */
	public FrameInfo()
	{
		variants = new ArrayList<>();
	}
}
