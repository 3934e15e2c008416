/*
 * Hands out process-wide managers: the preferences manager and the book database manager are built
 * lazily, once, with double-checked locking on volatile fields. Network and communication managers
 * come from their own getInstance methods, with the application context passed where needed.
 */
package com.cyvevo.bookland.managers;

import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.util.ApplicationContainer;

public class ManagersFactory {
    
    private static volatile PreferencesManager preferencesManager;
    private static volatile BookRequestDbManager bookRequestDbManager;
    
    public static PreferencesManager getPrefferencesmanager() {
        // The null check is repeated inside the lock so two racing threads build only one
        // instance, and volatile makes other threads see it fully constructed.
        if (preferencesManager == null) {
            synchronized (PreferencesManager.class) {
                if (preferencesManager == null)
                    preferencesManager = new PreferencesManager(ApplicationContainer.getContext());
            }
        }
        return preferencesManager;
    }
    
    public static NetworkManager getNetworkManager() {
        return NetworkManager.getInstance(ApplicationContainer.getContext());
    }
    
    public static CommunicationManager getCommunicationManager() {
        return CommunicationManager.getInstance();
    }
    
    /**
     * The returned manager does no remote work until bind has been called; callers pair each bind
     * with an unbind.
     */
    public static BookRequestDbManager getBookRequestDbManager() {
        if (bookRequestDbManager == null) {
            synchronized (BookRequestDbManager.class) {
                if (bookRequestDbManager == null)
                    bookRequestDbManager = new BookRequestDbManager();
            }
        }
        return bookRequestDbManager;
    }

}
