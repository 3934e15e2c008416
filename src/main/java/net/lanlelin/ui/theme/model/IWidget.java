/*
 * Jackson-mapped base widget and root of widget references, menus and layouts, with the type
 * chosen by name and plain IWidget as the default. A widget can hold nested top objects that
 * getGuiObject finds by name. copyFrom and updateFrom build a widget from a reference: the target
 * widget is cloned, then the reference's extra properties and visibility and enabled conditions
 * are applied to the copy.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Map;

@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IWidget.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = IWidget.class, name = "widget"),
	@JsonSubTypes.Type(value = IWidgetRef.class, name = "wref"),
	@JsonSubTypes.Type(value = IMenuWidget.class, name = "menu"),
	@JsonSubTypes.Type(value = LayoutHorizontal.class, name = "horizontal"),
	@JsonSubTypes.Type(value = LayoutVertical.class, name = "vertical"),
	@JsonSubTypes.Type(value = LayoutCellGrid.class, name = "cells"),
	@JsonSubTypes.Type(value = LayoutDisk.class, name = "disk"),
	@JsonSubTypes.Type(value = LayoutStack.class, name = "stack")
})
public class IWidget extends GUIObject implements Cloneable
{
	public IWidget() {
	}

	// Uses the same name match as ITopObjectCfg.getGuiObject, but only over this widget's own
	// objects and with no fallback to a parent.
	@JsonIgnore public ITopObjectCfg getGuiObject(String key) {
		if( key != null && key.length() != 0 ) {
			for( ITopObjectCfg topObje : objects )
				if( key.equals(topObje.name) || key.equals(topObje.obj_name) )
					return topObje;
			return null;
		}
		return null;
	}

	// Called on the referenced widget rather than on the reference. Cloning first keeps the
	// original unchanged; the clone is shallow, so the objects list is shared with it. A failed
	// clone returns null.
	@JsonIgnore public final IWidget copyFrom(IWidgetRef wref) {
		IWidget res;
		try {
			res = (IWidget)clone();
		}
		catch( Throwable ex ) {
			res = null;
			return res;
		}
		res.updateFrom(wref);
		return res;
	}

	// Copies every extra property from the reference. A condition is replaced only when the
	// reference sets it, so with cond_visible "x" and cond_enabled null only visibility changes.
	@JsonIgnore public void updateFrom(IWidgetRef wref) {
		for( Map.Entry<String, Object> entry : wref.getOthers().entrySet() )
			putOtherRaw(entry.getKey(), entry.getValue());

		if( wref.cond_visible != null )
			cond_visible = wref.cond_visible;
		if( wref.cond_enabled != null )
			cond_enabled = wref.cond_enabled;
	}


	// @formatter:off
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("layout-always") public boolean layout_always;
	@JsonInclude(JsonInclude.Include.NON_NULL   ) @JsonProperty("layout-mode"  ) public LayoutMode layout_mode;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  ) @JsonProperty("cond-visible" ) public  String cond_visible;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  ) @JsonProperty("cond-enabled" ) public  String cond_enabled;
	@JsonInclude(JsonInclude.Include.NON_EMPTY  ) @JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = ITopObjectCfg.class
	) @JsonSubTypes({
	@JsonSubTypes.Type(value = ITopObjectCfg.class, name = "object")
	}) public ArrayList<ITopObjectCfg> objects;

	// @formatter:on
	@JsonIgnore public boolean tmp_hide;

	{
		objects = new ArrayList<>();
	}
}
