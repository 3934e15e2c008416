package net.lanlelin.ui.theme.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * A grid of square cells. A child with an Info placement takes the cells it names; other children
 * fill free cells in order, one each. The cell size comes from the widest child when not set.
 */
public class CellLayout extends ViewGroup {

	/**
	 * A child's place in the grid: x, y, w, h in cells, for the given layout mode.
	 */
	public static class Info {
		public final LayoutMode mode;
		public final int x, y, w, h;
		public final boolean locked;
		public final int flags;

		public Info(LayoutMode mode, int x, int y, int w, int h, boolean locked, int flags) {
			this.mode = mode;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.locked = locked;
			this.flags = flags;
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public Info info;

		public LayoutParams(Info info) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.info = info;
		}

		public LayoutParams(ViewGroup.LayoutParams src) {
			super(src);
		}
	}

	private int cell_size;
	private int measured_cell = 1;

	public CellLayout(Context context) {
		super(context);
	}

	public void setCellSize(int size) {
		cell_size = size;
		requestLayout();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams((Info) null);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	private int cellSize() {
		if (cell_size > 0)
			return cell_size;
		int sz = 1;
		for (int i = 0; i < getChildCount(); i++)
			sz = Math.max(sz, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
		return sz;
	}

	/** Cells per row: as many as fit, at least one. */
	private int columns(int width, int cs) {
		return Math.max(1, width / cs);
	}

	/** The cell rectangle {x, y, w, h} of each child. */
	private int[][] place(int cols) {
		int n = getChildCount(), next = 0;
		int[][] cells = new int[n][];
		for (int i = 0; i < n; i++) {
			Info info = ((LayoutParams) getChildAt(i).getLayoutParams()).info;
			if (info != null)
				cells[i] = new int[] { info.x, info.y, Math.max(1, info.w), Math.max(1, info.h) };
			else {
				while (taken(next % cols, next / cols))
					next++;
				cells[i] = new int[] { next % cols, next / cols, 1, 1 };
				next++;
			}
		}
		return cells;
	}

	/** Whether a child with an Info placement covers the cell at x, y. */
	private boolean taken(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			Info info = ((LayoutParams) getChildAt(i).getLayoutParams()).info;
			if (info != null && x >= info.x && x < info.x + Math.max(1, info.w) && y >= info.y && y < info.y + Math.max(1, info.h))
				return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int cs = measured_cell = cellSize();
		int avail = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? cs * getChildCount() : MeasureSpec.getSize(widthMeasureSpec);
		int cols = columns(avail, cs), w = 0, h = 0;
		int[][] cells = place(cols);
		for (int i = 0; i < cells.length; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cells[i][2] * cs, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cells[i][3] * cs, MeasureSpec.EXACTLY));
			w = Math.max(w, (cells[i][0] + cells[i][2]) * cs);
			h = Math.max(h, (cells[i][1] + cells[i][3]) * cs);
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cs = measured_cell;
		int[][] cells = place(columns(r - l, cs));
		for (int i = 0; i < cells.length; i++) {
			View c = getChildAt(i);
			c.layout(cells[i][0] * cs, cells[i][1] * cs, (cells[i][0] + cells[i][2]) * cs, (cells[i][1] + cells[i][3]) * cs);
		}
	}
}
