/*
 * Shows one application property as a row: a name label six cells wide, then a four-cell value
 * view chosen by the property type. The value view is a CheckBox for booleans, a Spinner for enums
 * and a TextView otherwise. onCreateView resolves the property named by the "property" key to
 * choose the value view. update resolves it again and writes the translated name and the
 * provider's current value into the views. Enum spinners are filled once from the property's JSON
 * description, each entry shown through its translation.
 */
package net.lanlelin.ui.theme.android.widget;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;
import net.lanlelin.ui.theme.model.PropertyType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyWidget extends AndroidWidget {
	private static final List<LayoutMode> PROPERTY_LOUT_MODES = Collections.unmodifiableList(Arrays.asList(new LayoutMode[] { LayoutMode.HORZ }));

	TextView tv_name;
	View     tv_value;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String p = getConfig().getString("property", "");
		// The property is resolved here only to pick the value view; an unresolved one gets a
		// plain TextView.
		IPropertyInfo pi = (p == null) ? null : getDlgMgr().resolveAppsProperty(p.intern(), this);
		PropertyType type = (pi == null) ? null : pi.getType();

		LinearLayout ll = new LinearLayout(inflater.getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);

		tv_name = new TextView(inflater.getContext());
		tv_name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Every view is one cell high; a 40-pixel cell gives a 240×40 name and a 160×40 value.
		ll.addView(tv_name, new ViewGroup.LayoutParams(getDlgMgr().getCellSize() * 6, getDlgMgr().getCellSize()));

		if(type == PropertyType.Bool) {
			tv_value = new CheckBox(inflater.getContext());
			((CheckBox)tv_value).setGravity(Gravity.CENTER);
			ll.addView(tv_value, new ViewGroup.LayoutParams(getDlgMgr().getCellSize() * 4, getDlgMgr().getCellSize()));
		} else if(type == PropertyType.Enum) {
			tv_value = new Spinner(inflater.getContext());
			if(Build.VERSION.SDK_INT >= 11)
				((Spinner)tv_value).setGravity(Gravity.FILL);
			ll  .addView(tv_value, new ViewGroup.LayoutParams(getDlgMgr().getCellSize() * 4, getDlgMgr().getCellSize()));
		} else {
			tv_value = new TextView(inflater.getContext());
			((TextView)tv_value).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ll  .addView(tv_value, new ViewGroup.LayoutParams(getDlgMgr().getCellSize() * 4, getDlgMgr().getCellSize()));
		}

		Utils.setBackground(ll, this, getConfig());
		Resources res = inflater.getContext().getResources();
		// Named text styles are applied only when the context's resources are ProxyResources;
		// otherwise the views keep platform defaults.
		if(res instanceof ProxyResources) {
			((ProxyResources)res).styleTextView("textviewPropertyName", null, tv_name);
			// CheckBox is a TextView subclass and gets the value style too; a Spinner does not.
			if(tv_value instanceof TextView)
			((ProxyResources)res).styleTextView("textviewPropertyValue", null,((TextView) tv_value));
		}
		return ll;
	}

	@Override
	public List<LayoutMode> getLayoutModes() {
		return PROPERTY_LOUT_MODES;
	}

	@Override
	public void update() {
		super.update();

		IWidget cfg = getConfig();
		String p = cfg.getString("property", "");
		IPropertyInfo pi = (p == null) ? null : getDlgMgr().resolveAppsProperty(p.intern(), this);
		// With no resolvable property only the name label changes, and the value view is left
		// untouched.
		if(pi == null) {
			if(null != tv_name)
				tv_name.setText("unknown property");
		} else {

			if(null != tv_name)
			tv_name.setText(getDlgMgr().getTranslation(pi.getKey()));

			IPropertyProvider provider = pi.getProvider();
			// The value is read from the provider on every update, so plain and boolean rows
			// follow later changes.
			String value = provider.getAppsPropertyValue(pi.getKey());

			PropertyType type = pi.getType();
			// The casts rely on onCreateView having built the value view for this same property
			// type.
			if(type == PropertyType.Bool)
				((CheckBox)tv_value).setChecked(Boolean.parseBoolean(value));
			else if(type == PropertyType.Enum) {
				Spinner sp = (Spinner)tv_value;
				// The adapter is built only once, so later updates leave the spinner's items and
				// selection as they are.
				if(null == sp.getAdapter()) {
					int                       idx = -1;
					ArrayList<EnumValue> values = new ArrayList<>();
					try {
						JSONObject descr = new JSONObject(provider.describeAppsProperty(pi.getKey()));
						JSONArray  vals  = descr.getJSONArray("values");
						for(int i=0; i<vals.length(); i++) {
							String val = vals.getString(i);
							// idx stays -1 when the current value is not among the described
							// values.
							if (val.equals(value)) idx   = i;
							values  .add(new EnumValue(pi.getKey(), val, getDlgMgr()));
						}
					} catch (JSONException e) {
						// A bad description is printed, and the spinner gets whatever values were
						// read before the error.
						e.printStackTrace();
					}

					// ArrayAdapter displays each item's toString, which is the translated text.
					ArrayAdapter<EnumValue> aa = new ArrayAdapter<>(sp.getContext(), android.R.layout.simple_spinner_item, values);
					sp.setAdapter(aa);
					sp.setSelection(idx);
				}
			}
			else if(tv_value instanceof TextView)
				((TextView)tv_value).setText(value);
		}
	}


	/**
	 * Spinner item that keeps the raw property value and displays its translation.
	 */
	final class EnumValue {
		final String value;
		final String text;

		EnumValue(String  prop, String value, IDialogManager dmgr) {
			this .value = value;
			String pv   = prop + "." + value;
			String transl = dmgr.getTranslation(pv);
			// A result identical to the key object counts as untranslated and the raw value is
			// shown. For prop "mode" and value "fast", an untranslated "mode.fast" shows "fast".
			if (transl == pv)
				 text  = value;
			else text  =   transl;
		}

		@Override public String toString() {
			return text;
		}
	}
}
