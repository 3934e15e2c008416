/*
 * Top-level object of JSON type "theme" carrying a color list and a resources string; the
 * constructor creates the color list so it starts empty rather than null.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;

@JsonPropertyOrder( { "@type", "@name", "name", "resources", "colors", "widgets", "objects" } )
@JsonTypeInfo( include= JsonTypeInfo.As.PROPERTY, use= JsonTypeInfo.Id.NAME )
@JsonTypeName( "theme" )
public class ThemeInfo extends ITopObjectCfg {
    public ThemeInfo() {
        colors = new ArrayList<>();
    }

    public ArrayList<ColorInfo> colors;
    @JsonProperty
    public String resources;
}
