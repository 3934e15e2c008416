/*
 * Hosts the reading screen: a frame layout that owns one BookSurface for rendering, works out the
 * screen rectangles that reader views (primary, crop editor, footnote) are laid out in, and turns
 * touch input from its GestureDetector into navigation, text selection, bookmark, zoom and
 * page-animation actions. Rendering runs on the surface's render thread through checkDrawBook and
 * drawBook. These advance the ReaderViewState kept in two ViewSlots (primary and popup), draw it,
 * then draw the status bar, margin strokes, bookmark icon and busy image on top. Gesture handlers
 * hand work on those view states to the render thread with book_surface.queueEvent. The screen
 * rectangles are filled by setupScreenSize from onSizeChanged, and createReaderView reads them
 * when no explicit size is given.
 */
package com.cyvevo.bookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.DragAreaState;
import com.cyvevo.bookviewer.dialog.EditBookmark;
import com.cyvevo.bookviewer.dialog.EditBookmarkNote;
import com.cyvevo.bookviewer.dialog.MenuDrawerState;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.dialog.StateFragment;
import com.cyvevo.bookviewer.dialog.TOCDrawerState;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.DisplayTask;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrCoords;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;
import com.cyvevo.bookviewer.scr.AbstractScaleTransit;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.BookScaleTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.PageAlignTransit;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.PageScaleTransit;
import com.cyvevo.bookviewer.scr.PageTransitZoom;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollScaleTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives every callback of its own GestureDetector as the GestureListener, so the touch handling
 * at the end of the class shares state (gesture_down, the slots, ReaderContext) with the draw
 * code.
 */
public final class ReaderFrame extends FrameLayout implements GestureListener {
    private static final String TAG = "PBRD FRAME";
    
    static final boolean PROGRESS_IS_DETERM = false;
    static final int PROGRESS_START_INTERVAL = 750;
    static final int PROGRESS_UPDATE_INTERVAL = 400;
    /**
     * Busy hysteresis: a task must reach busy level 2 to start the progress popup, but once it is
     * showing a level of 1 is enough to keep it up (see drawBusyState).
     */
    static final int PROGRESS_START_BUSY_LEVEL = 2;
    static final int PROGRESS_SHOW_BUSY_LEVEL = 1;
    static final int PROGRESS_FRAMES = 6;
    
    public final ReaderActivity ract;
    public final JniWrapper jdev;
    /**
     * Tile edge in pixels handed to jdev.initScreens; 128 when both screen sides are under 1024
     * pixels, otherwise 256.
     */
    public final int TILE_SIZE;
    public BookSurface book_surface;
    final GestureDetector gesture_detector;
    
    /**
     * Shared by all text-selector image views; drawControls resets it once when the windows are
     * created and rebuilds it (translate plus optional mirror) for each handle on every
     * positioning pass.
     */
    private Matrix ctrl_matrix = new Matrix();
    /**
     * One popup per drag control, index-aligned with drag.sctrls; an entry stays null for a
     * control kind with no icon, and the array is null while no drag controls exist.
     */
    private PopupWindow[] ctrl_windows;
    private PopupWindow busy_window;
    
    final ReaderAreas areas;
    /**
     * Scratch rectangles reused by the draw path and processImages, so each frame avoids
     * allocating new ones.
     */
    private final RectF temp_frect = new RectF();
    private final Rect temp_irect = new Rect();
    
    /**
     * The rectangles below are all recomputed by setupScreenSize whenever the frame size changes;
     * getRect picks one of them as the size of a new reader view.
     */
    public final Rect full_scrn_rect = new Rect();
    public final Rect scrl_scrn_rect = new Rect();
    public final Rect note_scrn_rect = new Rect();
    public final Rect crop_scrn_rect = new Rect();
    public final Rect one_scrn_rect = new Rect();
    /**
     * Strip between the two halves of a two-column layout. With a frame width of 1000, zero side
     * margins and MARGIN_MIDDLE 12, w is 494 and the rect spans x 494..506.
     */
    public final Rect bindings_rect_r = new Rect();
    
    /**
     * The four outer margins are zero, so full, scroll and one-screen rects differ only by the
     * translation and status-bar offsets.
     */
    private final int MARGIN_LEFT;
    private final int MARGIN_RIGHT;
    private final int MARGIN_TOP;
    private final int MARGIN_BOTTOM;
    private final int MARGIN_MIDDLE;
    private final int NOTE_MARGIN_LEFT;
    private final int NOTE_MARGIN_RIGHT;
    /**
     * Note margins size the footnote frame's side and bottom views and inset note_scrn_rect.
     */
    private final int NOTE_MARGIN_BOTTOM;
    /**
     * Crop-editor insets; the top one also leaves room for two UI cells above the page.
     */
    private final int CROP_MARGIN_LEFT;
    private final int CROP_MARGIN_RIGHT;
    private final int CROP_MARGIN_TOP;
    private final int CROP_MARGIN_BOTTOM;
    /**
     * Largest distance, in pixels, at which takeLinkAt still reports a link under a tap (5 mm).
     */
    private final int MAX_LINK_DIST;
    public final int TEXT_SELECTOR_WIDTH;
    public final int TEXT_SELECTOR_HEIGHT;
    public final int CROP_SELECTOR_SIZE;
    /**
     * Width of the left, top and bottom edge zones (8 mm) used to recognise edge swipes in
     * onScrollStart.
     */
    private final int SWIPE_BORDER_SIZE;
    /**
     * Computed once from the display height at construction, so it does not follow later size
     * changes of the frame.
     */
    private final int BOTTOM_SWIPE_COORD;
    
    /**
     * Frame origin in screen coordinates, refreshed in setupScreenSize; drawControls adds it to
     * control anchors because the popups are placed with showAtLocation.
     */
    private int LEFT_ON_SCREEN;
    private int TOP_ON_SCREEN;
    
    /**
     * Toggled by the footnote expand button; setFootnoteRect gives the footnote 2/3 of the frame
     * height when true and 1/3 when false.
     */
    private boolean footnote_expanded;
    /**
     * When true, drawBook adds bit 0x20 to the draw flags passed to the view states.
     */
    boolean show_autodetected_culumns;
    
    /**
     * Holds the view state of the primary or crop-editor reader; filled and replaced on the render
     * thread by initPrimaryTransit and the zoom and scale transits.
     */
    private ViewSlot primary_view_slot = ViewSlot.create(null);
    /**
     * Holds the view state of the footnote or picture reader, maintained by initPopupTransit.
     */
    private ViewSlot popup_view_slot = ViewSlot.create(null);
    
    private Paint psbar;
    /**
     * Cached status-bar image; drawBook redraws it only when the progress or any of the three
     * texts changed, otherwise it reuses it.
     */
    private Bitmap bsbar;
    /**
     * Null whenever the status bar is switched off; setupStatusFormat rebuilds it, and the battery
     * receiver writes its battery fields.
     */
    private StatusFormat sbar_format;
    /**
     * Registered at most once while the status bar is on; unregistered in onPause and when the bar
     * is turned off.
     */
    private BroadcastReceiver sbar_receiver;
    
    
    /**
     * Layout metrics of the status bar plus the values last drawn into bsbar, which drawBook
     * compares against to skip redrawing.
     */
    class StatusFormat {
        final int text_size_8pt;
        final int text_size;
        final int pad_text, pad_left, pad_top, pad_right, pad_bottom;
        final int progress_height;
        final int progress_border;
        final int height;
        /**
         * Battery charge scaled to 0..8 by the battery receiver.
         */
        int battery_level;
        final int background;
        final boolean bottom;
        /**
         * Progress last drawn, already rounded down to a multiple of 1/256 by drawBook.
         */
        float progress;
        Typeface ltf, ctf, rtf;
        /**
         * Left, centre and right texts last drawn (page info, book title, clock).
         */
        String ltxt, ctxt, rtxt;
        Drawable battery_icon;
        
        StatusFormat(int tsz8pt,int tsz,int pt,int l,int t,int r,int b,int ph,int pb,int bg,boolean bot) {
            text_size_8pt = tsz8pt;
            text_size = tsz;
            pad_text = pt;
            pad_left = l;
            pad_top = t;
            pad_right = r;
            pad_bottom = b;
            progress_height = ph;
            progress_border = pb;
            // Total bar height in pixels. With text_size 24, pad_text 6, pad_top 6, pad_bottom 4
            // and a 4-pixel progress bar it is 24+6+6+4+4 = 44.
            height = text_size + pad_text + pad_top + pad_bottom + progress_height;
            background = bg;
            bottom = bot;
            ltf = Typeface.DEFAULT; ctf = Typeface.DEFAULT; rtf = Typeface.MONOSPACE;
        }
    }

