/*
 * Java side of one native screen manager. At construction it reads the display mode, the scale and
 * a static layout buffer, then answers layout questions such as section heights, screen counts and
 * offsets between sections straight from that buffer. It keeps the current and requested reading
 * positions, normalizes them across section boundaries, and passes position changes to native code
 * through setCurrentPos0. Viewing transforms live in one ScrollView in SCROLL mode, or in cached
 * per-screen PageView objects otherwise, and a primary page view can drive a background manager's
 * view. Images, selections and links sit in synchronized maps that set a modified flag, and
 * updateScrElements turns those maps into arrays that drawing and hit-testing code read without
 * locking.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the native handle passed in as smgr_ptr; the same int also serves as smgr_id, which is how
 * selections are matched to this manager.
 */
public final class ScrManager extends NativeHandleWrapper {
	private static final String TAG = "PBRD SMGR";
	public static final int MAX_DIST_VALUE = 2147450880;	// 0x7fff 8000
	/**
	 * Exit flag values exchanged with native code through getExitFlags0 and setExitFlags0; any
	 * non-zero value read back counts as exiting.
	 */
	private static final int EXIT_PENDING = 0x00000001;
	private static final int EXIT_NOW	  = 0x00000002;
	/**
	 * Decides how getSectionScreens strips the status byte that shares a 32-bit word with the
	 * screen count.
	 */
	private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	
	/**
	 * Byte offsets into the header of the static layout buffer. The constructor checks the size,
	 * page count, section count and scroll-control type stored here before anything else reads the
	 * buffer. The pointer fields hold 32-bit native addresses and are only used to derive buffer
	 * offsets.
	 */
	private static final int STL_TOTAL_SIZE_OFFS = 0;
	private static final int STL_NUM_PAGES_OFFS = 4;
	private static final int STL_NUM_SECTIONS_OFFS = 8;
	private static final int STL_SCTRL_TYPE_OFFS = 12;
	private static final int STL_DISPLAY_ID_OFFS = 13;
	private static final int STL_SCTRL_NO_CROP_OFFS = 14;
	private static final int STL_RESERVER_BYTE_OFFS = 15;	
	private static final int STL_SCREEN_WIDTH_OFFS = 20;
	private static final int STL_SCREEN_HEIGHT_OFFS = 24;
	private static final int STL_TILE_WIDTH_OFFS = 28;
	private static final int STL_TILE_HEIGHT_OFFS = 32;
	private static final int STL_INTER_SECT_DIST_OFFS = 36;
	private static final int STL_INTER_SCRN_DIST_OFFS = 40;
	private static final int STL_TOTAL_SCREENS_OFFS = 44;
	private static final int STL_TOTAL_HEIGHT_OFFS = 48;
	private static final int STL_LAYOUT_INCR_OFFS = 56;
	private static final int STL_PTR_SELF_OFFS = 60;
	private static final int STL_PTR_STATIC_OFFS	= 64;
	private static final int STL_PTR_SECTIONS_OFFS	= 68;
	private static final int STL_PTR_LOUT_PAGES_OFFS = 72;
	private static final int STL_PTR_CROP_PAGES_OFFS = 76;

	/**
	 * Offsets within one 8-byte element of the per-page layout table.
	 */
	private static final int STL_PAGE_STATUS_OFFS = 0;
	private static final int STL_PAGE_Y_OFFSET_OFFS = 4;
	private static final int STL_PAGE_ELEM_SIZE = 8; // size of StlPageElement structure;

	private static final int STL_PAGE_FST_SCRN_OFFS = 0;
	/**
	 * Per-section element, 8 bytes: the status byte and the screen count share the first int (see
	 * getSectionScreens), and the section height is the second int.
	 */
	private static final int STL_SECT_STATUS_OFFS = 0;
	private static final int STL_SECT_SCREENS_OFFS = 0;
	private static final int STL_SECT_HEIGHT_OFFS = 4;
	private static final int STL_SECT_ELEM_SIZE = 8; // size of StlSectionElement structure;

	/**
	 * Per-page crop element, 20 bytes: four ints followed by the scale at offset 16.
	 */
	private static final int STL_CROP_LEFT_OFFS = 0;
	private static final int STL_CROP_TOP_OFFS = 4;
	private static final int STL_CROP_WIDTH_OFFS = 8;
	private static final int STL_CROP_HEIGHT_OFFS = 12;
	private static final int STL_CROP_SCALE_OFFS = 16;
	private static final int STL_CROP_ELEM_SIZE = 20; // size of StlCropElement structure;

	private static final int STL_COLUMN_WIDTH_OFFS = 16;
    
	public final JniWrapper jdev;
	public final ScrView reader;
	public final int smgr_id;
	public final DisplayMode dmode;
	public final DisplayScale dscale;
	public final DisplayRole drole;
	public final DisplayPagination pagination;
	public final int num_doc_pages;
	public final int num_doc_sections;
	private final int[] section_map;
	public final boolean is_multi_column;
	/**
	 * Set by every change to the image, selection or link maps and cleared by updateScrElements,
	 * which rebuilds the published arrays only while it is set.
	 */
	private boolean modified;
	/**
	 * Source of request ids for makeScrPos; only incremented under the instance lock.
	 */
	private int req_id_counter;
    
	private final ByteBuffer static_layout_data;
	private final int sctrl_type;
	public final int display_id;
	public final int scrn_width;
	public final int scrn_height;
	public final int tile_width;
	public final int tile_height;
	/**
	 * Buffer offsets of the section, layout-page and crop tables, found by subtracting the
	 * buffer's own native address from each table's address. The page and crop offsets are 0 when
	 * their table pointer is null.
	 */
	private final int STL_SECTIONS_DATA_OFFS;
	private final int STL_LOUT_PAGES_DATA_OFFS;
	private final int STL_CROP_PAGES_DATA_OFFS;
	
	/**
	 * Position currently shown. trgt_pos holds a position requested through requestScrPos and is
	 * dropped once setCurrentPos receives that same object.
	 */
	private ScrPos curr_pos;
	private ScrPos trgt_pos;	
	private ScrSearch srch;
	public boolean drawn_as_multi_column;

	/**
	 * Exactly one of page_view_map and scroll_view_inst is non-null: the ScrollView in SCROLL
	 * mode, or the map of PageViews keyed by section in the high 32 bits and screen in the low 32
	 * bits in every other mode.
	 */
	private final HashMap<Long, PageView> page_view_map;
	private final ScrollView scroll_view_inst;
	/**
	 * Shared by reference with callers of getViewRect; ScrollView uses its left and top as the
	 * drawing origin.
	 */
	private final Rect view_rect;
	
	/**
	 * The maps hold the live elements, keyed by native pointer or by selection key. The arrays are
	 * sorted snapshots rebuilt by updateScrElements, and oldScrImageArr is a spare array reused on
	 * the next rebuild.
	 */
	private final SparseArray<ScrImage> allScrImageMap = new SparseArray<ScrImage>();
	private ScrImage[] allScrImageArr = ScrImage.EMPTY_ARRAY;
	private ScrImage[] oldScrImageArr = ScrImage.EMPTY_ARRAY;
	
	private final SparseArray<ScrSelection> allSelectionMap = new SparseArray<ScrSelection>();
	private ScrSelection[] allSelectionArr = ScrSelection.EMPTY_ARRAY;
	
	/**
	 * Link arrays per screen, using the same packed section/screen key as the page views and
	 * filled by addScrLinks.
	 */
	private final HashMap<Long, ScrLink[]> allScrLinkMap = new HashMap<Long, ScrLink[]>();
	
