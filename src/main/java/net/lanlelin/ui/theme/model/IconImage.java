/*
 * Jackson-mapped entry for one icon image file with its size and density settings. resid and
 * parent_icon are runtime links that Jackson neither reads nor writes.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

public class IconImage
{
	// @formatter:off
	@JsonIgnore public int   resid;
	@JsonIgnore public IconInfo parent_icon;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) public String rname;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) public String file;
	/**
	 * Zero numbers and a false flag are omitted on output.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int width;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int height;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int gate;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public int xdpi;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean scalable;

	// @formatter:on
}
