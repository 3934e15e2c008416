/*
 * Manages the reader's floating theme dialogs on top of the base activity dialog manager. It
 * tracks started dialogs in a bounded queue that onDialogStart and onDialogStop keep current. It
 * opens and closes dialogs by id, and its bulk close applies per-dialog exceptions chosen by a
 * close-reason bit mask. It turns touch events into dialog dragging and a delayed long-click
 * message, sharing the press and drag fields between the touch phases. It also resolves themed
 * drawables, text view styles, labels, dimensions and colors through ProxyResources when the
 * activity's resources are of that type, and uses plain platform fallbacks otherwise.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderMode;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.Document;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import net.lanlelin.ui.theme.android.ActivityDialogManager;
import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.control.ShowDialogAction;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;

/**
 * Final subclass; the activity given to the constructor must be a ReaderActivity, because the
 * constructor casts it.
 */
public final class DialogManager extends ActivityDialogManager {

	/**
	 * Ids passed to getDialogConfig to look up a dialog config. closeAll compares several of them
	 * against a config's name to give that dialog its own close rule.
	 */
	public static final String	PAGE_ANIMATION_STATE_ID		= "page_animation_fragment";
	public static final String	MENU_DRAWER_STATE_ID		= "menu_drawer_fragment";
	public static final String	TOC_DRAWER_STATE_ID			= "toc_drawer_fragment";
	public static final String	SCALING_STATE_ID			= "scaling_state_fragment";
	public static final String	DRAG_AREA_STATE_ID			= "drag_area_fragment";
	public static final String	DRAG_SHADOW_DIALOG_ID		= "drag_shadow_dialog";
	public static final String	DEL_BOOKMARK_CONFIRM_ID		= "del_bookmark_confirmation_dialog";
	public static final String	EDIT_UI_DIALOG_ID			= "edit_ui_dialog";
	public static final String	GECTURE_ADD_DIALOG_ID		= "gesture_dialog";
	public static final String	SEARCH_DIALOG_ID			= "search_dialog";
	public static final String	SEARCH_MORE_DIALOG_ID		= "search_more_dialog";
	public static final String	TRANSLATE_DIALOG_ID			= "translate_dialog";
	public static final String	CONTEXT_DIALOG_ID			= "context_dialog";
	public static final String	CROP_EDITOR_DIALOG_ID		= "crop_editor";
	public static final String	SCREENSHOT_DIALOG_ID		= "screenshot_dialog";
	public static final String	SELECT_FONT_DIALOG_ID		= "select_font_dialog";
	public static final String	EDIT_BOOKMARK_DIALOG_ID		= "edit_bookmark_dialog";
	public static final String	EDIT_BOOKMARK_NOTE_DIALOG_ID= "edit_bookmark_note_dialog";
	public static final String	EDIT_BOOKMARK_COLOR_DIALOG_ID="edit_bookmark_color_dialog";
	public static final String	EDIT_BOOKMARK_ICON_DIALOG_ID= "edit_bookmark_icon_dialog";
	

	/**
	 * Drag action codes passed to handleDragEvent; the touch handling below sends only ACTION_DROP
	 * and ACTION_DRAG_ENDED.
	 */
	public static final int		ACTION_DRAG_STARTED			= 1;
	public static final int		ACTION_DRAG_LOCATION		= 2;
	public static final int		ACTION_DROP					= 3;
	public static final int		ACTION_DRAG_ENDED			= 4;
	public static final int		ACTION_DRAG_ENTERED			= 5;
	public static final int		ACTION_DRAG_EXITED			= 6;
	
	/**
	 * Distinct bit values so reasons can be masked: closeAll tests reason &
	 * ~CLOSE_REASON_TAP_OUTSIDE to ask whether any reason other than tap-outside is set, e.g.
	 * reason 1 gives 0 and reason 2 gives 2.
	 */
	public static final int		CLOSE_REASON_TAP_OUTSIDE	= 1;
	public static final int		CLOSE_REASON_GOTO_BACK		= 2;
	public static final int		CLOSE_REASON_ACTION_END		= 4;
	public static final int		CLOSE_REASON_SHOW_TEXT		= 8;
	public static final int		CLOSE_REASON_SHOW_MENU		= 16;
	
	public final ReaderActivity	ract;

	/**
	 * Scratch buffers shared by insideDialog and getReaderDialogAt; after insideDialog returns,
	 * temp_rect still holds the tested dialog's screen bounds, and ACTION_UP relies on that to
	 * turn screen coordinates into dialog-local ones.
	 */
	int[]						view_loc					= new int[2];
	final Rect					temp_rect					= new Rect();

	/**
	 * Set to false in the constructor; onTouch arms the long-click timer only when this is true
	 * and no edit dialog is open.
	 */
	private final boolean		prp_gui_editable;

	/**
	 * Capacity 16, filled by onDialogStart and emptied by onDialogStop; ArrayBlockingQueue.add
	 * throws IllegalStateException when full. Its iterator is weakly consistent, so closing
	 * dialogs while looping over it does not throw ConcurrentModificationException.
	 */
	private final Collection<IAndroidUiDialog>	active_dialogs;
	public final int			STATUS_BAR_HEIGHT;
	public final int			DISPLAY_WIDTH;
	public final int			DISPLAY_HEIGHT;
	/**
	 * All cell counts are in units of the base class CELL_SIZE and are fixed at construction, so a
	 * later rotation does not change them.
	 */
	public final int			HORZ_MAX_CELLS;		// horizontal screen maximum using square cells
	public final int			VERT_MAX_CELLS;		// vertical screen maximum using square cells
	public final int			HORZ_CUT_CELLS;		// horizontal screen applicable using square cells
	public final int			VERT_CUT_CELLS;		// vertical screen applicable using square cells
	public final int			CENTER_MAX_CELLS;	// places for cornered dialogs
	public final int			CENTER_CUT_CELLS;	// places for cornered dialogs
	

