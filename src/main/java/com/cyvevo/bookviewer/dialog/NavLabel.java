/*
 * A label that, for the page-back and page-forward functions, hides and disables itself when the
 * function resolves to "?" and becomes clickable again otherwise.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.View;

import net.lanlelin.ui.theme.android.view.CellLayout;
import net.lanlelin.ui.theme.android.widget.LabelWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class NavLabel extends LabelWidget {
	private static final CellLayout.Info[] BUTTON_CELL_MODES = { //
		new CellLayout.Info(LayoutMode.HORZ, 2, 2, 6, 2, false, 0), //
	};

	@Override
	protected String resolveFunc(String func) {
		// Only these four function names toggle the view. INVISIBLE keeps the label's space in the
		// layout while the listener is removed.
		String res = super.resolveFunc(func);
		if ("pageback".equals(func) || "pageback?".equals(func)
				|| "pageforw".equals(func) || "pageforw?".equals(func)) {
			View view = getContentView();
			if ("?".equals(res)) {
				view.setVisibility(View.INVISIBLE);
				view.setEnabled(false);
				view.setOnClickListener(null);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setEnabled(true);
				view.setOnClickListener(this);
			}
		}
		return res;
	}
}
