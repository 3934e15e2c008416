/*
 * Base class for the app's configurable floating dialogs, built on a support DialogFragment.
 * Before onCreate runs, preAttach or onAttach must supply the dialog manager and config. onCreate
 * then turns the config's location and type into gravity, size and animation, onCreateDialog sets
 * the window flags, and onStart writes all of these into the window attributes. Lifecycle
 * callbacks are forwarded to the dialog manager and to the root widget it builds from the config.
 * Offsets set by moves, or computed in onGlobalLayout for anchored dialogs, are pushed into the
 * window by updateToPosition.
 */
package net.lanlelin.ui.theme.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyvevo.books.Log;
import com.cyvevo.books.R;

import java.util.List;

import net.lanlelin.ui.theme.android.ActivityDialogManager;
import net.lanlelin.ui.theme.android.IAndroidUiActivity;
import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.IAndroidUiWidget;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.DropDirection;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;
import net.lanlelin.ui.theme.model.Location;

public abstract class AndroidDialog
	extends DialogFragment
	implements IAndroidUiDialog, AppsEventListener, ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Derived from location in onCreate; getGravity reports 0 instead whenever an anchor is set.
	 */
	protected int gravity = Gravity.NO_GRAVITY;
	/**
	 * Set together with anchor_rect by setAnchor; when both are non-null, onGlobalLayout places
	 * the window and the dialog is marked not to be restored.
	 */
	protected DropDirection anchor_mode;
	protected Rect anchor_rect;
	
	/**
	 * These three come from preAttach, or from lookups in onAttach when the fragment is recreated
	 * without it.
	 */
	private IAndroidUiActivity ui_act;
	private IDialogManager dmgr;
	private IDialogCfg cfg;
	/**
	 * Exists between onCreateDialog and onDestroyView, so code that runs outside that span checks
	 * it for null.
	 */
	private MyDialog dialog;
	private FrameLayout wrapper_view;
	/**
	 * The inflated layout, or the wrapper itself when res_id is 0.
	 */
	private View content_view;
	/**
	 * Cleared in onStart and set by keepStateOnStop.
	 */
	protected boolean keep_state_on_stop;
	
	private int res_id;
	protected int desired_width = LayoutParams.WRAP_CONTENT;
	protected int desired_height = LayoutParams.WRAP_CONTENT;
	/**
	 * Window x/y offsets, applied in onStart and updateToPosition.
	 */
	private int x_offs, y_offs;
	private boolean is_movable;
	private boolean is_added;
	protected Location location;
	protected int animation = R.style.AppearAnimationStyle;
	private boolean auto_close_on_touch_outside;
	/**
	 * Static scratch objects shared by every instance; temp_rect receives child rects in
	 * getWidgetAt.
	 */
	protected static int[] view_loc = new int[2];
	protected static Rect temp_rect = new Rect();
	/**
	 * Created lazily by setContentView and shared by all instances to tint the wrapper while
	 * dragging.
	 */
	private static Paint dragPaint;

	
	
	/**
	 * Reset to false whenever the dialog is created or its view destroyed.
	 */
	private boolean is_hidden;
	
	protected AndroidDialog(int res_id) {
		this.res_id = res_id;
		// No frame and theme 0, so only the wrapper view and its configured background are drawn.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	/**
	 * No layout: the wrapper frame is the content view.
	 */
	protected AndroidDialog() {
		this(0);
	}
	
	//////////////////////////////// ITEM //////////////////////////////////

	@Override
	public IAndroidUiActivity getUiActivity() {
		return ui_act;
	}	
	
	
	//////////////////////////////// IDIALOG //////////////////////////////////
	

	@Override
	public final DialogFragment asFragment() {
		return this;
	}
	
	
	@Override
	public final IDialogManager getDlgMgr() {
		return dmgr;
	}
	
	
	@Override
	public IDialogCfg getConfig() {
		return cfg;
	}
	
	
	@Override
	public final View getContentView() {
		return content_view;
	}


	public final FrameLayout getWrapperView() {
		return wrapper_view;
	}

	
	/**
	 * Must run before the fragment attaches; onAttach then skips looking the config up by tag.
	 */
	public void preAttach(IDialogManager dmgr, IDialogCfg cfg) {
		this.ui_act = dmgr.getUiActivity();
		this.dmgr = dmgr;
		this.cfg = cfg;
	}
	

	@Override
	public boolean isUiAdded() {
		return is_added;
	}


	@Override
	public void setUiAdded(boolean on) {
		is_added = on;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When preAttach was not called, the activity must implement IAndroidUiActivity or the
		// cast throws, and the config is found by the fragment tag.
		if (ui_act == null) {
			ui_act = (IAndroidUiActivity)activity;
			dmgr = ui_act.getDlgMgr();
			cfg = dmgr.getDialogConfig(getTag());
		}
		is_added = true;
		dmgr.onDialogAttach(this);
	}


	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (saved != null) {
			// A dialog saved as not restorable closes itself at once; otherwise a missing config
			// is looked up by the saved name.
			if (saved.getBoolean("do-not-restore")) {
				close();
			}
			else if (cfg == null) {
				String cfg_name = saved.getString("config-name");
				cfg = dmgr.getDialogConfig(cfg_name);
			}
		}
		if (cfg != null) {
			is_movable = cfg.movable;
			if ("on-touch-outside".equals(cfg.auto_close)) {
				auto_close_on_touch_outside = true;
			}
			// An AUTO location with an anchor-dialog inherits that dialog's configured location,
			// if the other config has one.
			Location loc = Location.valueOfString(getConfig().getString("location", "auto"));
			if (loc == Location.AUTO && getConfig().hasOther("anchor-dialog")) {
				GUIObject acfg = getDlgMgr().getDialogConfig(getConfig().getString("anchor-dialog", null));
				if (acfg != null && acfg.hasOther("location")) {
					loc = Location.valueOfString(acfg.getString("location", "auto"));
				}
			}
			location = loc;
			// Toolbars hug a screen edge. Example: TOP, landscape and shrinkable gives
			// TOP|CENTER_HORIZONTAL with width HORZ_CUT_CELLS times the cell size, while portrait
			// gives FILL_HORIZONTAL with MATCH_PARENT.
			if ("toolbar".equals(cfg.type)) {
				boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				boolean shrinkable = cfg.shrinkable;
				// This local shadows the field; it stays null for other managers, and shrinkable
				// is then forced false so the cell-size branches are not taken.
				ActivityDialogManager dmgr = null;
				if (getDlgMgr() instanceof ActivityDialogManager) {
					dmgr = (ActivityDialogManager)getDlgMgr();
				}
				else {
					shrinkable = false;
				}
				switch (location) {
				case TOP:
					boolean shrinked = !shrinkable ? false : landscape;
					gravity = Gravity.TOP | (!shrinked ? Gravity.FILL_HORIZONTAL : Gravity.CENTER_HORIZONTAL);
					desired_width = shrinked ? dmgr.HORZ_CUT_CELLS * dmgr.getCellSize() : LayoutParams.MATCH_PARENT;
					desired_height = LayoutParams.WRAP_CONTENT; 
					break;
				case BOTTOM:
					shrinked = !shrinkable ? false : landscape;
					gravity = Gravity.BOTTOM | (!shrinked ? Gravity.FILL_HORIZONTAL : Gravity.CENTER_HORIZONTAL);
					desired_width = shrinked ? dmgr.HORZ_CUT_CELLS * dmgr.getCellSize() : LayoutParams.MATCH_PARENT;
					desired_height = LayoutParams.WRAP_CONTENT; 
					break;
				case RIGHT:
					// Side toolbars shrink in portrait instead, since their long axis is vertical.
					shrinked = !shrinkable ? false : !landscape;
					gravity = Gravity.RIGHT | (!shrinked ? Gravity.FILL_VERTICAL : Gravity.CENTER_VERTICAL);
					desired_width = LayoutParams.WRAP_CONTENT; 
					desired_height = shrinked ? dmgr.VERT_CUT_CELLS * dmgr.getCellSize() : LayoutParams.MATCH_PARENT;
					break;
				case LEFT:
					shrinked = !shrinkable ? false : !landscape;
					gravity = Gravity.LEFT | (!shrinked ? Gravity.FILL_VERTICAL : Gravity.CENTER_VERTICAL);
					desired_width = LayoutParams.WRAP_CONTENT; 
					desired_height = shrinked ? dmgr.VERT_CUT_CELLS * dmgr.getCellSize() : LayoutParams.MATCH_PARENT;
					break;
				// CENTER and AUTO toolbars get a square of CENTER_CUT_CELLS cells, or keep the
				// wrap sizes without an ActivityDialogManager.
				default:
					gravity = Gravity.CENTER;
					desired_width = dmgr == null ? desired_width : dmgr.CENTER_CUT_CELLS * dmgr.getCellSize();
					desired_height = dmgr == null ? desired_height : dmgr.CENTER_CUT_CELLS * dmgr.getCellSize();
					break;
				}
			}
			else {
				// AUTO leaves NO_GRAVITY (0), which updateToPosition later turns into TOP|LEFT
				// with absolute offsets.
				switch(location) {
					case CENTER: gravity = Gravity.CENTER; break;
					case TOP:    gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
					case LEFT:   gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; break;
					case RIGHT:  gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; break;
					case BOTTOM: gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
					default: break;
				}
			}

			// Edge locations slide in from that edge; all others keep AppearAnimationStyle.
			switch(location) {
				case TOP:    animation = R.style.TopToDownAnimationStyle; break;
				case LEFT:   animation = R.style.LeftToRightAnimationStyle; break;
				case RIGHT:  animation = R.style.RightToLeftAnimationStyle; break;
				case BOTTOM: animation = R.style.DownToTopAnimationStyle; break;
				default: break;
			}
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		// Only a config still registered under its name, on an unanchored dialog, is saved by
		// name; an empty name saves nothing. Everything else gets do-not-restore, because the
		// anchor rect is not saved.
		if (cfg != null && dmgr.getDialogConfig(cfg.name) == cfg && (anchor_mode == null || anchor_rect == null)) {
			if (cfg.name != null && cfg.name.length() > 0)
				saved.putString("config-name", cfg.name);
		}
		else
			saved.putBoolean("do-not-restore", true);
	}
	
	
	@Override
	public void onDetach() {
		// The widget is detached and unregistered before the dialog itself and before the fragment
		// detaches.
		IAndroidUiWidget widget = getWidget();
		if (widget != null) {
			widget.onDetach();  // on onDetach() its getter methods are still exist
			dmgr.onUiItemDetach(widget);
		}
		dmgr.onUiItemDetach(this);
		super.onDetach();
		is_added = false;
		// Cleared so the next onAttach looks the activity, manager and config up again.
		ui_act = null;
	}

	
	@Override
	public void onStart() {
		keep_state_on_stop = false;
		android.view.WindowManager.LayoutParams awlp = getActivity().getWindow().getAttributes();
		android.view.WindowManager.LayoutParams dwlp = dialog.getWindow().getAttributes();
		// Only the fullscreen flags are copied from the activity window, so the dialog matches its
		// status-bar mode.
		dwlp.flags |= (awlp.flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
		dwlp.windowAnimations = getAnimationStyle();
		dwlp.width = getDesiredWidth();
		dwlp.height = getDesiredHeight();
		int gr = getGravity();
		dwlp.x = x_offs;
		dwlp.y = y_offs;
		dwlp.gravity = gr;
		dialog.getWindow().setAttributes(dwlp);
		// Removed again in onStop; while registered, onGlobalLayout re-places anchored dialogs on
		// each layout change.
		getContentView().getViewTreeObserver().addOnGlobalLayoutListener(AndroidDialog.this);
		
		// The dialog is shown here, after its attributes have been set.
		super.onStart();
		dmgr.onDialogStart(this);
		IAndroidUiItem widget = getWidget();
		if (widget != null)
			widget.onStart();
		update();
		// Assumes cfg is non-null at this point, unlike onCreate.
		if (cfg.on_start != null)
			dmgr.fireAction(cfg.on_start, this);
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}


	@Override
	public boolean interceptBackPressed() {
		return false;
	}


	@Override
	public void onStop() {
		// The on_stop action fires before the widget stops.
		if (cfg.on_stop != null)
			dmgr.fireAction(cfg.on_stop, this);
		IAndroidUiItem widget = getWidget();
		if (widget != null)
			widget.onStop(); // on onStop() its getter methods are still exist
		unregisterGlobalLayoutListener();
		dmgr.onDialogStop(this);
		super.onStop();
	}
	
	
	@Override
	public void close() {
		// dismissAllowingStateLoss also works after state is saved, as in the restore path of
		// onCreate.
		if (isAdded())
			dismissAllowingStateLoss();
	}
	
	
	public final boolean isDialogHidden() {
		return is_hidden;
	}
	
	
	public void hideDialog() {
		Dialog dlg = getDialog();
		// The is_hidden guard turns a repeated hide into a no-op; the fragment stays added.
		if (dlg != null && !is_hidden) {
			dlg.hide();
			is_hidden = true;
		}
	}
	
	
	public final void showDialog() {
		Dialog dlg = getDialog();
		if (dlg != null) {
			dlg.show();
			is_hidden = false;
		}
	}
	

	public boolean keepStateOnStop() {
		// Always reports success.
		keep_state_on_stop = true;
		return true;
	}
	
	
	@Override
	public final void moveByOffset(int x, int y) {
		// Relative to the current offsets: offsets (10,20) moved by (5,-5) become (15,15). Ignored
		// unless the config made the dialog movable.
		if (isMovable())
			updateToPosition(x_offs + x, y_offs + y);
	}
	
	
	@Override
	public final void moveToPosition(int x, int y) {
		if (isMovable())
			updateToPosition(x, y);
	}

	
	@Override
	public final void onStartDragging() {
		// Redraws so dispatchDraw adds or drops the drag tint.
		if (wrapper_view instanceof NoDragFrameLayout)
			wrapper_view.invalidate();
	}
	
	
	@Override
	public final void onStopDragging() {
		if (wrapper_view instanceof NoDragFrameLayout)
			wrapper_view.invalidate();
	}
	
	
	//////////////////////////////// ITEM //////////////////////////////////
	
	
	@Override
	public List<LayoutMode> getLayoutModes() {
		return Utils.ALLOWED_NONE_MODES;
	}

	
	public int getDesiredWidth() {
		return desired_width;
	}
	
	
	public int getDesiredHeight() {
		return desired_height;
	}


	@Override
	public boolean isMovable() {
		return is_movable;
	}
	
	
	public int getAnimationStyle() {
		return animation;
	}

	
	@Override
	public boolean isDraggableAt(int x, int y) {
		return isMovable();
	}
	
	
	@Override
	public IWidget getWidgetAt(int x, int y) {
		IWidget widget = null;
		View v = getWrapperView();
		// The wrapper is tested against its own bounds, but children are tested against global
		// visible rects. The first layout item whose view contains the point wins; otherwise the
		// root widget is returned.
		if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
			return widget;
		IWidget root = getConfig().widget;
		if (root instanceof ILayoutWidget) {
			List<ILayoutWidget.Item> items = ((ILayoutWidget)root).items;
			for (ILayoutWidget.Item item : items) {
				widget = item.takeWidget();
				IAndroidUiItem rw = getDlgMgr().getUiItemOf(widget);
				View child = rw.getContentView();
				if (child != null && child.getGlobalVisibleRect(temp_rect) && temp_rect.contains(x, y))
					return widget;
			}
		}
		return getConfig().widget;
	}
	
	
	@Override
	public int getGravity() {
		// Anchored dialogs use gravity 0 so their x/y are absolute screen positions.
		return anchor_mode == null || anchor_rect == null ? gravity : 0;
	}
	
	
	@Override
	public Location getLocation() {
		return location;
	}
	
	
	@Override
	public void update() {
		IAndroidUiItem widget = getWidget();
		if (widget != null)
			widget.update();
	}
	
	
	@Override
	public void setEditMode(boolean on) {
		IAndroidUiItem widget = getWidget();
		if (widget != null)
			widget.setEditMode(on);			
	}
	
	
	@Override
	public List<LayoutMode> getPresentationModes() {
		return Utils.ALLOWED_NONE_MODES;
	}
	
	
	@Override
	public IAndroidUiFragment getGuiFragment() {
		return this;
	}
	
	
	@Override
	public final IAndroidUiParent getGuiParent() {
		return null;
	}
	

	//////////////////////////////////// METHODS ///////////////////////////////////////
	

	protected IAndroidUiWidget getWidget() {
		// Looks up the UI item built for the config's root widget; null until it exists.
		return (IAndroidUiWidget)getDlgMgr().getUiItemOf(getConfig().widget);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle saved) {
		// Runs after onCreate, so cfg and auto_close_on_touch_outside are already set.
		dialog = new MyDialog();
		is_hidden = false;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		// setFlags changes only the bits in this mask. NOT_TOUCH_MODAL is always set,
		// WATCH_OUTSIDE_TOUCH only with auto close, and DIM_BEHIND is cleared.
		int mask = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		int flags = 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if (auto_close_on_touch_outside)
			flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		boolean focusable = cfg.focusable || "visible".equals(cfg.soft_keyboard);
		if (focusable)
			flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// the focusable flag is set again in MyDialog.show()
		window.setFlags(mask, flags);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		String soft_prop = cfg.soft_keyboard;
		// ADJUST_RESIZE is always set; "hidden", "visible" or "unchanged" adds that keyboard
		// state, and other values add none.
		int soft_input = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		if ("hidden".equals(soft_prop))
			soft_input |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		else if ("visible".equals(soft_prop))
			soft_input |= WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		else if ("unchanged".equals(soft_prop))
			soft_input |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
		window.setSoftInputMode(soft_input);
		// A drawable with a null bitmap draws nothing, so the window itself shows no background.
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
		dialog.setCanceledOnTouchOutside(true);
		if (saved != null && saved.getBoolean("do-not-restore"))
			close();
		return dialog;
	}
	
	
	@Override
	public void onDestroyView() {
		IAndroidUiWidget widget = getWidget();
		if (widget != null)
			widget.onDestroyView();
		// Detaches the widget and content views from the wrapper and drops references to them, so
		// a new view can be built later.
		wrapper_view.removeAllViews();
		wrapper_view = null;
		content_view = null;
		dialog = null;
		is_hidden = false;
		super.onDestroyView();
	}
	
	
	@Override
	public void onDestroy() {
		IAndroidUiWidget widget = getWidget();
		if (widget != null)
			widget.onDestroy();
		super.onDestroy();
		is_added = false;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// With no layout resource, the wrapper frame serves as the content.
		return res_id == 0 ? setContentView(inflater.getContext()) :
			setContentView(inflater.inflate(res_id, null, false));
	}


	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		if (getConfig().widget != null) {
			// The root widget's view is added to the wrapper, next to any inflated content.
			IAndroidUiItem widget = getDlgMgr().makeWidget(this, getConfig().widget);
			if (widget != null)
				getWrapperView().addView(widget.getContentView());
			update();
		}
		if (!getConfig().getBoolean("close", true)) {
		}
	}


	//////////////////////////////////// PRIVATE ///////////////////////////////////////


	
	private void updateToPosition(int x, int y) {
		// Offsets are stored even without a dialog, so onStart applies them later.
		x_offs = x;
		y_offs = y;
		if (dialog != null) {
			android.view.WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
			wlp.x = x_offs;
			wlp.y = y_offs;
			// Gravity 0 (anchored, or NO_GRAVITY) is switched to TOP|LEFT in screen coordinates,
			// so x/y count from the screen's top-left corner.
			if (wlp.gravity == 0) {
				wlp.gravity = Gravity.TOP | Gravity.LEFT;
				wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			}
			dialog.getWindow().setAttributes(wlp);
		}
	}
	
	
	/**
	 * Wraps the inflated content in a new drag frame; the configured background goes on the
	 * content, not the wrapper.
	 */
	protected final FrameLayout setContentView(View content_view) {
		if (dragPaint == null) {
			dragPaint = new Paint();
			dragPaint.setColor(0x80009fe3);
		}
		this.content_view = content_view;
		this.wrapper_view = new NoDragFrameLayout(content_view);
		setBackground(content_view);
		return wrapper_view;
	}
	
	
	protected final FrameLayout setContentView(Context c) {
		if (dragPaint == null) {
			dragPaint = new Paint();
			dragPaint.setColor(0x80009fe3);
		}
		this.wrapper_view = new NoDragFrameLayout(c);
		this.content_view = wrapper_view;
		setBackground(content_view);
		return wrapper_view;
	}
	
	
	protected final void setBackground(View view, GUIObject cfg) {
		// "keep" leaves the view's own background; any other value, including absent, applies the
		// configured one.
		if (!"keep".equals(cfg.getString("background", "")) && view != null)
			view.setBackgroundDrawable(Utils.getBackground(getActivity(), cfg));
	}
	
	
	protected final void setBackground(View view) {
		setBackground(view, getConfig());
	}
	
	
	@Override
	public void setAnchor(DropDirection dir, View anchor) {
		if (dir != null && anchor != null) {
			anchor_mode = dir;
			int[] loc = new int[] {0, 0};
			// The rect is captured once from the anchor's screen position: an anchor at (100,200)
			// sized 50x30 gives (100,200,150,230). Later moves of the anchor are not followed.
			anchor.getLocationOnScreen(loc);
			int l = loc[0];
			int t = loc[1];
			int r = l + anchor.getWidth();
			int b = t + anchor.getHeight();
			anchor_rect = new Rect(l, t, r, b);
		}
		else {
			anchor_mode = null; 
			anchor_rect = null;
		}
	}
	
	
	class MyDialog extends Dialog {

		public MyDialog() {
			// Needs ui_act, so it can only be built after attach, as onCreateDialog does.
			super(ui_act.asActivity());
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			boolean result = false;
			try {
				// With auto close, an outside touch closes the dialog. Otherwise the manager sees
				// the event first, then normal dispatch. Exceptions are logged and the event
				// counts as consumed.
				if (auto_close_on_touch_outside && (ev.getAction() &  MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE)
					close();
				else {
					IDialogManager dmgr = getDlgMgr();
					result = dmgr != null && dmgr.onTouch(AndroidDialog.this, ev);
					if (!result)
						result = super.dispatchTouchEvent(ev);
				}
			}
			catch (Exception e) {
				Log.e("dialogs", e, "Error in dispatchTouchEvent");
				result = true;
			}
			return result;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			IDialogManager dmgr = getDlgMgr();
			// The manager gets the key first; normal dispatch runs only when it declines.
			return dmgr != null && dmgr.onKey(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
		}

		@Override
		public void onBackPressed() {
			// Subclasses can override interceptBackPressed to stop the default cancel.
			if (!interceptBackPressed())
				super.onBackPressed();
		}

		/**
		 * A focusable dialog is created not focusable, so it takes no focus before it shows; the
		 * flag is cleared once it is shown.
		 */
		@Override
		public void show() {
			super.show();
			if (cfg != null && (cfg.focusable || "visible".equals(cfg.soft_keyboard)))
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}


	/**
	 * The wrapper frame of the content; it is tinted with the drag paint while the dialog is being
	 * dragged.
	 */
	class NoDragFrameLayout extends FrameLayout {

		public NoDragFrameLayout(Context c) {
			super(c);
			setWillNotDraw(false);
		}

		public NoDragFrameLayout(View content) {
			this(content.getContext());
			addView(content);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			IDialogManager dmgr = getDlgMgr();
			// Tints the whole frame while the manager reports this dialog as being dragged.
			if (dmgr != null && dmgr.isDraggingDialog(AndroidDialog.this))
				canvas.drawRect(0, 0, getWidth(), getHeight(), dragPaint);
		}
	}


	@Override
	public void onAppsEvent(Event event) {
	}


	/**
	 * Places an anchored dialog next to its anchor rect, on the side anchor_mode gives, kept
	 * inside the screen; unanchored dialogs keep their gravity and offsets.
	 */
	@Override
	public void onGlobalLayout() {
		// Example: anchor (100,200,150,230) and wrapper 80x40 with DROP_TO_DOWN give x=125-40=85
		// and y=230, then clamped to the screen. Other directions stay centered on the anchor.
		View v = getWrapperView();
		if (anchor_mode == null || anchor_rect == null || v == null || dialog == null)
			return;
		int w = v.getWidth(), h = v.getHeight();
		android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
		int x = anchor_rect.centerX() - w / 2;
		int y = anchor_rect.centerY() - h / 2;
		switch (anchor_mode) {
			case DROP_TO_DOWN:  y = anchor_rect.bottom; break;
			case DROP_TO_UP:    y = anchor_rect.top - h; break;
			case DROP_TO_RIGHT: x = anchor_rect.right; break;
			case DROP_TO_LEFT:  x = anchor_rect.left - w; break;
			default: break;
		}
		x = Math.max(0, Math.min(x, dm.widthPixels - w));
		y = Math.max(0, Math.min(y, dm.heightPixels - h));
		// Attributes are set only when the position changes, so layout passes do not keep
		// re-applying them.
		if (x != x_offs || y != y_offs)
			updateToPosition(x, y);
	}


	protected void unregisterGlobalLayoutListener() {
		// Safe to call before a view exists; nothing happens then.
		View v = getContentView();
		if (v != null)
			v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
}
