package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.StartPageModel;

/**
 * Sets up the store in its process: the global context and handler, the cover image loader and the
 * listeners that join the models (start page state, content settings and account changes).
 */
public class ApplicationInitializer {

    public static void initApplication(Context context) {
        ApplicationContainer.setContext(context);
        ApplicationContainer.setHandler(new Handler(Looper.getMainLooper()));

        ImageLoaderContainer.init(context);

        StartPageModel startPageModel = ModelsFactory.getStartPageModel();
        ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
        AccountModel accountModel = ModelsFactory.getAccountModel();

        startPageModel.addListener(contentSettingsModel);
        startPageModel.addListener(accountModel);

        contentSettingsModel.addListener(startPageModel);
        contentSettingsModel.addListener(ModelsFactory.getCategoryTreeModel());
        contentSettingsModel.addListener(ModelsFactory.getSearchModel());

        accountModel.addAccountModelListener(startPageModel);
        accountModel.addAccountModelListener(ModelsFactory.getSearchModel());
        accountModel.addAccountModelListener(ModelsFactory.getBooksLoaderModel());
    }
}
