/*
 * Builds the library fabric for an activity. The constructor stores the activity, preferences and
 * UI handler, picks the display type and creates the matching fabric, which callers then read
 * through the getters. The type is fixed to SIMPLE_ANDROID, so a SimpleAndroidLibraryFabric is
 * created during construction.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;

import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.TypeDisplay;

public class FabricBuilder {
    private UiHandler mUiHandler;
    private Activity mActivity;
    private LibraryAbstractFabric mLibraryViewAbstractFabric;
    private Preferences mPreferences;
    private TypeDisplay mTypeDisplay;


    public FabricBuilder(Activity activity, Preferences preferences, UiHandler uiHandler) {
        mActivity = activity;
        mPreferences = preferences;
        mUiHandler = uiHandler;

        checkFabric();
    }

    private void checkFabric() {
        // only SimpleAndroidLibraryFabric is used
        mTypeDisplay = TypeDisplay.SIMPLE_ANDROID;
        switch (mTypeDisplay) {
            case SIMPLE_ANDROID:
                // Creating the fabric registers it with the UI handler from its base constructor,
                // so this line also wires the fabric into the UI.
                mLibraryViewAbstractFabric = new SimpleAndroidLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());
                break;
            case UNKNOWN:
                calculateAndSaveTypeDisplay();
                break;
            default:
                throw new RuntimeException("add new type display handler");
        }
    }

    /**
     * Handles an unknown type: creates the simple fabric and saves SIMPLE_ANDROID to preferences.
     */
    private void calculateAndSaveTypeDisplay() {
        TypeDisplay currentTypeDisplay = TypeDisplay.SIMPLE_ANDROID;

        mLibraryViewAbstractFabric = new SimpleAndroidLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());

        mPreferences.setTypeDisplay(currentTypeDisplay);
    }

    public TypeDisplay getTypeDisplay() {
        return mTypeDisplay;
    }

    public LibraryAbstractFabric getLibraryViewAbstractFabric() {
        return mLibraryViewAbstractFabric;
    }

}
