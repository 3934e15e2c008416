/*
 * Base for toolbar dialogs: after the parent onCreate it centres a dialog with no gravity set and
 * throws IllegalStateException when the configured widget is not a layout widget.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.ILayoutWidget;

abstract class BaseBar extends AndroidDialog {

	BaseBar() {
		super(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (gravity == 0)
			gravity = Gravity.CENTER;
		if (getConfig() != null && !(getConfig().widget instanceof ILayoutWidget))
			throw new IllegalStateException("Toolbars must have group widget");
	}
}
