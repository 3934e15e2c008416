/*
 * Wraps the app's Resources with a theme description read from JSON, and builds drawables, colour
 * state lists and text view styles from it. The second constructor parses the description from an
 * asset and layers a bundle's own description over it. Lookups by name, or by app resource id
 * through the getDrawable(int, Theme) override, find a variant in themeInfo. makeDrawable then
 * turns that variant into an icon bitmap (optionally filtered), a shape, a state list or a layer
 * list. Sizes and colours in the description are strings resolved here: dimensions with units or
 * "?" references into the values from updateThemeValues, and colours as "#" literals or theme
 * names.
 */
package net.lanlelin.ui.theme.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.books.Log;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.filter.FilterFactory;
import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.DrawableInfo;
import net.lanlelin.ui.theme.model.IDrawable;
import net.lanlelin.ui.theme.model.IView;
import net.lanlelin.ui.theme.model.IconImage;
import net.lanlelin.ui.theme.model.IconInfo;
import net.lanlelin.ui.theme.model.LayerListInfo;
import net.lanlelin.ui.theme.model.ResourcesInfo;
import net.lanlelin.ui.theme.model.ShapeType;
import net.lanlelin.ui.theme.model.StateListInfo;
import net.lanlelin.ui.theme.model.TextInfo;
import net.lanlelin.ui.theme.model.TextTypeface;
import net.lanlelin.ui.theme.model.TextviewInfo;

/**
 * Application resources with a theme's resources description on top: drawables, colours, text
 * view styles and translations looked up by name (and flags), and the "?szXX" theme size
 * constants. App drawables that the description names by resource are served through it too.
 */
public class ProxyResources extends Resources {

	/**
	 * Picks how updateThemeValues reads an attribute and what type it stores under the value's
	 * name.
	 */
	public enum VType {
		DIMENSION, COLOR, INTEGER, STRING
	}

	/**
	 * A theme attribute read into a named value; dflt is used when the theme does not set it.
	 */
	public class ThemeValue {
		public final String name;
		public final int attrId;
		public final VType type;
		/**
		 * Parsed by the same type's rules: a dimension string, a colour string, a decimal integer,
		 * or kept as text.
		 */
		public final String dflt;

		public ThemeValue(String name, int attrId, VType type, String dflt) {
			this.name = name;
			this.attrId = attrId;
			this.type = type;
			this.dflt = dflt;
		}
	}

	private static final String TAG = "ProxyResources";

	public final ProxyThemeInfo themeInfo;
	public final ZipFile bundle;
	private final String package_name;
	/**
	 * Filled by updateThemeValues; DIMENSION entries are Floats, which is what the "?" lookups of
	 * stringToDimension need.
	 */
	private final Map<String, Object> theme_values = new HashMap<String, Object>();

	public ProxyResources(ProxyThemeInfo themeInfo, ZipFile bundle, Resources base, String package_name) {
		// Shares the base's assets, metrics and configuration, so anything not described resolves
		// as the base would.
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		this.themeInfo = themeInfo;
		this.bundle = bundle;
		this.package_name = package_name;
	}

