/*
 * Walks a directory tree recursively and registers each file with a .ttf or .otf extension with
 * the font manager. A few Droid file names choose the Sans, Mono or Serif base family; every other
 * file gets Fallback.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.util.Utils;

import java.io.File;

class FontsFromDir {
    private final FontManagerAndroid fmgr;

    FontsFromDir(final FontManagerAndroid fmgr) {
        this.fmgr = fmgr;
    }

    void loadFontDir(final String fname) {
        final File dir = new File(fname);
        final File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which then adds nothing.
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    loadFontDir(f.getAbsolutePath());
                } else {
                    final String fn = f.getAbsolutePath();
                    final String ext = Utils.getFileExtension(fn);
                    if (".ttf".equals(ext) || ".otf".equals(ext)) {
                        FontBaseFamily fbf = FontBaseFamily.Fallback;
                        final String name = f.getName();
                        if (name.equals("DroidSans.ttf") || name.equals("DroidSans-Bold.ttf"))
                            fbf = FontBaseFamily.Sans;
                        else if (name.equals("DroidSansMono.ttf"))
                            fbf = FontBaseFamily.Mono;
                        else if (name.startsWith("DroidSerif"))
                            fbf = FontBaseFamily.Serif;
                        // The path is absolute, so the empty default directory is never joined. A
                        // null language code leaves the language to file detection and name
                        // keywords, and each file starts enabled.
                        fmgr.addFontFile(fbf, fn, null, "", false);
                    }
                }
            }
        }
    }

}