	/**
	 * Kept squared so onTouch can compare a squared movement distance without a square root.
	 */
	private final int			DRAG_SLOP_SQUARE;
	/**
	 * Delay in milliseconds before the long-click message is delivered.
	 */
	private final int			LONG_PRESS_TIMEOUT;

	/**
	 * True while the finger drags the drag shadow dialog; ACTION_UP reads it to decide whether a
	 * drop happened.
	 */
	private boolean				drag_shadow_active;
	private DragShadowDialog	drag_shadow_dialog;

	private IWidget				orig_widget;
	/**
	 * Drop target: insert_target_x and insert_target_y receive the drop point relative to the
	 * target dialog's content view.
	 */
	private IAndroidUiDialog	insert_target_dialog;
	private boolean				insert_target_success;
	private IWidget				insert_target_widget;
	private int					insert_target_x;
	private int					insert_target_y;

	/**
	 * Drag candidate chosen on ACTION_DOWN; is_dragging_dialog turns true only once the drag has
	 * actually started.
	 */
	private IAndroidUiDialog	dragging_dialog;
	private EditUIDialog		edit_dialog;
	private boolean				is_dragging_dialog;
	/**
	 * Requires a second over-slop move before dragging starts, so one jittery move event cannot
	 * start a drag.
	 */
	private boolean				can_start_dragging_dialog;
	/**
	 * Screen coordinates of the press; down_loc_x and down_loc_y hold the same point in the
	 * dialog's own coordinates.
	 */
	private float				down_raw_x;
	private float				down_raw_y;
	private float				down_loc_x;
	private float				down_loc_y;
	/**
	 * Last screen point already applied to the dragged dialog; it advances by the integer deltas
	 * actually moved.
	 */
	private float				drag_edt_x;
	private float				drag_edt_y;
	private boolean				long_click_pending;