	/**
	 * Everything read from native code is checked inside the try block. If the layout buffer
	 * disagrees with the document's page or section count, or its scroll-control type does not
	 * match the display mode (PAGE needs 0, SCREEN and BOOK need 1, SCROLL needs 2), the handle is
	 * freed through the base class release and the exception is rethrown. Only the base release
	 * runs there, because this class's release also calls the reader, jdev and the native close.
	 */
	ScrManager(int smgr_ptr, JniWrapper jdev, DisplayRole drole, ScrView reader) {
		super(smgr_ptr);
		this.jdev = jdev;
		this.reader = reader;
		this.smgr_id = smgr_ptr;
		try {
			// Native enum ordinals index VALUES directly. An out-of-range ordinal throws
			// ArrayIndexOutOfBoundsException, which is a RuntimeException and so is also handled
			// by the catch.
			this.dmode = DisplayMode.VALUES[displayMode0(getObjPtr())];
			this.dscale = DisplayScale.VALUES[displayScale0(getObjPtr())];
			this.drole = drole;
			this.pagination = DisplayPagination.VALUES[layoutPagination0(getObjPtr())];
			this.num_doc_pages = jdev.getDocument().getPageCount();
			this.num_doc_sections = jdev.getDocument().getSectionCount();
			this.section_map = jdev.getDocument().getSectionStartPages();
			this.is_multi_column = isMultiColumn0(getObjPtr()); 
			final ByteBuffer bb = getBookStaticLayout0(getObjPtr());
			// The layout data comes from native code, so every read below uses the platform's
			// native byte order.
			bb.order(ByteOrder.nativeOrder());
			this.static_layout_data = bb;
			// The first int records the total size and must equal the buffer capacity; this backs
			// every fixed offset read later.
			if (static_layout_data.getInt(STL_TOTAL_SIZE_OFFS) != static_layout_data.capacity()) {
				throw new RuntimeException("Total size missmatch");
			}
			if (static_layout_data.getInt(STL_NUM_PAGES_OFFS) != num_doc_pages) {
				throw new RuntimeException("Total page count missmatch");
			}
			if (static_layout_data.getInt(STL_NUM_SECTIONS_OFFS) != num_doc_sections) {
				throw new RuntimeException("Total sections count missmatch");
			}

			this.sctrl_type = static_layout_data.get(STL_SCTRL_TYPE_OFFS);			
			this.display_id = static_layout_data.get(STL_DISPLAY_ID_OFFS);			
			if (dmode == DisplayMode.PAGE && sctrl_type != 0) {
				throw new RuntimeException("Pagination mode missmatch");
			}
			if ((dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK) && sctrl_type != 1) {
				throw new RuntimeException("Pagination mode missmatch");
			}
			if (dmode == DisplayMode.SCROLL && sctrl_type != 2) {
				throw new RuntimeException("Pagination mode missmatch");
			}

			this.scrn_width = static_layout_data.getInt(STL_SCREEN_WIDTH_OFFS);
			this.scrn_height = static_layout_data.getInt(STL_SCREEN_HEIGHT_OFFS);
			this.tile_width = static_layout_data.getInt(STL_TILE_WIDTH_OFFS);
			this.tile_height = static_layout_data.getInt(STL_TILE_HEIGHT_OFFS);

			// Pointers are masked to unsigned longs so that addresses above 0x7fffffff still
			// subtract correctly.
			final long ptr_data = static_layout_data.getInt(STL_PTR_SELF_OFFS) & 0xffffffffL; 
			final long ptr_sect = static_layout_data.getInt(STL_PTR_SECTIONS_OFFS) & 0xffffffffL;
			final long ptr_page = static_layout_data.getInt(STL_PTR_LOUT_PAGES_OFFS) & 0xffffffffL;
			final long ptr_crop = static_layout_data.getInt(STL_PTR_CROP_PAGES_OFFS) & 0xffffffffL;

			this.STL_SECTIONS_DATA_OFFS = (int) (ptr_sect - ptr_data);
			this.STL_LOUT_PAGES_DATA_OFFS = ptr_page == 0 ? 0 : (int) (ptr_page - ptr_data);
			this.STL_CROP_PAGES_DATA_OFFS = ptr_crop == 0 ? 0 : (int) (ptr_crop - ptr_data);
		} catch (RuntimeException e) {
			super.release();
			throw e;
		}

		// SCROLL mode gets a single ScrollView; the other modes create PageViews lazily in
		// makePageView.
		if (dmode == DisplayMode.SCROLL) {
			page_view_map = null;
			scroll_view_inst = new ScrollView();
		} else {
			page_view_map = new HashMap<Long, PageView>();
			scroll_view_inst = null;
		}

		view_rect = new Rect();
	}
	
	public boolean isExiting() {
		return getExitFlags0(getObjPtr()) != 0;
	}
	
	/**
	 * Tests only the EXIT_NOW bit, whatever other bits are set.
	 */
	public boolean isExitingNow() {
		return (getExitFlags0(getObjPtr()) & EXIT_NOW) == EXIT_NOW;
	}
	
	/**
	 * True only when the value read equals EXIT_PENDING exactly; a value that includes EXIT_NOW
	 * makes it false.
	 */
	public boolean isExitPending() {
		return getExitFlags0(getObjPtr()) == EXIT_PENDING;
	}
	
	public void setExitPending() {
		setExitFlags0(getObjPtr(), EXIT_PENDING);
	}
	
	public void setExitingNow() {
		setExitFlags0(getObjPtr(), EXIT_NOW);
	}
	
	public float getScalePage() {
		return scalePage0(getObjPtr());		
	}
	
	public float getFontSize() {
		return fontSize0(getObjPtr());		
	}
	
	public ScrPos getCurrPos() {
		return curr_pos;
	}

	/**
	 * Falls back to the current position when no request is pending.
	 */
	public ScrPos getTrgtPos() {
		return (trgt_pos == null) ? curr_pos : trgt_pos;
	}

	public Rect getViewRect() {
		return view_rect;
	}

	public ScrollView getScrollView() {
		return scroll_view_inst;
	}

	public ScrSearch getScrSearch() {
		return srch;
	}
	/**
	 * Releases the previous search object when a different one, or null, is installed; passing the
	 * same instance does nothing.
	 */
	public void setScrSearch(ScrSearch srch) {
		if (this.srch != srch) { // different
			if (this.srch != null)
				this.srch.release();
			this.srch = srch;
		}
	}

	public void onAllVisDrawn() {
	}

	/**
	 * Teardown order matters. The view is detached from the foreground, EXIT_NOW is flagged
	 * natively and the manager is unregistered from jdev. Then updateScrElements runs, so that
	 * elements added since the last rebuild are in the arrays the loops below release. Each
	 * image's texture is released before the image itself. The background view's manager is
	 * released next, and the native close runs only while the handle is still non-zero.
	 */
	@Override
	public void release() {
		if (reader.getForeground() != null) reader.getForeground().setBackground(null);
		setExitFlags0(getObjPtr(), EXIT_NOW);
		jdev.removeScrManager(this);
		updateScrElements();

		allScrImageMap.clear();
		// The empty array is swapped in before releasing, so later calls to getAllScrImages no
		// longer return the released images.
		if (allScrImageArr != null && allScrImageArr.length > 0) {
			ScrImage[] images = allScrImageArr;
			allScrImageArr = ScrImage.EMPTY_ARRAY;
			for (ScrImage si : images) {
				if (si != null) {
					reader.releaseTexture(si);
					si.release();
				}
			}
		}
		allSelectionMap.clear();
		if (allSelectionArr != null && allSelectionArr.length > 0) {
			ScrSelection[] selections = allSelectionArr;
			allSelectionArr = ScrSelection.EMPTY_ARRAY;
			for (ScrSelection ss : selections) {
				if (ss != null)
					ss.release();
			}
		}
		allScrLinkMap.clear();

		if (reader.getBackground() != null) {
			reader.getBackground().smgr.release();
			reader.setBackground(null);
		}

		final int smgr_ptr = getObjPtr();
		if (smgr_ptr != 0) {
			closeScrManager0(smgr_ptr);
		}
		super.release();
	}
	
	public void selectText(ScrSelection ssel) {
		if (ssel != null) {
			selectText0(getObjPtr(), ssel.getObjPtr());
		}
	}
	
	public void selectShot(ScrSelection ssel) {
		if (ssel != null) {
			selectShot0(getObjPtr(), ssel.getObjPtr());
		}
	}
	
