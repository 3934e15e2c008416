/*
 * Snapshot of the start-page load: one of three int states, the loaded page and any load error.
 * Fields are package-visible so StartPageModel can update them; copy is shallow and shares the
 * StartPage object.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.models.StartPage;

public class StartPageState {
    public static final int NOT_LOADED = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;

    public static interface StartPageStateListener {
        void onStateChanged(StartPageState state);
    }
    
    int state = NOT_LOADED;
    Exception exception;
    StartPage startPage;

    public int getState() {
        return state;
    }
    
    public StartPage getStartPage(){
        return startPage;
    }
    
    public Exception getException() {
        return exception;
    }

    public StartPageState copy() {
        StartPageState copy = new StartPageState();
        copy.state = this.state;
        copy.exception = this.exception;
        copy.startPage = startPage;
        return copy;
    }
    
    public boolean isLoadedSuccessfully() {
        // A failed load also ends in LOADED, so the exception must be null as well.
        return exception == null && state == StartPageState.LOADED;
    }
}
