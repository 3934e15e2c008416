/*
 * Jackson-mapped node of the screen configuration tree, holding a name, a parent link, child
 * widgets, nested top objects and start and stop actions. getGuiObject looks for a name among this
 * node's nested objects and, failing that, repeats the search from the parent upward. When
 * AUTO_GENERATE_ID is set, the no-arg constructor gives every new object a generated name,
 * including objects built by Jackson.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;

import net.lanlelin.ui.theme.control.Action;

/**
 * Fixes the order of these keys at the start of the written JSON; other properties follow.
 */
@JsonPropertyOrder({ "@type", "@name", "name", "resources", "colors", "widgets", "objects" })
@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = ITopObjectCfg.class)
@JsonTypeName("object")
public class ITopObjectCfg extends GUIObject
{
	public ITopObjectCfg() {
		// The name is "id:" plus the identity hash as eight hex digits; a hash of 0x1a2b, for
		// example, gives "id:00001a2b".
		if( AUTO_GENERATE_ID )
			setName(String.format("id:%08x", System.identityHashCode(this)));
	}

	public ITopObjectCfg(String name) {
		setName(name);
	}

	// Compares the key with both the inherited name and obj_name, but only for direct children,
	// then repeats the search on the parent. A null or empty key returns null without any search.
	@JsonIgnore public ITopObjectCfg getGuiObject(String key) {
		if( key != null && key.length() != 0 ) {
			for( ITopObjectCfg topObje : objects )
				if( key.equals(topObje.name) || key.equals(topObje.obj_name) )
					return topObje;
			return (parent != null) ? parent.getGuiObject(key) : null;
		}
		return null;
	}

	// Static and mutable: a change affects every top object created afterward through the no-arg
	// constructor.
	public static boolean AUTO_GENERATE_ID = true;

	// @formatter:off
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("name") public String obj_name;
	// Written as the parent's id rather than inline, so the link back to the parent does not nest
	// the parent again.
	@JsonIdentityReference(alwaysAsId = true) @JsonInclude(JsonInclude.Include.NON_NULL) public ITopObjectCfg parent;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IWidget.class) public ArrayList<IWidget       > widgets;
	// Nested objects name their kind; a missing or unknown name yields a plain ITopObjectCfg.
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = ITopObjectCfg.class) @JsonSubTypes({
	@JsonSubTypes.Type(value = ITopObjectCfg.class, name = "object"),
	@JsonSubTypes.Type(value = IActivityCfg .class, name = "activity"),
	@JsonSubTypes.Type(value = IDialogCfg   .class, name = "dialog"),
	@JsonSubTypes.Type(value = IFragmentCfg .class, name = "fragment")
	}) public ArrayList<ITopObjectCfg> objects;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("on-start") public Action on_start;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("on-stop" ) public Action on_stop;
	// @formatter:on

	{
		widgets = new ArrayList<>();
		objects = new ArrayList<>();
	}
}
