package com.cyvevo.bookviewer;

import android.graphics.Bitmap;

import com.cyvevo.bookviewer.lib.ScrImage;

/**
 * Declares what a book page rendering surface offers: pause and resume, queued work, a render
 * thread, loading and freeing ScrImage data, render requests with frame-rate bounds and delays,
 * and screenshots within a timeout.
 */
public interface BookSurface {

    public int getDisplayFormat();
    public void onPause();
    public void onResume();
    public void queueEvent(Runnable r);
    public void loadSurfaceData(ScrImage img);
    public void freeSurfaceData(ScrImage img);
    public void freeSurfaceDataSafe(ScrImage img);
    public Thread getRenderThread();
    public void setRenderFPS(int minfps, int maxfps);
    public void requestRender();
    public void requestRenderIn(long delay, boolean redraw);
    public Bitmap takeScreenshot(long timeout);
}
