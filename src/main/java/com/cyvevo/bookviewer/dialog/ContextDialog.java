/*
 * Shows a movable, horizontally scrolling strip of actions for the text, image or link picked on
 * the reading screen. It reads the picked items from shared static fields in ReaderContext. The
 * static items table is reordered from a user preference on each onCreate, and one row view is
 * built per entry. Each update() then decides, from the current selection, which rows are shown,
 * and can switch the strip between a collapsed icon row and an expanded vertical list with labels.
 * onClick() finds the action through the label id inside the tapped row, closes the dialog, and
 * hands the work to DialogManager, ReaderActivity or an Intent.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.io.File;
import java.util.Arrays;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.IPropertyInfo;

public class ContextDialog extends AndroidDialog implements View.OnClickListener {

	/**
	 * Shared by every instance and reordered in place by sortItemsByOrder. The first argument is a
	 * stable ordinal used by the order preference; the array position is the display order.
	 */
	public static final Item[] items = {
		new Item(  0, R.id.ctx_btn_follow_link, R.string.txt_follow_link, R.drawable.icon_follow_link, "iconFollowLink"),
		new Item( 16, R.id.ctx_btn_expand_image, R.string.txt_expand_image, R.drawable.icon_expand_image, "iconExpandImage"),
		new Item(  1, R.id.ctx_btn_quote, R.string.txt_set_quote, R.drawable.icon_quote, "iconQuote"),
		new Item(  2, R.id.ctx_btn_bookmark, R.string.txt_bookmark, R.drawable.icon_comment, "iconComment"),
		new Item(  3, R.id.ctx_btn_search, R.string.txt_search, R.drawable.icon_search_lens, "iconSearch"),
		new Item( 14, R.id.ctx_btn_tts, R.string.txt_tts, R.drawable.icon_media_volume, "iconMediaVolume"),
		new Item(  7, R.id.ctx_btn_translate, R.string.txt_translate, R.drawable.icon_translate, "iconTranslate"),
		new Item(  4, R.id.ctx_btn_google, R.string.txt_search_google, R.drawable.icon_search_google, "iconSearchGoogle"),
		new Item(  5, R.id.ctx_btn_share, R.string.txt_share, R.drawable.icon_share, "iconShare"),
		new Item(  9, R.id.ctx_btn_copy, R.string.txt_copy_to_clipboard, R.drawable.icon_clipboard, "iconClipboard"),
		new Item( 10, R.id.ctx_btn_cmd, R.string.txt_zone_cmd, R.drawable.icon_done, "iconDone"),
		new Item( 11, R.id.ctx_btn_menu, R.string.txt_menu, R.drawable.icon_main_menu, "iconMainMenu"),
		new Item( 12, R.id.ctx_btn_expand, R.string.txt_expand, R.drawable.icon_expand, "iconExpand"),
	};
	/**
	 * The collapsed strip is capped at (max_visible_items * 2 + 1) cells; the default of 5 gives
	 * 11 cells.
	 */
	private int max_visible_items = 5;
	/**
	 * False means collapsed: an icon-only horizontal row. True means expanded: a vertical list
	 * with labels. onStart resets it to false and the expand button toggles it.
	 */
	private boolean show_expanded;
	private boolean show_readrate;
	private Drawable horizontal_delimiter;
	private Drawable vertical_delimiter;

	/**
	 * A HorizontalScrollView whose measured width is capped, so the strip scrolls instead of
	 * growing past the cap. update() may change mMaxWidth directly.
	 */
	private static class MaxWidthHorizontalScrollView extends HorizontalScrollView {

		private int mMaxWidth;

		public MaxWidthHorizontalScrollView(Context context, int maxWidth) {
			super(context);
			mMaxWidth = maxWidth;
		}

		@Override
		public int getSolidColor() {
			return 0xff7acc3c;
		}

		/**
		 * The width is capped only when mMaxWidth is positive and smaller than the offered size,
		 * and the measure mode is kept. Example: offered 800 px with a cap of 550 px, so the view
		 * is measured with 550 px. A cap of 0 leaves the width as offered.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			if (mMaxWidth > 0 && mMaxWidth < measuredWidth) {
				int measureMode = MeasureSpec.getMode(widthMeasureSpec);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, measureMode);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * A menu entry: res_id becomes the id of the row's label and identifies the action on click.
	 * enabled is recomputed by update() on every pass.
	 */
	public static class Item {
		public final int ordinal;
		public final int res_id;
		public final int icon_id;
		public final String icon_name;
		public int string_id;
		public int priority;
		boolean enabled;

		Item(int ordinal, int res_id, int string_id, int icon_id, String icon_name) {
			this.ordinal = ordinal;
			this.res_id = res_id;
			this.icon_id = icon_id;
			this.icon_name = icon_name;
			this.string_id = string_id;
			// priority starts equal to the ordinal.
			this.priority = ordinal;
		}
	}

	/**
	 * Reads a space-separated list of ordinals and moves the matching items to the front in that
	 * order. Unknown ordinals and repeats match nothing, and a token that is not an integer makes
	 * parseInt throw. Entries not listed are then put back at their index in the array as it was
	 * before sorting, and later entries shift right. Example: "3 0" first gives [search,
	 * follow_link, null...]. Then expand_image (old index 1) goes to slot 1 and quote (old index
	 * 2) to slot 2, so the result is [search, expand_image, quote, follow_link, ...]. An empty
	 * value leaves the array unchanged.
	 */
	public static void sortItemsByOrder() {
		String order_str = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items");
		if (order_str.length() > 0) {
			// A copy is taken because items is cleared next; matched entries are set to null in
			// the copy so that each item is placed once.
			Item[] orig_items = items.clone();
			Arrays.fill(items, null);
			String[] ord_str = order_str.split(" ");
			int k = 0;
			for (int i = 0; i < ord_str.length; i++) {
				int ord = Integer.parseInt(ord_str[i]);
				for (int j = 0; j < orig_items.length; j++) {
					Item itm = orig_items[j];
					if (itm != null && itm.ordinal == ord) {
						items[k++] = itm;
						orig_items[j] = null;
					}
				}
			}
			// Putting back in increasing index order means each insertion shifts only entries from
			// the first pass and entries placed earlier at lower indexes.
			for (int i     = 0; i < orig_items.length; i++) {
				if (orig_items[i] != null) {
					for (int j = items.length - 1; j > i; j--) {
						items[j] = items[j - 1];
					}
					items[i] = orig_items[i];
					orig_items[i] = null;
				}
			}
		}
	}

	/**
	 * The cap and the order are read again on each create, so preference changes apply the next
	 * time the dialog is built.
	 */
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		JniWrapper jdev = ReaderContext.getJniWrapper();
		max_visible_items = (int) jdev.getPropertyFloat("prf.gui.ctxmenu.max_visible_items", 5);
		sortItemsByOrder();
	}

	/**
	 * Inflates one row per item. When the theme supplies ProxyResources, the icon is looked up by
	 * name with a "ctx" qualifier; otherwise the packaged drawable id is used.
	 */
	private void addItemView(Item item, LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View view = inflater.inflate(R.layout.context_view_item, container, false);
		view.setContentDescription(getString(item.string_id));
		IconButton btn = (IconButton) view.findViewById(R.id.ctx_item_icon);
		btn.setContentDescription(getString(item.string_id));
		Resources res = inflater.getContext().getResources();
		if (res instanceof ProxyResources) {
			btn.setImageDrawable(((ProxyResources) res).getDrawable(item.icon_name, new String[]{"ctx"}));
		} else
			btn.setImageDrawable(res.getDrawable(item.icon_id));
		TextView label = (TextView) view.findViewById(R.id.ctx_item_label);
		label.setText(getString(item.string_id));
		// The label takes the item's res_id, so update() and onClick() can find the row through
		// it. The row itself is the label's parent and is what receives clicks.
		label.setId(item.res_id);
		container.addView(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		final Context context = inflater.getContext();
		int max_width = (max_visible_items * 2 + 1) * getDlgMgr().getCellSize();
		final MaxWidthHorizontalScrollView scrl = new MaxWidthHorizontalScrollView(context, max_width);
		scrl.setId(android.R.id.list);
		scrl.setHorizontalScrollBarEnabled(false);
		final LinearLayout list = new LinearLayout(inflater.getContext());
		// The tag lets update() find this inner list with findViewWithTag(this) in order to change
		// its orientation.
		list.setTag(this);
		scrl.addView(list, -1, -1);
		for (Item item : items) {
			addItemView(item, inflater, list, saved);
		}
		LinearLayout all = new LinearLayout(inflater.getContext());
		all.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 lets the scroll view take all space left beside the fixed-width
		// drag handle.
		scrl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		ImageView img = new ImageView(inflater.getContext());
		img.setId(R.id.ctx_item_drag);
		img.setLayoutParams(new LinearLayout.LayoutParams(getDlgMgr().getIconSize(), ViewGroup.LayoutParams.MATCH_PARENT));
		img.setClickable(false);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.icon_drag);
		all.addView(scrl);
		all.addView(img);
		return setContentView(all);
	}

	/**
	 * Ids with no entry in items, such as setup, readrate or dictionary, get a new throwaway Item,
	 * so setting enabled on them changes nothing that is displayed.
	 */
	private Item getItem(int id) {
		for (Item item : items)
			if (item.res_id == id)
				return item;
		return new Item(0, 0, 0, 0, "");
	}

	@Override
	public int getGravity() {
		return Gravity.LEFT | Gravity.TOP;
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	/**
	 * The touch point and the handle position are both in window coordinates, and the check
	 * includes the edges, so only the drag icon at the end of the strip starts a move.
	 */
	@Override
	public boolean isDraggableAt(int x, int y) {
		View v = getWrapperView().findViewById(R.id.ctx_item_drag);
		int vl[] = new int[2];
		v.getLocationInWindow(vl);
		if (x >= vl[0] && x <= (vl[0] + v.getWidth()) && y >= vl[1] && y <= (vl[1] + v.getHeight()))
			return true;
		return false;
	}

	@Override
	public void onStart() {
		show_expanded = false;
		final IPropertyInfo rrpi = getDlgMgr().resolveAppsProperty("bookviewer.readrate.show", null);
		// The readrate flag is true only when the apps property exists and its value parses as
		// "true".
		show_readrate = (rrpi != null) && Boolean.valueOf(rrpi.getValue());
		super.onStart();
	}

	/**
	 * Unless keepStateOnStop() was called, for example before opening a bookmark editor, stopping
	 * the dialog clears the shared screen context and repaints the frame. Branches that set
	 * ctx_dlg to false beforehand also skip this step.
	 */
	@Override
	public void onStop() {
		super.onStop();
		ReaderActivity ract = ((ReaderActivity) getDlgMgr().getActivity());
		if (ReaderContext.ctx_dlg && !keep_state_on_stop) {
			ReaderContext.cleanScrContext();
			ract.frame.requestRepaint(false);
		}
	}

	@SuppressLint("NewApi")
	private void updateDelimiter(LinearLayout ll) {
		// Divider drawables need API 11; on older versions the list shows no dividers.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			if (show_expanded) {
				ll.setDividerDrawable(horizontal_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			} else {
				ll.setDividerDrawable(vertical_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
		}
	}

	@Override
	public void update() {
		// The dialog closes itself when there is no activity, no open document, or the context
		// flag has been cleared elsewhere.
		if (getActivity() == null) {
			close();
			return;
		} else if (ReaderContext.getDocument() == null) {
			close();
			return;
		} else if (!ReaderContext.ctx_dlg) {
			close();
			return;
		}
		ReaderContext.showSelectionControls(true);
		final LinearLayout ll = (LinearLayout) getContentView().findViewWithTag(this);
		if (show_expanded && ll.getOrientation() != LinearLayout.VERTICAL) {
			ll.setOrientation(LinearLayout.VERTICAL);
			updateDelimiter(ll);
		} else if (!show_expanded && ll.getOrientation() != LinearLayout.HORIZONTAL) {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			updateDelimiter(ll);
		}

		ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
		String sel_text = ssel == null ? null : ssel.getText();
		int sel_text_length = sel_text == null ? 0 : sel_text.length();
		boolean sel_is_image = ReaderContext.ctx_dlg_image != null;
		// The ctx_dlg_cmd string is turned into a command. The command's label id also becomes the
		// text of the command row in expanded mode.
		Cmd cmd = Cmd.valueOfString(ReaderContext.ctx_dlg_cmd);
		getItem(R.id.ctx_btn_follow_link).enabled = ReaderContext.ctx_dlg_link != null;
		getItem(R.id.ctx_btn_expand_image).enabled = ReaderContext.ctx_dlg_image != null;
		getItem(R.id.ctx_btn_setup).enabled = true;
		getItem(R.id.ctx_btn_quote).enabled = ssel != null && ssel.type == SelectionType.GENERIC && sel_text_length > 0;
		getItem(R.id.ctx_btn_bookmark).enabled = ssel != null && !sel_is_image;
		// Search and web search need 1 to 79 characters; for example, an 80-character selection
		// hides both buttons.
		getItem(R.id.ctx_btn_search).enabled = sel_text_length > 0 && sel_text_length < 80 && !sel_is_image;
		getItem(R.id.ctx_btn_google).enabled = sel_text_length > 0 && sel_text_length < 80 && !sel_is_image;
		getItem(R.id.ctx_btn_share).enabled = sel_text_length > 0 || sel_is_image;
		getItem(R.id.ctx_btn_readrate).enabled = sel_text_length > 0 && show_readrate && !sel_is_image;
		getItem(R.id.ctx_btn_translate).enabled = sel_text_length > 0 && !sel_is_image;
		getItem(R.id.ctx_btn_tts).enabled = ssel != null && !sel_is_image;
		getItem(R.id.ctx_btn_copy).enabled = sel_text_length > 0 && !sel_is_image;
		// The zone command appears only in expanded mode and only when it is not NoOp.
		getItem(R.id.ctx_btn_cmd).enabled = cmd != Cmd.NoOp && show_expanded;
		getItem(R.id.ctx_btn_cmd).string_id = cmd.cmd_res_id;
		getItem(R.id.ctx_btn_menu).enabled = true;
		getItem(R.id.ctx_btn_expand).enabled = true;
		ReaderContext.getJniWrapper();
		{
			int counter = 0;
			if (!show_expanded) {
				// The cap is recomputed on each collapsed update, because max_visible_items or the
				// cell size may change, and the view is invalidated only when the value changes.
				int max_width = (max_visible_items * 2 + 1) * getDlgMgr().getCellSize();
				MaxWidthHorizontalScrollView s = (MaxWidthHorizontalScrollView) getContentView().findViewById(android.R.id.list);
				if (s.mMaxWidth != max_width) {
					s.mMaxWidth = max_width;
					s.invalidate();
				}
			}
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (item.enabled)
					counter++;
			}
		}
		for (Item item : items) {
			TextView view = (TextView) getContentView().findViewById(item.res_id);
			// If a label cannot be found, update returns here and does not reach super.update().
			if (view == null)
				return;
			ViewGroup parent = (ViewGroup) view.getParent();
			if (!item.enabled) {
				parent.setOnClickListener(null);
				parent.setOnLongClickListener(null);
				parent.setVisibility(View.GONE);
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.setOnClickListener(this);
				// In collapsed mode labels are hidden and a long press shows the content
				// description instead. In expanded mode the labels are shown, with the command's
				// own text and "collapse" on the expand row.
				if (!show_expanded)
					Utils.showDescriptionOnLongClick(parent);
				if (!show_expanded) {
					view.setVisibility(View.GONE);
				} else {
					if (item.res_id == R.id.ctx_btn_cmd)
						view.setText(item.string_id);
					else if (item.res_id == R.id.ctx_btn_expand)
						view.setText(R.string.txt_collapse);
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		super.update();
	}

	@Override
	public void onClick(View v) {
		try {
			ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
			if (!ReaderContext.ctx_dlg) {
				close();
				return;
			}
			DialogManager dmgr = (DialogManager) getDlgMgr();
			// findViewById searches the tapped row and its children, so the label id inside it
			// selects the branch. The selection is read before close(), ahead of the cleanup that
			// onStop may perform.
			if (v.findViewById(R.id.ctx_btn_menu) != null) {
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Menu);
				dmgr.showToolbars();
				dmgr.showDiskbar();
			} else if (v.findViewById(R.id.ctx_btn_setup) != null) {
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Setup);
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				// Screen state is saved into the document properties before leaving for the
				// options screen.
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				final Intent intent = new Intent(ract, OptionsActivity.class);
				intent.putExtra("EXTRA_SUBSET", "context menu");
				startActivity(intent);
			} else if (v.findViewById(R.id.ctx_btn_cmd) != null) {
				final Cmd cmd = Cmd.valueOf(ReaderContext.ctx_dlg_cmd);
				close();
				final ReaderView rw = (ReaderView) ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				dmgr.ract.onAction(rw, cmd);
			} else if (v.findViewById(R.id.ctx_btn_quote) != null) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Highlight);
				ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
				if (ReaderContext.ctx_dlg_ssel != null) {
					if (ReaderContext.ctx_dlg_ssel.type == SelectionType.BOOKMARK) {
						ReaderContext.bookmarkEditInfo.bookmarks.add(ReaderContext.getDocument().getBookmark(ReaderContext.ctx_dlg_ssel.getIndex()));
					}
					keepStateOnStop();
					ReaderContext.bookmarkEditInfo.edit_mode = 4;
					dmgr.showEditBookmarkColorDialog();
				}
				close();
			} else if (v.findViewById(R.id.ctx_btn_bookmark) != null) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Bookmark);
				ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
				if (ReaderContext.ctx_dlg_ssel != null) {
					if (ReaderContext.ctx_dlg_ssel != null && ReaderContext.ctx_dlg_ssel.type == SelectionType.BOOKMARK) {
						ReaderContext.bookmarkEditInfo.bookmarks.add(ReaderContext.getDocument().getBookmark(ReaderContext.ctx_dlg_ssel.getIndex()));
					}
					keepStateOnStop();
					// Same flow as quote, but it opens the note editor in mode 6.
					ReaderContext.bookmarkEditInfo.edit_mode = 6;
					dmgr.showEditBookmarkNoteDialog();
				}
				close();
			} else if (v.findViewById(R.id.ctx_btn_search) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String s = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Search);
				dmgr.showSearchDialog(s);
			} else if (v.findViewById(R.id.ctx_btn_google) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String s = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Google);
				ract.startSearch(s, false, null, true);
			} else if (v.findViewById(R.id.ctx_btn_translate) != null) {
				// Clearing ctx_dlg first makes onStop skip the context cleanup, so the selection
				// is not cleared by closing the dialog.
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String s = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Translate);
				ract.showTranslation(s);
			} else if (v.findViewById(R.id.ctx_btn_dictionary) != null) {
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String s = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Dictionary);
				ract.showTranslation(s);
			} else if (v.findViewById(R.id.ctx_btn_tts) != null) {
				ReaderContext.ctx_dlg = false;
				ReaderContext.showSelectionControls(false);
				close();
				// The repaint is done here because onStop skips it once ctx_dlg is false.
				ract.frame.requestRepaint(false);
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_TTS);
				dmgr.showDialog("tts_control_dialog");
			} else if (v.findViewById(R.id.ctx_btn_share) != null) {
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Share);
				// An image selection is shared as a stream and anything else as text. The
				// selection is captured before close().
				if (ReaderContext.ctx_dlg_image != null)
					shareImage(ReaderContext.ctx_dlg_image);
				else
					shareText(sel, false);
			} else if (v.findViewById(R.id.ctx_btn_readrate) != null) {
				ReaderContext.showSelectionControls(false);
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Readrate);
				shareText(sel, true);
			} else if (v.findViewById(R.id.ctx_btn_copy) != null) {
				ScrSelection sel = ReaderContext.ctx_dlg_ssel;
				String s = sel != null ? sel.getText() : null;
				close();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Copy);
				putToClipboard(s);
			} else if (v.findViewById(R.id.ctx_btn_follow_link) != null) {
				close();
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				if (rw != null && ReaderContext.ctx_dlg_link != null)
					((ReaderView) rw).selectLinkAt(ReaderContext.ctx_dlg_link.uri, ReaderContext.ctx_dlg_link.dlink);
			} else if (v.findViewById(R.id.ctx_btn_expand_image) != null) {
				close();
				ScrView rw = ReaderContext.findScrView(ReaderContext.ctx_dlg_smgr_id);
				if (rw != null && ReaderContext.ctx_dlg_image != null)
					((ReaderView) rw).selectLinkAt(ReaderContext.ctx_dlg_image.uri, ReaderContext.ctx_dlg_image.dlink);
			} else if (v.findViewById(R.id.ctx_btn_expand) != null) {
				// The expand button toggles the mode without closing the dialog, then re-runs
				// update() and relayouts the content so the new orientation and label visibility
				// take effect.
				if (show_expanded)
					show_expanded = false;
				else
					show_expanded = true;
				update();
				getContentView().requestLayout();
			} else {
				close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * Does nothing for a null or empty uri. The MIME type comes from the file extension. The
	 * stream uri points to a local HTTP path, with the book-internal uri escaped by Uri.encode
	 * into one path segment.
	 */
	private void shareImage(ScrLink link) {
		String uri = link.uri;
		if (uri == null || uri.length() == 0)
			return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(GlobalUtils.getMimeType(com.cyvevo.util.Utils.getFileExtension(uri)));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:45068/book/" + Uri.encode(uri)));
		startActivity(Intent.createChooser(intent, getResources().getText(R.string.txt_share)));
	}

	/**
	 * @param toReadrate if true share Quote to Readrate
	 */
	private void shareText(ScrSelection sel, boolean toReadrate) {
		// With a null selection nothing is shared.
		if (sel == null)
			return;
		String text = sel.getText();
		JniWrapper jdev = ReaderContext.getJniWrapper();
		Intent sendIntent = new Intent();
		// When a document is open, book metadata, selection anchors and a pending result with
		// request code 3 go along with the text. An empty hash gives a null meta_id; otherwise the
		// hash is sent with an "MD5:" prefix.
		if (jdev.getDocument() != null) {
			Document doc = jdev.getDocument();
			String title = jdev.getPropertyValue("doc.book-title");
			String authors = doc.getAllAuthorsString("|");
			File file = new File(ReaderContext.getDocPath());
			String isbn = jdev.getPropertyValue("doc.isbn");
			String md5 = jdev.getPropertyValue("doc.hash128");
			md5 = !TextUtils.isEmpty(md5) ? "MD5:" + md5 : null;
			sendIntent.putExtra("title", title);
			sendIntent.putExtra("author", authors);
			sendIntent.putExtra("filename", file.getName());
			sendIntent.putExtra("isbn", isbn);
			sendIntent.putExtra("meta_id", md5);
			sendIntent.putExtra("comment", (String) null);
			sendIntent.putExtra("text", text);
			sendIntent.putExtra("extra.filepath", file.getAbsolutePath());
			sendIntent.putExtra("bookmark.anchor", sel.getAnchorUri());
			sendIntent.putExtra("bookmark.sel_start", sel.getStartUri());
			sendIntent.putExtra("bookmark.sel_end", sel.getStopUri());
			sendIntent.putExtra("bookmark.pi", getActivity().createPendingResult(3, new Intent(), 0));
		} else if (toReadrate) {
			// Do not share Quote to Readrate if there is no a book
			return;
		}
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// The readrate case starts one explicit activity class in another package with no chooser.
		// A normal share goes through the system chooser.
		if (toReadrate) {
			sendIntent.setClassName("com.fentaria.reader", "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity");
			startActivity(sendIntent);
		} else {
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_share)));
		}
	}

	@SuppressLint("NewApi")
	private void putToClipboard(String text) {
		// Null or empty text is not copied.
		if (text == null || text.length() == 0)
			return;
		String msg = text;
		// The clip label and the toast use a short form of the text. Text longer than 32
		// characters becomes its first 30 characters plus an ellipsis; for example, 40 characters
		// give a 31-character label. Text of 31 or 32 characters stays whole.
		if (text.length() > 32)
			msg = text.substring(0, 30) + "\u2026";
		// Before API 11 only the legacy text clipboard exists; newer versions store a labelled
		// ClipData.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(msg, text);
			clipboard.setPrimaryClip(clip);
		}
		msg = getString(R.string.txt_copied_to_clipboard, msg);
		getDlgMgr().showToast(msg);
	}
}
