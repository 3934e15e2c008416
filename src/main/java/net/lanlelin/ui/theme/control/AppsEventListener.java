package net.lanlelin.ui.theme.control;

/**
 * Receives the events the dialog manager fires up the GUI parent chain.
 */
public interface AppsEventListener {
    void onAppsEvent(Event event);
}
