/*
 * Vertical layout, tagged "vertical", which sets its type field to match on construction.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("vertical")
public class LayoutVertical extends ILayoutWidget
{
	public LayoutVertical() {
		type = "vertical";
	}
}