	public DialogManager(StateActivity ract) {
		super(ract);
		this.ract = (ReaderActivity) ract;
		this.prp_gui_editable = false;

		Resources resources = ract.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		active_dialogs = new ArrayBlockingQueue<IAndroidUiDialog>(16);
		// Fullscreen mode reserves no status bar area, so nothing is subtracted from the usable
		// height.
		if (this.ract.isFullscreenMode()) {
			STATUS_BAR_HEIGHT = 0;
		} else {
			// Looks up the platform dimen resource; when it is absent, 25dp is converted to
			// pixels, e.g. 50px at density 2.0.
			int sbhId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (sbhId > 0) {
				STATUS_BAR_HEIGHT = resources.getDimensionPixelSize(sbhId);
			} else {
				STATUS_BAR_HEIGHT = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics()));
			}
		}
		//Using Display() method instead of DisplayMetrics for determine the actual display width and height.
		Display display = ract.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		DISPLAY_WIDTH = width;
		int height = display.getHeight();  // deprecated
		DISPLAY_HEIGHT = height;
		// When the display reports less height than DisplayMetrics, the difference is taken off
		// both metric sizes. Example: metrics 1080x1920 and display height 1794 give a difference
		// of 126, so height becomes 1794 and width 954.
		if ( DISPLAY_HEIGHT < dm.heightPixels) {
			int void_size = dm.heightPixels - DISPLAY_HEIGHT;
			height = dm.heightPixels - void_size;
			width = dm.widthPixels - void_size;
		}
		// Cell counts below use the height left after the status bar.
		height -= STATUS_BAR_HEIGHT;
		// Truncated to whole pixels, e.g. 216 when CELL_SIZE is 48.
		int gap = (int) (4.5f * CELL_SIZE);				// minimal gap for opposite corners
		// Example with CELL_SIZE 48, width 1080 and height 1731 (portrait): HORZ_MAX 22, VERT_MAX
		// 36, HORZ_CUT 22, VERT_CUT (1731-216)/48 = 31, CENTER_MAX 22, CENTER_CUT 22.
		HORZ_MAX_CELLS = width / CELL_SIZE;
		VERT_MAX_CELLS = height / CELL_SIZE;
		// Only the longer side gives up the gap; the shorter side keeps its full count.
		if (width > height) {
			HORZ_CUT_CELLS = (width - gap) / CELL_SIZE;
			VERT_CUT_CELLS = VERT_MAX_CELLS;
		} else {
			HORZ_CUT_CELLS = HORZ_MAX_CELLS;
			VERT_CUT_CELLS = (height - gap) / CELL_SIZE;
		}
		CENTER_MAX_CELLS = Math.min(HORZ_MAX_CELLS, VERT_MAX_CELLS);
		CENTER_CUT_CELLS = Math.min(HORZ_CUT_CELLS, VERT_CUT_CELLS);

		final ViewConfiguration configuration = ViewConfiguration.get(ract);
		// E.g. a slop of 16px gives a squared threshold of 256.
		int touch_slop = configuration.getScaledTouchSlop();
		DRAG_SLOP_SQUARE = touch_slop * touch_slop;
		LONG_PRESS_TIMEOUT = 2000;
	}

	void saveChanges() {
	}
	
	public void resetConfig(String dialogId) {
		
	}

	/**
	 * True while any started dialog has not yet stopped, whether or not it is visible.
	 */
	public boolean hasActiveDialogs() {
		return !active_dialogs.isEmpty();
	}

	/**
	 * Matches by config identity and reports the visibility of the first active match; false when
	 * the id has no config or no active dialog uses it.
	 */
	public boolean hasActiveDialog(String dialogId) {
		boolean visible = false;
		IDialogCfg cfg = getDialogConfig(dialogId);
		if (cfg != null) {
			for (IAndroidUiDialog dlg: active_dialogs) {
				if (dlg.getConfig() == cfg) {
					visible = dlg.asFragment().isVisible();
					break;
				}
			}
		}
		return visible;
	}

	/**
	 * Null until the activity's frame exists.
	 */
	public ReaderView getPrimaryReader() {
		return ract.frame == null ? null : ract.frame.getPrimaryReader();
	}

	public void requestRepaint(boolean do_update) {
		if (ract.frame != null) ract.frame.requestRepaint(do_update);
	}

	/**
	 * Searches the fragment manager rather than active_dialogs, so it also finds dialog fragments
	 * that exist but are not started; null when the id is unknown or no fragment uses that config
	 * object.
	 */
	public IAndroidUiDialog getDialog(String dialogId) {
		IDialogCfg cfg = getDialogConfig(dialogId);
		if (cfg == null) return null;
		List<Fragment> list = ract.getSupportFragmentManager().getFragments();
		if (list == null) return null;
		for (Fragment fragment : list) {
			if (!(fragment instanceof IAndroidUiDialog)) continue;
			if (((IAndroidUiDialog) fragment).getConfig() != cfg) continue;
			return (IAndroidUiDialog) fragment;
		}
		return null;
	}

	@Override
	public void onDialogStart(IAndroidUiDialog dialog) {
		// Called by the base manager when a dialog starts; the queue is what bulk close and
		// edit-mode loops walk.
		active_dialogs.add(dialog);
	}

	@Override
	public void onDialogStop(IAndroidUiDialog dialog) {
		// Drag state is cleared first so dragging_dialog never points at a stopped dialog.
		if (dragging_dialog == dialog) stopDraggingDialog();
		active_dialogs.remove(dialog);
		// Closing the jump-back dialog triggers a one-time help hint with code 2.
		if ("jump_back_dialog".equals(dialog.getConfig().name)) {
			ract.showHelpOnce(2);
		}
	}

	/**
	 * Both branches pass the same config object, since getDialog matched the fragment by that
	 * config; null only when the id has no config.
	 */
	public IAndroidUiDialog showDialog(String dialogId) {
		IAndroidUiDialog dlg = getDialog(dialogId);
		if (dlg != null) {
			dlg = showDialog(dlg.getConfig());
		} else {
			IDialogCfg dcfg = getDialogConfig(dialogId);
			if (dcfg != null) {
				dlg = showDialog(dcfg);
			}
		}
		return dlg;
	}

	/**
	 * Refreshes an existing dialog in place and never creates one; returns null when none exists.
	 */
	public IAndroidUiDialog upateDialog(String dialogId) {
		IAndroidUiDialog dlg = getDialog(dialogId);
		if (dlg != null) {
			dlg.update();
		}
		return dlg;
	}

	/**
	 * After closing, clears any manager field still pointing at this dialog so later touch or edit
	 * code does not act on it; null is ignored.
	 */
	public void closeDialog(IAndroidUiDialog dlg) {
		if (dlg != null) {
			dlg.close();
			if (dragging_dialog == dlg) stopDraggingDialog();
			if (dlg == drag_shadow_dialog) {
				drag_shadow_dialog = null;
				drag_shadow_active = false;
			}
			if (dlg == edit_dialog) edit_dialog = null;
		}
	}

	public void closeDialog(String dialogId) {
		closeDialog(getDialog(dialogId));
	}

	/**
	 * Does nothing in edit mode, so toolbars shown for editing stay open.
	 */
	public void closeOthers(IAndroidUiFragment dlg_to_keep) {
		if (isInEditMode()) return;
		for (IAndroidUiDialog dlg: active_dialogs) {
			if (dlg != dlg_to_keep) dlg.close();
		}
	}

	/**
	 * Closes only delete-bookmark confirmations, keeping dlg_to_keep; every other dialog stays.
	 */
	public void closeOthersConfirmations(IAndroidUiDialog dlg_to_keep) {
		for (IAndroidUiDialog dlg: active_dialogs) {
			if (dlg != dlg_to_keep) {
				if (dlg instanceof DelBookmarkConfirmation) {
					dlg.close();
				}
			}
		}
	}

	/**
	 * Each wrapper closes with its own reason bit and runs pending fragment transactions at once.
	 */
	public boolean closeAllGotoBack() {
		return closeAll(CLOSE_REASON_GOTO_BACK, null, true);
	}

	public boolean closeAllActionEnd() {
		return closeAll(CLOSE_REASON_ACTION_END, null, true);
	}

	public boolean closeAllToShowText() {
		return closeAll(CLOSE_REASON_SHOW_TEXT, null, true);
	}

	public boolean closeAllToShowContextMenu() {
		return closeAll(CLOSE_REASON_SHOW_MENU, null, true);
	}

	/**
	 * Checks run in priority order: edit mode ends first, then confirmations close, then the mode
	 * decides the rest. Returns true except when closeMenu or closeAll report nothing closed.
	 */
	public boolean onTapOutside() {
		boolean result = true;
		if (edit_dialog != null) {
			stopEditMode();
			return result;
		}
		closeOthersConfirmations(null);
		// In crop and screenshot editor modes, only menu dialogs close, leaving the editor open.
		if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR || ReaderContext.getMode() == ReaderMode.SHOT_EDITOR) {
			result = closeMenu();
		} else if (ract.isTranslationPinned() && ract.isFragmentStarted(TRANSLATE_DIALOG_ID)
			&& !TranslateDialog.large_dialog && !TranslateDialog.minimized_dialog)
		{
			// A pinned, normal-size translation dialog is minimized instead of closed and redrawn
			// to show it.
			TranslateDialog.minimized_dialog = true;
			TranslateDialog dlg = (TranslateDialog) ract.getFragment(TRANSLATE_DIALOG_ID);
			dlg.update();
		} else {
			result = closeAll(CLOSE_REASON_TAP_OUTSIDE, null, true);
		}
		return result;
	}
	
	/**
	 * Resets all drag and edit state before closing anything. keep_set may hold dialog objects or
	 * config names, and fireAction supplies both. Returns false when nothing was active, otherwise
	 * true if at least one dialog went through the cancel-and-close path.
	 */
	public boolean closeAll(int reason, Set<?> keep_set, boolean execute_pending) {
		stopDraggingDialog();
		edit_dialog = null;
		drag_shadow_dialog = null;
		drag_shadow_active = false;
		insert_target_dialog = null;
		insert_target_widget = null;
		if (orig_widget != null) orig_widget = null;
		if (active_dialogs.isEmpty()) return false;
		boolean result = false;
		IDialogCfg cfg;
		for (IAndroidUiDialog dlg: active_dialogs) {
			if (keep_set != null && (keep_set.contains(dlg) || keep_set.contains(dlg.getConfig().name)) ) continue;
			cfg = dlg.getConfig();
			String name = cfg.name;
			// The jump-back dialog always closes but does not count toward the result.
			if (name == "jump_back_dialog") {
				dlg.close();
				continue;
			}
			if (name == EDIT_BOOKMARK_DIALOG_ID) {
				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
				// A sticky bookmark editor survives a plain tap outside: reason 1 gives (1 & ~1) =
				// 0 and it stays, while reason 2 gives 2 and it closes.
				if (bei != null && bei.stick_mode && (reason & ~CLOSE_REASON_TAP_OUTSIDE)==0){
					continue;
				}
			}
			if (name == EDIT_BOOKMARK_COLOR_DIALOG_ID) {
				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
				// A sticky color picker is closed with its state kept, and does not count toward
				// the result.
				if (bei != null && bei.stick_mode) {
					((AndroidDialog) dlg).keepStateOnStop();
					dlg.close();
					continue;
				}
			}
			
			// Search-more survives a plain tap outside; the TTS control survives unless the
			// go-back bit 2 is set (e.g. ACTION_END 4 & 2 = 0 keeps it); a pinned translation
			// dialog survives every reason.
			if (name == SEARCH_MORE_DIALOG_ID && (reason & ~CLOSE_REASON_TAP_OUTSIDE)==0
			  || name == "tts_control_dialog" && (reason & 2)==0
			  || name == TRANSLATE_DIALOG_ID && ract.isTranslationPinned()) continue;
			result = true;
			try {
				// Cancelable dialogs are cancelled first so the platform Dialog runs its cancel
				// handling, then closed through the fragment.
				if (dlg.asFragment().isCancelable()) {
					Dialog fb = dlg.getDialog();
					if (fb != null) {
						fb.cancel();
					}
				}
				dlg.close();
			} catch (Exception e) {
				Log.e("dialog close", e, "Cancel/hide error:");
			}
		}
		// Runs whenever the queue was non-empty, even if every dialog was kept.
		ract.showHelpOnce(1);
		if (execute_pending) ract.execPendingTransactions();
		return result;
	}

	/**
	 * Closes every active dialog whose config type is "menu" and reports whether any was found.
	 */
	public boolean closeMenu() {
		boolean had_menu = false;
		if (active_dialogs.isEmpty()) return had_menu;
		for (IAndroidUiDialog dlg: active_dialogs) {
			if ("menu".equals(dlg.getConfig().type)) {
				dlg.close();
				had_menu = true;
			}
		}
		return had_menu;
	}

	public ContextDialog showContextDialog(int x, int y) {
		IDialogCfg dcfg = getDialogConfig(CONTEXT_DIALOG_ID);
		// The dialog is created and positioned before it is shown, so it appears at the new place.
		ContextDialog dlg = (ContextDialog) makeDialog(dcfg);
		// With CELL_SIZE 48: a tap at y 600 (below 240) puts the dialog 192px above it, a tap at y
		// 100 puts it 96px below; x always shifts 192px left.
		if (y > 5 * CELL_SIZE) {
			dlg.moveToPosition(x - CELL_SIZE * 4, y - CELL_SIZE * 4);
		} else {
			dlg.moveToPosition(x - CELL_SIZE * 4, y + CELL_SIZE * 2);
		}
		showDialog(dcfg);
		return dlg;
	}

	public void showToolbars() {
		IDialogCfg tcfg = getDialogConfig("top_toolbar");
		IDialogCfg bcfg = getDialogConfig("bottom_toolbar");
		IDialogCfg lcfg = getDialogConfig("left_toolbar");
		IDialogCfg rcfg = getDialogConfig("right_toolbar");

		// The property is read only when a side toolbar config exists; otherwise top and bottom
		// are non-shrinkable and no side toolbar shows.
		boolean all_toolbars = false;
		if (lcfg != null || rcfg != null) {
			all_toolbars = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.toolbars.show_all", false);
		}
		if (tcfg != null ) {
			tcfg.shrinkable = all_toolbars;
			showDialog(tcfg);
		}
		if (bcfg != null) {
			bcfg.shrinkable = all_toolbars;
			showDialog(bcfg);
		}
		if (lcfg != null && all_toolbars) {
			lcfg.shrinkable = true;
			showDialog(lcfg);
		}
		if (rcfg != null && all_toolbars) {
			rcfg.shrinkable = true;
			showDialog(rcfg);
		}
	}
	
	public void showDashbar() {
		showDialog("center_dashbar");
	}

	public void showDiskbar() {
		showDialog("center_diskbar");
	}

	public void showCropEditor() {
		showDialog(CROP_EDITOR_DIALOG_ID);
	}
	
	public void showScreenshotEditor() {
		showDialog(SCREENSHOT_DIALOG_ID);
	}

	public SearchDialog showSearchDialog(String text) {
		// Search and search-more are exclusive: opening one closes the other.
		closeDialog(SEARCH_MORE_DIALOG_ID);
		SearchDialog sdlg = (SearchDialog) showDialog(SEARCH_DIALOG_ID);
		// Null text leaves the dialog's current search text.
		if (sdlg != null && text != null) sdlg.setSearchText(text, false);
		return sdlg;
	}

	public SearchMoreDialog showSearchMoreDialog() {
		closeDialog(SEARCH_DIALOG_ID);
		return (SearchMoreDialog) showDialog(SEARCH_MORE_DIALOG_ID);
	}

	public void showTranslateDialog(String text) {
		TranslateDialog tdlg = (TranslateDialog) showDialog(TRANSLATE_DIALOG_ID);
		// The text is set only when the dialog was found; null text leaves it unchanged.
		if (tdlg != null && text != null) tdlg.setTranslationText(text, true);
	}

	public void showDisplayModesDialog() {
		// Needs a primary reader; otherwise nothing is shown.
		if (getPrimaryReader() != null) {
			showDialog("display_mode_dialog");
		}
	}
	
	public void showSelectFontDialog() {
		if (getPrimaryReader() != null) {
			showDialog(SELECT_FONT_DIALOG_ID);
		}
	}
	
	public void showTOCDialog(int initial_page) {
		IAndroidUiDialog dlg = showDialog("toc_dialog");
		// Only tab indexes 0 to 3 are applied, and only when the dialog is a TOCDialog; other
		// values leave its current page.
		if (initial_page >= 0 && initial_page <= 3
			&& dlg instanceof TOCDialog) {
			((TOCDialog) dlg).showPage(initial_page);
		}
	}

	/**
	 * Each bookmark editor opens only for an open document and returns null otherwise.
	 */
	public IAndroidUiDialog showEditBookmarkDialog() {
		Document doc = ReaderContext.getDocument();
		return doc!=null && doc.isOpen() ? showDialog(EDIT_BOOKMARK_DIALOG_ID) : null;
	}
	public IAndroidUiDialog showEditBookmarkNoteDialog() {
		Document doc = ReaderContext.getDocument();
		return doc!=null && doc.isOpen() ? showDialog(EDIT_BOOKMARK_NOTE_DIALOG_ID) : null;
	}
	public IAndroidUiDialog showEditBookmarkColorDialog() {
		Document doc = ReaderContext.getDocument();
		return doc!=null && doc.isOpen() ? showDialog(EDIT_BOOKMARK_COLOR_DIALOG_ID) : null;
	}
	public IAndroidUiDialog showEditBookmarkIconDialog() {
		Document doc = ReaderContext.getDocument();
		return doc!=null && doc.isOpen() ? showDialog(EDIT_BOOKMARK_ICON_DIALOG_ID) : null;
	}

	/**
	 * Tests raw screen coordinates against the content view's screen bounds; false for a null
	 * dialog or one with no content view. Leaves those bounds in temp_rect.
	 */
	private boolean insideDialog(IAndroidUiDialog dlg, int raw_x, int raw_y) {
		boolean inside = false;
		if (dlg == null) return inside;
		View content_view = dlg.getContentView();
		if (content_view != null) {
			content_view.getLocationOnScreen(view_loc);
			temp_rect.set(view_loc[0], view_loc[1], view_loc[0] + content_view.getWidth(), view_loc[1]
					+ content_view.getHeight());
			inside = temp_rect.contains(raw_x, raw_y);
		}
		return inside;
	}
	
	public boolean isInEditMode() {
		return edit_dialog != null;
	}
	
	@Override
	public Event fireAction(Action action, IAndroidUiItem source) {
		Event event = super.fireAction(action, source);
		// Cancelled or missing events are returned untouched, with no closing.
		if (event == null || event.cancelled || event.cancelled) return event;
		IAndroidUiFragment fr = source.getGuiFragment();
		// close-self closes the source's fragment and drops it so it is not added to the keep set.
		if (event.action.getPropertyBool("close-self", false) && fr != null) {
			fr.close();
			fr = null;
		}
		String close_others = event.action.getPropertyString("close-others", null);
		if (close_others == null) return event;
		
		Set<Object> keep_dialogs = new HashSet<Object>();
		Object keep = event.action.getProperty("keep-others");
		// keep-others may be one name, a String array or any collection.
		if (keep instanceof String) keep_dialogs.add(keep);
		if (keep instanceof String[]) {
			for (String nm: (String[]) keep) {
				keep_dialogs.add(nm);
			}
		} else if (keep instanceof Collection) {
			keep_dialogs.addAll((Collection<?>) keep);
		}
		// A dialog being shown by this action is kept so close-others does not close it right
		// away.
		if (event.action instanceof ShowDialogAction) {
			String dialogName = ((ShowDialogAction) event.action).dialog;
			if (dialogName != null && dialogName.length() > 0) keep_dialogs.add(dialogName);
		}
		if (fr != null) keep_dialogs.add(fr);
		// An empty set becomes null so closeAll skips the keep test.
		if (keep_dialogs.size() == 0) keep_dialogs = null;
		boolean execute_pending = event.action.getPropertyBool("close-execute-pending", false);
		// "weak" closes as a tap outside, "menu" as showing a menu, and any other value as an
		// action end.
		if ("weak".equals(close_others)) {
			closeAll(CLOSE_REASON_TAP_OUTSIDE, keep_dialogs, execute_pending);
		} else if ("menu".equals(close_others)) {
			closeAll(CLOSE_REASON_SHOW_MENU, keep_dialogs, execute_pending);
		} else {
			closeAll(CLOSE_REASON_ACTION_END, keep_dialogs, execute_pending);
		}
		return event;
	}

	@Override
	public IPropertyInfo resolveAppsProperty(String key, IAndroidUiItem source) {
		IPropertyInfo pi = super.resolveAppsProperty(key, source);
		if (pi == null) pi = ReaderContext.getJniWrapper().getAppsPropertyInfo(key);
		return pi;
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		// Key events go straight to the activity.
		return ract.onKey(keyCode, event);
	}
	
	@Override
	public boolean onTouch(IAndroidUiDialog rd_dlg, MotionEvent event) {
		boolean in_action = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ract.notifyUserActivity();
			down_raw_x = event.getRawX();
			down_raw_y = event.getRawY();
			drag_edt_x = down_raw_x;
			drag_edt_y = down_raw_y;
			down_loc_x = event.getX();
			down_loc_y = event.getY();
			// Any drag left from an earlier gesture is ended before the new press is judged.
			stopDraggingDialog();
			drag_shadow_active = false;
			if (edit_dialog != null) {
				View v = rd_dlg.getContentView();
				// Applies only to the container that holds the edited view.
				if (v == edit_dialog.getContentView().getParent()) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					// touches outside the edited container are consumed
					in_action = x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight();
				}
				// A press on the drag shadow activates it and skips widget lookup and drag setup.
				if (!in_action && insideDialog(drag_shadow_dialog, (int) down_raw_x, (int) down_raw_y)) {
					drag_shadow_active = true;
					drag_shadow_dialog.moveto(down_raw_x, down_raw_y);
					break;
				}
			}
			// Closing a null shadow is a no-op in closeDialog.
			closeDialog(drag_shadow_dialog);
			drag_shadow_dialog = null;
			closeOthersConfirmations(rd_dlg);
			// The widget under the finger is stored as the origin of a possible drag.
			IWidget widget = rd_dlg.getWidgetAt((int) down_loc_x, (int) down_loc_y);
			orig_widget = widget;
			if (rd_dlg.isMovable() && rd_dlg.isDraggableAt((int) down_loc_x, (int) down_loc_y)) {
				dragging_dialog = rd_dlg;
				// A press on empty space of a movable EditUIDialog starts dragging at once, with
				// no slop check.
				if (widget == null && rd_dlg instanceof EditUIDialog) {
					startDraggingDialog();
					rd_dlg.update();
				}
			}
			if (edit_dialog != null) {
				edit_dialog.update();
			} else if (prp_gui_editable) {
				long_click_pending = true;
				// message 8 signals a detected long click
				ract.handler.resendMessageDelayed(ReaderActivity.MSG_WIDGET_LONG_CLICK, null, LONG_PRESS_TIMEOUT);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.i("drad & drop", "d&d motion cancel");
			stopDraggingDialog();
			drag_shadow_active = false;
			longClickCancel();
			break;
		// Stored again so later code sees the release point.
		case MotionEvent.ACTION_UP:
			down_raw_x = event.getRawX();
			down_raw_y = event.getRawY();
			longClickCancel();
			stopDraggingDialog();

			if (drag_shadow_dialog != null && drag_shadow_active) {
				drag_shadow_active = false;
				Log.i("drad & drop", "d&d motion up");
				int rawX = drag_shadow_dialog.getX();
				int rawY = drag_shadow_dialog.getY();
				// insideDialog leaves the target's screen bounds in temp_rect, used next for the
				// local drop point.
				if (insert_target_dialog != null && insideDialog(insert_target_dialog, rawX, rawY)) {
					// E.g. shadow at 500,800 and target bounds starting at 100,700 give a drop
					// point of 400,100.
					insert_target_x = rawX - temp_rect.left;
					insert_target_y = rawY - temp_rect.top;
					handleDragEvent(ACTION_DROP);
				}
				// Sent on every release of an active shadow, whether or not a drop happened.
				handleDragEvent(ACTION_DRAG_ENDED);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The slop test runs only while a long click is pending or a movable candidate is not
			// yet dragging.
			if (long_click_pending || !is_dragging_dialog && dragging_dialog != null && dragging_dialog.isMovable()) {
				float dx = down_raw_x - event.getRawX();
				float dy = down_raw_y - event.getRawY();
				float dsq = dx * dx + dy * dy;
				// E.g. with 256 as the squared slop, a move of 10,10 (200) stays below it and
				// 12,12 (288) passes.
				if (dsq > DRAG_SLOP_SQUARE) {
					longClickCancel();
					if (!is_dragging_dialog && dragging_dialog != null && dragging_dialog.isMovable()) {
						// The first over-slop move only sets the flag; the next one starts the
						// drag, because ACTION_DOWN cleared the flag through stopDraggingDialog.
						if (can_start_dragging_dialog) {
							startDraggingDialog();
							// Turn the event into a cancel once dragging starts
							event.setAction(MotionEvent.ACTION_CANCEL);
							// The break leaves the switch and returns false, so whoever handles
							// the event next sees a cancel; movement starts with the next move.
							in_action = false;
							break;
						} else {
							can_start_dragging_dialog = true;
						}
					}
				}
			}
			if (is_dragging_dialog) {
				if (dragging_dialog == null || !dragging_dialog.isMovable()) {
					is_dragging_dialog = false;
				} else {
					// Deltas are truncated and drag_edt advances only by the applied amount, so
					// fractions carry over: from 100.0, raw 103.7 moves 3 and the next raw 104.5
					// moves 1.
					int dx = (int) (event.getRawX() - drag_edt_x);
					int dy = (int) (event.getRawY() - drag_edt_y);
					drag_edt_x += dx;
					drag_edt_y += dy;
					dragging_dialog.moveByOffset(dx, dy);
				}
				// Consumed while a drag is in progress, even when the candidate stopped being
				// movable.
				in_action = true;
			}
			break;
		default:
			break;
		}
		return in_action;
	}

	/**
	 * Only logs the action code and always reports success.
	 */
	boolean handleDragEvent(int action) {
		Log.i("drad & drop", "d&d action " + action);
		return true;
	}
	
	/**
	 * Shows all four toolbars, then puts every active dialog into edit mode.
	 */
	private void showToolbarsToEdit() {
		showDialog("top_toolbar");
		showDialog("bottom_toolbar");
		showDialog("left_toolbar");
		showDialog("right_toolbar");
		for (IAndroidUiDialog dialog: active_dialogs) {
			dialog.setEditMode(true);
		}
	}

	/**
	 * Hit-tests the stored press point against each active dialog's screen bounds on a snapshot of
	 * the queue; the first containing dialog wins and down_loc is set to the point inside it.
	 */
	private IAndroidUiDialog getReaderDialogAt(int rawX, int rawY) {
		if (active_dialogs.isEmpty()) return null;
		IAndroidUiDialog containers[] = active_dialogs.toArray(new IAndroidUiDialog[active_dialogs.size()]);
		for (IAndroidUiDialog dlg : containers) {
			View container = dlg.getContentView();
			container.getLocationOnScreen(view_loc);
			temp_rect.set(view_loc[0], view_loc[1], view_loc[0] + container.getWidth(), view_loc[1] + container.getHeight());
			if (temp_rect.contains((int) down_raw_x, (int) down_raw_y)) {
				down_loc_x = down_raw_x - temp_rect.left;
				down_loc_y = down_raw_y - temp_rect.top;
				return dlg;
			}
		}
		for (IAndroidUiDialog dlg : containers) {
			View container = dlg.getContentView();
			container.getLocationOnScreen(view_loc);
			temp_rect.set(view_loc[0], view_loc[1], view_loc[0] + container.getWidth(), view_loc[1] + container.getHeight());
			if (temp_rect.contains((int) down_raw_x, (int) down_raw_y)) {
				down_loc_x = down_raw_x - temp_rect.left;
				down_loc_y = down_raw_y - temp_rect.top;
				return dlg;
			}
		}
		// NaN marks that the press landed on no dialog.
		down_loc_x = Float.NaN;
		down_loc_y = Float.NaN;
		return null;
	}

	/**
	 * Clears the pending flag and drops any queued long-click message so it cannot fire after
	 * release or drag.
	 */
	public void longClickCancel() {
		long_click_pending = false;
		ract.handler.removeMessages(ReaderActivity.MSG_WIDGET_LONG_CLICK);
	}

	public IAndroidUiDialog getDraggingDialog() {
		return dragging_dialog;
	}

	@Override
	public boolean isDraggingDialog(IAndroidUiDialog dlg) {
		return is_dragging_dialog && dragging_dialog == dlg;
	}

	/**
	 * Requires dragging_dialog to be set; callers assign it before calling.
	 */
	void startDraggingDialog() {
		is_dragging_dialog = true;
		can_start_dragging_dialog = true;
		dragging_dialog.onStartDragging();
	}
	
	@Override
	public void stopDraggingDialog() {
		is_dragging_dialog = false;
		can_start_dragging_dialog = false;
		if (dragging_dialog != null) dragging_dialog.onStopDragging();
		dragging_dialog = null;
	}
	
	/**
	 * Edit mode is switched off on every active dialog before the shadow and edit dialogs close
	 * and all drag and insert state is cleared.
	 */
	void stopEditMode() {
		ract.handler.removeMessages(ReaderActivity.MSG_WIDGET_LONG_CLICK);
		for (IAndroidUiDialog dlg: active_dialogs) {
			dlg.setEditMode(false);
		}
		closeDialog(drag_shadow_dialog);
		closeDialog(edit_dialog);
		stopDraggingDialog();
		drag_shadow_dialog = null;
		drag_shadow_active = false;
		insert_target_dialog = null;
		insert_target_widget = null;
		orig_widget = null;
	}

	void clearEditUIDialog(EditUIDialog dlg) {
		if (dragging_dialog == dlg) stopDraggingDialog();
		// edit_dialog is cleared before stopEditMode, so its closeDialog(edit_dialog) call gets
		// null and does not close this dialog a second time.
		if (edit_dialog == dlg) {
			edit_dialog = null;
			stopEditMode();
		}
	}

	/**
	 * Called when the shadow goes away so the manager stops referring to it.
	 */
	void clearDragShadowDialog(DragShadowDialog dlg) {
		if (dragging_dialog == dlg) stopDraggingDialog();
		if (drag_shadow_dialog == dlg) {
			drag_shadow_dialog = null;
			drag_shadow_active = false;
		}
	}

	/**
	 * Null when the resources are not ProxyResources or the lookup throws.
	 */
	public Drawable makeDrawable(String name, String[] flags) {
		Drawable drawable = null;
		try {
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				drawable = ((ProxyResources) res).getDrawable(name, flags);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	public Drawable getBackground(GUIObject cfg) {
		String type = cfg.type == null ? "" : cfg.type;
		if (type.length() > 0) type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
		String bg = cfg.getString("background", "background" + type + "Default");
		if ("null".equals(bg) || "@null".equals(bg)) return null;
		if ("transparent".equals(bg)) {
			bg = "background" + type + "Transparent";
		} else if ("translucent".equals(bg)) {
			bg = "background" + type + "Translucent";
		} else if ("opaque".equals(bg)) {
			bg = "background" + type + "Opaque";
		}
		return makeDrawable(bg, null);
	}

	/**
	 * Falls back to the bundled menu icon when the themed lookup fails or returns null, so the
	 * result is not null unless that lookup also fails.
	 */
	public Drawable getIcon(GUIObject cfg) {
		Drawable icon;
		try {
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				String name = cfg.getString("icon", "");
				icon = ((ProxyResources)res).getDrawable(name, cfg.getStringArray("icon-flags"));
				if (icon != null) return icon;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		icon = ract.getResources().getDrawable(com.cyvevo.bookviewer.R.drawable.icon_menu);
		return icon;

	}

	/**
	 * Sets the icon on IconButton or Seeker only. A parent with background-override clears the
	 * background unless the child also overrides; "keep" leaves it as is; otherwise getBackground
	 * is applied, which may clear it with null.
	 */
	public void styleButton(ReaderUiItem parent, View btn, GUIObject cfg) {
		try {
			if (btn == null || cfg == null) return;
			Drawable icon = getIcon(cfg);
			if (icon != null) {
				if (btn instanceof IconButton) {
					((IconButton) btn).setImageDrawable(icon);
				} else if (btn instanceof Seeker) {
					((Seeker) btn).setThumbDrawable(icon);
				}
			}
			boolean set_bg = true;
			if (parent != null) {
				if (parent.getConfig().getBoolean("background-override", false)
						&& !cfg.getBoolean("background-override", false)) {
					btn.setBackgroundDrawable(null);
					set_bg = false;
				}
			}
			if ("keep".equals(cfg.getString("background", ""))) set_bg = false;
			if (set_bg)	btn.setBackgroundDrawable(getBackground(cfg));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The style name is "textview" plus the config value, "textviewNormal" when missing; a plain
	 * TextView is returned when themed creation fails.
	 */
	public View makeTextView(GUIObject cfg, String name) {
		View view;
		try {
			String tv = cfg.getString(name, null);
			if (tv == null) tv = "Normal";
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				view = ((ProxyResources) res).makeTextView("textview" + tv, cfg.getStringArray("textview-flags"),
						ract);
				if (view != null) return view;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		view = new TextView(ract);
		return view;
	}

	/**
	 * Does nothing when both the config value and dflt are null.
	 */
	public void styleTextView(GUIObject cfg, String name, String dflt, TextView tv) {
		try {
			String nm = cfg.getString(name, dflt);
			if (nm == null) return;
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				((ProxyResources) res).styleTextView("textview" + nm, cfg.getStringArray("textview-flags"), tv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getLabelString(GUIObject cfg) {
		String name = cfg.getString("text", null);
		if (name == null) return name;
		if (name.length() == 0) return name;
		if (name.charAt(0) == '@') {
			try {
				Resources res = ract.getResources();
				if (res instanceof ProxyResources) {
					String val = ((ProxyResources) res).getTranslationForName(name.substring(1));
					if (val != null) return val;
				}
				Class<R.string> rstr = R.string.class;
				Field f = rstr.getField(name.substring(1));
				int res_id = f.getInt(null);
				return ract.getString(res_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getTranslation(name);
	}

	/**
	 * Same lookup as getLabelString, applied to the "descr" key.
	 */
	public String getDescriptionString(GUIObject cfg) {
		String name = cfg.getString("descr", null);
		if (name == null) return name;
		if (name.length() == 0) return name;
		if (name.charAt(0) == '@') {
			try {
				Resources res = ract.getResources();
				if (res instanceof ProxyResources) {
					String val = ((ProxyResources) res).getTranslationForName(name.substring(1));
					if (val != null) return val;
				}
				Class<R.string> rstr = R.string.class;
				Field f = rstr.getField(name.substring(1));
				int res_id = f.getInt(null);
				return ract.getString(res_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getTranslation(name);
	}

	/**
	 * Returns 0 for null or empty names, when the resources are not ProxyResources, or when
	 * conversion throws.
	 */
	public float getDimension(String name) {
		float value = 0;
		if (name == null) return value;
		if (name.length() == 0) return value;
		try {
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				value = ((ProxyResources) res).stringToDimension(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * With ProxyResources, its result is returned and Color.parseColor is never tried, even on
	 * error. Otherwise "#FF0000" parses to 0xFFFF0000 and unparsable names return defaultColor.
	 */
	public int getColor(String name, int defaultColor) {
		if (name == null) return defaultColor;
		if (name.length() == 0) return defaultColor;
		try {
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				defaultColor = ((ProxyResources) res).stringToColor(name, defaultColor);
				return defaultColor;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return defaultColor;
		}
		try {
			return Color.parseColor(name);
		} catch (Exception e) {

		}
		return defaultColor;
	}

	/**
	 * Null for null or empty names, non-proxy resources or a failed conversion.
	 */
	public ColorStateList getColorStateList(String name) {
		ColorStateList color = null;
		if (name == null) return color;
		if (name.length() == 0) return color;
		try {
			Resources res = ract.getResources();
			if (res instanceof ProxyResources) {
				color = ((ProxyResources) res).stringToColorStateList(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

}
