/*
 * Renders book pages onto this view's own surface from a dedicated render thread, and gives the UI
 * thread calls to drive that thread. The render thread loops under this view's monitor: it runs
 * queued events first, else waits until it is unpaused, has a surface and a non-zero size, and a
 * render was requested or continuous mode is on; then it locks the canvas and draws through
 * onDrawFrame and drawBook. The surface callbacks, pause, resume and resize set flags under the
 * same monitor, then block until the render thread acknowledges them. setRenderFPS switches
 * between drawing on request and a throttled continuous loop. Screenshots and bitmap recycling are
 * queued as events so that they run on the render thread.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.ScrImage;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.ProxyResources;

/**
 * A SurfaceView that draws Reader content on its dedicated surface with a Canvas from its own render thread.
 */
@SuppressLint("ViewConstructor")
public class BookSurface565 extends SurfaceView implements BookSurface, SurfaceHolder.Callback {
	private final static boolean LOG_THREADS = false;
	private final static boolean LOG_PAUSE_RESUME = false;
	private final static boolean LOG_SURFACE = false;
	private final static boolean LOG_RENDERER_DRAW_FRAME = false;
	
	/**
	 * Colour depth fixed at construction; create normalises it to 1, 2 or 4, and only 4 selects
	 * 8888 formats while any other value selects 565.
	 */
	final int DISPLAY_COLOR_DEPTH;
	/**
	 * auto_render_fps is the target rate in continuous mode (0 means draw only on request);
	 * auto_render_times counts down in onDrawFrame and ends continuous mode when it reaches zero.
	 */
	int auto_render_fps, auto_render_times;
	final ReaderFrame frame;
	final Paint book_paint;
	final CanvasDrawWrapper drawer;
	final BookThread thread;
	/**
	 * A single Runnable instance, so that every delayed post in requestRenderIn refers to the same
	 * object.
	 */
	final Runnable rendreq;
	final RectF temp_frect = new RectF();
	final PorterDuffColorFilter pd_cf_src_in = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN);
	final PorterDuffColorFilter[] pd_cf_icons = new PorterDuffColorFilter[BookmarkColor.VALUES.length];
	/**
	 * Set by onWindowResize and cleared by the render thread when it picks the next frame to draw,
	 * which makes that frame's completion be signalled through mRenderComplete.
	 */
	private boolean mSizeChanged = true;
	
	/**
	 * Render loop whose state fields are guarded by the outer view's monitor, which every caller
	 * locks and waits on.
	 */
	class BookThread extends Thread {
        BookThread() {
            super();
            this.setPriority(Thread.MAX_PRIORITY);
            mWidth = 0;
            mHeight = 0;
            mRequestRender = true;
            mRenderMode = RENDERMODE_WHEN_DIRTY;
        }

        @Override
		public void run() {
            setName("BookThread " + getId());
            // Sets the Linux scheduling priority for display work; the Java priority set in the
            // constructor does not change this.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            Log.i("BookThread", "Thread priority set to " + getPriority() + " nice " + android.os.Process.getThreadPriority(android.os.Process.myTid()));

            try {
                guardedRun();
            } catch (InterruptedException e) {
            } finally {
            	// Reached on a normal return or an interrupt, so that every caller blocked waiting
            	// for mExited is released either way.
            	synchronized (BookSurface565.this) {
                    mExited = true;
                    BookSurface565.this.notifyAll();
                    if(LOG_THREADS) Log.i("BookThread", "exiting tid=" +  this.getId());
                }
            }
        }

        private void guardedRun() throws InterruptedException {
        	// Two-step handshake: want is set when a post-resize frame is chosen, do is set once
        	// it has been drawn, and the next pass under the lock turns that into mRenderComplete.
        	boolean wantRenderNotification = false;
            boolean doRenderNotification = false;
            Runnable event = null;

            if (LOG_THREADS) {
                Log.i("BookThread", "starting tid=" + this.getId());
            }

            while (true) {
                synchronized (BookSurface565.this) {
                    while (true) {
                        // Checked before the queue, so an exit request is honoured even when
                        // events are still pending.
                        if (mShouldExit) {
                            return;
                        }

                    	// Events take priority over drawing; one is removed here and run after the
                    	// lock is released.
                    	if (!mEventQueue.isEmpty()) {
                            event = mEventQueue.remove(0);
                            break;
                        }
                    	
                    	// Check if we need to wait.  If not, this means we have some work to do.
                        if (mPaused != mRequestPaused) {
                        	// Acknowledges a pause or resume request; onPause and onResume wait on
                        	// this change.
                        	mPaused = mRequestPaused;
                            BookSurface565.this.notifyAll();
                        	if(LOG_PAUSE_RESUME) Log.i("BookThread", "mPaused is now " + mPaused + " tid=" + this.getId());
                        }

                        // Have we lost the SurfaceView surface?
                        if (!mHasSurface && !mWaitingForSurface) {
                            if (LOG_SURFACE) Log.i("BookThread", "noticed surfaceView surface lost tid=" + this.getId());
                            // Tells surfaceDestroyed that the loss has been seen and no frame is
                            // in progress, since this point is only reached between frames.
                            mWaitingForSurface = true;
                            BookSurface565.this.notifyAll();
                        }

                        // Have we acquired the surface view surface?
                        if (mHasSurface && mWaitingForSurface) {
                        	mWaitingForSurface = false;
                            BookSurface565.this.notifyAll();
                        }

                        if (doRenderNotification) {
                        	wantRenderNotification = false;
                            doRenderNotification = false;
                            mRenderComplete = true;
                            BookSurface565.this.notifyAll();
                        }

                        // Are we ready to draw?
                        if (readyToDraw()) {
                            // A resize waits until the next frame is drawn
                            if (mSizeChanged) {
                                // Example: a resize to 800x600 sets mSizeChanged, this pass sets
                                // want, the frame is drawn, do is set, and the next pass sets
                                // mRenderComplete and wakes onWindowResize.
                                wantRenderNotification = true;
                                mSizeChanged = false;
                            }
                            // Cleared before the lock is released, so a requestRender that arrives
                            // during the draw sets it again and produces one more frame.
                            mRequestRender = false;
                            BookSurface565.this.notifyAll();
                            break;
                        }

                        if (LOG_THREADS) {
                        	Log.i("BookThread", "waiting tid=" + this.getId() + 
                            		", mPaused: " + mPaused + 
                            		", mHasSurface: " + mHasSurface + 
                            		", mWaitingForSurface: " + mWaitingForSurface +
                            		", mWidth: " + mWidth + ", mHeight: " + mHeight +
                            		", mRequestRender: " + mRequestRender + ", mRenderMode: " + mRenderMode);
                        }
                        BookSurface565.this.wait();
                    }
                }

                // Handle queued events
                if (event != null) {
                    // Runs outside the monitor, so the event can call methods that take the lock,
                    // such as queueEvent or requestRender.
                    event.run();
                    event = null;
                    continue;
                }

                if (LOG_RENDERER_DRAW_FRAME) Log.e("BookThread", "mRendered");

                // Draw a frame
                Canvas canvas = getHolder().lockCanvas();
                onDrawFrame(canvas);
                getHolder().unlockCanvasAndPost(canvas);

                // We are done drawing the frame.
                if (wantRenderNotification) {
                    doRenderNotification = true;
                }
            }
        }
        
        public boolean ableToDraw() {
        	return readyToDraw();
        }
        
        /**
         * Example: not paused, surface present, 1080x1920, no pending request but continuous mode
         * gives true; the same state with a width of 0 gives false.
         */
        private boolean readyToDraw() {
            return (!mPaused) && mHasSurface
                    && (mWidth > 0) && (mHeight > 0)
                    && (mRequestRender || (mRenderMode == RENDERMODE_CONTINUOUSLY));
        }
        
        public void setRenderMode(int renderMode) {
            // Only the two modes 0 and 1 are accepted.
            if ( (RENDERMODE_WHEN_DIRTY > renderMode) || (renderMode > RENDERMODE_CONTINUOUSLY) ) {
                throw new IllegalArgumentException("renderMode");
            }
            synchronized(BookSurface565.this) {
                mRenderMode = renderMode;
                BookSurface565.this.notifyAll();
            }
        }

        public int getRenderMode() {
            synchronized(BookSurface565.this) {
                return mRenderMode;
            }
        }

        public void requestRender() {
            synchronized(BookSurface565.this) {
                mRequestRender = true;
                BookSurface565.this.notifyAll();
            }
        }

        /**
         * Blocks the caller until the render thread has seen the new surface or has exited.
         */
        public void surfaceCreated() {
            synchronized(BookSurface565.this) {
                if (LOG_THREADS) {
                	Log.i("BookThread", "surfaceCreated tid=" + this.getId());
                }
                mHasSurface = true;
                BookSurface565.this.notifyAll();
                while((mWaitingForSurface) && (!mExited)) {
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException e) {
                    	Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Returns only after the render thread has noticed the loss or exited, so no frame is
         * being drawn on the old surface once this returns.
         */
        public void surfaceDestroyed() {
            synchronized(BookSurface565.this) {
                if (LOG_THREADS) {
                	Log.i("BookThread", "surfaceDestroyed tid=" + this.getId());
                }
                mHasSurface = false;
                BookSurface565.this.notifyAll();
                while(!mWaitingForSurface && !mExited) {
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Blocks until the render thread has set mPaused or has exited.
         */
        public void onPause() {
            synchronized (BookSurface565.this) {
                if (LOG_PAUSE_RESUME) {
                	Log.i("BookThread", "onPause tid=" + this.getId());
                }
                mRequestPaused = true;
                BookSurface565.this.notifyAll();
                while ((!mExited) && (!mPaused)) {
                	if (LOG_PAUSE_RESUME) {
                		Log.i("Main thread", "onPause waiting for mPaused.");
                	}
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException ex) {
                    	Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Also requests a frame; the wait ends once the render thread clears mPaused, or on exit.
         */
        public void onResume() {
            synchronized (BookSurface565.this) {
                if (LOG_PAUSE_RESUME) {
                	Log.i("BookThread", "onResume tid=" + this.getId());
                }
                mRequestPaused = false;
                mRequestRender = true;
                mRenderComplete = false;
                BookSurface565.this.notifyAll();
                while ((!mExited) && mPaused && (!mRenderComplete)) {
                	if (LOG_PAUSE_RESUME) {
                		Log.i("Main thread", "onResume waiting for !mPaused.");
                	}
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException ex) {
                    	Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Called from surfaceChanged; it records the size and waits for a frame drawn at that
         * size.
         */
        public void onWindowResize(int w, int h) {
            synchronized (BookSurface565.this) {
            	mWidth = w;
                mHeight = h;
                mSizeChanged = true;
                mRequestRender = true;
                mRenderComplete = false;
                BookSurface565.this.notifyAll();

                // Wait until the frame with the new size has been drawn
                while (!mExited && !mPaused && !mRenderComplete && (thread != null) && thread.ableToDraw()) {
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Blocks until the run method's finally block sets mExited.
         */
        public void requestExitAndWait() {
            synchronized(BookSurface565.this) {
                mShouldExit = true;
                BookSurface565.this.notifyAll();
                while (! mExited) {
                    try {
                    	BookSurface565.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Events run in FIFO order on the render thread, each before the next frame is considered.
         */
        public void queueEvent(Runnable r) {
            if (r == null) {
                throw new IllegalArgumentException("r must not be null");
            }
            synchronized(BookSurface565.this) {
                mEventQueue.add(r);
                BookSurface565.this.notifyAll();
            }
        }

        // Once the thread is started, all accesses to the following member variables are protected by the BookSurface565.this monitor
        private boolean mShouldExit, mPaused, mRequestPaused;
        private boolean mExited;
        private boolean mRequestRender;
        private boolean mRenderComplete;
        private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
        private boolean mHasSurface, mWaitingForSurface;
        private int mWidth, mHeight;
        private int mRenderMode;

        /**
         * Values bound the range checked in setRenderMode.
         */
        static final int RENDERMODE_WHEN_DIRTY = 0;
        static final int RENDERMODE_CONTINUOUSLY = 1;
    } 
	
	/**
	 * Builds the page background: from the theme's drawable when resources is ProxyResources,
	 * otherwise from the app's drawable; if that gives no bitmap, the drawable is drawn onto a
	 * 128x128 bitmap, or a solid grey is filled in when there is no drawable.
	 */
	private BookSurface565(final ReaderFrame frame, int color_depth) {
		super(frame.getContext());
		this.frame = frame;
		drawer = new CanvasDrawWrapper(frame);

		DISPLAY_COLOR_DEPTH = color_depth;
		thread = new BookThread();
		rendreq = new Runnable() {
			@Override
			public void run() {
				thread.requestRender();
			}
		};
		
		Resources resources = frame.getContext().getResources();
		Drawable bg_dr = null;
		Bitmap bg_texture = null;
		if(resources instanceof ProxyResources) {
			bg_dr = ((ProxyResources)resources).getDrawable("ifaceBackgroundBookTexture", null);
			if(bg_dr instanceof BitmapDrawable) {
				bg_texture = ((BitmapDrawable)bg_dr).getBitmap();
			}
		} else {
			bg_texture = BitmapFactory.decodeResource(resources, R.drawable.background_book_texture);
		}
		
		if(bg_texture == null) {
			bg_texture = Bitmap.createBitmap(128, 128, DISPLAY_COLOR_DEPTH == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bg_texture);
			if(bg_dr != null) {
				bg_dr.setBounds(0, 0, 128, 128);
				bg_dr.draw(canvas);
			} else {
				canvas.drawARGB(255, 117, 117, 117);
			}
		}
		book_paint = new Paint();
		// MIRROR tiling repeats the texture in both directions without visible seams at the tile
		// edges.
		Shader book_background = new BitmapShader(bg_texture, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		book_paint.setShader(book_background);
		
	}
	
	
	static BookSurface565 create(final ReaderFrame frame, int color_depth) {
		// Any depth other than 1, 2 or 4 becomes 2; for example 3 becomes 2 and 4 stays 4.
		int depth = color_depth != 1 && color_depth != 2 && color_depth != 4 ? 2 : color_depth;
		BookSurface565 surf = new BookSurface565(frame, depth); 
		surf.initSurface();
		return surf;
	}
	
	public void initSurface() {
		// Starting before the callback is added is harmless, because the loop waits until
		// mHasSurface is set and a non-zero size arrives.
		this.thread.start();
		SurfaceHolder holder = this.getHolder();
		// Set the color depth to what we want
		switch(DISPLAY_COLOR_DEPTH) {
		case 4:
			holder.setFormat(PixelFormat.RGBX_8888);
			break;
		default:
			holder.setFormat(PixelFormat.RGB_565);
			break;
		}
		
		// Registered last, so surface callbacks reach a thread that is already running.
		holder.addCallback(this);
	}
	
	
	@Override
	public void setRenderFPS(int fps, int times) {
		auto_render_times = times;
		if(auto_render_fps != fps) {
			auto_render_fps = fps;
			if(thread.getRenderMode() == BookThread.RENDERMODE_CONTINUOUSLY) {
				if(fps == 0) {
					thread.setRenderMode(BookThread.RENDERMODE_WHEN_DIRTY);
				}
			} else if(fps > 0) {
				thread.setRenderMode(BookThread.RENDERMODE_CONTINUOUSLY);
			}
		}
	}
	
	@Override
	public void requestRender() {
		this.thread.requestRender();
	}
	
	@Override
	public void requestRenderIn(long timeout, boolean resend) {
		if(timeout <= 0) {
			this.thread.requestRender();
		} else if(resend) {
			this.frame.ract.handler.repostDelayed(rendreq, timeout);
		} else {
			this.frame.ract.handler.postDelayed(rendreq, timeout);
		}
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(LOG_SURFACE) Log.i("BookSurface565", "surfaceCreated");
		this.thread.surfaceCreated();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(LOG_SURFACE) Log.i("BookSurface565", "surfaceDestroyed");
		this.thread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(LOG_SURFACE) Log.i("BookSurface565", "surfaceChanged");
		this.thread.onWindowResize(w, h);
	}

	/**
	 * Asks for a frame without waiting for it to be drawn.
	 */
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		if(LOG_SURFACE) Log.i("BookSurface565", "surfaceRedrawNeeded");
		this.thread.requestRender();
	}
	
	@Override
	public void onPause() {
		thread.onPause();
	}
	
	@Override
	public void onResume() {
		thread.onResume();
	}
	
	@Override
	public void queueEvent(Runnable r) {
		thread.queueEvent(r);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Blocks detachment until the render thread has left its loop.
		thread.requestExitAndWait();
	}
	
	/**
	 * Runs on the render thread while the canvas is locked; it also paces continuous mode.
	 */
	public void onDrawFrame(Canvas canvas) {
		this.frame.fps_surf_frames++;
		this.frame.printFPS();
		try {
			final long startTime = AnimationUtils.currentAnimationTimeMillis();
			drawBook(canvas, 0);
			if(auto_render_fps > 0) {
				// The countdown advances only while there are no page transitions; when it reaches
				// zero the surface returns to drawing on request.
				if(!frame.hasPageTransions() && --auto_render_times == 0) {
					this.setRenderFPS(0, 0);
				} else {
					long endTime = AnimationUtils.currentAnimationTimeMillis();
					// Example: at 30 fps the budget is 1000/30 = 33 ms; a 10 ms draw leaves 23 ms.
					// At 5 fps the 200 ms budget is capped to 100 ms below.
					long waitmillis = 1000/auto_render_fps - (endTime - startTime);
					if(waitmillis > 0) {
						// Waits on the same monitor as the render flags; wait releases it, and any
						// notifyAll, such as one from requestRender, ends the pause early.
						synchronized(this) {
							this.wait(waitmillis > 100 ? 100 : waitmillis);
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void drawBook(Canvas canvas, int book_draw_flags) {
		// The previous opaque state is kept so that it can be restored after drawing.
		boolean was_opaque = frame.jdev.setOpaque(canvas, true);
		// flag 4 marks drawing for a screenshot
		boolean screenshot = (book_draw_flags & 4) != 0;
		// With a cover display the background is plain black; screenshots still get the texture.
		if(ReaderContext.useCoverDisplay && !screenshot) {
			canvas.drawRGB(0, 0, 0);
		} else {
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), book_paint);
		}
		// The drawer holds the canvas only for the length of frame.drawBook.
		drawer.setCanvas(canvas);
		frame.drawBook(drawer, book_draw_flags);
		drawer.setCanvas(null);
		if(!was_opaque) frame.jdev.setOpaque(canvas, false);
	}
	
	@Override
	public Bitmap takeScreenshot(long timeout) {
    	final Bitmap[] bitmaps = new Bitmap[1];
    	queueEvent(new Runnable() {
			@Override
			public void run() {
				Rect r = getHolder().getSurfaceFrame();
				Bitmap bitmap;
				switch(DISPLAY_COLOR_DEPTH) {
				case 4:
					bitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
					break;
				default:
					bitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.RGB_565);
					break;
				}
				Canvas canvas = new Canvas(bitmap);
				// Flag 4 makes drawBook use the textured background even in cover-display mode.
				drawBook(canvas, 4);
				bitmaps[0] = bitmap;
				synchronized(bitmaps) {
					bitmaps.notifyAll();	
				}
			}
		});
		
    	synchronized(bitmaps) {
    		try {
				// The bitmap is checked before waiting, so a result that is already stored is not
				// missed.
				if(bitmaps[0] == null ) {
					bitmaps.wait(timeout);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
		return bitmaps[0];
	}
	
	@Override
	public Thread getRenderThread() {
		return this.thread;
	}
	
	@Override
	public int getDisplayFormat() {
		return this.DISPLAY_COLOR_DEPTH;
	}

	@Override
	public void loadSurfaceData(ScrImage img) {
		img.loadBitmapData();
	}
	
	@Override
	public void freeSurfaceData(ScrImage img) {
		if(img != null) {
			Bitmap bm = (Bitmap) img.getSurfaceData();
			if(bm != null && !bm.isRecycled()) bm.recycle();
			img.setSurfaceData(null);
		}
	}
	
	@Override
	public void freeSurfaceDataSafe(final ScrImage img) {
		if(img != null && img.getSurfaceData() != null) {
			if(Thread.currentThread() == getRenderThread()) {
				Bitmap bm = (Bitmap) img.getSurfaceData();
				if(bm != null && !bm.isRecycled()) bm.recycle();
				img.setSurfaceData(null);
			} else {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						Bitmap bm = (Bitmap) img.getSurfaceData();
						if(bm != null && !bm.isRecycled()) bm.recycle();
						img.setSurfaceData(null);
					}
				});
			}
		}
	}
	
}
