/*
 * Cell-grid layout, tagged "cells", which sets its type field to match on construction.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("cells")
public class LayoutCellGrid extends ILayoutWidget
{
	public LayoutCellGrid() {
		type = "cells";
	}
}
