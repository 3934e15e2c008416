/*
 * Lets the user edit the text notes and images attached to the bookmarks in bei in a full-screen
 * dialog. setupBookmark runs first: it creates a temporary bookmark when none is selected and
 * fills the bookmark_notes group with one view per bookmark element, an EditText for type 3 (text)
 * and an ImageView for type 1 (image). Each child view carries its BookmarkElement as its tag, and
 * the group carries "bm:" plus the bookmark index, so saveNoteObjects and addNoteObjects act only
 * on the bookmark currently shown. Edits stay in the views until OK or the image picker command
 * calls saveNoteObjects, and focus changes decide which toolbar buttons are visible.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.TOCActivity;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.io.File;
import java.io.FileOutputStream;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.ITopObjectCfg;

/**
 * Handles its own button clicks and the focus changes of every note view it creates.
 */
public class EditBookmarkNote extends BookmarkDialog implements View.OnClickListener, View.OnFocusChangeListener {

	public EditBookmarkNote() {
		super(R.layout.edit_bookmark_note);
	}

	@Override
	public int getGravity() {
		// Fills the whole window; together with the FILL_PARENT sizes below and isMovable
		// returning false, the dialog cannot be dragged.
		return Gravity.FILL;
	}

	@Override
	public int getDesiredWidth() {
		return ViewGroup.LayoutParams.FILL_PARENT;
	}

	@Override
	public int getDesiredHeight() {
		return ViewGroup.LayoutParams.FILL_PARENT;
	}

