/*
 * Textview widget of JSON type "textview". Its five colors live in each Variant. Style, typeface,
 * size, alignment, side drawables, minimum sizes, clickable, focusable and shadow apply to the
 * whole widget. Fields left null are omitted when the object is written.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * Object corresponding to object description in JSON ui-theme file
 */
@JsonTypeInfo( include= JsonTypeInfo.As.PROPERTY, use= JsonTypeInfo.Id.NAME )
@JsonTypeName( "textview" )
public class TextviewInfo extends IView {
    public static class Variant extends IView.Variant {
        @JsonIgnore
        public TextviewInfo getParent() { return (TextviewInfo)parent; }
        /**
         * Each color is left out of the output when null; getParent casts the inherited parent
         * back to TextviewInfo.
         */
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public ColorInfo hint_color;
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public ColorInfo link_color;
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public ColorInfo shadow_color;
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public ColorInfo text_color;
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public ColorInfo highlight_color;
    }

    @Override
    public List<? extends Variant> getVariants() { return variants; }

    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public List<Variant> variants = new ArrayList<>();

    @JsonInclude( JsonInclude.Include.NON_NULL )
    public TextStyle style;
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public TextTypeface typeface;
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public String size;
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public HorzAlign halign;
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public VertAlign valign;
    /**
     * NON_EMPTY omits both null and "" values.
     */
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public String drawableLeft, drawableRight;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public String minWidth;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public String minHeight;
    /**
     * Boxed so that null means unset and is left out of the JSON, while an explicit false is still
     * written.
     */
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public Boolean clickable;
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public Boolean focusable;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public List<String> shadow;
}
