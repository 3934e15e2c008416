/*
 * Models a theme color that is either a literal value or a reference to a named color, with
 * optional per-state values. A static registry of named colors backs the custom deserializer. JSON
 * text starting with # becomes a new color, and any other text must name a registered color. An
 * object carrying @name either registers a new entry or updates the registered one in place.
 * resetColors and defineColors let a caller take the registry out and later restore or merge a set
 * of colors.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@JsonDeserialize(using=ColorInfo.ColorDeserializer.class)
@JsonIdentityInfo(generator=ObjectIdGenerators.PropertyGenerator.class, property="@name", scope=ColorInfo.class)
@JsonTypeName("color")
public class ColorInfo
{
	@JsonProperty("@name")
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public  String             name;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  )
	public  String             value;
	/**
	 * Parsed form of value. It is not serialized and is kept in sync only through setValue.
	 */
	@JsonIgnore
	public  int                value_argb;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public  List<StateInfo>    states;
	
	/**
	 * Name-to-color map shared by every deserialization. A color must be registered before any
	 * text reference to it is read.
	 */
	private static HashMap<String, ColorInfo> knownColors = new HashMap<>();
	
	public void setValue(String color)
	{
		this.value = color;
		value_argb = ResourcesInfo.parseColor(color, false);
	}

	public static class ColorDeserializer extends StdDeserializer<ColorInfo>
	{
		public ColorDeserializer()
		{
			super(ColorInfo.class);
		}

		/**
		 * Installs an empty registry and returns the colors of the old one.
		 */
		public static Collection<ColorInfo> resetColors()
		{
			HashMap<String, ColorInfo> ret_colors = ColorInfo.knownColors;
			
			ColorInfo.knownColors = new HashMap<>();
			return ret_colors.values();
		}
		
		public static void defineColors(Collection<ColorInfo> new_colors)
		{
			for (ColorInfo color: new_colors)
			{
				// State flags are normalized through ResourcesInfo.sortFlags, and an empty state
				// list is stored as null.
				if (color.states != null)
				{
					for (final StateInfo si: color.states)
						si.flags = ResourcesInfo.sortFlags(si.flags);
					
					if (color.states.size() == 0)
						color.states = null;
				}
				
				// The registered instance is updated rather than replaced, so objects that already
				// hold it see the new value and states.
				if (knownColors.containsKey(color.name))
				{
					// copy to reuse upper level references
					
					ColorInfo ci = knownColors.get(color.name);
					
					ci.setValue( color.value  );
					ci.states  = color.states;
				} else
					knownColors.put(color.name, color);
			}
		}
		
		@Override public ColorInfo deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException
		{
			JsonNode      node = jsonParser.getCodec().readTree(jsonParser);
			ColorInfo color = null;

			if (node.isTextual()) {   // #aarrggbb or a color name
				String val = node.asText();
				
				if (val.startsWith("#"))
				{
					color = new ColorInfo();
					color.setValue(val);
				} else {
					// A bare name must already be registered, otherwise deserialization fails with
					// a mapping exception.
					if (!knownColors.containsKey(val))
						throw ctxt.mappingException("Reference to unknown color: " + val);
					else
						color = knownColors.get(val);
				}
			} else if (node.isInt()) {  // color as int (argb)
				int val = jsonParser.getIntValue();

				color = new ColorInfo();
				// The raw int is kept as ARGB and written as eight hex digits. For example,
				// -16711936 becomes #ff00ff00.
				color.value = String.format("#%08x", val);
				color.value_argb = val;
			} else if (node.isNull()) {
				color = null;
			} else if (node.isObject()) {
				color = new ColorInfo();
					
				if (node.has("@name")) {
					color.name = node.get("@name").asText();
					// A known name yields the registered instance, and the value and states that
					// follow overwrite it in place. An unknown name registers this new object
					// before its fields are filled.
					if (knownColors.containsKey(color.name))
						color = knownColors.get(color.name);
					else
						knownColors.put(color.name, color);
				}

				if (node.has("value"))
					color.setValue( node.get("value").asText() );

				// If states is absent or not an array, any states already on a reused instance
				// stay as they were.
				if (node.has("states") && node.get("states").isArray())
				{
					JsonNode states  = node.get("states");
					color.states     = new ArrayList<>();

					for (int i = 0; i < states.size(); i++)
					{
						JsonNode      st = states.get(i);
						StateInfo si = new StateInfo();
						
						// Each flag is read as text. When flags is missing or not an array, the
						// state keeps its empty list.
						if (st.has("flags") && st.get("flags").isArray())
						{
							JsonNode   flags = st.get("flags");
							
							for (int j = 0; j < flags.size(); j++)
								si.flags.add(flags.get(j).asText());
						}
						if (st.has("value"))
							si.setValue( st.get("value").asText() );

						color.states.add(si);
					}
				}
			} else {
				throw ctxt.mappingException("Expecting a color or a color reference");
			}

			return color;
		}
	}

	/**
	 * One state-specific color value with its flags. flags starts as an empty list so the
	 * deserializer can append to it.
	 */
	public static class StateInfo
	{
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public  List<String>      flags;
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public  String            value;
		@JsonIgnore
		public  int               value_argb;

		public void setValue(String color)
		{
			this.value = color;
			value_argb = ResourcesInfo.parseColor(color, false);
		}

		public StateInfo()
		{
			flags  = new ArrayList<>();
		}
	}
}
