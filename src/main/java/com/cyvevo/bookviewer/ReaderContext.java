/*
 * Holds the reader's process-wide static state and ties it to the native reader library, the
 * current Android activity and a bound data service. The constructor creates the library handle,
 * binds the database socket service, loads style and theme, and registers a receiver for external
 * command broadcasts; shutdown undoes the binding and the registration. Activities report
 * themselves through startCurrActivity, stopCurrActivity and setReaderActivity, and the
 * notification, navigation and error helpers then act on the activity recorded there. Selection
 * and drag-control state, crop and shot rectangles, jump history and the error dialog are static
 * fields shared by touch handlers, library callbacks and UI code, so their values outlive any
 * single activity instance.
 */
package com.cyvevo.bookviewer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.impl.PropertyBasedObjectIdGenerator;
import com.fasterxml.jackson.databind.deser.impl.ReadableObjectId;
import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.DbSocketServer;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ErrLevel;
import com.cyvevo.bookviewer.lib.ErrSource;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.bookviewer.lib.StateChange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.ProxyThemeInfo;
import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.IActivityCfg;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.ITopObjectCfg;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.ThemeInfo;

/**
 * Access to static fields for static initalizations.
 */
public final class ReaderContext {
	private static final String TAG = "PBRD CTX";
	/** Default API for reader library. */
	public static JniWrapper jdev;

	/**
	 * cleanScrContext resets this flag to false together with the selection and the reader mode.
	 */
	public static boolean ctx_dlg;
	public static String crop_dlg_mode;
	public static int crop_dlg_pgno;
	/** If no current context dialog this fields refers to last track-point that
	 *  caused context dialog creation. On current context dialog may be one of
	 *  ScrSelection or ScrLnkImg. */

	public static int ctx_dlg_x,
	/** @see ctx_dlg_x */
		ctx_dlg_y,
		ctx_dlg_smgr_id;

	/** @see ctx_dlg_x */
	public static ScrSelection ctx_dlg_ssel;
	/** @see ctx_dlg_x */
	public static ScrLink ctx_dlg_link,
		ctx_dlg_image;
	/** @see ctx_dlg_x */
	public static String ctx_dlg_cmd;

	/** TOC editing state */
	public static int bookmark_auto_id;
	/**
	 * Null means no bookmark editing is in progress; stopBookmarking clears it, and so does
	 * notifyStateChange when the document closes or the library stops.
	 */
	public static BookmarkEditInfo bookmarkEditInfo;
	/**
	 * True only while an editing state exists and that state has its stick_mode flag set.
	 */
	public static boolean isBookmarkSticked() {
		return bookmarkEditInfo != null && bookmarkEditInfo.stick_mode;
	}
	/**
	 * Drops the editing state and returns what the reader activity reports from stopping its
	 * bookmarking fragments, or false when no reader activity is alive.
	 */
	public static boolean stopBookmarking() {
		bookmarkEditInfo = null;
		boolean result = false;
		ReaderActivity ract = getReaderActivity();
		if (ract != null) {
			result = ract.stopBookmarkingFragments();
			// In SHOT_EDITOR mode the context is reset before updateAll, so that redraw already
			// sees the mode back at READER and no selection.
			if (reader_mode == ReaderMode.SHOT_EDITOR)
				cleanScrContext();
			ract.dmgr.updateAll();
		}
		// Runs even without a reader activity, so selection and mode are always reset; after the
		// call above it finds the state already reset.
		cleanScrContext();
		return result;
	}
	/**
	 * Forces a frame repaint and posts a message for the activity handler to refresh the rest of
	 * the GUI; does nothing when the weak reference has no activity.
	 */
	public static void guiUpdateAll() {
		ReaderActivity ract = getReaderActivity();
		if (ract != null) {
			ract.frame.requestRepaint(true);
			ract.handler.sendEmptyMessage(ReaderActivity.MSG_UPATE_ALL_GUI);
		}
	}

	/**
	 * Package-private so other classes in the package can switch into the editor modes;
	 * cleanScrContext always returns it to READER.
	 */
	static ReaderMode reader_mode = ReaderMode.READER;
	public static ReaderMode getMode() {
		return reader_mode;
	}
	
	/**
	 * Non-null only while selection handles or editor controls are active; showSelectionControls
	 * creates and drops it for selections.
	 */
	static DragControls drag_controls;
	public static DragControls getDragControls() {
		return drag_controls;
	}

	/**
	 * Returns the shared empty array instead of null, so callers can iterate without a null check.
	 */
	public static ScrControl[] getScrControls() {
		return drag_controls == null ? ScrControl.EMPTY_ARRAY : drag_controls.sctrls;
	}

	public static int request_progress_pageno;
	
	/**
	 * orig_crop_rect holds the crop as page fractions clamped to 0..1 by setCropRect;
	 * book_crop_rect is that crop scaled to the current page view and shifted by a drag;
	 * orig_shot_rect is the starting shot rectangle that drags offset.
	 */
	public static final RectF
		orig_crop_rect = new RectF(),
		book_crop_rect = new RectF(),
		orig_shot_rect = new RectF();

	/**
	 * Rectangle the editor controls currently outline. When empty, moveCurrControl pins the drag
	 * offsets to zero and first seeds it from orig_shot_rect.
	 */
	public static final RectF scrn_ctrl_rect = new RectF();

	/**
	 * The test !(v >= 0) is also true for NaN, so 1.3 becomes 1, -0.2 becomes 0 and NaN becomes 0.
	 */
	private static float clamp01(float v) {
		if (v > 1)
			v = 1;
		else if (!(v >= 0))
			v = 0;
		return v;
	}
	/**
	 * Clamps the caller's rectangle in place before copying it; null clears the crop. Both derived
	 * rectangles are emptied so the next setCurrControl or moveCurrControl rebuilds them from the
	 * new crop.
	 */
	public static void setCropRect(RectF crop_rect) {
		if (crop_rect == null)
			orig_crop_rect.setEmpty();
		else {
			crop_rect.left = clamp01(crop_rect.left);
			crop_rect.top = clamp01(crop_rect.top);
			crop_rect.right = clamp01(crop_rect.right);
			crop_rect.bottom = clamp01(crop_rect.bottom);
			orig_crop_rect.set(crop_rect);
		}
		book_crop_rect.setEmpty();
		scrn_ctrl_rect.setEmpty();
	}

	public static int last_drawn_vpage = -1;

	/**
	 * Tracks one drag gesture over a fixed set of controls belonging to one screen manager. sctrli
	 * is a 1-based index into sctrls with 0 meaning no current control; start_x/start_y is the
	 * touch-down point, offs_x/offs_y the movement since then, and shift_x/shift_y the distance
	 * from the touch point to the control's anchor.
	 */
	public static class DragControls {
		int shift_x, shift_y;
		int sctrli, offs_x, offs_y, start_x, start_y;
		boolean drag_whole;

		public final int
			smgr_id;
		public final ScrControl[] sctrls;

		DragControls(int smgr_id, ScrControl... sctrls) {
			this.smgr_id = smgr_id;
			this.sctrls = sctrls;
		}

		/**
		 * The range check makes index 0, and any value beyond the array, yield null.
		 */
		public ScrControl getCurrControl() {
			return sctrli > 0 && sctrli <= sctrls.length ? sctrls[sctrli - 1] : null;
		}