    /**
     * Converts with the display metrics and truncates toward zero, so 5 mm at 6.3 px/mm gives 31,
     * not 32.
     */
    public int mmToPixels(float millimeters) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, millimeters, getResources().getDisplayMetrics());
    }

    /**
     * Order matters: jdev and TILE_SIZE must be set before setupBookSurface, which calls
     * jdev.initScreens, and CROP_MARGIN_TOP reads ract.dmgr, so ract is assigned first.
     */
    ReaderFrame(Context context) {
        super(context);
        setId(R.id.the_frame);
        ract = (ReaderActivity)context;
        jdev = ReaderContext.getJniWrapper();
        setClipChildren(false);
        setClipToPadding(false);
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
        setAlwaysDrawnWithCacheEnabled(false);
        // The frame draws nothing itself; pages come from the book surface child and other content
        // from further children such as the footnote frame.
        setWillNotDraw(true);
        clearBackgroundDrawable();
        setKeepScreenOn(true);
        
        DisplayMetrics disp_metr = getResources().getDisplayMetrics();
        // For example a 800x1280 display has one side at 1024 or more, so tiles are 256.
        TILE_SIZE = disp_metr.widthPixels < 1024 && disp_metr.heightPixels < 1024 ? 128 : 256;

        this.gesture_detector = new GestureDetector(context, this);
        areas = ReaderAreas.getInstance(context);
        
        // With the cover display the surface gets the cover's fixed size; otherwise 0,0 lets it
        // fill the frame until setupScreenSize recreates it.
        if (ReaderContext.useCoverDisplay)
            setupBookSurface(ReaderContext.coverDisplayWidth, ReaderContext.coverDisplayHeight);
        else
            setupBookSurface(0, 0);

        MARGIN_LEFT = 0;
        MARGIN_RIGHT = 0;
        MARGIN_TOP = 0;
        MARGIN_BOTTOM = 0;
        MARGIN_MIDDLE = mmToPixels(2.0f);
        
        NOTE_MARGIN_LEFT = mmToPixels(1.4f);
        NOTE_MARGIN_RIGHT = mmToPixels(1.4f);
        NOTE_MARGIN_BOTTOM = mmToPixels(1.4f);
        
        CROP_MARGIN_LEFT = mmToPixels(6f);
        CROP_MARGIN_RIGHT = mmToPixels(6f);
        CROP_MARGIN_TOP = mmToPixels(10f) + ract.dmgr.CELL_SIZE*2;
        CROP_MARGIN_BOTTOM = mmToPixels(6f);
        
        MAX_LINK_DIST = mmToPixels(5.0f);
        TEXT_SELECTOR_WIDTH = mmToPixels(10f);
        TEXT_SELECTOR_HEIGHT = mmToPixels(14f);
        CROP_SELECTOR_SIZE = mmToPixels(12f);
        SWIPE_BORDER_SIZE = mmToPixels(8f);
        BOTTOM_SWIPE_COORD = disp_metr.heightPixels - SWIPE_BORDER_SIZE; 
        // Called last because it reads preferences on ract and the JNI property store, and may
        // register the battery/time receiver.
        setupStatusFormat();
    }

    
    /**
     * Builds the status-bar format from preferences, or tears it down and returns null when the
     * bar is off. It is called from the constructor, onResume, setupScreenSize (when the
     * top/bottom placement changed) and drawBook (when the format is missing).
     */
    StatusFormat setupStatusFormat() {
        if (! ract.prf_display_sbar_show) {
            sbar_format = null;
            if (sbar_receiver != null) {
                ract.unregisterReceiver(sbar_receiver);
                sbar_receiver = null;
            }
            return null;
        } 
        // Sizes are kept in eighths of a point: 48 is 6 pt, used if the property cannot be read.
        int fnt_size_8pt = 6*8;
        try {
            float sz = jdev.getPropertyFloat("prf.display.sbar.text_size", 6);
            // Clamps the configured size to 3..18 pt; a value of 25 becomes 18, giving 144
            // eighths.
            if (sz < 3) sz = 3; else if (sz > 3*6) sz = 3*6;
            fnt_size_8pt = (int)(8*sz);
        } catch (Exception e) {
        }
        DisplayMetrics disp_metr = getResources().getDisplayMetrics();
        // Converts points to pixels; 6 pt on a 320 dpi screen is 6/72*320 = 26 pixels.
        int fnt_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, fnt_size_8pt/8f, disp_metr);
        int pr_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, disp_metr);
        int pr_border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, disp_metr);
        // All paddings derive from the font size: with fnt_size 24 the text gap, top pad and
        // bottom pad are 6, 6 and 4, and the side paddings equal the font size.
        StatusFormat sf = new StatusFormat(fnt_size_8pt, fnt_size, fnt_size/4, fnt_size, fnt_size/4, fnt_size, fnt_size/6, pr_height, pr_border, ract.prf_color_background, ract.prf_display_sbar_bottom);
        sbar_format = sf;
        // The receiver is created only once; later calls only replace sbar_format, which the
        // receiver reads on every broadcast, so it always updates the current format.
        if (sbar_receiver == null) {
            sbar_receiver = new BroadcastReceiver() {
                IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                
                // Reads the sticky battery intent with registerReceiver(null, filter), which
                // returns the last battery broadcast without registering anything.
                void updateButteryInfo() {
                    Intent blint = ract.registerReceiver(null, batteryLevelFilter);
                    int level = blint.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = blint.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Level 50 of scale 100 gives 0.5 and a battery_level of 4; the result is
                    // clamped to 0..1 first.
                    float blvl = (float)level/scale;
                    if (blvl < 0) blvl = 0;
                    if (blvl > 1) blvl = 1;
                    sbar_format.battery_level = (int)(8*blvl);
                    int icon = blint.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
                    Drawable dr = ract.getResources().getDrawable(icon);
                    if (dr != null) {
                        // The small battery icon is a level-list drawable, so setting the raw
                        // level selects the picture that matches the charge.
                        dr.setLevel(level);
                        sbar_format.battery_icon = dr;
                    }
                }
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The format may have been cleared by turning the bar off before the receiver
                    // was unregistered; such broadcasts are ignored.
                    if (sbar_format != null) {
                        updateButteryInfo();
                        ReaderFrame.this.requestRepaint(false);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            // Battery changes refresh the icon, and the per-minute time tick makes drawBook redraw
            // the clock text.
            ract.registerReceiver(sbar_receiver, intentFilter);
        }

        return sf;
    }
    
    /**
     * Replaces the rendering surface and reinitialises the native screens for it; setupScreenSize
     * calls it on every size change. An existing surface is paused and removed first so only one
     * surface child exists.
     */
    private void setupBookSurface(int sw, int sh) {
        if (book_surface != null) {
            book_surface.onPause();
            removeView((View)book_surface);
        }
        String prp_opengl = jdev.getPropertyValue("prf.display.opengl");
        boolean try_opengl = Boolean.valueOf(prp_opengl);
        // The OpenGL surface is not used below API level 8.
        if (Build.VERSION.SDK_INT < 8)
            try_opengl = false;
        String prp_truecolor = jdev.getPropertyValue("prf.display.truecolor");
        boolean truecolor = Boolean.valueOf(prp_truecolor);
        DisplayMetrics dm = GlobalUtils.getApplication().getResources().getDisplayMetrics();
        // Geometric mean of the horizontal and vertical dpi, e.g. 320 and 245 give sqrt(78400) =
        // 280.
        int dpi = (int)Math.round(Math.sqrt(dm.xdpi * dm.ydpi));
        int displayId = 0;
        // The cover display always gets a plain (non-GL, non-truecolor) surface, the fixed dpi 217
        // and native display id 1.
        if (ReaderContext.useCoverDisplay) {
            try_opengl = false;
            truecolor = false;
            dpi = 217;
            displayId = 1;
        } 
        Log.i(TAG, "ReaderView: initializing for opengl=" + try_opengl + "; truecolor=" + truecolor + "; eInk cover=" + ReaderContext.useCoverDisplay);

        // Surface choice: cover display, then OpenGL if enabled, then the main-thread view if that
        // property is set, otherwise BookSurface565; each later step runs only if nothing was
        // created yet.
        BookSurface bs = null;
        if (ReaderContext.useCoverDisplay)
            bs = BookSurfaceView.create(this, truecolor ? 4 : 2);
        else if (try_opengl)
            bs = BookSurfaceGL.create(this, truecolor ? 3 : 2);
        if (bs == null && jdev.getPropertyBool("prf.display.main_thread", false))
            bs = BookSurfaceView.create(this, truecolor ? 4 : 2);
        if (bs == null)
            bs = BookSurface565.create(this, truecolor ? 4 : 2);
        
        
        book_surface = bs;
        ((View)book_surface).setClickable(false);
        // With a known size the surface is added at exactly that size and measured at once; index
        // 0 keeps it beneath every other child.
        if (sw > 0 && sh > 0) {
            addView((View)book_surface, 0, new FrameLayout.LayoutParams(sw, sh));
            ((View)bs).measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
        } else
            addView((View)book_surface, 0);

        // Rendering starts with no continuous frame rate; animations raise it with
        // setRenderFPS(60, 2).
        book_surface.setRenderFPS(0, 0);
        Log.i(TAG, "ReaderView: initializing screens: screen size=" + sw + ":" + sh + "; tile size=" + TILE_SIZE + "; color depth=" + book_surface.getDisplayFormat() + "; is opengl=" + (book_surface instanceof BookSurfaceGL));
        // Must follow surface creation because the native screens take the surface's pixel format
        // and whether it is OpenGL.
        jdev.initScreens(displayId, dpi, TILE_SIZE, book_surface.getDisplayFormat(), book_surface instanceof BookSurfaceGL);
    }
    
    private void clearBackgroundDrawable() {
        setBackgroundDrawable(null);
    }
    
    /**
     * The role decides first: crop editors and footnotes get their own rects regardless of mode;
     * otherwise BOOK and SCREEN share one_scrn_rect, SCROLL uses scrl_scrn_rect and PAGE or
     * anything else uses the full rect.
     */
    Rect getRect(DisplayMode dm, DisplayRole dr) {
        Rect crop_scrn_rect;
        switch (dr) {
        case CROP_EDITOR:
            crop_scrn_rect = this.crop_scrn_rect;
            break;
        case FOOTNOTE:
            crop_scrn_rect = note_scrn_rect;
            break;
        default:
            switch (dm) {
            case PAGE: crop_scrn_rect = full_scrn_rect; break;
            case SCREEN: crop_scrn_rect = one_scrn_rect; break;
            case BOOK: crop_scrn_rect = one_scrn_rect; break;
            case SCROLL: crop_scrn_rect = scrl_scrn_rect; break;
            default: crop_scrn_rect = full_scrn_rect; break;
            }
        }
        return crop_scrn_rect;
    }
    
    /**
     * Picks the primary reader from all views: the first PRIMARY or CROP_EDITOR view, replaced by
     * a later one that has no foreground while the current pick has one, or by a crop editor when
     * the pick is not. initPrimaryTransit applies the same rules.
     */
    ReaderView searchPrimaryReader() {
        ScrView prim = null;
        for (ScrView rw : jdev.getAllScrViews()) {
            if (rw.smgr.drole == DisplayRole.CROP_EDITOR || rw.smgr.drole == DisplayRole.PRIMARY)
                if (prim == null)
                    prim = rw;
                else if (prim.getForeground() != null && rw.getForeground() == null)
                    prim = rw;
                else if (rw.smgr.drole == DisplayRole.CROP_EDITOR && prim.smgr.drole != DisplayRole.CROP_EDITOR)
                    prim = rw;
        }
        return (ReaderView)prim;
    }

    /**
     * Answers from the primary slot's view state rather than scanning views, so it stays null
     * until initPrimaryTransit has filled the slot during a draw.
     */
    public ReaderView getPrimaryReader() {
        ReaderViewState rvs = primary_view_slot.get();
        return rvs == null || rvs.getScrMgr() == null ? null : (ReaderView)rvs.getScrMgr().reader; 
    }

    /**
     * Returns the first crop-editor view in jdev's order, or null.
     */
    public ReaderView getCropEditor() {
        for (ScrView sw : jdev.getAllScrViews())
            if (sw.smgr.drole == DisplayRole.CROP_EDITOR)
                return (ReaderView)sw;
        return null;
    }
    
    public ReaderView getFootnoteReader() {
        for (ScrView sw : jdev.getAllScrViews())
            if (sw.smgr.drole == DisplayRole.FOOTNOTE)
                return (ReaderView)sw;
        return null;
    }

    /**
     * Only one search is expected at a time; the first view whose manager holds a search wins.
     */
    public ScrSearch getScrSearch() {
        for (ScrView sw : jdev.getAllScrViews())
            if (sw.smgr.getScrSearch() != null)
                return sw.smgr.getScrSearch();
        return null;
    }

    /**
     * Drops the search from every view, not just the one that owns it.
     */
    public void delScrSearch() {
        for (ScrView sw : jdev.getAllScrViews())
            sw.smgr.setScrSearch(null);
    }

    public boolean isGestireDown() {
        return gesture_down;
    }

    /**
     * Writes the view rectangle for a reader into its manager's view rect in frame coordinates.
     * Everything starts from the full rect; a PRIMARY SCREEN view is inset by the four outer
     * margins from the frame origin, a SCROLL view only horizontally, the crop editor by the crop
     * margins, and a footnote copies note_scrn_rect. Other roles and modes keep the full rect.
     */
    private void assignLayoutParams(ReaderView rw) {
        int l = full_scrn_rect.left, t = full_scrn_rect.top;
        int w = full_scrn_rect.width(), h = full_scrn_rect.height();
        switch (rw.smgr.drole) {
        case PRIMARY:
            if (rw.smgr.dmode == DisplayMode.SCREEN) {
                l = MARGIN_LEFT;
                w = w - MARGIN_LEFT - MARGIN_RIGHT;
                t = MARGIN_TOP;
                h = h - MARGIN_TOP - MARGIN_BOTTOM;
            } else if (rw.smgr.dmode == DisplayMode.SCROLL) {
                l = MARGIN_LEFT;
                w = w - MARGIN_LEFT - MARGIN_RIGHT;
            }
            break;
        case CROP_EDITOR:
            l = CROP_MARGIN_LEFT;
            w = w - CROP_MARGIN_LEFT - CROP_MARGIN_RIGHT;
            t = CROP_MARGIN_TOP;
            h = h - CROP_MARGIN_TOP - CROP_MARGIN_BOTTOM;
            break;
        case FOOTNOTE:
            l = note_scrn_rect.left;
            w = note_scrn_rect.width();
            t = note_scrn_rect.top;
            h = note_scrn_rect.height();
            break;
        }
        // The manager's rect object is modified in place; no new Rect is handed back.
        Rect vr = rw.smgr.getViewRect();
        vr.set(l, t, l + w, t + h);
    }
    
    /**
     * Maps the "prefere" preference string to the detector's preferred feature; an unknown value
     * or null selects NONE.
     */
    private void choosePrefereMode(String pref) {
        if ("gesturing".equals(pref))
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.GESTURE);
        else if ("scaling".equals(pref))
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.SCALE);
        else if ("scrolling".equals(pref))
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.SCROLL);
        else if ("selecting".equals(pref))
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.SELECT_TXT);
        else
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.NONE);
    }
    
    /**
     * Falls back to 2.0 when there is no primary reader yet.
     */
    public float getMaxScaleFactor() {
        ReaderView primary_reader = getPrimaryReader();
        return primary_reader == null ? 2.0f : primary_reader.smgr.getMaxScaleFactor(true);
    }

    public float getMinScaleFactor() {
        ReaderView primary_reader = getPrimaryReader();
        return primary_reader == null ? 0.5f : primary_reader.smgr.getMinScaleFactor(true);
    }

    /**
     * Returns the zoom the user sees as one number, or NaN when there is no primary reader or no
     * page view. The base is the page scale for paginated documents (the scroll scale in SCROLL
     * mode, otherwise the scale of the current page; non-positive values count as 1) and the font
     * size for reflowed ones, multiplied by the current view zoom. A page scale of 1.5 shown at a
     * view scale of 1.2 gives 1.8.
     */
    public float getCurrScaleFactor() {
        float factor = Float.NaN;
        ReaderView primary_reader = getPrimaryReader();
        if (primary_reader != null) {
            ScrManager smgr = primary_reader.smgr;
            float scale = 1;
            if (smgr.pagination == DisplayPagination.PAGINATED) {
                float psf = smgr.dmode == DisplayMode.SCROLL ? smgr.getScalePage() : smgr.getPageScaleFactor(smgr.getCurrPos());
                if (psf > 0) scale = psf;
            } else
                scale = smgr.getFontSize();
            if (smgr.dmode == DisplayMode.SCROLL)
                factor = smgr.getScrollView().getScale() * scale;
            else {
                ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
                if (pv != null)
                    factor = pv.getScale() * scale;
            }
        }
        return factor;
    }
    
    /**
     * Sets which gestures the detector may recognise for a reader's mode from the per-mode
     * preferences (scrn, page, scrl), after clearing any forced feature. With no reader, the
     * primary is used; with none or a crop editor all four main features are turned off.
     */
    private void chooseGestureMode(ReaderView reader) {
        gesture_detector.setFeatureForced(GestureDetector.Feature.NONE, true);
        if (reader == null)
            reader = getPrimaryReader();
        if (reader == null || reader.smgr.drole == DisplayRole.CROP_EDITOR) {
            gesture_detector.setFeaturePrefeared(GestureDetector.Feature.NONE);
            gesture_detector.setFeature(GestureDetector.Feature.GESTURE, false);
            gesture_detector.setFeature(GestureDetector.Feature.SCALE, false);
            gesture_detector.setFeature(GestureDetector.Feature.SCROLL, false);
            gesture_detector.setFeature(GestureDetector.Feature.SELECT_TXT, false);
        } else {
            // Double tap is allowed in BOOK and SCREEN modes only for paginated documents, and
            // always in SCROLL mode.
            boolean paginated = reader.smgr.pagination == DisplayPagination.PAGINATED;
            switch (reader.smgr.dmode) {
            case DEFAULT:
                gesture_detector.setFeaturePrefeared(GestureDetector.Feature.NONE);
                break;
            case BOOK:
                gesture_detector.setFeature(GestureDetector.Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrn.gesturing", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrn.scaling", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrn.scrolling", false));
                gesture_detector.setFeature(GestureDetector.Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrn.selecting", true));
                // Only BOOK defaults scrolling to off; the other modes default every feature to
                // on.
                gesture_detector.setFeature(GestureDetector.Feature.DOUBLE_TAP, paginated);
                choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrn.prefere"));  
                break;
            case PAGE:
                // A PAGE view that is not fitted to the page uses the page preferences and leaves
                // the DOUBLE_TAP setting unchanged.
                if (reader.smgr.dscale != DisplayScale.FIT_PAGE) {
                    gesture_detector.setFeature(GestureDetector.Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.page.gesturing", true));
                    gesture_detector.setFeature(GestureDetector.Feature.SCALE, jdev.getPropertyBool("prf.gui.input.page.scaling", true));
                    gesture_detector.setFeature(GestureDetector.Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.page.scrolling", true));
                    gesture_detector.setFeature(GestureDetector.Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.page.selecting", true));
                    choosePrefereMode(jdev.getPropertyValue("prf.gui.input.page.prefere"));
                    break;
                }
                // a page fitted to the screen is handled like SCREEN
            case SCREEN:
                gesture_detector.setFeature(GestureDetector.Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrn.gesturing", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrn.scaling", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrn.scrolling", true));
                gesture_detector.setFeature(GestureDetector.Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrn.selecting", true));
                gesture_detector.setFeature(GestureDetector.Feature.DOUBLE_TAP, paginated);
                choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrn.prefere"));
                break;
            // DEFAULT mode only resets the preferred feature and leaves the enabled features as
            // they were.
            case SCROLL:
                gesture_detector.setFeature(GestureDetector.Feature.GESTURE, jdev.getPropertyBool("prf.gui.input.scrl.gesturing", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCALE, jdev.getPropertyBool("prf.gui.input.scrl.scaling", true));
                gesture_detector.setFeature(GestureDetector.Feature.SCROLL, jdev.getPropertyBool("prf.gui.input.scrl.scrolling", true));
                gesture_detector.setFeature(GestureDetector.Feature.SELECT_TXT, jdev.getPropertyBool("prf.gui.input.scrl.selecting", true));
                gesture_detector.setFeature(GestureDetector.Feature.DOUBLE_TAP, true);
                choosePrefereMode(jdev.getPropertyValue("prf.gui.input.scrl.prefere"));
                break;
            }
        }
    }
    
    /**
     * Resolves a DEFAULT display mode against what the open document supports. As called from
     * createReaderView (mode DEFAULT), any role other than crop editor always ends as SCREEN with
     * DEFAULT scale and scalePage 1. A crop editor becomes SCREEN for documents without a
     * paginated layout and PAGE fitted to the page for paginated ones.
     */
    private void chooseDisplayMode(DisplayParams params) {
        Document doc = jdev.getDocument();
        // No document, or no paginated layout: PAGE is not possible, so it is mapped to SCREEN and
        // every scale choice is reset.
        if (doc == null || !doc.getSupportedPaginations().contains(DisplayPagination.PAGINATED)) {
            if (params.displayRole == DisplayRole.CROP_EDITOR)
                params.displayMode = DisplayMode.SCREEN;
            params.displayScale = DisplayScale.DEFAULT;
            switch (params.displayMode) {
            case SCREEN:
            case BOOK:
            case SCROLL:
                break;
            case PAGE:
                params.displayMode = DisplayMode.SCREEN;
                break;
            default:
                params.displayMode = DisplayMode.SCREEN;
                params.displayScale = DisplayScale.DEFAULT;
                params.scalePage = 1;
            }
        } else {
            // A default scale always means a page scale of 1.
            if (params.displayScale == DisplayScale.DEFAULT)
                params.scalePage = 1;
            if (params.displayRole == DisplayRole.CROP_EDITOR) {
                params.displayScale = DisplayScale.FIT_PAGE;
                params.displayMode = DisplayMode.PAGE;
            }
            // SCREEN and BOOK reset the scale and then fall through to the break shared with
            // SCROLL and PAGE.
            switch (params.displayMode) {
            case SCREEN:
            case BOOK:
                params.displayScale = DisplayScale.DEFAULT;
                params.scalePage = 1;
            case SCROLL:
            case PAGE:
                break;
            default:
                params.displayMode = DisplayMode.SCREEN;
                params.displayScale = DisplayScale.DEFAULT;
                params.scalePage = 1;
            }
        }
    }
    
    /**
     * Creates a reader view from display parameters, fills in missing size and mode, lays it out,
     * sets gesture features for it and, for a footnote, adds the footnote frame with its expand
     * and close buttons. Returns null when the native manager could not be created.
     */
    public ReaderView createReaderView(DisplayParams params) {
        // The cover display supports only PAGE or SCREEN, so any other mode becomes SCREEN at
        // default scale.
        if (ReaderContext.useCoverDisplay && params.displayMode != DisplayMode.PAGE) {
            params.displayMode = DisplayMode.SCREEN;
            params.displayScale = DisplayScale.DEFAULT;
            params.scalePage = 1;
        }
        if (params.displayMode == DisplayMode.DEFAULT)
            chooseDisplayMode(params);
        // A missing size is taken from the rectangle getRect assigns to the mode and role.
        if (params.screen_width <=0 || params.screen_height <= 0) {
            Rect r = getRect(params.displayMode, params.displayRole);
            params.screen_width = r.width();
            params.screen_height = r.height();
        } 
        params.column_width = params.screen_width;
        // BOOK mode on a landscape screen shows two columns: a 1280x800 screen gets a column width
        // of 640.
        if (params.displayMode == DisplayMode.BOOK && params.screen_width >= params.screen_height)
            params.column_width = params.screen_width / 2;
        ReaderView rw;
        // Creation and layout happen under the jdev lock, which the native wrapper is shared
        // through; a view whose manager is null is abandoned.
        synchronized (jdev) {
            int displayId = ReaderContext.useCoverDisplay ? 1 : 0;
            rw = new ReaderView(this, displayId, params);
            if (rw.smgr == null)
                return null;
            assignLayoutParams(rw);
        }
        // Gesture features follow the new view's mode right away rather than waiting for the next
        // draw.
        chooseGestureMode(rw);
        if (rw.smgr.drole == DisplayRole.FOOTNOTE) {
            final View footnote = ract.getLayoutInflater().inflate(R.layout.footnote_frame, this, false);
            // The frame is anchored to the bottom and is two UI cells taller than the note rect to
            // fit its button row.
            LayoutParams lp = new LayoutParams(full_scrn_rect.width(), note_scrn_rect.height() + ract.dmgr.CELL_SIZE*2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            footnote.findViewById(R.id.frame_left).getLayoutParams().width = NOTE_MARGIN_LEFT;
            footnote.findViewById(R.id.frame_right).getLayoutParams().width = NOTE_MARGIN_RIGHT;
            footnote.findViewById(R.id.frame_bottom).getLayoutParams().height = NOTE_MARGIN_BOTTOM;
            // Expanding swaps the footnote between 1/3 and 2/3 of the frame height;
            // setFootnoteRect resizes both the frame and the footnote view.
            footnote.findViewById(R.id.btn_footnote_expand).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        footnote_expanded = !footnote_expanded;
                        setFootnoteRect();
                        requestRepaint(false);
                    }
                });
            // Closing releases the footnote's native manager and removes its frame; the popup slot
            // is cleared by initPopupTransit on the next draw when it finds no footnote reader.
            footnote.findViewById(R.id.btn_footnote_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderView rw = getFootnoteReader();
                        if (rw != null)
                            rw.smgr.release();
                        removeView(footnote);
                        requestRepaint(false);
                    }
                });
            addView(footnote, lp);
        }
        DisplayRole drole = rw.smgr.drole;
        // A new primary view takes over text-to-speech, and the 3D curl preference is checked
        // against OpenGL; the static flag makes each toast appear only when the state changes.
        if (drole == DisplayRole.PRIMARY) {
            if (jdev.getTTS() != null) {
                ScrTTS tts = jdev.getTTS();
                tts.setScrManager(rw.smgr);
            }
            if ("curl3d".equals(ract.prf_gui_anim_type) && !ReaderContext.useCoverDisplay) {
                if (! jdev.isDisplayOpenGL()) {
                    ract.dmgr.showToast("3D page animation is OFF: OpenGL required");
                    ReaderActivity.reported_3d_animation_off = true;
                } else if (ReaderActivity.reported_3d_animation_off) {
                    ract.dmgr.showToast("3D page animation is ON");
                    ReaderActivity.reported_3d_animation_off = false;
                }
            }
        }
        // Dialogs are refreshed 50 ms later so they see the new view.
        ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 50);
        return rw;
    }

    /**
     * True when the primary or the popup slot holds a view state that reports a running
     * transition.
     */
    public boolean hasPageTransions() {
        ReaderViewState rvs = primary_view_slot.get();
        if (rvs == null || !rvs.isTransition()) {
            rvs = popup_view_slot.get();
            if (rvs == null || !rvs.isTransition()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the popup slot is empty or stable and the primary slot holds a stable state.
     */
    public boolean hasStableTransion() {
        ReaderViewState rvs = popup_view_slot.get();
        if (rvs == null || rvs.isStable()) {
            rvs = primary_view_slot.get();
            if (rvs != null && rvs.isStable())
                return true;
        }
        return false;
    }
    
    /**
     * True while the primary state is a scale transit that is actively scaling.
     */
    public boolean isScalingNow() {
        ReaderViewState rvs = primary_view_slot.get();
        return rvs instanceof AbstractScaleTransit && ((AbstractScaleTransit)rvs).isScaling(); 
    }
    
    public void setRenderFPS(int fps, int times) {
        book_surface.setRenderFPS(fps, times);
    }
    
    /**
     * Renders the surface and also invalidates the frame for its other children; doPost must be
     * true when called off the UI thread, as from runnables queued on the render thread.
     */
    public void requestRepaint(boolean doPost) {
        book_surface.requestRender();
        if (doPost)
            postInvalidateDelayed(0);
        else
            invalidate();
    }

    /**
     * Gesture features are recomputed for whatever primary reader remains.
     */
    public void onReaderRemoved() {
        chooseGestureMode(null);
        requestRepaint(false);
    }
    
    /**
     * Re-registers the battery/time receiver through setupStatusFormat, because onPause
     * unregistered it.
     */
    public void onResume() {
        book_surface.onResume();
        chooseGestureMode(null);
        requestRepaint(false);
        setupStatusFormat();
    }
    
    /**
     * The reading position is saved into document properties before the surface pauses.
     */
    public void onPause() {
        ReaderView primary_reader = getPrimaryReader();
        if (primary_reader != null)
            primary_reader.smgr.saveIntoDocProps();
        book_surface.onPause();
        // Registered again by onResume.
        if (sbar_receiver != null) {
            ract.unregisterReceiver(sbar_receiver);
            sbar_receiver = null;
        }
    }

    /**
     * Both slots are cleared before the native screens are reset, so no view state outlives them.
     */
    public void onDestroy() {
        popup_view_slot.clear();
        primary_view_slot.clear();
        jdev.resetScreen();
    }
    
    /**
     * Called as search results arrive. When any result exists it shows the search-more dialog and,
     * while the selection index is still 0, jumps to the first result forward if there are any,
     * otherwise backward.
     */
    public void searchUpdate() {
        ScrSearch srch = getScrSearch();
        if (srch != null) {
            int sel_idx = srch.getSelectionIndex();
            int fwd_count = srch.getForwardCount();
            int bak_count = srch.getBackwardCount();
            if (fwd_count != 0 || bak_count != 0) {
                ract.dmgr.showSearchMoreDialog();
                if (sel_idx == 0)
                    if (fwd_count > 0)
                        srch.showNextSelection();
                    else
                        srch.showPrevSelection();
                ract.dmgr.upateDialog("search_more_dialog");
            }
        }
    }
    
    /**
     * Reports the total of forward and backward hits; with none it reopens the search dialog so
     * the query can be changed.
     */
    public void searchComplete() {
        ScrSearch srch = getScrSearch();
        if (srch != null) {
            int fwd_count = srch.getForwardCount();
            int bak_count = srch.getBackwardCount();
            if (fwd_count == 0 && bak_count == 0) {
                ract.dmgr.showToast(ract.getString(R.string.msg_search_nothing_found));
                ract.dmgr.showSearchDialog(null);
            } else {
                ract.dmgr.showToast(ract.getString(R.string.msg_search_found_n_entries, fwd_count + bak_count));
                searchUpdate();
            }
        }
    }
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Every size change, including the first layout, recomputes all screen rectangles and
     * recreates the surface.
     */
    @Override
    public void onSizeChanged(int sw, int sh, int oldw, int oldh) {
        super.onSizeChanged(sw, sh, oldw, oldh);
        setupScreenSize(sw, sh);
    }
    
    /**
     * Recomputes every screen rectangle for a frame of sw x sh, recreates the book surface at that
     * size and, if the primary reader's size no longer fits, releases it and schedules a new one.
     * The cover display always uses its fixed size.
     */
    public void setupScreenSize(int sw, int sh) {
        if (ReaderContext.useCoverDisplay) {
            sw = ReaderContext.coverDisplayWidth;
            sh = ReaderContext.coverDisplayHeight;
        }
        int fx = 0, fy = 0, fw = sw, fh = sh;
        // A pinned translation panel takes space: the large panel leaves the page 60% of the
        // height at the top (1000 becomes 600); otherwise the page starts two cells down (with
        // 50-pixel cells fy is 100 and fh 900).
        if (ract.isTranslationPinned()) {
            boolean large_dialog = jdev.getPropertyBool("prf.gui.translate.large", false);
            if (large_dialog) {
                fh = (int)(sh * 0.6f);
            } else {
                fy += ract.dmgr.CELL_SIZE * 2;
                fh -= fy;
            }
        }
        // The status bar takes its height from the page area, above or below it; a placement
        // change rebuilds the format. Continuing the example with a 44-pixel bottom bar,
        // prf_display_sbar_y_top is 100+900-44 = 956 and fh becomes 856.
        if (ract.prf_display_sbar_show) {
            StatusFormat sf = sbar_format;
            if (sf == null || sf.bottom != ract.prf_display_sbar_bottom)
                sf = setupStatusFormat();
            if (!ract.prf_display_sbar_bottom) {
                ract.prf_display_sbar_y_top = 0; 
                fy += sf.height;
            } else
                ract.prf_display_sbar_y_top = fy + fh - sf.height;
            fh -= sf.height;
        }
        full_scrn_rect.set(fx, fy, fx + fw, fy + fh);
        // The scroll rect is inset only horizontally; scrolling uses the whole height.
        scrl_scrn_rect.set(MARGIN_LEFT+fx, fy, fx + fw - MARGIN_RIGHT, fy + fh);
        // Must follow the full rect update because the footnote rect is derived from its size.
        setFootnoteRect();
        one_scrn_rect.set(MARGIN_LEFT+fx, MARGIN_TOP+fy, fx + fw - MARGIN_RIGHT, fy + fh - MARGIN_BOTTOM);
        // w is the width of one column; bindings_rect_r is the strip between two such columns.
        int w = (fw - MARGIN_LEFT - MARGIN_RIGHT - MARGIN_MIDDLE) / 2;
        bindings_rect_r.set(MARGIN_LEFT+fx+w, MARGIN_TOP+fy, fx + fw - w - MARGIN_RIGHT, fy + fh - MARGIN_BOTTOM);
        // The crop rect is built from the raw frame size, ignoring the status bar and translation
        // offsets.
        crop_scrn_rect.set(CROP_MARGIN_LEFT, CROP_MARGIN_TOP, sw - CROP_MARGIN_RIGHT, sh - CROP_MARGIN_BOTTOM);
        
        int[] loc = new int[]{0,0};
        // Screen position of the frame, used to place the control popups.
        getLocationOnScreen(loc);
        LEFT_ON_SCREEN = loc[0];
        TOP_ON_SCREEN = loc[1];
        // The surface is recreated at the new size on every call, which also reinitialises the
        // native screens.
        setupBookSurface(sw, sh);
        
        // Without a primary reader but with an open document, creation is requested; with one
        // whose rect size changed, it is dropped from the slot, released and recreated at the new
        // size.
        ReaderView pr = getPrimaryReader();
        if (pr == null) {
            if (jdev.getDocument() != null && jdev.getDocument().isOpen())
                ract.handler.resendMessageDelayed(ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
        } else {
            Rect sr = getRect(pr.smgr.dmode, pr.smgr.drole);
            if (pr.smgr.scrn_width != sr.width() || pr.smgr.scrn_height != sr.height()) {
                primary_view_slot.clear();
                pr.smgr.release();
                ract.handler.resendMessageDelayed(ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
            }
        }
        // Lets a registered tests listener observe each frame change.
        if (JniWrapper.testsListener != null)
            JniWrapper.testsListener.notifyFrameChanged(this);
    }

    /**
     * Sizes the footnote area to 1/3 (or 2/3 when expanded) of the full rect height and applies it
     * to both the footnote frame and every footnote reader. With a full height of 900 and the
     * collapsed setting, the note rect starts at y 600 and ends NOTE_MARGIN_BOTTOM above 900.
     */
    private void setFootnoteRect() {
        int footnote_height = full_scrn_rect.height();
        if (footnote_expanded)
            footnote_height = footnote_height * 2 / 3;
        else
            footnote_height = footnote_height * 1 / 3;
        // Coordinates are taken from the full rect's size only, so the rect starts at x =
        // NOTE_MARGIN_LEFT whatever the full rect's offset.
        note_scrn_rect.set(NOTE_MARGIN_LEFT, full_scrn_rect.height() - footnote_height - MARGIN_BOTTOM, full_scrn_rect.width() - NOTE_MARGIN_RIGHT, full_scrn_rect.height() - NOTE_MARGIN_BOTTOM);
        // Each footnote frame child is resized to the note rect plus two cells for its button row
        // plus the bottom margin.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getId() == R.id.footnote_frame) {
                LayoutParams lp = (LayoutParams)child.getLayoutParams();
                lp.height = note_scrn_rect.height() + ract.dmgr.CELL_SIZE*2 + NOTE_MARGIN_BOTTOM;
                child.requestLayout();
            }
        }
        // Footnote readers get their view rect reassigned so rendering matches the resized frame.
        for (ScrView sw : jdev.getAllScrViews())
            if (sw.smgr.drole == DisplayRole.FOOTNOTE)
                assignLayoutParams((ReaderView)sw);
    }

    /**
     * Double-tap zoom. When the primary view is zoomed (it has a background reader, or it is a
     * PAGE view at original or default scale, or at a page scale other than 1), it animates back
     * to a fitted view; otherwise it zooms into the tapped column or to the page's original size.
     * Runs only when the primary view rests in a PageNoTransit, rw is null or the primary, and the
     * document is paginated.
     */
    public void toggleAutoZoom(ReaderView rw, ScrCoords spos) {
        final ReaderView pr_rd = getPrimaryReader();
        // rw == null means "use the primary reader", so the last condition only rejects a
        // different reader.
        if (pr_rd == null || !(primary_view_slot.get() instanceof PageNoTransit) || pr_rd != (rw == null ? pr_rd : rw))
            return;
        if (pr_rd.smgr.pagination != DisplayPagination.PAGINATED)
            return;
        Log.i(TAG, "toggleAutoZoom: at %s", spos);
        boolean popup_background = false;
        if (pr_rd.getBackground() != null)
            popup_background = true;
        else if (pr_rd.smgr.dmode == DisplayMode.PAGE && (pr_rd.smgr.dscale == DisplayScale.ORIGINAL || pr_rd.smgr.dscale == DisplayScale.DEFAULT))
            popup_background = true;
        else if (pr_rd.smgr.dmode == DisplayMode.PAGE && pr_rd.smgr.getScalePage() != 1)
            popup_background = true;
        // Index of the last drawn page; the status bar shows it as pgno + 1.
        int pageno = ReaderContext.last_drawn_vpage;
        if (popup_background) {
            ReaderView bg_rd;
            // Zooming out reuses the background reader that a previous zoom-in stored; otherwise a
            // new fitted view is created at the same page: SCREEN for original, fit-page and
            // default scales, PAGE with the same fit for fit-width and fit-height.
            if (pr_rd.getBackground() != null) {
                bg_rd = (ReaderView)pr_rd.getBackground();
                pr_rd.setBackground(null);
            } else {
                DisplayParams params = new DisplayParams();
                params.displayRole = DisplayRole.PRIMARY;
                // Other scales leave displayMode unset on the new parameters.
                switch (pr_rd.smgr.dscale) {
                case ORIGINAL:
                case FIT_PAGE:
                case DEFAULT:
                    params.displayMode = DisplayMode.SCREEN;
                    params.displayScale = DisplayScale.DEFAULT;
                    break;
                case FIT_WIDTH:
                case FIT_HEIGHT:
                    params.displayMode = DisplayMode.PAGE;
                    params.displayScale = pr_rd.smgr.dscale;
                    break;
                }
                params.scalePage = 1;
                params.init_location = "pbr:/visual?page=" + pageno;
                bg_rd = createReaderView(params);
                if (bg_rd == null)
                    return;
            }
            // Marks the zoomed view as exiting, so processImages keeps only the images it still
            // shows until it is released.
            pr_rd.smgr.setExitPending();
            ScrManager.PageView bg_pv = bg_rd.smgr.getPageView(bg_rd.smgr.getCurrPos());
            ScrManager.PageView old_pv = pr_rd.smgr.getPageView(pr_rd.smgr.getCurrPos());
            // The animation runs from the zoomed view's offsets to the fitted view's centred
            // offsets. For a 1080-wide frame and a 900-wide page, new_x is (1080-900)/2 = 90.
            final float old_x = old_pv == null ? 0 : old_pv.getOffsX();
            final float old_y = old_pv == null ? 0 : old_pv.getOffsY();
            float new_x = 0, new_y = 0;
            if (bg_pv != null) {
                float scrn_width = getWidth();
                float sheet_width = bg_pv.getPageWidth();
                if (sheet_width < scrn_width)
                    new_x = (scrn_width - sheet_width) / 2;
            }
            if (bg_pv != null) {
                float scrn_height = full_scrn_rect.height();
                float sheet_height = bg_pv.getPageHeight();
                if (sheet_height < scrn_height)
                    new_y = (scrn_height - sheet_height) / 2;
            }
            
            // The fitted view's page scale is handed to the zoom transit as its scale factor.
            final float upscale = bg_pv == null ? 1 : bg_pv.getScale();
            final float fnew_x = new_x, fnew_y = new_y;
            final ReaderView view = bg_rd;
            // The swap must happen on the render thread, which owns the slots; the transit's
            // release flag is true here.
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        PageTransitZoom trn = new PageTransitZoom(pr_rd.smgr.getCurrPos(), true, old_x, old_y, fnew_x, fnew_y, upscale);
                        trn.addPageTransit(view.smgr.makeScrPos(pr_rd.smgr.getCurrPos(), 0));
                        primary_view_slot.swap(trn);
                    }
                });
            setRenderFPS(60, 2);
        } else {
            // Zoom in: start from the tap point and, unless the zoom-orig preference is set, the
            // first column rectangle that contains it. A containing column with zero width is
            // ignored and no further columns are tried.
            int x = 0, y = 0;
            RectF column = null;
            if (spos != null) {
                x = spos.getXoffs();
                y = spos.getYoffs();
                if (!jdev.getPropertyBool("prf.display.zoom-orig", false)) {
                    RectF[] columns = pr_rd.smgr.getColumnsRects(spos.getSectNo(), spos.getScreNo());
                    if (columns != null)
                        for (RectF r : columns)
                            if (r.contains(x, y)) {
                                if (r.width() > 0)
                                    column = r;
                                break;
                            }
                }
            }
            ScrManager smgr = pr_rd.smgr;
            ScrManager.PageView old_pv = smgr.getPageView(smgr.getCurrPos());
            // Target scale: with a column, the column plus a margin on both sides fills the screen
            // width; without one the page goes to its original size (orig_scale / page_scale).
            float page_scale = smgr.getPageScaleFactor(spos);
            float orig_scale = smgr.getOrigScaleFactor(pageno);
            float upscale, params_scale, column_margin = 0; 
            if (column != null) {
                float column_width = column.width();
                float screen_width = pr_rd.getScreenRect().width();
                // Margin per side by preset: none 0, large 10% of the column width, anything else
                // 2%.
                String margins = jdev.getPropertyValue("prf.css.page.margin_preset");
                if (margins.equals("none"))
                    column_margin = 0;
                else if (margins.equals("large"))
                    column_margin = column_width * 0.1f;
                else
                    column_margin = column_width * 0.02f;
                // Example: a 400-wide column with the 2% margin (8) needs 416 pixels; on a
                // 1040-wide screen the upscale is 2.5.
                upscale = screen_width / (column_width + column_margin*2);
                params_scale = upscale * page_scale / orig_scale;
            } else {
                upscale = orig_scale / page_scale;
                params_scale = 1;
            }
            float old_x = old_pv == null ? 0 : old_pv.getOffsX();
            float old_y = old_pv == null ? 0 : old_pv.getOffsY();
            // Without a current page view no zoom is started; the offsets above default to 0 in
            // that case.
            if (old_pv == null)
                return;
            float scrn_width = pr_rd.getScreenRect().width();
            float old_sheet_width = old_pv.getPageWidth();
            float new_sheet_width = old_sheet_width * upscale;
            float new_x, new_y;
            // Horizontal target: centre a page narrower than the screen, otherwise put the
            // column's left edge (less its margin) at the screen edge, otherwise keep the tap
            // point at the screen centre and clamp so no blank edge shows.
            if (new_sheet_width < scrn_width) {
                new_x = (scrn_width - new_sheet_width) * 0.5f;
            } else if (column != null) {
                new_x = -(column.left - column_margin) * upscale;
            } else {
                // Example: old width 1000, tap at x 800, upscale 2 and a 1080-wide screen give
                // -0.8*2000+540 = -1060; since -1060+2000 < 1080 it is clamped to -920.
                float horz = x / old_sheet_width;
                new_x = -horz*new_sheet_width + 0.5f*scrn_width;
                if (new_x + new_sheet_width < scrn_width)
                    new_x = scrn_width - new_sheet_width;
                if (new_x > 0) 
                    new_x = 0;
            }
            // Fractional offset passed in the location; it is zero or negative whenever the page
            // is wider than the screen.
            float horz = new_x / new_sheet_width;
            float scrn_height = pr_rd.getScreenRect().height();
            float old_sheet_height = old_pv.getPageHeight();
            float new_sheet_height = old_sheet_height * upscale;
            // Vertical target, same rules, with one addition for columns: the tap row is centred
            // and then snapped to the column top when that is within 0.6 column widths (scaled) of
            // it.
            if (new_sheet_height < scrn_height)
                new_y = (scrn_height - new_sheet_height) * 0.5f;
            else if (column != null) {
               float vert = y / old_sheet_height;
               new_y = -vert*new_sheet_height + 0.5f*scrn_height;
               float adjust_max = 0.6f * column.width() * upscale;
               float adjusted_top = -(column.top - column_margin) * upscale;
               if (Math.abs(adjusted_top - new_y) < adjust_max)
                   new_y = adjusted_top;
               if (new_y + new_sheet_height < scrn_height)
                   new_y = scrn_height - new_sheet_height;
               if (new_y > 0) 
                   new_y = 0;
            } else {
                // Without a column the tap row goes to the screen centre, clamped between the page
                // bottom and top.
                float vert = y / old_sheet_height;
                new_y = -vert*new_sheet_height + 0.5f*scrn_height;
                if (new_y + new_sheet_height < scrn_height)
                    new_y = scrn_height - new_sheet_height;
                if (new_y > 0) 
                    new_y = 0;
            }
            // Vertical fraction of the target offset, matching horz above.
            float vert = new_y / new_sheet_height;
            
            // The new view opens at the same page with fractional offsets taken from the zoom
            // target.
            String init_location = "pbr:/visual?page=" + pageno + "&vert=" + vert + "&horz=" + horz;
            DisplayParams params = new DisplayParams();
            params.displayRole = DisplayRole.PRIMARY;
            params.displayMode = DisplayMode.PAGE;
            // Original scale with the computed page scale on top reproduces the upscale chosen
            // above.
            params.displayScale = DisplayScale.ORIGINAL; 
            params.scalePage = params_scale;
            params.init_location = init_location;

            // The current view becomes the new view's background; a later zoom-out finds it with
            // getBackground and reuses it.
            final ReaderView bg_rd = pr_rd;
            ZoomViewInitializer zoom_init = new ZoomViewInitializer(pr_rd.smgr.getCurrPos(), false, old_x, old_y, new_x, new_y, upscale);
            // The initializer makes the new view start with the zoom animation from the old
            // offsets to the new ones.
            params.background = bg_rd;
            params.first_transit_initializer = zoom_init;
            ReaderView fg_rw = createReaderView(params);
            // The animation rate is raised only when the zoomed view was created.
            if (fg_rw != null) {
                setRenderFPS(60, 2);
            }
        }
    }

    /**
     * Supplies the first view state of a zoomed-in view: a PageTransitZoom from the old view's
     * position and offsets. The offsets are stored as truncated integers.
     */
    private static class ZoomViewInitializer implements ScrViewInitializer<ReaderViewState> {
        private final ScrPos old_spos;
        private final boolean release;
        private final int old_x, old_y, new_x, new_y;
        private final float upscale;
        
        private ZoomViewInitializer(ScrPos old_spos, boolean release, float old_x, float old_y, float new_x, float new_y, float upscale) {
            this.old_spos = old_spos;
            this.release = release;
            this.old_x = (int)old_x;
            this.old_y = (int)old_y;
            this.new_x = (int)new_x;
            this.new_y = (int)new_y;
            this.upscale = upscale;
        }
        
        @Override
        public ReaderViewState initialize(ScrView rw) {
            PageTransitZoom zoom_trn = new PageTransitZoom(old_spos, release, old_x, old_y, new_x, new_y, upscale);
            // Maps the old view's position into the new view's manager and makes it current before
            // the transit is built on it.
            ScrPos new_spos = rw.smgr.makeScrPos(old_spos, 0);
            rw.smgr.updateScrPos(new_spos);
            zoom_trn.addPageTransit(new_spos);
            return zoom_trn;
        }
    }
    

    /**
     * Fast selection is possible only when no drag controls exist and a bookmark edit in stick
     * mode has edit_mode 1, 2 or 3.
     */
    private boolean canCreateFastSelection() {
        if (ReaderContext.getDragControls() != null) return false;
        BookmarkEditInfo bim = ReaderContext.bookmarkEditInfo;
        if (bim != null && bim.stick_mode) { 
            if (bim.edit_mode == 1) return true; 
            else if (bim.edit_mode == 3) return true;
            else if (bim.edit_mode == 2) return true;
        }
        return false;
    }


    /**
     * Fast screenshot: same conditions but edit_mode 7.
     */
    private boolean canCreateFastShot() {
        BookmarkEditInfo bim = ReaderContext.bookmarkEditInfo;
        if (ReaderContext.getDragControls() == null && bim != null && bim.stick_mode && bim.edit_mode == 7) return true; 
        return false;
    }

    /**
     * Touches may grab selection handles only while no control is being dragged and either the
     * context dialog or a bookmark edit is active.
     */
    private boolean canStartTextSelection() {
        ReaderContext.DragControls drag = ReaderContext.getDragControls();
        if (drag != null && drag.getCurrControl() != null)
            return false;
        if (ReaderContext.ctx_dlg)
            return true;
        if (ReaderContext.bookmarkEditInfo != null)
            return true;
        return false;
    }
    
    /**
     * Finds the control the touch grabs. Among controls with stk other than 32 whose bounds
     * contain the point, the one with the nearest centre wins. Otherwise the first stk 32 control
     * is tried against the edges of the control rectangle.
     */
    private ScrControl nearestScrControl(float ev_x, float ev_y) {
        float min_dist = Float.POSITIVE_INFINITY;
        ScrControl nearest = null;
        // A point equally close to two centres keeps the first one found, because only a strictly
        // smaller distance replaces it.
        for (ScrControl sc : ReaderContext.getScrControls())
            if (sc.stk != 32 && sc.bounds.contains(ev_x, ev_y)) {
                float dx = sc.bounds.centerX() - ev_x, dy = sc.bounds.centerY() - ev_y;
                float dist = FloatMath.sqrt(dx*dx + dy*dy);
                if (nearest == null || dist < min_dist) {
                    min_dist = dist;
                    nearest = sc;
                }
            }
        
        // No direct hit: try to grab an edge of the control rectangle near the touch point
        RectF cr = ReaderContext.scrn_ctrl_rect;
        if (nearest == null && cr != null) {
            for (ScrControl sc : ReaderContext.getScrControls())
                if (sc.stk == 32) {
                    // The touch is widened to a square of one cell in each direction; touching any
                    // of the four edges of scrn_ctrl_rect grabs the control.
                    float l = ev_x - ract.dmgr.CELL_SIZE, r = ev_x + ract.dmgr.CELL_SIZE, t = ev_y - ract.dmgr.CELL_SIZE, b = ev_y + ract.dmgr.CELL_SIZE;
                    if ((t <= cr.top && b >= cr.top) && (l <= cr.right && r >= cr.left))
                        nearest = sc;
                    if ((t <= cr.bottom && b >= cr.bottom) && (l <= cr.right && r >= cr.left))
                        nearest = sc;
                    if ((t <= cr.bottom && b >= cr.top) && (l <= cr.left && r >= cr.left))
                        nearest = sc;
                    if ((t <= cr.bottom && b >= cr.top) && (l <= cr.right && r >= cr.right))
                        nearest = sc;
                    // A grabbed edge control is re-anchored at the touch point and its bounds
                    // become the touch square.
                    if (nearest != null) {
                        nearest.anchor.set(ev_x, ev_y);
                        nearest.bounds.set(l, t, r, b);
                    }
                    // Only the first stk 32 control is considered; the method returns after it
                    // whether or not it was hit.
                    return nearest;
                }
        }
        return nearest;
    }
    

    /**
     * Routes every touch of the frame. On a down event it notifies the activity and lets state
     * fragments check their state; then child views other than the surface get the event first. If
     * none consumes it, the frame tries in turn: grabbing a selection handle, a fast screenshot, a
     * fast selection, continuing a control drag, and finally the gesture detector.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Only ACTION_DOWN starts new decisions; later events of the same touch go to the
            // current drag or to the detector.
            boolean ev_down = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
            if (ev_down) {
                ract.notifyUserActivity();
                List<Fragment> list = ract.getSupportFragmentManager().getFragments();
                if (list != null)
                    for (Fragment fr : list)
                        if (fr instanceof StateFragment)
                            ((StateFragment)fr).checkState();
            }
            // The surface alone does not count as a child, so super.dispatchTouchEvent is skipped
            // when only the surface is present.
            boolean hasChild = false;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child != null && child != book_surface)
                    hasChild = true;
            }
            if (!hasChild || !super.dispatchTouchEvent(ev)) { 
                // A handle grabbed on the down event keeps text selection active and closes
                // dialogs so the text is visible.
                if (ev_down && canStartTextSelection()) {
                    ScrControl nearest = nearestScrControl(ev.getX(), ev.getY());
                    if (nearest != null && onCtrlTouchEvent(nearest, ev)) {
                        ract.keepOnTextSelection();
                        ract.dmgr.closeAllToShowText();
                        return true;
                    }
                }
                // getReaderAtPos falls back to the primary reader, so the touch is mapped into
                // that view's page coordinates.
                if (ev_down && canCreateFastShot()) {
                    int ev_x = Math.round(ev.getX()), ev_y = Math.round(ev.getY());
                    ReaderView rw = getReaderAtPos(ev_x, ev_y); 
                    ScrCoords coords = rw.smgr.convertPageCoords(ev_x, ev_y);
                    if (coords != null) {
                        ract.toScreenshot(rw.smgr.makeScrSelection(coords), ev_x, ev_y, mmToPixels(3));
                        // The fast screenshot has its own selection, so the context-dialog
                        // selection is marked deleted.
                        ReaderContext.ctx_dlg_ssel.is_deleted = true;
                        ract.dmgr.closeAllToShowText();
                        // The down event still reaches the detector before its feature is forced
                        // to NONE.
                        gesture_detector.onTouchEvent(ev);
                        gesture_detector.setFeatureForced(GestureDetector.Feature.NONE, true);
                        book_surface.requestRender();
                    }
                } else if (ev_down && canCreateFastSelection()) {
                    //Start selection 
                    int ev_x = Math.round(ev.getX()), ev_y = Math.round(ev.getY());
                    ReaderView rw = getReaderAtPos(ev_x, ev_y); 
                    ScrCoords coords = rw.smgr.convertPageCoords(ev_x, ev_y);
                    if (coords != null) {
                        // Forcing SELECT_TXT before the down event reaches the detector makes
                        // onScrollStart and onScroll extend this selection.
                        gesture_detector.setFeatureForced(GestureDetector.Feature.SELECT_TXT, false);
                        ReaderContext.setSelection(rw.smgr.makeScrSelection(coords));
                        gesture_detector.onTouchEvent(ev);
                        book_surface.requestRender();
                    }
                } else {
                    // While a control is being dragged, move and up events bypass the gesture
                    // detector.
                    ReaderContext.DragControls drag = ReaderContext.getDragControls();
                    if (drag != null && drag.getCurrControl() != null) {
                        onCtrlTouchEvent(drag.getCurrControl(), ev);
                    } else {
                        // A down event may grab a control directly; the pending long click is then
                        // cancelled so the press does not also open a menu.
                        if (ev_down) {
                            ScrControl nearest = nearestScrControl(ev.getX(), ev.getY());
                            if (nearest != null && onCtrlTouchEvent(nearest, ev))
                                ract.dmgr.longClickCancel();
                        }
                        // Whatever happened above, the event also drives gesture recognition here.
                        gesture_detector.onTouchEvent(ev);
                        book_surface.requestRender();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Error during touch event dispatching");
        }
        // Always returns true so the frame keeps receiving the rest of the touch; exceptions are
        // logged and swallowed.
        return true;
    }

    /**
     * Drives one control through a touch. It relies on drag controls existing (it reads their
     * manager id), converts points with that manager, and returns true for every event after
     * requesting a render of the manager's reader.
     */
    private boolean onCtrlTouchEvent(ScrControl sc, MotionEvent ev) {
        ReaderContext.DragControls drag = ReaderContext.getDragControls();
        ScrManager smgr = ReaderContext.findScrManager(drag.smgr_id);
        ReaderMode state = ReaderContext.getMode();
        int ev_x = Math.round(ev.getX()), ev_y = Math.round(ev.getY());
        // Down makes sc the current control and re-reads both selection ends from the controls'
        // anchors: stk 0 sets the start, any other stk the end.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {  
        case MotionEvent.ACTION_DOWN:
            ReaderContext.setCurrControl(sc, ev_x, ev_y, true);
            if (ReaderContext.ctx_dlg_ssel != null) {
                for (ScrControl c : ReaderContext.getScrControls()) {
                    ScrCoords coords = smgr.convertPageCoords((int)c.anchor.x, (int)c.anchor.y);
                    if (coords != null)
                        if (c.stk == 0)
                            ReaderContext.ctx_dlg_ssel.setStartPos(coords);
                        else
                            ReaderContext.ctx_dlg_ssel.setEndPos(coords);
                }
            }
            break;
        // Move shifts the current control, maps the drag pointer into page coordinates and moves
        // the start (stk 0) or end of the selection, reselecting the text.
        case MotionEvent.ACTION_MOVE:
            {
                ReaderContext.moveCurrControl(ev_x, ev_y);
                if (ReaderContext.ctx_dlg_ssel != null) {
                    ScrCoords coords = smgr.convertPageCoords(drag.getDragPointerX(), drag.getDragPointerY());
                    if (coords != null) {
                        if (sc.stk == 0)
                            ReaderContext.ctx_dlg_ssel.setStartPos(coords);
                        else
                            ReaderContext.ctx_dlg_ssel.setEndPos(coords);
                        smgr.selectText(ReaderContext.ctx_dlg_ssel);
                    }
                }
            }
            break;
        // Up and cancel finish the drag: in the crop editor the crop rect is divided by the sheet
        // width and height before it is stored, skipped when either size is 0; in the screenshot
        // editor the control rectangle becomes the original shot rect and the editor opens.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (state == ReaderMode.CROP_EDITOR) {
                int sw = smgr.getSheetWidth();
                int sh = smgr.getSheetHeight();
                if (sw > 0 && sh > 0) {
                    ReaderContext.book_crop_rect.left /= sw;
                    ReaderContext.book_crop_rect.top /= sh;
                    ReaderContext.book_crop_rect.right /= sw;
                    ReaderContext.book_crop_rect.bottom /= sh;
                    ReaderContext.setCropRect(ReaderContext.book_crop_rect);
                }
            } else if (state == ReaderMode.SHOT_EDITOR) {
                ReaderContext.orig_shot_rect.set(ReaderContext.scrn_ctrl_rect);
                ract.dmgr.showScreenshotEditor();
            }
            // Clearing the current control must happen before the positions are refreshed from the
            // manager.
            ReaderContext.setCurrControl(null, 0, 0, false);
            sc.updatePosition(smgr);
            // Outside the editors the matching dialog reopens: the context dialog when it was
            // open, otherwise the bookmark dialog chosen by edit_mode.
            if (state != ReaderMode.CROP_EDITOR && state != ReaderMode.SHOT_EDITOR) {
                ReaderContext.showSelectionControls(false);
                if (ReaderContext.ctx_dlg) {
                    if (drag != null)
                        for (ScrControl s : drag.sctrls)
                            s.updatePosition(smgr);
                    ReaderContext.showSelectionControls(false);
                    ract.dmgr.showContextDialog(ReaderContext.ctx_dlg_x, ReaderContext.ctx_dlg_y);
                } else if (ReaderContext.bookmarkEditInfo != null) {
                    if (drag != null)
                        for (ScrControl s : drag.sctrls)
                            s.updatePosition(smgr);
                    // Modes 1 and 4 open the colour dialog, 3 the note dialog, 7 the screenshot
                    // editor, and anything else the general bookmark dialog.
                    switch (ReaderContext.bookmarkEditInfo.edit_mode) {
                    case 1:
                        ract.dmgr.showEditBookmarkColorDialog();
                        break;
                    case 4:
                        ract.dmgr.showEditBookmarkColorDialog();
                        break;
                    case 3:
                        ract.dmgr.showEditBookmarkNoteDialog();
                        break;
                    case 7:
                        ract.dmgr.showScreenshotEditor();
                        break;
                    default:
                        ract.dmgr.showEditBookmarkDialog();
                    }
                }
            }
            break;
        }
        smgr.reader.requestRender();
        return true;
    }
    
    /**
     * Looks up the tap-area command at a frame point for gesture kind tp ("tap", "dbl", "vdr",
     * "hdr", "ltr", "rtl", "ttb", "btt"). The reader's mode picks the area set: PAGE uses page
     * (scrn when fitted to the page), BOOK and SCREEN use scrn, SCROLL uses scrl or ascrl while
     * auto-scrolling.
     */
    Cmd getCommandAtPos(ReaderView rw, int x, int y, String tp, boolean forced_only) {
        if (areas == null || rw == null)
            return null;
        ReaderAreas.Mode mode = null;
        
        // A DEFAULT mode leaves mode null for the areas lookup.
        if (rw != null)
            switch (rw.smgr.dmode) {
            case PAGE:
                mode = ReaderAreas.Mode.page;
                if (rw.smgr.dscale == DisplayScale.FIT_PAGE)
                    mode = ReaderAreas.Mode.scrn;
                break;
            case BOOK: 
            case SCREEN: mode = ReaderAreas.Mode.scrn; break;
            case SCROLL: 
                mode = ReaderAreas.Mode.scrl;
                if (isAutoScrolling(rw))
                    mode = ReaderAreas.Mode.ascrl;
            }
        
        // position relative to the reader's screen rect, in 0..1
        Rect rect = rw.getScreenRect();
        // A reader rect from 0 to 1000 turns x 250 into 0.25.
        float cmd_x = (float)(x - rect.left) / rect.width();
        float cmd_y = (float)(y - rect.top) / rect.height();
        return areas.getCommandAtPos(cmd_x, cmd_y, mode, tp, forced_only); 
    }
    
    /**
     * The last view in jdev's list that is active and contains the point is treated as the top
     * one; with none, the primary reader is returned, which may be null.
     */
    ReaderView getReaderAtPos(int x, int y) {
        ScrView[] readers = jdev.getAllScrViews();
        for (int i = readers.length-1; i >= 0; i--) {
            ReaderView view = (ReaderView)readers[i];
            if (view.isActive() && view.smgr.getViewRect().contains(x, y))
                return view;
        }
        return getPrimaryReader(); 
    }

    /**
     * The reader may handle the command itself with onGotoAction; otherwise the activity runs it.
     * The result is always true.
     */
    private boolean runAreasAction(ReaderView rw, Cmd cmd) {
        boolean default_action = rw == null || !rw.onGotoAction(cmd);
        if (default_action) 
            ract.onAction(rw, cmd); 
        return true;
    }
    
    /**
     * Releases every view whose manager is exiting; the draw code posts MSG_PURGE_VIEWS when it
     * sees one.
     */
    public void purgeReaderViews() {
        ScrView[] readers = jdev.getAllScrViews();
        for (int i = readers.length-1; i >= 0; i--) {
            ScrView rw = readers[i];
            if (rw.smgr.isExitingNow())
                rw.smgr.release();
        }
    }

    /**
     * Closes everything that is open over the page and reports whether anything was closed, so the
     * caller can tell whether the press was used. Each step below sets hasDialogs when it finds
     * something to close.
     */
    public boolean onBackPressed() {
        boolean hasDialogs = false;
        // Any mode other than READER (selection, editors) counts as something open and is cleared.
        if (ReaderContext.getMode() != ReaderMode.READER) {
            ReaderContext.cleanScrContext();
            hasDialogs = true;
        }
        // Touchless mode is switched off and its dialog closed.
        if (gesture_detector.isFeatureEnabled(GestureDetector.Feature.TOUCHLESS)) {
            gesture_detector.setFeature(GestureDetector.Feature.TOUCHLESS, false);
            ract.dmgr.showToast(ract.getString(R.string.msg_touchscreen_on));
            ract.dmgr.closeDialog("touchless_mode_dialog");
            hasDialogs = true;
        } 
        // Auto-scrolling is stopped rather than paused.
        for (ScrView sw : jdev.getAllScrViews())
            if (isAutoScrolling(sw)) {
                hasDialogs = true;
                stopAutoScrolling(sw, false);
            }
        ScrView[] readers = jdev.getAllScrViews();
        // Every active non-primary reader (footnote, crop editor, picture) is released.
        for (int i = readers.length-1; i >= 0; i--) {
            ScrView rw = readers[i];
            if (rw.smgr.drole != DisplayRole.PRIMARY && rw.isActive()) {
                hasDialogs = true;
                rw.smgr.release();
            }
        }
        // Every child except the surface is removed, but only visible ones count as something
        // closed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != null && child != book_surface) {
                if (child.getVisibility() == View.VISIBLE)
                    hasDialogs = true;
                removeViewAt(i);
            }
        }
        if (ract.stopAllDrawers())
            hasDialogs = true;
        if (ract.dmgr.closeAllGotoBack())
            hasDialogs = true;
        if (hasDialogs)
            requestRepaint(false);
        // The page is repainted only when something changed.
        return hasDialogs;
    }


    /**
     * Counts frames drawn by the frame itself; printFPS only resets the counters every two
     * seconds.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        fps_draw_frames ++;
        printFPS();
        super.dispatchDraw(canvas);
    }
    long fps_timestamp;
    int fps_surf_frames, fps_draw_frames;
    /**
     * Resets both frame counters and the timestamp once more than 2000 ms have passed since the
     * last reset.
     */
    void printFPS() {
        long ts = AnimationUtils.currentAnimationTimeMillis();
        if (ts - fps_timestamp > 2000) {
            fps_draw_frames = 0;
            fps_surf_frames = 0;
            fps_timestamp = ts;
        }
    }
    
    /**
     * Runs on the render thread before each primary nextTransit and keeps the primary slot in line
     * with the current primary reader. A running transition is left alone; a state whose manager
     * is gone, exiting or no longer native-alive is dropped. A resting state may start an align
     * animation, and a missing or dummy state is replaced by the reader's base view state.
     */
    private void initPrimaryTransit() {
        ReaderViewState rvs = primary_view_slot.get();
        if (rvs != null) {
            // A transition in progress owns the slot until it ends, so nothing is re-evaluated
            // during it.
            if (rvs.isTransition()) 
                return;
            ScrManager smgr = rvs.getScrMgr();
            if (smgr == null || smgr.isExitingNow() || !smgr.isNativeAlive()) {
                 rvs = null;
                 primary_view_slot.clear();
            }
        } 
        // Same choice of primary reader as searchPrimaryReader.
        ScrView prim = null;
        for (ScrView rw : jdev.getAllScrViews())
            if (rw.smgr.drole == DisplayRole.CROP_EDITOR || rw.smgr.drole == DisplayRole.PRIMARY)
                if (prim == null)
                    prim = rw;
                else if (prim.getForeground() != null && rw.getForeground() == null)
                    prim = rw;
                else if (rw.smgr.drole == DisplayRole.CROP_EDITOR && prim.smgr.drole != DisplayRole.CROP_EDITOR)
                    prim = rw;
        // No primary reader: the slot is emptied and the gesture features are reset.
        if (prim == null) {
            primary_view_slot.clear();
            chooseGestureMode(null); 
            return;
        }
        // When the primary reader changed, the old view state no longer applies.
        if (rvs != null && prim != rvs.getScrMgr().reader) {
            rvs = null;
            primary_view_slot.clear();
        }
        if (rvs != null) {
            ScrManager smgr = rvs.getScrMgr(); 
            PageNoTransit ptr;
            int align_dist;
            // A resting page view without a foreground view is animated back into alignment when
            // PageAlignTransit says it is off.
            if (rvs instanceof PageNoTransit && smgr.reader.getForeground() == null  &&
                    PageAlignTransit.needAligning(ptr = (PageNoTransit)rvs)) 
            {
                new PageAlignTransit(ptr).start();
                setRenderFPS(60, 2);
            } else if (rvs instanceof ScrollNoTransit && !gesture_down && (align_dist = ScrollTransit.needAligning(smgr)) != 0) {
                // A resting scroll view aligns only after the finger is lifted (gesture_down
                // false), so a held touch is not fought by the animation.
                new ScrollTransit(rvs).scrollAlign(ract.ALIGN_VELOCITY, align_dist);
                setRenderFPS(60, 2);
            } else if (rvs instanceof DummyViewState) {
                // A dummy state is replaced once the reader can supply a real base state; until
                // then it stays and is retried on the next frame.
                ReaderViewState new_rvs = ((ReaderView)prim).makeBaseViewState();
                if (new_rvs != null && !(new_rvs instanceof DummyViewState)) {
                    primary_view_slot.swap(new_rvs);  
                    chooseGestureMode((ReaderView)prim);
                }
            }
        } else {
            // A fresh slot gets the reader's base state, and gestures follow that reader's mode.
            ReaderViewState new_rvs = ((ReaderView)prim).makeBaseViewState();
            primary_view_slot.swap(new_rvs);
            chooseGestureMode((ReaderView)prim);
        }
    } 

    /**
     * Popup counterpart of initPrimaryTransit for the footnote reader: drops dead or stale states,
     * aligns a resting scroll view after the finger is lifted, and replaces missing or dummy
     * states with the reader's base state.
     */
    private void initPopupTransit() {
        ReaderViewState rvs = popup_view_slot.get();
        if (rvs != null) {
            if (rvs.isTransition()) 
                return;
            ScrManager smgr = rvs.getScrMgr();
            if (smgr == null || smgr.isExitingNow() || !smgr.isNativeAlive()) {
                 rvs = null;
                 popup_view_slot.clear();
            }
        } 
        // With no footnote reader the popup slot is emptied.
        ReaderView popup = getFootnoteReader();
        if (popup == null) {
            popup_view_slot.clear();
            return;
        }
        if (rvs != null && popup != rvs.getScrMgr().reader) {
            rvs = null;
            popup_view_slot.clear();
        }
        if (rvs != null) {
            ScrManager smgr = rvs.getScrMgr(); 
            // An alignment in progress returns at once so the dummy check below is not reached in
            // the same call.
            if (rvs instanceof ScrollNoTransit && !gesture_down) {
                int align_dist = ScrollTransit.needAligning(smgr);
                if (align_dist != 0) { 
                    new ScrollTransit(rvs).scrollAlign(ract.ALIGN_VELOCITY, align_dist);
                    setRenderFPS(60, 2);
                    return;
                }
            } 
            if (rvs instanceof DummyViewState) {
                ReaderViewState new_rvs = popup.makeBaseViewState();
                if (new_rvs != null && !(new_rvs instanceof DummyViewState)) {
                    popup_view_slot.swap(new_rvs);  
                }
            }
        } else {
            ReaderViewState new_rvs = popup.makeBaseViewState();
            popup_view_slot.swap(new_rvs);
        }
    } 
    
    
    /**
     * Loads or frees the surface data of one manager's images and releases images that are no
     * longer needed. Must run on the render thread, which owns the surface data; any other thread
     * gets an IllegalStateException.
     */
    private void processImages(ScrManager smgr) {
        if (Thread.currentThread() != book_surface.getRenderThread())
            throw new IllegalStateException("Called not in rendering thread");

        ScrPos cpos = smgr.getCurrPos();
        // A manager marked exit-pending keeps only the images it still shows while a zoom
        // animation runs.
        boolean is_transient = smgr.isExitPending();
        ScrImage[] images = smgr.getAllScrImages();
        for (ScrImage img : images) {
            // With bit 0x100 set, bit 1 alone decides whether the image has surface data loaded.
            if ((img.flags & 0x100) != 0) {
                if ((img.flags & 1) != 0) {
                    if (img.getSurfaceData() == null)
                        book_surface.loadSurfaceData(img);
                } else if (img.getSurfaceData() != null)
                    book_surface.freeSurfaceData(img);
            } else if (!img.isNativeAlive()) {
                // An image whose native side is gone loses its data and is released.
                book_surface.freeSurfaceData(img);
                img.release();
            } else if (!is_transient) {
                // For a manager that is not exit-pending, needSurfaceData decides.
                if (img.needSurfaceData()) {
                    if (img.getSurfaceData() == null)
                        book_surface.loadSurfaceData(img);
                } else if (img.getSurfaceData() != null)
                    book_surface.freeSurfaceData(img);
            } else if (cpos == null) {
                // An exit-pending manager without a current position keeps no images.
                book_surface.freeSurfaceData(img);
                img.release();
            } else if (smgr.dmode == DisplayMode.PAGE) {
                // In PAGE mode an exit-pending manager keeps only images of the current section
                // and screen that still overlap the frame once mapped through the page view's
                // matrix.
                int cp_sectno = cpos.getSectNo();
                int cp_screno = cpos.getScreNo();
                if (img.secno != cp_sectno || img.scrno != cp_screno) {
                    book_surface.freeSurfaceData(img);
                    img.release();
                } else {
                    // Image rectangle in page coordinates before mapping.
                    temp_frect.set(img.ix, img.iy, img.ix + img.iw, img.iy + img.ih);
                    ScrManager.PageView pv = smgr.getPageView(cpos);
                    if (pv == null) {
                        book_surface.freeSurfaceData(img);
                        img.release();
                    } else {
                        // Maps the rectangle into frame coordinates for the overlap test.
                        pv.getMVMatrix().mapRect(temp_frect);
                        if (!temp_frect.intersects(0, 0, smgr.reader.getFrameWidth(), smgr.reader.getFrameRect().height())) {
                            book_surface.freeSurfaceData(img);
                            img.release();
                        }
                    }
                }
            } else if (smgr.dmode == DisplayMode.SCREEN) {
                // In SCREEN mode only the section and screen test applies; other modes keep all
                // images.
                int cp_sectno = cpos.getSectNo();
                int cp_screno = cpos.getScreNo();
                if (img.secno != cp_sectno || img.scrno != cp_screno) {
                    book_surface.freeSurfaceData(img);
                    img.release();
                }
            }
        }
        // An exiting manager is released here, after its images were handled; images still alive
        // are only logged.
        if (smgr.isExitingNow()) {
            images = smgr.getAllScrImages();
            for (ScrImage img : images)
                if (img.isNativeAlive())
                    Log.w("PBRD DRAW", "Alive image %s in exited scr manager", img); 
            smgr.release();
        }
    }
    
    /**
     * Lighter pass that updates every view and advances the primary view state without drawing.
     * Returns the primary state's nextTransit result when the primary state is real; with no state
     * or a dummy one it schedules another render in 167 ms and returns 1 (or the dummy's result).
     */
    int checkDrawBook(DrawWrapper drawer, int book_draw_flags, long atime) {
        int check_result = 1;
        try {
            // Each view refreshes its elements, images and position before the transit runs, as in
            // drawBook.
            for (ScrView rw : jdev.getAllScrViews()) {
                if (rw.smgr.isExitingNow()) {
                    // Views are not released here; the UI thread purges them after this message.
                    ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
                }
                rw.smgr.updateScrElements(); 
                processImages(rw.smgr);
                rw.smgr.updateScrPos(rw.smgr.getCurrPos());
            }
            ReaderViewState ptr;
            // nextTransit may swap the slot's state (e.g. a transit ending); the loop repeats
            // until the state that ran is still the one in the slot.
            do {
                check_result = 1;
                initPrimaryTransit();
                ptr = primary_view_slot.get();
                if (ptr == null)
                    break;
                check_result = ptr.nextTransit(atime, book_draw_flags);
            } while (ptr != primary_view_slot.get());
            if (ptr != null && !(ptr instanceof DummyViewState))
                return check_result;
            // With no real view yet, keep polling at about six frames a second.
            book_surface.requestRenderIn(167L, true);
        } catch (Exception e) {
            Log.e(TAG, e, "checkDrawBook");
        }
        return check_result;
    }
    
    /**
     * Draws one frame on the render thread. Per-frame markers are reset, the primary then the
     * popup state are advanced and drawn (the popup clipped to the footnote rect), then the status
     * bar, editor strokes, page-margin guides, bookmark icon, busy image and gesture trail.
     * Finally drawn markers are committed and the last drawn page recorded. Exceptions are logged,
     * not thrown.
     */
    void drawBook(DrawWrapper drawer, int book_draw_flags) {
        try {
            // One animation time for the whole frame, shared by both slots.
            long atime = AnimationUtils.currentAnimationTimeMillis();
            for (ScrView rw : jdev.getAllScrViews()) {
                if (rw.smgr.isExitingNow()) {
                    ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
                }
                rw.smgr.updateScrElements(); 
                processImages(rw.smgr);
                // Selections start the frame marked not drawn with their back rectangles cleared;
                // the end-of-frame loop swaps buffers and hides those still marked.
                for (ScrSelection ssel : rw.smgr.getAllSelections()) {
                    ssel.tmp_not_drawn = true;
                    if (ssel.drects != null)
                        Arrays.fill(ssel.drects, 0);
                }
                // Bit 8 of each image is cleared here; at the end of the frame bit 4 takes its
                // value.
                for (ScrImage simg : rw.smgr.getAllScrImages())
                    simg.flags &= ~8;
                rw.smgr.updateScrPos(rw.smgr.getCurrPos());
                // The crop editor with an empty crop rect keeps asking the dialogs to refresh.
                if (rw.smgr.drole == DisplayRole.CROP_EDITOR && ReaderContext.book_crop_rect.isEmpty()) {
                    ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 50);
                }
            }
            if (show_autodetected_culumns)
                book_draw_flags |= 0x20;
            // Bit 4 of the draw flags marks a screenshot pass.
            boolean screenshot = (book_draw_flags & 4) != 0;
            // Text handles (stk 0 and 1) are marked not drawn; after drawing, not_drawn_at_all
            // records the result, and drawControls hides their popups.
            for (ScrControl sc : ReaderContext.getScrControls())
                if (sc.stk >= 0 && sc.stk <= 1)
                    sc.not_drawn_yet = true;
            // A background is dark when its three colour channels sum below 381: 0x202020 sums to
            // 96, so it is dark.
            int bg = ract.prf_color_background;
            int val = (bg & 0xFF) + ((bg >> 8) & 0xFF) + ((bg >> 16) & 0xFF);
            drawer.is_theme_dark = (val < 127 * 3);
            boolean has_visible_bookmarks = false;
            int check_transit = 1;
            ReaderViewState ptr;
            // Same advance loop as checkDrawBook, repeating while nextTransit swaps the slot.
            do {
                initPrimaryTransit();
                ptr = primary_view_slot.get();
                if (ptr == null)
                    break;
                check_transit = ptr.nextTransit(atime, book_draw_flags);
            } while (ptr != primary_view_slot.get());
            if (ptr != null) {
                // On the cover display only screenshot passes actually draw.
                if (!ReaderContext.useCoverDisplay || screenshot)
                    ptr.drawTransit(drawer, book_draw_flags);
                ScrManager smgr = ptr.getScrMgr();
                // Once stable, the current position is committed and page info updated; a cover
                // view also schedules showing on the cover.
                if (ptr.isStable() && smgr != null) {
                    smgr.setCurrentPos(true, true);
                    if (smgr.getCurrPos() != null)
                        ((ReaderView)smgr.reader).setDrawnPageInfo();
                    if (ReaderContext.useCoverDisplay && !screenshot && smgr.display_id == 1)
                        ract.handler.resendMessageDelayed(ReaderActivity.MSG_SHOW_ON_COVER, null, 17);
                }
                // Any visible bookmark selection makes the bookmark icon appear at the end of the
                // frame.
                if (smgr != null) 
                    for (ScrSelection ssel : smgr.getAllSelections()) {
                        if (ssel.is_mark && ssel.is_visible)
                            has_visible_bookmarks = true;
                    }
            }
            // Popup view state, advanced the same way; its result is not used.
            do {
                initPopupTransit();
                ptr = popup_view_slot.get();
                if (ptr == null)
                    break;
                ptr.nextTransit(atime, book_draw_flags);
            } while (ptr != popup_view_slot.get());
            if (ptr != null) {
                // st stays -1 when no clip was pushed, so the finally block only pops a clip it
                // pushed.
                int st = -1;
                {
                    ReaderView rw = getFootnoteReader();
                    if (rw != null && rw.smgr.drole == DisplayRole.FOOTNOTE) {
                        Rect vr = rw.smgr.getViewRect();
                        temp_frect.set(vr);
                        // The footnote is clipped to its view rect and gets a solid background
                        // fill first.
                        st = drawer.pushClipRect(temp_frect, false);
                        drawer.drawRect(temp_frect, 0xFFEAE6DB);
                    }
                }
                try {
                    if (!ReaderContext.useCoverDisplay || screenshot)
                        ptr.drawTransit(drawer, book_draw_flags);
                    if (ptr.isStable() && ptr.getScrMgr() != null) {
                        ScrManager smgr = ptr.getScrMgr();
                        smgr.setCurrentPos(true, true);
                        if (smgr.getCurrPos() != null)
                            ((ReaderView)smgr.reader).setDrawnPageInfo();
                        if (ReaderContext.useCoverDisplay && !screenshot && smgr.display_id == 1)
                            ract.handler.resendMessageDelayed(ReaderActivity.MSG_SHOW_ON_COVER, null, 17);
                    }
                } finally {
                    if (st != -1) drawer.popClipRect(st);
                }
            }
            // Status bar. Left text is page/count(percent), e.g. pgno 4 of 120 at 3.3% gives
            // "5/120(3%)"; the centre is the book title and the right the clock as HH:MM.
            if (ract.prf_display_sbar_show) {
                StatusFormat sf = sbar_format;
                if (sf == null && (sf = setupStatusFormat()) == null) 
                    return;
                // Negative progress becomes 0 and 0.9999 or more becomes 1.
                float progress = jdev.getPropertyFloat("doc.read_progress", 0);
                if (progress < 0) progress = 0;
                if (progress >= 0.9999f) progress = 1;
                int pgno = ReaderContext.last_drawn_vpage;
                Document doc = ReaderContext.getDocument();
                String  ltxt = pgno < 0 || doc == null || doc.getPageCount() <= 0 ? null :
                String.format("%1$d/%2$d(%3$d%%)", pgno + 1, doc.getPageCount(), (int)(progress * 100));
                String ctxt = doc == null ? null : jdev.getPropertyValue("doc.book-title");
                String rtxt = String.format("%tR", System.currentTimeMillis());
                // Progress is rounded down to steps of 1/256 (1/3 becomes 85/256) so small changes
                // do not redraw the bar.
                progress = (int)(256 * progress) / 256.0f;
                // When nothing changed the cached image is drawn as it is; otherwise it is rebuilt
                // first and the last argument tells the drawer so.
                if (bsbar != null && progress == sf.progress && TextUtils.equals(ltxt, sf.ltxt) && TextUtils.equals(ctxt, sf.ctxt) && TextUtils.equals(rtxt, sf.rtxt))
                    drawer.drawStatusAndProgress(bsbar, ract.prf_display_sbar_y_top, true);
                else {
                    sf.progress = progress;
                    sf.ltxt = ltxt;
                    sf.ctxt = ctxt;
                    sf.rtxt = rtxt;
                    drawStatusAndProgress(sf);
                    drawer.drawStatusAndProgress(bsbar, ract.prf_display_sbar_y_top, false);
                }
            }
            for (ScrControl sc : ReaderContext.getScrControls())
                if (sc.stk >= 0 && sc.stk <= 1)
                    sc.not_drawn_at_all = sc.not_drawn_yet;
            // The screenshot editor keeps its controls on the control rectangle and outlines it.
            if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR) {
                RectF cr = ReaderContext.scrn_ctrl_rect;
                for (ScrControl sc : ReaderContext.getScrControls())
                    sc.updatePosition(cr, cr, ract.dmgr.CELL_SIZE);
                drawer.drawCropStrokes(cr.left, cr.top, cr.right, cr.bottom, false);
            }
            // Margin guides use a value in thousandths of the width: 50 on a 1000-wide frame draws
            // strokes at 50 and 950 horizontally and 50 from top and bottom.
            if (ract.isDrawingPageMargins()) {
                ReaderViewState primary_rvs = primary_view_slot.get();
                if (primary_rvs != null && primary_rvs.getScrMgr() != null) {
                    int m = ract.getDrawingPageMarginsPoints();
                    ScrManager smgr = primary_rvs.getScrMgr();
                    // A single-column page gets one frame of strokes.
                    if (!smgr.drawn_as_multi_column) {
                        int w = full_scrn_rect.width();
                        int l = Math.round(m*0.001f * w);
                        int r = w - l;
                        int t = l;
                        int b = full_scrn_rect.height() - t;
                        drawer.drawCropStrokes(l, t, r, b, false);
                    } else {
                        // Two columns: each half of the width gets its own frame, the second
                        // shifted right by one half.
                        int w = full_scrn_rect.width() / 2;
                        int l = Math.round(m*0.001f * w);
                        int r = w - l;
                        int t = l;
                        int b = full_scrn_rect.height() - t;
                        drawer.drawCropStrokes(l, t, r, b, false);
                        l += w;
                        r += w;
                        drawer.drawCropStrokes(l, t, r, b, false);
                    }
                }
            }
            // Commits this frame's markers: bit 4 of each image takes the value of bit 8, each
            // selection swaps its front and back rectangles, and selections not drawn this frame
            // become invisible. takeSelectionAt hit-tests the front rectangles.
            for (ScrView rw : jdev.getAllScrViews()) {
                for (ScrImage simg : rw.smgr.getAllScrImages())
                    if ((simg.flags & 8) != 0)
                        simg.flags |= 4;
                    else
                        simg.flags &= ~4;
                for (ScrSelection ssel : rw.smgr.getAllSelections()) {
                    float[] tmp = ssel.frects;
                    ssel.frects = ssel.drects;
                    ssel.drects = tmp;
                    boolean is_visible = ssel.is_visible;
                    if (ssel.tmp_not_drawn) {
                        ssel.is_visible = false;
                    }
                }
            }
            // The bookmark icon is drawn at the top-right of the primary screen, one icon width
            // (or one cell when the drawable has no width) from the edge.
            if (has_visible_bookmarks) {
                int w = ract.dmgr.getCellSize();
                BookmarkIcon icon = BookmarkIcon.BOOKMARK;
                Drawable dr = icon.makeDrawable(ract.getResources(), 0, 0);
                if (dr != null && dr.getIntrinsicWidth() > 0) w = dr.getIntrinsicWidth();
                ReaderViewState primary_rvs = primary_view_slot.get();
                if (primary_rvs != null && primary_rvs.getScrMgr() != null) {
                    ScrManager smgr = primary_rvs.getScrMgr();
                    int x = smgr.scrn_width - w;
                    int y = 0;
                    drawer.drawBookmarkIcon(BookmarkIcon.BOOKMARK, x, y, null);
                }
            }
            // The speech engine refreshes its highlighted selection after positions changed this
            // frame.
            ScrTTS tts = jdev.getTTS();
            if (tts != null) tts.updateScrSelection();
            // When the transit result has bit 1 or bit 8 set, the busy image is shown and another
            // render is scheduled in 167 ms.
            if ((check_transit & (1 | 8)) != 0) {
                book_surface.requestRenderIn(167L, true);
                if (!ReaderContext.useCoverDisplay)
                    drawer.drawBusyImage("Preparing document view", full_scrn_rect.width(), full_scrn_rect.height());
            }
            if (!ReaderContext.useCoverDisplay) {
                // A gesture trail still being drawn keeps requesting frames.
                if (gesture_detector.drawGesture(drawer))
                    book_surface.requestRender();
                // The controls need updating on the UI thread while drag controls exist or popups
                // are still shown, so they can be moved or dismissed.
                if (ReaderContext.getDragControls() != null || ctrl_windows != null)
                    ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_CONTROLS, null, 0);
            }
            // Dialogs are refreshed 200 ms after the drawn page changes, and only then.
            int drawn_vpage = -1;
            ReaderView prim_reader = getPrimaryReader();
            if (prim_reader != null) {
                ScrPos cp = prim_reader.smgr.getCurrPos();
                if (cp != null) drawn_vpage = cp.getPageNo();
            }
            if (ReaderContext.last_drawn_vpage != drawn_vpage) {
                ReaderContext.last_drawn_vpage = drawn_vpage;
                ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 200);
            }
        } catch (Exception e) {
            Log.e(TAG, e, "drawBook");
        }
    }

    /**
     * Keeps the handle popups in sync with ReaderContext's drag controls; runs on the UI thread
     * (MSG_UPDATE_CONTROLS). Without drag controls all popups are dismissed; otherwise they are
     * created once per control set and moved to the controls' anchors.
     */
    void drawControls() {
        ReaderContext.DragControls drag = ReaderContext.getDragControls();
        // ctrl_windows is reset to null so the next set of controls gets fresh windows.
        if (drag == null) {
            if (ctrl_windows != null) {
                for (PopupWindow pw : ctrl_windows) 
                    if (pw != null) pw.dismiss();
                ctrl_windows = null;
            }
        } else {
            // The windows are built only once per set of controls, with one slot per control.
            if (ctrl_windows == null) {
                ctrl_matrix.reset();
                ctrl_windows = new PopupWindow[drag.sctrls.length];
                for (int i = 0; i < drag.sctrls.length; i++) {
                    ScrControl sctrl = drag.sctrls[i];
                    ImageView image_view;
                    Drawable dr; 
                    int res_dr = 0; 
                    String name_dr = null; 
                    image_view = new ImageView(ract);
                    image_view.setScaleType(ImageView.ScaleType.CENTER);
                    int width = CROP_SELECTOR_SIZE;
                    int height = CROP_SELECTOR_SIZE;
                    // stk 0 and 1 are text handles drawn through the shared matrix at
                    // text-selector size; the paired stk values map to the four crop icons; any
                    // other stk gets no window.
                    switch (sctrl.stk) {
                    case 0:
                    case 1:
                        res_dr = R.drawable.text_selector;
                        name_dr = "ifaceTextSelector"; 
                        image_view.setScaleType(ImageView.ScaleType.MATRIX);
                        image_view.setImageMatrix(ctrl_matrix);
                        width = TEXT_SELECTOR_WIDTH;
                        height = TEXT_SELECTOR_HEIGHT;
                        break;
                    case 6:
                    case 24:
                        res_dr = R.drawable.icon_crop_0; 
                        name_dr = "ifaceCropSelector0";
                        break;
                    case 12:
                    case 18:
                        res_dr = R.drawable.icon_crop_1; 
                        name_dr = "ifaceCropSelector1"; 
                        break;
                    case 4:
                    case 16:
                        res_dr = R.drawable.icon_crop_2; 
                        name_dr = "ifaceCropSelector2"; 
                        break;
                    case 2:
                    case 8:
                        res_dr = R.drawable.icon_crop_3; 
                        name_dr = "ifaceCropSelector3"; 
                        break;
                    }
                    // The popups neither take focus nor touches, so touches still reach this frame
                    // and nearestScrControl.
                    if (res_dr != 0) {
                        PopupWindow popup_window = new PopupWindow(this);
                        popup_window.setClippingEnabled(false);
                        popup_window.setFocusable(false);
                        popup_window.setTouchable(false);
                        // A drawable from dmgr.makeDrawable is preferred; the bundled resource is
                        // the fallback.
                        dr = ract.dmgr.makeDrawable(name_dr, null); 
                        if (dr == null)
                            dr = getResources().getDrawable(res_dr);
                        image_view.setImageDrawable(dr);
                        image_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));
                        popup_window.setContentView(image_view);
                        popup_window.setAnimationStyle(R.style.AppearAnimationStyle);
                        popup_window.setWidth(width);
                        popup_window.setHeight(height);
                        ctrl_windows[i] = popup_window;
                    }
                }
            }
            // Positions each control's popup from its anchor.
            for (int i = 0; i < drag.sctrls.length; i++) {
                ScrControl sctrl = drag.sctrls[i];
                PopupWindow popup_window = ctrl_windows[i];
                if (popup_window == null) continue;
                int x = (int)sctrl.anchor.x, y = (int)sctrl.anchor.y;
                // Crop handles are centred on their anchor.
                if (sctrl.stk > 1) {
                    int sz = CROP_SELECTOR_SIZE;
                    x -= sz/2;  y -= sz/2;
                } else { 
                    // A text handle that was not drawn in the last frame is hidden until it is
                    // drawn again.
                    if (sctrl.not_drawn_at_all) {
                        if (popup_window.isShowing())
                            popup_window.dismiss();
                        continue;
                    }
                    int w = TEXT_SELECTOR_WIDTH;
                    int h = TEXT_SELECTOR_HEIGHT;
                    ImageView image_view = (ImageView)popup_window.getContentView();
                    Drawable dr = image_view.getDrawable();
                    // The drawable is right-aligned within the handle width before any mirroring.
                    ctrl_matrix.setTranslate(w - dr.getIntrinsicWidth(), 0);
                    // flip_mode 0 and 1 put the handle below the text line, 2 and 3 above it; 1
                    // and 3 mirror it horizontally, 2 and 3 vertically, and modes 0 and 2 also
                    // move it one width to the left.
                    switch (sctrl.flip_mode) {
                    case 0:
                        image_view.setImageMatrix(ctrl_matrix);
                        x -= w;  y += (sctrl.position.height()/2);
                        break;
                    case 1:
                        ctrl_matrix.postScale(-1, 1, w/2, 0);
                        image_view.setImageMatrix(ctrl_matrix);
                        y += (sctrl.position.height()/2);
                        break;
                    case  2:
                        ctrl_matrix.postScale(1, -1, 0, h/2);
                        image_view.setImageMatrix(ctrl_matrix);
                        x -= w;
                        y -= h + (sctrl.position.height()/2);
                        break;
                    case  3:
                        ctrl_matrix.postScale(-1, -1, w/2, h/2);
                        image_view.setImageMatrix(ctrl_matrix);
                        y -= h + (sctrl.position.height()/2);
                        break;
                    }
                    // The handle being dragged follows the finger by the drag offset.
                    if (sctrl == drag.getCurrControl()) {
                        x += drag.getDragOffsX();
                        y += drag.getDragOffsY();
                    }
                }
                // Anchors are in frame coordinates; popups are placed in screen coordinates.
                x += LEFT_ON_SCREEN;
                y += TOP_ON_SCREEN;
                if (!popup_window.isShowing())
                    popup_window.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
                else
                    popup_window.update(x, y, -1, -1);
            }
        }
    }

    /**
     * Starts the busy indicator cycle: when any task reaches the start level and no cycle runs, it
     * marks the cycle started and sends the first progress update after 750 ms.
     */
    public void busyStatusChanged() {
        boolean has_progress_to_show = false;
        for (DisplayTask dt : DisplayTask.VALUES)
            if (dt.busy_level >= PROGRESS_START_BUSY_LEVEL) {
                has_progress_to_show = true;
                break;
            }
        if (has_progress_to_show && !progress_started) {
            progress_started = true;
            progress_showing = false;
            progress_exiting = false;
            ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_START_INTERVAL);
        }
    }
    
    /**
     * progress_started: an update cycle is scheduled; progress_showing: the popup is on screen;
     * progress_exiting: one idle update has passed and the next one hides it.
     */
    boolean progress_started, progress_showing, progress_exiting;
    /**
     * Handles each progress update: shows the busy popup while work continues and re-sends the
     * update every 400 ms, and hides it only after two consecutive idle updates.
     */
    void drawBusyState() {
        boolean has_progress_to_show = false;
        // Once showing, a lower busy level keeps the popup up, so it does not flicker as levels
        // change.
        if (progress_showing) {
            for (DisplayTask dt : DisplayTask.VALUES)
                if (dt.busy_level >= PROGRESS_SHOW_BUSY_LEVEL) {
                    has_progress_to_show = true;
                    break;
                }
        } else {
            for (DisplayTask dt : DisplayTask.VALUES)
                if (dt.busy_level >= PROGRESS_START_BUSY_LEVEL) {
                    has_progress_to_show = true;
                    break;
                }
        }
        // The popup is created on first use and shown at the bottom centre, five cells up; each
        // busy update cancels a pending hide.
        if (has_progress_to_show) {
            if (busy_window == null) {
                busy_window = new PopupWindow(ReaderFrame.this);
                busy_window.setBackgroundDrawable(new BitmapDrawable(ract.getResources(), (Bitmap)null));
                View busyView = ract.getLayoutInflater().inflate(R.layout.busy_layout, null);
                busy_window.setContentView(busyView);
                busy_window.setAnimationStyle(R.style.AppearAnimationStyle);
                busy_window.setWidth(LayoutParams.WRAP_CONTENT);
                busy_window.setHeight(LayoutParams.WRAP_CONTENT);
            }
            ProgressBar bar = (ProgressBar)busy_window.getContentView().findViewById(R.id.progress_busy);
            
            if (!busy_window.isShowing()) {
                busy_window.showAtLocation(ReaderFrame.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, ract.dmgr.CELL_SIZE * 5);
                progress_showing = true;
            }
            progress_exiting = false;
            ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_UPDATE_INTERVAL);
        } else if (busy_window == null) {
            progress_started = false;
            progress_showing = false;
        } else {
            //Hide progress bar with delay
            if (progress_exiting && busy_window.isShowing()) {
                // Second idle update in a row: the popup is dismissed and the cycle ends.
                progress_started = false;
                progress_showing = false;
                busy_window.dismiss();
            } else {
                // First idle update: arm the hide and check again after 400 ms.
                ract.handler.sendEmptyMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, PROGRESS_UPDATE_INTERVAL);
                progress_exiting = true;
            }
        }
    }
    
    StatusFormat getStatusBarFormat() {
        return sbar_format;
    }
    
    /**
     * Draws the status bar into bsbar, reallocating it when the frame width or bar height changed:
     * background, progress track and fill, left text, right text with battery icon, then the
     * centre text clipped between them.
     */
    void drawStatusAndProgress(StatusFormat sf) {
        if (psbar == null) 
            psbar = new Paint();
        int w = getWidth();
        int h = sf.height;
        
        if (bsbar == null)
            bsbar = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        else if (bsbar.getWidth() != w || bsbar.getHeight() != h)
            bsbar = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bsbar);
        Rect r = temp_irect;
        
        psbar.setTextSize(sf.text_size);
        int bg = sf.background;
        // Same dark-background test as drawBook: channel sum below 381.
        int val = (bg & 0xFF) + ((bg >> 8) & 0xFF) + ((bg >> 16) & 0xFF);
        boolean is_theme_dark = val < 127*3;
        psbar.setColor(sf.background);
        psbar.setStyle(Paint.Style.FILL);
        r.set(0, 0, w, h);
        canvas.drawRect(r, psbar);
        
        // The track sits next to the page: at the top of a bottom bar and at the bottom of a top
        // bar.
        psbar.setColor(is_theme_dark ? Color.DKGRAY : Color.LTGRAY);
        if (sf.bottom) {
        	int top = sf.pad_top + 0;
        	r.set(sf.pad_left, top, w-sf.pad_right, top+sf.progress_height);
        } else {
        	int bottom = h - sf.pad_bottom;
        	r.set(sf.pad_left, bottom - sf.progress_height, w - sf.pad_right, bottom);
        }
        canvas.drawRect(r, psbar);
        // The fill is inset by the border width inside the track.
        r.inset(sf.progress_border, sf.progress_border);
        if (sf.progress > 0) {
        	if (sf.progress > 1) sf.progress = 1;
        	psbar.setColor(is_theme_dark ? Color.LTGRAY : Color.DKGRAY);
        	// A track 1000 pixels wide at progress 0.25 gets a 250-pixel fill.
        	int len = Math.round(r.width() * sf.progress);
        	r.right = r.left + len;
        	canvas.drawRect(r, psbar);
        }
        // Text colour contrasts with the background.
        psbar.setColor(is_theme_dark ? Color.LTGRAY : 0xFF222222);

        // crop_left and crop_right grow by each side text's width plus 2, leaving the space in
        // between for the centre text.
        int crop_left = sf.pad_left, crop_right = sf.pad_right, bot;
        // Baseline position: above the bottom padding for a bottom bar, above the track for a top
        // bar.
        if (sf.bottom)
        	bot = h - sf.pad_top;
        else
        	bot = h - sf.pad_text - sf.progress_height - sf.pad_bottom;
        if (!TextUtils.isEmpty(sf.ltxt)) {
            psbar.setTextAlign(Paint.Align.LEFT);
            psbar.setTypeface(sf.ltf);
            psbar.getTextBounds(sf.ltxt, 0, sf.ltxt.length(), r);
            // getTextBounds leaves the text's right edge in r.right, used here as its width.
            crop_left += r.right + 2;
            canvas.drawText(sf.ltxt, sf.pad_left, bot - psbar.descent(), psbar);
        }
        if (!TextUtils.isEmpty(sf.rtxt)) {
        	psbar.setTextAlign(Paint.Align.RIGHT);
            psbar.setTypeface(sf.rtf);
        	psbar.getTextBounds(sf.rtxt, 0, sf.rtxt.length(), r);
            crop_right += r.right + 2;
        	canvas.drawText(sf.rtxt, w - sf.pad_right, bot - psbar.descent(), psbar);
        	// The battery icon is scaled to the text height keeping its aspect (24x48 becomes
        	// 12x24 for 24-pixel text) and placed left of the clock.
        	if (sf.battery_icon != null) {
        	    int biw = sf.battery_icon.getIntrinsicWidth(), bih = sf.battery_icon.getIntrinsicHeight();
        	    if (biw > 0 && bih > 0) {
        	        biw = (int)(biw * (sf.text_size/(float)bih));
        	        bih = sf.text_size;
        	        int bit = bot - (sf.text_size + bih)/2;
        	        int bir = w - crop_right - sf.pad_text;
        	        sf.battery_icon.setBounds(bir - biw, bit, bir, bit + bih);
        	        sf.battery_icon.draw(canvas);
        	        // The icon's width and gap are added to the right crop.
        	        crop_right += sf.pad_text + biw + 2;
        	    }
        	}
        }
        // The centre text is clipped between the side texts.
        if (!TextUtils.isEmpty(sf.ctxt)) {
        	psbar.setTypeface(sf.ctf);
        	r.set(crop_left, 0, w - crop_right, h);
        	canvas.save();
        	canvas.clipRect(r);
        	psbar.getTextBounds(sf.ctxt, 0, sf.ctxt.length(), r);
        	// The text is centred on the bar only if it fits between equal margins of the larger
        	// crop on both sides; otherwise it starts at crop_left and the clip cuts it off.
        	int crop = Math.max(crop_left, crop_right);
        	if (r.width() < (w - crop*2)) {
        		psbar.setTextAlign(Paint.Align.CENTER);
        		canvas.drawText(sf.ctxt, w/2, bot - psbar.descent(), psbar);
        	} else {
        		psbar.setTextAlign(Paint.Align.LEFT);
        		canvas.drawText(sf.ctxt, crop_left, bot - psbar.descent(), psbar);
        	}
        	canvas.restore();
        }
    }
    
    //================= GestureListener 
    
    boolean gesture_down;
    /**
     * Called when the touch has ended. It clears gesture_down (which blocks scroll alignment in
     * initPrimaryTransit and initPopupTransit), resumes auto-scrolling paused by the touch, and
     * stops an interactive page animation still in progress with cancel set.
     */
    @Override
    public void onTouchIdle(GestureDetector detector) {
        ract.stopDragCommand();
        gesture_down = false;
        for (ScrView rw : jdev.getAllScrViews()) {
            ScrollTransit trn = getScrollTransit(rw);
            if (trn != null && trn.isScrollPaused())
                resumeAutoScrolling(rw);
        }
        if (ract.isFragmentStarted("page_animation_fragment")) {
            PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
            if (past != null && past.isInteractive()) {
            	past.stopInteraction(true);
            }
        }
    }
    
    /**
     * Touch down: stops a drag command, marks gesture_down, lets every view update its down state
     * and pauses or stops scrolling. Always reports handled unless an exception occurs.
     */
    @Override
    public boolean onTouchDown(GestureDetector detector, int x, int y) {
        boolean handled = false;
        try {
            handled = true;
            
            ract.stopDragCommand();
            
            gesture_down = true;
            requestRepaint(false);
            
            for (ScrView rw : jdev.getAllScrViews()) {
                ((ReaderView)rw).updateOnDownState();
                // stopAutoScrolling returns true when it stopped a scroll that was not
                // auto-scrolling; the tap is then cancelled so the touch that stops a scroll does
                // not also act as a tap.
                if (stopAutoScrolling(rw, true))
                    gesture_detector.cancelTap();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "onTouchDown");
        }
        return handled;
    }

    /**
     * Tries to pick a bookmark under a tap and reports whether it did. In stick mode with the edit
     * dialog visible, the dialog is pointed at the highlight or icon under the point; otherwise a
     * tapped bookmark icon opens the note dialog for that bookmark.
     */
    private boolean trySelectBookmark(ReaderView rw, int x, int y) {
        boolean selected = false;
        // A null reader means look it up from the point.
        if (rw == null) {
            rw = getReaderAtPos(x, y);
            if (rw == null) 
                return selected;
        }
        BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
        if (bei != null && bei.stick_mode) {
            EditBookmark dlg = (EditBookmark)ract.dmgr.getDialog("edit_bookmark_dialog");
            if (dlg != null && dlg.isVisible()) {
                BookmarkItem bookmark = rw.smgr.takeBookmarkAt(x, y);
                if (bookmark == null)
                    bookmark = rw.smgr.takeBookmarkIconAt(x, y);
                // A miss clears the dialog's bookmark but still counts as selected when the edit
                // already holds bookmarks.
                if (bookmark == null) {
                    selected = !bei.bookmarks.isEmpty();
                    dlg.setNewBookmark(null, null);
                } else {
                    ScrSelection ssel = rw.smgr.getScrSelection(bookmark.getSelectionKey());
                    // A bookmark without an on-screen selection falls back to the current context
                    // selection, if any.
                    if (ssel == null) {
                        if (ReaderContext.ctx_dlg_ssel != null) {
                            dlg.setNewBookmark(null, ReaderContext.ctx_dlg_ssel);
                            selected = true;
                        }
                    } else {
                        dlg.setNewBookmark(bookmark, ssel);
                        selected = true;
                    }
                }
            }
        } else {
            // Only icons are checked here, not highlighted text.
            BookmarkItem bookmark = rw.smgr.takeBookmarkIconAt(x, y);
            if (bookmark != null) {
                bei = new BookmarkEditInfo();
                ReaderContext.bookmarkEditInfo = bei;
                bei.bookmarks.add(bookmark);
                // A new edit info with edit_mode 6 and toc_mode off is set up for the tapped
                // bookmark.
                bei.edit_mode = 6;
                bei.toc_mode = false;
                EditBookmarkNote note = (EditBookmarkNote)ract.dmgr.showEditBookmarkNoteDialog();
                selected = true;
            }
        }
        return selected;
    }
    
    @Override
    public void onShowPress(GestureDetector detector, int x, int y) {
        try {
            requestRepaint(false);
        } catch (Exception e) {
            Log.e(TAG, e, "onShowPress");
        }
    }

    /**
     * Finds the first selection of the reader whose front rectangles (quads left, top, right,
     * bottom) contain the point, edges included.
     */
    private ScrSelection takeSelectionAt(ReaderView rw, int x, int y) {
        if (rw == null)
            return null;
        for (ScrSelection selection : rw.smgr.getAllSelections()) 
            if (selection != null && selection.frects != null && selection.frects.length != 0) 
                for (int i = 0; i < selection.frects.length; i += 4) {
                    // Four floats per rectangle, stepping i by 4.
                    float l = selection.frects[i + 0];
                    float t = selection.frects[i + 1];
                    float r = selection.frects[i + 2];
                    float b = selection.frects[i + 3];
                    if (x < l || x > r || y < t || y > b)
                        continue;
                    return selection;
                }
        return null;
    }
    /**
     * Single tap, checked in order: editors swallow it, dialogs closing on an outside tap consume
     * it, then bookmark picking, ending stick-mode bookmarking, clearing drag controls, word
     * selection with a pinned translation, links, and finally the tap-area command.
     */
    @Override
    public boolean onSingleTap(GestureDetector detector, int x, int y) {
        boolean handled = false;
        try { 
            requestRepaint(false);

            ReaderMode state = ReaderContext.getMode();
            // The screenshot and crop editors ignore taps here.
            if (state == ReaderMode.SHOT_EDITOR || state == ReaderMode.CROP_EDITOR)
                return true;

            // A tap that only closes a dialog does nothing else.
            if (ract.dmgr.onTapOutside())
                return true;
            
            ReaderView rw = getReaderAtPos(x, y);
            if (trySelectBookmark(rw, x, y)) {
                stopAutoScrolling(rw, false);
                return true;
            }
            
            // In stick mode with an auto bookmark, a tap elsewhere ends bookmarking.
            BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
            if (bei != null && bei.stick_mode && bei.auto_id != 0) {
                ReaderContext.stopBookmarking();
                return true;
            }
            // Active selection handles are cleared by a tap.
            if (ReaderContext.getDragControls() != null) {
                ract.dmgr.onTapOutside();
                ReaderContext.cleanScrContext();
                return true;
            }
            // With a pinned translation, a tap selects the word under it.
            if (ract.isTranslationPinned() && rw != null) {
                ReaderContext.cleanScrContext();
                ScrCoords coords = rw.smgr.convertPageCoords(x, y);
                if (coords != null) {
                    ScrSelection ssel = rw.smgr.makeScrSelection(coords);
                    if (ssel != null) {
                        ract.keepOnTextSelection();
                        ReaderContext.setSelection(ssel);
                        rw.smgr.selectText(ssel);
                    }
                }
                return true;
            }
            // Links within MAX_LINK_DIST are found first; with a link present only forced areas
            // are looked up.
            ScrLink link = rw == null ? null : rw.smgr.takeLinkAt(x, y, MAX_LINK_DIST);
            Cmd cmd = getCommandAtPos(rw, x, y, "tap", link != null);
            // A link under a forced command area opens the context dialog for that link instead of
            // following it.
            if (link != null && cmd != Cmd.NoOp && cmd != null) {
                stopAutoScrolling(rw, false);
                ract.dmgr.closeAllToShowContextMenu();
                ReaderContext.cleanScrContext();
                ScrSelection ssel = takeSelectionAt(rw, x, y);
                ract.dmgr.showContextDialog(x, y);
                ract.toContextDialog(x, y, cmd.name(), rw.smgr, MAX_LINK_DIST, ssel);
                return true;
            }
            // Otherwise a link is followed directly; no command means the tap is not handled.
            if (link != null)
                return rw.selectLinkAt(link.uri, link.dlink);
            else if (cmd == null || cmd == Cmd.NoOp) {
                return false;
            } else {
                // Without a reader the activity runs the command directly; this call does not
                // return.
                if (rw == null)
                    ract.onAction(cmd);
                else if (cmd.group_res_id == R.string.cmdgroup_Navigate) {
                    // Navigation taps are ignored while auto-scrolling; other commands stop
                    // auto-scrolling and clear the selection context first.
                    if (isAutoScrolling(rw))
                        return false;
                } else {
                    stopAutoScrolling(rw, false);
                    ract.dmgr.onTapOutside();
                    ReaderContext.cleanScrContext();
                }
                return runAreasAction(rw, cmd);
            }
        } catch (Exception e) {
        	handled = false;
            Log.e(TAG, e, "onSingleTap");
        }
        return handled;
    }

    /**
     * Double tap: consumed by dialogs, editors and open search dialogs; otherwise the "dbl" area
     * command runs, DzoomAuto toggling zoom at the tapped page point. A NoOp command is reported
     * as not handled.
     */
    @Override
    public boolean onDoubleTap(GestureDetector detector, int x, int y) {
        boolean handled = false;
        try { 
            if (ract.dmgr.onTapOutside())
                return true;
            if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
                return true;
            // A double tap while searching does nothing.
            if (ract.isFragmentStarted("search_dialog") || ract.isFragmentStarted("search_more_dialog"))
                return true;
            
            requestRepaint(false);
            ReaderView rw = getReaderAtPos(x, y);
            Cmd cmd = getCommandAtPos(rw, x, y, "dbl", false); 
            if (cmd != Cmd.NoOp) {
            	if (cmd == Cmd.DzoomAuto) {
            		ScrCoords spos = rw.smgr.convertPageCoords(x, y);
                    toggleAutoZoom(rw, spos);
            	    return true;
            	} else
            		return runAreasAction(rw, cmd);
            }
        } catch (Exception e) {
        	handled = false;
            Log.e(TAG, e, "onDoubleTap");
        }
        return handled;
    }

    /**
     * First movement of a drag decides what the drag does: extend a forced text selection, leave
     * edge swipes in fullscreen or immersive mode unhandled, open the TOC or menu, start a
     * backlight or auto-scroll drag command, start an interactive page turn, or claim the drag for
     * panning. Returns false when nothing claimed it.
     */
    @Override
    public boolean onScrollStart(GestureDetector detector, int x, int y, int dx, int dy) {
        boolean handled = false;
        requestRepaint(false);
        ReaderView rw = getReaderAtPos(x, y);
        // Forced selection: a new selection starts at the touch, or an existing one is extended to
        // it.
        if (detector.getFeatureForced() == GestureDetector.Feature.SELECT_TXT) {
            ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
            // Without a context selection, the reader under the touch supplies the manager.
            if (rw == null && ssel == null) {
                handled = false;
            } else {
                ScrManager smgr = ssel != null ? ReaderContext.findScrManager(ssel.smgr_id) : rw.smgr;
                ScrCoords coords = smgr.convertPageCoords(x, y);
                if (coords != null) {
                	ReaderContext.showSelectionControls(false);
                    if (ssel == null) {
                        ssel = smgr.makeScrSelection(coords);
                        if (ssel != null) {
                            ReaderContext.setSelection(ssel);
                            smgr.selectText(ssel);
                        }
                    } else {
                        ssel.setEndPos(coords);
                        smgr.selectText(ssel);
                    }
                    ract.keepOnTextSelection();
                    ract.dmgr.closeAllToShowText();
                    handled = true;
                } 
            }
        } else if (ract.isFullscreenMode() && dy > 0 && y <= SWIPE_BORDER_SIZE) {
            // The forced feature is cleared and the drag is left unhandled; the same applies below
            // for immersive mode at the bottom edge.
            detector.setFeatureForced(null, true);
        } else if (ract.isImmersiveMode() && dy < 0 && y >= BOTTOM_SWIPE_COORD) {
            detector.setFeatureForced(null, true);
        } else {
            if (ReaderContext.getMode() == ReaderMode.READER) {
                // While the centre bar is shown it is closed; a mostly horizontal swipe then opens
                // the TOC (leftward, right of the left quarter) or the menu (rightward, in the
                // left quarter).
                if (ract.dmgr.isDialogShown(ract.dmgr.getDialogConfig("center_diskbar"))) {
                    ract.dmgr.closeAllActionEnd();
                    if (x > getWidth()/4 && dx < 0 && Math.abs(dx) > Math.abs(dy)) {
                        ract.startTOCAnimation(-1, x, y, true, true);
                        return true;
                    } else if (x < getWidth()/4 && dx > 0 && Math.abs(dx) > Math.abs(dy)) {
                        ract.startMenuAnimation(x, y, true);
                        return true;
                    }
                }
                // A rightward swipe from the left edge zone opens the TOC when startTOCAnimation
                // accepts it.
                if (x < SWIPE_BORDER_SIZE) {
                	if (dx > Math.abs(dy) && ract.startTOCAnimation(-1, x, y, false, true))
                		return true;
                } else if (Math.abs(dy) > Math.abs(dx)) {
                	// Vertical drags look up "vdr" areas: backlight commands start from the
                	// backlight value raised to the power 0.8, auto-scroll commands from the
                	// current speed.
                	Cmd cmd = getCommandAtPos(rw, x, y, "vdr", false);
                    switch (cmd) {
                        case BacklightBrighter:
                        case BacklightDarker:
	                    	ract.startDragCommand(true, cmd.name(), x, y, (float)Math.pow(ract.getBacklightValue(), 0.8f));
	                    	return true;
                        case AutoScrollFaster:
                        case AutoScrollSlower:
	                    	ract.startDragCommand(true, cmd.name(), x, y, ReaderActivity.auto_scroll_speed);
	                    	return true;
                        default:
                        	break;
                    }
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    // Horizontal drags do the same with "hdr" areas and a horizontal drag command.
                    Cmd cmd = getCommandAtPos(rw, x, y, "hdr", false);
                    switch (cmd) {
                        case BacklightBrighter:
                        case BacklightDarker:
	                    	ract.startDragCommand(false, cmd.name(), x, y, (float)Math.pow(ract.getBacklightValue(), 0.8f));
	                    	return true;
                        case AutoScrollFaster:
                        case AutoScrollSlower:
	                    	ract.startDragCommand(false, cmd.name(), x, y, ReaderActivity.auto_scroll_speed);
	                    	return true;
                        default:
                        	break;
                    }
                }
            }
            	
        	// Page-turn swipes are considered only outside the left edge zone, in READER mode,
        	// with no page animation already running.
        	if (x >= SWIPE_BORDER_SIZE && ReaderContext.getMode() == ReaderMode.READER) {
                if (rw == null) 
                    return false;
            	if (!ract.isFragmentStarted("page_animation_fragment")) {
            		// Quarter zones: on a 1000-wide frame tap_l is 250 and tap_r 750, so a
            		// leftward swipe from x 800 turns forward.
            		int w4 = full_scrn_rect.width() * 1 / 4;
        			int h4 = full_scrn_rect.height() * 1 / 4;
            		int tap_l = full_scrn_rect.left + w4;
            		int tap_r = full_scrn_rect.right - w4;
            		int tap_t = full_scrn_rect.top + h4;
            		int tab_b = full_scrn_rect.bottom - h4;
            	    // A two-column BOOK view with the 3D curl only turns on horizontal swipes from
            	    // the outer quarters.
            	    if (rw.smgr.dmode == DisplayMode.BOOK && rw.smgr.is_multi_column) {
                        boolean curl3d = "curl3d".equals(ract.prf_gui_anim_type);
                        // alpha is the swipe angle in degrees: a straight leftward swipe (dx -10,
                        // dy 0) gives 180.
                        int alpha = (int)(Math.atan2(dy, dx) * 180 / Math.PI);
            		    if (curl3d && x > tap_r && dx < 0 && -dx > Math.abs(dy))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
                        if (curl3d && x < tap_l && dx > 0 &&  dx > Math.abs(dy))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
            		}
            		// Fitted pages, BOOK and SCREEN turn forward on a leftward swipe from the
            		// right quarter and back on a rightward swipe from the left quarter; the
            		// vertical variants apply only without the 3D curl.
            		if (rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale == DisplayScale.FIT_PAGE || rw.smgr.dmode == DisplayMode.BOOK || rw.smgr.dmode == DisplayMode.SCREEN) {
                        boolean curl3d = "curl3d".equals(ract.prf_gui_anim_type);
                        int alpha = (int)(Math.atan2(dy, dx) * 180 / Math.PI);
                        if (x > tap_r && dx < 0 && -dx > Math.abs(dy))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
                        if (!curl3d && y > tab_b && dy < 0 && -dy > Math.abs(dx))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, true, alpha);
                        if (x < tap_l && dx > 0 &&  dx > Math.abs(dy))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
                        if (!curl3d && (y < tap_t) && dy > 0 && dy > Math.abs(dx))
                            return ract.startInteractivePageAnimation(rw.smgr.getCurrPos(), x, y, false, alpha);
            		}
            		// SCROLL and zoomed PAGE views claim the drag so onScroll can pan them.
            		if (rw.smgr.dmode == DisplayMode.SCROLL || rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale != DisplayScale.FIT_PAGE)
            	        return true;
            	}
            }
        }
        return handled;
    }

    /**
     * Each drag step goes to the first active party: editors swallow it, open drawers move, the
     * drag-area fragment follows the finger, a page animation follows it, a forced selection is
     * extended; otherwise SCROLL and PAGE views pan.
     */
    @Override
    public boolean onScroll(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, final int distanceX, final int distanceY) {
        boolean handled = false;
        requestRepaint(false);
        // Editors consume drags without moving anything.
        if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
            return true;
        // Drawers take relative deltas and only while interactive, but consume the drag either
        // way.
        if (ract.isFragmentStarted("toc_drawer_fragment")) {
            TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
            if (fr != null && fr.isInteractive()) 
                fr.applayDragBy(distanceX, distanceY);
            return handled = true;
        }
        if (ract.isFragmentStarted("menu_drawer_fragment")) {
            MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
            if (fr != null && fr.isInteractive()) 
                fr.applayDragBy(distanceX, distanceY);
            return handled = true;
        }
        // The drag-area fragment gets absolute finger positions.
        if (ract.isFragmentStarted("drag_area_fragment")) {
        	DragAreaState fr = (DragAreaState)ract.getFragment("drag_area_fragment");
        	if (fr != null) 
                fr.applayDragTo(curr_x, curr_y);
        	return handled = true;
		}
        if (ract.isFragmentStarted("page_animation_fragment")) {
            PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
            if (past != null && past.isInteractive()) 
                past.setCurrentXY(curr_x, curr_y);
            return handled = true;
        }
        
        // Extends the context selection to the finger; selection controls stay hidden while
        // dragging.
        if (detector.getFeatureForced() == GestureDetector.Feature.SELECT_TXT && ReaderContext.ctx_dlg_ssel != null) {
            ReaderContext.showSelectionControls(false);
            ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id);
            ScrCoords coords = smgr.convertPageCoords(curr_x, curr_y);
            if (coords != null) {
                ReaderContext.ctx_dlg_ssel.setEndPos(coords);
                smgr.selectText(ReaderContext.ctx_dlg_ssel);
            }
            return handled = true;
        }
        // The reader under the drag's origin is panned, so a drag stays with the view where it
        // started.
        final ReaderView rw = getReaderAtPos(orig_x, orig_y); 
        if (rw == null) return handled = false;
        switch (rw.smgr.dmode) {
        case SCROLL:
        case PAGE:
            // Panning changes the view state, which is owned by the render thread, so it is queued
            // there.
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() { rw.scroll(distanceX, distanceY); }
                });
            handled = true;
        }
        return handled;
    }

    /**
     * End of a drag: finishes drawers, drag commands and interactive page turns, then reopens the
     * dialog that belongs to a selection just made.
     */
    @Override
    public boolean onScrollEnd(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y) {
        boolean handled = false;
        // Captured before the finally block resets the forced feature, so the selection branch
        // below still sees SELECT_TXT.
        final GestureDetector.Feature forced = detector.getFeatureForced();
        try { 
            requestRepaint(false);
            if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
                return true;
            // Drawers are released with zero velocity, so they settle by position.
            if (ract.isFragmentStarted("toc_drawer_fragment")) {
                TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
                if (fr != null && fr.isInteractive()) 
                    fr.applayReleaseBy(0, 0);
                return handled = true;
            }
            if (ract.isFragmentStarted("menu_drawer_fragment")) {
                MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
                if (fr != null && fr.isInteractive()) 
                    fr.applayReleaseBy(0, 0);
                return handled = true;
            }
            if (ract.stopDragCommand())
                return true;
            // A page turn is cancelled when released on the side it started from: for angle 0
            // releasing left of centre, for 180 right of centre, for -90 below and for 90 above.
            if (handled = ract.isFragmentStarted("page_animation_fragment")) {
                PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
                if (past != null && past.isInteractive()) {
                    boolean cancel = false;
                    switch (past.getAngle()) {
                    case  0: cancel = curr_x < full_scrn_rect.centerX(); break;
                    case 180: cancel = curr_x > full_scrn_rect.centerX(); break;
                    case -90: cancel = curr_y > full_scrn_rect.centerY(); break;
                    case 90: cancel = curr_y < full_scrn_rect.centerY(); break;
                    }
                	past.stopInteraction(cancel);
                }
                return true;
            }
        } finally {
            // Runs on every exit, including the early returns above.
            detector.setFeatureForced(GestureDetector.Feature.NONE, true);
        }
        // A selection made by this drag reopens the context dialog or the bookmark dialog chosen
        // by edit_mode, and shows the selection controls.
        if (ReaderContext.ctx_dlg_ssel != null) {
            if (ReaderContext.ctx_dlg) {
                ract.dmgr.showContextDialog(ReaderContext.ctx_dlg_x, ReaderContext.ctx_dlg_y);
                ReaderContext.showSelectionControls(true);
            } else if (ReaderContext.bookmarkEditInfo != null) {
                switch (ReaderContext.bookmarkEditInfo.edit_mode) {
                case 1:
                    ract.dmgr.showEditBookmarkColorDialog();
                    break;
                case 4:
                    ract.dmgr.showEditBookmarkColorDialog();
                    break;
                case 3:
                    ract.dmgr.showEditBookmarkNoteDialog();
                    break;
                case 7:
                    ract.dmgr.showScreenshotEditor();
                    break;
                default:
                    // The general case first tries to pick a bookmark at the drag's end point
                    // before opening the bookmark dialog.
                    if (!trySelectBookmark(null, curr_x, curr_y))
                        ract.dmgr.showEditBookmarkDialog();
                    break;
                }
                ReaderContext.showSelectionControls(true);
            } else {
                // A free selection dragged out with SELECT_TXT forced opens the context dialog at
                // the finger.
                if (forced == GestureDetector.Feature.SELECT_TXT) {
                    ract.dmgr.showContextDialog(curr_x, curr_y);
                    ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id);
                    ract.toContextDialog(curr_x, curr_y, null, smgr, MAX_LINK_DIST, ReaderContext.ctx_dlg_ssel);
                    ReaderContext.showSelectionControls(true);
                }
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Long press: outside stick mode the context is cleared. A highlight or icon under the finger
     * opens or toggles bookmark editing. Otherwise the word under the finger is selected, the
     * detector is forced into SELECT_TXT so the drag that follows extends it, and the context
     * dialog opens.
     */
    @Override
    public boolean onLongPress(GestureDetector detector, int x, int y) {
        boolean handled = false;
        if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
            return true;
        
        try { 
            BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
            // Stick-mode bookmark editing survives long presses; otherwise the previous context is
            // cleared.
            if (bei == null || !bei.stick_mode) {
                ReaderContext.cleanScrContext();
                ract.dmgr.closeAllToShowContextMenu();
            }
            
            requestRepaint(false);
            // Without a reader, the context dialog opens with no manager or selection.
            ReaderView rw = getReaderAtPos(x, y);
            if (rw == null) {
                ract.dmgr.showContextDialog(x, y);
                ract.toContextDialog(x, y, null, null, MAX_LINK_DIST, null);
                return handled;
            }
            // Long presses are consumed while auto-scrolling.
            if (isAutoScrolling(rw))
            	return true;
            
            // The preference decides whether long-pressing a highlight edits it.
            if (jdev.getPropertyBool("prf.gui.ctxmenu.select_highlights", true)) {
                BookmarkItem bookmark = rw.smgr.takeBookmarkAt(x, y);
                if (bookmark == null) 
                    bookmark = rw.smgr.takeBookmarkIconAt(x, y);
                if (bookmark != null) {         
                    EditBookmark dlg = (EditBookmark)ract.dmgr.getDialog("edit_bookmark_dialog");
                    // Long-pressing the bookmark that is already being edited ends the editing.
                    if (bookmark.index == ReaderContext.bookmark_auto_id) {
                        if (bei != null && bei.auto_id == bookmark.index) {
                            if (dlg != null && !dlg.isVisible())
                                dlg.close();
                            ReaderContext.stopBookmarking();
                        }
                    } else {
                        // Otherwise the edit dialog is opened in stick mode if not visible;
                        // pending fragment transactions run at once so the dialog can be used
                        // right away.
                        if (dlg == null || !dlg.isVisible()) {
                            if (bei == null) {
                                bei = new BookmarkEditInfo();
                                ReaderContext.bookmarkEditInfo = bei;
                                bei.stick_mode = true;
                                bei.auto_id = bookmark.index;
                            }
                            // An edit that already follows an auto bookmark is rebound to this
                            // one.
                            if (bei.auto_id != 0) {
                                bei.stick_mode = true;
                                bei.auto_id = bookmark.index;
                            }
                            dlg = (EditBookmark)ract.dmgr.showDialog("edit_bookmark_dialog");
                            ract.execPendingTransactions();
                        }
                        // Remembers which bookmark the dialog edits, so the next long press on it
                        // ends the editing.
                        ReaderContext.bookmark_auto_id = bookmark.index;
                        ScrSelection ssel = rw.smgr.getScrSelection(bookmark.getSelectionKey());
                        if (dlg != null) {
                            bei.auto_id = bookmark.index;
                            dlg.setNewBookmark(bookmark, ssel);
                            return true;
                        }
                    }
                }
            }
            // No bookmark was hit, so no bookmark is being followed.
            ReaderContext.bookmark_auto_id = 0;
            ScrSelection ssel = null;
            ScrCoords coords = rw.smgr.convertPageCoords(x, y); 
            if (coords != null) {
                // Forced selection plus a cancelled tap: the finger lifting does not count as a
                // tap, and a following drag extends the selection.
                detector.setFeatureForced(GestureDetector.Feature.SELECT_TXT, false);
                detector.cancelTap();
                ssel = rw.smgr.makeScrSelection(coords); 
                if (ssel != null) {
                    ract.keepOnTextSelection();
                    ReaderContext.setSelection(ssel);
                    rw.smgr.selectText(ssel);
                }
            }
            // The context dialog gets the name of the forced tap-area command at the point, if
            // any.
            Cmd cmd = getCommandAtPos(rw, x, y, "tap", true);
            ract.dmgr.showContextDialog(x, y);
            ract.toContextDialog(x, y, cmd == null ? null : cmd.name(), rw.smgr, MAX_LINK_DIST, ssel);
            requestRepaint(false);
        } catch (Exception e) {
            handled = false;
            Log.e(TAG, e, "onLongPress:");
        }
        return handled;
    }
    
    /**
     * Runs a fling from the tap-area commands at its start and end points. A NoOp at one end takes
     * the other end's command.
     */
    private boolean handleFling(ReaderView rw, String tp, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy) {
        Cmd cmd1, cmd2;
        cmd1 = getCommandAtPos(rw, orig_x, orig_y, tp, false);
        cmd2 = getCommandAtPos(rw, curr_x, curr_y, tp, false);
        // For example, a fling starting in a NoOp area and ending in a next-page area uses
        // next-page for both.
        if (cmd1 == Cmd.NoOp) cmd1 = cmd2;
        if (cmd2 == Cmd.NoOp) cmd2 = cmd1;
        // The 3D curl counts only in BOOK, SCREEN and fitted PAGE views.
        boolean curl3d = "curl3d".equals(ract.prf_gui_anim_type);
        if (curl3d)
            if (rw.smgr.dmode == DisplayMode.BOOK) {
            } else if (rw.smgr.dmode == DisplayMode.SCREEN) {
            } else if (rw.smgr.dmode == DisplayMode.PAGE && rw.smgr.dscale == DisplayScale.FIT_PAGE) {
            } else
                curl3d = false;
            
        // With the curl on, a mostly vertical fling whose two ends share one command in the
        // GoDocBegin..GoDocEnd range is not handled; every other fling goes to the reader's
        // runFlingAction.
        if (! (curl3d && Math.abs(vy) > Math.abs(vx)) || cmd2 != cmd1 ||
        		!(cmd1.ordinal() >= Cmd.GoDocBegin.ordinal() && cmd1.ordinal() <= Cmd.GoDocEnd.ordinal()))
        	return rw.runFlingAction(cmd1, cmd2, vx, vy);
        else
        	return false;
    }
    
    /**
     * Fling: drawers are released with its velocity, a drag command or page turn is finished, and
     * otherwise the direction is classified and handed to handleFling for the reader under the
     * start point.
     */
    @Override
    public boolean onFling(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy) {
        boolean handled = false;
        try { 
            requestRepaint(false);
            if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR || ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
                return true;
            if (ract.isFragmentStarted("toc_drawer_fragment")) {
                TOCDrawerState fr = (TOCDrawerState)ract.getFragment("toc_drawer_fragment");
                if (fr != null && fr.isInteractive()) 
                    fr.applayReleaseBy(vx, vy);
                return handled = true;
            }
            if (ract.isFragmentStarted("menu_drawer_fragment")) {
                MenuDrawerState fr = (MenuDrawerState)ract.getFragment("menu_drawer_fragment");
                if (fr != null && fr.isInteractive()) 
                    fr.applayReleaseBy(vx, vy);
                return handled = true;
            }
            // A fling ending a backlight or auto-scroll drag only ends that drag.
            if (ract.stopDragCommand())
                return true;
            
            if (handled = ract.isFragmentStarted("page_animation_fragment")) {
                PageAnimationState past = (PageAnimationState)ract.getFragment("page_animation_fragment");
                if (past != null && past.isInteractive()) {
                    boolean cancel = false;
                    // The page turn completes when the fling moves toward its direction and is
                    // cancelled otherwise; for angle 0 a velocity of 0 or less cancels.
                    switch (past.getAngle()) {
                    case  0: cancel = vx <= 0; break;
                    case  180: cancel = vx >= 0; break;
                    case -90: cancel = vy >= 0; break;
                    case  90: cancel = vy <= 0; break;
                    }
                    past.stopInteraction(cancel);
                }
                return true;
            }
            // Directions are tried horizontal first, so a diagonal fling with dx 100 and dy -100
            // and positive vx is treated as "ltr".
            ReaderView rw = getReaderAtPos(orig_x, orig_y); 
            if (rw != null) {
                int dx = curr_x - orig_x, dy = curr_y-orig_y;
                // Each test requires the velocity and the displacement to have the same sign.
                if (!handled && vx > 0 && dx > 0 && Math.abs(dy) <= Math.abs(dx))
                    handled = handleFling(rw, "ltr", orig_x, orig_y, curr_x, curr_y, vx, vy);
                if (!handled && vx < 0 && dx < 0 && Math.abs(dy) <= Math.abs(dx))
                    handled = handleFling(rw, "rtl", orig_x, orig_y, curr_x, curr_y, vx, vy);
                if (!handled && vy > 0 && dy > 0 && Math.abs(dy) >= Math.abs(dx))
                    handled = handleFling(rw, "ttb", orig_x, orig_y, curr_x, curr_y, vx, vy);
                if (!handled && vy < 0 && dy < 0 && Math.abs(dy) >= Math.abs(dx))
                    handled = handleFling(rw, "btt", orig_x, orig_y, curr_x, curr_y, vx, vy);
            }
        } catch (Exception e) {
            handled = false;
            Log.e(TAG, e, "onFling:");
        }
        return handled;
    }
    
    
    /**
     * Applies a pinch step, but only while the primary state is a scale transit, which
     * onScaleBegin installs.
     */
    @Override
    public boolean onScale(final GestureDetector detector, final float x0, final float y0, final float x1, final float y1) {
        boolean handled = false;
        ReaderViewState trn = primary_view_slot.get();
        // The slot is checked again on the render thread because it may change before the queued
        // work runs.
        if (trn instanceof AbstractScaleTransit) {
            handled = true;
            
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ReaderViewState trn = primary_view_slot.get();
                        if (trn instanceof AbstractScaleTransit) {
                            ((AbstractScaleTransit)trn).updateScale(detector != null, x0, y0, x1, y1);
                        }
                        // Posted repaint, because this runs on the render thread.
                        requestRepaint(true);
                    }
            });
        }
        return handled;
    }
    
    /**
     * Starts pinch zoom on the primary view: closes dialogs except the zoom bars and toolbars,
     * clears the selection context, starts the scaling command with the current, minimum and
     * maximum factors, and wraps the resting view state in the matching scale transit on the
     * render thread.
     */
    @Override
    public boolean onScaleBegin(final GestureDetector detector, final float x0, final float y0, final float x1, final float y1) {
    	final ReaderView primary_reader = getPrimaryReader();
        if (primary_reader == null) return false;
        final ScrManager smgr = primary_reader.smgr;
        if (ReaderContext.getMode() != ReaderMode.SHOT_EDITOR && ReaderContext.getMode() != ReaderMode.CROP_EDITOR) {
            // These dialogs stay open while scaling.
            Set<Object> keep_dialogs = new HashSet<Object>();
            keep_dialogs.add("center_diskbar_font_size"); 
            keep_dialogs.add("center_diskbar_page_zoom"); 
            keep_dialogs.add("left_toolbar");
            keep_dialogs.add("right_toolbar");
            ract.dmgr.closeAll(8, keep_dialogs, true);
            ReaderContext.cleanScrContext();
            ReaderViewState trn = primary_view_slot.get();
            // Scaling starts only from a stable state or continues an existing scale transit;
            // anything else returns false.
            if (trn.isStable() || trn instanceof AbstractScaleTransit) {
                if (!ract.isFragmentStarted("scaling_state_fragment")) {
                    // The scaling fragment is started only once; a refusal cancels the pinch.
                    float min_scale_factor = smgr.getMinScaleFactor(false);
                    float max_scale_factor = smgr.getMaxScaleFactor(false);
                    float scale_factor = getCurrScaleFactor();
                    if (!ract.startScalingCommand(scale_factor, min_scale_factor, max_scale_factor))
                        return false;
                }
                // Page, scroll and book states each get their own scale transit; a page state
                // needs a page view for its position first.
                book_surface.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ReaderViewState trn = primary_view_slot.get();
                            if (trn instanceof AbstractScaleTransit)
                                ((AbstractScaleTransit)trn).startScale(detector != null, x0, y0, x1, y1);
                            else if (trn instanceof PageNoTransit && trn.getScrMgr() != null && trn.getScrMgr().makePageView(trn.getScrPos()) != null) 
                                new PageScaleTransit((PageNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
                            else if (trn instanceof ScrollNoTransit)
                                new ScrollScaleTransit((ScrollNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
                            else if (trn instanceof BookNoTransit)
                                new BookScaleTransit((BookNoTransit)trn).startScale(detector != null, x0, y0, x1, y1);
                        }
                });
                return true;
            }
        }
        return false;

    }
    
    /**
     * Ends a pinch while the scaling fragment runs: cancelling stops the transit, otherwise the
     * scale is applied. Without a scale transit the scaling command is stopped directly.
     */
    @Override
    public void onScaleEnd(final GestureDetector detector, final boolean cancelScale) {
        if (ract.isFragmentStarted("scaling_state_fragment"))
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ReaderViewState trn = primary_view_slot.get();
                        if (trn instanceof AbstractScaleTransit) {
                            // cancelScale decides between discarding and applying the new scale.
                            if (cancelScale)
                                trn.stopTransit();
                            else
                                ((AbstractScaleTransit)trn).stopScaling();
                        } else
                            ract.stopScalingCommand();
                        ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 200);
                    }
            });
    }
    
    
    /**
     * Drawn gestures are matched against the gesture library, if one is available.
     */
    @Override
    public void onGesturePerformed(final Gesture gesture) { 
        ReaderGestures lib = ReaderGestures.getInstance(ract);
        if (lib != null)
            lib.onGesturePerformed(gesture, this);
    }

    
    //======= Manage scrolling
    
    ReaderViewState getReaderViewState(ScrView rw) {
        // Returns the slot state only if it belongs to this view's manager; PRIMARY and
        // CROP_EDITOR use the primary slot, FOOTNOTE and PICTURE the popup slot, and other roles
        // give null.
        ReaderViewState trn = null;
        if (rw != null) switch (rw.smgr.drole) {
        case PRIMARY: case CROP_EDITOR:
            trn = primary_view_slot.get();
            break;
        case FOOTNOTE:
        case PICTURE:
            trn = popup_view_slot.get();
            break;
        }
        // A slot holding another view's state counts as no state for this view.
        return trn == null || trn.getScrMgr() != rw.smgr ? null : trn;
    }
    
    /**
     * Same role mapping as getReaderViewState, but returns the slot itself, whatever it holds.
     */
    public ViewSlot getReaderViewSlot(ScrView rw) {
    	ViewSlot slot = null;
        if (rw != null) switch (rw.smgr.drole) {
        case PRIMARY: case CROP_EDITOR:
        	slot = primary_view_slot;
            break;
        case FOOTNOTE:
        case PICTURE:
        	slot = popup_view_slot;
            break;
        }
        return slot;
    }    
    
    /**
     * Null unless this view's current state is a ScrollTransit.
     */
    ScrollTransit getScrollTransit(ScrView rw) {
        ReaderViewState trn = getReaderViewState(rw);
        return trn instanceof ScrollTransit ? (ScrollTransit)trn : null;
    }

    /**
     * Stops the transit of the view's slot only when it belongs to this view's manager.
     */
    public void clearReaderViewState(ScrView rw) {
        if (rw != null) {
	        ReaderViewState trn = null;
	        switch (rw.smgr.drole) {
	        case PRIMARY: case CROP_EDITOR:
	            trn = primary_view_slot.get();
	            break;
	        case FOOTNOTE:
	        case PICTURE:
	            trn = popup_view_slot.get();
	            break;
	        }
	        if (trn != null && trn.getScrMgr() == rw.smgr) {
	        	trn.stopTransit();
	        }
        }
    }

    /**
     * True when the view's scroll transit is auto-scrolling.
     */
    public boolean isAutoScrolling(ScrView rw) {
        ScrollTransit trn = getScrollTransit(rw);
        return trn != null && trn.isAutoScroll();
    }

    /**
     * Starts auto-scrolling a SCROLL view at a given speed on the render thread, only from a
     * resting ScrollNoTransit state; a speed of 0 does nothing.
     */
    public void startAutoScrolling(final ScrView rw, final float speed) {
        if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL && speed != 0)
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The velocity is always negative and clamped to -MAX_VELOCITY/4..-0.25: a
                        // speed of 2 gives -2, 0.1 gives -0.25.
                        float vy = -Math.abs(speed);
                        if (vy < -ract.MAX_VELOCITY/4)
                            vy = -ract.MAX_VELOCITY/4;
                        if (vy > -0.25f)
                            vy = -0.25f;
                        ReaderViewState rvs = getReaderViewState(rw);
                        // The scroll has no end bounds and runs until stopped or paused.
                        if (rvs instanceof ScrollNoTransit) {
                            new ScrollTransit(rvs).scrollY(vy, Integer.MIN_VALUE, Integer.MAX_VALUE);
                            setRenderFPS(60, 2);
                            ract.handler.sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
                        }
                    }
            });
    }

    /**
     * Resumes a paused scroll transit on the render thread.
     */
    public void resumeAutoScrolling(final ScrView rw) {
        if (rw != null) 
            book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ScrollTransit trn = getScrollTransit(rw);
                        if (trn != null && trn.isScrollPaused()) {
                            trn.scrollResume();
                            setRenderFPS(60, 2);
                        }
                    }
            });
    }

    /**
     * Changes auto-scroll speed, checking on the UI thread and again on the render thread because
     * the state may change in between; a paused scroll is resumed first.
     */
    public void speedupAutoScrolling(final ScrView rw, final float speed) {
        if (rw != null)
        if (getScrollTransit(rw) != null)
        book_surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    ScrollTransit trn = getScrollTransit(rw);
                    if (trn != null) {
                        if (trn.isScrollPaused()) {
                            trn.scrollResume();
                            setRenderFPS(60, 2);
                        }
                        // Speed is always made negative, matching startAutoScrolling.
                        trn.speedupY(-Math.abs(speed));
                        setRenderFPS(60, 2);
                    }
                }
        });
    }

    /**
     * Stops or pauses a view's scroll transit on the render thread. The result comes from the
     * state seen now: true when the transit is not auto-scrolling; false when it is auto-scrolling
     * or when there is no scroll transit.
     */
    public boolean stopAutoScrolling(final ScrView rw, final boolean auto_pause) {
        boolean handled = false;
        if (rw != null) {
        	final ScrollTransit trn = getScrollTransit(rw);
            if (trn != null) {
            	book_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	ScrollTransit trn = getScrollTransit(rw);
                    	if (trn != null) {
	                    	// auto_pause pauses an auto-scroll so onTouchIdle can resume it; any
	                    	// other case stops the transit.
	                    	if (auto_pause && trn.isAutoScroll())
	                            trn.scrollPause();
	                    	else 
	                            trn.stopTransit();
                    		// The render rate drops back to 0 once the scroll is stopped or
                    		// paused.
                    		setRenderFPS(0, 0);
                    	}
                    }
            	});
                // onTouchDown cancels the tap when this is true.
                handled = !trn.isAutoScroll();
            }
        }
        return handled;
    }
}