	@Override
	public boolean isMovable() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		// Toolbar styling from the theme config is optional; without a "toolbar" entry the layout
		// keeps its defaults.
		ITopObjectCfg tb_cfg = getConfig().getGuiObject("toolbar");
		if (tb_cfg != null) {
			View bookmark_controls = view.findViewById(R.id.bookmark_controls);
			setBackground(bookmark_controls, tb_cfg);
			if (bookmark_controls instanceof LinearLayout) {
				// setDividerDrawable exists on LinearLayout only from API level 11, so older
				// devices skip the divider.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					((LinearLayout)bookmark_controls).setDividerDrawable(
							Utils.makeDrawable(getActivity(), tb_cfg.getString("divider", "drawableMenuDivider"), null));
				}
			}
			net.lanlelin.ui.theme.android.Utils.styleTextView(getActivity(), tb_cfg, "textview-title", "MenuItem", (TextView)view.findViewById(R.id.tv_title));
		}
	}

	/**
	 * Add a new object (text) to notes
	 * @param bm
	 */
	private void addNoteObjects(BookmarkItem bm) {
		// Works only when the notes group currently shows this bookmark, that is, when its tag is
		// "bm:" plus bm.index; otherwise nothing is added.
		if (bm != null && getContentView() != null) {
			ViewGroup grp = (ViewGroup)getContentView().findViewById(R.id.bookmark_notes);
			String bm_tag = "bm:" + bm.index;
			if (grp != null && bm_tag.equals(grp.getTag())) {
				// Reuses an existing empty text note instead of adding a second one: focus moves
				// to it, and the scroll view scrolls to its top edge.
				for(int i = 0; i < grp.getChildCount(); i++) {
					View cv = grp.getChildAt(i);
					if (cv.getTag() instanceof BookmarkElement) {
						BookmarkElement el = (BookmarkElement)cv.getTag();
						if (el.type == 3) {
							TextView tv = (TextView)cv;
							if (TextUtils.isEmpty(tv.getText())) {
								cv.requestFocus();
								if (grp.getParent() instanceof ScrollView) {
									((ScrollView)grp.getParent()).smoothScrollTo(0, cv.getTop());
								}
								return;
							}
						}
					}
				}
				// The new note gets element id 0; saveNoteObjects later replaces the tag with an
				// element carrying the id returned by setBookmarkNote.
				BookmarkElement bel = new BookmarkElement(3, bm.index, 0);
				EditText edt = new EditText(grp.getContext());
				edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				edt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_NONE);
				edt.setBackgroundResource(R.drawable.background_notes_comment);
				edt.setTag(bel);
				edt.setFocusable(true);
				edt.setFocusableInTouchMode(true);
				edt.setOnFocusChangeListener(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				// Inserted at index 0, so the new note is the first child, and the scroll view
				// moves to the top to show it.
				grp.addView(edt, 0, lp);
				edt.requestFocus();
				if (grp.getParent() instanceof ScrollView) {
					((ScrollView)grp.getParent()).smoothScrollTo(0, 0);
				}
			}
		}
	}

	/**
	 * Puts object (Notes) from the given bookmark to views corresponding
	 * to the bookmark.
	 * @param bm - the bookmark or null.
	 */
	private void loadNoteObjects(BookmarkItem bm) {
		if (getContentView() != null) {
			ViewGroup grp = (ViewGroup)getContentView().findViewById(R.id.bookmark_notes);
			if (grp != null) {
				// A null bookmark clears the group and its tag, which also stops saveNoteObjects
				// and addNoteObjects from matching any bookmark.
				if (bm == null) {
					grp.setTag(null);
					grp.removeAllViews();
				} else {
					String bm_tag = "bm:" + bm.index;
					// Views are rebuilt from scratch only when a different bookmark is shown; for
					// the same bookmark the existing views are reused, so text typed in them
					// survives a reload.
					if (!bm_tag.equals(grp.getTag())) {
						grp.setTag(bm_tag);
						grp.removeAllViews();
					}
					BookmarkElement[] elements = bm.getElements();
					boolean has_notes = false;
					for(int i = 0; i < elements.length; i++) {
						if (elements[i].type == 3) {
							has_notes = true;
						}
					}
					// Guarantees at least one text editor: with no type 3 element, an empty one
					// with id 0 is put first. For elements [image] the list becomes [new note,
					// image].
					if (!has_notes) {
						BookmarkElement[] tmp = new BookmarkElement[elements.length + 1];
						tmp[0] = new BookmarkElement(3, bm.index, 0);
						System.arraycopy(elements, 0, tmp, 1, elements.length);
						elements = tmp;
					}
					for(int i = 0; i < elements.length; i++) {
						BookmarkElement el = elements[i];
						// Reconciles by position: the child at i is kept only if its tag equals
						// elements[i]; otherwise it is removed and a new view is inserted at the
						// same index.
						View cv = grp.getChildAt(i);
						if (cv != null && !el.equals(cv.getTag())) {
							grp.removeView(cv);
							cv = null;
						}
						if (cv == null) {
							switch (el.type) {
							case 1:
								cv = new ImageView(grp.getContext());
								// Converts 8 dp of padding to pixels for the current density, for
								// example 16 px at density 2.0.
								int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
								cv.setPadding(pad, pad, pad, pad);
								cv.setClickable(true);
								break;
							case 3:
								cv = new EditText(grp.getContext());
								((EditText)cv).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
								((EditText)cv).setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_NONE);
								((EditText)cv).setBackgroundResource(R.drawable.background_notes_comment);
								break;
							default:
								cv = new View(grp.getContext());
								break;
							}
							cv.setTag(el);
							cv.setFocusable(true);
							cv.setFocusableInTouchMode(true);
							cv.setOnFocusChangeListener(this);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER;
							grp.addView(cv, i, lp);
						}
						// Media is pushed into a view only when the stored data differs from what
						// el.media last cached, so unchanged views keep their content.
						BaseMedia data = bm.getElementData(el);
						switch (el.type) {
						case 1:
							if (data instanceof ImageMedia) {
								Drawable dr = ((ImageView)cv).getDrawable();
								// An image is reloaded when the view has no bitmap yet or the
								// stored media changed; el.media then records what the view shows.
								if (dr == null || !(dr instanceof BitmapDrawable) || !data.equals(el.media)) {
									el.media = data;
									((ImageView)cv).setImageBitmap(((ImageMedia)data).toBitmap());
								}
							} else {
								el.media = null;
								((ImageView)cv).setImageDrawable(null);
							}
							break;
						case 3:
							if (data instanceof TextMedia) {
								// Text is rewritten when the stored note changed or the editor is
								// empty; text the user typed stays as long as the stored data is
								// unchanged.
								if (!data.equals(el.media) || TextUtils.isEmpty(((TextView)cv).getText())) {
									el.media = data;
									((TextView)cv).setText(((TextMedia)data).toCharSequence());
								}
							} else {
								el.media = null;
								((TextView)cv).setText("");
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Get notes and images a stored or modified in respective views
	 * and save them. As updated BookmarkElement instances new instances
	 * as modified are created and set as tags of respective views.
	 * Must be called prior to loadNoteObjects.
	 * @param bm
	 */
	private void saveNoteObjects(BookmarkItem bm) {
		if (bm != null && getContentView() != null) {
			ViewGroup grp = (ViewGroup)getContentView().findViewById(R.id.bookmark_notes);
			String bm_tag = "bm:" + bm.index;
			// Skipped unless the notes group shows this bookmark, since otherwise its child views
			// belong to another one.
			if (grp != null && bm_tag.equals(grp.getTag())) {
				for(int i = 0; i < grp.getChildCount(); i++) {
					View cv = grp.getChildAt(i);
					if (cv.getTag() instanceof BookmarkElement) {
						BookmarkElement el = (BookmarkElement)cv.getTag();
						// data is the stored media; it is compared with what the view shows to
						// decide whether anything must be written.
						BaseMedia data = bm.getElementData(el);
						switch (el.type) {
						case 1:
							Drawable dr = ((ImageView)cv).getDrawable();
							// A missing bitmap, or a drawable that is not a bitmap (as left by the
							// erase commands), deletes the stored image.
							if (dr instanceof BitmapDrawable) {
								if (((BitmapDrawable)dr).getBitmap() == null) {
									bm.setBookmarkImage(el, null);
									el.media = null;
								} else
								if (el.media instanceof ImageMedia && !el.media.equals(data)) {
									long id = bm.setBookmarkImage(el, (ImageMedia)el.media);
									// When the store returns a different id, the view's tag is
									// replaced by a new element with that id and freshly read
									// media, so later saves update that entry.
									if (id != el.element_id) {
										BookmarkElement el1 = new BookmarkElement(el.type, el.bookmark_index, id);
										el1.media = bm.getElementData(el1);
										cv.setTag(el1);
									}
								}
							} else {
								bm.setBookmarkImage(el, null);
								el.media = null;
							}
							break;
						case 3:
							CharSequence cseq = ((TextView)cv).getText();
							// An emptied editor deletes the stored note, but only if one exists;
							// an empty new note writes nothing.
							if (TextUtils.isEmpty(cseq)) {
								if (data != null) {
									bm.setBookmarkNote(el, null);
									el.media = null;
								}
							} else {
								String text = cseq.toString();
								// Writes only when the text changed. For example, a new note with
								// element id 0 and text "abc" is stored, and if setBookmarkNote
								// returns 17, the editor's tag becomes element (3, bm.index, 17).
								if (!(data instanceof TextMedia) || !text.equals(((TextMedia)data).getString())) {
									TextMedia media = TextMedia.fromString(null, "text/plain", text);
									long id = bm.setBookmarkNote(el, media);
									if (id != el.element_id) {
										BookmarkElement el1 = new BookmarkElement(el.type, el.bookmark_index, id);
										el1.media = bm.getElementData(el1);
										cv.setTag(el1);
									}
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	private void showButton(int id, boolean visible) {
		// Missing buttons are ignored, so a layout without some of these commands still works.
		View btn = getContentView().findViewById(id);
		if (btn != null) {
			btn.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// A text note offers share and delete when it has text; an image can be shared or erased
		// when it holds a bitmap; screenshot_make is offered for both. When focus is lost, only
		// screenshot_make stays, and cmd_note_add is hidden in every case.
		if (hasFocus && v.getTag() instanceof BookmarkElement) {
			BookmarkElement bel = (BookmarkElement)v.getTag();
			if (bel.type == 3) {
				boolean empty = TextUtils.isEmpty(((TextView)v).getText());
				showButton(R.id.cmd_share, !empty);
				showButton(R.id.cmd_note_add, false);
				showButton(R.id.cmd_screenshot_make, true);
				showButton(R.id.cmd_screenshot_erase, false);
				showButton(R.id.cmd_delete, !empty);
			} else
			if (bel.type == 1) {
				boolean empty = !(((ImageView)v).getDrawable() instanceof BitmapDrawable);
				showButton(R.id.cmd_share, !empty);
				showButton(R.id.cmd_note_add, false);
				showButton(R.id.cmd_screenshot_make, true);
				showButton(R.id.cmd_screenshot_erase, !empty);
				showButton(R.id.cmd_delete, false);
			} else {
				showButton(R.id.cmd_share, false);
				showButton(R.id.cmd_note_add, false);
				showButton(R.id.cmd_screenshot_make, false);
				showButton(R.id.cmd_screenshot_erase, false);
				showButton(R.id.cmd_delete, false);
			}
		} else {
			showButton(R.id.cmd_share, false);
			showButton(R.id.cmd_note_add, false);
			showButton(R.id.cmd_screenshot_make, true);
			showButton(R.id.cmd_screenshot_erase, false);
			showButton(R.id.cmd_delete, false);
		}
	}

	@Override
	protected void setupBookmark() {
		bei.edit_mode = 6;
		// With nothing selected, a bookmark is created and marked temporary, so Cancel deletes it
		// and OK saves it for good.
		if (bei.bookmarks.isEmpty() && createBookmark(true, false)) {
			bei.bookmarks.first().setTemporary(true);
		}
		if (!bei.bookmarks.isEmpty()) {
			for(BookmarkItem bm: bei.bookmarks) {
				bm.updateSelections();
			}
		}
		// The views are not reloaded when restoring saved state. With more than one bookmark the
		// notes area stays empty, because notes are edited for a single bookmark only.
		if (!restoring_from_saved_state) {
			if (bei.bookmarks.size() == 1) {
				loadNoteObjects(bei.bookmarks.first());
			} else {
				loadNoteObjects(null);
			}
		}

		setOnClickListener(R.id.cmd_ok);
		setOnClickListener(R.id.cmd_share);
		setOnClickListener(R.id.cmd_note_add);
		setOnClickListener(R.id.cmd_screenshot_make);
		setOnClickListener(R.id.cmd_delete);
		setOnClickListener(R.id.cmd_erase);
		setOnClickListener(R.id.cmd_screenshot_erase);
		setOnClickListener(R.id.cmd_cancel);

		IDialogManager dmgr = getDlgMgr();
		if (dmgr instanceof DialogManager) {
			((DialogManager)dmgr).requestRepaint(false);
		}
	}

	public void onClick(View v) {
		try {
			int id = v.getId();
			// The three erase commands only clear the focused view; the stored note or image is
			// removed on the next save.
			if (id == R.id.cmd_delete || id == R.id.cmd_erase || id == R.id.cmd_screenshot_erase) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentDelete);
				View focus = getDialog().getWindow().getCurrentFocus();
				if (focus != null && focus.getTag() instanceof BookmarkElement) {
					BookmarkElement be = (BookmarkElement)focus.getTag();
					switch (be.type) {
					case 1:
						((ImageView)focus).setImageDrawable(null);
						break;
					case 3:
						((TextView)focus).setText("");
						break;
					}
				}
				getDlgMgr().updateAll();
			} else
			if (id == R.id.cmd_share) {
				View focus = getDialog().getWindow().getCurrentFocus();
				if (focus != null && focus.getTag() instanceof BookmarkElement) {
					BookmarkElement be = (BookmarkElement)focus.getTag();
					switch (be.type) {
					case 1:
						try {
							Drawable dr = ((ImageView)focus).getDrawable();
							if (dr instanceof BitmapDrawable && ((BitmapDrawable)dr).getBitmap() != null) {
								// The image is written as JPEG at quality 90 into the export
								// directory, named by its element id (for example 17.jpg), and
								// shared through a file Uri.
								String dir = ReaderContext.getJniWrapper().getPropertyValue("prf.export.dir");
								File file = new File(dir, be.element_id + ".jpg");
								Bitmap bm = ((BitmapDrawable)dr).getBitmap();
								FileOutputStream out = new FileOutputStream(file);
								try {
									bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
								} finally {
									// Closing in finally releases the file even when compression
									// throws; the surrounding catch then logs the error and no
									// share starts.
									out.close();
								}
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
						        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						        sendIntent.setType("image/jpeg");
						        startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.txt_share)));
							}
						} catch (Exception e) {
							Log.e("bookmarks", e, "Error exporting a picture");
						}
						break;
					case 3:
						try {
							CharSequence text = ((TextView)focus).getText();
							if (!TextUtils.isEmpty(text)) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.txt_share)));
							}
						} catch (Exception e) {
							Log.e("bookmarks", e, "Error exporting a note");
						}
						break;
					}
				}
			} else
			if (id == R.id.cmd_note_add) {
				if (bei.bookmarks.size() == 1) {
					addNoteObjects(bei.bookmarks.first());
				}
			} else
			if (id == R.id.cmd_screenshot_make) {
				// Notes are saved and the views cleared before the dialog closes, so edits are
				// kept while the picker is open; the picker's result comes back to the host
				// activity with request code 2.
				Activity activity = getActivity();
				for(BookmarkItem bm: bei.bookmarks) {
					saveNoteObjects(bm);
				}
				loadNoteObjects(null);
				keepStateOnStop();
				close();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		        intent.setType("image/*");
				if (activity instanceof TOCActivity) {
		            activity.startActivityForResult(intent, 2);
		        } else
				if (activity instanceof ReaderActivity) {
		            activity.startActivityForResult(intent, 2);
		        }
			} else {
				if (id == R.id.cmd_ok) {
					// Each bookmark's edits are saved; a temporary bookmark becomes permanent and
					// is saved, while the others only refresh their selections.
					for(BookmarkItem bm: bei.bookmarks) {
						saveNoteObjects(bm);
						if (bm.isTemporary()) {
							bm.setTemporary(false);
							GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentAdd);
							saveBookmark(bm);
						} else {
							GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_CommentEdit);
							bm.updateSelections();
						}
					}
					loadNoteObjects(null);
				}
				if (id == R.id.cmd_cancel) {
					// Deletes the bookmarks created temporarily by setupBookmark; edits to
					// existing ones were never saved, so they are dropped along with the views.
					for(BookmarkItem bm: bei.bookmarks) {
						if (bm.isTemporary()) {
							bm.doc.delBookmark(bm);
						}
					}
					loadNoteObjects(null);
				}
				IDialogManager dmgr = getDlgMgr();
				// In stick or TOC mode the bookmark dialog is reopened; the bookmarks are cleared
				// only outside TOC mode and when auto_id is 0.
				if (bei.stick_mode || bei.toc_mode) {
					keepStateOnStop();
					bei.edit_mode = 0;
					if (!bei.toc_mode && bei.auto_id == 0) {
						bei.bookmarks.clear();
					}
					close();
					dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_dialog"));
				} else {
					close();
				}
				if (dmgr instanceof DialogManager) {
					((DialogManager)dmgr).requestRepaint(false);
				}
				dmgr.updateAll();
			}
		} catch(Throwable t) {
			// Any failure is logged and the dialog is closed, and errors from close() itself are
			// ignored.
			Log.e("bookmarks", t, "Unexpected exception");
			try {
				close();
			} catch(Throwable t1) {
			}
		}
	}
}