	public String getCurrentLocation(boolean recalculate) {
		return getCurrentLocation0(getObjPtr(), recalculate);
	}
	
	public String getNativeLocation(ScrPos sp) {
		return sp == null ? null : getNativeLocation0(getObjPtr(), sp.getSectNo(), sp.getScreNo());
	}
	
	/**
	 * Only the PRIMARY role writes its mode, scale, font size and current location into the
	 * document properties; the result tells whether it did.
	 */
	public boolean saveIntoDocProps() {
		boolean rslt = false;
		if (drole == DisplayRole.PRIMARY) {
			DisplayParams dp = new DisplayParams();
			dp.displayRole = drole;
			dp.displayMode = dmode;
			dp.displayScale = dscale;
			dp.scalePage = getScalePage();
			dp.font_size = getFontSize();
			dp.init_location = getCurrentLocation(false);
			dp.saveIntoDocProps(jdev);
			rslt = true;
		}
		return rslt;
	}
	
	/**
	 * Viewing transform of one screen (section, screen) in page-based modes. Width and height are
	 * asked from native code once, at creation, and stay fixed afterwards.
	 */
	public final class PageView {
		private final Matrix view_matrix;
		private float view_transl_x, view_transl_y;
		private float view_scale_factor;
		
		public final int sectno, screno;
		public final int width, height;
		public boolean initialized;
		
		PageView(int sectno, int screno) {
			this.sectno = sectno;
			this.screno = screno;
			this.view_scale_factor = 1f;
			this.view_matrix = new Matrix();
			this.width = getScreenWidth(sectno, screno);
			this.height = getScreenHeight(sectno, screno);
		}
		
		/**
		 * Copies only the identity and the size; the copy starts with zero translation, scale 1
		 * and an identity matrix.
		 */
		PageView(PageView pv) {
			this.sectno = pv.sectno;
			this.screno = pv.screno;
			this.width = pv.width;
			this.height = pv.height;
			this.view_scale_factor = 1f;
			this.view_matrix = new Matrix();
		}
		
		public ScrManager smgr() {
			return ScrManager.this;
		}

		/**
		 * Builds scale-then-translate, so the translation is applied in view pixels and is not
		 * multiplied by the scale. With scale 1 the scale step is skipped.
		 */
		public void updateMVMatrix() {
			if (view_scale_factor != 1f) {
				view_matrix.setScale(view_scale_factor, view_scale_factor);
				view_matrix.postTranslate(view_transl_x, view_transl_y);
			} else {
				view_matrix.setTranslate(view_transl_x, view_transl_y);
			}
		}

		/**
		 * Aligns a background page with the foreground's on-screen position and width. The
		 * translation is copied, and the scale is chosen so both pages draw equally wide. Example:
		 * a foreground 1000 px wide at scale 1.0 and a background 500 px wide give 1.0 * 1000 /
		 * 500 = 2.0.
		 */
		public void updateAsBackground(PageView foreground) {
			this.view_transl_x = foreground.view_transl_x;
			this.view_transl_y = foreground.view_transl_y;
			this.view_scale_factor = foreground.view_scale_factor * (float) foreground.width / (float) this.width;
			if (view_scale_factor != 1f) {
				view_matrix.setScale(view_scale_factor, view_scale_factor);
				view_matrix.postTranslate(view_transl_x, view_transl_y);
			} else {
				view_matrix.setTranslate(view_transl_x, view_transl_y);
			}
		}
		
		public Matrix getMVMatrix() {
			return view_matrix;
		}

		public float getOffsX() { return view_transl_x; }
		public void  setOffsX(float x) { view_transl_x = x; }
		public void addOffsX(float x) { view_transl_x += x; }
		
		public float getOffsY() { return view_transl_y; }
		public void  setOffsY(float y) { view_transl_y = y; }
		public void addOffsY(float y) { view_transl_y += y; }
		
		public float getScale() { return view_scale_factor; }
		public void  setScale(float factor) { view_scale_factor = factor; }

		public int getPageWidth() { return width; }
		public int getPageHeight() { return height; }
		
		/**
		 * Counts this screen's images that have surface data and compares the count with the
		 * expected tile grid, found by floor division with at least one row and one column.
		 * Example: a 1200x2000 page with 512x512 tiles expects 2 columns x 3 rows = 6. No images
		 * returns 0, 1 to 5 images returns 10, and 6 or more returns 6.
		 */
		public int checkImages() {
			int rslt;
			final int expected_rows = Math.max(1, height / tile_height);
			final int expected_cols = Math.max(1, width / tile_width);
			int count = 0;
			for (ScrImage si : getAllScrImages()) {
				// Snapshots may hold null slots; the scan ends at the first one.
				if (si == null) break;
				if (si.secno != sectno || si.scrno != screno) continue;
				if (si.getSurfaceData() != null) {
					count++;
				}
			}
			rslt = count == 0 ? 0 : count < expected_cols * expected_rows ? 10 : 6;
			return rslt;
		}
		@Override
		public String toString() {
			return "[pv " + sectno + ":" + screno + "; sz " + width + "x" + height + "; trn " + view_transl_x + ":" + view_transl_y + "^" + view_scale_factor + "]";
		}
	}
	
	/**
	 * Single viewing transform for SCROLL mode. view_sectno is the section the translation is
	 * measured from, and the translation is relative to view_rect's top-left corner.
	 */
	public final class ScrollView {
		private final Matrix view_matrix;
		private float view_transl_x, view_transl_y;
		private int view_sectno;
		private float view_scale_factor;
		public boolean initialized;
		ScrollView() {
			this.view_scale_factor = 1f;
			this.view_matrix = new Matrix();
		}
		public ScrManager smgr() {
			return ScrManager.this;
		}
		/**
		 * Reads view_rect on every call, so it must run again after the view rectangle moves.
		 */
		public void updateMVMatrix() {
			final int x = view_rect.left;
			final int y = view_rect.top; 
			if (view_scale_factor != 1f) {
				view_matrix.setScale(view_scale_factor, view_scale_factor);
				view_matrix.postTranslate(x + view_transl_x, y + view_transl_y);
			} else {
				view_matrix.setTranslate(x + view_transl_x, y + view_transl_y);
			}
		}		
		public Matrix getMVMatrix() {
			return view_matrix;
		}
		
		public int getSectNo() { return view_sectno; }
		
		public float getOffsX() { return view_transl_x; }
		public void setOffsX(float x) { view_transl_x = x; }
		public void addOffsX(float x) { view_transl_x += x; }
		
		public float getOffsY() { return view_transl_y; }
		public void setOffsY(float y) { view_transl_y = y; }
		public void addOffsY(float y) { view_transl_y += y; }
		
		public float getScale() { return view_scale_factor; }
		public void setScale(float factor) { view_scale_factor = factor; }
	}
	
	/**
	 * Pushes curr_pos to native code, sending zeros when there is no position. When stable is set
	 * in SCROLL mode and the role may move, the position first takes the scroll view's section,
	 * screen 0 and offsets truncated to int. It is marked modified only if one of those values
	 * changed.
	 */
	public void setCurrentPos(boolean stable, boolean primary) {
		ScrPos vs = curr_pos;
		if (vs == null) {
			setCurrentPos0(getObjPtr(), 0, 0f, 0, 0, 0, 0);
		} else {
			if (stable && dmode == DisplayMode.SCROLL && drole.mayMove()) {
				if (vs.sect != scroll_view_inst.view_sectno) {
					vs.sect = scroll_view_inst.view_sectno;
					vs.modified = true;
				}
				if (vs.scrn != 0) {
					vs.scrn = 0;
					vs.modified = true;
				}
				if (vs.x != (int) scroll_view_inst.view_transl_x) {
					vs.x = (int) scroll_view_inst.view_transl_x;
					vs.modified = true;
				}
				if (vs.y != (int) scroll_view_inst.view_transl_y) {
					vs.y = (int) scroll_view_inst.view_transl_y;
					vs.modified = true;
				}
			}
			setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
		}
	}
	
