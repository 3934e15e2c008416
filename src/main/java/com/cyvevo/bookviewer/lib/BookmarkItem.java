/*
 * Wraps a native bookmark handle and mirrors its properties in Java fields, which are parsed from
 * and written back to a JSON string kept on the native side. The constructor reads the bookmark's
 * index and calls load, which resets every field to its default and then parses the JSON. Setters
 * change fields and raise is_dirty, and save serializes the non-default fields back to native. The
 * mark, deleted and temporary setters also bump the owning Document's bookmark version and refresh
 * native selections. Image and note elements go through the owning Document, and each change
 * reloads the element list, which also derives the icon.
 */
package com.cyvevo.bookviewer.lib;

import android.net.Uri;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookviewer.ReaderContext;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper to access information about bookmark values
 *
 */
public final class BookmarkItem extends NativeHandleWrapper implements Comparable<BookmarkItem> {
	// bookmarks json properties
	private static final String BOOKMARK_ANCHOR = "anchor";
	/**
	 * Key names of the JSON object that save writes and load reads; both sides must use the same
	 * strings.
	 */
	private static final String BOOKMARK_SEL_BGN = "bgn";
	private static final String BOOKMARK_SEL_END = "end";
	private static final String BOOKMARK_TEXT = "text";
	private static final String BOOKMARK_ICON = "icon";
	private static final String BOOKMARK_COLOR = "color";
	private static final String BOOKMARK_PAGENO = "pageno";
	private static final String BOOKMARK_IS_MARK = "bookmark";
	private static final String BOOKMARK_DELETED = "deleted";
	private static final String BOOKMARK_TEMP = "temporary";
	private static final String BOOKMARK_TIME = "time";

	/**
	 * Owning document; element data, bookmark version and removal all go through it.
	 */
	public final Document doc;
	/**
	 * Read once from the native handle in the constructor; equality, hashing, ordering and the
	 * selection key all depend only on this value.
	 */
	public final int index;
	
	private BookmarkColor color = BookmarkColor.NONE;
	private BookmarkIcon icon = BookmarkIcon.NONE;
	private String text;
	private String anchor;
	private String sel_bgn;
	private String sel_end;
	/**
	 * Page number as a float, zero when unknown; a page query parameter in a URI sets it to that
	 * value plus one.
	 */
	private float pageno;
	private BookmarkElement[] elements = BookmarkElement.emptyArray;
    private long time;
	private boolean is_mark;
	private boolean deleted;
	private boolean temporary;
	private boolean loaded;
	
	/**
	 * Package-visible flag that every setter raises when it changes a stored value.
	 */
	boolean is_dirty;
	
	
	/**
	 * The index must be read before load runs, because it is final and is used by other members.
	 */
	BookmarkItem(int bm_ptr, Document bm_doc) {
		super(bm_ptr);
		doc = bm_doc;
		index = getIndex0(getObjPtr());
		load();
	}
	
	public int getSelectionKey() {
		// Packs the selection type's ordinal above bit 24 and the index below it; with ordinal 1
		// and index 7 the key is 16777223. The index has to fit in 24 bits to stay apart from the
		// type bits.
		return (SelectionType.BOOKMARK.ordinal()<<24) | index;
	}
	
	@Override
    public int compareTo(BookmarkItem another) {
        // Orders by index difference, which gives a correct sign as long as indices are
        // non-negative.
        return index - another.index;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when their indices match; the document is not compared.
        return (this == o) || ((o instanceof BookmarkItem) && (index == ((BookmarkItem)o).index));
    }

    @Override
    public int hashCode() {
        return index;
    }

