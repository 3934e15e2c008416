/*
 * Sets up global utilities and then application-wide state when the process starts, and passes
 * configuration changes on to the category tree model.
 */
package com.cyvevo.bookland;

import android.content.res.Configuration;

import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.ApplicationInitializer;
import com.cyvevo.books.GlobalUtils;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalUtils.initGlobals(this);
        ApplicationInitializer.initApplication(this.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ModelsFactory.getCategoryTreeModel().onConfigurationChanged(newConfig);
    }

}
