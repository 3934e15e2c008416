package com.cyvevo.bookviewer.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the native book engine's document and layout (libpbbookviewer_jni): a plain-text
 * book and its screens. This is the one place that knows the text and where it lies on the
 * screens, so search hits, selections, bookmarks, TOC, read-aloud chunks and crops can be built on
 * the char offsets and line boxes kept here.
 *
 * Pages are virtual and fixed (CHARS_PER_PAGE chars each, 0-based), so they do not change with
 * the font size; screens are the laid-out pages of one section. A location is a URI
 * "pbr:/text?page=P&offs=C" (P the virtual page of char C).
 */
final class TextBook {
	static final int CHARS_PER_PAGE = 1024;

	final String path;
	final String text;
	final String title;

	TextBook(String path) throws Exception {
		this.path = path;
		String t = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		if (t.startsWith("\uFEFF"))
			t = t.substring(1);
		this.text = t.replace("\r\n", "\n").replace('\r', '\n');
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		this.title = dot > 0 ? name.substring(0, dot) : name;
	}

	int pageCount() {
		return Math.max(1, (text.length() + CHARS_PER_PAGE - 1) / CHARS_PER_PAGE);
	}

	float pageOfChar(int offs) {
		return Math.min(offs / (float) CHARS_PER_PAGE, pageCount() - 1);
	}

	String location(int offs) {
		return "pbr:/text?page=" + (int) pageOfChar(offs) + "&offs=" + offs;
	}

	/** The char offset a location URI names: its offs, else its (0-based) page; -1 if none. */
	int charOfLocation(String uri) {
		if (uri == null || uri.length() == 0)
			return -1;
		try {
			Uri u = Uri.parse(uri);
			String offs = u.getQueryParameter("offs");
			if (offs != null)
				return clamp(Integer.parseInt(offs));
			String page = u.getQueryParameter("page");
			if (page != null)
				return clamp((int) (Float.parseFloat(page) * CHARS_PER_PAGE));
		} catch (Exception e) {
		}
		return -1;
	}

	private int clamp(int offs) {
		return Math.max(0, Math.min(offs, Math.max(0, text.length() - 1)));
	}

	/**
	 * The text laid out in lines on screens of one size. Line i holds chars [starts[i], ends[i])
	 * and lies at y = margin + i % lines_per_screen * line_height on its screen.
	 */
	final class Layout {
		final int width, height, margin, line_height, lines_per_screen;
		final Paint paint;
		final int background;
		final int[] starts, ends;

		/** A layout in the given face (null: the default one), text and page colours. */
		Layout(int width, int height, float text_px, Typeface face, int text_color, int background) {
			this.width = width;
			this.height = height;
			this.background = background;
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(text_color);
			paint.setTypeface(face);
			paint.setTextSize(text_px);
			margin = Math.max(4, Math.min(width, height) / 20);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			line_height = Math.max(1, (int) Math.ceil((fm.descent - fm.ascent) * 1.2f));
			lines_per_screen = Math.max(1, (height - 2 * margin) / line_height);
			ArrayList<int[]> lines = new ArrayList<int[]>();
			float max_w = Math.max(1, width - 2 * margin);
			int pos = 0, len = text.length();
			while (pos <= len) {
				int pe = text.indexOf('\n', pos);
				if (pe < 0)
					pe = len;
				if (pe == pos)
					lines.add(new int[] { pos, pos });
				while (pos < pe) {
					int n = fit(pos, pe, max_w);
					int end = pos + n;
					if (end < pe) {
						int sp = text.lastIndexOf(' ', end);
						if (sp > pos)
							end = sp;
					}
					lines.add(new int[] { pos, end });
					pos = end;
					while (pos < pe && text.charAt(pos) == ' ')
						pos++;
				}
				pos = pe + 1;
			}
			starts = new int[lines.size()];
			ends = new int[lines.size()];
			for (int i = 0; i < starts.length; i++) {
				starts[i] = lines.get(i)[0];
				ends[i] = lines.get(i)[1];
			}
		}

		/** How many chars from pos fit in max_w (at least one). */
		private int fit(int pos, int pe, float max_w) {
			int lo = 1, hi = pe - pos;
			while (lo < hi) {
				int mid = (lo + hi + 1) / 2;
				if (paint.measureText(text, pos, pos + mid) <= max_w)
					lo = mid;
				else
					hi = mid - 1;
			}
			return lo;
		}

		int screens() {
			return Math.max(1, (starts.length + lines_per_screen - 1) / lines_per_screen);
		}

		int firstChar(int scrn) {
			int line = scrn * lines_per_screen;
			return line < starts.length ? starts[line] : text.length();
		}

		int screenOfChar(int offs) {
			int line = 0;
			while (line + 1 < starts.length && starts[line + 1] <= offs)
				line++;
			return Math.min(line / lines_per_screen, screens() - 1);
		}

		/** Draws the part of screen scrn at (ix, iy) of size w x h into the canvas. */
		void draw(Canvas canvas, int scrn, int ix, int iy) {
			canvas.drawColor(background);
			canvas.save();
			canvas.translate(-ix, -iy);
			int first = scrn * lines_per_screen;
			int last = Math.min(starts.length, first + lines_per_screen);
			int descent = paint.getFontMetricsInt().descent;
			for (int i = first; i < last; i++) {
				int y = margin + (i - first + 1) * line_height - descent;
				if (ends[i] > starts[i])
					canvas.drawText(text, starts[i], ends[i], margin, y, paint);
			}
			canvas.restore();
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "[layout %dx%d, %d lines, %d screens]", width, height, starts.length, screens());
		}
	}
}
