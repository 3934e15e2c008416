/*
 * Draws one table-of-contents row by hand, with no child views. The row has a background striped
 * by depth, a two-band delimiter along the top, a leaf or expand/collapse icon, the title cut to
 * fit, a dotted leader and a right-aligned page number. XML attributes set the first text style.
 * setTemplate can then copy the style from sample TextViews, and setTOCItem loads the entry's
 * state before drawing. getTextLeft places both the icon and the title, and the list's click
 * handler uses it to tell taps on the title from taps on the arrow. Colors switch to a dark set
 * when ProxyResources reports a dark theme.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.TOCItem;

import net.lanlelin.ui.theme.android.ProxyResources;

public final class TOCItemView extends View {

	private Drawable iconLeaf;
	private Drawable iconCollapsed;
	private Drawable iconExpanded;

	/**
	 * The constructor replaces both starting values with density-scaled sizes: -2 dp for
	 * ARROW_OFFSET and 6 dp for DEPTH_INCR.
	 */
	private int ARROW_OFFSET = 15;
	private int DEPTH_INCR = 15;

	private TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint paintPgNo = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private int textSize;
	private int textColor;
	private int textColorHint;
	private int textYoffs;
	private String text;
	private String pageno;
	private int toc_depth;
	private boolean is_open;
	private boolean is_curr;
	private boolean is_leaf;

	/**
	 * Drawn clipped to the gap between title and page number, so only the part inside the gap is
	 * seen.
	 */
	private static String MANY_DOTS = "..........................................................................................................................................................................";
	/**
	 * Height in pixels of each delimiter band, so the two bands cover the top 4 pixels.
	 */
	private int DELIMITER_SZ = 2;

	private final int BG_COLOR_ODD;
	private final int BG_COLOR_EVN;
	private final int DELIMITER_UP;
	private final int DELIMITER_DN;

	private static final int CURR_COLOR = 0xFF009FE3;

	@SuppressWarnings("deprecation")
	public TOCItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(false);
		setFocusable(false);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TOCItemView, defStyle, 0);
		text = a.getString(R.styleable.TOCItemView_android_text);
		textSize = a.getDimensionPixelSize(R.styleable.TOCItemView_android_textSize, 20);
		textColor = a.getColor(R.styleable.TOCItemView_android_textColor, 0xFF888888);
		textColorHint = a.getColor(R.styleable.TOCItemView_android_textColorHint, 0xFF888888);
		int pgnoColor = a.getColor(R.styleable.TOCItemView_android_textColorLink, 0xFF888888);
		a.recycle();

		iconLeaf = getIcon("iconTOCItemLeaf", 0);
		iconExpanded = getIcon("iconTOCItemExpanded", R.drawable.icon_toc_item_expanded);
		iconCollapsed = getIcon("iconTOCItemCollapsed", R.drawable.icon_toc_item_collapsed);

		paintText.setColor(textColor);
		paintText.setTypeface(Typeface.SANS_SERIF);
		paintText.setTextSize(textSize);
		// ascent is negative, so this is half the glyph height, used to center text on a line.
		// With ascent -16 and descent 4: -(int)(-12)/2 = 6.
		textYoffs = -(int) (paintText.descent() + paintText.ascent()) / 2;

		paintPgNo.setColor(pgnoColor);
		paintPgNo.setTextSize(textSize);
		paintPgNo.setTypeface(Typeface.SANS_SERIF);
		paintPgNo.setTextAlign(Paint.Align.RIGHT);

		DEPTH_INCR = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
		ARROW_OFFSET = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2, getContext().getResources()
				.getDisplayMetrics());


		// Only ProxyResources can select the dark set; plain Resources always give the light
		// colors.
		boolean dark = false;
		Resources res = context.getResources();
		if (res instanceof ProxyResources)
			dark = ((ProxyResources) res).isThemeDark();

		if (!dark) {
			BG_COLOR_ODD = 0xFFDED8CA;
			BG_COLOR_EVN = 0xFFEAE6DC;
			DELIMITER_UP = 0xFFD6D2C9;
			DELIMITER_DN = 0xFFFFFAEC;
		} else {
			BG_COLOR_ODD = 0xFF242424;
			BG_COLOR_EVN = 0xFF000000;
			DELIMITER_UP = 0xFF303030;
			DELIMITER_DN = 0xFF202020;
		}
	}

	public TOCItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TOCItemView(Context context) {
		this(context, null);
	}
	
	/**
	 * A null argument leaves that part unchanged. textYoffs is recomputed because it depends on
	 * the new font metrics. paintPgNo keeps the right alignment set in the constructor.
	 */
	public void setTemplate(TextView tv, TextView pg) {
		if (tv != null) {
			textSize = Math.round(tv.getTextSize());
			textColor = tv.getCurrentTextColor();
			textColorHint = tv.getCurrentHintTextColor();
			paintText.setColor(textColor);
			paintText.setTypeface(tv.getTypeface());
			paintText.setTextSize(textSize);
			textYoffs = -(int) (paintText.descent() + paintText.ascent()) / 2;
			setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), 
					tv.getPaddingRight(), tv.getPaddingBottom());
		}
		if (pg != null) {
			paintPgNo.setColor(pg.getCurrentTextColor());
			paintPgNo.setTextSize(pg.getTextSize());
			paintPgNo.setTypeface(pg.getTypeface());
		}
	}

	/**
	 * A null item resets the row to an empty leaf at depth 0. Page numbers below 1 show as "?",
	 * and fractions are cut, so 12.7 becomes "12". The column is getDepth() - 1, so an item of
	 * depth 1 draws at column 0.
	 */
	public void setTOCItem(TOCItem ti, boolean ti_curr) {
		if (ti == null) {
			is_leaf = true;
			is_open = false;
			is_curr = false;
			toc_depth = 0;
			text = "";
			pageno = "";
		} else {
			text = ti.getText();
			is_leaf = ti.isLeaf();
			is_open = ti.show_open;
			is_curr = ti_curr;
			if (ti.getPageNo() >= 1.0f)
				pageno = Integer.toString((int) ti.getPageNo());
			else
				pageno = "?";
			toc_depth = ti.getDepth() - 1;
		}
	}

	/**
	 * ProxyResources is asked by theme name. Otherwise dflt is used, and 0 gives null, so leaf
	 * rows draw no icon outside themed resources.
	 */
	public Drawable getIcon(String icon, int dflt) {
		Drawable drawable = null;
		Resources res = getContext().getResources();
		if (res instanceof ProxyResources)
			drawable = ((ProxyResources) res).getDrawable(icon, null);
		else if (dflt != 0)
			drawable = res.getDrawable(dflt);
		return drawable;
	}

	/**
	 * Centers the icon in a square as tall as the row, moved right by the unpadded text offset; it
	 * uses the larger of intrinsic and minimum size.
	 */
	private void drawIcon(Drawable icon, Canvas canvas) {
		if (icon != null) {
			int sz = getHeight();
			int iw = Math.max(icon.getIntrinsicWidth(), icon.getMinimumWidth());
			int ih = Math.max(icon.getIntrinsicHeight(), icon.getMinimumHeight());
			int l = (sz - iw) / 2 + getTextLeft(toc_depth, false);
			int t = (sz - ih) / 2;
			icon.setBounds(l, t, l + iw, t + ih);
			icon.draw(canvas);
		}
	}

	/**
	 * With density 1.5, ARROW_OFFSET is -3 and DEPTH_INCR is 9. At depth 2 the result is -3 + 18 =
	 * 15. With padding 10 and height 48 the padded result is 10 + 48 + 15 - 9 = 64; the row height
	 * is the icon square.
	 */
	public int getTextLeft(int depth, boolean with_padding) {
		int dist = ARROW_OFFSET + DEPTH_INCR * depth;
		if (with_padding)
			dist = getPaddingLeft() + getHeight() + dist - DEPTH_INCR;
		return dist;
	}

	@Override
	public void draw(Canvas canvas) {
		// Everything below paints over what the superclass has drawn.
		super.draw(canvas);

		if (pageno == null)
			pageno = "";
		if (text == null)
			text = "";

		paintText.setColor((toc_depth & 1) == 0 ? BG_COLOR_EVN : BG_COLOR_ODD);

		canvas.drawRect(0, 0, getWidth(), getHeight(), paintText);

		paintText.setColor(DELIMITER_UP);
		canvas.drawRect(0, 0, getWidth(), DELIMITER_SZ, paintText);

		paintText.setColor(DELIMITER_DN);
		canvas.drawRect(0, DELIMITER_SZ, getWidth(), DELIMITER_SZ * 2, paintText);

		// One stripe per ancestor level, each DEPTH_INCR wide and colored by its own parity, so
		// nested rows show column guides.
		for (int d = 0; d < toc_depth; ++d) {
			paintText.setColor((d & 1) == 0 ? BG_COLOR_EVN : BG_COLOR_ODD);
			canvas.drawRect(DEPTH_INCR * d, 0, DEPTH_INCR * (d + 1), getHeight(), paintText);	
		}

		// The current-entry bar starts below the delimiter bands, in the column of the row's own
		// depth.
		if (is_curr) {
			paintText.setColor(CURR_COLOR);
			canvas.drawRect(DEPTH_INCR * toc_depth, DELIMITER_SZ * 2, DEPTH_INCR * (toc_depth + 1),
					getHeight(), paintText);
		}

		if (is_leaf)
			drawIcon(iconLeaf, canvas);
		else
			drawIcon(is_open ? iconExpanded : iconCollapsed, canvas);

		int left = getTextLeft(toc_depth, true);
		int right = getWidth() - getPaddingRight();
		// Baseline: the midpoint of the padded area plus textYoffs.
		int bottom = textYoffs + (getHeight() - getPaddingBottom() + getPaddingTop()) / 2;

		int pg_no_sz = (int) Math.ceil(paintPgNo.measureText(pageno));
		// The width for the title subtracts the page-number width, with no extra margin.
		String txt = (String) TextUtils.ellipsize(text, paintText, right - left - pg_no_sz, TextUtils.TruncateAt.END);
		int text_sz = (int) Math.ceil(paintText.measureText(txt));

		paintText.setColor(textColor);
		canvas.drawText(txt, left, bottom, paintText);

		// Compares references: the leader is drawn only when txt is the same object as text,
		// meaning ellipsize returned the title uncut.
		if (text == txt && pg_no_sz > 0) {
			// Leaves 10 px on each side; the leader is skipped unless more than 10 px remain
			// between them.
			int startX = left + text_sz + 10;
			int stopX = right - pg_no_sz - 10;
			if (stopX - startX > 10) {
				// The clip cuts the long dot string to the gap. restore removes the clip again so
				// the page number is not cut.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(startX, 0, stopX, getHeight());
				paintText.setColor((toc_depth & 1) == 0 ? textColorHint : textColor);
				canvas.drawText(MANY_DOTS, startX, bottom, paintText);
				canvas.restore();
			}
		}

		// paintPgNo aligns right, so x = right puts the number's end at the right padding.
		if (pg_no_sz > 0)
			canvas.drawText(pageno, right, bottom, paintPgNo);
	}
}
