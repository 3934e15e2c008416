/*
 * Defines a fixed palette of bookmark highlight colors. Each entry carries ARGB background and
 * text colors for light and dark themes plus a lowercase name, and stored strings are mapped back
 * to entries.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

public enum BookmarkColor {
    NONE( 0xFFFFFF, 0x242424, 0xFF333333, 0xFFCCCCCC ),
    RED( 0xFFFFDFDF, 0xFF695B5B, 0xFF333333, 0xFFFFDFDF ),
    GREEN( 0xFFD8F4CF, 0xFF546250, 0xFF333333, 0xFFD8F4CF ),
    YELLOW( 0xFFFFF3B2, 0xFF615C40, 0xFF333333, 0xFFFFF3B2 ),
    BLUE( 0xFFD2EBFF, 0xFF53616C, 0xFF333333, 0xFFD2EBFF );

    /**
     * Cached copy of values(), so name and index lookups avoid cloning the array on every call.
     */
    public final static BookmarkColor[] VALUES = values(); 

    private final String jni_name;
    private final int bg_color_lght;
    private final int bg_color_dark;
    private final int fg_color_lght;
    private final int fg_color_dark;

    private BookmarkColor ( int bg_light, int bg_dark, int fg_light, int fg_dark ) {
        // Lowercased with a fixed locale so the name does not change with the device language.
        jni_name = name().toLowerCase(Locale.ENGLISH).intern();
        bg_color_lght = bg_light;
        bg_color_dark = bg_dark;
        fg_color_lght = fg_light;
        fg_color_dark = fg_dark;
    }
    public String native_name() { return jni_name; }
    public int text_color() { return fg_color_lght; }
    public int text_color_dark() { return fg_color_dark; }
    public int background_color() { return bg_color_lght; }
    public int background_color_dark() { return bg_color_dark; }
    
    /**
     * Never returns null: empty, unknown or out-of-range input all map to NONE.
     */
    public static BookmarkColor valueOfString( String name ) {
        if( name == null || name.length() == 0 )
            return NONE;
        for( BookmarkColor a : VALUES ) {
            if( a.name().equalsIgnoreCase( name ) || a.jni_name.equalsIgnoreCase( name ) )
                return a;
        }
        // Falls back to an ordinal, so "2" gives GREEN; "9" overflows the array and the caught
        // exception yields NONE.
        try {
            int idx = Integer.parseInt( name );
            if( idx < 0 )
                return NONE;
            return VALUES[idx];
        }
        catch( Exception ex ) {
            return NONE;
        }
    }
}
