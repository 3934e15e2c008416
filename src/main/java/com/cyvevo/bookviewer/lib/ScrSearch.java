/*
 * Wraps a native search object owned by a ScrManager and tracks which found selection is
 * highlighted. The constructor creates the native search with preload limits of 50 in each
 * direction, records the starting location and calls update(). The cached counts, limits and
 * finished flag change only when update() runs. Navigation moves a signed index, and
 * showCurrentSelection() then borders the matching selection, scrolls to it if it is off screen
 * and requests a render.
 */
package com.cyvevo.bookviewer.lib;

/**
 * Screen Search.
 * Performs screen-oriented search.
 * Manipulates search state and selections list.
 * Contains the selection index.
 * Publishes found selections.
 */
public final class ScrSearch extends NativeHandleWrapper {
	public static final ScrSearch[] EMPTY_ARRAY = new ScrSearch[0];
	
	public final ScrManager smgr;
    public final String text;
    public final int level;
    public final boolean full_word;
    public final String initial_location;	// location before the search started
	private boolean srch_finished;
	/**
	 * Signed: 0 is the starting point, 1..fwd_count are forward hits and -1..-bak_count are
	 * backward hits.
	 */
	private int curr_selection_idx;	// Index of the currently shown selection
	private int fwd_count;			// Total known selections in forward direction
	private int bak_count;			// Total known selections in backward direction
	private int fwd_limit;		// Preloading limit in forward direction
	private int bak_limit;		// Preloading limit in backward direction

	public ScrSearch(ScrManager smgr, String text, int level, boolean whole_words) {
		super(newScrSearch0(smgr.getObjPtr(), text, level, whole_words, 50, 50));
		this.smgr = smgr;
		this.text = text;
		this.level = level;
		this.full_word = whole_words;
		this.curr_selection_idx = 0;
		this.fwd_limit = 50;
		this.bak_limit = 50;
		this.initial_location = smgr.getCurrentLocation(false);
		update();
	}
	
	/*
	 * Stops the search before releasing the native object.
	 * @see com.cyvevo.bookviewer.lib.NativeHandleWrapper#release()
	 */
	@Override
	public void release() {
		searchStop0(getObjPtr());
		super.release();
	}

	public boolean searchStart()
	{
		return searchStart0(getObjPtr());
	}

	public void searchPause()
	{
		searchPause0(getObjPtr());
	}

	public void searchResume()
	{
		// The current index is passed to the native side, and update() then refreshes the cached
		// values.
		searchResume0(getObjPtr(), curr_selection_idx);
		update();
	}

	public int getSelectionIndex()
	{
		return curr_selection_idx;
	}

	public int getForwardCount()
	{
		return fwd_count;
	}

	public int getBackwardCount()
	{
		return bak_count;
	}
	
	public int getForwardLimit(){
		return fwd_limit;
	}
	
	public int getBackwardLimit(){
		return bak_limit;
	}

	public boolean isFinished()
	{
		return srch_finished;
	}

	public ScrSelection[] getSelections()
	{
		int[] sel_ids = getSelections0(getObjPtr());
		// A null id array from native gives null, and a zero-length one gives the shared
		// EMPTY_ARRAY.
		ScrSelection[] s = sel_ids == null ? null : sel_ids.length == 0 ? ScrSelection.EMPTY_ARRAY : new ScrSelection[sel_ids.length];
		for (int i = 0; s != null && i < sel_ids.length; i++) {
			s[i] = smgr.getScrSelection(sel_ids[i]);
		}
		return s;
	}

	public void showNextSelection()
	{
		// At fwd_count nothing happens. Index 0 is skipped when forward hits exist: from -1 with
		// fwd_count 3 the index goes to 0 and then 1. With fwd_count 0 it stops at 0.
		if(curr_selection_idx < fwd_count){
			curr_selection_idx ++;
			if (curr_selection_idx == 0 && fwd_count > 0) {
				curr_selection_idx = 1;
			}
			showCurrentSelection();
		}
	}

	public void showPrevSelection()
	{
		// This mirrors showNextSelection, so with backward hits the index steps from 1 straight to
		// -1.
		if(curr_selection_idx > -bak_count){
			curr_selection_idx --;
			if (curr_selection_idx == 0 && bak_count > 0) {
				curr_selection_idx = -1;
			}
			showCurrentSelection();
		}
	}

	public void showCurrentSelection()
	{
		int[] sel_ids = getSelections0(getObjPtr());
		if (sel_ids == null || sel_ids.length == 0) return;
		for (int i = 0; i < sel_ids.length; i++) {
			ScrSelection s = smgr.getScrSelection(sel_ids[i]);
			if (s != null) {
				// sign-extend the 24-bit index
				int sidx = (s.getIndex() << 8) >> 8;
				if (sidx != curr_selection_idx) {
					s.border = false;
				} else {
					s.border = true;
					if (!s.is_visible) {
						smgr.scrollToUri(s.getStartUri(), false);
					}
				}
			}
		}
		// Rendering runs even when no index matched, so borders that were just cleared are
		// redrawn.
		smgr.reader.requestRender();
	}
	
	public void updateSelections()
	{
		updateSelections0(getObjPtr());
	}

	public void update()
	{
		// Param types 1 and -1 give counts, 2 and -2 give limits, and 0 gives flags, where bit
		// value 2 marks the search finished.
		fwd_count = getValue0(getObjPtr(), 1);
		bak_count = getValue0(getObjPtr(), -1);
		fwd_limit = getValue0(getObjPtr(), 2);
		bak_limit = getValue0(getObjPtr(), -2);
		int flags = getValue0(getObjPtr(), 0);
		srch_finished = (flags & 2) != 0;
	}

	private static native boolean searchStart0(int objptr);
	private static native void searchStop0(int objptr);
	private static native int getValue0(int objptr, int param_type);
	private static native void searchPause0(int objptr);
	private static native void searchResume0(int objptr, int curr_selection_idx);
	private static native int newScrSearch0(int smgr_objptr, String text, int level, boolean whole_words, int fwd_stocksize, int bak_stocksize);
	private static native int[] getSelections0(int objptr);
	private static native void updateSelections0(int objptr);
}
