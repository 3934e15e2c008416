/*
 * Builds lookup tables over a theme's colors, drawables, views and texts, and answers queries by
 * resource id or by name plus a set of state flags. initialize() clears every table and indexes
 * this theme's own content. append() then merges another theme into the same tables, with its
 * variants placed ahead of earlier ones. In append mode, icon images that point at files are kept
 * only if the entry exists in the zip passed for that call. An identity set shared by the process
 * methods makes sure each element is handled once per pass, even when several state lists or
 * layers refer to it.
 */
package net.lanlelin.ui.theme.android;

import android.content.res.Resources;
import android.util.SparseArray;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.DrawableInfo;
import net.lanlelin.ui.theme.model.IDrawable;
import net.lanlelin.ui.theme.model.IView;
import net.lanlelin.ui.theme.model.IconImage;
import net.lanlelin.ui.theme.model.IconInfo;
import net.lanlelin.ui.theme.model.LayerListInfo;
import net.lanlelin.ui.theme.model.ResourcesInfo;
import net.lanlelin.ui.theme.model.StateListInfo;
import net.lanlelin.ui.theme.model.TextInfo;

public class ProxyThemeInfo extends ResourcesInfo
{
	private final Map<String, ColorInfo> name_to_color_map = new HashMap<String, ColorInfo>(); //color name -> ColorInfo
	/**
	 * Per name, variants are ordered so that the most recently processed drawable's variants come
	 * first; lookups take the first match, so later themes win.
	 */
	private final Map<String, List<IDrawable.Variant>> name_to_ivar_map = new HashMap<String, List<IDrawable.Variant>>();
	private final SparseArray<IDrawable.Variant> res_to_ivar_map = new SparseArray<IDrawable.Variant>(); //resource_id  -> IDrawable.Variant
	private final SparseArray<IconInfo> res_to_icon_map = new SparseArray<IconInfo>(); //resource_id  -> IconInfo
	private final Map<String, List<IView.Variant>> name_to_widget_map = new HashMap<String, List<IView.Variant>>();
	private final Map<String, TextInfo.Translation> name_to_transl_map = new HashMap<String, TextInfo.Translation>(); //text name -> Translation
	/**
	 * Identity set (key maps to itself) of elements already handled in the current pass; it is
	 * cleared before and after each pass so it holds no references between calls.
	 */
	private final IdentityHashMap<Object, Object> processed_elements_map = new IdentityHashMap<Object, Object>();
	
	/**
	 * Non-null only while append() runs, so icon files are checked against the bundle being
	 * merged.
	 */
	private ZipFile bundle;

	/**
	 * An incoming color with a name already in the table overwrites the value fields of the stored
	 * object instead of replacing it, so references to that object already handed out see the new
	 * color. Unnamed colors get their flags sorted but are not indexed.
	 */
	public void defineColors(Collection<ColorInfo> colors) {
		for (ColorInfo color : colors) {
			if (color.states != null) {
				for (ColorInfo.StateInfo si : color.states) {
					si.flags = sortFlags(si.flags);
				}
				if (color.states.size() == 0) 
					color.states = null;
			}
			if (color.name != null && color.name.length() != 0)
			{
				if (name_to_color_map.containsKey(color.name))
				{
					ColorInfo ci = name_to_color_map.get(color.name);
					ci.value = color.value;
					ci.value_argb = color.value_argb;
				}
				else
					name_to_color_map.put(color.name, color);
			}
		}
		
	}
		
	/**
	 * Returns false on the first call for an object and true on every later call in the same pass,
	 * comparing by reference, not equals().
	 */
	private boolean checkAlreadyProcessed(Object element) {
		boolean already;
		if (processed_elements_map.containsKey(element))
			already = true;
		else {
			processed_elements_map.put(element, element);
			already = false;
		}
		return already;
	}
	
