package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("menu")
public class IMenuWidget extends ILayoutWidget
{
	/**
	 * Keeps type equal to the JSON type name menu.
	 */
	public IMenuWidget() {
		type = "menu";
	}
}
