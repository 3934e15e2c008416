/*
 * Arranges children around a circle and paints a pie-slice sector, a border arc and edge
 * separators behind each of them. onMeasure counts the angular children and works out one sweep
 * for plain icons and one for Seeker children. onLayout walks those children clockwise from the
 * start angle, giving each its sweep and storing it in its LayoutParams.angle. onDraw replays the
 * same walk from the stored sweeps, so each sector lines up with its child. Children with CENTER
 * gravity that aren't Seekers sit in the middle and take no angle, and sector and border colours
 * follow each child's drawable state.
 */
package net.lanlelin.ui.theme.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.books.R;

public class DiskLayout extends FrameLayout {
	/**
	 * Used to turn degrees into radians for the icon offsets in onLayout.
	 */
	private final static float PI = 3.14159265f;
	private final RectF sector_oval = new RectF();
	private final RectF border_oval = new RectF();
	private final Paint sector_paint = new Paint();
	private final Paint border_paint = new Paint();
	/**
	 * Drawable state given to the separator beside children that aren't IconButtons.
	 */
	private final int[] empty_state = new int[0];

	private ColorStateList sector_colors;
	private ColorStateList border_colors;

	private Drawable separator;
	private int separator_size;

	/** This is the angle (in degrees) that the layout starts at. */
	private float start_angle;
	/**
	 * Added to start_angle in both onLayout and onDraw, so the children and their sectors turn
	 * together.
	 */
	private float rotate_angle;

	/**
	 * Number of equal slots the circle is split into when no positive step angle is set.
	 */
	private int cell_count;

	private float step_angle;

	private float border_width;

	/**
	 * Kept here because onMeasure sizes the view from these, not from the children.
	 */
	private int min_height;
	private int min_width;

	/**
	 * Smaller side of the view, set in onLayout; onDraw makes each separator half of it long.
	 */
	private int measured_diameter;
	/**
	 * Sweeps worked out in onMeasure: one per plain icon and one per Seeker.
	 */
	private float measured_item_angle;
	private float measured_seeker_angle;

	public DiskLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The border defaults to 1dp until setBorderSize changes it.
		border_width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
		border_paint.setStyle(Paint.Style.STROKE);
		border_paint.setStrokeWidth(border_width);
		border_paint.setAntiAlias(true);

		setAlwaysDrawnWithCacheEnabled(false);
		// R.style.DiskLayout supplies values for attributes that neither the XML nor defStyle
		// sets.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiskLayout, defStyle, R.style.DiskLayout);

		start_angle = a.getFloat(R.styleable.DiskLayout_angleStart, 0);
		cell_count = a.getInt(R.styleable.DiskLayout_cellCount, 0);
		step_angle = a.getFloat(R.styleable.DiskLayout_angleStep, 0);

		// Example: 5 cells with a 90 degree step would need 450 degrees, so the step becomes 360 /
		// 5 = 72; the division is on ints, so 7 cells give 51, not 51.43.
		if (((cell_count * step_angle) > 360.0f) || ((cell_count > 0) && (step_angle <= 0))) {
			step_angle = 360 / cell_count; // fallback when the step doesn't fit the cells or isn't set
		}
		setMinimumWidth(a.getDimensionPixelSize(R.styleable.DiskLayout_android_minWidth, 200));
		setMinimumHeight(a.getDimensionPixelSize(R.styleable.DiskLayout_android_minHeight, 200));

		setSeparatorDrawable(a.getDrawable(R.styleable.DiskLayout_separatorDrawable));
		setSectorColors(a.getColorStateList(R.styleable.DiskLayout_childSectorColor));
		setBorderColors(a.getColorStateList(R.styleable.DiskLayout_childBorderColor));

