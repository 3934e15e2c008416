/*
 * Shows a text label whose string may hold {name} placeholders. Each update replaces them with
 * application property values and renders the result as HTML into the content TextView. onCreate
 * reads the label text and the config type; only the button and menuitem types register the widget
 * as its view's click listener. onStart runs an update, so the text is filled in as soon as the
 * widget starts.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.LayoutMode;

public class LabelWidget extends ActionWidget {

	private boolean is_button, is_menuitem;
	private String     text = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getConfig().type;
		// Calling equals on the literal keeps a null type false instead of throwing.
		this.is_button   = "button"  .equals(type);
		this.is_menuitem = "menuitem".equals(type);
		text = Utils.getLabelString(getActivity(), getConfig());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = Utils.makeTextView(inflater.getContext(), getConfig(), "textview");
		Utils.setBackground(v, this, getConfig());
		if(null != v && (this.is_button || this.is_menuitem))
			v.setOnClickListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		update();
	}


	/**
	 * Labels offer only the horizontal layout mode.
	 */
	private static final List<LayoutMode> LOUT_MODES = Collections.unmodifiableList(Arrays.asList(new LayoutMode[] { LayoutMode.HORZ }));

	@Override
	public List<LayoutMode> getLayoutModes() {
		return LOUT_MODES;
	}

	/**
	 * Unresolved or empty names come back unchanged. A resolved property with no provider yields
	 * an empty string; otherwise the result is the provider's value for the name.
	 */
	protected String resolveFunc(String func) {
		if(null != func && func.length() != 0) {
			IDialogManager dmgr = getDlgMgr();
			IPropertyInfo  info = dmgr.resolveAppsProperty(func, this);
			if(null != info) {
				IPropertyProvider provider = info.getProvider();
				if(null	       == provider)
					 func = "";
				else func = provider.getAppsPropertyValue(func);
			}
		}
		return func;
	}

	@Override
	public void update() {
		super.update();

		// replace each {property} in the text by the property's value
		String res = this.text;
		// Example: "Page {page}" with page resolving to "5" gives "Page 5". Scanning resumes after
		// the substituted value, so braces inside a value are left as they are.
		for(int start = 0;;) {
			int sp = res.indexOf('{', start);
			int ep = res.indexOf('}', sp+1);
			// A '{' with no later '}' ends the scan, leaving it and the rest of the text as they
			// are.
			if (sp < 0 || ep <= sp)
				break;
			String func = res.substring(sp+1, ep).intern();
			String val  = resolveFunc(func);
			if(null == val) {
				val   = res.substring(0, sp) + func + res.substring(ep+1);
				start = ep + val.length() - res.length();
			} else {
				val   = res.substring(0, sp) +  val + res.substring(ep+1);
				// For "a{x}b" with x resolving to "5": sp=1, ep=3, val="a5b", so start = 3+1+3-5 =
				// 2, just past the inserted "5".
				start = ep + 1 + val.length() - res.length();
			}
			res = val;
		}

		Spanned spn  = Html.fromHtml(res);
		View    view = getContentView();
		// The content view is either the TextView itself or a view holding one tagged "textview",
		// the tag passed to makeTextView.
		if (!(view instanceof TextView))
			view = view.findViewWithTag("textview");
		if (view instanceof TextView)
			((TextView) view).setText(spn);
	}
}
