package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderContext;

/**
 * Screen Selection.
 * Holds selection data and coordinates.
 */
public final class ScrSelection extends NativeHandleWrapper {
	public static final ScrSelection[] EMPTY_ARRAY = new ScrSelection[0];
	private static final int[] EMPTY_COORDS = new int[0];
	
	public boolean tmp_not_drawn;
	public boolean border;	// This selection is currently selected in ScrSearch and should be displayed with border
	public BookmarkColor color;		// For bookmarks: highlight color
	public BookmarkIcon icon;		// For bookmarks: icon for additional non-text information (e.g. screenshot or remark)
	public boolean is_mark, is_deleted; // For bookmarks: applicable flag; TTS selections are always marked deleted
	public float[] irects, frects, drects;
	public final JniWrapper jdev;
	public final SelectionType type;
	public int[] coords, anchor; // anchor is only filled for bookmarks
	public final int smgr_id;	// Screen Manager ID
	public final int ssel_id;	// Screen Selection ID and cached native object pointer
	public final int key;	// selection type in the top byte, index in the lower 24 bits
	public boolean is_visible;	// This Selection is visible on screen

	ScrSelection(ScrManager smgr, int key, String start_uri, String stop_uri) {
		super(newScrSelection0(smgr.getObjPtr(), key, start_uri, stop_uri));
		jdev = smgr.jdev;
		smgr_id = smgr.smgr_id;
		ssel_id = getObjPtr();
		this.key = getKey0(getObjPtr());
		// The unsigned shift keeps the top byte in 0..255 for the SelectionType.VALUES lookup.
		type = SelectionType.VALUES[key >>> 24];
		this.color = BookmarkColor.NONE;
		this.icon = BookmarkIcon.NONE;
		this.anchor = EMPTY_COORDS;
		this.coords = EMPTY_COORDS;
	}

	ScrSelection(int obj, ScrManager smgr) {
		// This wraps an existing native object, so key and type come from the native side, and
		// update() fills coordinates at once.
		super(obj);
		jdev = smgr.jdev;
		smgr_id = smgr.smgr_id;
		ssel_id = obj;
		this.key = getKey0(getObjPtr());
		type = SelectionType.VALUES[key >>> 24];
		this.anchor = EMPTY_COORDS;
		this.coords = EMPTY_COORDS;
		if (type == SelectionType.TTS) {
			// update() only overwrites is_deleted for bookmarks, so this flag stays set for TTS.
			is_deleted = true;
		}
		update();
	}

	/** Check geometric intersection
	 * @param s0 First selection (may be NULL)
	 * @param s1 Second selection (may be NULL)
	 * @return true if geometric intersect has been detected
	 */
	public static boolean intersects(ScrSelection s0, ScrSelection s1) {
		// A null argument yields false without calling native code.
		return s0 == null || s1 == null ? false : intersects0(s0.getObjPtr(), s1.getObjPtr());
	}

	/**
	 * Get index of this selection within it's manager. 
	 */
	public int getIndex()
	{
		// The result is unsigned here. ScrSearch sign-extends it to get negative backward indexes.
		return key & 0xFFFFFF;
	}

	/** Removes this selection from its manager and releases the native object.
	 * @see com.cyvevo.bookviewer.lib.NativeHandleWrapper#release()
	 */
	@Override
	public void release() {
		// The manager is looked up by id. If it is gone, only the native object is released.
		ScrManager smgr = jdev.findScrManager(smgr_id);
		if (smgr != null) {
			smgr.removeSelection(this);
		}
		super.release();
	}

	// Public API
	/**
	 * Get anchor URI of the selection.
	 */
	public String getAnchorUri()
	{
		return getAnchorUri0(getObjPtr());
	}

	/**
	 * Get URI for the start point of the selection
	 */
	public String getStartUri()
	{
		return getStartUri0(getObjPtr());
	}

	/**
	 * Get page number for the start point of the selection (read-only)
	 * @return starting page number
	 */
	public float getStartPage()
	{
		return getStartPage0(getObjPtr());
	}