	/**
	 * Moves the visible view by (x, y). In PAGE mode the current PageView shifts; if the role may
	 * move, the position takes its offsets, and background views follow. In SCROLL mode the scroll
	 * view shifts and the position takes its section and offsets. In SCREEN and BOOK mode only the
	 * native update happens, and that update runs whenever curr_pos is non-null.
	 */
	public void scrollCurrentPos(float x, float y) {
		ScrPos vs = curr_pos;
		if (vs != null) {
			if (dmode == DisplayMode.PAGE) {
				PageView pv = getPageView(vs);
				if (pv != null) {
					pv.addOffsX(x);
					pv.addOffsY(y);
					pv.updateMVMatrix();
					if (drole.mayMove()) {
						vs.x = (int) pv.view_transl_x;
						vs.y = (int) pv.view_transl_y;
					}
					syncBackgroundPageView();
				}
			}
			if (dmode == DisplayMode.SCROLL) {
				scroll_view_inst.addOffsX(x);
				scroll_view_inst.addOffsY(y);
				scroll_view_inst.updateMVMatrix();
				if (drole.mayMove()) {
					vs.sect = scroll_view_inst.view_sectno;
					vs.scrn = 0;
					vs.x = (int) scroll_view_inst.view_transl_x;
					vs.y = (int) scroll_view_inst.view_transl_y;	
					vs.modified = true;
				}
			}
			setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
		}
	}
	
	/**
	 * Walks the background chain. Each background's current page view copies the foreground's
	 * transform, and then that background syncs its own background. A missing page view on either
	 * side skips the copy but not the recursion.
	 */
	private void syncBackgroundPageView() { // to use when primary PageView moves
		final ScrView bg = reader.getBackground();
		if (bg != null) {
			PageView fg_pv = getPageView(curr_pos);
			PageView bg_pv = bg.smgr.getPageView(bg.smgr.getCurrPos());
			if (fg_pv != null && bg_pv != null) {
				bg_pv.updateAsBackground(fg_pv);
			}
			bg.smgr.syncBackgroundPageView();
		}
	}
	
	/**
	 * Installs vs as current and clears the target if it is the same object. reset_pv sets the
	 * direction of the sync: true moves the view to the position's offsets; false moves the
	 * position to the view's offsets and marks it modified. BOOK mode, and positions without a
	 * valid page view, skip the view step but still notify native code.
	 */
	public void setCurrentPos(ScrPos vs, boolean reset_pv) {
		this.curr_pos = vs;
		if (vs == this.trgt_pos) this.trgt_pos = null;
		if (vs != null) {
			if (dmode == DisplayMode.SCROLL) {
				this.scroll_view_inst.view_sectno = vs.getSectNo();
				this.scroll_view_inst.view_transl_x = vs.getXoffs();
				this.scroll_view_inst.view_transl_y = vs.getYoffs();
				this.scroll_view_inst.updateMVMatrix();
			} else
			if (dmode == DisplayMode.PAGE || dmode == DisplayMode.SCREEN) {
				PageView pv = makePageView(vs);
				if (pv != null) {
					if (reset_pv) {
						pv.view_transl_x = vs.getXoffs();
						pv.view_transl_y = vs.getYoffs();
						pv.updateMVMatrix();
					} else {
						vs.moveTo((int) pv.view_transl_x, (int) pv.view_transl_y);
						vs.modified = true;
					}
					syncBackgroundPageView();
					pv.initialized= false;
				}
			}
			setCurrentPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
		} else {
			setCurrentPos0(getObjPtr(), 0, 0f, 0, 0, 0, 0);
		}
	}
	
	/**
	 * Stores the request as the target so getTrgtPos reports it; a null request clears the target
	 * without calling native code.
	 */
	public void requestScrPos(ScrPos vs) {
		Log.i(TAG, "requestScrPos(%x: %s)", getObjPtr(), vs);
		this.trgt_pos = vs;
		if (vs != null) {
			requestScrPos0(getObjPtr(), vs.r_id, vs.page, vs.sect, vs.scrn, vs.x, vs.y);
		}
	}
	
	/**
	 * When push is set and a location exists, pushes the current location onto the back-navigation
	 * stack. It then resets the request progress page and asks native code to scroll with
	 * current=false.
	 */
	public boolean scrollToUri(String uri, boolean push) {
		boolean rslt;
		if (push) {
			String curr = getCurrentLocation(false);
			if (curr != null && curr.length() > 0) {
				ReaderContext.pushNavBackUri(curr);
			}
		}
		ReaderContext.request_progress_pageno = 0;
		rslt = scrollToUri0(getObjPtr(), uri, false);
		return rslt;
	}

	/**
	 * Same as scrollToUri but passes current=true. It pushes nothing when the current location
	 * already equals uri, so repeated jumps to one place add no duplicate back entries.
	 */
	public boolean scrollToUriAndSetCurrent(String uri, boolean push) {
		boolean rslt;
		if (push) {
			String curr = getCurrentLocation(false);
			if (curr != null && curr.length() > 0 && !curr.equals(uri)) {
				ReaderContext.pushNavBackUri(curr);
			}
		}
		ReaderContext.request_progress_pageno = 0;
		rslt = scrollToUri0(getObjPtr(), uri, true);
		return rslt;
	}

	/**
	 * Normalizes only positions that are unresolved or modified, and only positions other than
	 * curr_pos get the fix flag that clamps them. For the current scroll position, the scroll view
	 * is first moved to the position's section. After normalization, the view translation is
	 * shifted by the same y change, so the view keeps its place while its reference section
	 * changes.
	 */
	public void updateScrPos(ScrPos sp) {
		if (sp != null && (!sp.isResolved() || sp.modified)) {
			if (dmode == DisplayMode.PAGE) {
				normalizeScreenPos(sp, sp == curr_pos ? false : true);
			} else
			if (dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK) {
				normalizeScreenPos(sp, sp == curr_pos ? false : true);
			} else
			if (dmode == DisplayMode.SCROLL) {
				if (sp == curr_pos) {
					if (scroll_view_inst.view_sectno != sp.sect) {
						scroll_view_inst.view_sectno = sp.sect;
						scroll_view_inst.view_transl_y = sp.y;
						scroll_view_inst.updateMVMatrix();
					}
					int old_y = sp.y;
					normalizeScrollPos(sp, false);
					if (scroll_view_inst.view_sectno != sp.sect) {
						scroll_view_inst.view_sectno = sp.sect;
						scroll_view_inst.view_transl_y += sp.y - old_y;
						scroll_view_inst.updateMVMatrix();
					}
				} else {
					normalizeScrollPos(sp, true);
				}
			}
		}
		
	}
	
	/**
	 * Creates a position relative to base with the next request id, under the instance lock;
	 * throws in SCROLL mode.
	 */
	public synchronized ScrPos makeScrPos(ScrPos base, int delta) {
		if (dmode == DisplayMode.PAGE || dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK) {
			return new ScrPos(this, base, ++req_id_counter, delta);
		}
		throw new IllegalStateException();
	}

