/*
 * Layered drawable, tagged "layerlist", built from an ordered list of layers, each naming another
 * drawable with optional offsets. The variant and layer lists both start empty.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("layerlist")
public class LayerListInfo extends IDrawable
{
	public static class Variant extends IDrawable.Variant
	{
		@JsonIgnore @Override public LayerListInfo getParent() {
			return (LayerListInfo)parent;
		}
	}

	/**
	 * The drawable of each layer is required in the JSON; its offsets are omitted when empty.
	 */
	public static class LayerInfo
	{
		// @formatter:off
		public @JsonIdentityReference @JsonProperty(required = true) IDrawable  drawable;
		@JsonInclude(JsonInclude.Include.NON_EMPTY) public List<String> offsets;
		// @formatter:on
	}



	/**
	 * Returns the live list, so changes made by callers alter this object.
	 */
	@Override public List<? extends Variant> getVariants() {
		return variants;
	}

	// @formatter:off
	public ArrayList<Variant> variants;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) public ArrayList<LayerInfo> layers;
	// @formatter:on

	{
		variants = new ArrayList<>();
		layers = new ArrayList<>();
	}
}
