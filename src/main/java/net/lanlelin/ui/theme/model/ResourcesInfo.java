/*
 * Holds one resources object (JSON type id "resources") with lists of colors, filters, drawables,
 * views and texts. It also has static helpers that normalize the strings those objects carry.
 * checkDimension and isDimensionPositive both use DIMENSION_PATTERN and also accept a '?' prefixed
 * constant, parseColor turns '#' hex into an ARGB int, and sortFlags puts flag lists in a
 * canonical form. Helpers taking throw_errors either throw IllegalArgumentException or return a
 * quiet fallback.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonPropertyOrder({ "@type", "@name", "rname", "colors", "filters", "texts", "drawables", "widgets" } )
@JsonTypeInfo( include= JsonTypeInfo.As.PROPERTY, use= JsonTypeInfo.Id.NAME )
@JsonTypeName( "resources" )
public class ResourcesInfo  {
    // Returns the canonical dimension, or null for null, blank or rejected input when not
    // throwing. Examples: " ?sz1 " gives interned "?sz1"; "12 PX" gives "12 px"; "12" or "12em"
    // gives "12.0dp" when not throwing. "1.2.3dp" matches the pattern but fails Float.valueOf, so
    // it gives null or an exception.
    public static String checkDimension(String s, boolean throw_errors) {
        String modified = null;
        if( s != null ) {
            s = s.trim();
            if(s.length() != 0) {
                if (s.charAt(0) == '?') {
                    // it is theme size constant
                    if (themeSizeConstants.contains(s.substring(1)))
                        modified = s.intern();
                    else if (throw_errors)
                        throw new IllegalArgumentException("Unknown dimension " + s);
                } else {
                    Matcher m = DIMENSION_PATTERN.matcher(s);
                    if (m.matches()) {
                        // check the syntax
                        try {
                            float f = Float.valueOf(m.group(1));
                            String c = m.group(3);
                            // A missing unit leaves group 3 null; a unit outside
                            // dimensionConstants after lowercasing counts as unknown.
                            if (c == null || c.length() == 0 || !dimensionConstants.contains(c.toLowerCase(Locale.ENGLISH))) {
                                if( throw_errors )
                                    throw new IllegalArgumentException("Unknown dimension " + s);
                                else
                                    modified = String.valueOf(f) + "dp";
                            } else
                                modified = s.toLowerCase(Locale.ENGLISH);
                        } catch (NumberFormatException e) {
                            if (throw_errors)
                                throw new IllegalArgumentException("Unknown dimension " + s);
                        }
                    } else {
                        if (throw_errors)
                            throw new IllegalArgumentException("Unknown dimension " + s);
                    }
                }
            }
        }
        return modified;
    }

    // True for any '?' string, without checking themeSizeConstants, and for a number of at least 1
    // whatever its unit: "1dp" and "3 foo" pass, "0.5dp" fails. Input is not trimmed, so leading
    // spaces fail the pattern.
    public static boolean isDimensionPositive(String s) {
        boolean result = false;
        if( s != null && s.length() != 0 ) {
            if( s.charAt(0) == '?' )
                result = true;
            else {
                Matcher m = DIMENSION_PATTERN.matcher(s);
                if (m.matches()) {
                    try {
                        float f = Float.valueOf(m.group(1));
                        result = f >= 1;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return result;
    }

    // Returns 0 for null or empty input. "#RRGGBB" gets alpha ff, so "#336699" becomes 0xff336699,
    // a negative int; "#AARRGGBB" keeps its alpha. Other lengths, or a missing '#', throw or
    // return 0. Bad hex rethrows NumberFormatException, a subclass of IllegalArgumentException.
    public static int parseColor(String s, boolean throw_errors) {
        int value = 0;
        if( s != null && s.length() != 0 ) {
            if (s.charAt(0) == '#') {
                try {
                    long v = Long.parseLong(s.substring(1), 16);
                    if( s.length() == 7 )
                        v = v | 0xff000000L;
                    else if( s.length() != 9 ) {
                        if( throw_errors )
                            throw new IllegalArgumentException("Unknown color");
                        return 0;
                    }
                    value = (int)v;
                } catch( NumberFormatException e ) {
                    if( throw_errors )
                        throw e;
                }
            } else {
                if( throw_errors )
                    throw new IllegalArgumentException("Unknown color");
            }
        }
        return value;
    }

    // Interns and sorts in place and returns the same list, so it must be modifiable and hold no
    // nulls; null gives an immutable empty list.
    public static List<String> sortFlags(List<String> s) {
        if( s == null )
            s = Collections.emptyList();
        else {
            for( int i = 0; i < s.size(); i++ )
                s.set(i, s.get(i).intern());
            Collections.sort(s);
        }
        return s;
    }

    public ArrayList<ColorInfo> colors = new ArrayList<>();
    public ArrayList<FilterInfo> filters = new ArrayList<>();
    public ArrayList<IDrawable> drawables = new ArrayList<>();
    public ArrayList<IView> views = new ArrayList<>();
    public ArrayList<TextInfo> texts = new ArrayList<>();

    @JsonProperty("@name")
    public String name;
    /**
     * Res file name
     */
    public String rname;

    // Group 1 is the number with any dotted fraction parts, group 3 the optional letter unit after
    // optional whitespace.
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("^(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)?$");
    private static final Collection<String> dimensionConstants = Arrays.asList( "px", "dip", "dp", "sp", "pt", "in", "mm" );
    private static final Collection<String> themeSizeConstants = Arrays.asList( "szTS", "szTN", "szTM", "szTL", "szIp", "szIc", "szIs", "szIm", "szC", "sz1", "sz2", "sz3", "sz4", "sz5", "sz6" );
}