	@Override
	public void release() {
		// The document is told first, and then the base class release runs.
		doc.removeBookmarkItem(this);
		super.release();
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isMark() {
	    return is_mark;
	}
	
	public void setMark(boolean is_mark) {
        // Nothing is done when the value is unchanged, so the document version is not bumped
        // needlessly.
        if (this.is_mark != is_mark) {
        	this.is_mark = is_mark;
            is_dirty = true;
            doc.incrBookmarksVersion();
            updateSelections();
        }
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public void setDeleted(boolean deleted) {
        if (this.deleted != deleted) {
        	this.deleted = deleted;
            is_dirty = true;
            doc.incrBookmarksVersion();
            updateSelections();
        }
	}
	
	public boolean isTemporary() {
		return temporary;
	}
	
	public void setTemporary(boolean temporary) {
        if (this.temporary != temporary) {
        	this.temporary = temporary;
            is_dirty = true;
            doc.incrBookmarksVersion();
            updateSelections();
        }
	}
	
	public String getUri() {
		// Returns the first non-empty value of anchor, selection start and selection end, or null
		// when all three are null or empty.
		return (anchor != null && anchor.length() > 0) ? anchor : sel_bgn  != null && sel_bgn.length() > 0 ? sel_bgn : sel_end != null && sel_end.length() > 0 ? sel_end : null;
	}
	
	public float getPageNo() {
		return pageno;
	}
	
	private void setPagenoFromUri(String uri_str) {
		if (uri_str != null) {
			// For "...?page=4" the query value is "4" and pageno becomes 5.0; a missing, empty or
			// unparseable value leaves pageno unchanged.
			String pg = Uri.parse(uri_str).getQueryParameter("page");
			if (pg != null && pg.length() != 0) {
				try {
					pageno = Float.parseFloat(pg) + 1;
				} catch (Exception e) { }
			}
		}
	}
	
	public void setSelectionStart(String uri) {
		sel_bgn = uri;
		is_dirty = true;
		// The start URI sets the page only when there is no anchor or no page yet (pageno below
		// 1), so an anchor's page wins.
		if (anchor == null || pageno < 1)
			setPagenoFromUri(uri);
	}
	
	public void setSelectionEnd(String uri) {
		sel_end = uri;
		is_dirty = true;
		// The end URI is used for the page only when neither anchor nor start is set, or when the
		// page is still unset.
		if ((anchor == null && sel_bgn == null) || pageno < 1)
			setPagenoFromUri(uri);
	}

	public void setAnchorUri(String uri) {
		anchor = uri;
		is_dirty = true;
		if (uri != null) {
			// Unlike the selection setters, an anchor with a page parameter always replaces
			// pageno.
			String pg = Uri.parse(uri).getQueryParameter("page");
			if (pg != null && pg.length() != 0) {
				try {
					pageno = Float.parseFloat(pg) + 1;
				} catch (Exception e) { }
			}
		}
	}
	
	public BookmarkColor getColor() {
		return color;
	}
	
	public void setColor(BookmarkColor color) {
		// Null is stored as NONE, so the field is never null; setIcon does the same.
		if (color == null) color = BookmarkColor.NONE;
		if (this.color != color)
		{
			this.color = color;
			is_dirty = true;
		}
	}

	public BookmarkIcon getIcon() {
		return icon;
	}
	
	public void setIcon(BookmarkIcon icon) {
		if (icon == null) icon = BookmarkIcon.NONE;
		if (this.icon != icon)
		{
			this.icon = icon;
			is_dirty = true;
		}
	}

	public long getTime() {
	    return time;
	}

	public void setTime(long time) {
	    if (this.time != time) {
	        this.time = time;
	        is_dirty = true;
	    }
	}

	
	public boolean hasText() {
		return (text != null && text.length() > 0);
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		// Compares by reference first, which also covers two nulls, and then by equals, so only a
		// real change marks the bookmark dirty.
		if (!(this.text == text || (text != null && text.equals(this.text))))
		{
			this.text = text;
			is_dirty = true;
		}
	}
	
	public BookmarkElement[] getElements() {
		return elements;
	}
	
	public BaseMedia getElementData(BookmarkElement el) {
		BaseMedia result = null;
		if (el != null) {
			// element type 1 is an image, 3 is a note
			if (el.type == 1) {
				result = doc.getBookmarkImage(this, el.element_id);
			}
			else
			if (el.type == 3) {
				result = doc.getBookmarkNote(this, el.element_id);
			}
		}
		return result;
	}
	
	/**
	 * Sets image data of bookmark element or if el is null adds new image element.
	 * @param el bookmark element to replace data or null to add new element
	 * @param image image data to set
	 * @return id of image returned for an existing element, 0 otherwise
	 */
	public long setBookmarkImage(BookmarkElement el, ImageMedia image) {
		long result = 0;
		// An existing element is replaced in place and its id is returned; with a null element a
		// new one is added under id 0, and a null image together with a null element does nothing.
		if (el != null) {
			result = doc.setBookmarkImage(this, el.element_id, image);
		}
		else
			if (image != null) {
				doc.setBookmarkImage(this, 0, image);
			}            
		// When sync is on, the "doc" settings are saved and auto sync starts, the same step save
		// uses.
		if (SyncManager.isSyncEnabled()) {
			ReaderContext.getJniWrapper().saveSettings("doc");
			SyncManager.startAutoSync(GlobalUtils.getApplication(), 9);
		}
		// Reloads the elements so the array and the derived icon reflect the change.
		this.loadElements();
		return result;
	}

	/**
	 * Sets note data of bookmark element or if el is null adds new note element.
	 * @param el bookmark element to replace data or null to add new element
	 * @param note note media data to set
	 * @return id of note returned for an existing element, 0 otherwise
	 */
	public long setBookmarkNote(BookmarkElement el, TextMedia note) {
		long result = 0;
		if (el != null) {
			result = doc.setBookmarkNote(this, el.element_id, note);
		}
		else
			if (note != null) {
				doc.setBookmarkNote(this, 0, note);
			}
		if (SyncManager.isSyncEnabled()) {
			ReaderContext.getJniWrapper().saveSettings("doc");
			SyncManager.startAutoSync(GlobalUtils.getApplication(), 9);
		}
		this.loadElements();
		return result;
	}
	
	public void save() {
		JSONObject jobj;
		try {
			jobj = new JSONObject();
			
			// Only non-default values are written; load fills in defaults for missing keys, so the
			// pair round-trips.
			if (sel_bgn     != null) jobj.put(BOOKMARK_SEL_BGN, sel_bgn);
			if (sel_end     != null) jobj.put(BOOKMARK_SEL_END, sel_end);
			if (anchor      != null) jobj.put(BOOKMARK_ANCHOR,  anchor);
			if (text        != null) jobj.put(BOOKMARK_TEXT,    text);
			if (icon  != BookmarkIcon.NONE)     jobj.put(BOOKMARK_ICON,  icon.name());
			if (color != BookmarkColor.NONE)    jobj.put(BOOKMARK_COLOR, color.native_name());
			if (pageno > 0) jobj.put(BOOKMARK_PAGENO, pageno);
			// Time is stored as a decimal string, which valueOfTime parses back.
			if (time != 0)  jobj.put(BOOKMARK_TIME, Long.toString(time));
			if (is_mark)    jobj.put(BOOKMARK_IS_MARK, true);
			if (deleted)    jobj.put(BOOKMARK_DELETED, true);
			if (temporary)  jobj.put(BOOKMARK_TEMP, true);
			
			String jstr = jobj.toString();
			setJsonValue0(doc.getObjPtr(), getObjPtr(), jstr);

			if (SyncManager.isSyncEnabled()) {
				ReaderContext.getJniWrapper().saveSettings("doc");
				SyncManager.startAutoSync(GlobalUtils.getApplication(), 9);
			}
		} catch (JSONException e) {
			// A JSON error skips both the native write and the sync.
			e.printStackTrace();
		}
	}

	public void load() {
		// Every field is reset before parsing, so keys missing from the JSON fall back to defaults
		// rather than keeping old values.
		this.pageno = 0;
		this.sel_bgn = null;
		this.sel_end = null;
		this.anchor = null;
		this.text = null;
		this.icon = BookmarkIcon.NONE;
		this.color = BookmarkColor.NONE;
		this.time = 0;
		this.is_mark = false;
		this.deleted = false;
		this.temporary = false;
		this.elements = BookmarkElement.emptyArray;
		
		String jstr = getJsonValue0(getObjPtr());
		// With empty or null JSON, the defaults stay and loaded is not set to true.
		if (jstr != null && jstr.length() != 0) {
			try {
				JSONObject jobj = new JSONObject(jstr);
				this.pageno = (float)jobj.optDouble(BOOKMARK_PAGENO, 0);
				// optDouble can yield NaN for a non-numeric value, and NaN is turned into zero.
				if (Float.isNaN(this.pageno)) this.pageno = 0;
				this.sel_bgn = jobj.optString(BOOKMARK_SEL_BGN, null);
				this.sel_end = jobj.optString(BOOKMARK_SEL_END, null);
				this.anchor  = jobj.optString(BOOKMARK_ANCHOR,  null);
				// A page parameter in the anchor, or failing that in the selection start,
				// overrides the stored pageno.
				if (anchor != null)
					setPagenoFromUri(anchor);
				else
					if (this.sel_bgn != null)
						setPagenoFromUri(sel_bgn);
				this.text    = jobj.optString(BOOKMARK_TEXT,    null);
				// A missing icon or color is read as "none".
				this.icon  = BookmarkIcon.valueOfString(jobj.optString(BOOKMARK_ICON,  "none"));  
				this.color = BookmarkColor.valueOfString(jobj.optString(BOOKMARK_COLOR, "none"));
				this.time  = valueOfTime(jobj.opt(BOOKMARK_TIME));
				this.is_mark = jobj.optBoolean(BOOKMARK_IS_MARK, false);
				this.deleted = jobj.optBoolean(BOOKMARK_DELETED, false);
				this.temporary = jobj.optBoolean(BOOKMARK_TEMP, false);
				// Loads the elements after the icon is read, because loadElements may replace the
				// icon.
				this.loadElements();
				this.loaded = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private long valueOfTime(Object obj) {
		long result = 0;
		if (obj != null) {
			// Accepts a JSON number directly, a decimal string, or a string in the "dd-MM-yy
			// HH:mm" pattern. Anything unparseable yields 0 and a warning.
			if (obj instanceof Number) {
				result = ((Number)obj).longValue();
			}
			else
			if (obj instanceof String) {
				String str = (String)obj;
				if (str.length() != 0) {
					try {
						result = Long.parseLong(str);
					} catch (Exception e) {
						// fall back to a formatted date
						try {
							result = new SimpleDateFormat("dd-MM-yy HH:mm").parse(str).getTime();
						} catch (Exception e1) {
							Log.w("bookrmark", "Cannot parse bookmark time: " + str);
						}
					}
				}
			}
		}
		return result;
	}

	private void loadElements() {
		// The native call can return null, which is turned into the shared empty array.
		BookmarkElement[] elems = getBookmarkElements0(this.getObjPtr(), BookmarkElement.class);
		if (elems == null)
			elems = BookmarkElement.emptyArray;
		elements = elems;
		boolean has_notes = false;
		boolean has_images = false;
		for (BookmarkElement el : elems) {
			if (el.type == 3)
				has_notes = true;
			if (el.type == 1)
				has_images = true;
		}
		// The icon is derived from the element types; icons other than NONE, REMARK and SCREENSHOT
		// are left untouched. For example, NONE with only images is first set to NONE by this
		// block and then to SCREENSHOT by the next. NONE with both notes and images becomes REMARK
		// here, and the next block then skips it.
		if (this.icon == BookmarkIcon.NONE || this.icon == BookmarkIcon.REMARK || (this.icon == BookmarkIcon.SCREENSHOT && !has_images)) {
			if (has_notes)
				this.icon = BookmarkIcon.REMARK;
			else
				this.icon = BookmarkIcon.NONE;
		}
		// SCREENSHOT is kept only while an image element exists.
		if (this.icon == BookmarkIcon.NONE || this.icon == BookmarkIcon.SCREENSHOT) {
			if (has_images)
				this.icon = BookmarkIcon.SCREENSHOT;
			else
				this.icon = BookmarkIcon.NONE;
		}
	}

	public void updateSelections() {
		updateSelections0(this.getObjPtr());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Bookmark[");
		sb.append("idx:").append(index);
		sb.append(",uri:").append(this.getUri());
		// A zero or NaN page is left out of the text.
		if (this.pageno != 0 && !Float.isNaN(pageno))
			sb.append(",pageno:").append(this.pageno);
		if (icon != BookmarkIcon.NONE)
			sb.append(",icon:").append(icon.name());
		if (color != BookmarkColor.NONE)
			sb.append(",color:").append(color.native_name());
		if (time != 0)
			sb.append(",time:").append(new Date(time));
		if (is_mark)
			sb.append(",bookmark");
		if (deleted)
			sb.append(",deleted");
		if (temporary)
			sb.append(",temporary");
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Native bridge that takes the raw handle ints from getObjPtr.
	 */
	static private native int getIndex0(int bmkPtr);
	static private native void setJsonValue0(int docPtr, int bmkPtr, String jstr);
	static private native String getJsonValue0(int bmkPtr);
	static private native BookmarkElement[] getBookmarkElements0(int bmkPtr, Class<BookmarkElement> elem_cls);
	static private native void updateSelections0(int bmkPtr);
}