	private void processVariant(IDrawable.Variant dvar, IDrawable parent, Resources res, String package_name) {
		dvar.parent = parent;
		dvar.flags = sortFlags(dvar.flags);
		String name = parent.name;
		if(dvar.rname != null && dvar.rname.length() > 0) {
			dvar.rname = dvar.rname.intern();
			// Reference comparison works here because rname was just interned and string literals
			// are interned too.
			if (dvar.rname != "none") {
				dvar.resid = res.getIdentifier(dvar.rname, "drawable", package_name);
				// A zero id means the name was not found in the package, so nothing is registered;
				// a later variant with the same id replaces an earlier one.
				if(dvar.resid != 0)
					res_to_ivar_map.put(dvar.resid, dvar);
			}
		}
		if (name != null && name.length() > 0) {
			List<IDrawable.Variant> lst = name_to_ivar_map.get(name);
			if (lst == null) {
				lst = new ArrayList<IDrawable.Variant>();
				name_to_ivar_map.put(name, lst);
			}
			int idx;
			// Finds the end of the leading run of variants from this same parent. Example: list
			// [A1, A2], adding B1 gives idx 0 and [B1, A1, A2]; adding B2 stops at A1, giving [B1,
			// B2, A1, A2], so each drawable keeps its own order and the newest drawable comes
			// first.
			for (idx = 0; idx < lst.size(); ++idx) {
				if (lst.get(idx).parent != parent) {
					break;
				}
			}
			lst.add(idx, dvar);
		}
	}
	
	private void processVariant(IView.Variant var, IView parent, Resources res, String package_name) {
		var.parent = parent;
		var.flags = sortFlags(var.flags);
		String name = parent.name;
		if (name != null && name.length() > 0) {
			List<IView.Variant> lst = name_to_widget_map.get(name);
			if (lst == null) {
				lst = new ArrayList<IView.Variant>();
				name_to_widget_map.put(name, lst);
			}
			int idx;
			for (idx = 0; idx < lst.size(); ++idx) {
				if (lst.get(idx).parent != parent) {
					break;
				}
			}
			lst.add(idx, var);
		}
	}
	
	/**
	 * Returns true if the drawable was already handled in this pass. Nested drawables in state
	 * lists and layer lists are processed recursively through this method, and the identity check
	 * also keeps shared children from being processed twice.
	 */
	private boolean processIDrawable(IDrawable drawable, Resources res, String package_name, boolean append) {
		boolean result;
		
		if (checkAlreadyProcessed(drawable))
			result = true;
		else {
			if (drawable.name != null)
				drawable.name = drawable.name.intern();
			
			for (IDrawable.Variant var : drawable.getVariants()) {
				processVariant(var, drawable, res, package_name);
			}
			
			if (drawable instanceof IconInfo) {
				IconInfo ii = (IconInfo)drawable;
				for (IconImage img : ii.images)
				{
					img.parent_icon = ii;
					// For the base theme, file references are dropped and images are indexed by
					// resource id only.
					if (!append) {
						img.file = null;
						if (img.rname != null && img.rname.length() > 0) {
							img.resid = res.getIdentifier(img.rname, "drawable", package_name);
						}
						if(img.resid != 0)
							res_to_icon_map.put(img.resid, ii);
						
					} else { //Addon Icons Mixing
						IconInfo my_icon = null;
						// Finds this theme's own icon with the same name, where the addon's image
						// may be merged.
						for (IDrawable dr : drawables) {
							if (dr instanceof IconInfo) {
								IconInfo mi = (IconInfo)dr;
								if (mi.name != null && mi.name.length() > 0) {
									if (mi.name.equals(ii.name)) {
										my_icon = mi;
										break;
									}
								}
							}
						}
						if (img.file != null) {
							boolean accept_file = false;
							if (bundle != null) {
								// A file is kept only if it names an existing entry in the bundle
								// passed to append().
								if (img.file.length() != 0 && bundle.getEntry(img.file) != null) {
									accept_file = true;
								}
							}
							
							if (accept_file) {
								if (my_icon != null && my_icon.images != null) {
									int idx;
									// Inserts the addon image after the leading images that have
									// files, ahead of the first image without one.
									for (idx = 0; idx < my_icon.images.size(); ++idx) {
										if (my_icon.images.get(idx).file == null) {
											break;
										}
									}
									my_icon.images.add(idx, img);
								}
							} else {
								img.file = null;
							}
						}
					}
				}
			} else if (drawable instanceof StateListInfo) {
				StateListInfo sl = (StateListInfo)drawable;
				for (StateListInfo.Variant var : sl.variants) {
					for (StateListInfo.StateInfo st : var.states) {
						st.flags = sortFlags(st.flags);
						if (st.drawable != null) {
							processIDrawable(st.drawable, res, package_name, append);
						}
					}
				}
			}
			else if (drawable instanceof LayerListInfo) {
				LayerListInfo ll = (LayerListInfo)drawable;
				for (LayerListInfo.LayerInfo layer : ll.layers)
				{
					if (layer.drawable != null) {
						processIDrawable(layer.drawable, res, package_name, append);
					}
					if (layer.offsets != null)
					{
						// Only the first four offsets are normalized; if any one is rejected
						// (null), the whole offsets list is dropped.
						for (int i = 0; i < 4 && i < layer.offsets.size(); ++i)
						{
							String offs = layer.offsets.get(i);
							offs = checkDimension(offs, false);
							if (offs == null) {
								layer.offsets = null;
								break;
							} else
								layer.offsets.set(i, offs);
						}
					}
				}
			}
			else if (drawable instanceof DrawableInfo) {
				DrawableInfo dr = (DrawableInfo)drawable;
				dr.shape_width = checkDimension(dr.shape_width, false);
				dr.shape_height = checkDimension(dr.shape_height, false);
				for (DrawableInfo.Variant var : dr.variants)
				{
					var.stroke_width = checkDimension(var.stroke_width, false);
				}
			}
			if (drawable.shadow != null) { 
				// Same rule as for layer offsets: one rejected dimension discards the whole shadow
				// list.
				for (int i = 0; i < drawable.shadow.size(); ++i)
				{
					String dim = drawable.shadow.get(i);
					dim = checkDimension(dim, false);
					if (dim == null) {
						drawable.shadow = null;
						break;
					} else
						drawable.shadow.set(i, dim);
				}
			}
			
			result = false;
		}
		
		return result;
	}
	
	
	private boolean processIView(IView view, Resources res, String package_name, boolean append) {
		boolean result;
		
		if (checkAlreadyProcessed(view))
			result = true;
		else {
			
			if (view.name != null)
				view.name = view.name.intern();
			
			for (IView.Variant var : view.getVariants()) {
				processVariant(var, view, res, package_name);
			}
			
			result = false;
		}
		
		
		return result;
	}
	
