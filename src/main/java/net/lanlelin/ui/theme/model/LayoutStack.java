/*
 * Stack layout, tagged "stack", which sets its type field to match on construction.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("stack")
public class LayoutStack extends ILayoutWidget
{
	public LayoutStack() {
		type = "stack";
	}
}