	/**
	 * Brings scrn into range by walking sections: a screen past the end subtracts that section's
	 * count and advances, and a negative screen borrows from the previous section. Example: with
	 * sections of 5 and 4 screens, sect 0 scrn 7 becomes sect 1 scrn 2. It returns false as soon
	 * as a needed neighbour's layout is not done, leaving the position partly moved. At the first
	 * and last sections the screen is clamped only with fix set. Returns true when a non-negative
	 * page resolves.
	 */
	private boolean normalizeScreenPos(ScrPos spos, boolean fix) {
		// true if the page was resolved
		boolean rslt = false;
		if (dmode == DisplayMode.SCREEN || dmode == DisplayMode.BOOK || dmode == DisplayMode.PAGE) {

			if (spos == null || spos.sect < 0 || spos.sect >= num_doc_sections) return rslt;

			// In SCREEN and BOOK mode the fix flag also resets the offsets to the screen origin;
			// PAGE mode keeps its panning offsets.
			if (fix && dmode != DisplayMode.PAGE) {
				spos.y = 0;
				spos.x = 0;
			}
			while ((spos.scrn < 0 || spos.scrn >= getSectionScreens(spos.sect))) {
				if (spos.scrn < 0) {
					if (spos.sect == 0) {
						if (fix) {
							spos.scrn = 0;
						}
						break;
					}
					if (isSectionLayoutDone(spos.sect - 1)) {
						--spos.sect;
						spos.scrn += getSectionScreens(spos.sect);
					} else {
						return rslt;
					}					
				} else if (spos.scrn >= getSectionScreens(spos.sect))  {
					if (isSectionLayoutDone(spos.sect)) {
						if (spos.sect == num_doc_sections - 1) {
							if (fix) {
								spos.scrn = getSectionScreens(spos.sect) - 1;
							}
							break;
						}
						spos.scrn -= getSectionScreens(spos.sect);
						++spos.sect;
					} else {
						return rslt;
					}
				}
			}
			float p = spos.resolvePage();
			if (!Float.isNaN(p) && p >= 0) {
				spos.page = p;
				spos.modified = false;
				rslt = true;
			}
		} else {
			throw new IllegalStateException();
		}
		return rslt;
	}
	
	/**
	 * Scroll-mode counterpart that keeps y between minus the section height and +inter_sect. Above
	 * that range y moves to the previous section, and below it to the next, each step adding or
	 * removing one section height plus the gap. Example: gap 10, section 0 height 300, sect 1 y 50
	 * becomes sect 0 y 50 - 310 = -260. If the previous section is not laid out, the loop stops.
	 * With fix set, scrn is forced to 0 and y is clamped at the first and last sections.
	 */
	private boolean normalizeScrollPos(ScrPos spos, boolean fix) {
		// true if the page was resolved
		boolean rslt = false;
		if (dmode == DisplayMode.SCROLL) {

			if (spos == null || spos.sect < 0 || spos.sect >= num_doc_sections) return rslt;

			if (fix) {
				spos.scrn = 0;
			}
			final int inter_sect = static_layout_data.getInt(STL_INTER_SECT_DIST_OFFS);			
			for ( ; ; ) {
				if (spos.y > inter_sect) {
					if (spos.sect == 0) {
						if (fix) spos.y = 0;
						break;
					}
					final int prev_sect = spos.sect-1;
					if (isSectionLayoutDone(prev_sect)) {
						--spos.sect;
						spos.y -= getSectionHeight(prev_sect) + inter_sect;
						continue;
					}
				} else {
					final int curr_sect_height = getSectionHeight(spos.sect);
					if (spos.y < -curr_sect_height && isSectionLayoutDone(spos.sect)) {
						if (spos.sect != num_doc_sections - 1) {
							spos.y += inter_sect + curr_sect_height;
							++spos.sect;
							continue;
						}
						if (fix) spos.y = 1 - curr_sect_height;
					}
				}
				break;
			}
			float p = spos.resolvePage();
			if (!Float.isNaN(p) && p >= 0) {
				spos.page = p;
				spos.modified = false;
				rslt = true;
			}
		} else {
			throw new IllegalStateException();
		}
		return rslt;
	}

	/**
	 * Size of the current screen, or of section 0 screen 0 when there is no current position.
	 */
	public int getSheetWidth() {
		return getScreenWidth0(getObjPtr(), (curr_pos == null) ? 0 : curr_pos.getSectNo(), (curr_pos == null) ? 0 : curr_pos.getScreNo());
	}
	
	public int getSheetHeight() {
		return getScreenHeight0(getObjPtr(), (curr_pos == null) ? 0 : curr_pos.getSectNo(), (curr_pos == null) ? 0 : curr_pos.getScreNo());
	}
	
	public int getScreenWidth(int section, int screen) {
		return getScreenWidth0(getObjPtr(), section, screen);
	}
	
	public int getScreenHeight(int section, int screen) {
		return getScreenHeight0(getObjPtr(), section, screen);
	}

	/**
	 * A section counts as laid out when its status byte is greater than 1; with no sections the
	 * answer is true.
	 */
	public boolean isLastSectionLayoutDone() {
		final int last_section = num_doc_sections - 1;
		return last_section < 0 ? true : 1 < static_layout_data.get(STL_SECTIONS_DATA_OFFS + STL_SECT_STATUS_OFFS + last_section * STL_SECT_ELEM_SIZE);
	}

	/**
	 * Out-of-range section numbers report true.
	 */
	public boolean isSectionLayoutDone(int sect) {
		return sect < 0 || sect >= num_doc_sections ? true : 1 < static_layout_data.get(STL_SECTIONS_DATA_OFFS + STL_SECT_STATUS_OFFS + sect * STL_SECT_ELEM_SIZE);
	}
	
	/**
	 * 64-bit total height, read from the header.
	 */
	public long getTotalHeight() {
		return static_layout_data.getLong(STL_TOTAL_HEIGHT_OFFS);
	}
	
	public int getSectionHeight(int section) {
		if (section < 0 || section >= num_doc_sections) {
			throw new IllegalArgumentException();
		}
		return static_layout_data.getInt(STL_SECTIONS_DATA_OFFS + STL_SECT_HEIGHT_OFFS + section * STL_SECT_ELEM_SIZE);
	}
	
	/**
	 * Throws IllegalArgumentException out of range. The first int of the element holds the status
	 * byte at its lowest address, followed by a 24-bit count. On little-endian that byte is the
	 * int's low byte, so shifting right by 8 removes it; on big-endian it is the high byte, so the
	 * mask removes it.
	 */
	public int getSectionScreens(int section) {
		if (section < 0 || section >= num_doc_sections) {
			throw new IllegalArgumentException();
		}
		int nscreens = static_layout_data.getInt(STL_SECTIONS_DATA_OFFS + STL_SECT_SCREENS_OFFS + section * STL_SECT_ELEM_SIZE);
		// the first byte of the element is the section status, the screen count follows
		if (BIG_ENDIAN) { 
			nscreens = nscreens & 0x00ffffff;
		} else {
			nscreens = nscreens >>> 8;
		}
		return nscreens;
	}
	
	/** zero for equal sections */
	public long getSectionsOffs(int sb, int so) {
		if (sb == so) return 0;

		if (sb < 0 || sb > num_doc_sections) throw new IllegalArgumentException();
		if (so < 0 || so > num_doc_sections) throw new IllegalArgumentException();

		int offsb, offso;
		final int inter_dist = static_layout_data.getInt(STL_INTER_SECT_DIST_OFFS);
		offsb = STL_SECTIONS_DATA_OFFS + STL_SECT_HEIGHT_OFFS + sb * STL_SECT_ELEM_SIZE;
		offso = offsb + (so - sb) * STL_SECT_ELEM_SIZE;
		long dist = 0;

		if (sb < so) {
			// At the document end the loop stops one section early and adds the last section's
			// height without a trailing gap, so no element past the table is read.
			if (so == num_doc_sections) {
				offso -= STL_SECT_ELEM_SIZE;
				dist = static_layout_data.getInt(offso);
			}
			for (; offsb < offso; offsb += STL_SECT_ELEM_SIZE) {
				int h = static_layout_data.getInt(offsb);
				dist += h + inter_dist;
			}
			dist = -dist;
		} else { // go up
			// Going up from the document end, one gap is subtracted because the loop adds a gap
			// for every section it passes, including the last.
			if (sb == num_doc_sections) {
				dist = -inter_dist;
			}
			for (offsb += (-STL_SECT_ELEM_SIZE); offsb >= offso; offsb += (-STL_SECT_ELEM_SIZE)) {
				int h = static_layout_data.getInt(offsb);
				dist += h + inter_dist;
			}
		}
		return dist;
	}
	
	/**
	 * Without coordinates, the manager-wide page scale is returned.
	 */
	public float getPageScaleFactor(ScrCoords spos) {
		return spos == null ? getScalePage()
			: getPageScaleFactor0(getObjPtr(), spos.getSectNo(), spos.getScreNo(), spos.getXoffs(), spos.getYoffs());
	}
	
