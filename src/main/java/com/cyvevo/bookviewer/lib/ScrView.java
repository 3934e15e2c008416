/*
 * Base for a view backed by a native screen manager; subclasses supply frame geometry, rendering
 * and scrolling velocity values. Views form a chain in which each has at most one background
 * (parent) and one foreground (child), and setBackground keeps both links consistent. The
 * constructor gets its manager, links the background and, unless keep_others is set, releases the
 * managers of all other views except that background. isActive holds only for the topmost view in
 * certain display roles.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Rect;
import android.os.Handler;

import com.cyvevo.bookviewer.ReaderFrame;

public abstract class ScrView {
	
	public final int view_id;
	public final ScrManager smgr;
	
	/*
	 ****************************abstract********************
	 */
	public abstract Rect getFrameRect();
	public abstract int getFrameWidth();
	public abstract int getFrameHeight();
	public abstract Rect getScreenRect();
	public abstract Rect getBookBindingRect();
	public abstract Handler getMessageHandler();
	public abstract ReaderFrame getReaderFrame();
	public abstract void requestRender();
	public abstract void requestRenderIn(long msec, boolean interruptible);
	public abstract void setRenderFPS(int min, int max);
	public abstract void releaseTexture(ScrImage img);
	public abstract void onRequestScrPos(ScrPos spos);
	public abstract int getMaxVelocity();
	public abstract int getAcceleration();
	public abstract int getAlignVelocity();
	public abstract int getMinVelocity();
	
	private ScrView foreground; //child
	private ScrView background; //parent
	
	/**
	 * view_id is 0 when no manager was provided; in that case no other view is released.
	 */
	public ScrView(JniWrapper jdev, int type, DisplayParams spec) {
		this.smgr = jdev.provideScrMgr(this, type, spec);
		setBackground(spec.background);
		view_id = smgr == null ? 0 : smgr.getObjPtr();
		if (smgr != null && !spec.keep_others) {
			ScrView[] a = jdev.getAllScrViews();
			//release all other views without touching background
			for (int i = a.length - 1; i >= 0; i--) {
				ScrView rd = a[i];
				if (rd != this && rd != background)
					rd.smgr.release();
			}
		}
	}
	
	public final ScrView getForeground() 
	{
		return foreground;
	}

	public final ScrView getBackground() 
	{
		return background;
	}
	
	/**
	 * Keeps the links two-way and one-to-one. If A is B's background and C calls setBackground(A),
	 * B loses its background and A's foreground becomes C. Passing the current background does
	 * nothing; null just unlinks.
	 */
	public final void setBackground(ScrView background) 
	{
		if (background != this.background) {
			//remove previous background
			if (this.background != null) {
				this.background.foreground = null;
				this.background = null;
			}
			if (background != null) {
				//remove previous foreground of new background
				if (background.foreground != null) {
					background.foreground.background = null;
					background.foreground = null;
				}
				this.background = background;
				background.foreground = this;
			}
		}
	}
	
	/**
	 * True only while the manager is not exiting, its role is primary, footnote, picture or crop
	 * editor, and no view lies in front of this one.
	 */
	public final boolean isActive() {
		boolean ok = false;
		if (!smgr.isExiting())
		switch (smgr.drole) {
			case PRIMARY:
			case FOOTNOTE:
			case PICTURE:
			case CROP_EDITOR:
				if (foreground == null) ok = true;
				break;
			default:
				break;
		}
		return ok;
	}
}
