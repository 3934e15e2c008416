/*
 * Jackson-mapped dialog configuration, tagged "dialog", that builds on the fragment configuration
 * with closing, moving, focus, sizing and soft-keyboard options plus one embedded widget.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IDialogCfg.class)
@JsonTypeName("dialog")
public class IDialogCfg extends IFragmentCfg
{
	// @formatter:off
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("auto-close") public String            auto_close;
	/**
	 * The embedded widget names its own type; when that name is missing or unknown, Jackson builds
	 * a plain IWidget.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonTypeInfo(
	use            = JsonTypeInfo.Id.NAME,
	include        = JsonTypeInfo.As.PROPERTY,
	defaultImpl    = IWidget.class
	) public IWidget            widget;
	/**
	 * NON_DEFAULT leaves these flags out of the output while false, so only enabled options
	 * appear.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean                  movable;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean                  focusable;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean                  shrinkable;
	/**
	 * Omitted when null or an empty string.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("soft-keyboard") public String            soft_keyboard;
	// @formatter:on
}
