/*
 * Action whose command is fixed to "!show-dialog" by the constructor. The empty setActionCommand
 * means a "cmd" read from JSON has no effect. widget and dialog are left out of the output when
 * empty.
 */
package net.lanlelin.ui.theme.control;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("show")
public class ShowDialogAction extends BaseAction {
    public ShowDialogAction() {
        this.command = "!show-dialog";
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String widget;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String dialog;

    @Override
    @JsonSetter("cmd")
    public void setActionCommand(String command) {
    }
}
