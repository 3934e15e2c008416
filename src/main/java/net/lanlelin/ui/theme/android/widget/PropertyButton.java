/*
 * A button whose icon and activated state mirror an application property named in the config.
 * onCreate resolves the property once and notes whether it is boolean or enum. For enums with at
 * least two icons, it reads the property's JSON description for the ordered value names and, if no
 * default was configured, the default. update picks the icon for the current value and sets the
 * activated state by comparing the value with "property-value" or the default.
 */
package net.lanlelin.ui.theme.android.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.books.Log;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.PropertyType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyButton extends ButtonWidget {

	private String prop, dval, pval;
	private String icon;
	private String[] icons;
	private String current_icon = "";

	private   IPropertyInfo pinfo;
	private   ArrayList<String> names;
	private   boolean  is_bool, is_enum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IWidget cfg = getConfig();
		this.prop  = cfg.getString("property-name" , "none");
		this.pval  = cfg.getString("property-value", null);
		this.dval  = cfg.getString("default-value", null);
		this.icon  = cfg.getString("icon", "").intern();
		this.icons = cfg.getStringArray("icons");

		pinfo   = getDlgMgr().resolveAppsProperty(this.prop, this);
		if(null!= pinfo) {
			is_bool = pinfo.getType() == PropertyType.Bool;
			is_enum = pinfo.getType() == PropertyType.Enum;
		}

		// Value names are loaded only for enum properties with at least two icons, the same
		// condition that guards the enum branch of update.
		if(null != this.icons && this.icons.length >= 2 && this.is_enum) {
			try {
				JSONObject descr = new JSONObject();
				String      dstr = pinfo.getDescription();
				// An empty description leaves an empty object, so getJSONArray("values") throws
				// and names ends up empty.
				if (null   != dstr && dstr.length() > 0)
					descr = new JSONObject(dstr);
				if (null == this.dval)
					this.dval = descr.optString("dflt", "").intern();
				names = new ArrayList<String>();
				JSONArray vals = descr.getJSONArray("values");
				for(int i=0; i<vals.length(); i++)
					names.add(vals.getString(i).intern());
			} catch (JSONException e) {
				// After a parse failure names is empty, so every value falls back to the single
				// "icon" entry.
				Log.e("PropertyButton", e, "Error taking description for prop %s", this.prop);
				names = new ArrayList<String>();
			}
		}
	}

	@Override
	public void update() {
		super.update();
		// A missing property or a hidden button is always shown inactive.
		if(null != pinfo && getContentView().getVisibility() != View.GONE) {
			if (is_bool && null != icons && this.icons.length >= 2) {
				boolean val = Boolean.valueOf(pinfo.getValue());
				// Icon 0 stands for false and icon 1 for true; further icons are ignored.
				String icon = this.icons[val ? 1 : 0];
				if (current_icon != icon) {
					current_icon =   icon;
					setImageByStyleAttr(current_icon);
				}
					 // With no target value the button is active while the property is true. With
					 // a target, it is active when the two agree; for example, "false" makes it
					 // active while the property is false.
					 if (null == this.pval) activate(val);
				else activate(Boolean.valueOf(this.pval) == val);
			} else if (is_enum && null != icons && this.icons.length >= 2) {
				String val = pinfo.getValue();
				int     idx = names.indexOf       (val);
				// The icon follows the value's position in the description list: values
				// ["a","b","c"] with value "b" pick icons[1]. Unknown values or too few icons fall
				// back to "icon".
				String  icn = idx >= 0 && icons.length > idx ? icons[idx] : this.icon;
				if(current_icon != icn) {
					current_icon =  icn;
					setImageByStyleAttr(current_icon);
				}
				activate(val.equals(this.pval));
			} else
			if(is_bool && null == this.pval) {
				boolean val = Boolean.valueOf(pinfo.getValue());
				activate(val);
			} else
			if(null != this.dval && null == this.pval) {
				// With only a default configured, the button is active whenever the property has
				// moved away from that default.
				activate(!pinfo.getValue().equals(this.dval));
			} else {
				String val = pinfo.getValue();
				activate(val.equals(this.pval));
			}
		} else activate(false);
	}

	@SuppressLint("NewApi")
	private void activate(boolean active) {
		View button = getContentView();
		if(null != button) {
			// IconButton keeps its own activated flag. Other views use View.setActivated, which
			// exists from API 11, so older versions leave the state unchanged.
			if (button instanceof IconButton)
				((IconButton) button).setViewActivated(active);
			else if (Build.VERSION.SDK_INT >= 11)
				button.setActivated(active);
		}
	}

}
