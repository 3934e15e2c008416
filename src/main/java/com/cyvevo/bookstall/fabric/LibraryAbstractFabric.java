/*
 * Base for a library UI variant. It holds the activity, layout inflater, preferences, library
 * state and UI handler that subclasses build their views from, and registers itself with the UI
 * handler on construction. Subclasses must supply the behavior handler, config, start and
 * supported content contexts, and the quit, back-press and view-type handling. The other lifecycle
 * and action hooks do nothing by default, and setSizeAdapter returns false.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

public abstract class LibraryAbstractFabric implements ContentContext.IReineterContentContextChangeListener,
        TypeViewContent.OnTypeViewContentChangeListener{

    protected Activity mActivity;
    protected LayoutInflater mInflater;
    protected Preferences mPreferences;
    protected LibraryState mLibraryState;
    protected UiHandler mUiHandler;
    /**
     * Starts as LIBRARY_DISPLAY; the simple fabric uses it as the key when it saves and forwards
     * view-type changes.
     */
    protected ContentContext mContentContext = ContentContext.LIBRARY_DISPLAY;

    protected LibraryAbstractFabric(Activity activity, Preferences preferences, UiHandler uiHandler, LibraryState libraryState) {

        mActivity = activity;
        mPreferences = preferences;
        mLibraryState = libraryState;
        // Fetched once from the activity and shared with subclasses, which use it to inflate their
        // layouts.
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mUiHandler = uiHandler;
        // Registration runs before the subclass constructor body, so subclass fields are still
        // unset when the UI handler receives this object.
        mUiHandler.setLibraryFabric(this);

    }

    /**
     * Called after construction; the simple fabric uses it to run the first page selection.
     */
    public abstract void endInitialization();

    /**
     * @return {@link BaseEventBehaviorHandler} - for handling event
     */
    public abstract BaseEventBehaviorHandler getBehaviorHandler();

    /**
     * @return {@link Config} - static configs for apps
     */
    public abstract Config getConfig();

    /**
     *
     * @return {@link ContentContext} - the ContentContext shown at start
     */
    public abstract ContentContext getStartedContentContext();

    /**
     *
     * @return {@link ContentContext} - all supported ContentContext
     */
    public abstract ContentContext[] getContentContextSupport();

    /**
     *
     * @return {@link boolean} - true - if supported otherwise false
     */
    public boolean setSizeAdapter(int size, ContentContext contentContext, boolean waitSelect){
        return false;
    }

    @Override
    public void reinitContentContext(ContentContext contentContext) {
        //nothing to do init
    }

    public void onHandleAction(int what, Bundle args) {
        //nothing to do handle
    }

    public void onConfigurationChanged(Configuration newConfig){
        //do nothing
    }

    public abstract void onQuit();

    @Override
    public abstract void onTypeViewContentChange(TypeViewContent typeViewContent);

    public void onPause() {
        //do nothing
    }

    public void onResume() {
        //do nothing
    }

    /**
     * Returns true when the back press was consumed.
     */
    public abstract boolean onBackPressed();

    public void onNewIntent(FragmentManager fm, Intent intent) {
        //do nothing
    }

}
