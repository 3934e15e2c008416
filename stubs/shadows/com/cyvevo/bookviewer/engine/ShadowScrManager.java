package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrManager;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the ScrManager natives of libpbbookviewer_jni: one layout of the book in screens of
 * one section, the current position, the tiles around it and the location URIs.
 */
@Implements(ScrManager.class)
public class ShadowScrManager {
	private static Engine.Smgr smgr(int ptr) {
		Object o = Engine.object(ptr);
		return o instanceof Engine.Smgr ? (Engine.Smgr) o : null;
	}

	@Implementation protected boolean closeScrManager0(int ptr) {
		Engine.Smgr sm = smgr(ptr);
		if (sm == null)
			return false;
		sm.close();
		return true;
	}

	@Implementation protected String getCurrentLocation0(int ptr, boolean share) {
		Engine.Smgr sm = smgr(ptr);
		return sm == null ? "" : getNativeLocation0(ptr, 0, sm.curr_scrn);
	}

	@Implementation protected String getNativeLocation0(int ptr, int sect, int scrn) {
		Engine.Smgr sm = smgr(ptr);
		if (sm == null)
			return "";
		return Engine.get().doc.book.location(sm.layout.firstChar(Math.max(0, Math.min(scrn, sm.layout.screens() - 1))));
	}

	@Implementation protected float getOrigScaleFactor0(int ptr, int pageno) { return 1f; }

	@Implementation protected int getExitFlags0(int ptr) {
		Engine.Smgr sm = smgr(ptr);
		return sm == null ? Engine.EXIT_NOW : sm.exit_flags;
	}

	@Implementation protected void setExitFlags0(int ptr, int value) {
		Engine.Smgr sm = smgr(ptr);
		if (sm != null)
			sm.exit_flags = value;
	}

	/** Snaps the selection's two points to whole words (see Marks). */
	@Implementation protected void selectText0(int ptr, int ssel_ptr) { Marks.select(ssel_ptr, true); }
	@Implementation protected void selectShot0(int ptr, int ssel_ptr) { Marks.select(ssel_ptr, false); }

	@Implementation protected float scalePage0(int ptr) { Engine.Smgr sm = smgr(ptr); return sm == null ? 1f : sm.scale_page; }
	@Implementation protected float fontSize0(int ptr) { Engine.Smgr sm = smgr(ptr); return sm == null ? 12f : sm.font_size; }
	@Implementation protected int displayMode0(int ptr) { Engine.Smgr sm = smgr(ptr); return sm == null ? 0 : sm.mode; }
	@Implementation protected int displayScale0(int ptr) { Engine.Smgr sm = smgr(ptr); return sm == null ? 0 : sm.scale; }
	/** Reflowed: DisplayPagination.FLOW. */
	@Implementation protected int layoutPagination0(int ptr) { return 0; }
	@Implementation protected boolean isMultiColumn0(int ptr) { return false; }

	@Implementation protected ByteBuffer getBookStaticLayout0(int ptr) {
		Engine.Smgr sm = smgr(ptr);
		return sm == null ? null : sm.static_layout;
	}

	@Implementation protected void setCurrentPos0(int ptr, int r_id, float page, int sect, int scrn, int x, int y) {
		Engine.Smgr sm = smgr(ptr);
		if (sm != null && sm.exit_flags == 0)
			sm.setCurrent(sm.mode == Engine.MODE_SCROLL ? sm.screenOfY(y) : Math.max(0, Math.min(scrn, sm.layout.screens() - 1)));
	}

	@Implementation protected void requestScrPos0(int ptr, int r_id, float page, int sect, int scrn, int x, int y) {
		Engine.Smgr sm = smgr(ptr);
		if (sm != null)
			sm.answer(r_id, sm.mode == Engine.MODE_SCROLL ? sm.screenOfY(y) : scrn, x, y);
	}

	@Implementation protected boolean scrollToUri0(int ptr, String uri, boolean current) {
		Engine.Smgr sm = smgr(ptr);
		if (sm == null)
			return false;
		int offs = Engine.get().doc.book.charOfLocation(uri);
		if (offs < 0)
			return false;
		int scrn = sm.layout.screenOfChar(offs);
		if (current)
			sm.setCurrent(scrn);
		sm.answer(-1, scrn, 0, sm.mode == Engine.MODE_SCROLL ? -scrn * sm.layout.height : 0);
		return true;
	}

	@Implementation protected int getScreenHeight0(int ptr, int sect, int scrn) { Engine.Smgr sm = smgr(ptr); return sm == null ? 0 : sm.layout.height; }
	@Implementation protected int getScreenWidth0(int ptr, int sect, int scrn) { Engine.Smgr sm = smgr(ptr); return sm == null ? 0 : sm.layout.width; }

	@Implementation protected float[] getColumns0(int ptr, int sect, int scrn) {
		Engine.Smgr sm = smgr(ptr);
		if (sm == null)
			return null;
		TextBook.Layout l = sm.layout;
		return new float[] { l.margin, l.margin, l.width - l.margin, l.height - l.margin };
	}

	@Implementation protected float getPageScaleFactor0(int ptr, int sect, int scrn, int tx, int ty) { return 1f; }

	@Implementation protected ScrLink[] getLinks0(int ptr, int sect, int scrn, Class<ScrLink> klass) {
		Engine.Smgr sm = smgr(ptr);
		return sm == null ? null : Marks.links(sm, scrn);
	}
}
