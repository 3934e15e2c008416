package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Handler;

/**
 * Serves as container retrieving and setting global objects like Handler, Context and so on...
 */
public class ApplicationContainer {
    /**
     * Both fields stay null until their setters run; FileUtils.getAppCacheFolder dereferences the
     * context without a null check.
     */
    private static Handler handler;
    private static Context context;

    public static Handler getHandler() {
        return ApplicationContainer.handler;
    }

    public static void setHandler(Handler handler) {
        ApplicationContainer.handler = handler;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ApplicationContainer.context = context;
    }
}
