package net.lanlelin.ui.theme.android.dialog;

/**
 * A dialog with no layout of its own: the wrapper frame holds the config widget. Made for dialog
 * configs with an empty class.
 */
public class WidgetDialog extends AndroidDialog {

	public WidgetDialog() {
		super(0);
	}
}