	private void processTexts(ArrayList<TextInfo> texts, Resources res)
	{
		// Default language is taken from the app property, then from the device locale, and falls
		// back to "en"; it is interned because translations are matched with ==.
		String default_lang = GlobalUtils.getAppPropertyValue("app.gui.language");
		if (default_lang == null || default_lang.length() == 0)
			default_lang = res.getConfiguration().locale.getLanguage();
		if ((default_lang == null || default_lang.length() == 0))
			default_lang = "en";
		else
			default_lang = default_lang.intern();
				
		for (TextInfo txt : texts) {
			if (!checkAlreadyProcessed(txt)) {
				if (txt.name != null) {
					txt.name = txt.name.intern();
					// The first translation seen for a name is stored, and a later one replaces it
					// only if its language is the default. Example: with default "de", the
					// translations [en, de, fr] leave de; with [en, fr] they leave en. This also
					// applies across append(), so an addon can override a text only in the default
					// language.
					for (TextInfo.Translation tr : txt.translations) {
						if (!name_to_transl_map.containsKey(txt.name)) {
							name_to_transl_map.put(txt.name, tr);
						}
						else if (tr.lang == default_lang) {
							name_to_transl_map.put(txt.name, tr);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Must run before append(); it resets every table, so calling it again discards any appended
	 * themes.
	 */
	void initialize(Resources res, String package_name)
	{
		name_to_color_map.clear();
		name_to_ivar_map.clear();
		res_to_ivar_map.clear();
		res_to_icon_map.clear();
		name_to_widget_map.clear();
		name_to_transl_map.clear();
		processed_elements_map.clear();
		defineColors(this.colors);

		for (IDrawable drawable : this.drawables) {
			processIDrawable(drawable, res, package_name, false);
		}
		for (IView view : this.views) {
			processIView(view, res, package_name, false);
		}
		processTexts(this.texts, res);
		processed_elements_map.clear();
	}
	
	/**
	 * Colors, drawables, views and texts of the given theme are merged in the same order that
	 * initialize() uses.
	 */
	void append(final ProxyThemeInfo theme, final ZipFile bundle, Resources res, String package_name) {

		processed_elements_map.clear();
		this.bundle = bundle;
		
		defineColors(theme.colors);
		
		for (IDrawable drawable : theme.drawables) {
			processIDrawable(drawable, res, package_name, true);
		}
		for (IView view : theme.views) {
			processIView(view, res, package_name, true);
		}
		
		processTexts(theme.texts, res);

		processed_elements_map.clear();
		this.bundle = null;
	}
	
	public IconInfo getIconForId(int id) {
		IconInfo icon = res_to_icon_map.get(id); 
		return icon;
	}

	/**
	 * Ids map to one registered variant. If flags are given, that variant's parent is searched for
	 * a variant matching them exactly, falling back to the registered variant if none matches. A
	 * null flags array skips the search.
	 */
	public IDrawable.Variant getVariantForId(int id, String[] arr_flags) {
		IDrawable.Variant dvar = res_to_ivar_map.get(id);
		if (dvar != null && arr_flags != null)
		{
			List<String> req_flags = Arrays.asList(arr_flags);
			
			for (IDrawable.Variant variant : dvar.getParent().getVariants()) {
				if (compareFlags0(variant.flags, req_flags)) {
					return variant;
				}
			}
		}
		return dvar;
	}
	
	/**
	 * Example: "(land)" is ignorable, but "()" is not, because its length is only 2.
	 */
	private boolean ignorableFlag(String variant_flag) {
		return variant_flag.length() > 2 && 
			variant_flag.charAt(0) == '(' && variant_flag.charAt(variant_flag.length()-1) == ')';
	}
	
	/**
	 * True when every non-ignorable variant flag is requested and every requested flag appears
	 * literally in the variant. Example: variant ["pressed", "(land)"] matches request ["pressed"]
	 * and ["pressed", "(land)"], but not ["pressed", "land"].
	 */
	private boolean compareFlags0(final List<String> var_flags, final List<String> req_flags)
	{
		boolean result = false;
		
		for (String vf : var_flags) {
			if (ignorableFlag(vf) == false) {
				boolean found = false;
				for (String rf : req_flags) {
					if (vf.equals(rf)) {
						found = true;
						break;
					}
				}
				if (!found)		return result;
			}
		}
		
		for (String rf : req_flags) {
			boolean found = false;
			for (String vf : var_flags) {
				if (vf.equals(rf)) {
					found = true;
					break;
				}
			}
			if (!found)		return result;
		}
		
		result = true;
		
		return result;
	}

	// true when the variant has no flags other than ignorable ones
	private boolean compareFlags1(final List<String> var_flags, final List<String> req_flags)
	{
		boolean result = true;
		
		for (String vf : var_flags) {
			if (ignorableFlag(vf) == false) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first variant whose flags match exactly, otherwise the first variant with no
	 * required flags, otherwise null. A null flags array counts as requesting no flags.
	 */
	public IDrawable.Variant getVariantForName(String name, String[] arr_flags) {
		IDrawable.Variant dvar = null;
		List<IDrawable.Variant> lst = name_to_ivar_map.get(name);
		if (lst != null && lst.size() != 0) {
			List<String> req_flags;
			if (arr_flags == null) {
				req_flags = Collections.emptyList();
			} else {
				req_flags = Arrays.asList(arr_flags);
			}
			for (IDrawable.Variant variant : lst) {
				if (compareFlags0(variant.flags, req_flags)) {
					dvar = variant;
					break;
				}
			}
			
			if (dvar == null) {
				for (IDrawable.Variant variant : lst) {
					if (compareFlags1(variant.flags, req_flags)) {
						dvar = variant;
						break;
					}
				}
			}
			
		}
		return dvar;
	}

	/**
	 * Same two-step selection as getVariantForName, applied to the view variants indexed by
	 * processVariant.
	 */
	public IView.Variant getViewVariantForName(String name, String[] arr_flags) {
		IView.Variant dvar = null;
		List<IView.Variant> lst = name_to_widget_map.get(name);
		if (lst != null && lst.size() != 0) {
			List<String> req_flags;
			if (arr_flags == null) {
				req_flags = Collections.emptyList();
			} else {
				req_flags = Arrays.asList(arr_flags);
			}
			for (IView.Variant variant : lst) {
				if (compareFlags0(variant.flags, req_flags)) {
					dvar = variant;
					break;
				}
			}

			if (dvar == null) {
				for (IView.Variant variant : lst) {
					if (compareFlags1(variant.flags, req_flags)) {
						dvar = variant;
						break;
					}
				}
			}

		}
		return dvar;
	}
	
	/**
	 * Returns the translation chosen by processTexts, or null if the name was never defined.
	 */
	public TextInfo.Translation getTranslationForName(String name) {
		TextInfo.Translation trn = name_to_transl_map.get(name);
		return trn;
	}
	
	public ColorInfo getColorForName(String name) {
		return name_to_color_map.get(name);
	}
	
}
