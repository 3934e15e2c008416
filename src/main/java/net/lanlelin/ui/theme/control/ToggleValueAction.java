/*
 * Action whose command is fixed to "!toggle-value" by the constructor. The empty setActionCommand
 * means a "cmd" read from JSON has no effect. It carries a property name and value under
 * "property-name" and "property-value", plus a widget, each left out of the output when empty.
 */
package net.lanlelin.ui.theme.control;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("toggle")
public class ToggleValueAction extends BaseAction {
    public ToggleValueAction() {
        this.command = "!toggle-value";
    }

    @JsonProperty("property-name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String pname;

    @JsonProperty("property-value")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String pvalue;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String widget;

    @Override
    @JsonSetter("cmd")
    public void setActionCommand(String command) {
    }
}
