/*
 * Disk layout, tagged "disk", adding start and step angles, a border size, and border and sector
 * colours kept as raw strings.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("disk")
public class LayoutDisk extends ILayoutWidget
{
	public LayoutDisk() {
		type = "disk";
	}

	/**
	 * Zero angles are left out on output and read back as 0.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("start-angle") public int start_angle;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonProperty("step-angle") public int  step_angle;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("border-size") public String  border_size;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("border-colors") public String border_colors;
	@JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("sector-colors") public String sector_colors;
}
