/*
 * Holds the one application-wide instance, created by instantiate and cleared by destroy, with the
 * Application and its ProxyResources kept in static fields. Construction registers the fifteen
 * NetAppsSizes dimension attributes with ProxyResources against the application theme. It then
 * reads the icon margin and icon size from that theme and derives the cell size from them.
 * instantiate must run before getInstance returns anything other than null, and destroy must be
 * given the same Application.
 */
package net.lanlelin.ui.theme.android;

import android.app.Application;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.cyvevo.books.R;

import net.lanlelin.ui.theme.android.ProxyResources.ThemeValue;
import net.lanlelin.ui.theme.android.ProxyResources.VType;

public class ApplicationDialogManager {
    /**
     * Pixel sizes fixed once in the constructor; CELL_SIZE depends on the other two.
     */
    private final int ICON_MARG, ICON_SIZE, CELL_SIZE;

    private static ApplicationDialogManager instance;
    private static Application application;
    private static ProxyResources resources;
    private static IDialogManager activity_dialog_manager;

    /**
     * Returns null before instantiate has run or after destroy has cleared it.
     */
    public static ApplicationDialogManager getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two threads cannot both pass the null check. A second call throws until
     * destroy runs, and the Application must already return ProxyResources from getResources.
     */
    public static synchronized ApplicationDialogManager instantiate(Application app) {
        if (instance != null)
            throw new IllegalStateException("Already instantiated");
        if (app == null)
            throw new IllegalArgumentException("Bad application");
        if (!(app.getResources() instanceof ProxyResources))
            throw new IllegalStateException("Application does not use ProxyResources class");
        // The statics are set before the constructor runs because the constructor reads both
        // application and resources.
        application = app;
        resources = (ProxyResources) application.getResources();
        instance = new ApplicationDialogManager();
        return instance;
    }

    /**
     * Does nothing when not instantiated. A different Application throws and leaves the current
     * state untouched.
     */
    public static synchronized void destroy(Application app) {
    	if (instance != null && application != null) {
	        if (application != app)
	            throw new IllegalArgumentException("Bad application");
	        instance = null;
	        resources = null;
	        application = null;
    	}
    }

    private ApplicationDialogManager() {
        // Each entry gives a name, the attribute id taken from the NetAppsSizes styleable, the
        // DIMENSION type, and a default written as a dimension string.
        resources.updateThemeValues(application.getTheme(), new ThemeValue[]{
            resources.new ThemeValue("szTS", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTS], VType.DIMENSION, "11sp"),
            resources.new ThemeValue("szTN", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTN], VType.DIMENSION, "14sp"),
            resources.new ThemeValue("szTM", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTM], VType.DIMENSION, "16sp"),
            resources.new ThemeValue("szTL", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szTL], VType.DIMENSION, "19sp"),
            resources.new ThemeValue("szIp", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIp], VType.DIMENSION, "12dp"),
            resources.new ThemeValue("szIc", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIc], VType.DIMENSION, "32dp"),
            resources.new ThemeValue("szIs", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIs], VType.DIMENSION, "48dp"),
            resources.new ThemeValue("szIm", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szIm], VType.DIMENSION, "4dp"),
            resources.new ThemeValue("szC", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_szC], VType.DIMENSION, "28dp"),
            resources.new ThemeValue("sz1", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz1], VType.DIMENSION, "56dp"),
            resources.new ThemeValue("sz2", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz2], VType.DIMENSION, "112dp"),
            resources.new ThemeValue("sz3", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz3], VType.DIMENSION, "168dp"),
            resources.new ThemeValue("sz4", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz4], VType.DIMENSION, "224dp"),
            resources.new ThemeValue("sz5", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz5], VType.DIMENSION, "280dp"),
            resources.new ThemeValue("sz6", R.styleable.NetAppsSizes[R.styleable.NetAppsSizes_sz6], VType.DIMENSION, "336dp"),
        });
        // 25dp converted to pixels and rounded, for example 25 × 2.625 = 65.625, which rounds to
        // 66.
        int SCROLLWIDTH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics()));
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        int STATUSHEIGHT = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        TypedArray ta = application.obtainStyledAttributes(R.styleable.NetAppsSizes);
        // The fallback is truncated by the int cast, for example 4dp at density 2.625 gives 10.5,
        // which becomes 10.
        ICON_MARG = ta.getDimensionPixelSize(R.styleable.NetAppsSizes_szIm, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
        ICON_SIZE = ta.getDimensionPixelSize(R.styleable.NetAppsSizes_szIs, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics));
        // Half the icon size, rounded up, plus the margin. For example, an icon of 126 and a
        // margin of 10 give 63 + 10 = 73, and an icon of 125 also gives 63 + 10 = 73.
        CELL_SIZE = ((ICON_SIZE + 1) / 2) + ICON_MARG;
        // The TypedArray is recycled only after all reads from it are done.
        ta.recycle();
    }
}
