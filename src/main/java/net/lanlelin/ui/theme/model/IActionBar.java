/*
 * Action bar configuration with a style that defaults to STANDARD and a tab list that starts
 * empty.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

public class IActionBar extends GUIObject
{
	@JsonInclude(JsonInclude.Include.NON_EMPTY   )
	public         ActionBarStyle      style;
	@JsonInclude(JsonInclude.Include.NON_EMPTY   )
	public         ArrayList<TabInfo>  tabs;

	public IActionBar()
	{
		style = ActionBarStyle.STANDARD;
		tabs  = new ArrayList<>();
	}

	public static class TabInfo
	{
		/**
		 * Always written as the fragment's object id, so each tab refers to its fragment config
		 * instead of embedding it.
		 */
		@JsonIdentityReference(alwaysAsId=true)
		public IFragmentCfg fragment; // tab content using fragment config
	}

}
