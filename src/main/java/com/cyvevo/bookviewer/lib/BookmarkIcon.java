/*
 * Represents bookmark icons either as a packaged drawable resource or as a run of Unicode
 * characters drawn into a bitmap, keeping one shared instance per lowercase name in a static
 * registry. Character icons get names starting with "char:" and built from their code points;
 * makeFromName first checks the registry and otherwise parses such a name as hex code points for
 * makeFromChars. makeDrawable turns an icon into a Drawable at a given pixel size and color, and
 * IconGroup collects icons into pickable sets.
 */
package com.cyvevo.bookviewer.lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyvevo.bookviewer.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookmarkIcon {
    private final String name;
    private final String icon_chars;
    private final int res_icon_id;

    /**
     * Registers itself during construction, which needs VALUES to be initialized already; static
     * fields run in textual order, so VALUES must stay declared above the constants.
     */
    private BookmarkIcon( String name, int res_icon_id ) {
        this.name = name.toLowerCase(Locale.ENGLISH).intern();
        icon_chars = "";
        this.res_icon_id = res_icon_id;
        VALUES.put( this.name, this );
    }

    /**
     * Builds the name from the characters only and does not register; makeFromChars decides
     * whether this instance is kept.
     */
    private BookmarkIcon( String icon_chars ) {
        StringBuilder str_name = new StringBuilder();
        for( int i = 0, len = icon_chars.length(); i < len; ) {
            // strip or escape invisible characters 
            int c = icon_chars.codePointAt( i );
            // ISO control characters add nothing to the name, so a string made only of them yields
            // an empty name.
            if( !Character.isISOControl( c ) ) {
                if( str_name.length() == 0 )
                    str_name.append( "char:" );
                else
                    str_name.append( "_" );
                if( c < 0xD800 )
                    str_name.append( String.format(Locale.ENGLISH, "", (int)c) );
                else
                    str_name.append( String.format(Locale.ENGLISH, "", (int)c) );
            }
            // Advances by one or two chars so a surrogate pair is read as a single code point.
            i += Character.charCount( c );
        }
        name = str_name.toString().toLowerCase(Locale.ENGLISH).intern();
        this.icon_chars = icon_chars;
        res_icon_id = 0;
    }

    /**
     * Returns the already registered instance when one with the same name exists, so equal icons
     * share one object; any failure gives NONE.
     */
    public static BookmarkIcon makeFromChars( String icon_chars ) {
        try {
            if( icon_chars == null || icon_chars.length() == 0 )
                return NONE;
            BookmarkIcon res = new BookmarkIcon( icon_chars );
            if( res.name().length() == 0 )
                res = NONE;
            else {                 
                BookmarkIcon old_ref = VALUES.get( res.name );
                if( old_ref == null )
                    VALUES.put( res.name, res );
                else
                    return old_ref;
            }
            return res;
        }
        catch( Exception e ) {
            return NONE;
        }
    }

    public static BookmarkIcon makeFromName( String name ) {
        try {
            if( name == null || name.length() == 0 )
                return NONE;
            // Exact, case-sensitive lookup first; registered names are stored lowercase.
            BookmarkIcon val = VALUES.get( name );
            if( val != null )
                return val;

            if( !name.startsWith( "char:" ) )
                return NONE;
            // Each underscore-separated part is parsed as hex; a part that is not hex throws and
            // the catch returns NONE.
            String[] arr = name.substring( 5 ).split( "_" );
            if( arr.length == 0 )
                return NONE;
            StringBuilder codes = new StringBuilder();
            for( String code : arr ) {
                int c = Integer.parseInt( code, 16 );
                // Control code points are skipped, matching the constructor's filtering.
                if( !Character.isISOControl( c ) )
                    codes.appendCodePoint( c );
            }
            if( codes.length() == 0 )
                return NONE;
            else
                return makeFromChars( codes.toString() );
        }
        catch( Exception e ) {
            return NONE;
        }
    }

    public String name() { return name; }

    public static BookmarkIcon valueOfString( String text ) {
        return makeFromName( text );
    }

    /**
     * Loaded from the app assets on the first character render and then shared by all icons.
     */
    private static Typeface typeface;
    /**
     * Returns null for NONE or when there is neither a resource nor characters; a resource
     * drawable takes precedence over drawing the characters.
     */
    public Drawable makeDrawable( Resources on_res, int dpi_size, int color ) {
        if( this == NONE )
            return null;
        if( res_icon_id != 0 ) {
            Drawable drw = on_res.getDrawable( res_icon_id );
            if( drw != null )
                return drw;
        }
        if( icon_chars == null || icon_chars.length() == 0 )
            return null;
        Bitmap bm = Bitmap.createBitmap( dpi_size, dpi_size,
                Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bm );
        canvas.drawARGB( 0, 0, 0, 0 );
        if( typeface == null ) {
            typeface = Typeface.createFromAsset( on_res.getAssets(), "Symbola.ttf" );
        }
        float[] hsv = new float[3]; 
        Color.colorToHSV( color, hsv );
        // Shifts brightness by 0.3 toward the other half to get a contrasting shadow and outline:
        // value 0.2 becomes 0.5, value 0.9 becomes 0.6.
        if( hsv[2] < 0.5f )
            hsv[2] += 0.3f;
        else
            hsv[2] -= 0.3f;
        int shadow_color = Color.HSVToColor( hsv );
        Paint paint = new Paint();
        paint.setTypeface( typeface );
        paint.setColor( color );
        paint.setAlpha( 255 );
        // Glyphs take 80% of the square, leaving room for the shadow's 5% offset and 10% blur.
        paint.setTextSize( dpi_size * 0.8f );
        paint.setStyle( Paint.Style.FILL );
        paint.setShadowLayer( dpi_size * 0.1f, dpi_size * 0.05f, dpi_size * 0.05f, shadow_color );
        float ascent = paint.ascent();
        float descent = paint.descent();

        RectF bounds = new RectF(0, 0, dpi_size, dpi_size );
        bounds.right = paint.measureText( icon_chars, 0, icon_chars.length() );
        bounds.bottom = descent - ascent;

        // Centers the text box in the square: for size 48 and a measured width of 30, left becomes
        // 9.
        bounds.left += ( dpi_size - bounds.right ) * 0.5f;
        bounds.top += ( dpi_size - bounds.bottom ) * 0.5f;

        // Ascent is negative, so top minus ascent sets the baseline such that the glyph's top
        // lands at bounds.top.
        canvas.drawText( icon_chars, bounds.left, bounds.top - ascent, paint );
        // A second pass draws a 1-pixel outline in the shadow color, without shadow, over the
        // filled text.
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 1 );
        paint.setColor( shadow_color );
        paint.clearShadowLayer();
        canvas.drawText( icon_chars, bounds.left, bounds.top - ascent, paint );
        return new BitmapDrawable( null, bm );
    }

    /**
     * Equality uses the name only, consistent with the registry keying instances by name.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( !( o instanceof BookmarkIcon ) )
            return false;
        BookmarkIcon other = ( BookmarkIcon ) o;
        if( !name.equals( other.name ) )
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** Group of icons for graphic artistic representation and editing. */ 
    static public class IconGroup {
        /** icon for representing the group. */ 
        public final BookmarkIcon icon;
        /** Icons belonging to the group. */ 
        public final String[] icons;

        IconGroup( String icon, String ... icons  ) {
            this.icon = BookmarkIcon.makeFromChars( icon );
            this.icons = icons;
        }

        /**
         * icon_ranges is read as start/end pairs with an exclusive end, so {'a','d'} yields a, b,
         * c; an odd count throws when the last end is read.
         */
        IconGroup( String icon, char ... icon_ranges  ) {
            this.icon = BookmarkIcon.makeFromChars( icon );
            ArrayList<String> icon_set = new ArrayList<String>();
            for( int idx = 0; idx < icon_ranges.length; idx += 2 )
                for( char code = icon_ranges[idx]; code < icon_ranges[idx + 1]; code++ )
                    icon_set.add( String.valueOf( code ) );
            icons = icon_set.toArray( new String[icon_set.size()] );
        }
    }

    static private final Map<String, BookmarkIcon> VALUES = new ConcurrentHashMap<String, BookmarkIcon>();
    static public final BookmarkIcon NONE = new BookmarkIcon( "none", 0 );
    static public final BookmarkIcon REMARK = new BookmarkIcon( "remark", R.drawable.icon_misc_remark );
    static public final BookmarkIcon SCREENSHOT = new BookmarkIcon( "screenshot", R.drawable.icon_misc_screenshot );
    static public final BookmarkIcon BOOKMARK = new BookmarkIcon( "bookmark", R.drawable.icon_misc_bookmark );

    static public final IconGroup[] groups = new IconGroup[] {
        new IconGroup( "",  "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" ),
        new IconGroup( "", new char[] {  } ),
        new IconGroup( "", new char[] {   } ),
        new IconGroup( "", new char[] {   } ),
        new IconGroup( "", new char[] {   } ),
        new IconGroup( "", new char[] {   } ),
        new IconGroup( "", new char[] {   } ),
    };
}