		public int getDragOffsX() {
			return offs_x;
		}
		public int getDragOffsY() {
			return offs_y;
		}
		/**
		 * Reports where the anchor has moved to rather than where the finger is: anchor x 100
		 * touched at 90 gives shift 10, and after a 25-pixel move this returns 90 + 25 + 10 = 125.
		 */
		public int getDragPointerX() {
			return start_x + offs_x + shift_x;
		}
		public int getDragPointerY() {
			return start_y + offs_y + shift_y;
		}
		/**
		 * Starts a new gesture: offsets reset and the touch point recorded. The control is found
		 * by identity; when it is not in the array, index and shifts become 0, so getCurrControl
		 * returns null and moveCurrControl ignores the following moves.
		 */
		void setCurrControl(ScrControl sc, int ev_x, int ev_y, boolean drag_whole) {
			this.drag_whole = drag_whole;
			offs_x = 0;
			offs_y = 0;
			start_x = ev_x;
			start_y = ev_y;

			for (int i = 0; i < sctrls.length; i++)
				if (sctrls[i] == sc) {
					this.sctrli = i + 1;
					// Anchor coordinates are truncated to int before the shift is taken.
					this.shift_x = (int)sc.anchor.x - ev_x;
					this.shift_y = (int)sc.anchor.y - ev_y;
					return;
				}
			this.sctrli = 0;
			this.shift_x = 0;
			this.shift_y = 0;
		}

	}
	/**
	 * Passing the current selection again only has an effect when it is null, where it drops the
	 * controls. A new selection replaces the old one, releasing the old one only if it is GENERIC,
	 * and then hides the controls.
	 */
	public static void setSelection(ScrSelection ssel) {
		if (ssel == ctx_dlg_ssel) {
			if (ssel == null)
				drag_controls = null;
		} else {
			if (ctx_dlg_ssel != null && ctx_dlg_ssel.type == SelectionType.GENERIC)
				ctx_dlg_ssel.release();
			ctx_dlg_ssel = ssel;
			showSelectionControls(false);
		}
	}
	/**
	 * When switching on, builds one control for each of indices 0 and 1 of the selection, bound to
	 * the selection's screen manager, and keeps existing controls if present. Either way a render
	 * is requested so the handles appear or disappear.
	 */
	public static void showSelectionControls(boolean on) {
		if (ctx_dlg_ssel != null) {
			if (on) {
				if (drag_controls == null)
					drag_controls = new DragControls(ctx_dlg_ssel.smgr_id,
							new ScrControl(ctx_dlg_ssel, 0),
							new ScrControl(ctx_dlg_ssel, 1));
			} else
				drag_controls = null;
			ScrManager smgr = findScrManager(ctx_dlg_ssel.smgr_id);
			// If the selection's manager is no longer found, the selection is cleared. That inner
			// setSelection(null) sets ctx_dlg_ssel to null and calls back here, which then takes
			// the outer else branch, so the recursion stops after one level.
			if (smgr != null)
				smgr.reader.requestRender();
			else
				setSelection(null);
		} else
			drag_controls = null;
	}
	/**
	 * Clean up current context state.
	 */
	public static void cleanScrContext() {
		ctx_dlg = false;
		setSelection(null);
		if (reader_mode != ReaderMode.READER)
			reader_mode = ReaderMode.READER;
	}

	/**
	 * The library handle is created first because setAppStyle and setAppTheme below read their
	 * properties through it.
	 */
	public ReaderContext() {
		jdev = JniWrapper.makeReaderLib();

		// Keeps dbSocketState at 1 after the socket server is created and this client added, and
		// at -1 after a failure or disconnect.
		dbServerConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				dbSocketState = -1;
				if (dbSocketServer != null) {
					try {
						// The service is already gone here, so a failing removeClient is only
						// logged before the reference is dropped.
						dbSocketServer.removeClient();
					} catch (Exception x) {
						Log.e(TAG, x, "Failed to close db socket");
					}
					dbSocketServer = null;
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				dbSocketServer = DbSocketServer.Stub.asInterface(service);
				RpcErrorState errState = new RpcErrorState();
				try {
					// The server is created before the client registers; on a RemoteException the
					// state becomes -1 and removeClient is attempted, its own failure only logged.
					dbSocketServer.createSocketServer(errState);
					dbSocketServer.addClient();
					dbSocketState = 1;
				} catch (RemoteException e) {
					Log.e(TAG, e, "Remote error");
					dbSocketState = -1;
					try {
						dbSocketServer.removeClient();
					} catch (Exception x) {
						Log.e(TAG, x, "Remote error");
					}
				}
			}
		};

		// BIND_AUTO_CREATE starts the service if needed; the connection callbacks arrive later, so
		// dbSocketState stays 0 until then.
		Intent serviceConnection = new Intent(GlobalUtils.getApplication(),
				ReaderDataService.class);
		serviceConnection.setAction("com.fentaria.reader.books.dataholder.action.BIND_UNIX_SOCKET_SERVER");
		GlobalUtils.getApplication().bindService(serviceConnection,
				dbServerConnection, Context.BIND_AUTO_CREATE);

		// Each of these may call finishReaderActivity(0), which does nothing here because no
		// reader activity is registered yet during construction.
		setAppStyle();
		setAppTheme();

		coverMonitor = new CoverMonitor();
		readerFlex = new ReaderFlex();