	public float getOrigScaleFactor(int pageno) {
		return getOrigScaleFactor0(getObjPtr(), pageno);
	}

	/**
	 * Keeps one GENERIC selection, with key = type ordinal shifted into the top byte, and resets
	 * both of its ends to coords. It is created on first use and reused afterwards.
	 */
	public synchronized ScrSelection makeScrSelection(ScrCoords coords) {
		if (coords != null) {
			int key = SelectionType.GENERIC.ordinal() << 24;
			ScrSelection ssel = allSelectionMap.get(key);
			if (ssel == null) {
				ssel = new ScrSelection(this, key, null, null);
				allSelectionMap.put(ssel.key, ssel);
			}
			ssel.setStartPos(coords);
			ssel.setEndPos(coords);
			modified = true;
			return ssel;
		}
		return null;
	}

	/**
	 * Key layout: type ordinal from bit 24 up, idx masked to its low 23 bits. Example: ordinal 2
	 * and idx 5 give 0x02000005. An existing selection under the same key is removed and released
	 * before the new one is stored, so indexes that agree in their low 23 bits replace each other.
	 */
	public synchronized ScrSelection makeScrSelection(SelectionType tp, int idx, String start, String stop) {
		int key = tp.ordinal() << 24 | 0x7fffff & idx;
		ScrSelection ssel = allSelectionMap.get(key);
		if (ssel != null) {
			removeSelection(ssel);
		}
		ssel = new ScrSelection(this, key, start, stop);
		allSelectionMap.put(ssel.key, ssel);
		modified = true;
		return ssel;
	}
	
	/**
	 * Single RectF reused by calcCropPageRect; callers must copy it before the next call.
	 */
	private RectF temp_rect;
	
	/**
	 * Current page's rectangle in view coordinates: its translation plus the page's unscaled width
	 * and height, or all zeros without a page view.
	 */
	public RectF calcCropPageRect() {
		if (temp_rect == null) {
			temp_rect = new RectF();
		}
		PageView pv = getPageView(getCurrPos());
		if (pv != null) {
			temp_rect.set(pv.view_transl_x, pv.view_transl_y, pv.view_transl_x + pv.width, pv.view_transl_y + pv.height);
		} else {
			temp_rect.set(0, 0, 0, 0);
		}
		return temp_rect;
	}
	
	/**
	 * Reads page_view_map directly; that map exists only outside SCROLL mode.
	 */
	public PageView getPageView(int sect, int scrn) {
		long key = ((long)sect << 32) | scrn;
		return page_view_map.get(key);
	}
	
	public PageView getPageView(ScrPos spos) {
		PageView pv;
		if (spos == null || page_view_map == null) {
			pv = null;
		} else {
			long key = ((long)spos.getSectNo() << 32) | spos.getScreNo();
			pv = page_view_map.get(key);
		}
		return pv;
	}
	
	/** page view of given screen position */
	public synchronized PageView makePageView(ScrPos spos) {
		PageView pv;
		if (spos == null || !spos.isResolved() || page_view_map == null) {
			pv = null;
		} else {
			long key = ((long)spos.getSectNo() << 32) | spos.getScreNo();
			pv = page_view_map.get(key);
			if (pv == null) {
				pv = new PageView(spos.getSectNo(), spos.getScreNo());
				if (pv.width > 0 && pv.height > 0) {
					page_view_map.put(key, pv);								 
				} else {
					pv = null;
				}
			}
		}
		return pv;
	}

	/**
	 * Returns an uncached copy with a fresh transform.
	 */
	public synchronized PageView copyPageView(PageView pv) {
		return pv == null ? null : new PageView(pv);
	}
	
	/**
	 * Creates an image covering the whole screen and registers it; it shows up in getAllScrImages
	 * after the next updateScrElements.
	 */
	public ScrImage makeFullPageScrImage(PageView pv, int flags) {
		ScrImage simg = new ScrImage(this, pv.sectno, pv.screno, pv.width, pv.height, flags);
		addScrImage(simg);
		return simg;
	}

