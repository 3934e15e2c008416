/*
 * Builds and tracks the Android fragments, dialogs and widgets described by theme configuration
 * objects for one FragmentActivity, and works out cell-grid metrics from theme sizes and the
 * screen. The constructor registers default sizes with the ProxyResources, then derives the icon,
 * cell and grid-count fields used for layout. The make methods reuse an instance already mapped to
 * the same config object, or else create one from a class name or widget type, register it and
 * attach it. showDialog adds or re-shows the dialog fragment through the support FragmentManager.
 * Actions and property lookups climb from a source item through its GUI parents, then fall back to
 * the activity.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.dialog.WidgetDialog;
import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.android.widget.ButtonWidget;
import net.lanlelin.ui.theme.android.widget.GroupCellGrid;
import net.lanlelin.ui.theme.android.widget.GroupDisk;
import net.lanlelin.ui.theme.android.widget.GroupHorizontal;
import net.lanlelin.ui.theme.android.widget.GroupStack;
import net.lanlelin.ui.theme.android.widget.GroupVertical;
import net.lanlelin.ui.theme.android.widget.LabelWidget;
import net.lanlelin.ui.theme.android.widget.SeekerWidget;
import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IActivityCfg;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.ITopObjectCfg;
import net.lanlelin.ui.theme.model.IWidget;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public abstract class ActivityDialogManager implements IDialogManager {
	public final FragmentActivity activity;
	protected final IActivityCfg config;

	/**
	 * Keyed by config object identity, not equals, so configs that compare equal still get
	 * separate UI items; the make methods and onDialogAttach add entries and onUiItemDetach
	 * removes them.
	 */
	private final Map<GUIObject, IAndroidUiItem> uiItems;
	/**
	 * The engine registers a PropertyHelper under the prop namespace, so expressions it evaluates
	 * can read the activity's apps properties.
	 */
	private final JexlEngine parserEngine;
	private final JexlContext parserContext;

    public final int ICON_MARG;
    public final int ICON_SIZE;
    public final int CELL_SIZE;


    /**
     * The toast is reused between calls; showToast stacks messages that arrive within one second
     * of the previous show.
     */
    private Toast toast;
    private String toast_text;
    private long   toast_time;

    public final int DISPLAY_WIDTH;
    public final int DISPLAY_HEIGHT;

    /**
     * MAX counts how many whole cells fit in the usable area; CUT takes a 4.5-cell band off the
     * longer axis; CENTER takes the smaller of the two axes.
     */
    public final int HORZ_MAX_CELLS;
    public final int VERT_MAX_CELLS;
    public final int HORZ_CUT_CELLS;
    public final int VERT_CUT_CELLS;
    
    public final int CENTER_MAX_CELLS;
    public final int CENTER_CUT_CELLS;
	@SuppressWarnings("deprecation")
	public ActivityDialogManager(IAndroidUiActivity uiactivity) {
		activity = uiactivity.asActivity();
		config   = uiactivity.getConfig();
		uiItems  = new IdentityHashMap<GUIObject, IAndroidUiItem>();

		Map<String, Object> funcs = new TreeMap<String, Object>();
		funcs.put("prop", new PropertyHelper());
		parserEngine = new JexlEngine(null, null, funcs, new AndroidParserLogger());
		parserContext = new MapContext();
		
		// This cast requires the activity's getResources to return a ProxyResources, or the
		// constructor throws.
		ProxyResources  res   = (ProxyResources)activity.getResources();

        ProxyResources.VType tpDim = ProxyResources.VType.DIMENSION;
        // Each ThemeValue pairs a short key and a NetAppsSizes attribute with a default dimension
        // string, and these are handed to the proxy resources for the current theme.
        res.updateThemeValues(activity.getTheme(), 
        		res.new ThemeValue("szTS", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTS], tpDim, "11sp")
        	,	res.new ThemeValue("szTN", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTN], tpDim, "14sp")
        	,	res.new ThemeValue("szTM", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTM], tpDim, "16sp")
        	,	res.new ThemeValue("szTL", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTL], tpDim, "19sp")
            ,   res.new ThemeValue("szIp", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIp], tpDim, "12dp")
            ,   res.new ThemeValue("szIc", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIc], tpDim, "32dp")
        	,	res.new ThemeValue("szIs", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIs], tpDim, "48dp")
            ,   res.new ThemeValue("szIm", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIm], tpDim, "4dp")
            ,   res.new ThemeValue("szC" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szC] , tpDim, "28dp")
            ,   res.new ThemeValue("sz1" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz1] , tpDim, "56dp")
            ,   res.new ThemeValue("sz2" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz2] , tpDim, "112dp")
            ,   res.new ThemeValue("sz3" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz3] , tpDim, "168dp")
            ,   res.new ThemeValue("sz4" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz4] , tpDim, "224dp")
            ,   res.new ThemeValue("sz5" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz5] , tpDim, "280dp")
            ,   res.new ThemeValue("sz6" , R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz6] , tpDim, "336dp")
        );		

		{
			int dimp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics()));
			int resId = res.getIdentifier("status_bar_height","dimen", "android");
		    if (resId > 0) {
		    	dimp = res.getDimensionPixelSize(resId);
		    }			
		}
		
        // status bar height, 25dp if the system does not define it
        int dim = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics()));
        {
	        int resId = res.getIdentifier("status_bar_height","dimen", "android");
	        if (resId > 0) {
	        	dim = res.getDimensionPixelSize(resId);
	        }
        }
        
        // Icon margin and icon size come from the theme, falling back to 4dp and 48dp converted to
        // pixels.
        DisplayMetrics dm = res.getDisplayMetrics();
		
        TypedArray a = activity.obtainStyledAttributes(R.styleable.NetAppsSizes);
        ICON_MARG = a.getDimensionPixelSize(R.styleable.NetAppsSizes_szIm, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        ICON_SIZE = a.getDimensionPixelSize(R.styleable.NetAppsSizes_szIs, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm));
        // A cell is half an icon, rounded up, plus one margin; for example ICON_SIZE 96 and
        // ICON_MARG 8 give 97/2 + 8 = 48 + 8 = 56px.
        CELL_SIZE = (ICON_SIZE + 1) / 2 + ICON_MARG;
        a.recycle();
        

        // DISPLAY_WIDTH and DISPLAY_HEIGHT keep the raw display size before any adjustment; the
        // getters are deprecated, hence the suppressed warning.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width   = display.getWidth();
        DISPLAY_WIDTH = width;
        int height  = display.getHeight();
        DISPLAY_HEIGHT = height;
        
        // When the display reports less height than the metrics, the gap is taken off both metric
        // dimensions; for example metrics 1080x1920 with display height 1800 give a gap of 120,
        // height 1800 and width 960.
        if (DISPLAY_HEIGHT < dm.heightPixels) {
        	int void_size = (dm.heightPixels - DISPLAY_HEIGHT);
        	height = (dm.heightPixels - void_size);
        	width  = (dm.widthPixels  - void_size);
        }
        
        // The status bar height is removed so rows are counted only in the space below it.
        height  = height - dim;
        
        // With CELL_SIZE 56 the band is 252px; integer division then floors the counts, so a width
        // of 1080 gives 19 cells.
        int divider = (int)(4.5f * CELL_SIZE);
        HORZ_MAX_CELLS = width / CELL_SIZE;
        VERT_MAX_CELLS = height / CELL_SIZE;

        // Only a strictly wider area cuts columns; square and tall areas cut rows.
        if(width > height) {
        	HORZ_CUT_CELLS = (width - divider) / CELL_SIZE;
	        VERT_CUT_CELLS = VERT_MAX_CELLS;
        } else {
        	HORZ_CUT_CELLS = HORZ_MAX_CELLS;
        	VERT_CUT_CELLS = (height - divider) / CELL_SIZE;
        }

        CENTER_MAX_CELLS = Math.min(HORZ_MAX_CELLS, VERT_MAX_CELLS);
        CENTER_CUT_CELLS = Math.min(HORZ_CUT_CELLS, VERT_CUT_CELLS);
	}
	
	public Activity getActivity() {
		return activity;
	}
	public IAndroidUiActivity getUiActivity() {
		return (IAndroidUiActivity)activity;
	}
	
	public JexlEngine getParserEngine() {
		return parserEngine;
	}
	
	public JexlContext getParserContext() {
		return parserContext;
	}

	public boolean isDraggingDialog(IAndroidUiDialog dialog) {
		return false;
	}

	public void stopDraggingDialog() {
	}

	/**
	 * A new Event is always returned; for a null action no listener runs and nothing is refreshed.
	 * Every AppsEventListener from the source up through its parents receives the event, even
	 * after one cancels it. The activity sees it only when none has marked it cancelled or
	 * processed.
	 */
	public Event fireAction(Action action, IAndroidUiItem source) {
		Event event = new Event(action);
		if (action != null) {
			IAndroidUiItem uiItem = source;
			while (uiItem != null) {
				if (uiItem instanceof AppsEventListener) {
					((AppsEventListener)uiItem).onAppsEvent(event);
				}
				uiItem = uiItem.getGuiParent();
			}
			if ( (activity instanceof AppsEventListener) && !event.cancelled && !event.processed) {
				((AppsEventListener)activity).onAppsEvent(event);
			}
			// Every UI fragment is refreshed after dispatch so that it reflects whatever the
			// listeners changed.
			updateAll();
		}
		return event;
	}

	/**
	 * The first provider on the path from the source up to the activity that returns non-null
	 * wins; a null source goes straight to the activity.
	 */
	public IPropertyInfo resolveAppsProperty(String key, IAndroidUiItem source) {
		IAndroidUiItem uiItem = source;
		while (uiItem != null) {
			if ( (uiItem instanceof IPropertyProvider)) {
				IPropertyInfo pi = ((IPropertyProvider)uiItem).getAppsPropertyInfo(key);
				if (pi != null)
					return pi;
			}
			uiItem = uiItem.getGuiParent();
		}
		if ( (activity instanceof IPropertyProvider)) {
			IPropertyInfo pi = ((IPropertyProvider)activity).getAppsPropertyInfo(key);
			if (pi != null)
				return pi;
		}
		return null;
	}
	
	public int getCellSize() {
		return CELL_SIZE;
	}

	public int getIconSize() {
		return ICON_SIZE;
	}
	
	public int getIconMarg() {
		return ICON_MARG;
	}
	
	/**
	 * Gives a pixel width for a number of cells, optionally less one margin on each side; for
	 * example 3 cells of 56 with margin 8 give 168 or 152.
	 */
	public int calcWidgetSize(int cells, boolean incl_marg) {
		return incl_marg ? CELL_SIZE * cells : CELL_SIZE * cells - 2 * ICON_MARG;
	}

	public String getTranslation(String msg) {
		return GlobalUtils.getTranslation(msg);
	}
	
	public String getTranslationRaw(String msg) {
		return GlobalUtils.getTranslationRaw(msg);
	}

	/**
	 * Searches the activity config's objects, then each parent config's in turn, matching name or
	 * obj_name; the nearest level's first IFragmentCfg wins. A null or empty id gives null.
	 */
	public IFragmentCfg getFragmentConfig(String id) {
		if (id == null || id.length() == 0)
			return null;
		ITopObjectCfg parent_cfg = config;
		while (parent_cfg != null) {
			for (ITopObjectCfg obj : parent_cfg.objects) {
				if ( (id.equals(obj.name) || id.equals(obj.obj_name)) && (obj instanceof IFragmentCfg))
					return (IFragmentCfg)obj;
			}
			parent_cfg = parent_cfg.parent;
		}
		return null;
	}
	
	/**
	 * Uses the same nearest-first search as getFragmentConfig, but accepts only IDialogCfg
	 * objects.
	 */
	public IDialogCfg getDialogConfig(String id) {
		if (id == null || id.length() == 0)
			return null;
		ITopObjectCfg parent_cfg = config;
		while (parent_cfg != null) {
			for (ITopObjectCfg obj : parent_cfg.objects) {
				if ( (id.equals(obj.name) || id.equals(obj.obj_name)) && (obj instanceof IDialogCfg))
					return (IDialogCfg)obj;
			}
			parent_cfg = parent_cfg.parent;
		}
		return null;
	}

	/**
	 * Returns the cached instance for this config if there is one. Otherwise it loads clazz as
	 * given when a dot follows its first character, or else from the dialog package. A failure
	 * while loading or instantiating is printed and gives null.
	 */
	public IAndroidUiFragment makeFragment(IFragmentCfg cfg) {
		AndroidFragment inst = null;
		if (cfg != null) {
			inst = (AndroidFragment)this.uiItems.get(cfg);
			if (inst == null) {
				Class<?> cls = null;
				try {
					String type = cfg.type;
					if (cfg.clazz.indexOf('.') > 0)
						cls = Class.forName(cfg.clazz);
					else
						cls = Class.forName("net.lanlelin.ui.theme.android.dialog." + cfg.clazz);
					inst = (AndroidFragment)cls.newInstance();
					// Registered before preAttach runs, so the instance stays cached and is
					// returned even if preAttach throws.
					this.uiItems.put(cfg, inst);
					inst.preAttach(this, cfg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return inst;
	}	
	/**
	 * Works like makeFragment, except that an empty clazz yields a WidgetDialog.
	 */
	public IAndroidUiDialog makeDialog(IDialogCfg cfg) {
		AndroidDialog inst = null;
		if (cfg != null) {
			inst = (AndroidDialog)this.uiItems.get(cfg);
			if (inst == null) {
				Class<?> cls = null;
				try {
					String type = cfg.type;
					if (!TextUtils.isEmpty(cfg.clazz)) {
						if (cfg.clazz.indexOf('.') > 0)
							cls = Class.forName(cfg.clazz);
						else
							cls = Class.forName("net.lanlelin.ui.theme.android.dialog." + cfg.clazz);
						inst = (AndroidDialog)cls.newInstance();
					} else {
						inst = new WidgetDialog();
					}
					this.uiItems.put(cfg, inst);
					inst.preAttach(this, cfg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return inst;
	}
	/**
	 * Re-runs preAttach when the dialog has no UI activity. A dialog that is not visible is added
	 * under cfg.name the first time, or else shown again. commitAllowingStateLoss lets this run
	 * even after the activity state is saved. A dialog that is already visible gets showDialog
	 * called on it instead.
	 */
	public IAndroidUiDialog showDialog(IDialogCfg cfg) {
		AndroidDialog dlg = null;
		if (cfg != null) {
			dlg = (AndroidDialog)makeDialog(cfg);
			if (dlg != null) {
				if (dlg.getUiActivity() == null)
					dlg.preAttach(this, dlg.getConfig());
				if (!dlg.isVisible()) {
					try {
						FragmentManager fmgr = activity.getSupportFragmentManager();
						if (!dlg.isUiAdded()) {
							fmgr.beginTransaction().add(dlg.asFragment(), cfg.name).commitAllowingStateLoss();
							// Marking it added makes later calls show the fragment rather than add
							// it a second time.
							dlg.setUiAdded(true);
						} else
							fmgr.beginTransaction().show(dlg.asFragment()).commitAllowingStateLoss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					dlg.showDialog();
				}
			}
		}
		return dlg;
	}
	/**
	 * Instances are cached per config like the other make methods. Without clazz, the widget type
	 * picks a built-in class, and label and menuitem both give LabelWidget. An unknown type
	 * throws; that and any other Throwable is printed and gives null.
	 */
	public AndroidWidget makeWidget(IAndroidUiParent parent, IWidget cfg) {
		AndroidWidget inst = null;
		if (cfg != null) {
			inst = (AndroidWidget)this.uiItems.get(cfg);
			if (inst == null) {
				Class<?> cls = null;
				try {
					String type = cfg.type;
					if (!TextUtils.isEmpty(cfg.clazz)) {
						if (cfg.clazz.indexOf('.') > 0)
							cls = Class.forName(cfg.clazz);
						else
							cls = Class.forName("net.lanlelin.ui.theme.android.widget." + cfg.clazz);
						inst = (AndroidWidget)cls.newInstance();
					} else if ("button".equals(type)) {
						inst = new ButtonWidget();
					} else if ("label".equals(type)) {
						inst = new LabelWidget();
					} else if ("menuitem".equals(type)) {
						inst = new LabelWidget();
					} else if ("horizontal".equals(type)) {
						inst = new GroupHorizontal();
					} else if ("vertical".equals(type)) {
						inst = new GroupVertical();
					} else if ("disk".equals(type)) {
						inst = new GroupDisk();
					} else if ("cells".equals(type)) {
						inst = new GroupCellGrid();
					} else if ("stack".equals(type)) {
						inst = new GroupStack();
					} else if ("seeker".equals(type)) {
						inst = new SeekerWidget();
					} else {
						throw new IllegalStateException("Unknown class for widget of type: " + type);
					}
					this.uiItems.put(cfg, inst);
					// The widget is connected to its parent and this manager only after it has
					// been registered.
					AndroidWidget.initialize(inst, parent, this, cfg);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return inst;
	}
	public IAndroidUiItem getUiItemOf(GUIObject cfg) {
		return cfg != null ? this.uiItems.get(cfg) : null;
	}


	/**
	 * Returns the first match in the map's iteration order, which IdentityHashMap leaves
	 * unspecified, so when names repeat any one of the matching items may be returned.
	 */
	public IAndroidUiItem getUiItemOf(String itemID) {
		if (itemID == null || itemID.length() == 0)
			return null;
		// names are interned, so identity comparison is enough
		final String s = itemID.intern();
		Iterator<Map.Entry<GUIObject, IAndroidUiItem>> itr = uiItems.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<GUIObject, IAndroidUiItem> e = itr.next();
			if (e.getKey().name == s)
				return e.getValue();
		}
		return null;
	}

	/**
	 * Reports true only when the item has a fragment and Fragment.isVisible is true; an
	 * unregistered config gives false.
	 */
	public final boolean isDialogShown(IDialogCfg cfg) {
		if (cfg != null) {
			IAndroidUiItem item = this.uiItems.get(cfg);
			if (item != null) {
				IAndroidUiFragment fragment = item.getGuiFragment();
				return fragment != null ? fragment.asFragment().isVisible() : false;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing when the config has no registered item or the item has no fragment.
	 */
	public final void closeDialog(IDialogCfg cfg) {
		if (cfg != null) {
			IAndroidUiItem item = this.uiItems.get(cfg);
			if (item != null) {
				IAndroidUiFragment fragment = item.getGuiFragment();
				if (fragment != null)
					fragment.close();
			}
		}
	}
	
	/**
	 * Refreshes each IAndroidUiFragment the support manager currently holds; a null list from
	 * getFragments is skipped.
	 */
	public void updateAll() {
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		if (list != null) {
			for (Fragment fragment : list) {
				if (fragment instanceof IAndroidUiFragment)
					((IAndroidUiFragment)fragment).update();
			}
		}
	}

	public void onActivityStart() {
	}
	/**
	 * Cancels and drops the toast, so the next showToast builds a fresh one.
	 */
	public void onActivityStop() {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}
	}
	/**
	 * Registers a dialog that reaches attach on its own, without replacing an entry already mapped
	 * to that config.
	 */
	public void onDialogAttach(IAndroidUiDialog dialog) {
		if (!uiItems.containsKey(dialog.getConfig()))
			uiItems.put(dialog.getConfig(), dialog);
	}
	public void onDialogStart(IAndroidUiDialog dialog) {
	}
	public void onDialogStop(IAndroidUiDialog dialog) {
	}
	/**
	 * Removal is by config identity, so the next make call for that config builds a new instance.
	 */
	public void onUiItemDetach(IAndroidUiItem item) {
		uiItems.remove(item.getConfig());
	}

	/**
	 * Within one second of the last show, the new text goes above the text still shown; for
	 * example "B" 400ms after "A" shows "B\nA". Otherwise the new text replaces the old.
	 */
	public void showToast(final String text) {
		if (this.toast != null) {
			long tm = AnimationUtils.currentAnimationTimeMillis();
			if (tm - toast_time < 1000L) // если еще не спроятался тост показываем несколько строк в нем
				toast_text = text + '\n' + toast_text;
			else
				toast_text = text;
			this.toast.setText(toast_text);
		} else {
			this.toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast_text = text;
		}
		this.toast.show();
		// The one-second window of the next call is measured from this moment, taken after show.
		toast_time = AnimationUtils.currentAnimationTimeMillis();
	}
	
	/**
	 * Reached from expressions through the prop namespace; lookups pass no source item, so only
	 * the activity is asked.
	 */
	public class PropertyHelper {
		private PropertyHelper() {
		}
		
		public Object get(String key) {
			IPropertyInfo pi = resolveAppsProperty(key, null);
			return pi != null ? pi.getValue() : null;
		}
		
		public void set(String key, Object val) {
		}
		
		public boolean has(String key) {
			IPropertyInfo pi = resolveAppsProperty(key, null);
			return pi != null;
		}
	}
	

}
