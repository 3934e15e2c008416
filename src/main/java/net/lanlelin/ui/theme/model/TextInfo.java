/*
 * Named text entry holding per-language translations; each Translation can point back to its
 * TextInfo through parent_text, which JSON ignores.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Object corresponding to object description in JSON ui-theme file
 */
public class TextInfo {
    public static class Translation {
        /**
         * Interns the language code so equal codes share one instance; a null argument throws
         * NullPointerException.
         */
        public void setLang(String s) { lang = s.intern(); }

        @JsonIgnore
        public TextInfo parent_text;

        public String text;
        public String lang;
    }

    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    @JsonProperty( "@name" )
    public String name;

    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public ArrayList<Translation> translations = new ArrayList<>();
}
