/*
 * Handles pinch or requested zoom of one page, wrapping the state held in trn and moving that
 * page's view. The constructor keeps the page's starting offsets and scale, and stopTransit puts
 * them back unless a new view is being made. The calls come in this order: startScale, then
 * updateScale for each gesture step, then stopScaling. If the scale changed, startAligning
 * animates to a scale inside the limits and an offset inside the frame, and nextTransit steps that
 * animation. When it ends, startTransient posts a request for a new view built at the final scale
 * and position.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;

public class PageScaleTransit extends AbstractScaleTransit {

	/**
	 * Pivot of every postScale, the midpoint of the two touch points; it is updated only in
	 * paginated mode.
	 */
	private float center_x;
	private float center_y;
	private float initial_distance;
	/**
	 * nextTransit keeps the transit alive only while one of is_scaling or is_aligning is set.
	 */
	private boolean is_scaling;
	private boolean is_aligning;
	/**
	 * Set once the new-view request is posted, so stopTransit leaves the zoomed geometry in place.
	 */
	private boolean is_finishing;
	private float align_x_off_beg;
	private float align_y_off_beg;
	private float align_x_off_end;
	private float align_y_off_end;
	private float align_scale_beg;
	private float align_scale_end;
	private BookScroller align_interpolator;
	private final float orig_pv_x_off;
	private final float orig_pv_y_off;
	private final float orig_pv_scale;
	private float[] tmp_matrix_values = new float[9];
	private final ScrManager.PageView pv;

	public PageScaleTransit(PageNoTransit tr) {
		super(tr);
		pv = smgr.makePageView(spos);
		orig_pv_x_off = pv.getOffsX();
		orig_pv_y_off = pv.getOffsY();
		orig_pv_scale = pv.getScale();
		scale_factor = orig_pv_scale;
		rescale_factor = 1;
	}

	@Override
	public boolean isTransition() {
		return true;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		// Bits 1 and 2 are forced on for the base class and for the wrapped state.
		draw_flags |= 3;
		int chk = super.nextTransit(atime, draw_flags);
		if(spos == null || !(is_scaling || is_aligning)) {
			stopTransit();
			return 17;
		}
		if (is_aligning) {
			boolean need_align = align_interpolator.computeScrollOffset(atime);
			if(need_align) {
				float progress = align_interpolator.getCoord();
				// Linear blend of start and end values; at progress 0.25 the offset is 0.75 * beg
				// + 0.25 * end.
				pv.setOffsX((1 - progress) * align_x_off_beg + progress * align_x_off_end);
				pv.setOffsY((1 - progress) * align_y_off_beg + progress * align_y_off_end);
				pv.setScale((1 - progress) * align_scale_beg + progress * align_scale_end);
				pv.updateMVMatrix();
				chk |= pv.checkImages();
			} else
				stopAligning();
		}
		if (trn.get() != null)
			chk |= trn.get().nextTransit(atime, draw_flags);
		else
			chk |= 1;
		return chk | 0x10;
	}

	private void stopAligning() {
		is_aligning = false;
		startTransient();
	}

	private void startAligning() {
		align_x_off_beg = pv.getOffsX();
		align_y_off_beg = pv.getOffsY();
		// Scale is clamped to the strict limits here, which takes back the 20% overshoot
		// updateScale allows during a gesture.
		align_scale_beg = scale_factor;
		align_x_off_end = pv.getOffsX();
		align_y_off_end = pv.getOffsY();
		align_scale_end = scale_factor;
		if(align_scale_end > max_scale_factor)
			align_scale_end = max_scale_factor;

		if(align_scale_end < min_scale_factor)
			align_scale_end = min_scale_factor;

		if(align_scale_end != scale_factor) {
			// The matrix is scaled about center_x, center_y only to read the target translation;
			// the page offsets stay at their start values so the animation can run from them.
			pv.getMVMatrix().postScale(align_scale_end / scale_factor, align_scale_end / scale_factor,
				center_x, center_y);
			pv.getMVMatrix().getValues(tmp_matrix_values);
			align_x_off_end = tmp_matrix_values[Matrix.MTRANS_X];
			align_y_off_end = tmp_matrix_values[Matrix.MTRANS_Y];
			pv.updateMVMatrix();
			scale_factor = align_scale_end;
		}

		final int gap = 20; // margin from the frame edges
		int w_page_old = pv.getPageWidth();
		int h_page_old = pv.getPageHeight();
		
		// Page size at the target scale, scaled from the size at orig_pv_scale; for example 600
		// wide, going from scale 1 to 2, gives 1200.
		float w_page_new = w_page_old * align_scale_end / orig_pv_scale;
		float h_page_new = h_page_old * align_scale_end / orig_pv_scale;
		align_x_off_end += PageAlignTransit.getAlignDelta(gap, smgr.reader.getFrameWidth() - gap, align_x_off_end, align_x_off_end + w_page_new);
		align_y_off_end += PageAlignTransit.getAlignDelta(gap, smgr.reader.getFrameHeight() - gap, align_y_off_end, align_y_off_end + h_page_new);

		// Half the sum of the four corner travel distances; if each corner moves 100, delta is
		// 200, and an align velocity of 1000 gives 0.2, with at least 0.1.
		float delta = 0;
		delta += getDist(align_x_off_beg,            align_y_off_beg,            align_x_off_end,             align_y_off_end);
		delta += getDist(align_x_off_beg + w_page_old, align_y_off_beg,            align_x_off_end + w_page_new,  align_y_off_end);
		delta += getDist(align_x_off_beg,              align_y_off_beg + h_page_old, align_x_off_end,             align_y_off_end + h_page_new);
		delta += getDist(align_x_off_beg + w_page_old, align_y_off_beg + h_page_old, align_x_off_end + w_page_new,  align_y_off_end + h_page_new);
		delta /= 2;
		
		float time = delta / smgr.reader.getAlignVelocity();
		if(time < 0.1f) time = 0.1f;
		align_interpolator = new BookScroller(new BookScroller.LinearInterpolator(1 / time), 0, 1);
		is_aligning = true;
		align_interpolator.start();
		smgr.reader.setRenderFPS(60, 10); 
	}

	@Override
	@SuppressLint("FloatMath") 
	public void startScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		// A new gesture is ignored while the align animation runs.
		if(is_aligning)
			return;
		if(!is_scaling) {
			scale_factor = pv.getScale();
			rescale_factor = 1;
		} else {
			// On a repeated start during scaling, the current zoom becomes the base, so the next
			// gesture continues from it and does not jump back.
			rescale_factor = scale_factor / orig_pv_scale;
		}
		if(smgr.pagination == DisplayPagination.PAGINATED) {
			center_x = 0.5f * (x0 + x1);
			center_y = 0.5f * (y0 + y1);
		}
		
		initial_distance = FloatMath.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
		min_scale_factor = smgr.getMinScaleFactor(false);
		max_scale_factor = smgr.getMaxScaleFactor(false);
		is_scaling = true;
		smgr.reader.setRenderFPS(60, 10);
		reportScaleFactor();
	}

	@Override
	@SuppressLint("FloatMath") 
	public void updateScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		if(!is_scaling)
			return;
		float distance;
		// In paginated mode the page follows the midpoint of the fingers, and that midpoint stays
		// the zoom pivot.
		if(gesturing && smgr.pagination == DisplayPagination.PAGINATED) {
			float new_x  = 0.5f * (x0 + x1);
			float new_y  = 0.5f * (y0 + y1);
			float dx = new_x - center_x;
			float dy = new_y - center_y;
			center_x = new_x;
			center_y = new_y;
			pv.addOffsX(dx);
			pv.addOffsY(dy);
			pv.updateMVMatrix();
		}
		if(!gesturing) {
			// without a gesture x0 carries the requested scale
			distance = x0;
		} else {
			distance = FloatMath.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
			// Finger gaps under 10 are ignored. Pinching in gives rescale * exp(-(initial - d) /
			// initial); initial 200 and d 100 give exp(-0.5), about 0.61. Spreading out divides by
			// frame width, so 200 to 740 on a 1080 frame gives exp(0.5), about 1.65.
			if(distance < 10) {
				return;
			} else if(distance == initial_distance) {
				distance = rescale_factor;
			} else if(distance < initial_distance) {
				distance = (initial_distance - distance) / initial_distance;
				distance = rescale_factor * (float) Math.exp(-distance);
			} else if (distance > initial_distance) {
				distance = (distance - initial_distance) / smgr.reader.getFrameWidth();
				distance = rescale_factor * (float) Math.exp(distance);
			}
		}
		scale_factor = orig_pv_scale * distance;
		// A paginated gesture may go 20% past the limits; every other case is clamped strictly.
		if(gesturing && smgr.pagination == DisplayPagination.PAGINATED) {
			if(scale_factor < 0.8f * min_scale_factor) {
				scale_factor = 0.8f * min_scale_factor;
			}
			if(scale_factor > 1.2f * max_scale_factor) {
				scale_factor = 1.2f * max_scale_factor;
			}
		} else {
			if(scale_factor < min_scale_factor)
				scale_factor = min_scale_factor;
			if(scale_factor > max_scale_factor)
				scale_factor = max_scale_factor;
		}
		// Scales by new over current scale about the pivot, then takes the resulting translation
		// as the new offsets so the pivot point stays under the fingers.
		pv.getMVMatrix().postScale(scale_factor / pv.getScale(), scale_factor / pv.getScale(), center_x, center_y);
		pv.getMVMatrix().getValues(tmp_matrix_values);
		pv.setOffsX(tmp_matrix_values[Matrix.MTRANS_X]);
		pv.setOffsY(tmp_matrix_values[Matrix.MTRANS_Y]);
		pv.setScale(scale_factor);
		pv.updateMVMatrix();
		reportScaleFactor();
	}

	@Override
	public void stopScaling() {
		if(is_scaling) {
			is_scaling = false;
			// An unchanged scale, or no wrapped state, needs no new view, so the original geometry
			// is restored at once.
			if(trn.get() != null && scale_factor != orig_pv_scale)
				startAligning();
			else {
				stopTransit();
			}
		}
	}

	@Override
	public boolean isScaling() {
		return is_scaling;
	}


	/**
	 * Places the first page of a newly created view at the old view's integer offsets and marks it
	 * initialized. It returns null when the view has no current position or page view.
	 */
	static class PageViewInitializer implements ScrViewInitializer<ReaderViewState> {
		private final int x_off;
		private final int y_off;
		
		PageViewInitializer(int x_off, int y_off) {
			this.x_off = x_off;
			this.y_off = y_off;
		}

		@Override
		public ReaderViewState initialize(ScrView rw) {
			PageNoTransit transit = null;
			ScrPos spos = rw.smgr.getCurrPos();
			if(spos != null) {
				ScrManager.PageView pv = rw.smgr.makePageView(spos);
				if(pv != null) {
					pv.setOffsX(x_off);
					pv.setOffsY(y_off);
					pv.updateMVMatrix();
					pv.initialized = true;
					transit = new PageNoTransit(spos);
				}
			}
			return transit;
		}
	}

	private void startTransient() {
		// Nothing to rebuild: with no wrapped state, no position, or the original scale, the page
		// is just restored.
		if(trn.get() == null || spos == null || scale_factor == orig_pv_scale) {
			stopTransit();
			return;
		} else {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			params.displayMode = smgr.dmode;
			params.displayScale = smgr.dscale;
			params.background = smgr.reader;
			if(smgr.pagination == DisplayPagination.PAGINATED) {
				params.displayMode = DisplayMode.PAGE;
				float psf;
				if(smgr.dscale == DisplayScale.ORIGINAL || smgr.dscale == DisplayScale.FIT_PAGE || smgr.dscale == DisplayScale.DEFAULT) {
					params.displayScale = DisplayScale.ORIGINAL;
					// For these scale modes the page factor is made relative to the page's
					// original factor, so scalePage is zoom times that ratio.
					psf = smgr.getPageScaleFactor(spos);
					psf /= smgr.getOrigScaleFactor(spos.getPageNo());
				} else {
					params.displayScale = smgr.dscale;
					psf = smgr.getScalePage();
				}
				if(psf > 0 && pv.getPageWidth() > 0 && pv.getPageHeight() > 0) {
					params.scalePage = scale_factor * psf;
					// Offsets are stored as fractions of the scaled page; offset -300 at scale 2
					// on a 600-wide page gives horz -0.25.
					float horz = pv.getOffsX() / (scale_factor * pv.getPageWidth());
					float vert = pv.getOffsY() / (scale_factor * pv.getPageHeight());
					params.init_location = "pbr:/visual?page="+spos.getPageNo()+"&horz="+horz+"&vert="+vert;
				} else {
					params.scalePage = scale_factor * smgr.getScalePage();
				}
				params.first_transit_initializer = new PageViewInitializer((int)pv.getOffsX(), (int)pv.getOffsY());
			} else {
				// Outside paginated mode zoom becomes a font-size multiplier and not a page scale.
				params.font_size = scale_factor * smgr.getFontSize();
			}
			if(params.init_location == null || params.init_location.length() == 0) {
				params.init_location = smgr.getCurrentLocation(true);
			}
			// The slot gets a TransientTransit holding the wrapped state, and the view is created
			// later from the posted message.
			is_finishing = true;
			getSlot().swap(new TransientTransit(trn));
			Handler h = smgr.reader.getMessageHandler();
			h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
		}
	}

	@Override
	public void stopTransit() {
		if(!is_finishing) {
			pv.setOffsX(orig_pv_x_off);
			pv.setOffsY(orig_pv_y_off);
			pv.setScale(orig_pv_scale);
			pv.updateMVMatrix();
		}
		// Puts the wrapped state back into this transit's slot before the base class ends the
		// transit.
		trn.swap(getSlot());
		super.stopTransit();
	}
}
