/*
 * Holds the touch layout: a list of named plains, each tied to a set of view modes and holding
 * areas. Each area's region lies on a 12 by 12 grid and carries a command name per gesture. A
 * single instance is loaded on first use from a JSON string in private preferences, or from a
 * bundled default file when nothing is stored. saveAreas writes the whole list back as JSON.
 * getCommandAtPos scales a touch position so that 0 to 1 spans the grid, then returns the first
 * matching command, walking plains and areas in list order.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderAreas {
	
	/**
	 * Grid size per side: stored rectangles are in cell units, and touch positions are multiplied
	 * by this value.
	 */
	public static final int AREAS_COUNT = 12;
	
	private final SharedPreferences prefs;
	/**
	 * Order matters, because lookup returns the first hit and getPlains hands out this same list
	 * for in-place edits.
	 */
	private final List<Plain> plains;

	/* static elements below this place */
	private static ReaderAreas instance;
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. Only the first caller's
	 * Context supplies the preferences; later contexts are ignored.
	 */
	public static synchronized ReaderAreas getInstance(Context ctx) {
		if (instance == null) {
			instance = new ReaderAreas(ctx.getSharedPreferences("pb_areas_prefs", Context.MODE_PRIVATE));
		}
		return instance;
	}
	
	/* non-static elements below this place */
	private ReaderAreas(SharedPreferences prfs) {
		prefs = prfs;
		plains = new ArrayList<ReaderAreas.Plain>();
		try {
			// An empty stored string means nothing has been saved yet, so the bundled default is
			// parsed instead.
			String json_string = prfs.getString("areas", "");
			if (json_string.length() == 0) 
				json_string = GlobalUtils.readFileFrom("bookviewer/", "default-areas.json");
			// A parse error outside a single area ends loading there: plains read so far stay, and
			// the plain in progress keeps what it already had.
			JSONArray jplains = new JSONArray(json_string);
			for (int p = 0; p < jplains.length(); p++) {
				JSONObject jpln = jplains.getJSONObject(p);
				Plain plain = new Plain(jpln.optString("name", ""));
				plain.force = jpln.optBoolean("force");
				// Both an array value and an array written as a string parse here, because
				// optString returns a nested array's JSON text.
				JSONArray jmods = new JSONArray(jpln.optString("modes", "[]"));
				int i;
				for (i = 0; i < jmods.length(); i++) {
					plain.modes.add(Mode.valueOf(jmods.getString(i)));
				}
				// The plain is added before its areas are read, so a plain with no valid areas
				// still appears in the list.
				plains.add(plain);
				JSONArray jarr = new JSONArray(jpln.optString("areas", "[]"));
				for (i = 0; i < jarr.length(); i++) {
					// Each area is parsed in its own try block, so one malformed entry is skipped
					// without losing the rest.
					try {
						if (!jarr.isNull(i)) {
							Area a = new Area();
							JSONObject jobj = jarr.getJSONObject(i);
							int l = jobj.optInt("l", -1), t = jobj.optInt("t", -1);
							int r = jobj.optInt("r", -1), b = jobj.optInt("b", -1);
							// The single-rectangle form is accepted only with non-negative corners
							// and positive width and height; for example, l=0, t=0, r=4, b=12
							// covers the left third of the grid.
							if (l >= 0 && t >= 0 && r > l && b > t) {
								a.addRect(new Rect(l, t, r, b));
							}
							JSONArray jrects = jobj.optJSONArray("rects");
							if (jrects != null) {
								// "rects" is a flat list of l,t,r,b groups, and the bound drops a
								// trailing incomplete group; for example, 10 numbers give two
								// rectangles.
								for (int ri = 0; ri <= jrects.length() - 4; ri += 4) {
									l = jrects.getInt(ri + 0);
									t = jrects.getInt(ri + 1);
									r = jrects.getInt(ri + 2);
									b = jrects.getInt(ri + 3);
									a.addRect(new Rect(l, t, r, b));
								}
							}
							
							if (jobj.has("tap")) 
								a.tap = jobj.getString("tap").intern();
							if (jobj.has("dbl")) 
								a.dbl = jobj.getString("dbl").intern();
							if (jobj.has("ltr")) 
								a.ltr = jobj.getString("ltr").intern();
							if (jobj.has("rtl")) 
								a.rtl = jobj.getString("rtl").intern();
							if (jobj.has("ttb")) 
								a.ttb = jobj.getString("ttb").intern();
							if (jobj.has("btt")) 
								a.btt = jobj.getString("btt").intern();
							if (jobj.has("vdr")) 
								a.vdr = jobj.getString("vdr").intern();
							if (jobj.has("hdr")) 
								a.hdr = jobj.getString("hdr").intern();
							// Areas whose rectangles were all rejected are dropped.
							if (!a.region.isEmpty()) 
								plain.areas.add(a);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Plain> getPlains() {
		return plains;
	}
	
	/**
	 * Uses the loader's format, but always writes rectangles under "rects" from the region's own
	 * decomposition. It leaves out empty regions, empty gesture strings and a false force flag. A
	 * JSON error stops the build at that point, and whatever was built so far is still saved.
	 */
	public void saveAreas() {
		JSONArray jplains = new JSONArray();
		try	{
			Rect rect = new Rect();
			for (Plain p : plains) {
				JSONObject jpln = new JSONObject();
				jpln.put("name", p.name);
				if (p.force)
					jpln.put("force", p.force);
				JSONArray jmodes = new JSONArray();
				for (Mode m : p.modes) {
					jmodes.put(m.toString());
				}
				jpln.put("modes", jmodes);
				JSONArray jareas = new JSONArray();
				for (Area a : p.areas) {
					JSONObject jobj = new JSONObject();
					if (!a.region.isEmpty()) {
						JSONArray jrects = new JSONArray();
						RegionIterator ri = new RegionIterator(a.region);
						// RegionIterator yields the region as non-overlapping rectangles, which
						// may differ from the rectangles originally added.
						while (ri.next(rect)) {
							jrects.put(rect.left);
							jrects.put(rect.top);
							jrects.put(rect.right);
							jrects.put(rect.bottom);
						}
						jobj.put("rects", jrects);

						if (a.tap != null && a.tap.length() != 0)
							jobj.put("tap", a.tap);
						if (a.dbl != null && a.dbl.length() != 0)
							jobj.put("dbl", a.dbl);
						if (a.ltr != null && a.ltr.length() != 0)
							jobj.put("ltr", a.ltr);
						if (a.rtl != null && a.rtl.length() != 0)
							jobj.put("rtl", a.rtl);
						if (a.ttb != null && a.ttb.length() != 0)
							jobj.put("ttb", a.ttb);
						if (a.btt != null && a.btt.length() != 0)
							jobj.put("btt", a.btt);
						if (a.vdr != null && a.vdr.length() != 0)
							jobj.put("vdr", a.vdr);
						if (a.hdr != null && a.hdr.length() != 0)
							jobj.put("hdr", a.hdr);
						jareas.put(jobj);
					}
				}
				jpln.put("areas", jareas);
				jplains.put(jpln);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveChanges(jplains.toString());
	}
	
	@SuppressLint("NewApi")
	private void saveChanges(String json_string) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("areas", json_string);
		// apply writes asynchronously and exists from API 9 onward; older devices use the blocking
		// commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			e.apply();
		}
		else {
			e.commit();
		}
	}
	
	/**
	 * tp is compared with ==, so it must be one of these string literals or an interned equal. A
	 * null m matches every plain, and forced_only keeps only plains with force set.
	 */
	Cmd getCommandAtPos(float px, float py, Mode m, String tp, boolean forced_only) {
		// For example, px=0.5 and py=0.99 give cell (6,11). Values outside 0 to 1 are clamped to
		// the edge cells, so px=1.0 maps to column 11.
		int x = (int)(px * AREAS_COUNT), y = (int)(py * AREAS_COUNT);
		if (x < 0) x = 0;
		if (x >= AREAS_COUNT) x = AREAS_COUNT - 1;
		if (y < 0) y = 0;
		if (y >= AREAS_COUNT) y = AREAS_COUNT - 1;
		for (Plain p : plains) {
			if (m == null || p.modes.contains(m)) {
				if (!forced_only || p.force) {
					for (Area a : p.areas) {
						// The first area in list order whose region holds the cell and whose
						// command for tp is not NoOp wins; an area mapping tp to NoOp lets later
						// areas answer.
						if (a.region.contains(x, y)) {
							if (tp == "tap" && Cmd.valueOfString(a.tap) != Cmd.NoOp)
								return Cmd.valueOfString(a.tap);
							if (tp == "dbl" && Cmd.valueOfString(a.dbl) != Cmd.NoOp)
								return Cmd.valueOfString(a.dbl);
							if (tp == "ltr" && Cmd.valueOfString(a.ltr) != Cmd.NoOp)
								return Cmd.valueOfString(a.ltr);
							if (tp == "rtl" && Cmd.valueOfString(a.rtl) != Cmd.NoOp)
								return Cmd.valueOfString(a.rtl);
							if (tp == "ttb" && Cmd.valueOfString(a.ttb) != Cmd.NoOp)
								return Cmd.valueOfString(a.ttb);
							if (tp == "btt" && Cmd.valueOfString(a.btt) != Cmd.NoOp)
								return Cmd.valueOfString(a.btt);
							if (tp == "vdr" && Cmd.valueOfString(a.vdr) != Cmd.NoOp)
								return Cmd.valueOfString(a.vdr);
							if (tp == "hdr" && Cmd.valueOfString(a.hdr) != Cmd.NoOp)
								return Cmd.valueOfString(a.hdr);
						}
					}
				}
			}
		}
		return Cmd.NoOp;
	}
	
	/**
	 * A named group of areas that applies in the listed modes; force marks it for forced_only
	 * lookups.
	 */
	static class Plain {
		Collection<Area> areas;
		EnumSet<Mode> modes;
		String name;
		boolean force;
		
		Plain(String n) {
			areas = new ArrayList<Area>();
			modes = EnumSet.noneOf(Mode.class);
			name = n;
		}
		
		@Override
		public String toString() {
			String nm = name;
			// Null or empty names become "@anonymouse". A name starting with '@' is looked up as
			// the translation "str.area.<rest>" and kept raw if there is none. This text is what
			// the single-choice list shows.
			if (nm == null || nm.length() == 0) nm = "@anonymouse";
			if (nm.charAt(0) == '@') {
				String tr = GlobalUtils.getTranslationRaw("str.area." + nm.substring(1));
				if (tr != null) nm = tr;
			}
			return nm;
		}
	}
	
	static class Area {
		final Region region = new Region();
		String tap, dbl, ltr, rtl, ttb, btt, vdr, hdr;
		void addRect(Rect r) {
			// The first rectangle sets the region directly, and later ones are unioned into it.
			if (region.isEmpty()) region.set(r); 
			else region.op(r, Region.Op.UNION);
		}
	}
	
	/**
	 * Modes are stored in JSON by their exact constant names and read back with valueOf, so
	 * renaming a constant stops saved layouts from loading.
	 */
	enum Mode {
		page, scrn, scrl, ascrl,
	}
}