	/**
	 * Get URI for the stop point of the selection
	 */
	public String getStopUri()
	{
		return getStopUri0(getObjPtr());
	}

	/**
	 * Get page number for the stop point of the selection. (read-only)
	 */
	public float getStopPage()
	{
		return getStopPage0(getObjPtr());
	}

	/**
	 * Get readable text from the selection.
	 */
	public String getText()
	{
		return getText0(getObjPtr());
	}

	/** Moves the start point to the given screen position, or resets it when null.
	 * @param sp
	 */
	public void setStartPos(ScrCoords sp)
	{
		if (sp != null) {
			setScrPos0(getObjPtr(), 0, sp.getSectNo(), sp.getScreNo(), sp.getXoffs(), sp.getYoffs());
		} else {
			// Section and screen -1 with zero offsets clear the start point. Position type 0 is
			// start and 1 is end.
			setScrPos0(getObjPtr(), 0, -1, -1, 0, 0);
		}
	}

	/** Moves the end point to the given screen position, or resets it when null.
	 * @param sp
	 */
	public void setEndPos(ScrCoords sp)
	{
		if (sp != null) {
			setScrPos0(getObjPtr(), 1, sp.getSectNo(), sp.getScreNo(), sp.getXoffs(), sp.getYoffs());
		} else {
			// The same reset as in setStartPos, applied to the end point.
			setScrPos0(getObjPtr(), 1, -1, -1, 0, 0);
		}
	}

	public void update()
	{
		if (!isNativeAlive()) {
			// A dead native object is released, which also removes this selection from its
			// manager.
			release();
		} else {
			int[] coords = getCoords0(getObjPtr());
			// Null or empty coordinates become the shared EMPTY_COORDS, so coords is never null
			// and toString can read its length.
			this.coords = coords == null || coords.length == 0 ? EMPTY_COORDS : coords;
			if (type == SelectionType.BOOKMARK) {
				Document doc = ReaderContext.getDocument();
				BookmarkItem bm = doc == null ? null : doc.getBookmark(getIndex());
				if (bm != null) {
					// The bookmark is loaded first so that its color, flags, icon and elements are
					// valid.
					if (!bm.isLoaded())
						bm.load();
					int[] anchor = getAnchor0(getObjPtr());
					this.anchor = anchor == null || anchor.length == 0 ? EMPTY_COORDS : anchor;
					color = bm.getColor();
					is_mark = bm.isMark();
					is_deleted = bm.isDeleted();
					icon = bm.getIcon();
					if (icon == null || icon == BookmarkIcon.NONE) {
						BookmarkElement[] elems = bm.getElements();
						if (elems != null && elems.length > 0) {
							// Starting at 0 means negative element types are ignored. For example,
							// types {1, 3} give 3, which maps to REMARK.
							int tp = 0;
							for (BookmarkElement el: elems) {
								tp = Math.max(tp, el.type);
							}
							// pick the icon from the highest element type
							switch (tp) {
							case 1:
							case 2:
								icon = BookmarkIcon.SCREENSHOT;
								break;
							case 3:
								icon = BookmarkIcon.REMARK;
								break;
							default:
								icon = BookmarkIcon.NONE;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		// ssel_id is printed as eight hex digits, and r is the number of coordinate values.
		return String.format("[sel #%08x %s[%d] r%d%s]", ssel_id, type, getIndex(), coords.length, is_deleted ? " (del)" : "");
	}

	private static native int newScrSelection0(int smgr_objptr, int key, String start_uri, String stop_uri);
	private static native int[] getCoords0(int objptr);
	private static native void setScrPos0(int objptr, int pos_type, int sect_no, int scre_no, int xoffs, int yoffs);
	private static native int getKey0(int objptr);
	private static native String getAnchorUri0(int objptr);
	private static native String getStartUri0(int objptr);
	private static native float getStartPage0(int objptr);
	private static native String getStopUri0(int objptr);
	private static native float getStopPage0(int objptr);
	private static native String getText0(int objptr);
	private static native boolean intersects0(int objptr1, int objptr2);
	private static native int[] getAnchor0(int objptr);
}
