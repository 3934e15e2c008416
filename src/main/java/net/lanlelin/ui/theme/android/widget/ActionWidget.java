/*
 * Builds the behaviour of a widget that fires its configured action when its view is clicked and
 * that handles two app events. One event opens or closes a dialog, or flips the hidden flag of one
 * widget inside an open dialog. The other flips a boolean property or steps an enum property to
 * its next value. The drop direction and the dialog's layout mode are worked out from the toolbar
 * dialog that holds this widget, and are written into the dialog just before it is shown.
 */
package net.lanlelin.ui.theme.android.widget;

import android.view.Gravity;
import android.view.View;

import com.cyvevo.books.Log;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.control.ShowDialogAction;
import net.lanlelin.ui.theme.control.ToggleValueAction;
import net.lanlelin.ui.theme.model.DropDirection;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.Location;
import net.lanlelin.ui.theme.model.PropertyType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionWidget extends AndroidWidget implements AppsEventListener, View.OnClickListener {

	
	/**
	 * With no action configured a click does nothing; otherwise the dialog manager receives the
	 * action with this widget as its source.
	 */
	public void onClick(View view) {
		if (getConfig().action != null)
			getDlgMgr().fireAction(this.getConfig().action, this);
	}
	
	
	/**
	 * Returns the enclosing fragment only when it is a dialog whose config type is "toolbar";
	 * otherwise null, which the callers below treat as the centred case.
	 */
	private IAndroidUiDialog getMyToolbar() {
		IAndroidUiFragment dlg = this.getGuiFragment();
		if (dlg instanceof IAndroidUiDialog && "toolbar".equals(dlg.getConfig().type)) {
			return (IAndroidUiDialog) dlg;
		}
		return null;
	}
	
	
	/**
	 * Points away from the toolbar's edge: a toolbar at TOP gives DROP_TO_DOWN, and one at RIGHT
	 * gives DROP_TO_LEFT. No toolbar, a centred toolbar or any other location gives DROP_CENTER.
	 */
	public DropDirection getDropDirection() {
		IAndroidUiDialog tb = this.getMyToolbar();
		DropDirection direction;
		if (null == tb) {
			direction = DropDirection.DROP_CENTER;
		}
		else if (tb.getGravity() == Gravity.CENTER) {
			direction = DropDirection.DROP_CENTER;
		}
		else {
			Location loc = tb.getLocation();
			direction = 
				loc == Location.TOP         ? DropDirection.DROP_TO_DOWN :
				loc == Location.BOTTOM      ? DropDirection.DROP_TO_UP :
				loc == Location.LEFT        ? DropDirection.DROP_TO_RIGHT :
				loc == Location.RIGHT       ? DropDirection.DROP_TO_LEFT :
				DropDirection.DROP_CENTER;
		}
		return direction;
	}
	
	/**
	 * True only for a non-centred toolbar at TOP or BOTTOM; isMyToolbarHorz below is the
	 * LEFT/RIGHT counterpart, and both are false without a toolbar.
	 */
	private boolean isMyToolbarVert() {
		boolean vert = false;
		IAndroidUiDialog tb = this.getMyToolbar();
		if (tb!=null && tb.getGravity() != Gravity.CENTER) {
			Location loc = tb.getLocation();
			if (loc == Location.TOP || loc == Location.BOTTOM) {
				vert = true;
			}
		}
		return vert;
	}
	
	private boolean isMyToolbarHorz() {
		boolean horz = false;
		IAndroidUiDialog tb = this.getMyToolbar();
		if (tb!=null && tb.getGravity() != Gravity.CENTER) {
			Location loc = tb.getLocation();
			if (loc == Location.LEFT || loc == Location.RIGHT) {
				horz = true;
			}
		}
		return horz;
	}	
	
	/**
	 * "perp" and "para" are resolved against the toolbar, so a TOP toolbar turns perp into "horz"
	 * and para into "vert". Any other value, including the empty default, follows the drop
	 * direction: DROP_TO_UP gives "vert" and DROP_TO_LEFT gives "horz".
	 */
	private void chooseDialogMode(IDialogCfg dcfg) {
		String mode = this.getConfig().getString("dialog-mode", "");
		DropDirection dir = this.getDropDirection();
		if ("perp".equals(mode)) {
			if (this.isMyToolbarVert())
				mode = "horz";
			else if (this.isMyToolbarHorz())
				mode = "vert";
			else 
				mode = null;
		}
		else if ("para".equals(mode)) {
			if (this.isMyToolbarVert())
				mode = "vert";
			else if (this.isMyToolbarHorz())
				mode = "horz";
			else 
				mode = null;
		}
		else if ("auto".equals(mode) || "rect".equals(mode) || "vert".equals(mode) || "horz".equals(mode)) {
			// explicit modes are used as they are
		}
		else if (dir == DropDirection.DROP_TO_DOWN || dir == DropDirection.DROP_TO_UP) {
			mode = "vert";
		}
		else if (dir == DropDirection.DROP_TO_LEFT || dir == DropDirection.DROP_TO_RIGHT) {
			mode = "horz";
		}
		else {
			mode = null;
		}
		// A null mode leaves any layout-mode already in the dialog config as it was.
		if (mode != null) {
			dcfg.putOtherRaw("layout-mode", mode);
		}
	}
	
	
	public void onAppsEvent(Event evt) {
		if (evt.action.getActionCommand() == "!show-dialog") {
			if (evt.action instanceof ShowDialogAction) {
				ShowDialogAction sda = (ShowDialogAction) evt.action;
				IWidget cfg = this.getConfig();
				IDialogManager dmgr = this.getDlgMgr();
				IDialogCfg dcfg = dmgr.getDialogConfig(sda.dialog);
				if (dcfg != null) {
					if (sda.widget != null) {
						// When the event names a widget, the dialog is never opened or closed;
						// only that widget's hidden flag flips, and only while the dialog is
						// visible.
						IAndroidUiDialog dlg = (IAndroidUiDialog) dmgr.getUiItemOf(dcfg);
						if (dlg != null && dlg.isVisible()) {
							IAndroidUiItem u = dmgr.getUiItemOf(sda.widget);
							if (u instanceof AndroidWidget) {
								AndroidWidget wdg = (AndroidWidget) u;
								wdg.setHidden(!wdg.isHidden());
							}
						}
					}
					
					else { 
						IAndroidUiDialog dlg = (IAndroidUiDialog) dmgr.getUiItemOf(dcfg);
						// The dialog is built on first use; if building fails the event is
						// dropped.
						if (dlg == null) {
							dlg = dmgr.makeDialog(dcfg);
							if (dlg == null)
								return;
						}
						

						if (!dlg.isVisible()) {
							// The mode and the anchor are set again on every show, so they follow
							// the toolbar's current placement.
							this.chooseDialogMode(dcfg);
							if (cfg.getBoolean("anchor", false)) {
								dlg.setAnchor(this.getDropDirection(), this.getContentView());
								dmgr.showDialog(dcfg);
							}
							else {
								// An "anchor" entry that is present but false clears any earlier
								// anchor; with no entry the dialog's anchor is left as it is.
								if (cfg.hasOther("anchor"))
									dlg.setAnchor(null, null);
								dmgr.showDialog(dcfg);
							}
						}
						else {
							// The same event on a visible dialog closes it, so one action toggles
							// the dialog.
							dlg.close();
						}
					}
				}
			}
		}
		else if (evt.action.getActionCommand() == "!toggle-value") {
			if (evt.action instanceof ToggleValueAction) {
				ToggleValueAction tva = (ToggleValueAction) evt.action;
				if (tva.pname != null) {
					IPropertyInfo pinfo = this.getDlgMgr().resolveAppsProperty(tva.pname.intern(), this);
					if (pinfo != null) {
						if (pinfo.getType() == PropertyType.Bool) {
							// Any stored text other than "true" (case ignored) reads as false, so
							// it flips to true.
							boolean value = Boolean.valueOf(pinfo.getValue());
							pinfo.getProvider().setAppsPropertyValue(pinfo.getKey(), !value);
						}
						else if (pinfo.getType() == PropertyType.Enum) {
							// Names come from the "values" array of the JSON description. With a
							// missing or empty description there are no names; on a JSON error the
							// error is logged and names holds only the values read before it.
							ArrayList<String> names = new ArrayList<String>();
							try {
								JSONObject descr = null;
								String dstr = pinfo.getDescription();
								if (dstr != null && dstr.length() > 0) {
									descr = new JSONObject(dstr);
								}
								JSONArray vals = descr == null ? new JSONArray() : descr.getJSONArray("values");
								for (int i=0; i<vals.length(); i++) {
									names.add(vals.getString(i).intern()); 
								}
							}
							catch (JSONException e) {
								Log.e("PropertyButton", e, "Error taking description for prop %s", pinfo.getKey());
							}
							// step to the next enum value, wrapping around
							String value = pinfo.getValue();
							// With values [a, b, c] and current value c, idx goes 2 to 3 and wraps
							// to 0, giving a. An unknown current value gives -1 and then 0, the
							// first value.
							int idx = names.indexOf(value);
							idx++;
							if (idx >= names.size())
								idx = 0;
							if (names.isEmpty())
								return;
							pinfo.getProvider().setAppsPropertyValue(pinfo.getKey(), names.get(idx));
						}
					}
				}	
			}	
		}
	}


	
	
}
