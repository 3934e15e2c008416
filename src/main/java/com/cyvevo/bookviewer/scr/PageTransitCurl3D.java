/*
 * Animates a page turn as a 3D curl: one page is bent around a cylinder or cone that follows a
 * pointer, while neighbouring pages are drawn flat behind it. The constructor adds the slot for
 * the page being left, and addPageTransit inserts background slots ahead of it at index 0. Each
 * frame, MyViewState.nextTransit places the page views and builds a full-page image. It then moves
 * the pointer, either from the gesture or along a circular arc, and updateCurlPos turns the
 * pointer into a curl axis, direction and cone apex for CurlMesh.curl. CurlMesh writes vertices
 * and shadow vertices into the image's CurlData. Around each page draw, initFloatCoord and
 * exitFloatCoord push and pop a model-view matrix and, in multi-column mode, a clip rectangle.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.BookSurfaceGL;
import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.shaders.LineABC;
import com.cyvevo.bookviewer.shaders.LineSegment;
import com.cyvevo.bookviewer.shaders.Point3D;
import com.cyvevo.bookviewer.shaders.ShadowVertex;
import com.cyvevo.bookviewer.shaders.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PageTransitCurl3D extends PageTransitBase {

	/**
	 * One rectangle reused for every clip pushed in initFloatCoord, so its contents are only
	 * meaningful until the next call.
	 */
	final private RectF clip_rect = new RectF();
	/**
	 * Turn direction: it picks which side of the binding the curled page occupies, which way the
	 * pointer travels, and whether the mesh is mirrored on X (flop).
	 */
	final private boolean forward;
	/**
	 * True when the manager is multi-column but not drawn that way; init_pv then halves the curled
	 * page width, and addPageTransit copies the current page view for the dir 0 background slot.
	 */
	final private boolean half_page;
	/**
	 * Curl size factor: updateCurlPos sets radius = volume3d / π * pv_width, so the curl length
	 * radius * π equals volume3d * pv_width. For example, 0.5 and a 600 px page give a radius of
	 * about 95.5 and a length of 300.
	 */
	final private float volume3d;

	/**
	 * Set by updateCurlPos on every curled frame before CurlMesh.curl runs; addVertex reads them
	 * to undo the vertical mirror (pointer moving up) and the horizontal mirror (backward turn).
	 */
	boolean flip, flop;
	/**
	 * Latched to true once the full-page image has surface data; from then on initFloatCoord clips
	 * background pages to their half of the spread instead of hiding the dir ±1 pages with an
	 * empty clip.
	 */
	boolean is3dReady;

	/**
	 * Position of the page being left; nextTransit refreshes it every frame, and addPageTransit
	 * derives neighbouring positions from it.
	 */
	final private ScrPos from_spos;

	public PageTransitCurl3D(PageAnimationState past, ScrPos init_spos, ScrPos from_spos, boolean forward) {
		super(past, init_spos, false);
		this.from_spos = from_spos;

		// makePageView creates a MyViewState only while the slot list is empty, and addPageTransit
		// later requires exactly one slot holding a MyViewState, so this first slot is expected to
		// carry the curl.
		slots.add(ViewSlot.create(makePageView(from_spos)));
		this.forward = forward;
		half_page = smgr.is_multi_column && !smgr.drawn_as_multi_column;
		volume3d = ReaderContext.getJniWrapper().getPropertyFloat("prf.gui.anim.volume", 0.5f);
	}
	
	
	/**
	 * Flat page drawn behind the curl. dir places it relative to the binding in initFloatCoord (0
	 * aligned like the current page, negative left of the binding centre, positive right of it)
	 * and selects its clip; half keeps the single-page alignment.
	 */
	final class BgViewState extends PageViewState {
		final int dir;
		final boolean half;
		public BgViewState(ScrPos spos, int dir, boolean half) {
			super(spos);
			this.dir = dir;
			this.half = half;
		}		
	}

	@Override
	PageViewState makePageView(ScrPos spos) {
		// The page-view path inherited from the base class always builds a dir 0 view with the
		// current half_page setting.
		return makePageView(spos, 0, half_page);
	}
	/**
	 * The class of the result depends on the slot count. reset_pv forces initFloatCoord or init_pv
	 * to place the view before it is first drawn, and the view returned by makePageView goes
	 * through smgr.copyPageView so that offset changes are applied to that result.
	 */
	PageViewState makePageView(ScrPos spos, int dir, boolean half) {
		spos.smgr.updateScrPos(spos);
		PageViewState pvs;
		if (slots.size() == 0)
			pvs = new MyViewState(spos);
		else
			pvs = new BgViewState(spos, dir, half);
		pvs.scroller = baseScroller();
		pvs.reset_pv = true;
		pvs.pv = pvs.smgr.copyPageView(pvs.smgr.makePageView(pvs.spos));
		return pvs;
	}
	/**
	 * Like makePageView, but starts from an already built PageView; in half-page mode this reuses
	 * the current page (dir 0) or a landscape target page (dir 1).
	 */
	PageViewState copyPageView(ScrManager.PageView pv, ScrPos spos, int dir, boolean half) {
		BgViewState pvs = new BgViewState(spos, dir, half);
		pvs.scroller = baseScroller();
		pvs.reset_pv = true;
		pvs.pv = pvs.smgr.copyPageView(pv);
		return pvs;
	}
	@Override
	protected float getInteractiveProgress() {
		// Absolute horizontal drag distance divided by two frame widths. For example, with an 800
		// px frame and a drag from 700 to 300, the result is |−400| / 1600 = 0.25; drags longer
		// than two widths give values above 1.
		return  Math.abs((past.getCurrentX() - past.getInitialX())/(float)(2 * smgr.reader.getFrameWidth()));
	}

	@Override
	public void addPageTransit(ScrPos spos) {
		// A null target, a cancelled transit or a second call leaves the slots unchanged, because
		// the check below requires the single initial MyViewState slot.
		if (spos == null || cancelled)
			return;
		if (slots.size() != 1 || !(slots.get(0).get() instanceof MyViewState))
			return;

		smgr.updateScrPos(spos);

		trgt_spos = spos;
		trgt_spos.smgr.requestScrPos(trgt_spos);
		// Each background slot is inserted at index 0, so the curl slot stays last and the slot
		// inserted last ends up first.
		if (smgr.is_multi_column) {
			MyViewState mvs = (MyViewState)slots.get(0).get();
			if (forward) {
				// Going forward, the target itself is the page revealed on the back; its view is
				// built lazily in nextTransit.
				mvs.sp_back = spos;
				// The page left of the binding: the previous page in a two-page spread, or a
				// half-width copy of the current page when half_page is set.
				if (!half_page)
					slots.add(0, ViewSlot.create(makePageView(smgr.makeScrPos(from_spos, -1), -1, false)));
				else
					slots.add(0, ViewSlot.create(copyPageView(mvs.pv, mvs.spos, 0, true)));
				ScrManager.PageView pv_back = smgr.makePageView(spos);
				// A missing or portrait target (width < height) gets the page after it as the
				// right-hand background with dir 2; a landscape target is shown as a half copy
				// with dir 1.
				if (pv_back == null || pv_back.width < pv_back.height)
					slots.add(0, ViewSlot.create(makePageView(smgr.makeScrPos(spos, 1), 2, false)));
				else
					slots.add(0, ViewSlot.create(copyPageView(pv_back, spos, 1, true)));
			} else {
				// Going backward, the page after the target is the one uncovered as the curl moves
				// right.
				mvs.sp_back = smgr.makeScrPos(spos, 1);
				if (!half_page)
					slots.add(0, ViewSlot.create(makePageView(smgr.makeScrPos(from_spos, 1), 1, false)));
				else
					slots.add(0, ViewSlot.create(copyPageView(mvs.pv, mvs.spos, 0, true)));
				// The target becomes the left-hand background with dir −1; only a landscape target
				// (width ≥ height) is marked half, and a null view falls back to a full page.
				ScrManager.PageView pv_prev = smgr.makePageView(spos);

				if (pv_prev != null) {
					if (pv_prev.width >= pv_prev.height)
						slots.add(0, ViewSlot.create(makePageView(spos, -1, true)));
					else 
						slots.add(0, ViewSlot.create(makePageView(spos, -1, false)));
				} else {
					slots.add(0, ViewSlot.create(makePageView(spos, -1, false)));
				}
			}
		} else {
			// Single column: one background slot whose dir is the comparison of the target with
			// the page being left.
			slots.add(0, ViewSlot.create(makePageView(spos, spos.compare(from_spos), false)));
		}
	}
	/**
	 * Handles returned by pushMatrix and pushClipRect; −1 means nothing was pushed. They are
	 * shared fields, so each initFloatCoord must be matched by exitFloatCoord before the next page
	 * is set up.
	 */
	private int dsA, dsC;

	@Override
	void initFloatCoord(DrawWrapper drawer, PageViewState pvs) {
		dsA = -1;
		dsC = -1;
		
		Rect rb = smgr.reader.getBookBindingRect();
		Rect rs = smgr.reader.getScreenRect();
		ScrManager.PageView pv = pvs.pv;

		// First placement of a background view. In multi-column mode, dir < 0 puts the right edge
		// on the binding centre and dir > 0 puts the left edge there, unless the view is half or
		// dir is 0, which use the alignment offset. The view is also centred vertically on the
		// binding.
		if (pvs instanceof BgViewState && (!pv.initialized || pvs.reset_pv)) {
			BgViewState bvs = (BgViewState)pvs;
			if (smgr.is_multi_column) {
				if (bvs.dir == 0) 		pv.addOffsX(PageAlignTransit.getAlignX(pv));
				else if (bvs.dir < 0) {
					if (bvs.half)	pv.addOffsX(PageAlignTransit.getAlignX(pv));
					else			pv.setOffsX(rb.exactCenterX() - pv.width);
				} else {
					if (bvs.half)	pv.addOffsX(PageAlignTransit.getAlignX(pv));
					else			pv.setOffsX(rb.exactCenterX());
				}
				pv.setOffsY(rb.exactCenterY() - pv.height*0.5f);
			} else {
				pv.addOffsX(PageAlignTransit.getAlignX(pv));
				pv.addOffsY(PageAlignTransit.getAlignY(pv));
			}
			pv.setScale(1f);
			pv.updateMVMatrix();
			pvs.reset_pv = false;
			pv.initialized = true;
		}

		// Clipping applies only to background views in multi-column mode. The dir 0 page is
		// clipped to the half the curl does not start from once the 3D image is ready; before that
		// it is drawn whole.
		if (pvs instanceof BgViewState && smgr.is_multi_column) {
			BgViewState bvs = (BgViewState)pvs;
			if (bvs.dir == 0) {
				if (forward) {
					if (is3dReady) {
						clip_rect.set(rs.left, rs.top, rb.exactCenterX(), rs.bottom);
						dsC = drawer.pushClipRect(clip_rect, true);
					}
				} else {
					if (is3dReady) {
						clip_rect.set(rb.exactCenterX(), rs.top, rs.right, rs.bottom);
						dsC = drawer.pushClipRect(clip_rect, true);
					}
				}
			} else if (bvs.dir > 0){
				if (forward) {
					if (is3dReady) {
						clip_rect.set(rb.exactCenterX(), rs.top, rs.right, rs.bottom);
						dsC = drawer.pushClipRect(clip_rect, true);
					} else {
						clip_rect.set(0,0,0,0);
						dsC = drawer.pushClipRect(clip_rect, true);
					}
				}
			} else if (bvs.dir < 0){
				if (!forward) {
					if (is3dReady) {
						clip_rect.set(rs.left, rs.top, rb.exactCenterX(), rs.bottom);
						dsC = drawer.pushClipRect(clip_rect, true);
					} else {
						clip_rect.set(0,0,0,0);
						dsC = drawer.pushClipRect(clip_rect, true);
					}
				}
			}
		}
		// The matrix is pushed after the clip, and exitFloatCoord pops them in the reverse order.
		dsA = drawer.pushMatrix(pv.getMVMatrix());
	}
	
	@Override
	void exitFloatCoord(DrawWrapper drawer, PageViewState pvs) {
		if (dsA != -1) {
			drawer.popMatrix(dsA);
			dsA = -1;
		}
		if (dsC != -1) {
			drawer.popClipRect(dsC);
			dsC = -1;
		}
	}

	/**
	 * Builds the curled page geometry in page pixels. curl moves the page rectangle into a frame
	 * where the curl axis passes through the origin. It creates 20 scan lines of equal wrap angle
	 * plus one line per corner, sorts them by angle and walks them, cutting the rectangle border.
	 * addVertex bends each cut point and appends it to curlInfo. setRect and curlInfo must both be
	 * set before curl or reset is called.
	 */
	final class CurlMesh {

	    /**
	     * Total angle wrapped around the axis; scan lines span 0 to this angle, and addVertex lays
	     * points beyond it flat on top of the page.
	     */
	    double curlWrapAngle;
	    double curlRotateAngle;
	    /**
	     * Scratch slots for at least two border cuts per line, overwritten by every
	     * getIntersections call.
	     */
	    private final Vertex[] mArrIntersections = new Vertex[2];
	    /**
	     * Rectangle corners in the curl frame. Each corner line keeps a reference to one of them,
	     * and the borders below connect them.
	     */
	    private final Vertex[] mArrRotatedVertices = new Vertex[4];
	    private final LineABC[] mScanLines = new LineABC[20];
	    private final LineABC[] mCornerLines = new LineABC[4];
	    /**
	     * Corner lines followed by scan lines, re-sorted by angle on every curl; the sort reorders
	     * only this array, not mScanLines or mCornerLines.
	     */
	    final private LineABC[] mAllLines = new LineABC[20 + 4];
	    final private LineSegment[] mBorders = new LineSegment[4];
	    private final Vertex mRotatedApex = new Vertex();
	    private final Vertex[] mRectangle = new Vertex[4];
	    private BookSurfaceGL.CurlData curlInfo;
	    /**
	     * Page size used by addVertex to move mirrored vertices back into the page after flip or
	     * flop.
	     */
	    private int mPageWidth, mPageHeight;

	    /**
	     * Unit curl direction; curl rejects a negative sine, so the angle stays within [0, π].
	     */
	    double curlAngleCos, curlAngleSin;
	    double curlAxisPosX, curlAxisPosY, curlAxisPosZ;
	    double curlRadius;
	    boolean curlIsCone;
	    double  coneAngleCos, coneAngleSin;
	    double  coneAngle;
	    double  coneApexX, coneApexY;
	    /**
	     * Distance from the curl position to the cone apex; it is infinite when the curl is a
	     * plain cylinder.
	     */
	    double distPosToApex;

	    /*Shadow*/
	    private ArrayList<ShadowVertex> mArrShadowSelfVertices;
	    private ArrayList<ShadowVertex> mArrShadowDropVertices;
	    /**
	     * Pool of 48 preallocated shadow vertices. Each curl returns the drop and self lists to
	     * the pool, and addVertex takes entries from the end of it.
	     */
	    private ArrayList<ShadowVertex> mArrShadowTempVertices;

	    public CurlMesh() {
	        for (int i = 0; i < mRectangle.length; i++)
	            mRectangle[i] = new Vertex();
	        for (int i = 0; i < mArrIntersections.length; i++)
	            mArrIntersections[i] = new Vertex();

	        for (int i = 0; i < mArrRotatedVertices.length; i++)
	            mArrRotatedVertices[i] = new Vertex();
	        for (int i = 0; i < mBorders.length; i++)
	            mBorders[i] = new LineSegment();
	        for (int i = 0; i < mScanLines.length; i++) {
	        	mScanLines[i] = new LineABC();
	        	// Scan lines get indices 1 to 20 and corner lines −1 to −4; the sort uses them to
	        	// break ties, so a corner line sorts before a scan line of equal angle.
	        	mScanLines[i].dbg_index = i + 1;

	        }
	        for (int i = 0; i < mCornerLines.length; i++) {
	        	mCornerLines[i] = new LineABC();
	        	// Linking the corner lets getIntersections skip the two borders that meet at that
	        	// corner.
	        	mCornerLines[i].corner = mArrRotatedVertices[i];
	        	mCornerLines[i].dbg_index = -i-1;
	        }
	        System.arraycopy(mCornerLines, 0, mAllLines, 0, mCornerLines.length);
	        System.arraycopy(mScanLines, 0, mAllLines, 4, mScanLines.length);

	        final Vertex topLeft = mRectangle[0];
	        final Vertex topRight = mRectangle[1];
	        final Vertex bottomLeft = mRectangle[2];
	        final Vertex bottomRight = mRectangle[3];
	        // Edge bits with setRect's layout: 1 is the x = 0 edge (corners 0 and 1), 2 is y = 0
	        // (0 and 2), 4 is y = ph (1 and 3) and 8 is x = pw (2 and 3). The corner masks are
	        // therefore 3, 5, 10 and 12.
	        topLeft.border_mask |= 1; topRight.border_mask |= 1;
	        topLeft.border_mask |= 2; bottomLeft.border_mask |= 2;
	        topRight.border_mask |= 4; bottomRight.border_mask |= 4;
	        bottomLeft.border_mask |= 8; bottomRight.border_mask |= 8;

	        final Vertex topLeft2 = mArrRotatedVertices[0];
	        final Vertex topRight2 = mArrRotatedVertices[1];
	        final Vertex bottomLeft2 = mArrRotatedVertices[2];
	        final Vertex bottomRight2 = mArrRotatedVertices[3];

	        // mBorders[j] lies on the edge with bit 1 << j, which is exactly the mask
	        // getIntersections gives a cut on border j.
	        mBorders[0].v1 = topLeft2; mBorders[0].v2 = topRight2;
	        mBorders[1].v1 = topLeft2; mBorders[1].v2 = bottomLeft2;
	        mBorders[2].v1 = topRight2; mBorders[2].v2 = bottomRight2;
	        mBorders[3].v1 = bottomLeft2; mBorders[3].v2 = bottomRight2;

	        topLeft2.border_mask |= 1; topRight2.border_mask |= 1;
	        topLeft2.border_mask |= 2; bottomLeft2.border_mask |= 2;
	        topRight2.border_mask |= 4; bottomRight2.border_mask |= 4;
	        bottomLeft2.border_mask |= 8; bottomRight2.border_mask |= 8;

	        final int maxCurlSplits = 48;

	        mArrShadowSelfVertices = new ArrayList<ShadowVertex>(maxCurlSplits);
	        mArrShadowDropVertices = new ArrayList<ShadowVertex>(maxCurlSplits);
	        mArrShadowTempVertices = new ArrayList<ShadowVertex>(maxCurlSplits);
	        for (int i = 0; i < maxCurlSplits; i++)
	            mArrShadowTempVertices.add(new ShadowVertex());
	        // Per-corner shadow directions: corner 0 is (−1, −1), 1 is (−1, 1), 2 is (1, −1) and 3
	        // is (1, 1). getIntersections interpolates them along cut edges, and addVertex scales
	        // them into self-shadow penumbra offsets.
	        mRectangle[0].shad.x = mRectangle[0].shad.y = mRectangle[1].shad.x = mRectangle[2].shad.y = - 1.0;
	        mRectangle[1].shad.y = mRectangle[2].shad.x = mRectangle[3].shad.y = mRectangle[3].shad.x = 1.0;
	    }
	    /**
	     * Preconditions: apex y ≤ 0 and direction y ≥ 0, otherwise IllegalArgumentException;
	     * updateCurlPos mirrors the input so that both hold. curlDir is read as a unit vector, and
	     * the axis is lifted to z = radius.
	     */
	    public void curl(final Point3D curlPos, final Point3D curlDir, final Point3D coneApex,
	                     double radius, double wrap_angle, double rotate_angle) {
	    	curlWrapAngle = wrap_angle;
	    	curlRotateAngle = rotate_angle;
	        curlRadius = radius;
	        
	        if(coneApex.y > 0)
	        	throw new IllegalArgumentException("coneApex.y > 0");
	        if(curlDir.y < 0)
	        	throw new IllegalArgumentException("curlDir.y < 0");

	        curlAngleCos = curlDir.x;
	        curlAngleSin = curlDir.y;
	        curlAxisPosX = curlPos.x;
	        curlAxisPosY = curlPos.y;
	        curlAxisPosZ = radius;
	        coneApexX = coneApex.x;
	        coneApexY = coneApex.y;
	        // A finite apex y makes a cone. For example, radius 100 and apex distance 1000 give a
	        // denominator of about 1004.99, a sine of about 0.0995 and a cone angle of about
	        // 0.0997 rad. A zero or non-finite distance falls back to a cylinder.
	        curlIsCone = !Double.isNaN( coneApexY ) && !Double.isInfinite( coneApexY );
	        if( curlIsCone ) {
	        	double distX = coneApex.x - curlPos.x;
	        	double distY = coneApex.y - curlPos.y;
	        	distPosToApex = Math.sqrt(distX * distX + distY * distY);
	        	if(distPosToApex != 0 && !Double.isNaN( distPosToApex ) && !Double.isInfinite( distPosToApex )) {
	        		double denom = Math.sqrt(radius * radius + distPosToApex * distPosToApex);
	        		coneAngleSin = radius / denom;
	        		coneAngleCos = distPosToApex / denom;
	        		coneAngle = Math.atan2(radius, distPosToApex);
	        	} else {
	        		// Номинально конус совпадает с цилиндром
	        		curlIsCone = false;
	        		coneAngle = 0;
		        	coneAngleSin = 0;
		        	coneAngleCos = 1;
		        	distPosToApex = Double.POSITIVE_INFINITY;
	        	}
	        } else {
	        	coneAngle = 0;
	        	coneAngleSin = 0;
	        	coneAngleCos = 1;
	        	distPosToApex = Double.POSITIVE_INFINITY;
	        }

	        curlInternal();
	    }
	    /**
	     * Order matters: the corners and apex go into the curl frame first, then the lines are
	     * built, sorted and walked, then the shadows are added. flip on curlInfo comes last.
	     */
	    private void curlInternal() {
	    		mRotatedApex.x = coneApexX;
	    		mRotatedApex.y = coneApexY;
	    		mRotatedApex.translate(-curlAxisPosX, - curlAxisPosY);
	    		// The sine is negated to undo the curl direction; addVertex later applies the
	    		// unnegated rotation and the opposite translation to return to page space.
	    		mRotatedApex.rotateZ(curlAngleCos, -curlAngleSin);
	            for(int i = 0; i < 4; i++) {
	            	Vertex v = mArrRotatedVertices[i];
	            	v.set(mRectangle[i]);
	            	v.translate(-curlAxisPosX, - curlAxisPosY);
	            	v.rotateZ(curlAngleCos, -curlAngleSin);
	                if(curlIsCone) {
		            	// In the cone case, the corner line runs from the apex through the corner,
		            	// and its wrap angle is scaled by distance over radius.
		            	mCornerLines[i].from2Dots(mRotatedApex.x, mRotatedApex.y, v.x, v.y);
		            	mCornerLines[i].angle = -(distPosToApex / curlRadius) * Math.atan2(mCornerLines[i].b, mCornerLines[i].a); // atan2( dx:dy ) ~ asin( dx:sqrt(dx*dx + dy*dy) )
	                } else {
		            	// Cylinder: a vertical line x = v.x with wrap angle −x / r. For example,
		            	// with r = 100, a corner at x = −150 gets 1.5 rad, while one at x = +50
		            	// gets −0.5 and stays flat.
		            	mCornerLines[i].set(1, 0, v.x);
		            	mCornerLines[i].angle = -v.x / curlRadius;
	                }
	            }
	            curlInfo.clear();
	            // Shadow vertices from the previous frame go back into the pool before the lists
	            // are cleared.
	            mArrShadowTempVertices.addAll(mArrShadowDropVertices);
	            mArrShadowTempVertices.addAll(mArrShadowSelfVertices);
	            mArrShadowDropVertices.clear();
	            mArrShadowSelfVertices.clear();
	            if(curlIsCone) {
		            for(int i = 0; i < mScanLines.length; i++) {
		            	// Scan lines are evenly spaced in wrap angle. Each one is the line through
		            	// the apex turned by the angle scaled by radius over apex distance.
		            	double angle = curlWrapAngle * i / (mScanLines.length -1);
		            	double rot_angle = - angle * curlRadius / distPosToApex;
		            	double sin = Math.sin(rot_angle);
		            	double cos = Math.cos(rot_angle);
		            	mScanLines[i].set(cos, sin, distPosToApex * sin);
		            	mScanLines[i].angle = angle;
		            }
	            } else {
		            for(int i = 0; i < mScanLines.length; i++) {
		            	double x = - (curlWrapAngle * curlRadius * i) / (mScanLines.length - 1);
		            	mScanLines[i].set(1, 0, x);
		            	mScanLines[i].angle = -x / curlRadius;
		            }
	            }
	            // The tie-break on index keeps the order deterministic when a corner angle equals
	            // a scan-line angle.
	            Arrays.sort(mAllLines, new Comparator<LineABC>() {
					@Override public int compare(LineABC lhs, LineABC rhs) {
						return (lhs.angle < rhs.angle) ? -1 : (lhs.angle > rhs.angle ? 1 : (lhs.dbg_index - rhs.dbg_index));
					}});
	            // Determine scanline intersections. 0 or 1 for corners, 2 for curl.
	            mLastVertexBorderMask = 0;
	            // Lines sorted before the first corner line are skipped, since no part of the page
	            // lies there; after the fourth corner line the walk stops because the whole page
	            // is covered.
	            int corner_lines_found = 0;
				for (int i = 0; i < mAllLines.length; i++) {
					final LineABC scanLine = mAllLines[i];
					if(scanLine.corner != null) {
						corner_lines_found++;
					}
					if(corner_lines_found != 0) {
						final int intersections = getIntersections(mBorders, scanLine);
						Vertex ip0 = mArrIntersections[0];
						Vertex ip1 = mArrIntersections[1];
	
						if (scanLine.corner != null) {
							ip1.set(scanLine.corner);
							if(intersections == 1) {
								// The pair order depends on whether the previous vertex shares a
								// border with ip0, so each new pair starts on the side opposite
								// the last emitted vertex.
								if((mLastVertexBorderMask & ip0.border_mask) != 0) {
									addVertex(ip1, i, scanLine.angle);
									addVertex(ip0, i, scanLine.angle);
								} else {
									addVertex(ip0, i, scanLine.angle);
									addVertex(ip1, i, scanLine.angle);
								}
							} else {
								addVertex(ip1, i, scanLine.angle);
							}
							if(corner_lines_found >= 4 )
								break;
						} else if (intersections == 2) {
							if((mLastVertexBorderMask & ip0.border_mask) != 0) {
								addVertex(ip1, i, scanLine.angle);
								addVertex(ip0, i, scanLine.angle);
							} else {
								addVertex(ip0, i, scanLine.angle);
								addVertex(ip1, i, scanLine.angle);
							}
						} else if (intersections == 1) {
							addVertex(ip0, i, scanLine.angle);
						}
					}
				}

				for (int i = 0; i < mArrShadowDropVertices.size(); i++)
					curlInfo.addShadowVertex(mArrShadowDropVertices.get(i), false);
				for (int i = 0; i < mArrShadowSelfVertices.size(); i++)
					curlInfo.addShadowVertex(mArrShadowSelfVertices.get(i), true);
				curlInfo.flip();
	    }
	    
	    /**
	     * Bends vi in place; vi is always scratch data, either a cut point or a rotated corner,
	     * that is recomputed on every curl. In the cone case, the local radius grows with the
	     * distance from the apex.
	     */
	    private void addVertex(Vertex vi, int index, double angle) {
	    	mLastVertexBorderMask = vi.border_mask;
	        double this_r = curlRadius;
	        if(curlIsCone) {
	        	double dim_x = vi.x - mRotatedApex.x;
	        	double dim_y = vi.y - mRotatedApex.y;
	        	double distToApex = Math.sqrt(dim_x*dim_x + dim_y*dim_y);
	        	this_r = distToApex * coneAngleSin;
	        }
	        
	        // Points at angle ≤ 0 stay flat with an upward normal.
	        if(angle <= 0) {
	        	vi.norm.set(0, 0, 1);
	        } else if(angle > curlWrapAngle) {// as part of page in flat view
	        	double sin = Math.sin(-curlWrapAngle);
	        	double cos = Math.cos(curlWrapAngle);
	        	double cos1 = 1 - cos;
	        	if(curlIsCone) {
		        	vi.translate(-mRotatedApex.x, -mRotatedApex.y);
		        	vi.rotateZ(curlWrapAngle * coneAngleSin);
		        	vi.rotateX(coneAngleCos, coneAngleSin);
		        	vi.rotateY(cos, -sin);
		        	vi.rotateX(coneAngleCos, -coneAngleSin);
		        	vi.translate(mRotatedApex.x, mRotatedApex.y);
	        	} else {
	                vi.x = -(Math.PI * this_r + vi.x);
	                vi.z = this_r * cos1;
	                vi.norm.x = sin;
	                vi.norm.y = coneAngleSin * cos;
	                vi.norm.z = coneAngleCos * cos;
	                vi.shad.x *= cos;
	                vi.shad.z *= sin;
	        	}
	        } else { // as cylindric (or conic) curl
	        	double sin = Math.sin(-angle);
	        	double cos = Math.cos(angle);
	        	double cos1 = 1 - cos;
	
	            // Cone bend: move to the apex, turn about Z by the angle scaled by the cone sine,
	            // tilt by the cone angle, roll about Y, tilt back and translate back.
	            if(curlIsCone) {
		        	vi.translate(-mRotatedApex.x, -mRotatedApex.y);
		            vi.rotateZ(coneAngleSin * angle);
		            vi.rotateX(coneAngleCos, coneAngleSin);
		        	vi.rotateY(cos, -sin);
		        	vi.rotateX(coneAngleCos, -coneAngleSin);
		        	vi.translate(mRotatedApex.x, mRotatedApex.y);
	            } else {
	                // Cylinder bend. For example, with r = 100, angle π/2 gives x = −100, z = 100,
	                // and angle π gives x ≈ 0, z = 200.
	                vi.x = this_r * sin;
	                vi.z = this_r * cos1;
	                vi.norm.x = sin;
	                vi.norm.y = coneAngleSin * cos;
	                vi.norm.z = coneAngleCos * cos;
	                vi.shad.x *= cos;
	                vi.shad.z *= sin;
	            }
	        }
            // Return to page space; a non-zero curlRotateAngle (used in the slide case) then tips
            // the whole page about Y.
            vi.rotateZ(curlAngleCos, curlAngleSin);
        	vi.translate(curlAxisPosX, curlAxisPosY);
	        if(curlRotateAngle != 0) {
	        	vi.rotateY(-curlRotateAngle);
	        }
            // Undo the mirroring applied in updateCurlPos, with each mirrored texture coordinate
            // shifted by 1.
            if( flip ) {
            	vi.mirrorY();
            	vi.translate(0, mPageHeight);
            	vi.mTexY = 1 + vi.mTexY;
            }
            if( flop ) {
            	vi.mirrorX();
            	vi.translate(mPageWidth, 0);
            	vi.mTexX = 1 + vi.mTexX;
            }
            vi.mTexB = 1 - vi.mTexX;
            curlInfo.addVertex(vi);

            // Points lifted up to one radius cast a drop shadow whose penumbra grows with height,
            // opposite the curl direction; points higher than that get a self shadow along their
            // shad vector.
            if (vi.z > 0 && vi.z <= this_r) {
	            ShadowVertex sv = mArrShadowTempVertices.remove(mArrShadowTempVertices.size() - 1);
	            sv.x = vi.x;
	            sv.y = vi.y;
	            sv.z = vi.z;
	            
	            sv.mPenumbraX = vi.z * 0.5d * -curlAngleCos;
	            sv.mPenumbraY = vi.z * 0.5d * curlAngleSin;

	            // Inserting at index (size + 1) / 2 places each new vertex in the middle of the
	            // list. For example, a, b, c, d end up in the order a, c, d, b.
	            final int index1 = (mArrShadowDropVertices.size() + 1) / 2;
	            mArrShadowDropVertices.add(index1, sv);
            }
            if (vi.z > this_r) {
	            ShadowVertex sv = mArrShadowTempVertices.remove(mArrShadowTempVertices.size() - 1);
	            sv.x = vi.x;
	            sv.y = vi.y;
	            sv.z = vi.z;
	            sv.mPenumbraX = (vi.z - this_r) * 0.1d * vi.shad.x;
	            sv.mPenumbraY = (vi.z - this_r) * 0.1d * vi.shad.y;
	            final int index1 = (mArrShadowSelfVertices.size() + 1) / 2;
	            mArrShadowSelfVertices.add(index1, sv);
            }
	    }
	    
	    int mLastVertexBorderMask;
	    /**
	     * For each border not touching the line's corner, it compares the signed distances of the
	     * endpoints from a·x + b·y = r, and a sign change marks a cut. For example, distances −30
	     * and 10 give mul = 10 / 40 = 0.25, a point a quarter of the way from v2 toward v1.
	     * Endpoints lying exactly on the line are not counted, and the scan stops after two cuts.
	     */
	    private int getIntersections(LineSegment[] lines, LineABC scanline) {
	    	int found = 0;
	        // Corners 0 and 1 (masks 3 and 5) get no cuts when the apex x is 0.
	        if (scanline.corner != null &&
	        		(scanline.corner.border_mask == 3 || scanline.corner.border_mask == 5) && coneApexX == 0) {
	        	// top-right of top-left corners. Не предусмотрена пересечём с верхней границей
	        	//do nothing
	        } else for(int j = 0; j < lines.length && found < 2; j++) {
	        	final Vertex v1 = (Vertex)lines[j].v1;
	        	final Vertex v2 = (Vertex)lines[j].v2;
	            if (scanline.corner != v1 && scanline.corner != v2) {
	            	double dist1 = (v1.x * scanline.a + v1.y * scanline.b - scanline.r);
	            	double dist2 = (v2.x * scanline.a + v2.y * scanline.b - scanline.r);
	            	if(dist1 * dist2 < 0) {
	            		if(dist1 < 0)
	            			dist1 = -dist1;
	            		else
	            			dist2 = -dist2;
	            		double mul = (dist2) / (dist1 + dist2);
	            		Vertex new_v = mArrIntersections[found];
	            		new_v.set(v2);
	            		new_v.x += (v1.x - v2.x) * mul;
	            		new_v.y += (v1.y - v2.y) * mul;
	        			new_v.mTexX = (float)(new_v.mTexX + (v1.mTexX - v2.mTexX) * mul);
	        			new_v.mTexY = (float)(new_v.mTexY + (v1.mTexY - v2.mTexY) * mul);
	        			new_v.shad.x += (v1.shad.x - v2.shad.x) * mul;
	        			new_v.shad.y += (v1.shad.y - v2.shad.y) * mul;
	
			            new_v.border_mask = 1 << j;

			        	found++;
	            	}
	            }
	        }
	        return found;
	    }

	    /**
	     * Emits the four unbent corners, so the page is drawn flat; curl only works on copies,
	     * which leaves mRectangle intact for this.
	     */
	    public void reset() {
	            curlInfo.clear();
	            for (int i = 0; i < 4; i++)
	                curlInfo.addVertex(mRectangle[i]);
	            curlInfo.flip();
	    }
	    /**
	     * Corner i has texture (0|1, 0|1) matching its position, and the order must match the edge
	     * bits set in the constructor.
	     */
	    public void setRect(int pw, int ph) {
	    	mPageWidth = pw;
	    	mPageHeight = ph;

	        mRectangle[0].x = (double) 0;      mRectangle[0].y = (double) 0;
	        mRectangle[0].mTexX = 0; mRectangle[0].mTexY = 0;
	        mRectangle[1].x = (double) 0;      mRectangle[1].y = (double) ph;
	        mRectangle[1].mTexX = 0; mRectangle[1].mTexY = 1;
	        mRectangle[2].x = (double) pw;     mRectangle[2].y = (double) 0;
	        mRectangle[2].mTexX = 1; mRectangle[2].mTexY = 0;
	        mRectangle[3].x = (double) pw;     mRectangle[3].y = (double) ph;
	        mRectangle[3].mTexX = 1; mRectangle[3].mTexY = 1;
	    }
	}
	@SuppressLint("FloatMath")
	final class MyViewState extends PageViewState {
		final Point3D curlDir = new Point3D();
		final Point3D curlPos = new Point3D();
		final Point3D curlApex = new Point3D();
		final PointF dragStartPos;
		final PointF pointerPos = new PointF();
		float x0,x1,y0,y1;
		double circleX, circleY, circleR;
		double angle0, angle1;
		boolean circle_initialized;
		final CurlMesh pageCurl;
		ScrImage simg;
		ScrPos sp_back;

		ScrManager.PageView pv_back;
		boolean initialized;
		/**
		 * Curled page size; the width is halved in half-page mode.
		 */
		int pv_width, pv_height;
		public MyViewState(ScrPos spos) {
			super(spos);
			dragStartPos = new PointF();
			pageCurl = new CurlMesh();
		}
		@Override
		protected boolean drawAllImages(DrawWrapper drawer, int draw_flags) {
			boolean ret = false;
			if (pv != null && pv.initialized) {
				if (simg != null && simg.getSurfaceData() != null) {
					drawer.drawScrFullImage(simg, draw_flags);
					ret = true;
				} else if (!smgr.is_multi_column) {
					drawer.drawPageBorders(pv.width, pv.height);
					ret = super.drawAllImages(drawer, draw_flags);
				}
			}
			return ret;
		}
		/**
		 * Forward puts the page's left edge on the binding centre; backward puts its right edge
		 * there. For example, a binding centre of 800 and a width of 600 give an offset of 200.
		 */
		private void init_pv() {
			pv_width = pv.width;
			pv_height = pv.height;
			if (smgr.is_multi_column) {
				Rect rb = smgr.reader.getBookBindingRect();
				if (half_page)
					pv_width /= 2;
				if (forward) {
					pv.setOffsX(rb.exactCenterX());
				} else {
					pv.setOffsX(rb.exactCenterX() - pv_width);
				}
				pv.setOffsY(rb.exactCenterY() - pv_height*0.5f);
			} else {
				pv.addOffsX(PageAlignTransit.getAlignX(pv));
				pv.addOffsY(PageAlignTransit.getAlignY(pv));
			}

			pv.setScale(1);
			pv.updateMVMatrix();
			pv.initialized = true;
			reset_pv = false;
		}

		/**
		 * Placed on the opposite side of the binding from init_pv; within this class, its other
		 * use is the section comparison in init_simg.
		 */
		private void init_pv_back() {
			if (smgr.is_multi_column) {
				Rect rb = smgr.reader.getBookBindingRect();
				if (forward) {
					pv_back.setOffsX(rb.exactCenterX() - pv_back.width);
					pv_back.setOffsY(rb.exactCenterY() - pv_back.height*0.5f);
				} else {
					pv_back.setOffsX(rb.exactCenterX());
					pv_back.setOffsY(rb.exactCenterY() - pv_back.height*0.5f);
				}
			} else {
				pv_back.addOffsX(PageAlignTransit.getAlignX(pv_back));
				pv_back.addOffsY(PageAlignTransit.getAlignY(pv_back));
			}
			pv_back.setScale(1);
			pv_back.updateMVMatrix();
			pv_back.initialized = true;
		}

		/**
		 * Interactive paths start at the first touch. Automatic paths run at 90 % of the page
		 * height, going forward from the right edge to one width left of the page, and backward
		 * from the left edge to two widths right of it.
		 */
		private void initialize() {
			if (past != null && past.isInteractive()) {
				y0 = y1 = past.getInitialY();
				if (forward) {
					x0 = past.getInitialX();
					x1 = pv.getOffsX() -  0.8f * pv_width;
					dragStartPos.set(pv.getOffsX() + pv_width, y0);
				} else {
					x0 = past.getInitialX();
					x1 = pv.getOffsX() - 0.8f * pv_width;
					dragStartPos.set(pv.getOffsX(), y0);
				}
			} else {
				y0 = y1 = pv.getOffsY() + 0.9f * pv_height;
				if (forward) {
					x0 = pv.getOffsX() + 1.0f * pv_width;
					x1 = pv.getOffsX() - 1.0f * pv_width;
					dragStartPos.set(pv.getOffsX() + pv_width, y0);
				} else {
					x0 = pv.getOffsX() + 0.0f * pv_width;
					x1 = pv.getOffsX() + 2.0f * pv_width;
					dragStartPos.set(pv.getOffsX(), y0);
				}
			}
			initialized = true;
		}
		private void init_simg() {
			// The flag bits are set from direction, half-page mode and whether the back page lies
			// in a later (forward) or earlier (backward) section. If the image has no surface data
			// yet, the book surface is asked to load it.
			int flags = 0x100;
			if (forward)
				flags |= 0x200;
			if (half_page)
				flags |= 0x400;
			if (pv_back != null) {
				if (forward) {
					if (pv_back.sectno > pv.sectno)
						flags |= 0x800;
				} else {
					if (pv_back.sectno < pv.sectno)
						flags |= 0x800;
				}
			}
			simg = smgr.makeFullPageScrImage(pv, flags);
			if (simg != null && simg.getSurfaceData() == null) {
				smgr.reader.getReaderFrame().book_surface.loadSurfaceData(simg);
			}
		}
		private void animate_pointer_pos(long atime) {
			// Computed once: a circle of radius R ≥ chord through both path ends. For example,
			// from (1200, 900) to (0, 900) on a 600×800 page, R = 1260, q ≈ 0.923 and the centre
			// is (600, ≈2008), so the pointer rises to y ≈ 748 halfway along.
			if (!circle_initialized) {
				double l = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
				circleR = 0.9 * (pv_width + pv_height);
				if (circleR < l)	circleR = l;
				double q = Math.sqrt(circleR * circleR / (l * l) - 0.25);
				circleX = (x1 + x0) / 2 - Math.abs(y1 - y0) * q;
				circleY = (y1 + y0) / 2 + Math.abs(x1 - x0) * q;
				angle0 = Math.atan2(y0 - circleY, x0 - circleX);
				angle1 = Math.atan2(y1 - circleY, x1 - circleX);
				circle_initialized = true;
			}
			if (scroller != null) {
				if (scroller.isPaused() && !PageTransitCurl3D.this.interactive)
					scroller.resume(atime);
				scroller.computeScrollOffset(atime);
			}
			float _progress = progress();
			// Smoothstep 3t² − 2t³: t = 0.25 gives about 0.156 and t = 0.5 gives 0.5, and the
			// value is clamped at 1.
			float p = _progress * _progress *(3 - 2 * _progress);
			if (p > 1)
				p = 1;
			double _angle = angle0 + (angle1 - angle0) * p;
			double _x = circleX + circleR * Math.cos(_angle);
			double _y = circleY + circleR * Math.sin(_angle);
			pointerPos.set((float)_x, (float)_y);
		}
		@Override
		public int nextTransit(long atime, int draw_flags) {
			int ret = 24;
			if (pv == null)
				return ret;
			from_spos.smgr.updateScrPos(from_spos);
			if (pv_back == null && sp_back != null) {
				smgr.updateScrPos(sp_back);
				pv_back = smgr.copyPageView(smgr.makePageView(sp_back));
			}
			if (!pv.initialized || reset_pv)
				init_pv();
			if (pv_back != null && !pv_back.initialized)
				init_pv_back();
			if (!initialized && pv.initialized && !reset_pv) {
				initialize();
			}
			ret = super.nextTransit(atime, draw_flags);
			if(simg == null ) {
     			if (scroller == null)
    				return ret | 0x10;
    			else {
    				init_simg();
    				if (simg == null)
    					return ret | 0x10;
    			}
			}

			// Latched: once the image has surface data, background clipping in initFloatCoord
			// switches to half pages.
			if (!is3dReady)
				is3dReady = (simg != null && simg.getSurfaceData() != null);

			if (past != null && past.isInteractive()) {
				pointerPos.set(past.getCurrentX(), past.getCurrentY());
			} else {
				animate_pointer_pos(atime);
			}
			updateCurlPos();
			ret |= 0x10;
			return ret;
		}
		@Override
		public void stopInteraction(PageAnimationState past) {
			if (pv == null)
				initialized = false;
			else {
				y0 = past.getCurrentY();
				y1 = dragStartPos.y;
				x0 = past.getCurrentX();
				if (forward) {
					x1 = pv.getOffsX() - 1.0f * pv_width;
				} else {
					x1 = pv.getOffsX() + 2.0f * pv_width;
				}
			}
			if (scroller != null)
				scroller = PageTransitCurl3D.this.baseScroller();
		}
		@Override
		public void stopTransit() {
			// Bit 1 is cleared and the texture released before the base stop runs.
			if (simg != null) {
				simg.flags &= ~1;
				smgr.reader.releaseTexture(simg);
				simg.release();
				simg = null;
			}
			super.stopTransit();
		}

		/**
		 * One Newton iteration; each solver below applies seven of them from a fixed start.
		 */
		abstract class SolveStep {
			abstract double step(double α);
		}
		/**
		 * Newton on kα + cos α − 1 = 0, that is, an arc of length page_width and radius R = w/α
		 * whose rise R(1 − cos α) equals height. For example, h = 300 and w = 600 give α ≈ 1.109,
		 * R ≈ 541 and an offset of about 484.
		 */
		private double findMaxOffsetByHeight(double height, double page_width) {
			final double k = height / page_width;
			final SolveStep expr = new SolveStep() {
				@Override double step(double α) { return α - (k*α + Math.cos(α) - 1)/(k - Math.sin(α)); }
			};
			double α = Math.PI / 2.;
			for (int i = 6; i >= 0; i--)
				α = expr.step(α);
			double R = page_width / α;
			double offs_max = R * Math.sin(α);
			return offs_max;
		}
		/**
		 * От высоты рулона и ширины рулона найти угол раскрутки, считая что рулон не сходит с основания.
		 */
		private double findAngleByWidthAndPos(double position, double curlLen, double page_width) {
			// Newton on k(1 − cos α) = α − sin α, starting from π, with k = (page_width −
			// position) / curlLen.
			final double k = (page_width - position) / curlLen;
			final SolveStep expr = new SolveStep() {
				@Override double step(double α) { return α - (k*Math.cos(α) + α - Math.sin(α) - k)/
						( 1 - k*Math.sin(α) - Math.cos(α)); }
			};
			double α = Math.PI;
			for (int i = 6; i >= 0; i--)
				α = expr.step(α);
			return α;
		}
		/**
		 * Зная длину свернутой части и длину прямой, вычислить угол
		 */
		private double findAngleByChordsAndArc(double arc, double chord) {
			final double k = chord / arc;
			final SolveStep expr = new SolveStep() {
				@Override double step(double α) { return α - (Math.sin(α) - k * α)/(Math.cos(α) - k); }
			};
			double α = Math.PI / 2.;
			for (int i = 6; i >= 0; i--)
				α = expr.step(α);
			return α;
		}
        /**
         * Puts the apex a given distance from curlPos, perpendicular to curlDir. After
         * updateCurlPos makes curlDir.y ≥ 0, the second branch applies; for example, direction
         * (−1, 0) gives an apex at (pos.x, pos.y − d), which satisfies curl's apex y ≤ 0 check
         * when pos.y ≤ d.
         */
        private void setApex(final double distance) {
        	// Conus apex
        	if(curlDir.y < 0) {
        		curlApex.x = curlPos.x + curlDir.y * distance;
        		curlApex.y = curlPos.y - curlDir.x * distance;
        	} else {
        		curlApex.x = curlPos.x - curlDir.y * distance;
        		curlApex.y = curlPos.y + curlDir.x * distance;
        	}
		}
		private void updateCurlPos() {
			if (pv == null || !pv.initialized ) {
				return;
			}

			// curlInfo is attached once the image's surface data is CurlData, and the rectangle is
			// set at the same time, as CurlMesh requires.
			if (pageCurl.curlInfo == null && simg.getSurfaceData() instanceof BookSurfaceGL.CurlData ) {
				BookSurfaceGL.CurlData ci = (BookSurfaceGL.CurlData)simg.getSurfaceData();
				pageCurl.curlInfo = ci;
				pageCurl.setRect(pv_width, pv_height);
			}

			if( pageCurl.curlInfo == null ) {
				return;
			}

			final double page_px;
			if (forward) {
				// A pointer that has not crossed the start edge toward the page leaves the page
				// flat.
				if (pointerPos.x >= dragStartPos.x) {
					pageCurl.reset();
					return;
				}
			} else {
				if (pointerPos.x <= dragStartPos.x) {
					pageCurl.reset();
					return;
				}
			}
			double radius = volume3d / Math.PI * pv_width;
			double curlLen = radius * Math.PI;
			// get distance to the position where the corner was pressed
			double move_dx = (double)(pointerPos.x - dragStartPos.x);
	        double move_dy = (double)(pointerPos.y - dragStartPos.y);
	        if (forward)
		        page_px = pointerPos.x - pv.getOffsX();
	        else
	        	page_px = pv.getOffsX() + pv_width - pointerPos.x;

	        double dist = Math.sqrt(move_dx * move_dx + move_dy * move_dy);
	        if (dist < 1) {
	        	pageCurl.reset(); // dont make curl if pointer hasn't moved
	        	return;
	        }
			// calc amount of curl
			curlDir.set(move_dx, move_dy, 0).normalize();
			// With a long drag, the axis trails the pointer by half the excess (dist 500, length
			// 300 gives 100 px). With a short drag, it leads by r·sin(π√(dist/len)); for example,
			// dist 75, length 300 and r = 95.5 give 95.5 px.
			if (dist >= curlLen) {
				double translate_back = (dist - curlLen) / 2;
				curlPos.x = pointerPos.x - curlDir.x * translate_back;
				curlPos.y = pointerPos.y - curlDir.y * translate_back;
			} else {
				double curlWrapAngle = Math.PI * Math.sqrt(dist / curlLen);
				double translate_forw = radius * Math.sin(curlWrapAngle);
				curlPos.x = pointerPos.x + curlDir.x * translate_forw;
				curlPos.y = pointerPos.y + curlDir.y * translate_forw;
			}
			// Убрать lef-/top- абсолютную координату
			curlPos.x -= pv.getOffsX();
			curlPos.y -= pv.getOffsY();
			// Mirroring vertically keeps the direction's y ≥ 0 as curl requires, and addVertex
			// undoes it through flip. The backward mirror below lets both directions share the
			// forward geometry.
			if (curlDir.y < 0) {
				curlPos.y = pv_height - curlPos.y;
				curlDir.y = -curlDir.y;
				flip = true;
			} else {
				flip = false;
			}
			if (!forward) {
				//mirror X axis points
				curlPos.x = pv_width - curlPos.x;
				curlDir.x = -curlDir.x;
				flop = true;
			} else {
				flop = false;
			}
			// Once the axis is past the far edge, the page is drawn flat.
			if (curlPos.x >= pv_width) {
				pageCurl.reset();
				return;
			}

			// The apex distance is capped at 100 page heights, which approximates a cylinder, and
			// the apex is kept above the top edge by 2 % of the height.
			int maxDistToApex = pv_height * 100;
			double maxApexY = - 0.02d * pv_height;
			
			double distToApex = maxDistToApex;
			// Slide case: the axis has passed the binding edge, so it is pinned at x = 0 with
			// direction −X. The apex distance comes from the original angle θ; for example, r =
			// 95.5 and |θ| = π/2 give 95.5 / sin(π/4) ≈ 135, while θ = π gives infinity, which is
			// capped.
			if (curlPos.x < 0) {
				// Slide move + curl
				double θ = Math.atan2(curlDir.y, curlDir.x);
	            curlDir.set(-1, 0, 0);
	            curlPos.x = 0;
	            // Found angle of direction from -X axis
				distToApex = radius / Math.sin((Math.PI - Math.abs(θ)) / 2);
				if (distToApex > maxDistToApex)
					distToApex = maxDistToApex;

				double _page_px = Math.abs(page_px);
					setApex(distToApex);
				double _α;
				// When the page is almost fully dragged, a tiny wrap and a huge radius make it
				// nearly flat.
				if (_page_px >= pv_width - 1) {
					_page_px = pv_width - 1;
					_α = 0.001;
					radius = pv_width * 100;
				} else {
					// For example, w = 600, page_px = 300 and curlLen = 300 give h = 2 × 95.5 × 1
					// = 191. page_px is then clamped to the reachable offset, α is solved, and the
					// radius grows as α shrinks through 2r/(1 − cos α).
					double h = 2.0f * radius * Math.pow((pv_width - _page_px)/curlLen, 0.25);
					double offs_max = findMaxOffsetByHeight(h, pv_width);
					if (_page_px > offs_max)
						_page_px = offs_max;
					_α = findAngleByWidthAndPos(_page_px, h, pv_width);
					radius = 2.f * radius / (1 - Math.cos(_α));
				}
				// Vertical drag relative to the remaining width, clamped to [0.001, 1]. At 1 the
				// tangent term nearly vanishes; at 0.001, with w = 600, the apex moves about 2092
				// px further up.
				double apex_coef = Math.sqrt(_page_px * _page_px + move_dy * move_dy);
				apex_coef = (apex_coef - _page_px)/(pv_width - _page_px);
				if (apex_coef > 1)
					apex_coef = 1;
				if (apex_coef < 0.001)
					apex_coef = 0.001;

				curlApex.y = curlApex.y * (1 - apex_coef) - pv_width / Math.tan(Math.PI/2 * Math.pow(apex_coef, 0.25));

				// The page wraps by α and is tipped by π − α about Y.
				pageCurl.curl(curlPos, curlDir, curlApex, radius, _α, Math.PI - _α);
			} else {
				double θ = 0;
				if (curlDir.y != 0) {
					// leftY is where the axis crosses x = 0. If it crosses below maxApexY, the
					// direction is turned so that the axis passes through (0, maxApexY) instead,
					// because the new direction (maxApexY − y, x) is perpendicular to the vector
					// from curlPos to that point.
					double leftY = curlPos.y + curlPos.x * curlDir.x / curlDir.y;
					if (curlDir.y > 0 && leftY > maxApexY) {
						θ = Math.atan2(curlDir.y, curlDir.x);
						curlDir.x = maxApexY - curlPos.y;
				        curlDir.y = curlPos.x;
						curlDir.normalize();
					}
				}
				// θ ≠ 0 only when the direction was turned. The apex distance is the radius over
				// the sine of half the turn, capped; if the resulting cone edge still meets x = 0
				// below maxApexY, the apex is pinned to (0, maxApexY) and the direction
				// recomputed.
				if (θ != 0) {
					double η = Math.atan2(curlDir.y, curlDir.x);
					double α = Math.abs(η - θ)/2;
					distToApex = radius / Math.sin(α);
					if (distToApex > maxDistToApex)
						distToApex = maxDistToApex;
					curlApex.x = curlPos.x - curlDir.y * distToApex;
					curlApex.y = curlPos.y + curlDir.x * distToApex;
					LineABC l = new LineABC();
					l.from2Dots(curlApex.x, curlApex.y, curlPos.x - curlDir.x * radius, curlPos.y - curlDir.y * radius);
					double yy = l.r / l.b;
					if (yy > maxApexY) {

						distToApex = (maxApexY - curlPos.y) / curlDir.x;
						curlDir.y = curlPos.x/distToApex;
						curlDir.x = (maxApexY - curlPos.y)/distToApex;
						curlApex.x = 0;
						curlApex.y = maxApexY;
					}
				}
				// setApex reproduces the pinned apex: with the recomputed direction, pos.x −
				// (pos.x/d)·d = 0 and pos.y + (maxApexY − pos.y) = maxApexY. Without a turn, the
				// capped distance gives a near-cylinder wrapped by π.
				setApex(distToApex); // calculate apex position of the cone
				pageCurl.curl(curlPos, curlDir, curlApex, radius, Math.PI, 0.0);
			}
		}
	}
}
