/*
 * Horizontal layout, tagged "horizontal", which sets its type field to match on construction.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("horizontal")
public class LayoutHorizontal extends ILayoutWidget
{
	public LayoutHorizontal() {
		type = "horizontal";
	}
}