		a.recycle();
		// ViewGroups skip onDraw by default; without this the sectors, borders and separators
		// would never be painted.
		setWillNotDraw(false);
	}

	public DiskLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DiskLayout(Context context) {
		this(context, null);
	}

	public Drawable getSeparatorDrawable() {
		return separator;
	}

	public void setSeparatorDrawable(Drawable separator) {
		// Detach the old drawable so its invalidations no longer reach this view, then attach the
		// new one.
		if ((this.separator != null) && (separator != this.separator)) {
			this.separator.setCallback(null);
		}
		if (separator != null) {
			separator.setCallback(this);
		}
		this.separator = separator;
		// A drawable with no positive intrinsic height gets a zero size, so its bounds in onDraw
		// are empty.
		if ((this.separator != null) && (this.separator.getIntrinsicHeight() > 0)) {
			separator_size = this.separator.getIntrinsicHeight();
		} else {
			separator_size = 0;
		}
		// With a separator, the layout's own drawable state takes in its children's states.
		setAddStatesFromChildren(separator != null);
		postInvalidate();
	}

	public void setSectorColors(ColorStateList colors) {
		sector_colors = colors;
		postInvalidate();
	}

	public void setBorderColors(ColorStateList colors) {
		border_colors = colors;
		postInvalidate();
	}

	public void setBorderSize(float borderSize) {
		border_width = borderSize;
		border_paint.setStrokeWidth(border_width);
		postInvalidate();
		// onLayout insets border_oval by half the border width.
		requestLayout();
	}

	public void setStartAngle(int angle) {
		start_angle = angle;
		postInvalidate();
		// onLayout places the children from the start angle.
		requestLayout();
	}

	/**
	 * A positive step overrides cell_count in onMeasure; zero or less lets cell_count or the child
	 * count decide.
	 */
	public void setStepAngle(int angle) {
		step_angle = angle;
		postInvalidate();
		// onMeasure turns the step into the children's angles, which onLayout places them by.
		requestLayout();
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		min_width = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		min_height = minHeight;
		super.setMinimumHeight(minHeight);
	}

	@Override
	public void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);
		postInvalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The FrameLayout pass measures the children, whose sizes onLayout uses to place them; the
		// size set at the end replaces the one it picked.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int icon_count = 0, seeker_count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.gravity == Gravity.CENTER) {
				// centered icons aren't involved into angles calculation
				if (child instanceof Seeker) {
					seeker_count++;
				}
			} else if (child instanceof Seeker) {
				seeker_count++;
			} else {
				icon_count++;
			}
		}
		// Example with no step or cells: 3 icons and 1 Seeker make 5 cells, so icons get 360 / 5 =
		// 72 and the Seeker 144, filling 360. With a step of 45, 4 icons and 2 Seekers, the
		// Seekers share the remaining 180 and get 90 each.
		if (step_angle > 0) {
			measured_item_angle = step_angle;
			if (seeker_count == 0) {
				measured_seeker_angle = 0;
			} else {
				measured_seeker_angle = (360 - (icon_count * measured_item_angle)) / (float) seeker_count;
			}
		} else if ((cell_count > 0) && ((icon_count + seeker_count) <= cell_count)) {
			measured_item_angle = 360 / cell_count;
			if (seeker_count == 0) {
				measured_seeker_angle = 0;
			} else {
				measured_seeker_angle = (360 - (icon_count * measured_item_angle)) / (float) seeker_count;
			}
		} else if ((icon_count + seeker_count) > 0) {
			final int cells = icon_count + seeker_count * 2;
			measured_item_angle = 360 / cells;
			measured_seeker_angle = measured_item_angle * 2;
		}
		// The view's size comes only from the minimums and the specs, never from the children.
		setMeasuredDimension(resolveSize(min_width, widthMeasureSpec), resolveSize(min_height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final float centerX = (right - left) * 0.5f;
		final float centerY = (bottom - top) * 0.5f;

		// Ovals are centred on the view, like the children, and sized by the smaller side, so they
		// fit it.
		measured_diameter = Math.min(right - left, bottom - top);

		// Inset by half a pixel on each side, then moved so its centre matches the view's.
		sector_oval.set(0.5f, 0.5f, measured_diameter - 0.5f, measured_diameter - 0.5f);
		sector_oval.offset(centerX - measured_diameter * 0.5f, centerY - measured_diameter * 0.5f);
		border_oval.set(sector_oval);
		// Insetting by half the stroke keeps the whole border line inside sector_oval, since a
		// stroke is centred on its path.
		border_oval.inset(border_width / 2f, border_width / 2f);

		float curr_angle = start_angle + rotate_angle;
		float left_angle = 360.0f;
		// last_idx ends as the index of the last visible Seeker or non-centred child; it stays 0
		// if there is none.
		int last_idx = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (child instanceof Seeker) {
				last_idx = i;
			} else if (lp.gravity != Gravity.CENTER) {
				last_idx = i;
			}
		}
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			float item_angle = measured_item_angle;
			// The last angular child takes whatever is left of 360, so sweeps rounded down by int
			// division still close the circle; e.g. 7 icons at 51 leave 54 for the last.
			if (i == last_idx) {
				item_angle = left_angle;
			} else if (child instanceof Seeker) {
				item_angle = measured_seeker_angle;
			}
			// A child with no sweep is neither laid out nor advances the angle.
			if (item_angle <= 0) {
				continue;
			}
			if (child instanceof Seeker) {
				Seeker seeker = (Seeker) child;
				// A Seeker covers the whole view; its sector is set through the angle setters
				// below, not its bounds.
				seeker.layout(0, 0, right - left, bottom - top);
				seeker.setAngleSector(item_angle);
				// A zero padding is replaced with a quarter of the icon sweep, e.g. 18 for a 72
				// degree icon.
				if (seeker.getAnglePadding() == 0) {
					seeker.setAnglePadding(measured_item_angle / 4);
				}
				seeker.setAngleStart(curr_angle);
				curr_angle += item_angle;
				left_angle -= item_angle;
				lp.angle = item_angle;
			} else {
				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();
				if (lp.gravity == Gravity.CENTER) {
					final int childLeft = (int) (centerX - width * 0.5f);
					final int childTop = (int) (centerY - height * 0.5f);
					child.layout(childLeft, childTop, childLeft + width, childTop + height);
					// A zero angle makes onDraw skip this child.
					lp.angle = 0;
				} else {
					// The icon's centre goes on the sector's bisector at a third of the diameter
					// from the centre; e.g. diameter 300 and a 90 degree sector starting at 0 put
					// it 100 pixels out at 45 degrees, about 71 right and 71 down, since screen y
					// grows downward and angles turn clockwise.
					float childOffsX = (measured_diameter / 3) * FloatMath.cos((item_angle / 2 + curr_angle) * PI / 180);
					float childOffsY = (measured_diameter / 3) * FloatMath.sin((item_angle / 2 + curr_angle) * PI / 180);
					final int childLeft = (int) (centerX + childOffsX - width * 0.5f);
					final int childTop = (int) (centerY + childOffsY - height * 0.5f);
					child.layout(childLeft, childTop, childLeft + width, childTop + height);
					curr_angle += item_angle;
					left_angle -= item_angle;
					lp.angle = item_angle;
				}
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (separator != null) {
			// The separator runs from the canvas origin along the x axis for a radius and is as
			// thick as its intrinsic height; translating and rotating then puts it on a sector
			// edge.
			separator.setBounds(0, 0, measured_diameter / 2, separator_size);
		}

		canvas.save();
		// Starts where onLayout started and advances by the sweeps it stored.
		float angle = start_angle + rotate_angle;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (!(child instanceof Seeker) && (lp.gravity == Gravity.CENTER)) {
				continue;
			}
			float item_angle = lp.angle;
			if (item_angle <= 0) {
				continue;
			}
			// Only IconButtons get a filled slice; any angular child, Seekers included, gets a
			// border arc.
			if ((child instanceof IconButton) && (sector_colors != null)) {
				final int color = sector_colors.getColorForState(child.getDrawableState(), 0);
				// A colour with zero alpha, including the 0 returned when no state matches, draws
				// nothing.
				if (0 != (color & 0xFF000000)) {
					sector_paint.setColor(color);
					canvas.drawArc(sector_oval, angle, item_angle, true, sector_paint);
				}
			}
			if ((border_colors != null) && (border_width > 0)) {
				final int color = border_colors.getColorForState(child.getDrawableState(), 0);
				if (0 != (color & 0xFF000000)) {
					border_paint.setColor(color);
					canvas.drawArc(border_oval, angle, item_angle, false, border_paint);
				}
			}
			// Takes the child's state only for IconButtons; other children draw it in the empty
			// state.
			if (separator != null) {
				if (child instanceof IconButton) {
					separator.setState(child.getDrawableState());
				} else {
					separator.setState(empty_state);
				}
				canvas.save();
				canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
				// Placed along the start edge; with y growing clockwise, its thickness lies inside
				// the sector.
				canvas.rotate(angle);
				separator.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
				// Flipping y and then rotating by the negative end angle equals rotating by the
				// end angle and then flipping, so this copy lies along the end edge with its
				// thickness mirrored back into the sector.
				canvas.scale(1.0f, -1.0f);
				canvas.rotate(-(angle + item_angle));
				separator.draw(canvas);

				canvas.restore();
			}
			angle += item_angle;
		}
		canvas.restore();
	}

	@SuppressLint("NewApi")
	private boolean isChildActivated(View child) {
		if (child instanceof IconButton) {
			return ((IconButton) child).isViewActivated();
		}
		if (child instanceof Seeker) {
			return ((Seeker) child).isViewActivated();
		}
		if (Build.VERSION.SDK_INT >= 11) {
			return child.isActivated();
		}
		return false;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// FrameLayout params are copied with their width, height and gravity; any other type goes
		// through the ViewGroup.LayoutParams copy.
		return p instanceof FrameLayout.LayoutParams ? new LayoutParams((FrameLayout.LayoutParams) p) : new LayoutParams(p);
	}

	public static class LayoutParams extends FrameLayout.LayoutParams {
		/**
		 * Sweep in degrees set by onLayout and read by onDraw; 0 for centred icons.
		 */
		public float angle;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(int width, int height, int gravity) {
			super(width, height);
			this.gravity = gravity;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(FrameLayout.LayoutParams source) {
			super(source.width, source.height, source.gravity);
		}
	}
}
