package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.JniWrapper;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands for the JniWrapper natives of libpbbookviewer_jni: library, documents, screen managers,
 * properties. The work is done by Engine.
 */
@Implements(JniWrapper.class)
public class ShadowJniWrapper {
	@RealObject private JniWrapper real;

	/**
	 * Robolectric runs this empty body in place of JniWrapper's own static initializer, so
	 * whatever that initializer does never runs under this shadow.
	 */
	@Implementation protected static void __staticInitializer__() {}

	@Implementation protected int initReaderLib0(int lib_ptr, String profile_dir, String[] res_dirs) {
		Engine e = Engine.init(real, profile_dir);
		if (res_dirs != null)
			e.res_dirs = res_dirs;
		return e.lib_ptr;
	}

	@Implementation protected void closeReaderLib0(int lib_ptr) {
		Engine e = Engine.get();
		if (e != null && e.doc != null)
			e.closeDocument();
	}

	@Implementation protected String[] lastBooks0(int lib_ptr) {
		return Engine.get().lastBooks();
	}

	@Implementation protected int openDocument0(int lib_ptr, String path, String db_socket_path) {
		return path == null ? 0 : Engine.get().openDocument(path, db_socket_path);
	}

	@Implementation protected boolean closeDocument0(int lib_ptr) {
		return Engine.get().closeDocument();
	}

	@Implementation protected boolean updateBookOpenTime0(int lib_ptr) {
		return Engine.get().updateLibrary() != 0;
	}

	@Implementation protected int openTTS0(int lib_ptr, int smgr_ptr) {
		return Speech.open(smgr_ptr);
	}

	@Implementation protected void initScreens0(int lib_ptr, int disp_id, int dpi, int tile_size, int color_depth, boolean is_opengl) {
		Engine.get().screens_cfg.put(disp_id, new int[] { dpi, tile_size });
	}

	@Implementation protected int openScrManager0(int lib_ptr, int display_id, int display_mode, int display_scale,
			float scale_page, float font_size, int width, int height, int column_width, String init_location,
			boolean is_primary, boolean is_crop_editor) {
		Engine.Smgr sm = Engine.get().openScrManager(display_id, display_mode, display_scale, scale_page, font_size,
				width, height, init_location, is_primary);
		return sm == null ? 0 : sm.ptr;
	}

	/** The font manager has written the binding into its font list (fonts.json), which Style reads. */
	@Implementation protected void forceFontForLang0(int lib_ptr, String font, String lang) {
		Engine.get().restyle(0);
	}
	@Implementation protected void restyle0(int lib_ptr, int smgr_ptr) {
		Engine.get().restyle(smgr_ptr);
	}
	@Implementation protected void reset0(int lib_ptr) {}
	@Implementation protected void reformat0(int lib_ptr, int smgr_ptr) {}
	@Implementation protected void refresh0(int lib_ptr, int smgr_ptr) {}

	@Implementation protected void process0(int lib_ptr) {
		Engine.get().process();
	}

	@Implementation protected int pollBusyProgress0(int lib_ptr) {
		return 0;
	}

	@Implementation protected void setPropertyValue0(int lib_ptr, String name, String value) {
		Engine.get().setProperty(name, value);
	}

	@Implementation protected int getPropertyType0(int lib_ptr, String name) {
		if (PropertyTree.type(name) != 0)
			return PropertyTree.type(name);
		// any other set property is a string of its group (ReaderProperty TOP_STRING and role bits)
		if (!Engine.get().hasProperty(name))
			return 0;
		int role = name.startsWith("app") ? 0xC0000000 : name.startsWith("prf") ? 0x80000000 : name.startsWith("lib") ? 0x40000000 : 0;
		return role | 6;
	}

	@Implementation protected void resetPropertyValue0(int lib_ptr, String name) {
		Engine.get().setProperty(name, null);
	}

	@Implementation protected String getPropertyValue0(int lib_ptr, String name) {
		return Engine.get().getProperty(name);
	}

	@Implementation protected String[] listSubProperties0(int lib_ptr, String prefix, boolean all) {
		List<String> names = Engine.get().listProperties(prefix, all);
		return names.toArray(new String[names.size()]);
	}

	@Implementation protected String describeProperty0(int lib_ptr, String name) {
		String d = PropertyTree.describe(name);
		return d == null ? "{}" : d;
	}

	@Implementation protected void saveSettings0(int lib_ptr, int role) {
		Engine.get().saveSettings(role);
	}
}
