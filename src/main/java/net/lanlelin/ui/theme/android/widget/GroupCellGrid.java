/*
 * Lays out a group on a CellLayout with the config's background, using the rect modes as
 * presentation modes when none were set.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.CellLayout;

public class GroupCellGrid extends GroupWidget {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.presentation_modes == null)
			this.presentation_modes = Utils.ALLOWED_RECT_MODES;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		CellLayout cl = new CellLayout(inflater.getContext());
		Utils.setBackground(cl, this, this.getConfig());
		return cl;
	}
	
}