	/**
	 * Reads the resources description from the asset, then the bundle's own one (the entry
	 * bundleResName of the bundle zip) on top of it. Theme colours are known to both by name.
	 */
	public ProxyResources(String assetPath, ZipFile bundle, String bundleResName, List<ColorInfo> themeColors, Resources base, String package_name) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		this.bundle = bundle;
		this.package_name = package_name;
		ProxyThemeInfo info = null;
		try {
			// If parsing the asset fails, the description is left empty.
			info = readInfo(base.getAssets().open(assetPath), themeColors);
			info.initialize(this, package_name);
			// Theme colours are defined on the parsed info as well as in the deserializer, so
			// later name lookups find them.
			if (themeColors != null)
				info.defineColors(themeColors);
			ZipEntry entry = bundle != null && bundleResName != null ? bundle.getEntry(bundleResName) : null;
			// The bundle's entry is read with the same theme colours and appended over the asset's
			// description.
			if (entry != null)
				info.append(readInfo(bundle.getInputStream(entry), themeColors), bundle, this, package_name);
		} catch (Exception e) {
			Log.e(TAG, e, "Error reading theme resources " + assetPath);
			// If only the bundle part fails, the asset description already parsed is kept.
			if (info == null)
				info = new ProxyThemeInfo();
		}
		// Assigned once, after the try, so the final field is set on both paths.
		this.themeInfo = info;
	}

	private static ProxyThemeInfo readInfo(InputStream in, List<ColorInfo> themeColors) throws Exception {
		try {
			// The deserializer's colours are static, so each parse first resets them and defines
			// the theme colours; both reads see the same names.
			ColorInfo.ColorDeserializer.resetColors();
			if (themeColors != null)
				ColorInfo.ColorDeserializer.defineColors(themeColors);
			ObjectMapper mapper = new ObjectMapper();
			// These features accept hand-written JSON: unquoted names, single quotes, comments and
			// backslash escapes.
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
			mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
			return mapper.readValue(in, ProxyThemeInfo.class);
		} finally {
			// The stream is closed whether or not parsing succeeds.
			in.close();
		}
	}

	/**
	 * Reads each value from the theme attribute, or from its default.
	 */
	public void updateThemeValues(Resources.Theme theme, ThemeValue... values) {
		TypedValue tv = new TypedValue();
		for (ThemeValue v : values) {
			// A null theme or an unresolved attribute falls back to dflt; passing true follows
			// references through to the final value.
			boolean found = theme != null && theme.resolveAttribute(v.attrId, tv, true);
			switch (v.type) {
			case DIMENSION:
				// A theme value of the wrong type also falls back, so a colour where a dimension
				// is expected gives the default.
				theme_values.put(v.name, found && tv.type == TypedValue.TYPE_DIMENSION
						? tv.getDimension(getDisplayMetrics()) : parseDimension(v.dflt));
				break;
			case COLOR:
				theme_values.put(v.name, found && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT
						? tv.data : ResourcesInfo.parseColor(v.dflt, false));
				break;
			case INTEGER:
				// The default is parsed as a decimal integer here.
				theme_values.put(v.name, found && tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT
						? tv.data : Integer.valueOf(v.dflt));
				break;
			default:
				// Text comes from the resolved string; without one, dflt is stored.
				theme_values.put(v.name, found && tv.string != null ? tv.string.toString() : v.dflt);
				break;
			}
		}
	}

	/**
	 * "12dp", "11sp", "3px", ... or a theme size constant "?szC"; 0 when unknown.
	 */
	public float stringToDimension(String s) {
		s = ResourcesInfo.checkDimension(s, false);
		if (s == null)
			return 0;
		// "?szC" looks up "szC"; a name that is absent or is not a dimension gives 0.
		if (s.charAt(0) == '?') {
			Object v = theme_values.get(s.substring(1));
			return v instanceof Float ? (Float) v : 0;
		}
		return parseDimension(s);
	}

	private float parseDimension(String s) {
		s = ResourcesInfo.checkDimension(s, false);
		if (s == null || s.charAt(0) == '?')
			return 0;
		int i = 0;
		// Splits the leading number from the unit. Example: "12.5sp" gives 12.5 and "sp", scaled
		// by the display's font scale and density.
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
			i++;
		float f = Float.parseFloat(s.substring(0, i));
		String unit = s.substring(i).trim();
		// Any other unit, including "dp", "dip" or none at all, is treated as dp.
		int u = "px".equals(unit) ? TypedValue.COMPLEX_UNIT_PX : "sp".equals(unit) ? TypedValue.COMPLEX_UNIT_SP
				: "pt".equals(unit) ? TypedValue.COMPLEX_UNIT_PT : "in".equals(unit) ? TypedValue.COMPLEX_UNIT_IN
				: "mm".equals(unit) ? TypedValue.COMPLEX_UNIT_MM : TypedValue.COMPLEX_UNIT_DIP;
		return TypedValue.applyDimension(u, f, getDisplayMetrics());
	}

	private ColorInfo colorOf(String s) {
		if (s == null || s.length() == 0)
			return null;
		// A "#" string is parsed as a literal colour; any other string is a theme colour name.
		if (s.charAt(0) == '#') {
			ColorInfo ci = new ColorInfo();
			ci.setValue(s);
			return ci;
		}
		return themeInfo.getColorForName(s);
	}

	/**
	 * "#rrggbb", "#aarrggbb" or a colour name of the theme; dflt when unknown.
	 */
	public int stringToColor(String s, int dflt) {
		ColorInfo ci = colorOf(s);
		return ci != null ? ci.value_argb : dflt;
	}

	public ColorStateList stringToColorStateList(String s) {
		return toColorStateList(colorOf(s));
	}

	private ColorStateList toColorStateList(ColorInfo ci) {
		if (ci == null)
			return null;
		if (ci.states == null)
			return ColorStateList.valueOf(ci.value_argb);
		// One row per state, plus a last default row.
		int[][] states = new int[ci.states.size() + 1][];
		int[] colors = new int[states.length];
		for (int i = 0; i < ci.states.size(); i++) {
			states[i] = toStateSet(ci.states.get(i).flags);
			colors[i] = ci.states.get(i).value_argb;
		}
		// The empty state set matches anything and a ColorStateList takes its first matching row,
		// so the default must come last.
		states[states.length - 1] = new int[0];
		colors[states.length - 1] = ci.value_argb;
		return new ColorStateList(states, colors);
	}

	/**
	 * Flags such as "pressed" or "!checked" to an Android state set.
	 */
	private static int[] toStateSet(List<String> flags) {
		// Sized for all flags; unknown names are dropped and the array trimmed to n below.
		int[] res = new int[flags == null ? 0 : flags.size()];
		int n = 0;
		for (int i = 0; i < res.length; i++) {
			String f = flags.get(i);
			boolean neg = f.startsWith("!");
			if (neg)
				f = f.substring(1);
			int st = "pressed".equals(f) ? android.R.attr.state_pressed
					: "checked".equals(f) ? android.R.attr.state_checked
					: "activated".equals(f) ? android.R.attr.state_activated
					: "enabled".equals(f) ? android.R.attr.state_enabled
					: "focused".equals(f) ? android.R.attr.state_focused
					: "selected".equals(f) ? android.R.attr.state_selected : 0;
			// A negative attribute id means the state must be off. Example: ["pressed",
			// "!checked", "x"] gives {state_pressed, -state_checked}.
			if (st != 0)
				res[n++] = neg ? -st : st;
		}
		int[] out = new int[n];
		System.arraycopy(res, 0, out, 0, n);
		return out;
	}

	/**
	 * A themed text colour decides: the theme is dark when its "background" colour is dark.
	 */
	public boolean isThemeDark() {
		ColorInfo bg = themeInfo.getColorForName("background");
		if (bg == null)
			return false;
		int c = bg.value_argb;
		// Weighted brightness in 0..255. Example: a background of #333333 gives 51 (dark); #FFFFFF
		// gives 255 (light).
		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128;
	}

	public String getTranslationForName(String name) {
		TextInfo.Translation tr = themeInfo.getTranslationForName(name);
		return tr == null ? null : tr.text;
	}

	/**
	 * The theme's drawable of that name for these flags, or null.
	 */
	public Drawable getDrawable(String name, String[] flags) {
		if (name == null || name.length() == 0)
			return null;
		IDrawable.Variant var = themeInfo.getVariantForName(name, flags);
		// Variants are picked by flags, so the same name can give different drawables for
		// different states.
		return var == null ? null : makeDrawable(var, flags);
	}

	/**
	 * App drawables named in the description are served as described there.
	 */
	@Override
	public Drawable getDrawable(int id, Resources.Theme theme) throws NotFoundException {
		IDrawable.Variant var = themeInfo.getVariantForId(id, null);
		Drawable dr = null;
		// Icon variants without a filter skip makeDrawable and take the icon's own image directly;
		// other described variants are built.
		if (var != null && !(var.getParent() instanceof IconInfo && ((IconInfo.Variant) var).filter == null))
			dr = makeDrawable(var, null);
		else if (themeInfo.getIconForId(id) != null)
			dr = iconImage(themeInfo.getIconForId(id));
		// A described drawable that cannot be built also falls back to the app's own.
		return dr != null ? dr : super.getDrawable(id, theme);
	}

	private Drawable makeDrawable(IDrawable.Variant var, String[] flags) {
		IDrawable parent = var.getParent();
		try {
			if (parent instanceof IconInfo) {
				// super.getDrawable bypasses this class's override, so the app drawable is not
				// looked up in the description again.
				Drawable dr = var.resid != 0 ? super.getDrawable(var.resid, null) : iconImage((IconInfo) parent);
				IconInfo.Variant ivar = (IconInfo.Variant) var;
				if (ivar.filter != null && dr instanceof BitmapDrawable) {
					Bitmap bmp = ((BitmapDrawable) dr).getBitmap();
					// The filter works on a mutable ARGB_8888 copy, leaving the source bitmap as
					// it was.
					bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
					bmp = FilterFactory.makeFilter(ivar.filter, bmp.getWidth(), bmp.getHeight()).filter(bmp);
					dr = new BitmapDrawable(this, bmp);
				}
				return dr;
			}
			if (parent instanceof DrawableInfo)
				return makeShape((DrawableInfo) parent, (DrawableInfo.Variant) var);
			if (parent instanceof StateListInfo) {
				StateListDrawable sl = new StateListDrawable();
				// StateListDrawable uses the first matching state, so the description's order is
				// the matching order; states whose drawable cannot be made are left out.
				for (StateListInfo.StateInfo st : ((StateListInfo.Variant) var).states) {
					Drawable dr = subDrawable(st.drawable, flags);
					if (dr != null)
						sl.addState(toStateSet(st.flags), dr);
				}
				return sl;
			}
			if (parent instanceof LayerListInfo) {
				List<LayerListInfo.LayerInfo> layers = ((LayerListInfo) parent).layers;
				Drawable[] drs = new Drawable[layers.size()];
				for (int i = 0; i < drs.length; i++) {
					drs[i] = subDrawable(layers.get(i).drawable, flags);
					// Empty placeholders keep the array in step with the layers, so the inset
					// indices below match.
					if (drs[i] == null)
						drs[i] = new GradientDrawable();
				}
				LayerDrawable ld = new LayerDrawable(drs);
				for (int i = 0; i < drs.length; i++) {
					List<String> offs = layers.get(i).offsets;
					// The four offsets are left, top, right and bottom, each a dimension string.
					if (offs != null && offs.size() == 4)
						ld.setLayerInset(i, (int) stringToDimension(offs.get(0)), (int) stringToDimension(offs.get(1)),
								(int) stringToDimension(offs.get(2)), (int) stringToDimension(offs.get(3)));
				}
				return ld;
			}
			// Other kinds of drawable are served from their app resource id when they have one.
			if (var.resid != 0)
				return super.getDrawable(var.resid, null);
		} catch (Exception e) {
			// Any failure is logged and gives null, so callers fall back.
			Log.e(TAG, e, "Error making drawable " + parent.name);
		}
		return null;
	}

	/**
	 * A drawable inside a state or layer list: its variant for the same flags, else its default.
	 */
	private Drawable subDrawable(IDrawable d, String[] flags) {
		if (d == null)
			return null;
		IDrawable.Variant v = d.name != null ? themeInfo.getVariantForName(d.name, flags) : null;
		// An unnamed or unmatched drawable uses its first variant.
		if (v == null && d.getVariants() != null && d.getVariants().size() > 0)
			v = d.getVariants().get(0);
		if (v != null)
			return makeDrawable(v, flags);
		// Icons without variants still give their image.
		return d instanceof IconInfo ? iconImage((IconInfo) d) : null;
	}

	/**
	 * The icon's first image that can be had: a file of the bundle or an app drawable.
	 */
	private Drawable iconImage(IconInfo icon) {
		for (IconImage img : icon.images) {
			try {
				// Images are tried in order; a bundle file that is missing or fails to decode
				// moves on to the image's resource id, then to the next image.
				if (img.file != null && bundle != null && bundle.getEntry(img.file) != null) {
					InputStream in = bundle.getInputStream(bundle.getEntry(img.file));
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if (bmp != null)
						return new BitmapDrawable(this, bmp);
				}
				if (img.resid != 0)
					return super.getDrawable(img.resid, null);
			} catch (Exception e) {
				// A failing image is logged and the next one is tried.
				Log.e(TAG, e, "Error loading icon " + icon.name);
			}
		}
		return null;
	}

	private Drawable makeShape(DrawableInfo info, DrawableInfo.Variant var) {
		GradientDrawable gd = new GradientDrawable();
		// A missing fill colour is 0, which is fully transparent.
		int fill = var.fill_color != null ? var.fill_color.value_argb : 0;
		if (info.shape != null) {
			switch (info.shape) {
			case Oval:
				gd.setShape(GradientDrawable.OVAL);
				break;
			case GradHorz:
			case GradVert:
			case GradOval:
				// An absent end colour repeats the fill; a centre colour makes a three-stop
				// gradient.
				int end = var.end_color != null ? var.end_color.value_argb : fill;
				int[] colors = var.center_color != null ? new int[] { fill, var.center_color.value_argb, end } : new int[] { fill, end };
				// GradHorz runs left to right; GradVert and GradOval run top to bottom, and
				// GradOval is then made radial.
				gd = new GradientDrawable(info.shape == ShapeType.GradHorz ? GradientDrawable.Orientation.LEFT_RIGHT
						: GradientDrawable.Orientation.TOP_BOTTOM, colors);
				if (info.shape == ShapeType.GradOval)
					gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				break;
			default:
				break;
			}
		}
		// The fill is set only when there is no shape type or its number is below 2; a fill with
		// states becomes a colour state list.
		if (info.shape == null || info.shape.number < 2) {
			if (var.fill_color != null && var.fill_color.states != null)
				gd.setColor(toColorStateList(var.fill_color));
			else
				gd.setColor(fill);
		}
		// A stroke needs both a colour and a width.
		if (var.stroke_color != null && var.stroke_width != null)
			gd.setStroke(Math.round(stringToDimension(var.stroke_width)), var.stroke_color.value_argb);
		if (info.shape_width != null || info.shape_height != null)
			gd.setSize(Math.round(stringToDimension(info.shape_width)), Math.round(stringToDimension(info.shape_height)));
		return gd;
	}

	/**
	 * A text view with the named style; null when the theme has no such style.
	 */
	public View makeTextView(String styleName, String[] flags, Context context) {
		// Returns null before making a view, so unknown styles cost no TextView.
		if (themeInfo.getViewVariantForName(styleName, flags) == null)
			return null;
		TextView tv = new TextView(context);
		styleTextView(styleName, flags, tv);
		return tv;
	}

	/**
	 * Applies the named text view style: size, face, alignment, colours, sizes, background,
	 * side drawables and shadow. Unknown styles leave the view as it is.
	 */
	public void styleTextView(String styleName, String[] flags, TextView tv) {
		IView.Variant v = themeInfo.getViewVariantForName(styleName, flags);
		if (v == null || !(v.parent instanceof TextviewInfo))
			return;
		TextviewInfo ti = (TextviewInfo) v.parent;
		// Variants of another kind have no colours, so the colour and shadow steps are skipped for
		// them.
		TextviewInfo.Variant var = v instanceof TextviewInfo.Variant ? (TextviewInfo.Variant) v : null;
		if (ti.size != null)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringToDimension(ti.size));
		if (ti.style != null || ti.typeface != null) {
			// Only the family comes from typeface, and without one the view's current face is
			// kept. The style enum's ordinal is passed as the Typeface style, so its order must
			// match NORMAL, BOLD, ITALIC, BOLD_ITALIC.
			Typeface face = ti.typeface == null ? tv.getTypeface() : ti.typeface == TextTypeface.Serif
					? Typeface.SERIF : ti.typeface == TextTypeface.Mono ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
			tv.setTypeface(face, ti.style == null ? Typeface.NORMAL : ti.style.ordinal());
		}
		if (ti.halign != null || ti.valign != null) {
			// An axis left unset adds nothing to the gravity; alignments not named below fill that
			// axis.
			int g = 0;
			if (ti.halign != null)
				switch (ti.halign) {
				case Left: g |= Gravity.LEFT; break;
				case Center: g |= Gravity.CENTER_HORIZONTAL; break;
				case Right: g |= Gravity.RIGHT; break;
				default: g |= Gravity.FILL_HORIZONTAL; break;
				}
			if (ti.valign != null)
				switch (ti.valign) {
				case Top: g |= Gravity.TOP; break;
				case Center: g |= Gravity.CENTER_VERTICAL; break;
				case Bottom: g |= Gravity.BOTTOM; break;
				default: g |= Gravity.FILL_VERTICAL; break;
				}
			tv.setGravity(g);
		}
		if (var != null) {
			if (var.text_color != null)
				tv.setTextColor(toColorStateList(var.text_color));
			if (var.hint_color != null)
				tv.setHintTextColor(toColorStateList(var.hint_color));
			if (var.link_color != null)
				tv.setLinkTextColor(toColorStateList(var.link_color));
			if (var.highlight_color != null)
				tv.setHighlightColor(var.highlight_color.value_argb);
			// The shadow strings are radius, dx and dy, in that order, and a shadow colour is
			// required.
			if (ti.shadow != null && ti.shadow.size() >= 3 && var.shadow_color != null)
				tv.setShadowLayer(stringToDimension(ti.shadow.get(0)), stringToDimension(ti.shadow.get(1)),
						stringToDimension(ti.shadow.get(2)), var.shadow_color.value_argb);
		}
		if (ti.minWidth != null)
			tv.setMinWidth(Math.round(stringToDimension(ti.minWidth)));
		if (ti.minHeight != null)
			tv.setMinHeight(Math.round(stringToDimension(ti.minHeight)));
		if (ti.clickable != null)
			tv.setClickable(ti.clickable);
		if (ti.focusable != null)
			tv.setFocusable(ti.focusable);
		// A background name the theme lacks gives null, which removes the view's background.
		if (ti.background != null)
			tv.setBackgroundDrawable(getDrawable(ti.background, flags));
		// Setting either side replaces all four compound drawables; a missing name leaves that
		// side empty.
		if (ti.drawableLeft != null || ti.drawableRight != null)
			tv.setCompoundDrawablesWithIntrinsicBounds(getDrawable(ti.drawableLeft, flags), null, getDrawable(ti.drawableRight, flags), null);
	}
}
