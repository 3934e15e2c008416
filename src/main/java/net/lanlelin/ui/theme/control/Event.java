package net.lanlelin.ui.theme.control;

/**
 * Wraps an Action together with its processing state.
 */
public class Event {
    public final Action action;

    /**
     * Both flags start false; the action cannot be replaced.
     */
    public boolean cancelled;

    public boolean processed;

    public Event(Action action) {
        this.action = action;
    }
}
