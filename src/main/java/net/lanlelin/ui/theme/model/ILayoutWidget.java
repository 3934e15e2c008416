/*
 * Abstract base for container widgets whose children are held as Item entries, with the concrete
 * layout picked by a type name. Each Item keeps the widget as read from JSON and resolves it
 * lazily on the first takeWidget call: a widget reference is expanded into a fresh copy, which is
 * then cached. Cloning an Item clears that cache so each clone resolves its own copy.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout entries with no type name are built as LayoutStack.
 */
@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = LayoutStack.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = LayoutHorizontal.class, name = "horizontal"),
	@JsonSubTypes.Type(value = LayoutVertical.class, name = "vertical"),
	@JsonSubTypes.Type(value = LayoutCellGrid.class, name = "cells"),
	@JsonSubTypes.Type(value = LayoutDisk.class, name = "disk"),
	@JsonSubTypes.Type(value = LayoutStack.class, name = "stack")
})
public abstract class ILayoutWidget extends IWidget
{
	public static final class Item implements Cloneable
	{
		@JsonSetter public void setWidget(IWidget w) { widget = w; }
		@JsonGetter public IWidget getWidget() { return widget; }
		/**
		 * On the first call an IWidgetRef is expanded through create() and any other widget is
		 * used as is; later calls return the cached result. If create() returns null, nothing is
		 * cached and the next call tries again.
		 */
		@JsonIgnore public IWidget takeWidget() {
			if( resolved_widget == null ) {
				if( widget instanceof IWidgetRef )
					resolved_widget = ((IWidgetRef )widget).create();
				else
					resolved_widget = widget;
			}
			return resolved_widget;
		}

		/**
		 * Object.clone gives a shallow copy, so the clone shares widget and the other fields but
		 * starts with an empty cache. A failed clone returns null instead of throwing.
		 */
		@Override public Item clone() {
			Item res;
			try {
				res = (Item )super.clone();
				res.resolved_widget = null;
			}
			catch( Throwable ex ) {
				res = null;
			}
			return res;
		}

		// @formatter:off
		@JsonInclude(JsonInclude.Include.NON_NULL) private IWidget widget;
		@JsonInclude(JsonInclude.Include.NON_NULL) public LayoutMode mode;
		@JsonInclude(JsonInclude.Include.NON_NULL) public Float      weight;
		@JsonInclude(JsonInclude.Include.NON_NULL) public Align      halign;
		@JsonInclude(JsonInclude.Include.NON_NULL) public Align      valign;
		/**
		 * Zero values are left out when writing, so after a round trip an absent value and zero
		 * look the same.
		 */
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int     x;
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int     y;
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int     w;
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int     h;
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("button-back") public boolean button_back;
		@JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean locked;
		/**
		 * Filled only by takeWidget and ignored by Jackson.
		 */
		@JsonIgnore private IWidget resolved_widget;
		// @formatter:on
	};



	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	@JsonProperty("without-horz-margins") public boolean without_horz_margins;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	@JsonProperty("without-vert-margins") public boolean without_vert_margins;
	// Stays null unless the JSON supplies it, and is omitted from output while null.
	@JsonInclude(JsonInclude.Include.NON_NULL) public List<LayoutMode> presentation_modes;
	// Created along with the object, so it is never null at construction; an empty list is left
	// out of the output.
	@JsonInclude(JsonInclude.Include.NON_EMPTY) public final ArrayList<Item> items = new ArrayList<>();
}
