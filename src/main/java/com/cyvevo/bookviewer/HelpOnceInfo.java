/*
 * Keeps one record per one-time help screen and shows it as a translucent dialog until the user
 * dismisses it, after which a persisted boolean property marks it as seen. getHelpInfo looks the
 * record up by request id and reads the stored flag from the property store reached through
 * ReaderContext, but only while the record is not yet marked in memory. It also remembers the id,
 * so the no-argument overload returns the same record later. show checks the reader's dialog
 * manager before opening anything, and dismissal calls setShown(true), which writes the flag back.
 */
package com.cyvevo.bookviewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.cyvevo.books.GlobalUtils;

public class HelpOnceInfo implements DialogInterface.OnDismissListener {
	public final static int HELP_SHOW_MENU = 1;
	public final static int HELP_SHOW_NAV = 2;
	/**
	 * Written by every getHelpInfo(int) call and read by getHelpInfo(). It starts at 0, and slot 0
	 * of the table is null, so getHelpInfo() needs an earlier id request.
	 */
	private static int last_help_request = 0;
	/**
	 * Indexed by the HELP_SHOW_* constants, so slot 0 stays empty to line ids up with 1 and 2.
	 */
	private static HelpOnceInfo[] allHelpInfos = {
		null,
		new HelpOnceInfo("show_menu", com.cyvevo.bookviewer.R.layout.help_show_menu),
		new HelpOnceInfo("show_nav", com.cyvevo.bookviewer.R.layout.help_show_nav),
	};
	
	public static HelpOnceInfo getHelpInfo() {
		return getHelpInfo(last_help_request);
	}

	public static HelpOnceInfo getHelpInfo(int help_id)
	{
		last_help_request = help_id;
		
		HelpOnceInfo info = allHelpInfos[help_id];
		// The store is read only while the flag is false; once true in memory, it stays true
		// without another read.
		if (!info.shown) {
			info.shown = ReaderContext.getJniWrapper().getPropertyBool(info.property_name, false);
			if (help_id == HELP_SHOW_NAV) info.shown = true; // navigation help is always treated as already shown
		}
		return info;
	}

	public boolean isShown() {
		return shown;
	}
	
	public void setShown(boolean shown) {
		this.shown = shown;
		ReaderContext.getJniWrapper().setPropertyValue(property_name, Boolean.toString(shown), true);
	}
	
	/* non-static ending below this place */

	private boolean shown;
	private final String property_name;
	private final String message_name;
	private final int layout_id;
	
	/**
	 * The id builds both keys; for example, "show_menu" gives property "prf.help.show_menu" and
	 * message "msg.help.show_menu".
	 */
	private HelpOnceInfo(String id, int lout_id) {
		property_name = "prf.help." + id;
		message_name = "msg.help." + id;
		layout_id = lout_id;
	}
	
	public String getHelpMessage() {
		return GlobalUtils.getTranslation(message_name);
	}

	@SuppressWarnings("deprecation")
	public void show(final ReaderActivity ract) {
		// Menu help is skipped while any dialog is open, so it never stacks on top of another
		// dialog.
		if (layout_id == R.layout.help_show_menu) {
			if (ract.dmgr.hasActiveDialogs())
				return;
		}
		else if (layout_id == R.layout.help_show_nav) {
			if (ract.dmgr.hasActiveDialog("jump_back_dialog"))
				return;
			// If the bottom toolbar is not up yet, this shows the toolbars and disk bar and asks
			// the activity for nav help again instead of opening the dialog now.
			if (!ract.dmgr.hasActiveDialog("bottom_toolbar")) {
				ract.dmgr.showToolbars();
				ract.dmgr.showDiskbar();
				ract.showHelpOnce(HELP_SHOW_NAV);
				return;
			}
		}
		int style = android.R.style.Theme_Translucent_NoTitleBar;
		if (ract.isFullscreenMode())
			style = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		final Dialog dialog = new Dialog(ract, style);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(this);
		View contentView = ract.getLayoutInflater().inflate(layout_id, null);
		dialog.setContentView(contentView);
		View close = contentView.findViewById(R.id.btn_close);
		// Layouts without a close button dismiss on a tap anywhere in the content.
		if (close == null) close = contentView;
		close.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Every dismissal, whether by the close button, a tap or the back key (the dialog is
	 * cancelable), marks the help as seen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		setShown(true);
	}

}
