/*
 * Static helpers that apply theme settings read from a GUIObject to Android views. They pick a
 * widget's layout mode from the modes it supports and the modes its parent prefers. They switch
 * views on, off or activated, with their own paths for IconButton and Seeker. They resolve
 * backgrounds, icons, text views, colours and dimensions by name through ProxyResources when the
 * context's Resources is one, and resolve label and description text. Most lookups catch
 * exceptions, print the stack trace and fall back to null, zero, a default or a plain TextView.
 */
package net.lanlelin.ui.theme.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

public final class Utils {
    /**
     * bestLayoutMode uses the empty list when a widget has no parent, so such a widget always gets
     * AUTO. The other lists pair a mode with ICON as a second choice.
     */
    public static final List<LayoutMode> ALLOWED_NONE_MODES = Collections.<LayoutMode>emptyList(); 
    public static final List<LayoutMode> ALLOWED_ICON_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.ICON));
    public static final List<LayoutMode> ALLOWED_HORZ_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.HORZ, LayoutMode.ICON));
    public static final List<LayoutMode> ALLOWED_VERT_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.VERT, LayoutMode.ICON));
    public static final List<LayoutMode> ALLOWED_RECT_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.DISK, LayoutMode.RECT, LayoutMode.HORZ, LayoutMode.VERT, LayoutMode.ICON, LayoutMode.AUTO)); 
    
	private Utils() {}

	public static void showDescriptionOnLongClick(View view) {
		if (view == null) return;
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v.getContentDescription() != null) {
					// The 48dp cell sets the toast's offset. With density 2, CELL_SIZE is 96, and
					// a view whose top is at y=200 gives 200-288=-88. That is above the screen, so
					// the toast goes four cells below, at 200+384=584.
					final int CELL_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, v.getResources().getDisplayMetrics());
					int y;
					int[] loc = {0, 0};
					v.getLocationOnScreen(loc);
					Toast toast = Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
					toast.setMargin(0, 0);
					if ((y = (loc[1] - CELL_SIZE * 3)) < 0) y = loc[1] + (CELL_SIZE * 4);
					toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], y);					
					toast.show();
				}
				// Returns true even without a description, so the long click is always consumed.
				return true;
			}
		});
	}

	/**
	 * Keeps the configured mode only if the parent prefers it and the widget supports it.
	 * Otherwise it returns the first mode, in the parent's order, that the widget supports, and
	 * AUTO if none matches. For example, with parent modes [HORZ, ICON], widget modes [ICON] and a
	 * configured VERT, it returns ICON.
	 */
	public static LayoutMode bestLayoutMode(IAndroidUiWidget widget) {
		List<LayoutMode> modes = widget.getLayoutModes();
		List<LayoutMode> preferred = ALLOWED_NONE_MODES;
		LayoutMode layout_mode;
		if (widget.getGuiParent() != null) {
			preferred = widget.getGuiParent().getPresentationModes();
		}
		layout_mode = widget.getConfig().layout_mode;
		if (layout_mode == null || !preferred.contains(layout_mode) || !modes.contains(layout_mode)) {
			for (LayoutMode lm: preferred) {
				if (modes.contains(lm)) {
					return lm;
				}
			}	
			return LayoutMode.AUTO;			
		}
		return layout_mode;
	}	
	
	@SuppressLint("NewApi")
	public static void enable(View view, boolean active) {
		if (view != null) { 
			// The view is made enabled, focusable and clickable whatever active is; active only
			// sets the activated state.
			view.setEnabled(true);
			view.setFocusable(true);
			view.setClickable(true);
			if (view instanceof IconButton) {
				((IconButton) view).setViewActivated(active);
	        } else if (view instanceof Seeker) {
	            ((Seeker) view).setViewActivated(active);
			} else if (android.os.Build.VERSION.SDK_INT >= 11) { view.setActivated(active); }
		}
	}

	@SuppressLint("NewApi")
	public static void disable(View view) {
		if (view != null) {
			// The same three flags are cleared, and the activated state is reset by the same
			// per-type dispatch used in enable.
			view.setEnabled(false);
			view.setFocusable(false);
			view.setClickable(false);
			if (view instanceof IconButton) {
				((IconButton) view).setViewActivated(false);
	        } else if (view instanceof Seeker) {
	            ((Seeker) view).setViewActivated(false);
			} else if (android.os.Build.VERSION.SDK_INT >= 11) { view.setActivated(false); }
		}
	}

	@SuppressLint("NewApi")
	public static void activate(View root, int btn_id, boolean active) {
		View view;
		if (root != null) {
			// Only the activated state changes; the enabled state is untouched. If no view has
			// btn_id, nothing happens.
			if ((view = root.findViewById(btn_id)) != null) {
				if (view instanceof IconButton) {
					((IconButton) view).setViewActivated(active);
		        } else if (view instanceof Seeker) {
		            ((Seeker) view).setViewActivated(active);
		        } else if (android.os.Build.VERSION.SDK_INT >= 11) { view.setActivated(active); }				
			}
		}
	}
	
	public static void setBackground(View view, IAndroidUiItem item, GUIObject cfg) {
		// Requires item to have a GUI parent, because its config is read without a null check.
		GUIObject dcfg = item.getGuiParent().getConfig();
		// Order of precedence: a parent override clears the background unless the item overrides
		// too; "keep" leaves the current background; anything else is resolved by getBackground.
		if (!cfg.getBoolean("background-override", false) && dcfg.getBoolean("background-override", false)) {
			view.setBackgroundDrawable(null);
        } else if (!"keep".equals(cfg.getString("background", ""))) {
			view.setBackgroundDrawable(Utils.getBackground(view.getContext(), cfg));
		}
	}
	
	public static void setDescription(View view, GUIObject cfg) {
		CharSequence descr;
		descr = Utils.getDescriptionString(view.getContext(), cfg);
		// A description from the config replaces the view's own. Without one, an existing content
		// description still gets the long-click toast; with neither, no listener is added.
		if (descr == null || descr.length() == 0) {
			descr = view.getContentDescription();
			if (descr != null && descr.length() != 0) {
				Utils.showDescriptionOnLongClick(view);
			}
		} else {
			view.setContentDescription(descr);
			Utils.showDescriptionOnLongClick(view);
		}
	}
	
	public static Drawable makeDrawable(Context context, String name, String[] flags) {
		Drawable drawable = null;
		try {
	        Resources res = context.getResources();
			// Names can be resolved only through ProxyResources; any other Resources yields null.
			if (res instanceof ProxyResources) {
				if ((drawable = ((ProxyResources) res).getDrawable(name, flags)) != null) {
					return drawable;
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return drawable;		
	}
		
	public static Drawable getBackground(Context context, GUIObject cfg) {
		Drawable drawable = null;
        // The type is capitalised for resource names. With type "panel" and no background key, the
        // name is "backgroundPanelDefault", and "transparent" becomes
        // "backgroundPanelTransparent".
        String name, type = cfg.type == null ? "" : cfg.type;
        if (type.length() > 0) {
            type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
        }
        name = cfg.getString("background", "background" + type + "Default");
        // "null" or "@null" yields no drawable, which clears the background when it is applied.
        // Any other unrecognised name is passed on unchanged.
        if (!"null".equals(name) && !"@null".equals(name)) {
			if ("transparent".equals(name)) name = "background" + type + "Transparent";
			else if ("translucent".equals(name)) name = "background" + type + "Translucent";
			else if ("opaque".equals(name)) name = "background" + type + "Opaque"; 
			drawable = makeDrawable(context, name, null);
		}
		return drawable;
	}

	public static Drawable getIcon(Context context, GUIObject cfg) {
		Drawable drawable = null;
		Resources res = context.getResources();
		try {
			if (res instanceof ProxyResources) {
				// The icon name comes from the "icon" key and its options from "icon-flags".
				if ((drawable = ((ProxyResources) res).getDrawable(cfg.getString("icon", ""), cfg.getStringArray("icon-flags"))) != null) {
					return drawable;
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	public static void styleButton(IAndroidUiItem parent, View btn, GUIObject cfg) {
		Drawable drawable;
		boolean set_bg = true;
		try {
			if (btn != null && cfg != null) {
				// The icon is applied only to an IconButton (as its image) or a Seeker (as its
				// thumb); other view types ignore it.
				if ((drawable = Utils.getIcon(btn.getContext(), cfg)) != null) {
					if (btn instanceof IconButton) {
						((IconButton) btn).setImageDrawable(drawable);
					} else if (btn instanceof Seeker) {
						((Seeker) btn).setThumbDrawable(drawable);
					}					
				}
				// Same precedence as setBackground, but a null parent is allowed here and simply
				// skips the override check.
				if (parent != null && parent.getConfig().getBoolean("background-override", false) && !cfg.getBoolean("background-override", false)) { 
					btn.setBackgroundDrawable(null);
					set_bg = false;
				}
				if ("keep".equals(cfg.getString("background", ""))) set_bg = false;
				if (set_bg) {
					btn.setBackgroundDrawable(Utils.getBackground(btn.getContext(), cfg));
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static View makeTextView(Context context, GUIObject cfg, String name) {
		View view;
		try {
			// With no entry under the key, "Normal" is used, giving "textviewNormal".
			String tv = cfg.getString(name, null);
			if (tv == null) 
				tv = "Normal";
			Resources res = context.getResources();
			if (res instanceof ProxyResources) {
				if ((view = ((ProxyResources) res).makeTextView("textview" + tv, cfg.getStringArray("textview-flags"), context)) != null) {
					return view;
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback when ProxyResources is absent, returns null or throws.
		view = new TextView(context);
		return view;
	}
	
	public static void styleTextView(Context context, GUIObject cfg, String name, String dflt, TextView tv) {
		if (tv != null) {
			try {				
				// dflt is used when the key is missing. A null result means the TextView is left
				// unstyled.
				String nm = cfg.getString(name, dflt);			
				if (nm != null) {
					Resources res = context.getResources();
					if (res instanceof ProxyResources) {
						((ProxyResources) res).styleTextView("textview" + nm, cfg.getStringArray("textview-flags"), tv);
					}								
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getLabelString(Context context, GUIObject props) {
		int res_id;
		String translated;
		String name = props.getString("text", null);
		// Null or empty text is returned unchanged.
		if (name == null || name.length() == 0) return name;
		if (name.charAt(0) == '@') {
			try {
		        Resources res = context.getResources();
				if (res instanceof ProxyResources) {
					// For "@name", the ProxyResources translation is tried first, then the app's
					// string resource of that name.
					if ((translated = ((ProxyResources) res).getTranslationForName(name.substring(1))) != null) {
						return translated;
					}					
				}		        
				res_id = res.getIdentifier(name.substring(1), "string", context.getPackageName());
				if (res_id != 0) {
					return context.getString(res_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If both lookups fail, the whole string, '@' included, goes to
		// GlobalUtils.getTranslation, as plain text does.
		name = GlobalUtils.getTranslation(name);
		return name;
	}
	
	public static String getDescriptionString(Context context, GUIObject props) {
		int res_id;
		String translated;
		String name = props.getString("descr", null);
		// Resolved like getLabelString, but from the "descr" key.
		if (name == null || name.length() == 0) return name;
		if (name.charAt(0) == '@') {
			try {
		        Resources res = context.getResources();
		        if (res instanceof ProxyResources) {
		        	if ((translated = ((ProxyResources) res).getTranslationForName(name.substring(1))) != null) {
		        		return translated;
		        	}		        }		        
				res_id = res.getIdentifier(name.substring(1), "string", context.getPackageName());
				if (res_id != 0) {
					return context.getString(res_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		name = GlobalUtils.getTranslation(name);
		return name;
	}
	
	public static float getDimension(Context context, String name) {
		if (name == null || name.length() == 0) return 0;
		try {
	        Resources res = context.getResources();
			if (res instanceof ProxyResources) {
				// Without ProxyResources, or on an exception, the result is 0.
				return ((ProxyResources) res).stringToDimension(name);
			}	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static int getColor(Context context, String name, int dflt) {
		if (name == null || name.length() == 0) return dflt;
		try {
	        Resources res = context.getResources();
			if (res instanceof ProxyResources) {
				return ((ProxyResources) res).stringToColor(name, dflt);
			}	        
		} catch (Exception e) {
			e.printStackTrace();
			// An exception in the ProxyResources lookup returns dflt at once, without trying
			// Color.parseColor.
			return dflt;
		} 
		try {
			// Without ProxyResources, the name is parsed directly, such as "#FF0000". Parse
			// failures silently give dflt.
			return Color.parseColor(name);
		} catch (Exception e) {}
		return dflt;
	}
	
	public static ColorStateList getColorStateList(Context context, String name) {		
		if (name == null || name.length() == 0) return null;
		try {
	        Resources res = context.getResources();
			if (res instanceof ProxyResources) {
				// Returns null for empty names, for a context without ProxyResources and on
				// errors.
				return ((ProxyResources) res).stringToColorStateList(name);
			}	        
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}	
}
