/*
 * Generates book cover thumbnails in two ways: for home-screen widgets through started-service
 * intents, and for bound clients through a binder that returns raw image bytes. Widget requests
 * are queued as messages onto one background handler thread. That thread looks up the widget's
 * books that still lack a cover in the cover provider, renders each with a native generator,
 * frames it with a nine-patch shadow, saves it as a PNG in a private directory and writes the path
 * back to the provider. After each request a caller-supplied broadcast intent is sent and that
 * start ID is stopped. Bound callers may keep one native generator per process in a shared, locked
 * map, which is emptied when the service is unbound or destroyed or has no clients left.
 */
package com.cyvevo.books.dataholder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.util.SparseArray;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;
import com.cyvevo.bookshelf.lib.BookT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneratorThumbnailService extends Service {

	public static final String ACTION_BIND_THUMBNAIL_GENERATOR = "com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_GENERATOR";
	public static final String ACTION_GENERATE_THUMB_APPWIDGET = "com.fentaria.reader.books.dataholder.action.GENERATE_THUMB_APPWIDGET";

	private final static int MSG_GENERATE_THUMB_APPWIDGET = 1;
	private final static int MSG_QUIT = 2;

	/**
	 * Cached native generators keyed by calling process ID; every access holds the map's own lock
	 * because binder threads and the handler thread both touch it.
	 */
	private final SparseArray<JniThumbnailGenerator> mGenerators = new SparseArray<JniThumbnailGenerator>();

	private Bitmap mNinePatchCover;
	private File mDirectoryThumbnail;

	private Handler mHandler;

	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate() {
		super.onCreate();
		// The shadow image must be a compiled nine-patch, since generateAndSaveBitmap reads its
		// chunk back to stretch it around each cover.
		mNinePatchCover = BitmapFactory.decodeResource(getResources(), R.drawable.cover_shadow);
		mDirectoryThumbnail = getDir("appwidgets_thumbs", Context.MODE_PRIVATE);

		// Widget work runs on this single thread, so requests are processed one at a time in
		// arrival order and never block the main thread.
		HandlerThread ht = new HandlerThread("thumbgen_process_thread");
		ht.start();
		mHandler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_GENERATE_THUMB_APPWIDGET: {
					GenerationStruct gs = (GenerationStruct) msg.obj;
					generateForAppwidget(gs);
					// The ready intent is broadcast even when no cover could be made, and
					// stopSelf(startId) only stops the service if no newer start request has
					// arrived since.
					Intent ready = gs.intent.getParcelableExtra("ready_intent");
					sendBroadcast(ready);
					stopSelf(gs.startId);
					// After each request, drops the cached generators if no client is still bound.
					checkBindedProcesses();
				}
					break;
				case MSG_QUIT:
					getLooper().quit();
					break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_NOT_STICKY;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_GENERATE_THUMB_APPWIDGET.equals(action)) {
				GenerationStruct gs = new GenerationStruct();
				gs.intent = intent;
				gs.startCommandFlags = flags;
				gs.startId = startId;

				Message.obtain(mHandler, MSG_GENERATE_THUMB_APPWIDGET, gs).sendToTarget();
				// Redelivery makes the system restart the service with this same intent if the
				// process dies before stopSelf is called for it; other actions get
				// START_NOT_STICKY.
				ret = START_REDELIVER_INTENT;
			}
		}

		return ret;
	}

	private void releaseAllGenerators() {
		synchronized (mGenerators) {
			JniThumbnailGenerator gen;
			for (int i = 0; i < mGenerators.size(); i++) {
				gen = mGenerators.valueAt(i);
				if (gen != null) {
					gen.release();
				}
			}
			mGenerators.clear();
		}
	}

	@Override
	public void onDestroy() {
		releaseAllGenerators();
		// Pending widget requests are dropped first, so the quit message ends the looper right
		// after any request that is already running.
		mHandler.removeMessages(MSG_GENERATE_THUMB_APPWIDGET);
		mHandler.sendEmptyMessage(MSG_QUIT);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		releaseAllGenerators();
		// Ends this service's own process right after the generators are freed.
		Process.killProcess(Process.myPid());
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("books_binder", "generator onBind intent =" + intent);
		return mBinder;
	}

	private static class GenerationStruct {
		Intent intent;
		int startCommandFlags;
		int startId;
	}

	private void generateForAppwidget(GenerationStruct gs) {
		Intent intent = gs.intent;
		ComponentName component = intent.getParcelableExtra("component");

		ContentResolver cr = getContentResolver();
		List<Long> bookIds = new ArrayList<Long>();
		String componentStr = component.flattenToString();
		// books of this widget that still have no cover
		Cursor cursor = cr.query(CoverProvider.DATA_URI, new String[] { "book_id" },
				"component_name = ? AND cover_path IS NULL",
				new String[] { componentStr }, null);
		// Collects the IDs of that widget's rows with no cover path; books in the intent that are
		// absent from this list are skipped, so books that already have a cover are not
		// regenerated.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					bookIds.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		CoverSizes cs = intent.getParcelableExtra("cs");

		JniThumbnailGenerator gen = new JniThumbnailGenerator();

		Parcelable[] parcelables = intent.getParcelableArrayExtra("books");
		BookT book;
		long id = 0, id_check;
		String coverPath;
		ContentValues values;

		for (Parcelable p : parcelables) {
			book = (BookT) p;
			id_check = book.getId();
			if (bookIds.contains(id_check)) {
				id = id_check;
				coverPath = generateAndSaveBitmap(book, gen, cs);
				// A null path means no image could be made or saved; the row keeps its null cover
				// path and a later request will pick it up again.
				if (coverPath != null) {
					values = new ContentValues();
					values.put("cover_path", coverPath);
					cr.update(CoverProvider.DATA_URI, values, "book_id = ? AND component_name = ?",
							new String[] { Long.toString(id), componentStr });
				}
			}
		}

		// This generator belongs to the request alone and is released here rather than cached.
		gen.release();
	}

	private String generateAndSaveBitmap(BookT book, JniThumbnailGenerator gen, CoverSizes cs) {
		// Books with any recorded error are not rendered.
		if (book.getErrorCount() != 0)
			return null;
		Bitmap bitmap = null;
		byte[] dataImage;
		// Tries the book's paths in order and keeps the first one whose generated bytes decode
		// into a bitmap.
		for (String p : book.getPaths()) {
			dataImage = gen.generate(p, cs.w, cs.h);
			if (dataImage != null) {
				bitmap = BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);
				if (bitmap != null)
					break;
			}
		}
		if (bitmap != null) {
			Config cfg = bitmap.getConfig();
			// getConfig can return null for some formats, so a fallback config is used for the new
			// bitmaps.
			if (cfg == null) {
				cfg = Config.RGB_565;
			}
			// very low covers are centered vertically on a white background
			if (bitmap.getHeight() < cs.h / 3) {
				Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), cs.h, cfg);
				Canvas c = new Canvas(b);
				c.drawColor(Color.WHITE);
				// Example: with cs.h 300 the threshold is 100, so an 80-pixel-high cover is drawn
				// at y = (300 - 80) / 2 = 110 on a 300-pixel-high white bitmap of the same width.
				c.drawBitmap(bitmap, 0, (cs.h - bitmap.getHeight()) / 2, null);
				bitmap.recycle();
				bitmap = b;
			}

			// The frame is 8 pixels larger in each dimension, and drawing the cover at (4, 3)
			// leaves 4 pixels of shadow left and right, 3 above and 5 below; for example, a 100 x
			// 150 cover becomes 108 x 158.
			Bitmap withShadow = Bitmap.createBitmap(bitmap.getWidth() + 8, bitmap.getHeight() + 8,
					cfg);
			Canvas canvas = new Canvas(withShadow);
			NinePatch np = new NinePatch(mNinePatchCover, mNinePatchCover.getNinePatchChunk(),
					"XML 9-patch");
			np.draw(canvas, new Rect(0, 0, withShadow.getWidth(), withShadow.getHeight()));
			canvas.drawBitmap(bitmap, 4, 3, null);
			String savedPath = addBitmap(withShadow, cs);
			withShadow.recycle();
			bitmap.recycle();
			return savedPath;
		}
		return null;
	}

	private String addBitmap(Bitmap b, CoverSizes cs) {
		StringBuilder sb = new StringBuilder();
		// Names the file by the current time in milliseconds inside the private thumbnail
		// directory; a write failure yields null instead of an exception.
		sb.append(mDirectoryThumbnail.getAbsolutePath()).append('/').append(System.currentTimeMillis()).append(
				".png");
		String path = sb.toString();
		try {
			bitmapToFile(b, new File(path));
		} catch (IOException e) {
			path = null;
		}
		return path;
	}

	private void bitmapToFile(Bitmap bitmap, File file) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 does not lower image quality.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapdata = bos.toByteArray();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bitmapdata);
		} finally {
			fos.close();
		}
	}

	public static Intent createGenerationAppwIntent(Context context, BookT[] books, CoverSizes cs,
			ComponentName component, Intent readyBroadfcastIntent) {
		// Returns null when there are no books, so callers must check the result before starting
		// the service.
		Intent ret = null;
		if (books != null && books.length != 0) {
			ret = new Intent(ACTION_GENERATE_THUMB_APPWIDGET);
			ret.setClass(context, GeneratorThumbnailService.class);
			ret.putExtra("books", books);
			ret.putExtra("cs", cs);
			ret.putExtra("ready_intent", readyBroadfcastIntent);
			ret.putExtra("component", component);
		}
		return ret;
	}

	private void checkBindedProcesses() {
		ComponentName thisComponent = new ComponentName(this, GeneratorThumbnailService.class);
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks for this service among up to 1000 running services and releases the cached
		// generators when it has no bound clients left.
		List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(1000);
		for (ActivityManager.RunningServiceInfo info : running) {
			if (thisComponent.equals(info.service)) {
				if (info.clientCount == 0) {
					releaseAllGenerators();
				}
				break;
			}
		}
	}

	private GeneratorThumbnail.Stub mBinder = new GeneratorThumbnail.Stub() {

		@Override
		public byte[] generate(String bookPath, int width, int height, boolean removeAfterCreate)
				throws RemoteException {
			byte[] ret;
			// A one-off generator is created and released for each call, leaving the cache
			// untouched.
			if (removeAfterCreate) {
				JniThumbnailGenerator gen = new JniThumbnailGenerator();
				ret = gen.generate(bookPath, width, height);
				gen.release();
			} else {
				// one cached generator per calling process
				int pid = getCallingPid();
				// The lock is held during generation, so cached-generator calls run one at a time
				// across all calling processes.
				synchronized (mGenerators) {
					JniThumbnailGenerator gen = mGenerators.get(pid);
					if (gen == null) {
						gen = new JniThumbnailGenerator();
						mGenerators.put(pid, gen);
					}
					ret = gen.generate(bookPath, width, height);
				}
			}

			return ret;
		}

	};
}