	/**
	 * Keyed by the image's native pointer, so adding the same image twice keeps one entry; an
	 * image of another manager throws.
	 */
	synchronized void addScrImage(ScrImage simg) {
		if (simg != null && simg.smgr == this) {
			allScrImageMap.put(simg.getObjPtr(), simg);
			modified = true;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	synchronized void removeScrImage(ScrImage simg) {
		if (simg != null && simg.smgr == this) {
			allScrImageMap.remove(simg.getObjPtr());
			modified = true;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Ownership is checked through smgr_id. Storing a different selection under an existing key
	 * releases the old one; storing the same instance again changes nothing.
	 */
	synchronized void addSelection(ScrSelection ssel) {
		if (ssel != null && ssel.smgr_id == smgr_id) {
			ScrSelection old_ssel = allSelectionMap.get(ssel.key);
			if (old_ssel != ssel) {
				if (old_ssel != null) old_ssel.release();
				allSelectionMap.put(ssel.key, ssel);
				modified = true;
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Linear scan by native pointer. The found selection is refreshed through update before it is
	 * returned; null means no match.
	 */
	synchronized ScrSelection getSelectionById(int ssel_ptr) {
		ScrSelection ssel = null;
		for (int k = 0, size = allSelectionMap.size(); k < size; ++k) {
			ssel = allSelectionMap.valueAt(k);
			if (ssel.getObjPtr() == ssel_ptr) {
				ssel.update();
				break;
			}
			ssel = null;
		}
		return ssel;
	}
	
	/**
	 * Removes and releases only when the map holds this very instance under its key; a selection
	 * with another owner is logged instead of throwing.
	 */
	synchronized void removeSelection(ScrSelection ssel) {
		if (ssel != null && ssel.smgr_id == smgr_id) {
			ScrSelection old_ssel = allSelectionMap.get(ssel.key);
			if (old_ssel == ssel) {
				allSelectionMap.remove(ssel.key);
				old_ssel.release();
			}
			modified = true;
		} else {
			Log.w(TAG, "Remove selection failed for %s", ssel);
		}
	}
	
	/**
	 * Walks backward so that removing an entry does not shift entries still to be visited; a null
	 * type removes every selection.
	 */
	synchronized void removeSelections(SelectionType type) {
		for (int k = allSelectionMap.size() - 1; 0 <= k; --k) {
			ScrSelection ss = allSelectionMap.valueAt(k);
			if (type == null || ss.type == type) {
				allSelectionMap.remove(ss.key);
				ss.release();
			}
		}		
		modified = true;
	}
	
	/**
	 * Fetches links from native code outside the lock and stores them under it. A null or empty
	 * result removes the screen's entry, and negative indexes are ignored.
	 */
	void addScrLinks(int sect, int scrn) {
		if (sect >= 0 && scrn >= 0) {
			ScrLink[] links = getLinks0(getObjPtr(), sect, scrn, ScrLink.class);
			synchronized (this) {
				long key = ((long)sect << 32) | scrn;
				if (links == null || links.length == 0) {
					allScrLinkMap.remove(key);
				} else {
					allScrLinkMap.put(key, links);
				}
				modified = true;
			}
		}
	}

	/**
	 * Publishes the maps as arrays, only while modified is set. Images are sorted by their natural
	 * order. When the image count is unchanged, the spare array is filled, sorted and swapped in;
	 * the previous array becomes the spare and is nulled, so a caller still iterating it meets
	 * null slots, where the scans in this class stop. On a count change both arrays are
	 * reallocated. Selections are refilled in place when their count matches. Errors are logged
	 * and the flag is still cleared.
	 */
	public synchronized void updateScrElements() {
		if (modified) {
			try {
				int size = allScrImageMap.size();
				if (size == 0) {
					allScrImageArr = ScrImage.EMPTY_ARRAY;
					oldScrImageArr = ScrImage.EMPTY_ARRAY;
				} else if (allScrImageArr.length == size) {
					for (int k = 0; k < size; ++k) oldScrImageArr[k] = allScrImageMap.valueAt(k);
					Arrays.sort(oldScrImageArr);
					ScrImage[] tmp = allScrImageArr; allScrImageArr = oldScrImageArr; oldScrImageArr = tmp;
					Arrays.fill(oldScrImageArr, null);
				} else {
					oldScrImageArr = new ScrImage[size];
					for (int k = 0; k < size; ++k) oldScrImageArr[k] = allScrImageMap.valueAt(k);
					Arrays.sort(oldScrImageArr);
					allScrImageArr = oldScrImageArr;
					oldScrImageArr = new ScrImage[size];
				}
				
				size = allSelectionMap.size();
				if (size == 0) {
					allSelectionArr = ScrSelection.EMPTY_ARRAY;
				} else if (allSelectionArr.length == allSelectionMap.size()) {
					for (int k = 0; k < size; ++k) allSelectionArr[k] = allSelectionMap.valueAt(k);
				} else {
					ScrSelection[] tmp = new ScrSelection[size];
					for (int k = 0; k < size; ++k) tmp[k] = allSelectionMap.valueAt(k);
					allSelectionArr = tmp;
				}
					
			} catch (Exception e) {
				Log.e(TAG, e, "Error during updateScrElements()");
			}
			modified = false;
		}
	}
	
	public JniWrapper getJniWrapper() {
		return jdev;
	}


	/**
	 * Returns the published snapshot without locking; the next updateScrElements may reuse its
	 * contents.
	 */
	public ScrImage[] getAllScrImages() {
		return allScrImageArr;
	}
	
	public ScrSelection[] getAllSelections() {
		return allSelectionArr;
	}
	
	public synchronized ScrSelection getScrSelection(int key) {
		return allSelectionMap.get(key);
	}
	
	public synchronized ScrLink[] getAllScrLinks(int sect, int scrn) {
		long key = ((long)sect << 32) | scrn;
		return allScrLinkMap.get(key);
	}
	
	/**
	 * Finds the first image in the snapshot that has flag bit 0x2 set, at least one of bits 0xc
	 * set, and a surface containing (x, y). The point is then turned into screen offsets as sx =
	 * ix + x - sl, and likewise for y. Example: ix 512, sl 100 and x 150 give sx 562. Returns null
	 * when no image matches.
	 */
	public synchronized ScrCoords convertPageCoords(int x, int y) {
		Coords coords = null;
		ScrImage[] allScrImages;
		allScrImages = getAllScrImages();
		if (allScrImages != null) {
			for (ScrImage si : allScrImages) {
				if (si == null) break;
				if ( (si.flags & 0x2) == 0
				 || (si.flags & 0xc) == 0
				 || !si.surfaceContains(x, y)) continue;
				int sx = si.ix + x - (int) si.sl;
				int sy = si.iy + y - (int) si.st;
				coords = new Coords(si.secno, si.scrno, sx, sy);
				break;
			}
		}
		return coords;
	}
	
	/**
	 * Native code returns four floats per column: left, top, right, bottom. Integer division drops
	 * a trailing incomplete group, and a null result stays null.
	 */
	public RectF[] getColumnsRects(int sect, int scrn) {
		float[] coords = getColumns0(getObjPtr(), sect, scrn);
		RectF[] rects;
		if (coords == null) {
			rects = null;
		} else {
			rects = new RectF[coords.length / 4];
			for (int i = 0; i < rects.length; ++i) {
				float l = coords[i * 4 + 0];
				float t = coords[i * 4 + 1];
				float r = coords[i * 4 + 2];
				float b = coords[i * 4 + 3];
				rects[i] = new RectF(l, t, r, b);				
			}
		}
		return rects;
	}

	public float[] getColumns(int sect, int scrn) {
		return getColumns0(getObjPtr(), sect, scrn);
	}
	
	/**
	 * Picks the non-image link nearest to the screen point within max_dist, measuring to each of
	 * the link's rectangles (four coords each). A distance of 0 takes the link and ends that
	 * link's rectangle scan, and a later exact hit replaces it. Otherwise only a strictly smaller
	 * distance wins, so ties keep the earlier link. Returns null when the point is on no image or
	 * no link is close enough.
	 */
	public ScrLink takeLinkAt(int x, int y, int max_dist) {
		ScrLink nearest;
		ScrCoords coords;
		coords = convertPageCoords(x, y);
		if (coords == null) {
			nearest = null;
		} else {
			final int xoffs = coords.getXoffs();
			final int yoffs = coords.getYoffs();
			final int sectno = coords.getSectNo();
			final int screno = coords.getScreNo();
			int mindst = Integer.MAX_VALUE;
			nearest = null;
			Log.i(TAG, "selectLinkAt(" +coords+")");
			ScrLink[] links = getAllScrLinks(sectno, screno);
			if (links != null && links.length > 0) {
				for (ScrLink lnk : links) {
					if (lnk == null) continue;
					if (lnk.dlink == DisplayLink.IMAGE_URL) continue;
					if (lnk.uri == null || lnk.uri.length() == 0) continue;
					for (int r = 0; r < lnk.coords.length; r += 4) {
						int ddd = lnk.distTo(r / 4, xoffs, yoffs);
						if (ddd == 0) {
							nearest = lnk;
							mindst = 0;
							break;
						} else if (ddd < mindst && ddd <=  max_dist) {
							nearest = lnk;
							mindst = ddd;
						}
					}
				}
			}
			if (nearest != null) {
				Log.i(TAG, "found link (dist "+mindst+"px): "+nearest);
				if (mindst <= max_dist) {
				} else nearest = null;
			}
		}
		return nearest;
	}

	/**
	 * Returns the first image link whose rectangles contain the point exactly; nearness is not
	 * considered.
	 */
	public ScrLink takeImageAt(int x, int y) {
		ScrLink nearest;
		ScrCoords coords;
		coords = convertPageCoords(x, y);
		if (coords == null) {
			nearest = null;
		} else {
			final int xoffs = coords.getXoffs();
			final int yoffs = coords.getYoffs();
			final int sectno = coords.getSectNo();
			final int screno = coords.getScreNo();
			nearest = null;
			Log.i(TAG, "takeImageAt(" +coords+")");
			ScrLink[] links = getAllScrLinks(sectno, screno);
			if (links != null && links.length > 0) {
				for (ScrLink lnk : links) {
					if (lnk == null || lnk.dlink != DisplayLink.IMAGE_URL || lnk.uri == null || lnk.uri.length() == 0) {
						continue;
					} else {
						for (int r = 0; r < lnk.coords.length; r += 4) {
							int ddd = lnk.distTo(r / 4, xoffs, yoffs);
							if (ddd == 0) {
								Log.i(TAG, "found image: "+lnk);
								return lnk;
							}
						}
					}
				}
			}
		}
		return nearest;
	}
	
	/**
	 * Hit-tests the point against every bookmark selection's rectangles, four floats each, with
	 * inclusive edges. A hit whose bookmark cannot be found ends the scan of that selection, and
	 * the search goes on with the next one.
	 */
	public BookmarkItem takeBookmarkAt(int x, int y) {
		for (ScrSelection sel : getAllSelections()) {
			if (sel == null || sel.type != SelectionType.BOOKMARK) continue;
			float[] rects = sel.frects;
			if (rects == null || rects.length == 0) continue;
			for (int i = 0; i < rects.length; i += 4) {
				float l = rects[i + 0];
				float t = rects[i + 1];
				float r = rects[i + 2];
				float b = rects[i + 3];
				if (x < l || x > r || y < t || y > b) continue;
				BookmarkItem bookmark = jdev.getDocument().getBookmark(sel.getIndex());
				if (bookmark != null) return bookmark;
				break;
			}
		}
		return null;
	}

	/**
	 * Tests only the first rectangle of each bookmark's icon rectangles. Unlike takeBookmarkAt, a
	 * hit whose bookmark cannot be found ends the whole search with null.
	 */
	public BookmarkItem takeBookmarkIconAt(int x, int y) {
		for (ScrSelection sel : getAllSelections()) {
			if (sel == null || sel.type != SelectionType.BOOKMARK) continue;
			float[] sel_irects = sel.irects;
			if (sel_irects == null) continue;
			float l = sel_irects[0];
			float t = sel_irects[1];
			float r = sel_irects[2];
			float b = sel_irects[3];
			if (x < l || x > r || y < t || y > b) continue;
			BookmarkItem bookmark = jdev.getDocument().getBookmark(sel.getIndex());
			if (bookmark != null) return bookmark;
			break;
		}
		return null;
	}
	
	/**
	 * In SCROLL mode it walks screens from the current section, summing their heights starting at
	 * the current y offset until the sum passes the view height. It returns the widest of those
	 * screens, but never less than half the view width. Other modes return the view width.
	 */
	public int getMaxScrollWidth() {
		int max_w;
		if (scroll_view_inst != null) {
			max_w = view_rect.width() / 2;		
			int sum_h = (int) scroll_view_inst.getOffsY();
			for (int sectno = curr_pos.getSectNo(); sectno < num_doc_sections; ++sectno) {
				for (int screno = 0; screno < getSectionScreens(sectno); ++screno) {
					sum_h += getScreenHeight(sectno, screno);
					max_w = Math.max(max_w, getScreenWidth(sectno, screno));
					if (sum_h > view_rect.height()) {
						return max_w;
					}
				}
			}
		} else {
			max_w = view_rect.width();
		}
		return max_w;
	}

	/** num pages or font size */
	public float getMinScaleFactor(boolean absolute) {
		float scl = 1f;
		if (pagination == DisplayPagination.PAGINATED) {
			if (dmode == DisplayMode.SCROLL) {
				scl = jdev.getPropertyFloat("prf.gui.scale.min_page", 1f);
				if (dscale != DisplayScale.FIT_WIDTH) {
					if (curr_pos == null) return scl;
					float scrn_w = view_rect.width();
					scl = Math.min(scl, (getScalePage() * scrn_w) / (float) getMaxScrollWidth());
				}
				scl = Math.min(scl, getScalePage());
				if (!absolute) scl /= getScalePage();
			} else {
				if (curr_pos == null) return scl;
				int pageno = curr_pos.getPageNo();
				float pscl = getPageScaleFactor(curr_pos);
				float sheet_w = getSheetWidth() / pscl;
				float sheet_h = getSheetHeight() / pscl;
				float scrn_w = view_rect.width() - 20 - 20;
				float scrn_h = view_rect.height() - 20 - 20;
				scl = getOrigScaleFactor0(getObjPtr(), pageno);
				if (Float.isNaN(scl) || scl <= 0) scl = 1f;
				scl *= jdev.getPropertyFloat("prf.gui.scale.min_page", 1f);
				scl = Math.min(scl, scrn_w / sheet_w);
				scl = Math.min(Math.min(scl, scrn_h / sheet_h), pscl);
				if (!absolute) scl /= pscl;
			}
		} else {
			if (curr_pos == null) return scl;
			JSONObject jso;
			try {
				jso = new JSONObject(jdev.describeProperty("prf.font_size"));
				// A failed parse leaves scl at 1; optDouble falls back to 6 only when the key is
				// missing or not numeric.
				scl = (float) jso.optDouble("min", 6);
			} catch (JSONException e) {
				Log.e(TAG, e, "Error taking description for prop 'prf.font_size'");
			}
			scl = Math.min(scl, getFontSize());
			if (!absolute) scl /= getFontSize();
		}
		// Rounds to a multiple of 1/1024: 0.33333 becomes 341/1024, about 0.33301.
		scl = Math.round(scl * 1024f) / 1024f;
		return scl;
	}
	
	/** num pages or font size */
	public float getMaxScaleFactor(boolean absolute) {
		float scl = 1f;
		if (pagination == DisplayPagination.PAGINATED) {
			if (dmode == DisplayMode.SCROLL) {
				scl = jdev.getPropertyFloat("prf.gui.scale.max_page", 2f);
				if (dscale != DisplayScale.FIT_WIDTH) {
					if (curr_pos == null) return scl;
					float scrn_w = view_rect.width();
					scl = Math.max(scl, (getScalePage() * scrn_w) / (float) getMaxScrollWidth());
				}
				scl = Math.max(scl, getScalePage());
				if (!absolute) scl /= getScalePage();
			} else {
				if (curr_pos == null) return scl;	
				int pageno = curr_pos.getPageNo();
				float pscl = getPageScaleFactor(curr_pos);
				float sheet_w = getSheetWidth() / pscl;
				float sheet_h = getSheetHeight() / pscl;
				float scrn_w = view_rect.width();
				float scrn_h = view_rect.height();
				scl = getOrigScaleFactor0(getObjPtr(), pageno);
				if (Float.isNaN(scl) || scl <= 0) scl = 1f;
				scl *= jdev.getPropertyFloat("prf.gui.scale.max_page", 2f);
				scl = Math.max(scl, scrn_w / sheet_w);
				scl = Math.max(Math.max(scl, scrn_h / sheet_h), pscl);
				if (!absolute) scl /= pscl;
			}
		} else {
			if (curr_pos == null) return scl;
			JSONObject jso;
			try {
				jso = new JSONObject(jdev.describeProperty("prf.font_size"));
				scl = (float) jso.optDouble("max", 48);
			} catch (JSONException e) {
				Log.e(TAG, e, "Error taking description for prop 'prf.font_size'");
			}
			scl = Math.max(scl, getFontSize());
			if (!absolute) scl /= getFontSize();
		}
		scl = Math.round(scl * 1024f) / 1024f;
		return scl;
	}
	
    // ================== //
    // native declarations//
    // ================== //

	private native boolean closeScrManager0(int objptr);
	private native String getCurrentLocation0(int objptr, boolean share);
	private native String getNativeLocation0(int objptr, int sect, int scrn);
	private native float getOrigScaleFactor0(int objptr, int pageno);	
	private native int getExitFlags0(int objptr);
	private native void setExitFlags0(int objptr, int value);
	private native void selectText0(int objptr, int ssel_ptr);
	private native void selectShot0(int objptr, int ssel_ptr);
	private native float scalePage0(int objptr);
	private native float fontSize0(int objptr);
	private native int displayMode0(int objptr);
	private native int displayScale0(int objptr);
	private native int layoutPagination0(int objptr);
	private native boolean isMultiColumn0(int objptr);
	/**
	 * Returns the static layout buffer that the constructor checks; every STL offset above indexes
	 * into it.
	 */
	private native ByteBuffer getBookStaticLayout0(int objptr);
	private native void setCurrentPos0(int objptr, int r_id, float page, int sect, int scrn, int x, int y);
	private native void requestScrPos0(int objptr, int r_id, float page, int sect, int scrn, int x, int y);
	private native boolean scrollToUri0(int objptr, String uri, boolean current);
	private native int getScreenHeight0(int objptr, int sect, int scrn);
	private native int getScreenWidth0(int objptr, int sect, int scrn);
	private native float[] getColumns0(int objptr, int sect, int scrn);
	private native float getPageScaleFactor0(int objptr, int sect, int scrn, int tx, int ty);
	private native ScrLink[] getLinks0(int objptr, int sect, int scrn, Class<ScrLink> klass);

	/**
	 * Mutable coordinates produced by convertPageCoords and consumed by the hit-testing methods.
	 */
	final class Coords implements ScrCoords {
		public int sectno;
		public int screno;
		public int x_offs;
		public int y_offs;

		public Coords(int sectno, int screno, int x_offs, int y_offs) {
			this.sectno = sectno;
			this.screno = screno;
			this.x_offs = x_offs;
			this.y_offs = y_offs;
		}

		@Override
		public int getSectNo() { return sectno; }

		@Override
		public int getScreNo() { return screno; }

		@Override
		public int getXoffs() { return x_offs; }

		@Override
		public int getYoffs() { return y_offs; }

		@Override
		public String toString() {
			return "[sect:" + sectno + ";scrn:" + screno + ";" + x_offs + ":" + y_offs + "]";
		}
	}
}
