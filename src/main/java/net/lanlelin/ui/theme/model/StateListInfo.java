/*
 * Drawable of JSON type "statelist" whose variants each hold a list of states, every state pairing
 * a drawable with optional flags.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("statelist")
/**
 * Object corresponding to object description in JSON ui-theme file
 */
public class StateListInfo extends IDrawable {
    public static class StateInfo {
        /**
         * Required, and written as an identity reference to the drawable rather than as a nested
         * object.
         */
        @JsonProperty( required = true )
        @JsonIdentityReference
        public IDrawable drawable;
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public List<String> flags;
    }

    public static class Variant extends IDrawable.Variant {
        /**
         * Casts the inherited parent back to StateListInfo and is kept out of the JSON.
         */
        @JsonIgnore
        public StateListInfo getParent() { return (StateListInfo)parent; }
        @JsonInclude( JsonInclude.Include.NON_EMPTY )
        public List<StateInfo> states = new ArrayList<>();
    }

    @Override
    public List<? extends Variant> getVariants() { return variants; }

    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public ArrayList<Variant> variants = new ArrayList<>();
}
