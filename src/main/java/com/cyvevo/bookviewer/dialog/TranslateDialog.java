package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * Shows a translation text that a dictionary app returned. A tap on the text switches between
 * the normal and the large dialog; a pinned dialog is minimized (one line) on a tap outside and
 * comes back when a new text arrives.
 */
public class TranslateDialog extends AndroidDialog implements View.OnClickListener {

	public static boolean large_dialog;
	public static boolean minimized_dialog;

	private TextView text_view;
	private CharSequence text = "";

	public TranslateDialog() {
		super(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		ScrollView scroll = new ScrollView(inflater.getContext());
		text_view = new TextView(inflater.getContext());
		Utils.styleTextView(inflater.getContext(), getConfig(), "textview", "Translation", text_view);
		text_view.setText(text);
		text_view.setOnClickListener(this);
		scroll.addView(text_view);
		return setContentView(scroll);
	}

	/**
	 * The text is HTML when html is set (a dictionary card), else plain. A new text brings a
	 * minimized dialog back.
	 */
	public void setTranslationText(String txt, boolean html) {
		text = txt == null ? "" : html ? Html.fromHtml(txt) : txt;
		minimized_dialog = false;
		if (text_view != null)
			text_view.setText(text);
		update();
	}

	@Override
	public void onClick(View v) {
		if (minimized_dialog)
			minimized_dialog = false;
		else
			large_dialog = !large_dialog;
		update();
	}

	@Override
	public int getDesiredHeight() {
		if (getActivity() == null || minimized_dialog)
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		int h = getResources().getDisplayMetrics().heightPixels;
		return large_dialog ? h * 2 / 5 : h / 4;
	}

	@Override
	public void update() {
		super.update();
		if (text_view != null) {
			text_view.setMaxLines(minimized_dialog ? 1 : Integer.MAX_VALUE);
			if (getDialog() != null && getDialog().getWindow() != null) {
				android.view.WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
				lp.height = getDesiredHeight();
				getDialog().getWindow().setAttributes(lp);
			}
		}
	}
}
