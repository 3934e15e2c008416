/*
 * Lets the user edit the tap areas of one plain on a grid of AREAS_COUNT by AREAS_COUNT cells,
 * with touches, areas and the mark all kept in cell units, not pixels. Touch events set the
 * selected area and the marked rectangle, and onMenuCommand turns them into an added or removed
 * area. Adds, deletes and command choices are saved through ReaderAreas. Setting a plain resets
 * both the selection and the mark.
 */
package com.cyvevo.bookviewer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RegionIterator;
import android.view.MotionEvent;
import android.view.View;

/**
 * Editor of one plain of tap areas, on the 12x12 grid of the reader screen: each area is drawn
 * with its tap command. A tap on an area asks for its command; a drag over free cells marks a
 * rectangle that "add" turns into a new area; "delete" removes the selected area.
 */
public class AreasView extends View {

	/**
	 * Fills for unselected areas, used in turn and wrapping after the fifth.
	 */
	private static final int[] COLORS = { 0x6033B5E5, 0x6099CC00, 0x60FFBB33, 0x60FF4444, 0x60AA66CC };

	private final SettingsActivity activity;
	private ReaderAreas.Plain plain;
	private ReaderAreas.Area selected;
	private final Rect marked = new Rect();
	private int down_x, down_y;
	private final Paint fill = new Paint();
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AreasView(SettingsActivity activity) {
		super(activity);
		this.activity = activity;
		line.setStyle(Paint.Style.STROKE);
		line.setColor(0xFF808080);
		text.setColor(0xFF000000);
		text.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setPlain(ReaderAreas.Plain p) {
		plain = p;
		selected = null;
		marked.setEmpty();
		invalidate();
	}

	public boolean canAddNew() {
		return plain != null && !marked.isEmpty();
	}

	public boolean canDelete() {
		return plain != null && selected != null;
	}

	public boolean onMenuCommand(int id) {
		if (plain == null)
			return false;
		if (id == R.id.cmd_area_add && !marked.isEmpty()) {
			final ReaderAreas.Area a = new ReaderAreas.Area();
			// A copy, because marked is emptied just below.
			a.addRect(new Rect(marked));
			plain.areas.add(a);
			selected = a;
			marked.setEmpty();
			assignCommand(a);
		} else if (id == R.id.cmd_area_del && selected != null) {
			plain.areas.remove(selected);
			selected = null;
		} else
			return false;
		// Only a completed add or delete reaches the save; other ids return false without saving.
		ReaderAreas.getInstance(activity).saveAreas();
		activity.supportInvalidateOptionsMenu();
		invalidate();
		return true;
	}

	private void assignCommand(final ReaderAreas.Area a) {
		ReaderActivity.runCommandAssigner(activity, Cmd.valueOfString(a.tap).name(), new ReaderActivity.OnCommandAssign() {
			@Override
			public void onAssign(Cmd command) {
				a.tap = command.name().intern();
				ReaderAreas.getInstance(activity).saveAreas();
				invalidate();
			}
		});
	}

	private float cellW() { return getWidth() / (float) ReaderAreas.AREAS_COUNT; }
	private float cellH() { return getHeight() / (float) ReaderAreas.AREAS_COUNT; }

	/**
	 * Maps a pixel to its cell, clamped into 0..AREAS_COUNT-1: with a 600-pixel width and 12
	 * cells, x = 130 gives cell 2 and x = 620 is clamped to 11.
	 */
	private int cellX(float x) { return Math.max(0, Math.min(ReaderAreas.AREAS_COUNT - 1, (int) (x / cellW()))); }
	private int cellY(float y) { return Math.max(0, Math.min(ReaderAreas.AREAS_COUNT - 1, (int) (y / cellH()))); }

	private ReaderAreas.Area areaAt(int x, int y) {
		if (plain != null)
			for (ReaderAreas.Area a : plain.areas)
				if (a.region.contains(x, y))
					return a;
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (plain == null)
			return false;
		int x = cellX(ev.getX()), y = cellY(ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down_x = x;
			down_y = y;
			marked.setEmpty();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (x != down_x || y != down_y) {
				// Marks the inclusive span of the down cell and the current one: down (2,3) and
				// current (5,1) give left 2, top 1, right 6, bottom 4, so columns 2 to 5 and rows
				// 1 to 3.
				marked.set(Math.min(x, down_x), Math.min(y, down_y), Math.max(x, down_x) + 1, Math.max(y, down_y) + 1);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// An empty mark means the finger never left its first cell, so this is a tap: it
			// selects the area under it and asks for its command, or marks that single cell when
			// no area is there.
			if (marked.isEmpty()) {
				selected = areaAt(x, y);
				if (selected != null)
					assignCommand(selected);
				else
					marked.set(x, y, x + 1, y + 1);
			}
			activity.supportInvalidateOptionsMenu();
			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = cellW(), ch = cellH();
		for (int i = 0; i <= ReaderAreas.AREAS_COUNT; i++) {
			canvas.drawLine(i * cw, 0, i * cw, getHeight(), line);
			canvas.drawLine(0, i * ch, getWidth(), i * ch, line);
		}
		if (plain == null)
			return;
		Rect r = new Rect();
		int n = 0;
		for (ReaderAreas.Area a : plain.areas) {
			// The selected area is yellow; n counts only unselected areas, so the third unselected
			// area gets COLORS[2] and the sixth wraps to COLORS[0].
			fill.setColor(a == selected ? 0xA0FFFF00 : COLORS[n++ % COLORS.length]);
			RegionIterator it = new RegionIterator(a.region);
			Rect bounds = a.region.getBounds();
			while (it.next(r))
				canvas.drawRect(r.left * cw, r.top * ch, r.right * cw, r.bottom * ch, fill);
			Cmd cmd = Cmd.valueOfString(a.tap);
			if (cmd != Cmd.NoOp)
				canvas.drawText(getResources().getString(cmd.cmd_res_id), bounds.left * cw + 4,
						bounds.top * ch + text.getTextSize(), text);
		}
		// The mark is drawn after all areas, so it stays visible over them.
		if (!marked.isEmpty()) {
			fill.setColor(0x600000FF);
			canvas.drawRect(marked.left * cw, marked.top * ch, marked.right * cw, marked.bottom * ch, fill);
		}
	}
}
