/*
 * Wraps a native document handle and exposes its metadata, pagination modes, table of contents,
 * page crops, authors and bookmarks. Most public methods pass getObjPtr() to a private native
 * method, while the page count, TOC, author list and bookmark set are computed once and cached in
 * fields. Bookmarks are read from native code into a sorted set on first access and changed under
 * the instance lock, and newBookmark and removeBookmarkItem bump a version counter that callers
 * can poll. Bookmark images are held in a small LRU keyed by element id. Each image and note
 * setter returns a native-assigned id when it creates a new record.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Document extends NativeHandleWrapper {
	private final static String TAG = "PBRD DOC";
    private int page_count;
    private String [] authors;
    private TOCItem tocRoot;
    public boolean toc_modified;
    private Bitmap thumbnail;
    private boolean is_open;
    private Set<DisplayPagination> paginations;
    private int bookmarks_version = 1;
    private SortedSet<BookmarkItem> allBookmarks;
    /**
     * LruCache counts entries by default, so this holds at most 16 decoded bookmark images.
     */
    private LruCache<Long, ImageMedia> bookmark_images = new LruCache<Long, ImageMedia>(16);

    public Document(int doc_ptr) { 
    	super(doc_ptr);
    	EnumSet<DisplayPagination> eset = EnumSet.noneOf(DisplayPagination.class);
    	// Bit i of the native mask enables the pagination whose ordinal is i; for example, mask 5
    	// (binary 101) enables ordinals 0 and 2.
    	int sp = getSupportedPaginations0(getObjPtr());
    	for (DisplayPagination dp : DisplayPagination.VALUES)
    		if ((1 << dp.ordinal() & sp) != 0)
    			eset.add(dp);
    	paginations = Collections.unmodifiableSet(eset);
    }

	synchronized void clearBookmarks() {
		// A target size of -1 makes the cache evict every entry.
		bookmark_images.trimToSize(-1);
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
		if (allBookmarks != null && allBookmarks.size() > 0) {
			// Loops over an array snapshot rather than the set itself, so the loop is unaffected
			// if releasing a bookmark changes allBookmarks.
			for (BookmarkItem bm : allBookmarks.toArray(new BookmarkItem[allBookmarks.size()])) {
				bm.release();
			}
		}
		// Setting this to null makes the next getBookmarks call reload from native code.
		allBookmarks = null;
    }

	
    /**
     * Opening builds the TOC at once. Closing keeps any cached tocRoot.
     */
    void setOpen(boolean on) {
    	is_open = on;
    	if (is_open)
    		getTOC();
    }

    public boolean isOpen() {
    	return is_open;
    }
    
    public Set<DisplayPagination> getSupportedPaginations() {
    	return paginations;
    }

    public long getDbId() {
    	return getDbId0(getObjPtr());
    }

    public void release() {
    	clearBookmarks();
        super.release();
    }
    public void setThumbnail(Bitmap thumbnail) {
    	if (this.thumbnail != thumbnail)
    		this.thumbnail = thumbnail;
    }
    public Bitmap getThumbnail() {
    	return thumbnail;
    }
    public TOCItem getTOC() {
    	// The tree is built at most once and only while the document is open. A root whose ti_ptr
    	// is 0 means native code had no TOC.
    	if (tocRoot == null && is_open) {
    		tocRoot = new TOCItem(this, getTOCRoot0(getObjPtr()));
    		if (tocRoot.ti_ptr == 0) {
    			// No native TOC: fall back to begin/end entries
				String txt_begin = GlobalUtils.getApplication().getString(R.string.txt_toc_doc_begin);
				String txt_end = GlobalUtils.getApplication().getString(R.string.txt_toc_doc_end);
				// The fallback entries point at page 1 and at the last page given by
				// getPageCount().
				tocRoot.addChild(new TOCItem(this, txt_begin, getBeginLocation(), 1.0F));
				tocRoot.addChild(new TOCItem(this, txt_end, getEndLocation(), getPageCount()));
    		}
    		updateTOC();
    	}
    	return tocRoot;
    }
    synchronized void updateTOC() {
    	if (tocRoot != null)
    		tocRoot.update();
    }

    /**
     * Starts at 1. A caller can keep the value and compare it later to see whether the bookmark
     * list changed.
     */
    public int getBookmarksVersion() { return bookmarks_version; }
    public int incrBookmarksVersion() { return ++bookmarks_version; }

    public synchronized List<BookmarkItem> getBookmarks() {
    	if (allBookmarks == null) {
    		// The TreeSet orders bookmarks by BookmarkItem's natural order, and any item that
    		// compares equal to one already present is dropped.
    		allBookmarks = new TreeSet<BookmarkItem>(); 
	    	int [] bm_ids = getBookmarks0(getObjPtr());
	    	if (bm_ids != null && bm_ids.length > 0) {
		    	for (int id : bm_ids) {
			    	BookmarkItem bm = new BookmarkItem(id, this);
                    Log.w(TAG, "getBookmarks: retrieve a bookmark %x", bm.getObjPtr(), bm.index);
			    	allBookmarks.add(bm);
		    	}
	    	}
    	}
    	// Returns a sorted copy, so callers cannot change the cached set.
    	return new ArrayList<BookmarkItem>(allBookmarks);
    }
    
    /**
     * Searches linearly by index and loads a match's content on demand. Returns null when no
     * bookmark has that index.
     */
    public synchronized BookmarkItem getBookmark(int bm_idx) {
    	if (allBookmarks == null)
    		getBookmarks();
		for (BookmarkItem item : allBookmarks)
    		if (item.index == bm_idx) {
		    	if (!item.isLoaded())
		   			item.load();
		    	return item;
		    }
    	return null;
    }
    
    ImageMedia getBookmarkImage(BookmarkItem bm, long id) {
    	ImageMedia image = bookmark_images.get(id);
    	// On a cache miss, the bytes are read from native code. A null result is returned without
    	// caching, so the next call asks native code again.
    	if (image == null) {
    		byte [] data = getBookmarkImage0(getObjPtr(), bm.getObjPtr(), id);
    		if (data == null)
    			return null;
    		image = new ImageMedia("bookmark_image_id:"+id, "image/jpeg", data);
    		bookmark_images.put(id, image);
    	}
    	return image; 
    }

    /**
     * Covers three cases. A null image with a nonzero id deletes the stored image and returns 0.
     * An image with id 0 is stored and receives a native id, for example 7, giving the URI
     * bookmark_image_id:7, and it is cached only if that id is nonzero. Otherwise the stored bytes
     * are overwritten under the existing id.
     */
    long setBookmarkImage(BookmarkItem bm, long id, ImageMedia image) {
    	if (image == null) {
    		if (id != 0) {
    			bookmark_images.remove(id);
    			setBookmarkImage0(getObjPtr(), bm.getObjPtr(), id, null);
    			id = 0;
    		}
    	} else if (id == 0) {
    		id = setBookmarkImage0(getObjPtr(), bm.getObjPtr(), id, image.getByteArray());
    		if (id != 0) {
    			image.setUri("bookmark_image_id:"+id);
    			bookmark_images.put(id, image);
    		}
    	} else
    		setBookmarkImage0(getObjPtr(), bm.getObjPtr(), id, image.getByteArray());
    	return id; 
    }

    TextMedia getBookmarkNote(BookmarkItem bm, long id) {
    	// Notes are not cached, so every call queries native code.
    	String note = getBookmarkNote0(getObjPtr(), bm.getObjPtr(), id); 
    	return note == null ? null : new TextMedia("bookmark_note_id:"+id, "text/plain", note);
    }

    long setBookmarkNote(BookmarkItem bm, long id, TextMedia note) {
    	// An empty note string is treated the same as null and removes the stored note.
    	if (note == null || TextUtils.isEmpty(note.getString())) {
    		if (id != 0) {
    			setBookmarkNote0(getObjPtr(), bm.getObjPtr(), id, null);
    			id = 0;
    		}
    	} else if (id == 0) {
    		id = setBookmarkNote0(getObjPtr(), bm.getObjPtr(), id, note.getString());
    		if (id != 0)
    			note.setUri("bookmark_note_id:"+id);
    	} else
    		setBookmarkNote0(getObjPtr(), bm.getObjPtr(), id, note.getString());
    	return id; 
    }

    synchronized void removeBookmarkItem(BookmarkItem bm) {
    	if (allBookmarks == null || bm == null)
    		return;
    	// Elements of type 1 have their images evicted from the cache by element id.
    	for (BookmarkElement el : bm.getElements()) {
    		if (el.type == 1)
    			bookmark_images.remove(el.element_id);
    	}
    	boolean found = false;
    	// Matches by identity, not equals. The loop breaks right after removing, so the iterator
    	// is never advanced over a modified set.
    	for (BookmarkItem item : allBookmarks)
    		if (item == bm) {
    			allBookmarks.remove(item);
    			found = true;
    			break;
    		}
    	Log.w(TAG, "removeBookmarkItem: forget a bookmark %x with index %d (%s)", bm.getObjPtr(), bm.index, found ? "found" : "already removed");
    	// The version is bumped even when the bookmark was already gone.
    	bookmarks_version++;
    }

    public BookmarkItem newBookmark(String anchor, String sel_start, String sel_end) {
    	if (allBookmarks == null)
    		getBookmarks();
    	// The native bookmark is created outside the lock; only the set update and the version
    	// bump are synchronized.
    	int bm_ptr = newBookmark0(getObjPtr(), anchor, sel_start, sel_end);
    	if (bm_ptr == 0)
    		return null;
    	synchronized (this) {
	    	BookmarkItem bm = new BookmarkItem(bm_ptr, this);
	    	if (allBookmarks.contains(bm))
	            Log.e(TAG, "newBookmark: added a bookmark %x with index %d which already exists", bm.getObjPtr(), bm.index);
	    	// If an equal bookmark already exists, TreeSet.add keeps the existing one and ignores
	    	// this one.
	    	allBookmarks.add(bm);
	    	Log.w(TAG, "newBookmark: added a bookmark %x with index %d", bm.getObjPtr(), bm.index);
	    	bookmarks_version++;
	    	return bm;
		}
    }

    public void delBookmark(BookmarkItem bm) {
       	if (allBookmarks == null)
        	getBookmarks();
    	// Evicts the cached images, deletes the bookmark in native code, then releases the Java
    	// wrapper.
    	for (BookmarkElement el : bm.getElements()) {
    		if (el.type == 1)
    			bookmark_images.remove(el.element_id);
    	}
    	Log.w(TAG, "delBookmark: deleting a bookmark %x with index %d", bm.getObjPtr(), bm.index);
    	delBookmark0(getObjPtr(), bm.getObjPtr());
    	bm.release();
    }

    public void exportBookmarks(String path, String locale) {
        exportBookmarks0(getObjPtr(), path, locale);
    }

    public String getBeginLocation() {
		return getBeginLocation0(getObjPtr());
    }
    
    public String getEndLocation() {
    	return getEndLocation0(getObjPtr());
    }
    
    public int getPageCount() {
    	// Only a positive count is cached, so a zero or negative result is queried again on the
    	// next call.
    	if (page_count <= 0)
    		page_count = getPageCount0(getObjPtr());
    	return page_count;
    }

    public int getSectionCount() {
    	return getSectionCount0(getObjPtr());
    }

    public int[] getSectionStartPages() {
    	return getSectionStartPages0(getObjPtr());
    }
    
    public void setPageCrop(int pageno, float left, float top, float right, float bottom) {
    	setPageCrop0(getObjPtr(), pageno, left, top, right, bottom);
    }

    public boolean hasPageCrop(int pageno) {
    	return hasPageCrop0(getObjPtr(), pageno);
    }
    
    public RectF getPageCrop(int pageno) {
    	long enc = getPageCrop0(getObjPtr(), pageno);
    	RectF res = new RectF();
    	// The native value packs four 16-bit fields: left in the lowest bits, then top and right,
    	// with bottom in the highest bits. Each field is scaled to 0..1; for example, 0x8000
    	// (32768) / 65535 is about 0.5.
    	res.left = ((enc        ) & 0xFFFFL) * 1.f / 65535;
    	res.top =  ((enc >>> 16 ) & 0xFFFFL) * 1.f / 65535;
    	res.right = ((enc >>> 32) & 0xFFFFL) * 1.f / 65535;
    	res.bottom =((enc >>> 48) & 0xFFFFL) * 1.f / 65535;
    	return res;
    }
    
    public void delPageCrop(int pageno) {
    	delPageCrop0(getObjPtr(), pageno);
    }
    
    public String [] getAllAuthors() {
        if (authors != null)
            return authors;
        // The empty array is cached before parsing. If the property is missing or the JSON fails
        // to parse, later calls return it without trying again.
        authors = new String[0];
        // Authors come from the global property "doc.authors", not from this document's handle.
        // The value may be a single JSON object or an array of them.
        String text = ReaderContext.getJniWrapper().getPropertyValue("doc.authors");
        if (text == null || text.length() == 0)
            return authors;
        try {
            JSONTokener jtok = new JSONTokener(text);
            Object obj = jtok.nextValue();
            if (obj instanceof JSONObject) {
                authors = new String[] { getAuthor((JSONObject) obj) };
            } else if (obj instanceof JSONArray) {
                JSONArray jarr = (JSONArray) obj;
                String[] arr = new String[jarr.length()];
                for (int i = 0; i < arr.length; i++)
                    arr[i] = getAuthor(jarr.getJSONObject(i));
                authors = arr;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authors;
    }

    /**
     * Tries the "name" field first, then "fst lst", then whichever of the two is present, and
     * otherwise returns "". optString yields "" for a missing key.
     */
    private String getAuthor(JSONObject jobj) {
        String name = jobj.optString("name");
        if (name != null && name.length() > 0)
            return name;
        String fst = jobj.optString("fst");
        String lst = jobj.optString("lst");
        if (!TextUtils.isEmpty(fst) && !TextUtils.isEmpty(lst))
            return fst + " " + lst;
        if (!TextUtils.isEmpty(fst))
            return fst;
        if (!TextUtils.isEmpty(lst))
            return lst;
        return "";
    }

    /**
     * For example, ["A", "B"] with separator ", " gives "A, B". A single author is returned
     * unchanged.
     */
    public String getAllAuthorsString(String separator) {
        String[] authors = getAllAuthors();
        if (authors == null || authors.length == 0) {
            return "";
        } else if (authors.length == 1) {
            return authors[0];
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < authors.length; i++) {
                if (i > 0)
                    sb.append(separator);
                sb.append(authors[i]);
            }
            return sb.toString();
        }
    }

    public Bitmap getSubImage(String name) {
        byte[] data = getSubDocument0(getObjPtr(), name);
        // Returns null when the named part is missing, and BitmapFactory also returns null for
        // bytes it cannot decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Every native method takes the handle from getObjPtr() as its first argument.
     */
    private native long getDbId0(int doc_ptr);
    private native String getBeginLocation0(int doc_ptr);
    private native String getEndLocation0(int doc_ptr);
    private native int getPageCount0(int doc_ptr);
    private native int getSectionCount0(int doc_ptr);
    private native int[] getSectionStartPages0(int doc_ptr);
    private native void setPageCrop0(int doc_ptr, int pageno, float left, float top, float right, float bottom);
    private native boolean hasPageCrop0(int doc_ptr, int pageno);
    private native long getPageCrop0(int doc_ptr, int pageno);
    private native void delPageCrop0(int doc_ptr, int pageno);
    private native int getTOCRoot0(int doc_ptr);
    private native int getSupportedPaginations0(int doc_ptr);

    private native int [] getBookmarks0(int doc_ptr);
    private native int newBookmark0(int doc_ptr, String anchor, String sel_start, String sel_end);
    private native void delBookmark0(int doc_ptr, int bm_ptr);
	private native byte [] getBookmarkImage0(int doc_ptr, int bm_ptr, long id);
	private native byte [] getBookmarkAudio0(int doc_ptr, int bm_ptr, long id);
	private native String getBookmarkNote0(int doc_ptr, int bm_ptr, long id);
	private native long setBookmarkImage0(int doc_ptr, int bm_ptr, long id, byte [] data);
	private native long setBookmarkAudio0(int doc_ptr, int bm_ptr, long id, byte [] data);
	private native long setBookmarkNote0(int doc_ptr, int bm_ptr, long id, String data);
	private native void exportBookmarks0(int doc_ptr, String output_path, String lang);
    private native byte[] getSubDocument0(int doc_ptr, String name);
}