        // User-present ends the wait for screen unlock and, when the cover display is in use and
        // the reader is resumed, re-sends the turn-off-cover message with zero delay. The two data
        // actions go to finishReaderActivity(Intent); prefixed actions are turned into a Cmd for
        // the reader activity.
        externalCommandsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Received broadcast intent: " + intent);
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    coverWaitingScreenUnlock = false;
                    ReaderActivity ract = getReaderActivity();
					if (ract != null && useCoverDisplay && readerActivityResumed) {
						ract.handler.resendMessageDelayed(ReaderActivity.MSG_TURN_OFF_COVER, null, 0);
					}
                } else if ("com.fentaria.reader.intent.action.IMPORT_DB".equals(action)
                		|| "com.fentaria.reader.intent.action.SYNC_STATE".equals(action)) {
                	finishReaderActivity(intent);
                } else if (action != null && action.startsWith(CMD_START)) {
                    // Only actions registered below reach this point, and those are CMD_START
                    // followed by the name of an entry in Cmd.VALUES.
                    Cmd cmd = Cmd.valueOfString(action.substring(CMD_START.length()));
                    ReaderActivity ract = getReaderActivity();
                    if (ract != null)
                        ract.onAction(cmd);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.fentaria.reader.intent.action.IMPORT_DB");
        intentFilter.addAction("com.fentaria.reader.intent.action.SYNC_STATE");
        // One filter action per command, so each command arrives as its own action string.
        for (Cmd cmd : Cmd.VALUES) {
            intentFilter.addAction(CMD_START + cmd.name());
        }
        GlobalUtils.getApplication().registerReceiver(externalCommandsReceiver, intentFilter);
        
        // Copies a stored int preference into an application property as text; when the preference
        // is absent, Integer.MAX_VALUE is written as "2147483647".
        GlobalUtils.setAppPropertyValue("app.drm.net_time_diff",
        		String.valueOf(GlobalUtils.getSharedPreference().getInt("net_time_dif", Integer.MAX_VALUE)));  
	}

	/**
	 * Reverses the constructor's bindings; the receiver and readerFlex are set to null, so a
	 * repeated call skips them.
	 */
	public void shutdown() {
		GlobalUtils.getApplication().unbindService(dbServerConnection);
		if (externalCommandsReceiver != null) {
			GlobalUtils.getApplication().unregisterReceiver(externalCommandsReceiver);
			externalCommandsReceiver = null;
		}
		coverMonitor.shutdown();
		if (readerFlex != null) {
			readerFlex.shutdown();
			readerFlex = null;
		}
	}

	// to send external commands
	private static final String CMD_START = "com.cyvevo.bookviewer.cmd.";
	public static BroadcastReceiver externalCommandsReceiver;
	
	/** How much delay should be done before invoking reader activity automatically. */
	public static int reader_activity_restart_delay;
	/**
	 * Set when finishReaderActivity finishes a live reader; stopCurrActivity reads it to reopen
	 * the document, and setReaderActivity clears it once a new reader registers.
	 */
	public static boolean reader_activity_restart;
	private static DbSocketServer dbSocketServer;
	private static ServiceConnection dbServerConnection;
	/** NOT started:0, started - 1, faled - -1 */
	private static int dbSocketState;

	/** Path to last loaded(or attempted to load) document. */
	private static String docPath;
	/**
	 * Back and forward stacks of locations: pushing a new location clears the forward stack, and
	 * notifyStateChange clears both when a document loads or closes.
	 */
	private static final Stack<String> jumpHistory = new Stack<String>(), jumpFwd = new Stack<String>();
	/**
	 * Value of the "launch.reader.from" extra of the last started reader; runBookshelfActivity
	 * with auto set uses it to choose the activity to return to.
	 */
	private static String reader_activity_started_from;

	/**
	 * Stays 0 until the service connection first reports back.
	 */
	public static int getDbSocketState() {
		return dbSocketState;
	}

	public static boolean isJniInitialized() {
		return jdev != null;
	}

	/** Reference to current(on the top of stack) Activity. */
	private static Activity activity;

	public static Activity getCurrActivity() {
		return activity;
	}

	/** Fields to keep reader acitivity. */
	private static WeakReference<ReaderActivity> reader_activity_ref;

	/**
	 * Returns null after the activity has been collected or setReaderActivity(null) was called, so
	 * every caller checks for null.
	 */
	public static ReaderActivity getReaderActivity() {
		return reader_activity_ref != null ? reader_activity_ref.get() : null;
	}

	/** Retrieve the real file path from the URI content provider. */
	private static String getFilePath(Uri uri) {
		String result = null;
		if (uri != null) {
			// A file URI gives its path directly. A content URI is copied into the download
			// directory under the provider's display name and the copy's path is returned; any
			// other scheme or any failure gives null.
			final String scheme = uri.getScheme();
			if (ContentResolver.SCHEME_FILE.equals(scheme))
				result = uri.getPath();
			else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				try {
					FileOutputStream os;
					InputStream is;
					String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME };
					// The query and the stream both go through the activity field, so this needs a
					// current activity, which startCurrActivity sets before calling it.
					Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
					int name_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
					cursor.moveToFirst();
					String file_name = cursor.getString(name_index);
					if (file_name != null) {
						// keep only the last path segment of the provider supplied name
						file_name = new File(file_name).getName();
						is = activity.getContentResolver().openInputStream(uri);
						if (is == null)
							Log.e(TAG, "cannot access mail attachment");
						else {
							File dir = GlobalUtils.getDownloadDir();
							File f = new File(dir, file_name);
							int i = 0;
							// Existing names get a numeric prefix: if "book.epub" exists,
							// "0-book.epub" is tried, then "1-book.epub", and so on.
							while (f.exists()) {
								f = new File(dir, i + "-" + file_name);
								i++;
							}
							// If the output file cannot be opened, the input stream is closed
							// before rethrowing; the outer catch logs it and the result stays
							// null.
							try {
								os = new FileOutputStream(f);
							} catch (IOException e) {
								is.close();
								throw e;
							}
							// result is set only after the copy returns, so a copy that throws
							// leaves the result null.
							GlobalUtils.copyStream(is, os, true);
							result = f.getPath();
						}
					}
				} catch (Exception x) {
					Log.e(TAG, x, "Error retrieving content of URI:" + uri);
				}
			}
		}
		return result;
	}

	/** Set activities varianbles when activities change. */
	public static synchronized void startCurrActivity(Activity act) {
		// A null activity is rejected outright.
		if (act == null)
			throw new IllegalArgumentException();
		// Automatic sync is started only when the top activity actually changes, so repeated calls
		// for the same activity do not restart it.
		if (SyncManager.isSyncEnabled() && act != activity)
			SyncManager.startAutoSync(act, 5, 500L);
		activity = act;
		// Reader-specific setup is skipped while the reader runs tests.
		if (activity instanceof ReaderActivity && !((ReaderActivity) activity).isRunningTests()) {
			Intent intent = activity.getIntent();
			reader_activity_started_from = intent.getStringExtra("launch.reader.from");
			// The VIEW intent is turned into MAIN and its data cleared once the path is resolved,
			// so the same intent reaching here again does not resolve and copy the file a second
			// time.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				intent.setAction(Intent.ACTION_MAIN);
				String filePath = getFilePath(intent.getData());
				if (filePath != null) {
					intent.setData(null);
					docPath = filePath;
				}
			}
			// Without any path, the first entry of the library's recent-books list becomes the
			// document to open.
			if (docPath == null) {
				String[] last_names = getJniWrapper().lastBooks();
				if (last_names != null && last_names.length > 0)
					docPath = last_names[0];
			}
		}
	}
	/** Unset activities varianbles when activities change.
	 *  This is done depend on {@link #reader_activity_restart} state. */
	public static synchronized void stopCurrActivity(Activity act) {
		// Only the recorded activity clears the state; stopping an older activity after a newer
		// one has started is ignored.
		if (act == activity) {
			SyncManager.startAutoSync(act, 4);
			// Work is done only when the activity is finishing: a pending restart closes the
			// document and reopens it by alarm or at once, and finishing an OptionsActivity brings
			// the reader back.
			if (activity != null && activity.isFinishing()) {
				if (reader_activity_restart) {
					getJniWrapper().closeDocument();
					if (reader_activity_restart_delay > 0 && docPath != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(docPath)),
								activity, ReaderActivity.class);
						// FLAG_CANCEL_CURRENT and the cancel call below replace any pending
						// restart for the same intent, and FLAG_ONE_SHOT lets the alarm use it
						// once.
						PendingIntent pintent = PendingIntent.getActivity(GlobalUtils.getApplication(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager alarmManager = ((AlarmManager) GlobalUtils.getApplication().getSystemService(Context.ALARM_SERVICE));
						alarmManager.cancel(pintent);
						// The alarm time is wall-clock: a delay of 200 fires the reopen 200 ms
						// from now.
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reader_activity_restart_delay, pintent);
					} else if (docPath != null)
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(docPath)),
								activity, ReaderActivity.class));
				} else if (activity instanceof OptionsActivity)
					activity.startActivity(new Intent(GlobalUtils.getApplication(), ReaderActivity.class));
			}
			// Cleared whether or not the activity was finishing.
			activity = null;
		}
	}

	/**
	 * Replaces the weak reference. A new reader clears the restart flag, and if it was opened with
	 * VIEW while a document is still open in an older reader frame, the older primary view saves
	 * its position into the document properties and the document is closed so the new intent can
	 * open its file.
	 */
	public static synchronized void setReaderActivity(ReaderActivity act) {
		ReaderActivity old_ract = null;
		if (reader_activity_ref != null) {
			old_ract = reader_activity_ref.get();
			reader_activity_ref.clear();
			reader_activity_ref = null;
		}
		if (act != null) {
			reader_activity_restart = false;
			reader_activity_ref = new WeakReference<ReaderActivity>(act);
			if (Intent.ACTION_VIEW.equals(act.getIntent().getAction()) && jdev != null && jdev.getDocument() != null
					&& old_ract != null && old_ract.frame != null) {
				ReaderView rw = old_ract.frame.getPrimaryReader();
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				jdev.closeDocument();
			}
		}
	}

	/**
	 * Null after SC_READER_LIB_STOP; getDocument, findScrView and findScrManager dereference it
	 * and so need the library to be running.
	 */
	public static JniWrapper getJniWrapper() {
		return jdev;
	}

	public static Document getDocument() {
		return getJniWrapper().getDocument();
	}

	public static ScrView findScrView(int view_id) {
		return getJniWrapper().findScrView(view_id);
	}
	public static ScrManager findScrManager(int smgr_id) {
		return getJniWrapper().findScrManager(smgr_id);
	}

	public static String getDocPath() {
		return docPath;
	}

	public static void setDocPath(String dpath) {
		docPath = dpath;
	}

	/**
	 * The restart flag is set only when a live reader is finished. The delay is stored only for a
	 * pending restart with a positive timeout, so callers passing 0, like setAppStyle, keep any
	 * earlier delay.
	 */
	public static void finishReaderActivity(int timeout) {
		if (reader_activity_ref != null) {
			ReaderActivity ract = reader_activity_ref.get();
			if (ract != null) {
				ract.finish();
				reader_activity_restart = true;
			}
		}
		if (reader_activity_restart && timeout > 0)
			reader_activity_restart_delay = timeout;
	}
	public static void finishReaderActivity(Intent on_intent) {
		// A database import ends the whole process at once; a sync-state broadcast shows its error
		// and restarts the reader when the open book was among the synced ones.
		if ("com.fentaria.reader.intent.action.IMPORT_DB".equals(on_intent.getAction())) {
			System.exit(0);
		} else if ("com.fentaria.reader.intent.action.SYNC_STATE".equals(on_intent.getAction())) {
			SyncManager.toastError(activity, on_intent.getStringExtra("com.fentaria.reader.intent.extra.ERROR"));
			long[] ids = on_intent.getLongArrayExtra("com.fentaria.reader.intent.extra.BOOKS_IDS");
			if (ids != null && ids.length != 0) {
				Document doc = getDocument();
				if (doc != null) {
					long id = doc.getDbId();
					// Arrays.binarySearch gives a reliable answer only when the sender's id array
					// is sorted ascending.
					if (Arrays.binarySearch(ids, id) >= 0) {
						// A reader on top finishes itself and closes the document for a restart;
						// with no activity at all the process exits; any other top activity defers
						// to finishReaderActivity(200).
						if (activity instanceof ReaderActivity) {
							Toast.makeText(activity, activity.getString(R.string.msg_cloud_sync_restart), Toast.LENGTH_LONG).show();
							activity.finish();
							reader_activity_restart = true;
							jdev.closeDocument();
						} else if (activity == null) {
							System.exit(0);
						} else {
							finishReaderActivity(200);
						}
					}
				}
			}
		}
	}

	/**
	 * Level 0 only rechecks screen properties; level 1 also pauses and destroys the frame around
	 * that check and resumes it after; level 2 additionally recomputes the screen size from the
	 * frame's current width and height.
	 */
	public static void updateReaderActivityDisplay(int lvl) {
		if (reader_activity_ref != null) {
			ReaderActivity ract = reader_activity_ref.get();
			if (ract != null && ract.frame != null) {
				if (lvl > 0) {
					ract.frame.onPause();
					ract.frame.onDestroy();
					if (lvl > 1)
						ract.frame.setupScreenSize(ract.frame.getWidth(), ract.frame.getHeight());
				}
				ract.checkScreenProps();
				if (lvl > 0) {
					ract.frame.onResume();
				}
			}
		}
	}

	/**
	 * Stays 0 until setAppStyle finds a style; setActivityTheme then leaves the activity's theme
	 * alone.
	 */
	private static int appStyleId;

	private static boolean appStyleIsDark;

	/**
	 * An "Auto" style chooses a size class from the screen in dp and keeps a "Dark" prefix:
	 * 1080x1920 px at density 3 is 360x640 dp, 360 is not at most 300 but is below 480, so
	 * "Normal", and "DarkAuto" becomes "Dark_Normal".
	 */
	public static void setAppStyle() {
		String style = getJniWrapper().getPropertyValue("prf.gui.style");
		boolean auto = style.endsWith("Auto");
		boolean dark = style.startsWith("Dark");
		if (auto) {
			Resources resources = GlobalUtils.getApplication().getResources();
			DisplayMetrics outMetrics = resources.getDisplayMetrics();
			float density = outMetrics.density;
			int h = (int)(outMetrics.heightPixels / density);
			int w = (int)(outMetrics.widthPixels / density);
			if (h <= 240 || w <= 240)
				style = "XSmall";
			else if (h <= 300 || w <= 300)
				style = "Small";
			else if (h < 480 || w < 480)
				style = "Normal";
			else
				style = "Large";
			if (dark && !style.startsWith("Dark"))
				style = "Dark_" + style;
		}
		int new_id;
		try {
			// The style is looked up by reflection as the R.style field "PBReader_" plus the name;
			// a missing field falls back to the base PBReader style and non-dark.
			new_id = R.style.class.getDeclaredField("PBReader_" + style).getInt(null);
			appStyleIsDark = dark;
		} catch (Exception e) {
			new_id = R.style.PBReader;
			appStyleIsDark = false;
			e.printStackTrace();
		}
		// A changed style finishes a live reader so it comes back with the new style; the first
		// call always differs from 0 but finds no reader yet.
		if (new_id != appStyleId) {
			appStyleId = new_id;
			finishReaderActivity(0);
		}
	}
	/**
	 * appThemeInfo and appThemeBundle are filled lazily by wrapResources; setAppTheme nulls them
	 * so the next wrap rebuilds them for the new theme.
	 */
	private static ZipFile appThemeBundle;
	private static String appTheme;
	private static ThemeInfo appThemeObj;
	private static ProxyThemeInfo appThemeInfo;
	public static String getAppTheme() {
		return appTheme;
	}
	public static ThemeInfo getAppThemeObj() {
		return appThemeObj;
	}

	/**
	 * Returns the first activity configuration with that name and throws when none matches; it
	 * reads appThemeObj, so a theme must be loaded.
	 */
	public static IActivityCfg getActivityCfg(String activityId) {
		for (ITopObjectCfg obj : appThemeObj.objects) {
			if (obj instanceof IActivityCfg && activityId.equals(obj.name))
				return (IActivityCfg) obj;
		}
		throw new IllegalArgumentException("Activity not found: " + activityId);
	}
	/**
	 * A dialog matches by name or obj_name, but only its layout widget is returned; a match with
	 * another widget type keeps the search going, and the result is null when nothing fits or no
	 * theme is loaded.
	 */
	private static ILayoutWidget getToolbarCfg(String dialogId) {
		ILayoutWidget widget = null;
		if (appThemeObj != null) {
			for (ITopObjectCfg cfg : appThemeObj.objects) {
				if (cfg instanceof IDialogCfg && (dialogId.equals(cfg.name) || dialogId.equals(cfg.obj_name))) {
					IDialogCfg dcfg = (IDialogCfg) cfg;
					if (dcfg.widget instanceof ILayoutWidget)
						return (ILayoutWidget) dcfg.widget;
				}
			}
		}
		return widget;
	}
	/**
	 * The property holds a JSON array of toolbar items; an empty value leaves the theme's toolbar
	 * as loaded. Items are replaced only after a successful parse, so a parse error leaves the
	 * toolbar unchanged.
	 */
	private static void updateToolbarCfg(String pkey, String tbname) {
		String ltb_items = getJniWrapper().getPropertyValue(pkey);
		if (ltb_items.length() != 0) {
			ILayoutWidget lcfg = getToolbarCfg(tbname);
			if (lcfg != null) {
				ILayoutWidget.Item[] pitems;
				try {
					// Every named theme widget is pre-registered as a Jackson object id in the
					// deserialization context, so item JSON can refer to existing widgets by name
					// instead of embedding them; widgets with null or empty names are skipped and
					// a failed bind is ignored.
					ObjectMapper omap = new ObjectMapper() {
						@Override
						protected DefaultDeserializationContext createDeserializationContext(JsonParser jp, DeserializationConfig cfg) {
							DefaultDeserializationContext dctx = super.createDeserializationContext(jp, cfg);
							ObjectIdGenerator<?> generator = new PropertyBasedObjectIdGenerator(Object.class);
							for (IWidget w : appThemeObj.widgets) {
								if (w.name != null && w.name.length() > 0) {
									ReadableObjectId id = dctx.findObjectId(w.name, generator);
									try {
										id.bindItem(w);
									} catch (IOException e) {
									}
								}
							}
							return dctx;
						}
					};
					pitems = omap.readValue(ltb_items, ILayoutWidget.Item[].class);
				} catch (Exception e) {
					Log.e(TAG, e, "Error parsing theme patch for %s: %s",  tbname, ltb_items);
					return;
				}
				// The existing list is emptied and refilled in place, so objects already holding
				// it see the patch.
				lcfg.items.clear();
				for (ILayoutWidget.Item li : pitems)
					lcfg.items.add(li);
			}
		}
	}
	/**
	 * Resolves the theme named by the property: a value with a colon is tried as an external
	 * location first, then the name is tried under "bookviewer/", and otherwise
	 * "default-theme.json" is loaded and written back to the property. Toolbar patches come after
	 * loading, and the reader is finished even if loading threw.
	 */
	public static void setAppTheme() {
		JniWrapper jdev = getJniWrapper();
		appTheme = jdev.getPropertyValue("prf.gui.theme");
		try {
			appThemeBundle = null;
			appThemeInfo = null;
			appThemeObj = null;
			// indexOf > 0 keeps a value that begins with a colon from being treated as external.
			if (appTheme.indexOf(':') > 0)
				appThemeObj = GlobalUtils.readThemeFrom(null, appTheme);
			if (appThemeObj == null)
				appThemeObj = GlobalUtils.readThemeFrom("bookviewer/", appTheme);
			if (appThemeObj == null) {
				appTheme = "default-theme.json";
				appThemeObj = GlobalUtils.readThemeFrom("bookviewer/", appTheme);
				jdev.setPropertyValue("prf.gui.theme", appTheme, true);
			}
			updateToolbarCfg("prf.gui.toolbars.left", "left_toolbar");
			updateToolbarCfg("prf.gui.toolbars.right", "right_toolbar");
		} catch (Exception e) {
			e.printStackTrace();
		}
		finishReaderActivity(0);
	}
	public static void setActivityTheme(Activity activity) {
		if (appStyleId != 0)
			activity.setTheme(appStyleId);
	}
	public static boolean isThemeDark() {
		return appStyleIsDark;
	}

	/**
	 * Already-wrapped resources are returned as they are. Otherwise the cached theme info is
	 * reused, or, on the first call after a theme change, built from the theme's resources and
	 * colors plus a zip bundle, then cached.
	 */
	public static ProxyResources wrapResources(Resources base) {
		ProxyResources pres;
		if (base instanceof ProxyResources)
			pres = (ProxyResources) base;
		else {
			Application app = GlobalUtils.getApplication();
			if (appThemeInfo != null)
				pres = new ProxyResources(appThemeInfo, appThemeBundle, base, app.getPackageName());
			else {
				List<ColorInfo> theme_colors = null;
				String bundle_resources = null;
				ZipFile bundle = null;
				try {
					// If appThemeObj is null this line throws, the exception is logged, and null
					// resources and colors reach ProxyResources together with the default
					// resources file.
					bundle_resources = appThemeObj.resources;
					theme_colors = appThemeObj.colors;
					String theme = getAppTheme();
					// The part before the first colon names the zip bundle: "themes.zip:dark.json"
					// opens "themes.zip" if that file exists.
					int cpos = theme.indexOf(':');
					if (cpos > 0) {
						File zf  = new File(theme.substring(0, cpos));
						if (zf.exists())
							bundle = new ZipFile(zf);
					}
				} catch (Exception e) {
					Log.e(TAG, e, "Error during parsing proxy resource bundle");
				}
				pres = new ProxyResources("bookviewer/default-resources.json", bundle,
						bundle_resources, theme_colors,
						base, app.getPackageName());
				appThemeInfo = pres.themeInfo;
				appThemeBundle = pres.bundle;
			}
		}
		return pres;
	}

	/**
	 * The library has been become busy or free(not busy).
	 */
	public static void busyStatusChanged() {
		// Forwarded only when the top activity is the reader; otherwise the change is dropped.
		if (activity instanceof ReaderActivity) {
			ReaderActivity ract = (ReaderActivity)activity;
			ract.busyStatusChanged();
		}
	}

	public static void notifyPageChange() {
		if (activity instanceof ReaderActivity) {
			ReaderActivity ract = (ReaderActivity)activity;
			ract.notifyPageChange();
		}
	}

	/**
	 * History is cleared on load and close before the reader activity is notified; jdev is nulled
	 * on library stop only after that notification, so the activity can still use the library
	 * while handling it.
	 */
	public static void notifyStateChange(StateChange sc) {
		if (sc == StateChange.SC_DOCUMENT_LOADED) {
			jumpHistory.clear();
			jumpFwd.clear();
			GlobalUtils.getApplication().sendBroadcast(new Intent("com.fentaria.reader.action.DOCUMENT_LOADED"));
		}
		if (sc == StateChange.SC_DOCUMENT_CLOSED) {
			jumpHistory.clear();
			jumpFwd.clear();
			bookmarkEditInfo = null;
		}
		if (activity instanceof ReaderActivity) {
			ReaderActivity ract = (ReaderActivity) activity;
			ract.notifyStateChange(sc);
		}
		if (sc == StateChange.SC_READER_LIB_STOP) {
			bookmarkEditInfo = null;
			jdev = null;
		}
		// A failed load sends the user back to the bookshelf unless DRM activation is pending.
		if (sc == StateChange.SC_DOCUMENT_LOAD_ERROR) {
			runBookshelfActivity(ErrSource.DOCUMENT_ACTOR, false, null);
		}
	}

	public static boolean drmActivationRequested;
	
	/**
	 * Falls back to the recorded activity and then to the reader. Without a pending DRM activation
	 * it returns to the origin recorded at reader start when auto is set, else to the library; the
	 * activity is finished in every case.
	 */
	public static void runBookshelfActivity(Activity activity, boolean auto) {
		if (activity == null)
			activity = ReaderContext.activity;
		if (activity == null)
			activity = getReaderActivity();
		if (!drmActivationRequested) {
			if (auto && "opds".equals(reader_activity_started_from)) {
				GlobalUtils.recordStartActivity("opds", null);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.opds.OpdsActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			} else if (auto && "folder".equals(reader_activity_started_from)) {
				GlobalUtils.recordStartActivity("folder", null);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.simpleandroid.FoldersActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			} else {
				GlobalUtils.recordStartActivity("bookshelf", null);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
		}
		activity.finish();
	}
	/**
	 * Passes the document URI and error extras to the library; force overrides the DRM-activation
	 * suppression. Without a current activity it starts from the application with
	 * FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity context.
	 */
	public static void runBookshelfActivity(ErrSource err_src, boolean force, String err_msg) {
		if (!drmActivationRequested || force) {
			GlobalUtils.recordStartActivity("bookshelf", null);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
			if (!TextUtils.isEmpty(docPath))
				intent.setData(Uri.fromFile(new File(docPath)));
			intent.putExtra("error-source", err_src.name());
			if (!TextUtils.isEmpty(err_msg))
				intent.putExtra("error-message", err_msg);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (activity != null) {
				activity.startActivity(intent);
				activity.finish();
				activity = null;
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GlobalUtils.getApplication().startActivity(intent);
			}
		}
	}


	/**
	 * Reads the "page" query parameter and adds one: "...?page=4" gives 5.0; a missing or
	 * unparsable value gives 0.
	 */
	private static float getPageFromUrl(String url_string) {
		float page = 0;
		try {
			String num = Uri.parse(url_string).getQueryParameter("page");
			if (num != null)
				page = Float.parseFloat(num) + 1;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return page;
	}
	/**
	 * Empty locations and a repeat of the top entry are ignored: pushing A twice leaves one A. A
	 * real push clears the forward stack.
	 */
	public static void pushNavBackUri(String current_loc) {
		if (current_loc != null && current_loc.length() != 0
				&& (jumpHistory.empty() || !current_loc.equals(jumpHistory.peek()))) {
			jumpHistory.push(current_loc);
			jumpFwd.clear();
		}
	}
	/**
	 * NaN marks an empty stack, distinct from the 0 that getPageFromUrl returns for a location
	 * without a page.
	 */
	public static float getNavBackPage() {
		return jumpHistory.empty() ? Float.NaN : getPageFromUrl(jumpHistory.peek());
	}

	/**
	 * The current location moves to the forward stack: with history [A, B] at C this returns B and
	 * the forward stack becomes [C]; popNavForwUri(B) then returns C and history is [A, B] again.
	 */
	public static String popNavBackUri(String current_loc) {
		if (jumpHistory.empty())
			return null;
		else {
			if (current_loc != null && current_loc.length() > 0)
				jumpFwd.push(current_loc);
			return jumpHistory.pop();
		}
	}

	public static float getNavForwPage() {
		return jumpFwd.empty() ? Float.NaN : getPageFromUrl(jumpFwd.peek());
	}

	public static String popNavForwUri(String current_loc) {
		if (jumpFwd.empty())
			return null;
		else {
			if (current_loc != null && current_loc.length() > 0)
				jumpHistory.push(current_loc);
			return jumpFwd.pop();
		}
	}

    public static void notifyBookmarksExported(String fname) {
	}

	/**
	 * The cover fields are read by the unlock branch of the command receiver.
	 */
	public static int coverDisplayWidth, coverDisplayHeight;
	public static boolean coverDisplayPortrait, useCoverDisplay, readerActivityResumed;
	public static boolean coverWaitingScreenUnlock;
	public static CoverMonitor coverMonitor;
	public static ReaderFlex readerFlex;

	/**
	 * True from dialog creation until its dismissal clears the field.
	 */
	public static boolean isShowingError() {
		return errorDialog != null;
	}

	/**
	 * The error message is attached via AdobeDrmError; the document URI and the reorder flags are
	 * added only when a path is known. Failures while starting or finishing are swallowed, and the
	 * activity field is cleared either way.
	 */
	private static void runAdobeDrmSettingsActivity(String errMsg) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity"));
		AdobeDrmError.addErrorMessage(intent, errMsg);
		if (!TextUtils.isEmpty(docPath)) {
			intent.setData(Uri.fromFile(new File(docPath)));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		if (activity != null) {
			try {
				activity.startActivity(intent);
				activity.finish();
			} catch (Exception ignored) {
			}
			activity = null;
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GlobalUtils.getApplication().startActivity(intent);
		}
	}

	/**
	 * errorDialog and errorMessages live until dismissal; silentlySkipErrors is set by the
	 * dialog's checkbox and, being static, lasts for the rest of the process.
	 */
	private static AlertDialog errorDialog;
	private static CharSequence errorMessages;
	private static boolean silentlySkipErrors;
	/**
	 * Branch order matters: activation-needed errors from ADOBE_RMSDK open DRM settings; PBDRM
	 * errors return to the bookshelf; while errors are skipped or activation is pending, only the
	 * document is closed or the process killed; INFO only toasts notes exports; the rest show a
	 * dialog or a toast.
	 */
	public static void notifyError(ErrLevel lvl, ErrSource src, String message) {
		Log.e(TAG, "notifyError - lvl: " + lvl + " src: " + src + " msg: "+ message);
		// Messages longer than 4000 characters are cut to their first 4000.
		if (message != null && message.length() > 4000)
			message = message.substring(0, 4000);
        if (lvl == ErrLevel.ERROR && src == ErrSource.ADOBE_RMSDK && message != null
        		&& message.startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
        	drmActivationRequested = true;
			runAdobeDrmSettingsActivity(message);
        } else if (lvl == ErrLevel.ERROR && src == ErrSource.PBDRM && message != null) {
            // These two prefixes force the bookshelf even while DRM activation is pending and set
            // that flag; other PBDRM errors are suppressed while it is pending.
            if (message != null && (message.startsWith("E_LCP_KEY_NOT_FOUND") || message.startsWith("E_LCP_USER_LOGIN_NEEDED"))) {
        		drmActivationRequested = true;
    			runBookshelfActivity(src, true, message);
    		} else
    			runBookshelfActivity(src, false, message);
        } else if (silentlySkipErrors || drmActivationRequested) {
        	// Silent path: a document-open error forgets the path and closes any open document, so
        	// nothing reopens it.
        	if (lvl == ErrLevel.ERROR && src == ErrSource.DOCUMENT_ACTOR) {
				docPath = null;
				if (jdev != null && jdev.getDocument() != null)
					jdev.closeDocument();
			} else if (src == ErrSource.OUT_OF_MEMORY) {
				// An out-of-memory report ends the process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
        } else if (lvl == ErrLevel.INFO) {
			if (src == ErrSource.NOTES_EXPORT) {
				String msg = GlobalUtils.getApplication().getString(R.string.msg_notes_exported_to, message);
				Toast.makeText(GlobalUtils.getApplication(), Html.fromHtml(msg), Toast.LENGTH_LONG).show();
			}
        } else {
			// A document-open error also launches the scanner service, before any dialog or toast.
			if (lvl == ErrLevel.ERROR && src == ErrSource.DOCUMENT_ACTOR) {
				GlobalUtils.launchBookscannerServiceForce(GlobalUtils.getApplication());
			}
			if (src == ErrSource.ADOBE_RMSDK
					&& (lvl == ErrLevel.WARNING || (lvl == ErrLevel.ERROR && message != null && message.startsWith("E_PKG_BAD_REF"))))
				// skip adobe warnings or some errors
				return;
			// Maps the source to a message resource, with err_internal for every unlisted source.
			int err_msg;
			if (src == ErrSource.XML_PARSER)
				err_msg = R.string.err_currupted_document;
			else if (src == ErrSource.DJVU_LIBRARY || src == ErrSource.ADOBE_RMSDK)
				err_msg = R.string.err_render_document;
			else if (src == ErrSource.DOCUMENT_ACTOR)
				err_msg = R.string.err_open_document;
			else if (src == ErrSource.OUT_OF_MEMORY)
				err_msg = R.string.err_out_of_memory;
			else if (src == ErrSource.NOTES_EXPORT)
				err_msg = R.string.err_notes_export;
			else
				err_msg = R.string.err_internal;
			// A dialog needs an activity and an ERROR level; one dialog is reused for later errors
			// until it is dismissed.
			if (lvl == ErrLevel.ERROR && activity != null) {
				if (errorDialog == null) {
					View view = View.inflate(activity, R.layout.error_report_dialog, null);
					((CompoundButton)view.findViewById(R.id.chk_dont_show_errors))
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The checkbox only sets the flag; it takes effect from the next
								// notifyError call on.
								ReaderContext.silentlySkipErrors = isChecked;
							}
						});
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.err_title_error);
					builder.setView(view);
					builder.setPositiveButton(R.string.err_btn_positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					// Every source except notes export gets a second button that closes the book
					// and returns to the bookshelf.
					if (src != ErrSource.NOTES_EXPORT)
						builder.setNegativeButton(R.string.err_btn_negative,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										dialog.dismiss();
										docPath = null;
										if (jdev != null && jdev.getDocument() != null)
											jdev.closeDocument();
										// activity here is the static field read when the button
										// is clicked, not when the dialog was built.
										runBookshelfActivity(activity, true);
									} catch (Exception e) {
										Log.e(TAG, e, "Error closing book viewer");
									}
								}
							});
					errorDialog = builder.create();
					// Clearing both fields on dismissal makes the next error build a new dialog
					// with an empty message list.
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							errorDialog = null;
							errorMessages = null;
						}
					});
				}
				errorDialog.setTitle(R.string.err_title_error);
				// Notes-export errors accumulate: each entry adds a line break if needed, the
				// resource text and the escaped detail in small type, so two failures show text,
				// m1, text, m2 on separate lines.
				if (src == ErrSource.NOTES_EXPORT) {
					if (errorMessages == null) errorMessages = "";
					SpannableStringBuilder msg_builder = new SpannableStringBuilder(errorMessages);
					if (msg_builder.length() > 0)
						msg_builder.append(Html.fromHtml("<br>"));
					if (err_msg != 0)
						msg_builder.append(GlobalUtils.getApplication().getText(err_msg));
					if (message != null && message.length() > 0)
						msg_builder.append(Html.fromHtml("<br><small>" + GlobalUtils.escapeHtml(message) + "</small>"));
					errorMessages = msg_builder;
					errorDialog.setMessage(msg_builder);
				} else {
					// Other sources show only the generic resource text; the detail message is
					// only logged.
					errorDialog.setMessage(GlobalUtils.getApplication().getText(err_msg));
				}
				if (!errorDialog.isShowing())
					errorDialog.show();
	        } else {
	        	// Without a dialog the same cleanup as the silent path runs; an ERROR from
	        	// ADOBE_RMSDK instead returns to the bookshelf and shows no toast.
	        	if (lvl == ErrLevel.ERROR && src == ErrSource.DOCUMENT_ACTOR) {
					docPath = null;
					if (jdev != null && jdev.getDocument() != null)
						jdev.closeDocument();
				} else if (src == ErrSource.OUT_OF_MEMORY) {
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (lvl == ErrLevel.ERROR && src == ErrSource.ADOBE_RMSDK) {
					runBookshelfActivity(src, false, message);
					return;
				}

				// The toast appears for levels whose ordinal is at least that of ERROR.
				if (lvl.ordinal() >= ErrLevel.ERROR.ordinal()) {
					CharSequence html = GlobalUtils.getApplication().getText(err_msg);
					Toast.makeText(GlobalUtils.getApplication(), html, Toast.LENGTH_SHORT).show();
				}
	        }
		}
	}


	/**
	 * Outside the two editors the screen rectangle is cleared. In the crop editor with no crop
	 * both derived rectangles are cleared; otherwise the crop is scaled to the current page view,
	 * e.g. left 0.1 of width 800 gives 80. Missing controls or manager return before a control is
	 * selected.
	 */
	public static void setCurrControl(ScrControl sc, int ev_x, int ev_y, boolean drag_whole) {
		if (reader_mode != ReaderMode.SHOT_EDITOR && reader_mode != ReaderMode.CROP_EDITOR)
			scrn_ctrl_rect.setEmpty();

		if (reader_mode == ReaderMode.CROP_EDITOR && orig_crop_rect.isEmpty()) {
			book_crop_rect.setEmpty();
			scrn_ctrl_rect.setEmpty();
		} else if (reader_mode == ReaderMode.CROP_EDITOR) {
			if (drag_controls == null)
				return;
			ScrManager smgr = findScrManager(drag_controls.smgr_id);
			if (smgr == null)
				return;

			ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
			if (pv != null && pv.width > 0 && pv.height > 0)
				book_crop_rect.set(orig_crop_rect.left * pv.width,
						orig_crop_rect.top * pv.height,
						orig_crop_rect.right * pv.width,
						orig_crop_rect.bottom * pv.height);
		}

		// Control selection runs last, after the rectangles are prepared for the new gesture.
		if (drag_controls != null)
			drag_controls.setCurrControl(sc, ev_x, ev_y, drag_whole);
	}

	/**
	 * Offsets start as the raw pointer movement and are then clamped so the dragged anchor stays
	 * inside the allowed area; the rectangles are rebuilt from their originals on every move.
	 */
	public static void moveCurrControl(int ev_x, int ev_y) {
		DragControls drag = drag_controls;
		
		if (drag == null) return;
		ScrControl sc = drag.getCurrControl();
		if (sc == null) return;
		ScrManager smgr = findScrManager(drag.smgr_id);
		if (smgr == null) return;

		drag.offs_x = ev_x - drag.start_x;
		drag.offs_y = ev_y - drag.start_y;

		if (reader_mode == ReaderMode.SHOT_EDITOR) {
			Rect vr = smgr.getViewRect();
			// While the screen rectangle is empty the offsets are zeroed and the rectangle seeded
			// from orig_shot_rect below, so the first move only initialises it.
			if (scrn_ctrl_rect.isEmpty()) {
				drag.offs_x = 0;
				drag.offs_y = 0;
			} else {
				float sc_x = drag.start_x + drag.offs_x + drag.shift_x;
				float sc_y = drag.start_y + drag.offs_y + drag.shift_y;

				float l_lim = vr.left;
				float r_lim = vr.right;
				float t_lim = vr.top;
				float b_lim = vr.bottom;
				// Controls other than 32 keep a minimum size of 1/16 of the view: with a 1600-wide
				// view, w_lim is 100, and a control with flag 2, which moves the left edge, is
				// held at least 100 left of the right edge.
				if (sc.stk != 32) {
					float w_lim = vr.width() / 16;
					float h_lim = vr.height() / 16;
					if ((sc.stk & 2) == 2)
						r_lim = Math.min(r_lim, scrn_ctrl_rect.right) - w_lim;
					if ((sc.stk & 8) == 8)
						l_lim = Math.max(l_lim, scrn_ctrl_rect.left) + w_lim;
					if ((sc.stk & 4) == 4)
						b_lim = Math.min(b_lim, scrn_ctrl_rect.bottom) - h_lim;
					if ((sc.stk & 16) == 16)
						t_lim = Math.max(t_lim, scrn_ctrl_rect.top) + h_lim;
				}
				if (sc_x < l_lim)
					sc_x = l_lim;
				if (sc_x > r_lim)
					sc_x = r_lim;
				if (sc_y < t_lim)
					sc_y = t_lim;
				if (sc_y > b_lim)
					sc_y = b_lim;

				// Offsets are rederived from the clamped anchor: start 500, shift 10 and a clamped
				// x of 800 give offs_x 290.
				drag.offs_x = (int) sc_x - (drag.start_x + drag.shift_x);
				drag.offs_y = (int) sc_y - (drag.start_y + drag.shift_y);
			}

			if (scrn_ctrl_rect.isEmpty())
				scrn_ctrl_rect.set(orig_shot_rect);

			// Control 32 either moves the whole rectangle by the offset or, without drag_whole,
			// grows it to include the anchor position.
			if (sc.stk == 32) {
				if (drag.drag_whole) {
					scrn_ctrl_rect.set(orig_shot_rect);
					scrn_ctrl_rect.left += drag.offs_x;
					scrn_ctrl_rect.right += drag.offs_x;
					scrn_ctrl_rect.top += drag.offs_y;
					scrn_ctrl_rect.bottom += drag.offs_y;
				} else
					scrn_ctrl_rect.union(drag.getDragPointerX(), drag.getDragPointerY());
			} else {
				// Starting again from orig_shot_rect each time makes the offsets absolute since
				// touch-down rather than accumulated; flags 2, 8, 4 and 16 move the left, right,
				// top and bottom edges.
				scrn_ctrl_rect.set(orig_shot_rect);
				if ((sc.stk & 2) == 2)
					scrn_ctrl_rect.left += drag.offs_x;
				if ((sc.stk & 8) == 8)
					scrn_ctrl_rect.right += drag.offs_x;
				if ((sc.stk & 4) == 4)
					scrn_ctrl_rect.top += drag.offs_y;
				if ((sc.stk & 16) == 16)
					scrn_ctrl_rect.bottom += drag.offs_y;
			}
		}

		// The crop editor clamps against the page rectangle from calcCropPageRect and keeps at
		// least a quarter of its width and height between opposite edges.
		if (reader_mode == ReaderMode.CROP_EDITOR) {
			if (scrn_ctrl_rect.isEmpty()) {
				drag.offs_x = 0;
				drag.offs_y = 0;
			} else {
				float sc_x = drag.start_x + drag.offs_x + drag.shift_x;
				float sc_y = drag.start_y + drag.offs_y + drag.shift_y;

				RectF scr_rect = smgr.calcCropPageRect();
				float l_lim = scr_rect.left;
				float r_lim = scr_rect.right;
				float t_lim = scr_rect.top;
				float b_lim = scr_rect.bottom;
				float w_lim = scr_rect.width() / 4;				
				float h_lim = scr_rect.height() / 4;
				if ((sc.stk & 2) == 2)
					r_lim = Math.min(r_lim, scrn_ctrl_rect.right) - w_lim;
				if ((sc.stk & 8) == 8)
					l_lim = Math.max(l_lim, scrn_ctrl_rect.left) + w_lim;
				if ((sc.stk & 4) == 4)
					b_lim = Math.min(b_lim, scrn_ctrl_rect.bottom) - h_lim;
				if ((sc.stk & 16) == 16)
					t_lim = Math.max(t_lim, scrn_ctrl_rect.top) + h_lim;

				if (sc_x < l_lim)
					sc_x = l_lim;
				if (sc_x > r_lim)
					sc_x = r_lim;
				if (sc_y < t_lim)
					sc_y = t_lim;
				if (sc_y > b_lim)
					sc_y = b_lim;

				drag.offs_x = (int) sc_x - (drag.start_x + drag.shift_x);
				drag.offs_y = (int) sc_y - (drag.start_y + drag.shift_y);
			}

			// The page-view crop is rebuilt from the fractions on each move and then offset;
			// orig_crop_rect itself is not changed here.
			ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
			if (pv != null && pv.width > 0 && pv.height > 0) {
				book_crop_rect.set(orig_crop_rect.left * pv.width,
						orig_crop_rect.top * pv.height,
						orig_crop_rect.right * pv.width,
						orig_crop_rect.bottom * pv.height);
				// Control 32 with drag_whole moves the whole crop; otherwise the edge flags choose
				// which sides follow the offset.
				if (sc.stk == 32 && drag.drag_whole) {
					book_crop_rect.left += drag.offs_x;
					book_crop_rect.right += drag.offs_x;
					book_crop_rect.top += drag.offs_y;
					book_crop_rect.bottom += drag.offs_y;
				} else {
					if ((sc.stk & 2) == 2)
						book_crop_rect.left += drag.offs_x;
					if ((sc.stk & 8) == 8)
						book_crop_rect.right += drag.offs_x;
					if ((sc.stk & 4) == 4)
						book_crop_rect.top += drag.offs_y;
					if ((sc.stk & 16) == 16)
						book_crop_rect.bottom += drag.offs_y;
				}
			}
		}
	}
}
