/*
 * A View that draws the book through ReaderFrame over a tiled background texture and schedules its
 * own redraws through a Handler on the thread that built it. Each render request posts MSG_RENDER,
 * and the handler then either invalidates the view or, in cover display mode, calls draw directly.
 * After each draw, a nonzero auto-render rate schedules the next frame so frames fall about
 * 1000/fps ms apart, until page transitions end and the repeat count runs out. Screenshots use the
 * same drawBook path on an offscreen bitmap, and ScrImage bitmaps are recycled either at once or
 * by posting to the render thread.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.ScrImage;

import java.lang.ref.WeakReference;

import net.lanlelin.ui.theme.android.ProxyResources;

@SuppressLint("ViewConstructor")
public class BookSurfaceView extends View implements BookSurface
{
    /*------------------------------ static ------------------------------*/
    public static final int MSG_RENDER = 1;
    /**
     * Sets the bitmap filtering flag on every paint it is applied to; paintSmoothOff clears the
     * same flag.
     */
    static final PaintFlagsDrawFilter paintSmoothOn = new PaintFlagsDrawFilter (0, Paint.FILTER_BITMAP_FLAG);
    static final PaintFlagsDrawFilter paintSmoothOff = new PaintFlagsDrawFilter (Paint.FILTER_BITMAP_FLAG, 0);
    static final Paint paintDebugText = new Paint ();
    /*------------------------------ static ------------------------------*/

    /*------------------------------ bo fields ------------------------------*/
    final ReaderFrame frame;
    final CanvasDrawWrapper drawer;
    /** Coded color depth of the surface: 1, 2 or 4 */
    final int DISPLAY_COLOR_DEPTH;
    /**
     * The thread that ran the constructor, which is also the thread whose looper the handler uses,
     * so work posted through queueEvent runs on it.
     */
    final Thread thread;
    final BookSurfaceViewHandler handler;
    final Paint book_paint;
    
    /**
     * Target rate for self-scheduled redraws after each draw; 0 turns self-scheduling off.
     */
    int auto_render_fps;
    /**
     * Decremented once per draw while no page transitions are active, and redrawing stops when it
     * reaches zero; a start value of 0 or less never reaches zero, so frames keep coming until the
     * rate is reset.
     */
    int auto_render_times;
    
    /**
     * Holds the view weakly so queued messages do not keep it alive; once it is collected,
     * messages are ignored.
     */
    public static class BookSurfaceViewHandler extends Handler 
    {
        WeakReference <BookSurfaceView> weak_view;
        BookSurfaceViewHandler (BookSurfaceView view)
        {
            weak_view = new WeakReference <BookSurfaceView> (view);
        }
        public void handleMessage (Message msg)
        {
            BookSurfaceView view = weak_view.get ();
            if (view != null){
                try{
                    switch (msg.what) {
                        case MSG_RENDER:
                            if (ReaderContext.useCoverDisplay)
                                view.draw (new Canvas ());
                            else
                                view.invalidate ();
                            break;
                    }
                }catch (Exception e){
                    Log.e ("PBRD DRAW", e, "Error in handler");
                }
            }
        }
        /** Если такое сообщение уже стоит в очереди, то оно передвигается в конец очереди и выполнится позже */
        public void resendMessageDelayed (int what, Object obj, long delayMillis)
        {
            // Removing before sending leaves at most one pending message per what/obj pair. For
            // example, a render pending in 50 ms followed by a resend with 0 runs now, and the old
            // one is dropped.
            removeMessages (what, obj);
            Message msg = obtainMessage (what, obj);
            sendMessageDelayed (msg, delayMillis);
        }
    }
    
    private BookSurfaceView (ReaderFrame frame, int color_depth)
    {
        super (frame.getContext());
        setWillNotCacheDrawing (true);
        this.frame = frame;
        drawer = new CanvasDrawWrapper (frame);
        DISPLAY_COLOR_DEPTH = color_depth;
        thread = Thread.currentThread ();
        handler = new BookSurfaceViewHandler (this);
        
        Bitmap bg_texture = null;
        Resources resources = frame.getContext ().getResources ();
        Drawable bg_dr = null;
        // Themed resources supply the texture by name; a drawable that is not a BitmapDrawable is
        // rasterized into the fallback bitmap below.
        if (resources instanceof ProxyResources) {
            bg_dr = ((ProxyResources) resources).getDrawable ("ifaceBackgroundBookTexture", null);
            if (bg_dr instanceof BitmapDrawable)
                bg_texture = ((BitmapDrawable) bg_dr).getBitmap ();
        } else {
            bg_texture = BitmapFactory.decodeResource (resources, R.drawable.background_book_texture);
        }
        // Fallback is a 128x128 bitmap (RGB_565 for depth 4, ARGB_8888 otherwise), filled with the
        // theme drawable or with opaque grey.
        if (bg_texture == null){
            bg_texture = Bitmap.createBitmap (128, 128,
                DISPLAY_COLOR_DEPTH == 4 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas (bg_texture);
            if (bg_dr != null) {
                bg_dr.setBounds (0, 0, 128, 128);
                bg_dr.draw (canvas);
            } else
                canvas.drawARGB (0xff, 0x75, 0x75, 0x75);
        }
        
        book_paint = new Paint ();
        // MIRROR tiling repeats the texture without visible seams across the whole view.
        BitmapShader book_background = new BitmapShader (bg_texture, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        book_paint.setShader (book_background);
    }
    static BookSurfaceView create (ReaderFrame frame, int color_depth)
    {
        // Any depth other than 1, 2 or 4 is replaced by 2; for example, 3 becomes 2.
        switch (color_depth) {
            case 1:
            case 2:
            case 4:
                break;
            default:
                color_depth = 2;
        }
        BookSurfaceView sf = new BookSurfaceView (frame, color_depth);
        return sf;
    }

    static class BookBindingInfo
    {
        LinearGradient lgr;
        LinearGradient rgr;
    }
    /** Preparing drawable with binding at current page */
    private BookBindingInfo book_binding_info;

    static class PageBorderInfo
    {
        int sw;
        int sh;
        LinearGradient lgr;
        LinearGradient rgr;
        LinearGradient tgr;
        LinearGradient bgr;
        RadialGradient lbgr;
        RadialGradient ltgr;
        RadialGradient rbgr;
        RadialGradient rtgr;
        Path lbpath;
        Path ltpath;
        Path rbpath;
        Path rtpath;
        float bw;
        float br;
    }
    /** Preparing drawable with page border */
    private PageBorderInfo page_border_info;

    
    /*------------------------------ Common fields ------------------------------*/
    final RectF temp_frect = new RectF ();
    /**
     * SRC_IN with white keeps the source alpha and paints every visible pixel white.
     */
    final PorterDuffColorFilter pd_cf_src_in = new PorterDuffColorFilter (Color.WHITE,
        PorterDuff.Mode.SRC_IN);
    /**
     * One slot per BookmarkColor value; the elements start out null.
     */
    final PorterDuffColorFilter pd_cf_icons[] = new PorterDuffColorFilter [BookmarkColor.VALUES.length];
    
    public void setRenderFPS (int fps, int times)
    {
        auto_render_times = times;
        if (auto_render_fps != fps) {
            auto_render_fps = fps;
        }
    }
    
    public void requestRender ()
    {
        handler.resendMessageDelayed (MSG_RENDER, null, 0);
    }
    
    /**
     * With resend false, the pending render is left in place, so two renders can be queued at
     * once.
     */
    public void requestRenderIn (long delayMillis, boolean resend)
    {
        if (resend)
            handler.resendMessageDelayed (MSG_RENDER, null, delayMillis);
        else
            handler.sendEmptyMessageDelayed (MSG_RENDER, delayMillis);
    }
    
    public void onPause ()
    {
    }
    
    public void onResume ()
    {
    }
    
    /**
     * Runs r on the handler's thread after the messages already queued there.
     */
    public void queueEvent (Runnable r)
    {
        handler.post (r);
    }
    
    public void draw (Canvas canvas)
    {
        frame.fps_surf_frames++;
        frame.printFPS ();
        try{
            final long ts = AnimationUtils.currentAnimationTimeMillis ();
            
            drawBook (canvas, 0);
            
            if (auto_render_fps > 0){
                // When transitions are active, the short-circuit skips the decrement, so the
                // repeat count only runs down once transitions have finished.
                if (frame.hasPageTransions () || --auto_render_times != 0) {
                    long delta = AnimationUtils.currentAnimationTimeMillis () - ts;
                    // Example: at 30 fps the budget is 1000/30 = 33 ms. A 10 ms draw schedules the
                    // next frame in 23 ms, while a 40 ms draw gives -7 and renders at once.
                    long render_ms_delta = 1000 / auto_render_fps - delta;
                    if (render_ms_delta > 0)
                        requestRenderIn (render_ms_delta, true);
                    else
                        requestRender ();
                } else
                    setRenderFPS (0, 0);
            }
        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    void drawBook (Canvas canvas, int book_draw_flags)
    {
        // The returned flag decides whether opacity is switched back off after drawing.
        boolean opaque = frame.jdev.setOpaque (canvas, true);
        // flag 4 is set when drawing a screenshot
        boolean correct_background = (book_draw_flags & 4) != 0;
        if (ReaderContext.useCoverDisplay && !correct_background)
            canvas.drawRGB (0, 0, 0);
        else
            canvas.drawRect (0, 0, canvas.getWidth (), canvas.getHeight (), book_paint);
        // The drawer holds the canvas only while frame.drawBook runs and is cleared right after,
        // so it never refers to a canvas that is gone.
        drawer.setCanvas (canvas);
        frame.drawBook (drawer, book_draw_flags);
        drawer.setCanvas (null);
        if (!opaque)
            frame.jdev.setOpaque (canvas, false);
    }
    
    @Override
    public Bitmap takeScreenshot (long sizes_hash)
    {
        int sw, sh;
        // In cover display mode the screenshot uses the cover display size instead of the view
        // size.
        if (ReaderContext.useCoverDisplay) {
            sw = ReaderContext.coverDisplayWidth;
            sh = ReaderContext.coverDisplayHeight; 
        } else {
            sw = getWidth ();
            sh = getHeight ();
        }
        Bitmap bitmap = null;
        try{
            // Depth 4 gets ARGB_8888 here and RGB_565 otherwise, the reverse of the fallback
            // texture's choice.
            switch (DISPLAY_COLOR_DEPTH) {
                case 4:
                    bitmap = Bitmap.createBitmap (sw, sh, Bitmap.Config.ARGB_8888);
                    break;
                default:
                    bitmap = Bitmap.createBitmap (sw, sh, Bitmap.Config.RGB_565);
                    break;
            }
            Canvas canvas = new Canvas (bitmap);
            drawBook (canvas, 4);
        }catch (Exception e){
            Log.e ("PBRD DRAW", e, "Error taking screenshot");
        }
        // If no page was drawn, including after an exception inside drawBook, the bitmap is
        // recycled and null is returned.
        if (!drawer.page_drawn && bitmap != null){
            bitmap.recycle ();
            bitmap = null;
        }
        return bitmap;
    }
    
    @Override
    public Thread getRenderThread ()
    {
        return thread;
    }

    @Override
    public int getDisplayFormat ()
    {
        return DISPLAY_COLOR_DEPTH;
    }

    @Override
    public void loadSurfaceData (ScrImage img)
    {
        img.loadBitmapData ();
    }

    @Override
    public void freeSurfaceData (ScrImage img)
    {
        // A null image is ignored, an already recycled bitmap is not recycled again, and the
        // surface data is cleared so later calls find null.
        if (img != null) {
            Bitmap bm = (Bitmap) img.getSurfaceData();
            if (bm != null && !bm.isRecycled())
                bm.recycle();
            img.setSurfaceData(null);
        }
    }

    @Override
    public void freeSurfaceDataSafe (final ScrImage img)
    {
        if (img != null && img.getSurfaceData() != null) {
            // On the render thread the bitmap is recycled at once; from any other thread the work
            // is posted to the handler so it happens on the render thread.
            if (Thread.currentThread () == getRenderThread()) {
                Bitmap bm = (Bitmap) img.getSurfaceData();
                if (bm != null && !bm.isRecycled())
                    bm.recycle();
                img.setSurfaceData(null);
            } else
                queueEvent (new Runnable () {
                    @Override
                    public void run () {
                        // The surface data is read again when the task runs, so a bitmap that was
                        // cleared or replaced in the meantime is handled by the null and recycled
                        // checks.
                        Bitmap bm = (Bitmap) img.getSurfaceData();
                        if (bm != null && !bm.isRecycled())
                            bm.recycle();
                        img.setSurfaceData(null);
                    }
                });
        }
    }
}
