/*
 * Hosts the book reader screen. It opens the document named by the launching intent, builds the
 * primary ReaderView inside the frame, and maps keys, menu commands and activity results onto the
 * native JniWrapper, the dialog manager dmgr and the ReaderFrame. Lifecycle callbacks, onNewIntent
 * and notifyStateChange feed a ReaderActivityHandler. Its delayed, de-duplicated messages retry
 * work until the frame has a size or the library is ready. Display and input preferences are
 * cached in prf_* fields by checkScreenProps and changed through setters that persist them and
 * refresh dialogs. Much state lives in static ReaderContext fields, so a new ReaderActivity
 * finishes and detaches any previous one.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookviewer.dialog.TranslateDialog;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.bookviewer.lib.StateChange;
import com.cyvevo.bookviewer.lib.TTSEngineInfo;
import com.cyvevo.bookviewer.lib.TTSState;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.PropertyType;

/**
 * Implements AppsEventListener, so GUI actions arrive in onAppsEvent and bound GUI properties are
 * served by getAppsPropertyValue and setAppsPropertyValue.
 */
public class ReaderActivity extends StateActivity implements AppsEventListener {
    private static final String TAG = "PBRD ACT";
    public static final float MARGINS_CHANGE_POW = 2;
    public static final float BACKLITE_CHANGE_POW = 1.25F;
    /**
     * Lowest window brightness that checkScreenProps applies in manual mode; setBacklightManual
     * also requests a repaint when the new value is at or below it.
     */
    public static final float BACKLITE_SYSTEM_MIN = 0.1F;
    /**
     * Request codes passed to startActivityForResult and dispatched again in onActivityResult.
     */
    public static final int IMAGE_PICKER_SELECT = 2;
    public static final int READRATE_SHARE = 3;

    /**
     * TTS voice-check results use request codes 1000 through 1099. The engine ordinal is the code
     * minus this base, so code 1003 belongs to engine ordinal 3.
     */
    public static final int TTS_DATA_REQUEST_START = 1000;

    /**
     * Message codes for ReaderActivityHandler. Most are posted through resendMessageDelayed, which
     * keeps only one pending copy per code and object.
     */
    public static final int MSG_AUTO_OPEN_BOOK = 1;
    public static final int MSG_PURGE_VIEWS = 2;
    public static final int MSG_CREATE_PRIMARY_VIEW_IF_NONE = 3;
    public static final int MSG_CREATE_VIEW_WITH_PARAMS = 4;
    public static final int MSG_UPATE_ALL_GUI = 5;
    public static final int MSG_UPDATE_PROGRESS = 6;
    public static final int MSG_UPDATE_CONTROLS = 7;
    public static final int MSG_WIDGET_LONG_CLICK = 8;
    public static final int MSG_UPDATE_ALL_DIALOSG = 9;
    public static final int MSG_SEARCH_UPDATE = 10;
    public static final int MSG_SEARCH_COMPLETE = 11;
    public static final int MSG_TOC_CHANGED = 12;
    public static final int MSG_SWITCH_BACKLIGHT_OFF = 15;
    public static final int MSG_SMGR_REMOVED = 16;
    public static final int MSG_HELP_SHOW_ONCE = 17;
    public static final int MSG_TURN_ON_COVER = 18;
    public static final int MSG_TURN_OFF_COVER = 19;
    public static final int MSG_SHOW_ON_COVER = 20;
    public static final int MSG_MAKE_SCREENSHOT = 21;
    public static final int MSG_TRANSLATE_TEXT = 22;
    public static final int MSG_HIDE_SELECTION = 23;

    /**
     * Static, so the chosen auto-scroll speed outlives activity re-creation. onCreate seeds it
     * with MIN_VELOCITY while it is below 1, and AutoScrollFaster and AutoScrollSlower scale it by
     * 1.25.
     */
    public static float auto_scroll_speed;
    /**
     * Static latch, so the start-menu logic in createPrimaryView runs once per process.
     */
    public static boolean toolbars_shown;
    public static boolean reported_3d_animation_off;

    /**
     * Created with the activity and used for all delayed work below; it holds the activity only
     * weakly.
     */
    public final ReaderActivityHandler handler = new ReaderActivityHandler(this);

    /**
     * Fling thresholds in pixels per second taken from ViewConfiguration in onCreate.
     */
    public int MIN_VELOCITY;
    public int MAX_VELOCITY;
    public int ALIGN_VELOCITY;
    public int ACCELERATION;

    /**
     * Cached preference values loaded by checkScreenProps; code that reads them between reloads
     * sees the last loaded state.
     */
    public boolean prf_display_sbar_show;
    public boolean prf_display_sbar_bottom;
    public int prf_display_sbar_y_top;
    public int prf_color_background;
    /**
     * Starts empty. updateBackgroundColor sets it to null for the built-in dark and paper presets
     * and to the prf.background.file value for the user preset.
     */
    public String prf_texture_background = "";
    private boolean prf_display_backlight_lock;
    private boolean prf_display_backlight_manual;
    private float prf_display_backlight_value;
    private float prf_display_backlight_min_timeout;
    private float prf_display_backlight_max_timeout;
    private boolean prf_display_orientation_lock;
    public boolean prf_gui_anim_align;
    public String prf_gui_anim_type;
    private boolean prf_gui_readrate_show;
    /**
     * Created in onNewIntent when the open book must close before another opens. notifyStateChange
     * counts it down on SC_EXT_LIB_STOP, and autoOpenBook clears it.
     */
    private CountDownLatch book_close_latch;

    /**
     * Wrapped resources, created on the first getResources call and then reused.
     */
    private ProxyResources myResources;

    private boolean draw_page_margins;
    private int draw_page_margins_points;

    /**
     * Wall-clock time of the last onResume. onPause reports the elapsed time and then sets it to
     * zero.
     */
    long reading_start_time;
    String profileName;

    /**
     * Set when the image picker returns, so the next onResume reopens the bookmark note editor
     * once.
     */
    private boolean open_bookmark_editor_on_resume;
    private boolean prf_display_immersive;
    private boolean prf_display_immersive_statusbar;
    private boolean prf_display_immersive_navigation;
    private boolean running_tests;
    /**
     * Set on a previous instance when a newer ReaderActivity replaces it. The old instance's
     * onDestroy then leaves ReaderContext and the frame alone.
     */
    private boolean do_not_reset_on_destroy;
    /**
     * True from a VIEW intent that closes the current book until the next autoOpenBook. While it
     * is set, document-closed notifications do not finish the activity.
     */
    private boolean try_open_from_new_intent;

    /**
     * Callback through which runCommandAssigner returns the Cmd the user picked.
     */
    public interface OnCommandAssign
    {
        void onAssign(Cmd command);
    }

    public boolean isRunningTests() {
    	return running_tests;
    }

    @Override
    public void onCreate(Bundle icicle) {
        Log.i(TAG, "onCreate");
        // A dedicated intent action marks test runs. isRunningTests then suppresses the bookshelf
        // fallback, real document opening and the start menu.
        running_tests = "com.fentaria.reader.test.intent.action.MAIN".equals(getIntent().getAction());
 		// The immersive flags are read here, before checkScreenProps runs in onResume, because the
 		// pre-API-16 window flags below depend on them.
 		prf_display_immersive = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive", false);
		prf_display_immersive_statusbar = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive-statusbar", false);
		prf_display_immersive_navigation = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive-navigation", false);

        ViewConfiguration configuration = ViewConfiguration.get(this);
        MIN_VELOCITY = configuration.getScaledMinimumFlingVelocity();
        MAX_VELOCITY = configuration.getScaledMaximumFlingVelocity();
        // Derived thresholds: with a maximum fling velocity of 8000 px/s, ALIGN_VELOCITY is 5333
        // and ACCELERATION is 2000, using integer division.
        ALIGN_VELOCITY = MAX_VELOCITY * 2 / 3;
        ACCELERATION = MAX_VELOCITY / 4;

        if(auto_scroll_speed < 1.0F)
            auto_scroll_speed = MIN_VELOCITY;
        // Only one reader stays registered. A previous instance is reset and finished here, then
        // flagged so that its own later onDestroy does not reset the context this instance now
        // uses.
        if(ReaderContext.getReaderActivity() != null) {
			ReaderActivity old = ReaderContext.getReaderActivity();
            if(old != null) {
                old.resetOnDestroy();
                old.do_not_reset_on_destroy = true;
				old.finish();
            }
        }

        ReaderContext.setActivityTheme(this);

        getWindow().setBackgroundDrawable(null);
        // The window feature is requested before super.onCreate, because the platform rejects
        // feature requests once content has been added.
        getSherlock().requestFeature(Window.FEATURE_NO_TITLE);

        // Before API 16, fullscreen is chosen through window flags: full screen only when
        // immersive mode hides the status bar, otherwise explicitly not fullscreen.
        if (Build.VERSION.SDK_INT < 16) {
            if (prf_display_immersive && !prf_display_immersive_statusbar)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else if (Build.VERSION.SDK_INT < 16)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        View decor = getWindow().getDecorView();
        decor.setBackgroundDrawable(null);
        // The system UI visibility listener and flags exist only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            initOnSystemUiVisibilityChangeListener(decor);
        }

        super.onCreate(icicle);

        if (Build.VERSION.SDK_INT >= 11) {
        	// The non-immediate form only sets the flags and does not tear down the frame.
        	setSystemUiVisibility(false);
        }

        // Registers this instance as the current reader. The launching intent is then handled by
        // the same code path as later intents.
        ReaderContext.setReaderActivity(this);
        onNewIntent(getIntent());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initOnSystemUiVisibilityChangeListener(View decor) {
    	decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				ReaderActivity.this.onSystemUiVisibilityChange(visibility);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibility(boolean immediate) {
        if (Build.VERSION.SDK_INT >= 11) {
            int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (prf_display_immersive) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (!prf_display_immersive_navigation
                        && Build.VERSION.SDK_INT >= 19)
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (!prf_display_immersive_statusbar)
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
			View decor = getWindow().getDecorView();
        	if (immediate) {
        		decor.setSystemUiVisibility(systemUiVisibility);
        		
                frame.onPause();
                frame.onDestroy();
        		frame.onResume();
        		
	    		decor.setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	    		// The rebuilt frame has no reader view yet. MSG_CREATE_PRIMARY_VIEW_IF_NONE
	    		// recreates it, retrying every 50 ms until the frame has a size.
	    		handler.resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
        	} else {
        		decor.setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        	}
        }
    }    
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        if(Build.VERSION.SDK_INT >= 11) {
			if(hasFocus) {
				setSystemUiVisibility(false);
			}
		}
	}

    private void onSystemUiVisibilityChange(int visibility) {
    	if (!prf_display_immersive) {
    	}
	}

	@Override
    public Resources getResources() {
        if(myResources != null)
            return myResources;
        myResources = ReaderContext.wrapResources(super.getResources());
        return myResources;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == IMAGE_PICKER_SELECT) {
            if(resultCode == RESULT_OK) {
                // The picked image is read as JPEG bytes and attached to the first bookmark being
                // edited. Nothing is attached when conversion yields no bytes or no edit is in
                // progress.
                byte[] raw = GlobalUtils.takeJPEG(this, data.getData(), 480000);
                BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
                if(raw != null && bei != null && bei.bookmarks.size() >= 1) {
                    ImageMedia media = new ImageMedia(null, "image/jpeg", raw);
                    bei.bookmarks.first().setBookmarkImage(null, media);
                }
            }
            // onActivityResult runs before onResume. The editor is shown now, and the flag makes
            // the following onResume show it as well.
            open_bookmark_editor_on_resume = true;
            dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
        }
        else
        if(requestCode == READRATE_SHARE)
        {
        	// A bookmark is created only when the anchor, selection start and selection end are
        	// all non-empty. The text is stored as given, and a non-empty comment becomes a
        	// plain-text note. The bookmark is stamped with the current time and colored red
        	// before it is saved and its selections refreshed.
        	if(resultCode == RESULT_OK && data != null)
        	{
        		Document doc = ReaderContext.getDocument();
        		if(doc != null)
        		{
    				String anchor = data.getStringExtra("bookmark.anchor");
    				if(!TextUtils.isEmpty(anchor))
    				{
        				String sel_start = data.getStringExtra("bookmark.sel_start");
        				if(!TextUtils.isEmpty(sel_start))
        				{
        					String sel_end = data.getStringExtra("bookmark.sel_end");
        					if(!TextUtils.isEmpty(sel_end))
        					{
        						BookmarkItem bm = doc.newBookmark(anchor, sel_start, sel_end);
        						if(bm != null)
        						{
        							String text = data.getStringExtra("text");
        							bm.setText(text);
        							String comment = data.getStringExtra("comment");
        							if(!TextUtils.isEmpty(comment))
        							{
        								TextMedia note = TextMedia.fromString(null, "text/plain", comment);
        								bm.setBookmarkNote(null, note);
        							}
        							bm.setTime(System.currentTimeMillis());
        			                bm.setColor(BookmarkColor.RED);
       			                	bm.save();
        			                bm.updateSelections();
        						}
        					}
        				}
    				}
        		}
        	}
        }
        else
        if(requestCode >= TTS_DATA_REQUEST_START && requestCode < TTS_DATA_REQUEST_START+100) {
            // Only a passing voice check is used. The engine at ordinal requestCode minus 1000
            // gets its own list. Then the engine at ordinal 0 receives the sorted union of its
            // current locales and these voices. For example, existing [en_US] plus returned
            // [de_DE, en_US] gives [de_DE, en_US].
            if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                ArrayList<String> voices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
                TTSEngineInfo eng = TTSEngineInfo.findEngineByOrd(requestCode - TTS_DATA_REQUEST_START);
                if(eng != null) {
                    eng.setVoices(voices);
                    Log.i(TAG, "tts %s voices: %s", eng.packageName, eng.getVoices());
                }
                eng = TTSEngineInfo.findEngineByOrd(0);
                Set<Locale> all_locales = new HashSet<Locale>(eng.getVoices());
                for(String v : voices)
                    all_locales.add(Utils.getLocaleFromString(v));
                ArrayList<String> all_voices = new ArrayList<String>(all_locales.size());
                for(Locale l : all_locales)
                    all_voices.add(l.toString());
                Collections.sort(all_voices);
                eng.setVoices(all_voices);
                Log.i(TAG, "all tts voices: %s", eng.getVoices());
                // Dialogs are refreshed so that they show the updated voice lists.
                dmgr.updateAll();
            }
        }
        else
            super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String old_path = ReaderContext.getDocPath();
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
		{
            ReaderContext.drmActivationRequested = false;
			if(old_path != null && ReaderContext.getDocument() != null)
			{
				Document doc = ReaderContext.getDocument();
				if(!doc.isOpen())
				{
					ReaderContext.getJniWrapper().resetScreen();
					ReaderContext.getJniWrapper().closeDocument();
				}
				else
				{
					if(intent.getData() != null && old_path.equals(intent.getData().getPath()))
					{
						// Changing the action to MAIN makes the second VIEW block below skip the
						// reopen, and the else branch still stores the intent.
						intent.setAction(Intent.ACTION_MAIN);
						//update frame state
						ReaderView rw = frame.getPrimaryReader();
						if(rw != null)
						{
							String new_loc = intent.getStringExtra("launch.reader.location");
							String cur_loc = rw.smgr.getCurrentLocation(false);
							// The extra is removed so createPrimaryView does not apply the same
							// location a second time.
							intent.removeExtra("launch.reader.location");
							// Scrolls only when a location was given and it differs from the
							// current one.
							if(!TextUtils.isEmpty(new_loc) && !new_loc.equals(cur_loc))
								rw.smgr.scrollToUriAndSetCurrent(new_loc, true);
						}
					}
				}
			}
		}
		
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
		{
            ReaderContext.drmActivationRequested = false;
            setIntent(intent);
            ReaderContext.startCurrActivity(this);
			//close the current book and wait for it to be closed
            try_open_from_new_intent = true;
			if(ReaderContext.getJniWrapper().getDocument() != null)
			{
				// The latch is counted down by notifyStateChange on SC_EXT_LIB_STOP. The wait
				// gives up after 1000 ms either way, and an interrupt is ignored.
				book_close_latch = new CountDownLatch(1);
				ReaderView rw = frame.getPrimaryReader();
				if(rw != null)
				{
					// The position is saved into the document properties before the frame state is
					// cleared and the native close starts, so the old book reopens at the same
					// place.
					rw.smgr.saveIntoDocProps();
					frame.clearReaderViewState(rw);
				}
				ReaderContext.getJniWrapper().resetScreen();
				ReaderContext.getJniWrapper().closeDocument();
				try
				{
					book_close_latch.await(1000L, TimeUnit.MILLISECONDS);
				} catch(InterruptedException irre)
				{}
				if(book_close_latch.getCount() > 0)//still waiting
				{
				}
			}
		}
		else
		{
			setIntent(intent);
            ReaderContext.startCurrActivity(this);
		}
	}

//----------------------------------------------------------------------------
    private void autoOpenBook() {
        // Clears the reopen state left by onNewIntent, so later close notifications finish the
        // activity again.
        try_open_from_new_intent = false;
        book_close_latch = null;
        if(ReaderContext.getDocPath() == null && !isRunningTests() && JniWrapper.testsListener == null) {
            ReaderContext.runBookshelfActivity(this, true);
            return;
        }
        if(!isRunningTests() && ReaderContext.getDocPath() != null)
            GlobalUtils.recordStartActivity("reader", Uri.fromFile(new File(ReaderContext.getDocPath())).toString());
        JniWrapper jdev = ReaderContext.getJniWrapper();
        if(jdev.getDocument() == null && !isRunningTests() && JniWrapper.testsListener == null) {
            Log.i(TAG, "opening book '" + ReaderContext.getDocPath() + "'");
            if(!jdev.openDocument(ReaderContext.getDocPath())) {
                ReaderContext.runBookshelfActivity(this, true);
                return;
            }
            if(SyncManager.isSyncEnabled())
                SyncManager.startAutoSync(this, 8);
        }
        if(frame.getWidth() != 0 && frame.getHeight() != 0)
            createPrimaryView();
    }

//----------------------------------------------------------------------------
    private void autoKillOthers() {
    	if (GlobalUtils.getMyProcessName().equals(GlobalUtils.getActivityProcessName(ReaderActivity.class))) {
        	int myPid = android.os.Process.myPid();
        	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        	List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
			if ((runningAppProcesses = am.getRunningAppProcesses()) != null) {
				for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcesses) {
					if (rapi.pid != myPid 
							&& !rapi.processName.equals("com.fentaria.reader")
							&& !rapi.processName.equals("com.fentaria.reader:appwidgets")
							&& rapi.processName.startsWith("com.fentaria.reader")) {
		                Log.e("reader app", "Non-finished reader process id: "+rapi.pid+"; name: "+rapi.processName);
		                android.os.Process.killProcess(rapi.pid);
					}
				}
			}
		}
	}
	
//----------------------------------------------------------------------------    
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        ReaderContext.startCurrActivity(this);
        super.onStart();
        SyncManager.checkSyncState(this);
    }

//----------------------------------------------------------------------------
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        ReaderContext.readerActivityResumed = true;
        if(!ReaderContext.useCoverDisplay) {
            checkScreenProps();
            handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
        }
        else {
            Log.i(TAG, "useCoverDisplay=true");
            if(!ReaderContext.coverWaitingScreenUnlock) {
                Log.i(TAG, "waitingScreenUnlock=false");
                // In cover mode, once the cover is no longer waiting for an unlock, resuming
                // switches the display back to this screen.
                coverDisplayOff();
                handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
            }
        }
        if(!ReaderContext.useCoverDisplay || !ReaderContext.coverWaitingScreenUnlock)
            handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK,null,50);
        if(open_bookmark_editor_on_resume) {
            open_bookmark_editor_on_resume = false;
            dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
        }
        else
        if(!ReaderContext.ctx_dlg && ReaderContext.ctx_dlg_ssel != null)
        	handler.resendMessageDelayed(MSG_HIDE_SELECTION, null, 2000);

        frame.onResume();
        if(frame.jdev.getTTS() != null)
            dmgr.showDialog("tts_control_dialog");
        reading_start_time = System.currentTimeMillis();
        //update book read time
        JniWrapper jdev = ReaderContext.getJniWrapper();
		if(jdev != null)
			jdev.updateBookOpenTime();
    }

//----------------------------------------------------------------------------
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        if(!ReaderContext.useCoverDisplay)
            frame.onPause();
        ReaderContext.readerActivityResumed = false;
        
        //log reader open statistics
        if (reading_start_time != 0) {
        	long reading_time = System.currentTimeMillis() - reading_start_time;
        	String label = frame.jdev.getPropertyValue("doc.format");
        	GA_TrackerCommands.applicationTiming(GA_TrackerName.ReaderReadingTime, label, reading_time);
        	// Set to zero, so a second onPause without a resume reports nothing.
        	reading_start_time = 0;
        }
    }

//----------------------------------------------------------------------------
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        if(!ReaderContext.useCoverDisplay)
            ReaderContext.stopCurrActivity(this);
        ReaderContext.readerActivityResumed = false;
    }

//----------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        resetOnDestroy();
        super.onDestroy();
    }

//----------------------------------------------------------------------------
    private void resetOnDestroy() {
        if(!do_not_reset_on_destroy) {
            if(!ReaderContext.useCoverDisplay)
                frame.onDestroy();
            ReaderContext.setReaderActivity(null);
            ReaderContext.cleanScrContext();
        }
    }

//----------------------------------------------------------------------------
    void createPrimaryView() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        Document doc = jdev.getDocument();
        if(doc != null && doc.isOpen() && frame.getCropEditor() == null) {
            if(frame.getPrimaryReader() == null && frame.getWidth() != 0 && frame.getHeight() != 0/*view is not yet created*/) {
                DisplayParams params = new DisplayParams();
                params.loadFromDocProps();
                params.displayRole = DisplayRole.PRIMARY;
                if(getIntent().hasExtra("launch.reader.location"))
                {
                    String new_loc = getIntent().getStringExtra("launch.reader.location");
                    getIntent().removeExtra("launch.reader.location");
                    if(!TextUtils.isEmpty(new_loc) && !new_loc.equals(params.init_location))
                        params.init_location = new_loc;
                }
                frame.createReaderView(params);
                frame.requestRepaint(true);
            }
            // prf.gui.start_menu_count counts down across launches: 3 is saved as 2 and the
            // toolbars appear, while 0 shows nothing. toolbars_shown is set either way, so this
            // runs once per process.
            if(!toolbars_shown && !isRunningTests()) {
                int count = jdev.getPropertyInt("prf.gui.start_menu_count", 0);
                if(count > 0) {
                    jdev.setPropertyValue("prf.gui.start_menu_count", Integer.toString(count - 1), true);
                    dmgr.showToolbars();
                    if(!ReaderContext.isShowingError())
                        dmgr.showDiskbar();
                }
                toolbars_shown = true;
            }
        }
    }

//----------------------------------------------------------------------------
    public void notifyPageChange() {
        if(frame != null)
            frame.requestRepaint(true);
    }

//----------------------------------------------------------------------------
    public void busyStatusChanged() {
    	if(frame != null)
            frame.busyStatusChanged();
    }

//----------------------------------------------------------------------------
    public void notifyStateChange(StateChange sc) {
        switch(sc) {
        case SC_DOCUMENT_LOADED://reopen view
			handler.resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE,0,50);
            break;
        case SC_DOCUMENT_CLOSED:
        case SC_EXT_LIB_STOP:
        	if(try_open_from_new_intent)
        	{
        		if(sc == StateChange.SC_EXT_LIB_STOP && book_close_latch != null)//we were waiting for notification
                    book_close_latch.countDown();
                break;
        	}
        case SC_READER_LIB_STOP:
            finish();
            break;

        case SC_TOC_CHANGED:
        	handler.resendMessageDelayed(MSG_TOC_CHANGED, null, 0);
            break;
        default:
            break;
		}
    }
    
//----------------------------------------------------------------------------
	public boolean isFullscreenMode() {
		// Fullscreen means immersive with the status bar hidden; immersive mode alone may still
		// show the status bar.
		return prf_display_immersive & !prf_display_immersive_statusbar;
	}
	
	public boolean isImmersiveMode() {
		return prf_display_immersive;
	}

    /**
     * Does nothing when the value is unchanged. Otherwise it persists the flag, shows a toast and
     * reloads screen preferences. On API 14+ it re-applies the system UI flags with a frame
     * rebuild and refreshes dialogs 50 ms later.
     */
    public void setImmersiveMode(boolean val) {
        if (prf_display_immersive != val) {
            prf_display_immersive = val;
            ReaderContext.getJniWrapper().setPropertyValue("prf.gui.immersive", Boolean.toString(val), true);
            dmgr.showToast(getString(val ? R.string.msg_immersive_on : R.string.msg_immersive_off));
            checkScreenProps();
            if(Build.VERSION.SDK_INT >= 14) {
                setSystemUiVisibility(true);
                handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            }
        }
    }

//----------------------------------------------------------------------------
    public void updateBackgroundColor(String preset) {
    	if(preset == null || preset.length() == 0)
        	preset = frame.jdev.getPropertyValue("prf.css.color_preset");
    	
        int background = Color.WHITE;
        String texture = "";
        
        if ("night".equals(preset) || "gray_invert".equals(preset)) {
        	background = Color.BLACK;
        	texture = null;
		}
        else
        if ("newspaper".equals(preset)) {
        	background = 0xFFFCF7E5;
        	texture = null;
        }
        else
        if ("user_setup".equals(preset)) {
        	try {
        		background = Color.parseColor(frame.jdev.getPropertyValue("prf.css.color_background"));
        		//No near-black color channels
        		if(((background >> 0) & 0xff) < 0x17)
        			background |= 0x00000017;
        		if(((background >> 8) & 0xff) < 0x17)
        			background |= 0x00001700;
        		if(((background >> 16) & 0xff) < 0x17)
        			background |= 0x00170000;
        	} catch(Exception ex) {}
        	texture = frame.jdev.getPropertyValue("prf.background.file");
        	if(texture.equals(prf_texture_background))
        		texture = prf_texture_background;
        }
        
        prf_color_background = background;
        prf_texture_background = texture;
        
        // Status text size in eighths of a point: prf.display.sbar.text_size is clamped to 3..18
        // and multiplied by 8. The default 6 gives 48, and 25 is clamped to 18 and gives 144. A
        // failed read keeps 48.
        int fnt_size_8pt = (int)(6.0F * 8.0F);
		try {
            float width_6pt = frame.jdev.getPropertyFloat("prf.display.sbar.text_size", 6);
            if (width_6pt < 3) {
            	width_6pt = 3;
            } else
            if (width_6pt > 18) {
            	width_6pt = 18;
            }
            fnt_size_8pt = (int)(width_6pt * 8.0F);
        }
        catch(Exception ex) {
        }
        ReaderFrame.StatusFormat sf = frame.getStatusBarFormat();
        // The first test catches the bar being switched on or off, by comparing whether a format
        // exists against prf_display_sbar_show. The second catches a shown bar whose look changed.
        if (((sf != null) != prf_display_sbar_show)) {
        	frame.setupStatusFormat();
            frame.setupScreenSize(frame.getWidth(), frame.getHeight());
        } else
        if (sf != null  && (sf.background != background
                || sf.text_size_8pt != fnt_size_8pt
                || sf.bottom != prf_display_sbar_bottom)) {
        	frame.setupStatusFormat();
            frame.setupScreenSize(frame.getWidth(), frame.getHeight());
        }
    }

//----------------------------------------------------------------------------
    public void setColorTheme(String theme) {
    	if ("newspaper".equals(theme)) {
	   		dmgr.showToast(getString(R.string.msg_color_preset_paper));
    	}
    	else
    	if ("user_setup".equals(theme)) {
	   		dmgr.showToast(getString(R.string.msg_color_preset_user));
    	}
    	else
    	if ("night".equals(theme)) {
	   		dmgr.showToast(getString(R.string.msg_color_preset_night));
    	}
    	else
    	if ("gray_invert".equals(theme)) {
    		dmgr.showToast(getString(R.string.msg_color_preset_invert));
    	}
    	else {
    		theme = "day";
	   		dmgr.showToast(getString(R.string.msg_color_preset_day));
    	}
        frame.jdev.setPropertyValue("prf.css.color_preset", theme, true);
        updateBackgroundColor(theme);
        handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
    }

    /**
     * The two pseudo-styles step from the stored prf.css.font_style. next-style goes unset, serif,
     * sans, mono, and from mono or any other value back to unset. next-serif goes unset, serif,
     * sans, then unset again. The result is stored, dialogs refresh after 50 ms, and a toast names
     * the new style. A style outside the four names gets no toast.
     */
    public void setFontStyle(String style) {
        if (style == "next-style") {
        	style = "unset";
        	String fs = frame.jdev.getPropertyValue("prf.css.font_style");
        	if (fs.equals("unset")) {
        		style = "serif";
			} else
        	if (fs.equals("serif")) {
        		style = "sans";
			} else
        	if (fs.equals("sans")) {
        		style = "mono";
			}
        }
        if (style == "next-serif") {
        	style = "unset";
        	String fs = frame.jdev.getPropertyValue("prf.css.font_style");
        	if (fs.equals("unset")) {
        		style = "serif";
			} else
        	if (fs.equals("serif")) {
        		style = "sans";
			} else
        	if (fs.equals("sans")) {
        		style = "unset";
			}
        }
        frame.jdev.setPropertyValue("prf.css.font_style", style, true);
        handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        if ("unset".equals(style)) {
        	dmgr.showToast(getString(R.string.msg_font_style_unset));
        }
        if ("serif".equals(style)) {
        	dmgr.showToast(getString(R.string.msg_font_style_serif));
        }
        if ("sans".equals(style)) {
        	dmgr.showToast(getString(R.string.msg_font_style_sans));
        }
        if ("mono".equals(style)) {
        	dmgr.showToast(getString(R.string.msg_font_style_mono));
        }
    }

//----------------------------------------------------------------------------
    public void setBorderCropMode(boolean value) {
    	boolean v = ReaderContext.getJniWrapper().getPropertyBool("doc.cropping_enable", false);
    	if(v == value)
    		return;
        ReaderContext.getJniWrapper().setPropertyValue("doc.cropping_enable", Boolean.toString(value), true);
        if (value) {
        	dmgr.showToast(getString(R.string.msg_crop_margins_on));
        } else {
        	dmgr.showToast(getString(R.string.msg_crop_margins_off));
        }
        setSystemUiVisibility(true);
        handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
    }

//----------------------------------------------------------------------------
    public void setCutInTwineMode(boolean value) {
    	boolean v = ReaderContext.getJniWrapper().getPropertyBool("doc.cut_in_two_enable", false);
    	if(v == value)
    		return;
        ReaderContext.getJniWrapper().setPropertyValue("doc.cut_in_two_enable", Boolean.toString(value), true);
        if (value) {
        	dmgr.showToast(getString(R.string.msg_cut_in_twine_on));
        } else {
        	dmgr.showToast(getString(R.string.msg_cut_in_twine_off));
        }
        setSystemUiVisibility(true);
        handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
    }

//----------------------------------------------------------------------------
    public void setReflowMode(boolean value) {
    	boolean v = ReaderContext.getJniWrapper().getPropertyBool("doc.pdf_reflow", false);
    	if(v == value)
    		return;
    	ReaderContext.getJniWrapper().setPropertyValue("doc.pdf_reflow", Boolean.toString(value), true);
        if (value) {
        	dmgr.showToast(getString(R.string.msg_pdf_reflow_on));
        } else {
        	dmgr.showToast(getString(R.string.msg_pdf_reflow_off));
        }
        setSystemUiVisibility(true);
        handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
    }

//----------------------------------------------------------------------------
    public boolean isOrientationLocked() {return prf_display_orientation_lock;}

    /**
     * Persists the lock; checkScreenProps then applies it through disableRotation or
     * enableRotation.
     */
    public void setOrientationLocked(boolean val) {
        prf_display_orientation_lock = val;
        JniWrapper jdev = ReaderContext.getJniWrapper();
        jdev.setPropertyValue("prf.display.orientation-lock", Boolean.toString(val), true);
        checkScreenProps();
        if(val)
            dmgr.showToast(getString(R.string.msg_orientation_locked));
        else
            dmgr.showToast(getString(R.string.msg_orientation_unlocked));
    }

//----------------------------------------------------------------------------
    public void setBacklightLocked(boolean val) {
        prf_display_backlight_lock = val;
        ReaderContext.getJniWrapper().setPropertyValue("prf.display.backlight-lock", Boolean.toString(val), true);
        checkScreenProps();
        if(val)
            dmgr.showToast(getString(R.string.msg_backlight_locked, prf_display_backlight_max_timeout));
        else
            dmgr.showToast(getString(R.string.msg_backlight_unlocked, prf_display_backlight_min_timeout));
    }

//----------------------------------------------------------------------------
    public boolean isBacklightManual() {return prf_display_backlight_manual;}
    
    public float getBacklightValue() {return prf_display_backlight_value;}

//----------------------------------------------------------------------------
    public void setBacklightManual(boolean manual, float val) {
        if(prf_display_backlight_manual == manual && prf_display_backlight_value == val)
            return;
        prf_display_backlight_manual = manual;
        if(val < 0)
            val = 0;
        else
        if(val > 1)
            val = 1;
        JniWrapper jdev = ReaderContext.getJniWrapper();
        jdev.setPropertyValue("prf.display.backlight-manual", Boolean.toString(manual), false);
        jdev.setPropertyValue("prf.display.backlight-value", String.format(Locale.ENGLISH, "%.2f", val), false);
        jdev.saveSettings("prf");
        checkScreenProps();
        dmgr.updateAll();
        if(val <= BACKLITE_SYSTEM_MIN)
            frame.requestRepaint(true);
    }

//----------------------------------------------------------------------------
    public boolean isDrawingPageMargins() {return draw_page_margins;}
    
    public int getDrawingPageMarginsPoints() {return draw_page_margins_points;}

//----------------------------------------------------------------------------
    public void setDrawingPageMargins(boolean val, int points) {
        draw_page_margins = val;
        draw_page_margins_points = points;
        frame.requestRepaint(true);
    }

//----------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getDisplayRotation(){
        int deg = 0;
        if(Build.VERSION.SDK_INT >= 8)
            deg = getWindowManager().getDefaultDisplay().getRotation();
        else
            deg = getWindowManager().getDefaultDisplay().getOrientation();
        return deg;
    }

//----------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void disableRotation(){
        String mode = ReaderContext.getJniWrapper().getPropertyValue("prf.display.orientation-mode");
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if("port".equals(mode) || "revport".equals(mode))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if("land".equals(mode) || "revland".equals(mode))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else {
            if("port".equals(mode))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if("revport".equals(mode))
            	requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else if("land".equals(mode))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if("revland".equals(mode))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            }
        }
        setRequestedOrientation(requestedOrientation);
    }
    
//----------------------------------------------------------------------------
    @SuppressLint("InlinedApi")
	private void enableRotation(){
        // UNSPECIFIED hands the orientation choice back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

//----------------------------------------------------------------------------
    public void notifyUserActivity() {
        if(frame != null)
            frame.setKeepScreenOn(true);
        long val = 60*1000L;//1 minute, hard-coded
        if(prf_display_backlight_lock)
            val = (long)(val * prf_display_backlight_max_timeout);
        else
            val = (long)(val * prf_display_backlight_min_timeout);
        handler.resendMessageDelayed(MSG_SWITCH_BACKLIGHT_OFF, null, val);
    }

//----------------------------------------------------------------------------
    void checkScreenProps() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
 		prf_display_immersive = jdev.getPropertyBool("prf.gui.immersive", false);
		prf_display_immersive_statusbar = jdev.getPropertyBool("prf.gui.immersive-statusbar", false);
		prf_display_immersive_navigation = jdev.getPropertyBool("prf.gui.immersive-navigation", false);
		prf_display_sbar_show = jdev.getPropertyBool("prf.display.sbar.show", false);
		prf_display_sbar_bottom = jdev.getPropertyBool("prf.display.sbar.bottom", false);
		prf_input_swap_volume_keys = jdev.getPropertyBool("prf.gui.input.swap_volume_keys", false);
        prf_gui_readrate_show = AppSettings.ReadRate.isEnabled();
        prf_gui_anim_align =  jdev.getPropertyBool("prf.gui.anim.align", true);
        prf_gui_anim_type = jdev.getPropertyValue("prf.gui.anim.type").intern();
        updateBackgroundColor(null);
        //process volume keys behavior
        {
        	// The volume_keys value sets both flags and overrides the swap value read above.
        	// bypass skips the keys, useswap swaps them, and anything else clears both.
        	String vk = jdev.getPropertyValue("prf.gui.input.volume_keys");
        	prf_input_skip_volume_keys = "bypass".equals(vk);
        	prf_input_swap_volume_keys = "useswap".equals(vk);
        }
        //orientation lock
        prf_display_orientation_lock = jdev.getPropertyBool("prf.display.orientation-lock", false);
        if(prf_display_orientation_lock)
            disableRotation();
        else
            enableRotation();
        //backlight
        prf_display_backlight_lock = jdev.getPropertyBool("prf.display.backlight-lock", false);
        prf_display_backlight_manual = jdev.getPropertyBool("prf.display.backlight-manual", false);
        prf_display_backlight_value = jdev.getPropertyFloat("prf.display.backlight-value", 0.5F);
        prf_display_backlight_min_timeout = jdev.getPropertyFloat("prf.display.backlight-min-timeout", 5.0F);
        prf_display_backlight_max_timeout = jdev.getPropertyFloat("prf.display.backlight-max-timeout", 60.0F);
        notifyUserActivity();
        // Brightness -1 leaves the level to the system. Manual values are clamped to 0.1..1, so
        // 0.05 becomes 0.1. Window attributes are written only when the value differs from the
        // current one.
        float target_backlight = prf_display_backlight_value;
        // set backlight properties
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        if(!prf_display_backlight_manual)
            target_backlight = -1;
        else
        if(target_backlight < BACKLITE_SYSTEM_MIN)
            target_backlight = BACKLITE_SYSTEM_MIN;
        else
        if(target_backlight > 1)
            target_backlight = 1;
        if(target_backlight != layout.screenBrightness) {
            layout.screenBrightness = target_backlight;
            getWindow().setAttributes(layout);
        }
    }

    @Override
    public void onAppsEvent(Event event)
    {
        if(!event.cancelled && !event.processed)
        {
            String act = event.action.getActionCommand();
            if(act.length() == 0)
                return;
            for(Cmd c : Cmd.VALUES)
            {
                if(c.name() == act)
                {
                    onAction(null, c);
                    return;
                }
            }
        }
    }

//----------------------------------------------------------------------------
    public void onAction(String act) {
        if(act == null)
            return;
        for(Cmd c : Cmd.VALUES)
        {
            if(c.name() == act)
            {
                onAction(null, c);
                return;
            }
        }
        if(frame != null)
            frame.requestRepaint(false);
    }

//----------------------------------------------------------------------------
    public void onAction(Cmd act) {onAction(null, act);}

//----------------------------------------------------------------------------
	public void onAction(ReaderView rw, Cmd act) {
        if(act == null) return;
        frame.requestRepaint(false);
        if(rw == null)
            rw = frame.getPrimaryReader();
        if(rw == null)
        	rw = frame.searchPrimaryReader();

		JniWrapper jdev = ReaderContext.getJniWrapper();
		
		switch(act) {
        // All six paging commands take the same steps: refresh the view's down state, then let the
        // view perform the move.
        case GoScrollUp:
            Log.i(TAG, "scroll up");
            if(rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoScreenUp:
            Log.i(TAG, "screen up");
            if (rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoPageUp:
            Log.i(TAG, "page up");
            if (rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoScrollDn:
            Log.i(TAG, "scroll down");
            if(rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoScreenDn:
            Log.i(TAG, "screen down");
            if (rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoPageDn:
            Log.i(TAG, "page down");
            if (rw == null) return;
            rw.updateOnDownState();
            rw.onGotoAction(act);
            break;
        case GoDocBegin:
            Log.i(TAG, "doc begin");
            // Jumps to the document's first location and offers the jump-back dialog, unless the
            // bottom toolbar is already showing.
            if(rw == null) return;
            String uri = jdev.getDocument().getBeginLocation();
            rw.smgr.scrollToUri(uri, true);
            if(!dmgr.hasActiveDialog("bottom_toolbar"))
                dmgr.showDialog("jump_back_dialog");
            break;
        case GoDocEnd:
            Log.i(TAG, "doc end");
            if(rw == null) return;
            uri = jdev.getDocument().getEndLocation();
            rw.smgr.scrollToUri(uri, true);
            if(!dmgr.hasActiveDialog("bottom_toolbar"))
                dmgr.showDialog("jump_back_dialog");
            break;
        // Back and forward pop a position from ReaderContext's history, passing in the current
        // location. The stealth variants move without showing the jump-back dialog, and an empty
        // history only shows a toast.
        case NavBack:
        case NavBackStealth:
        	Log.i(TAG, "jump back");
        	if(rw == null) return;
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageBackTo);
        	uri = ReaderContext.popNavBackUri(rw.smgr.getCurrentLocation(false));
        	if(uri == null)
        		dmgr.showToast(getString(R.string.msg_no_prev_position));
        	else {
        		rw.smgr.scrollToUri(uri, false);
	            if(act == Cmd.NavBack && !dmgr.hasActiveDialog("bottom_toolbar"))
	                dmgr.showDialog("jump_back_dialog");
        	}
        	break;
        case NavForward:
        case NavForwardStealth:
        	Log.i(TAG, "jump forward");
        	if(rw == null) return;
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageForwardTo);
            uri = ReaderContext.popNavForwUri(rw.smgr.getCurrentLocation(false));
            if(uri == null)
            	dmgr.showToast(getString(R.string.msg_no_next_position));
            else {
        		rw.smgr.scrollToUri(uri, false);
        		if(act == Cmd.NavForward && !dmgr.hasActiveDialog("bottom_toolbar"))
	                dmgr.showDialog("jump_back_dialog");
        	}
        	break;
        case DocOpen:
            Log.i(TAG, "opening book...");//nothing to do here
            break;
        // Saves the view position before asking the library to close. The resulting notification
        // reaches notifyStateChange, which finishes the activity.
        case DocClose:
            Log.i(TAG, "closing book...");
            if(rw != null)
            	rw.smgr.saveIntoDocProps();
            if(jdev != null)
                jdev.closeDocument();
            break;
        case DocBrowse:
            Log.i(TAG, "browseing book...");
            break;
        case SaveState:
            Log.i(TAG, "saving book state...");
            if(jdev != null && rw != null) {
            	rw.smgr.saveIntoDocProps();
            	dmgr.showToast(getString(R.string.msg_state_saved));
            }
            break;
        // Screenshots go into a folder named after the book file, under prf.export.dir.
        // /books/novel.fb2 gives the folder novel, and a name without a dot is kept whole. A dot
        // that appears only in a directory, as in /a.b/file, is ignored because ext_idx is not
        // past name_idx. prf.export.shots_count, default 1, sets how many pages
        // MSG_MAKE_SCREENSHOT captures.
        case ScreenShot:
            Log.i(TAG, "making screenshots...");
            //Make directory
            if(jdev != null && rw != null) {
                String path = ReaderContext.getDocPath();
                //trim path to the file name without extension
                int name_idx = path.lastIndexOf(File.separatorChar)+1;
                int ext_idx = path.lastIndexOf('.');
                if(name_idx < 0) name_idx = 0;
                if(ext_idx <= name_idx) ext_idx = path.length();
                path = path.substring(name_idx, ext_idx);
                File fout = new File(frame.jdev.getPropertyValue("prf.export.dir"), path);
                fout.mkdirs();
                int count = jdev.getPropertyInt("prf.export.shots_count", 1);
                handler.obtainMessage(MSG_MAKE_SCREENSHOT, 0, count, fout).sendToTarget();
            }
            break;
        // The position and all settings are saved before a manual sync starts; with sync disabled,
        // only a toast is shown.
        case SyncWithCloud:
            Log.i(TAG, "sync with cloud...");
            if(SyncManager.isSyncEnabled()) {
                if(rw != null)
                    rw.smgr.saveIntoDocProps();
                if(jdev != null)
                    jdev.saveSettings("all");
                SyncManager.startManualSync(this);
            } else
                getDlgMgr().showToast(getString(R.string.msg_cloud_sync_not_enabled));
            break;
        // Toggles the external cover display; the position is saved before switching the cover on.
        case DisplayUsingCover:
            Log.i(TAG, "showing in eInk cover...");
            if(ReaderContext.useCoverDisplay)
                coverDisplayOff();
            else {
                if(rw != null)
                    rw.smgr.saveIntoDocProps();
                coverDisplayOn();
            }
            break;
        case OpenOnReaderFlex:
            Log.i(TAG, "showing in Flex reader...");
            // Passes the native location of the current position, or null when there is no view.
            if(ReaderContext.readerFlex != null) {
                String loc = null;
                if(rw != null)
                    loc = rw.smgr.getNativeLocation(rw.smgr.getCurrPos());
                ReaderContext.readerFlex.openBook(ReaderContext.getDocPath(), loc);
            }
            break;
        case ShowAbout:
            Log.i(TAG, "opening about dialog...");
            if(rw != null)
                rw.smgr.saveIntoDocProps();
            GlobalUtils.startAboutActivity(this);
            break;
        case OpenBookshelf:
            Log.i(TAG, "opening bookshelf...");
			if(rw != null)
				rw.smgr.saveIntoDocProps();
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_LibraryBack);
			ReaderContext.runBookshelfActivity(this, false);
            break;
        case OpenReadRate:
            Log.i(TAG, "opening readrate...");
            if(rw != null)
                rw.smgr.saveIntoDocProps();
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ReadRate);
            // With a document loaded, builds an RRBookIdRequest from the title, authors joined by
            // |, the file name, the ISBN and the hash prefixed with MD5: (null when the hash is
            // empty). Without a document it starts the general activity.
            if (jdev.getDocument() != null) {
            	Document doc = jdev.getDocument();
            	String title = jdev.getPropertyValue("doc.book-title");
            	String authors = doc.getAllAuthorsString("|");
            	String file = new File(ReaderContext.getDocPath()).getName();
            	String isbn = jdev.getPropertyValue("doc.isbn");
            	String md5 = jdev.getPropertyValue("doc.hash128");
            	String md5_isbn = !TextUtils.isEmpty(md5) ? "MD5:"+md5 : null;
            	RRBookIdRequest request = new RRBookIdRequest(title, authors, file, isbn, md5_isbn);
            	GlobalUtils.launchReadRateBook(this, request);
            } else {
                GlobalUtils.startReadRateActivity(this);
            }
            break;
        case OpenStore:
            // Runs only for a book with a doc.libronet.book_id and when the internet is reachable.
            // The document is closed after the details activity is started.
            if(!TextUtils.isEmpty(frame.jdev.getPropertyValue("doc.libronet.book_id")) && GlobalUtils.isInternetAvailable(this)) {
                Log.i(TAG, "opening store...");
                if(rw != null)
                    rw.smgr.saveIntoDocProps();
                GlobalUtils.startStoreBookDetailsActivity(this, frame.jdev.getPropertyValue("doc.libronet.book_id"), frame.jdev.getPropertyValue("doc.book-title"));
                if(rw != null)
                    rw.smgr.saveIntoDocProps();
                frame.jdev.closeDocument();
            }
            break;
        case ConfigApplication:
            Log.i(TAG, "config application");
			if(rw != null)
				rw.smgr.saveIntoDocProps();
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_AdvancedSettings);
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
        	break;
        case ConfigAreas:
			startActivity(new Intent(this, SettingsActivity.class));
        	break;
        case ConfigGestures:
			new AlertDialog.Builder(this).setView(R.layout.gestures_editor).show();
        	break;
        case RotationLockOn:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationLock);
            setOrientationLocked(true);
            break;
        case RotationLockOff:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationUnLock);
            setOrientationLocked(false);
            break;
        case RotationLockToggle:
            GA_TrackerCommands.buttonPress(prf_display_orientation_lock ? GA_TrackerName.Reader_MenuOrientationUnLock : GA_TrackerName.Reader_MenuOrientationLock);
            setOrientationLocked(!prf_display_orientation_lock);
            break;
        case BacklightLockOn:
            setBacklightLocked(true);
            break;
        case BacklightLockOff:
            setBacklightLocked(false);
            break;
        case BacklightLockToggle:
            setBacklightLocked(!prf_display_backlight_lock);
            break;
        case BacklightSystem:
            setBacklightManual(false, prf_display_backlight_value);
            break;
        // Manual brightness moves in steps of 0.31 and is clamped by setBacklightManual. From 0.8,
        // brighter gives 1.0. From 0.2, darker gives 0, which checkScreenProps raises to 0.1 on
        // the window.
        case BacklightBrighter:
            setBacklightManual(true, prf_display_backlight_value + 0.31F);
            break;
        case BacklightDarker:
            setBacklightManual(true, prf_display_backlight_value - 0.31F);
            break;
		// The fullscreen and immersive commands are aliases of each other.
		case FullscreenOn:
		case ImmersiveOn:
			setImmersiveMode(true);
			break;
		case FullscreenOff:
		case ImmersiveOff:
			setImmersiveMode(false);
			break;
		case FullscreenToggle:
		case ImmersiveToggle:
			setImmersiveMode(!prf_display_immersive);
			break;
        case InputTouchlessOn:
            setTouchlessMode("on", true);
            break;
        case InputTouchlessOff:
            setTouchlessMode("off", true);
            break;
        case InputTouchlessToggle:
            setTouchlessMode("toggle", true);
            break;
        // Input features take four actions: on, off, once (forces the feature for a single use)
        // and toggle (flips the current state). setInputMode persists on and off per display mode.
        case InputGesturingOn:
            setInputMode(rw, GestureDetector.Feature.GESTURE, "on");
            break;
        case InputGesturingOff:
            setInputMode(rw, GestureDetector.Feature.GESTURE, "off");
            break;
        case InputGesturingOnce:
            setInputMode(rw, GestureDetector.Feature.GESTURE, "once");
            break;
        case InputGesturingToggle:
            setInputMode(rw, GestureDetector.Feature.GESTURE, "toggle");
            break;
        case InputScalingOn:
            setInputMode(rw, GestureDetector.Feature.SCALE, "on");
            break;
        case InputScalingOff:
            setInputMode(rw, GestureDetector.Feature.SCALE, "off");
            break;
        case InputScalingOnce:
            setInputMode(rw, GestureDetector.Feature.SCALE, "once");
            break;
        case InputScalingToggle:
            setInputMode(rw, GestureDetector.Feature.SCALE, "toggle");
            break;
        case InputScrollingOn:
            setInputMode(rw, GestureDetector.Feature.SCROLL, "on");
            break;
        case InputScrollingOff:
            setInputMode(rw, GestureDetector.Feature.SCROLL, "off");
            break;
        case InputScrollingOnce:
            setInputMode(rw, GestureDetector.Feature.SCROLL, "once");
            break;
        case InputScrollingToggle:
            setInputMode(rw, GestureDetector.Feature.SCROLL, "toggle");
            break;
        case InputSelectingOn:
            setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "on");
            break;
        case InputSelectingOff:
            setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "off");
            break;
        case InputSelectingOnce:
            setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "once");
            break;
        case InputSelectingToggle:
            setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "toggle");
            break;
        // Auto scrolling applies only to a view in SCROLL mode.
        case AutoScrollOn:
            if((rw != null) && (rw.smgr.dmode == DisplayMode.SCROLL)) {
            	frame.startAutoScrolling(rw, auto_scroll_speed);
                dmgr.showToast(getString(R.string.msg_scrolling_on));
            }
            break;
        // Speed changes multiply or divide the shared speed by 1.25, so 100 becomes 125 and then
        // back to 100. They act only while this view is already scrolling.
        case AutoScrollFaster:
        	if(frame.isAutoScrolling(rw)) {
	        	auto_scroll_speed *= 1.25f;
				frame.speedupAutoScrolling(rw, auto_scroll_speed);
                dmgr.showToast(getString(R.string.msg_scrolling_faster));
			}
            break;
        case AutoScrollSlower:
            if(frame.isAutoScrolling(rw)) {
            	auto_scroll_speed /= 1.25f;
				frame.speedupAutoScrolling(rw, auto_scroll_speed);
                dmgr.showToast(getString(R.string.msg_scrolling_slower));
            }
            break;
        case AutoScrollOff:
            if((rw != null) && (rw.smgr.dmode == DisplayMode.SCROLL)) {
            	frame.stopAutoScrolling(rw, false);
                dmgr.showToast(getString(R.string.msg_scrolling_off));
			}
            break;
        case AutoScrollToggle:
            if((rw != null) && (rw.smgr.dmode == DisplayMode.SCROLL)) {
            	if(frame.isAutoScrolling(rw)) {
                	frame.stopAutoScrolling(rw, false);
                    dmgr.showToast(getString(R.string.msg_scrolling_off));
                }
                else {
					frame.startAutoScrolling(rw, auto_scroll_speed);
                    dmgr.showToast(getString(R.string.msg_scrolling_on));
                }
            }
            break;
        // The reflow commands require a view to exist but do not otherwise use it.
        case PDFReflowOn:
            if(rw != null)
                setReflowMode(true);
            break;
        case PDFReflowOff:
            if(rw != null)
                setReflowMode(false);
            break;
        case PDFReflowToggle:
            if(rw != null)
                setReflowMode(!jdev.getPropertyBool("doc.pdf_reflow", false));
        	break;
        	
        case DlgSearch:
        	GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Search);
			if (rw != null) {
				dmgr.showSearchDialog(null);
			}
			break;
		case DlgEditMarks:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuNotes);
            // A fresh BookmarkEditInfo in stick mode is installed before the editor opens.
            ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
            ReaderContext.bookmarkEditInfo.stick_mode = true;
            dmgr.showEditBookmarkDialog();
        	break;
            case DlgDisplayModes:
            if (frame != null) {
                dmgr.showDisplayModesDialog();
            }
            break;
		case DlgSelectFont:
			if (frame != null) {
				dmgr.showSelectFontDialog();
			}
			break;
        // Each scale command rebuilds the primary view when needed, and dialogs refresh 50 ms
        // later.
        case DscaleOrigScale:
            showDisplayScale(DisplayScale.ORIGINAL);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DscaleFitWidth:
            showDisplayScale(DisplayScale.FIT_WIDTH);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DscaleFitHeight:
            showDisplayScale(DisplayScale.FIT_HEIGHT);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DscaleFitScreen:
            showDisplayScale(DisplayScale.FIT_PAGE);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DmodeScreen:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Page);
            showDisplayMode(DisplayMode.SCREEN);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DmodeBook:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_2Page);
            showDisplayMode(DisplayMode.BOOK);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DmodeScroll:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Scroll);
            showDisplayMode(DisplayMode.SCROLL);
            handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break;
        case DmodeScrollAuto:
        	if((rw != null) && (rw.smgr.dmode == DisplayMode.SCROLL)) {
            	if(frame.isAutoScrolling(rw))
	            	frame.stopAutoScrolling(rw, false);
            	else
					frame.startAutoScrolling(rw, -100.0f);
			}
            break;
        case DzoomAuto:
            frame.toggleAutoZoom(null, null);
            frame.requestRepaint(false);
            break;
        // Column outlines toggle only in paginated layout; any other pagination turns them off.
        case ShowColumns:
			if(rw != null) {
				if(rw.smgr.pagination == DisplayPagination.PAGINATED)
					frame.show_autodetected_culumns = !frame.show_autodetected_culumns;
				else
					frame.show_autodetected_culumns = false;
				frame.requestRepaint(false);
			}
            break;
        case ShowToolbars:
            if(frame != null)
                dmgr.showToolbars();
            break;
        case ShowDashbar:
            if(frame != null)
                dmgr.showDashbar();
            break;
        case ShowDiskbar:
            if(frame != null)
                dmgr.showDiskbar();
            break;
        case ShowAllBars:
            if(frame != null) {
                dmgr.showToolbars();
                dmgr.showDiskbar();
            }
            break;
        // The crop editor starts on the page that was drawn last.
        case ShowCropEditor:
            if(frame != null) {
                ReaderContext.crop_dlg_pgno = ReaderContext.last_drawn_vpage;
                dmgr.showCropEditor();
            }
            break;
        case BorderCropOn:
            setBorderCropMode(true);
            break;
        case BorderCropOff:
            setBorderCropMode(false);
            break;
        case BorderCropToggle:
            setBorderCropMode(!frame.jdev.getPropertyBool("doc.cropping_enable", false));
            break;
        case CutInTwineOn:
            setCutInTwineMode(true);
            break;
        case CutInTwineOff:
            setCutInTwineMode(false);
            break;
        case CutInTwineToggle:
            setCutInTwineMode(!frame.jdev.getPropertyBool("doc.cut_in_two_enable", false));
            break;
            
        case EditXGUI:
        	break;
        	
        case EditThemes:
        	break;
        	
        case ShowBookInfo:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_BookCard);
        	startTOCAnimation(0, 0, 0, true, false);
			break;
        case ShowTOC:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_TOC);
        	startTOCAnimation(1, 0, 0, true, false);
			break;
        case ShowNotes:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesList);
        	startTOCAnimation(2, 0, 0, true, false);
			break;
        case ShowBookmarks:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesList);
        	startTOCAnimation(3, 0, 0, true, false);
			break;
        case BookmarkOn:
        	setScreenBookmark("on");
        	break;
        case BookmarkOff:
        	setScreenBookmark("off");
        	break;
        case BookmarkToggle:
        	setScreenBookmark("toggle");
        	break;
        	
        case DlgTOC:
        	startTOCAnimation(-1, 0, 0, true, false);
			break;
			
		case DlgTTS:
			if (frame != null) {
				dmgr.showDialog("tts_control_dialog");
			}
			break;
        // Engines are rescanned and TTS is opened for the current view only when TTS is not
        // already open, and the control dialog follows.
        case TTSInitialize:
            if(jdev.getTTS() == null) {
                TTSEngineInfo.updateTTSEngines(this, null, false);
                if(rw != null) {
                    jdev.openTTS(rw.smgr);
                    dmgr.showDialog("tts_control_dialog");
                }
            }
            break;
        case TTSPlay:
        case TTSPlayTo:
            // If a live context selection exists, speech is limited to its start and stop. A
            // GENERIC selection is marked deleted once it has been used. TTSPlayTo passes true to
            // playActor.
            if(jdev.getTTS() != null) {
                ScrTTS tts = jdev.getTTS();
                ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
                if(ssel != null && !ssel.is_deleted && !ssel.isNativeReleased()) {
                    tts.playFromUri = ssel.getStartUri();
                    tts.playUptoUri = ssel.getStopUri();
                    if(ssel.type == SelectionType.GENERIC) {
                        ssel.is_deleted = true;
                    }
                }
                tts.playActor(act == Cmd.TTSPlayTo);
            }
            break;
        case TTSPause:
            if(jdev.getTTS() != null)
                jdev.getTTS().pauseActor();
            break;
        case TTSResume:
            if(jdev.getTTS() != null)
                jdev.getTTS().resumeActor();
            break;
        case TTSStop:
            if(jdev.getTTS() != null)
                jdev.getTTS().stopActor();
            break;
        // Closing TTS also closes its dialog and clears the context selection state.
        case TTSShutdown:
            if(jdev.getTTS() != null) {
                jdev.closeTTS();
				dmgr.closeDialog("tts_control_dialog");
				ReaderContext.cleanScrContext();
            }
            break;
        // From API 14 the settings action string is used; older versions start the settings
        // component by name. Any failure is logged and shown as a toast.
        case TTSSystemSettings:
        {
            Intent settingsIntent = new Intent();
            try {
                if (Build.VERSION.SDK_INT >= 14) {
                    settingsIntent.setAction("com.android.settings.TTS_SETTINGS");
				} else {
	                settingsIntent.setAction(Intent.ACTION_MAIN);
	                settingsIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"));
				}
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch(Exception e) {
                Log.e(TAG, e, "Cannot start system TTS settings");
                dmgr.showToast("Cannot start system TTS settings for your version of android");
            }
            break;
        }
        case TTSScanEngines:
        	TTSEngineInfo.updateTTSEngines(this, rw == null ? null : rw.smgr, true);
            break;

        case ColorPresetDay:
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Day);
			setColorTheme("day");
            break;
        case ColorPresetNight:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Night);
        	setColorTheme("night");
			break;
        case ColorPresetPaper:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Serpia);
        	setColorTheme("newspaper");
			break;

        case ColorPresetUser:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Grey);
        	setColorTheme("user_setup");
			break;

        case ColorPresetInvert:
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Invert);
        	setColorTheme("gray_invert");
			break;
			
        case FontStyleSerif:
        	setFontStyle("serif");
        	break;
        case FontStyleSans:
        	setFontStyle("sans");
        	break;
        case FontStyleToggle:
        	setFontStyle("next-style");
        	break;
        case FontSerifToggle:
        	setFontStyle("next-serif");
        	break;
        // The crop target commands change crop_dlg_mode only inside the crop editor. Dialogs
        // refresh in every case, so the cropmode and cropdescr labels update.
        case CropTargetWholeDoc:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "all";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        	break;
        case CropTargetInterlaced:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "interlaced";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        	break;
        case CropTargetCurrPage:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "curr";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        	break;
        case CropTargetAuto:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "auto";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        	break;
        case CropTargetReset:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "reset";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
        	break;
        case CropTargetNone:
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		ReaderContext.crop_dlg_mode = "none";
        	}
        	handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            break; 
		default:
            Log.e(TAG, "unimplemented command %s", act);
		}
	}
	
	/**
	 * Sets, clears or toggles screen marks on the primary view. has_marks tells whether any
	 * visible mark selection is on screen. Toggle becomes off when one is visible and on
	 * otherwise.
	 */
	public void setScreenBookmark(String act) {
		if (frame != null) {
			ReaderView rw = frame.getPrimaryReader();
			if (rw != null) {
				boolean has_marks = false;
				ScrSelection[] selections = rw.smgr.getAllSelections();
				for (ScrSelection ss : selections) {
					if (ss.is_mark && ss.is_visible) {
						has_marks = true;
						break;
					}
				}
				if (act == "toggle") {
					act = has_marks ? "off" : "on";
				} else
				if (act == "on" == has_marks) {
					return;
				}
				if (act == "on") {
					String uri = rw.smgr.getCurrentLocation(false);
					if (uri != null && uri.length() != 0) {
						Document doc = ReaderContext.getDocument();
						BookmarkItem bm;
						// A mark already at this exact location is not added twice; a toast is
						// shown instead.
						for (BookmarkItem _bm : doc.getBookmarks()) {
							if (_bm.isMark() && uri.equals(_bm.getUri())) {
								dmgr.showToast(getString(R.string.msg_bookmark_already_set));
								return;
							}
						}
						// New marks have no selection range, no text and no color, and have the
						// mark flag set.
						bm = doc.newBookmark(uri, null, null);
		                bm.setAnchorUri(uri);
		                bm.setText(null);
		                bm.setTime(System.currentTimeMillis());
		                bm.setColor(BookmarkColor.NONE);
		                bm.setMark(true);
		                bm.save();
		                bm.updateSelections();
		                dmgr.updateAll();
		                dmgr.updateAll();
		                dmgr.requestRepaint(true);
					}
				} else {
					// To clear, a selection without a live bookmark is released. A bookmark that
					// also carries text or elements only loses its mark flag, while a bare mark is
					// deleted.
					Document doc = ReaderContext.getDocument();
					selections = rw.smgr.getAllSelections();
					for (ScrSelection ss : selections) {
						if (ss.is_mark && ss.is_visible) {
							BookmarkItem bm = doc.getBookmark(ss.getIndex());
							if (bm == null || bm.isDeleted()) {
								ss.release();
							} else {
								if (bm.hasText() || bm.getElements().length > 0) {
									bm.setMark(false);
									bm.save();
									bm.updateSelections();
								} else {
									bm.setDeleted(true);
									bm.updateSelections();
									doc.delBookmark(bm);
								}
							}
						}
					}
					dmgr.updateAll();
					dmgr.requestRepaint(true);
				}
			}
		}
	}
	
    private void coverDisplayOn() {
        //modify flags and orientation
        if(!ReaderContext.useCoverDisplay) {
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if(portrait) {
                ReaderContext.coverDisplayPortrait = true;
                ReaderContext.coverDisplayWidth = 480;
                ReaderContext.coverDisplayHeight = 800;
            }
            else {
            	ReaderContext.coverDisplayPortrait = false;
                ReaderContext.coverDisplayWidth = 800;
                ReaderContext.coverDisplayHeight = 480;
            }
            ReaderContext.useCoverDisplay = true;
            ReaderContext.coverWaitingScreenUnlock = true;
            int rotation = getDisplayRotation();
            ReaderContext.coverMonitor.coverMonitorOn(rotation);
            if(portrait) {
                // In portrait, rotations 90 and 180 pin reverse portrait. In landscape, rotations
                // 0 and 90 pin landscape and the others pin reverse landscape.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            else {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            //modify frame size
            frame.onPause();
            frame.onDestroy();
            frame.setupScreenSize(ReaderContext.coverDisplayWidth, ReaderContext.coverDisplayHeight);
            frame.onResume();
        }
    }

//----------------------------------------------------------------------------
    private void coverDisplayOff() {
        if(ReaderContext.useCoverDisplay) {
            //modify frame size
            ReaderContext.useCoverDisplay = false;
            //hide screen notifier
            ReaderContext.coverMonitor.coverMonitorOff();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            frame.onPause();
            frame.onDestroy();
            frame.setupScreenSize(frame.getWidth(), frame.getHeight());
            checkScreenProps();
            frame.onResume();
            createPrimaryView();
        }
    }

//----------------------------------------------------------------------------
    public void setTouchlessMode(String act, boolean notify) {
        if(frame == null || frame.gesture_detector == null) return;
        if (act == "toggle") {
			setTouchlessMode(frame.gesture_detector.isFeatureEnabled(GestureDetector.Feature.TOUCHLESS) ? "off" : "on", notify);
        } else
        if (act == "on") {
            frame.gesture_detector.setFeature(GestureDetector.Feature.TOUCHLESS, true);
            if (notify) {
            	dmgr.showToast(getString(R.string.msg_touchscreen_off));
				if (frame.jdev.getPropertyBool("prf.gui.touchless.dialog", true)) {
					dmgr.showDialog("touchless_mode_dialog");
				}
			}
        } else
        if (act == "off") {
            frame.gesture_detector.setFeature(GestureDetector.Feature.TOUCHLESS, false);
        	if (notify) {
				dmgr.showToast(getString(R.string.msg_touchscreen_on));
				dmgr.closeDialog("touchless_mode_dialog");
			}
        }
    }

//----------------------------------------------------------------------------
    private void setInputMode(ReaderView rw, GestureDetector.Feature feature, String act) {
        if(frame == null || frame.gesture_detector == null) return;
        {
        	if (act == "once") {
	            frame.gesture_detector.setFeatureForced(feature, true);
	            dmgr.showToast(feature +" ONCE");
	            return;
	        } else
        	if (act == "toggle") {
        		setInputMode(rw, feature, frame.gesture_detector.isFeatureEnabled(feature) ? "off" : "on");
        		return;
        	} else
        	if (act == "on") {
	            frame.gesture_detector.setFeature(feature, true);
	            if (feature == GestureDetector.Feature.TOUCHLESS){
	                dmgr.showToast(getString(R.string.msg_touchscreen_off));
	                if (frame.jdev.getPropertyBool("prf.gui.touchless.dialog", true)) {
						dmgr.showDialog("touchless_mode_dialog");
					}
	            }
	            else dmgr.showToast(feature +" ON");
	        } else
        	if (act == "off") {
        		frame.gesture_detector.setFeature(feature, false);
	            if (feature == GestureDetector.Feature.TOUCHLESS){
	                dmgr.showToast(getString(R.string.msg_touchscreen_on));
	                dmgr.closeDialog("touchless_mode_dialog");
	            }
	            else dmgr.showToast(feature +" OFF");
	        } else
        	{
	        	return;
	        }
        	String prop = "prf.gui.input.";
        	if (rw != null) {
	        	switch(rw.smgr.dmode) {
	        	case DEFAULT:
	        		return;
	        	case PAGE:
	        		prop += (rw.smgr.dscale == DisplayScale.FIT_PAGE ? "scrn." : "page.");
	        		break;
	        	case SCREEN:
	        		prop += "scrn.";
	        		break;
	        	case BOOK:
	        		prop += "scrn.";
	        		break;
	        	case SCROLL:
	        		prop += "scrl.";
	        		break;
	        	default:
	        		break;
	        	}
	        } 
        	switch(feature) {
        	case SELECT_TXT:
        		prop += "selecting";
        		break;
        	case SCROLL:
        		prop += "scrolling";
        		break;
        	case SCALE:
        		prop += "scaling";
        		break;
        	case GESTURE:
        		prop += "gesturing";
        		break;
        	default:
        		return;
	        }
	        JniWrapper jdev = ReaderContext.getJniWrapper();
	        jdev.setPropertyValue(prop, (act == "on" ? "true" : "false"), true);
        }
    }

//----------------------------------------------------------------------------
    public boolean searchAdvance(boolean forward) {
		ScrSearch srch = frame.getScrSearch();
		if(srch == null)
			return false;
		if(forward) {
			srch.showNextSelection();
			if(srch.getSelectionIndex() > srch.getForwardCount() - 10)
				srch.searchResume();
		}
		else {
			srch.showPrevSelection();
			if(-srch.getSelectionIndex() > srch.getBackwardCount() - 10)
				srch.searchResume();
		}
		return true;
    }
    
//----------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        try {
	        if(frame != null) {
	            if(!frame.onBackPressed()) {
	                ReaderView rw = frame.getPrimaryReader();
	                if (rw != null)
	                    rw.smgr.saveIntoDocProps();
                    ReaderContext.getJniWrapper().closeDocument();
                    ReaderContext.runBookshelfActivity(this, true);
	            }
	        } else {
	        	super.onBackPressed();
	        }
        } catch (Exception e) {
        	Log.e(TAG, e, "Error in onBackPressed");
		}
    }

//----------------------------------------------------------------------------
    private boolean prf_input_skip_volume_keys;
    private boolean prf_input_swap_volume_keys;
    
    /**
     * Returns true to leave volume keys to the system. This happens when bypass is set, for
     * virtual hard keys, and while TTS is open, so the keys keep changing the volume.
     */
    private boolean ignoreVolumeKeys(KeyEvent event) {
    	if (prf_input_skip_volume_keys) {
    		return true;
		}
    	
    	if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
    		return true;
		}
    	
    	JniWrapper jdev = ReaderContext.getJniWrapper();
		if (jdev.getTTS() != null) {
			return true;
		}
		
		return false;
    }
    
 // Contains code of the last down button.
 // Held long press events are processed with using of this information.
    private int autorepeat_key_code;
    private int autorepeat_key_count;

	
	/**
	 * Shared by dispatchKeyEvent, onKeyDown and onKeyUp; every call restarts the backlight timer.
	 * Only a non-cancelled ACTION_DOWN runs a command. A held key repeats at most once per 500 ms:
	 * the first press sets the count to 1, and a repeat fires only when (eventTime - downTime)/500
	 * has reached the count. Repeats therefore fire near 500, 1000 and 1500 ms. Returns true when
	 * the key is consumed.
	 */
	public final boolean onKey(int keyCode, KeyEvent event) {
		notifyUserActivity();
		boolean processed = true;
		boolean process = event.getAction() == KeyEvent.ACTION_DOWN && (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0;
        boolean autorepeat_process = true;
		// The ACTION_UP of the tracked key ends repeat tracking; the up event itself runs no
		// command.
		if(autorepeat_key_code == keyCode) {
			if(event.getAction() == KeyEvent.ACTION_UP)
				autorepeat_key_code = 0;
			else {
				long abs_long_press_count = (event.getEventTime() - event.getDownTime()) / 500;
				autorepeat_process = abs_long_press_count >= autorepeat_key_count;
			}
		}
		
		// Search opens the search dialog and menu opens all bars. In cover mode both fall through
		// to the final branch.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && !ReaderContext.useCoverDisplay) {
			if (process) {
				onAction(Cmd.DlgSearch);
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_MENU && !ReaderContext.useCoverDisplay) {
			if (process) {
				onAction(Cmd.ShowAllBars);
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Switching to a different key restarts the repeat count.
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				// While the search-more dialog is open, arrows move between hits instead of
				// screens.
				if (isFragmentStarted("search_more_dialog")) {
					searchAdvance(true);
				} else {
					onAction(Cmd.GoScreenDn);
				}
				autorepeat_key_count++;
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				if (isFragmentStarted("search_more_dialog")) {
					searchAdvance(false);
				} else {
					onAction(Cmd.GoScreenUp);
				}
				autorepeat_key_count++;
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (ignoreVolumeKeys(event)) {
				processed = false;
			} else {
				if (autorepeat_key_code != keyCode) {
					autorepeat_key_code = keyCode;
					autorepeat_key_count = 0;
				}
				if (process && autorepeat_process) {
					if (isFragmentStarted("search_more_dialog")) {
						searchAdvance(!prf_input_swap_volume_keys);
					} else {
						onAction(prf_input_swap_volume_keys ? Cmd.GoScreenUp : Cmd.GoScreenDn);
					}
					frame.requestRepaint(true);
					autorepeat_key_count++;
				}
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (ignoreVolumeKeys(event)) {
				processed = false;
			} else {
				if (autorepeat_key_code != keyCode) {
					autorepeat_key_code = keyCode;
					autorepeat_key_count = 0;
				}
				if (process && autorepeat_process) {
					if (isFragmentStarted("search_more_dialog")) {
						searchAdvance(prf_input_swap_volume_keys);
					} else {
						onAction(prf_input_swap_volume_keys ? Cmd.GoScreenDn : Cmd.GoScreenUp);
					}
					frame.requestRepaint(true);
					autorepeat_key_count++;
				}
			}
		}
		else
		if (!ReaderContext.useCoverDisplay) {
			processed = false;
		}
		return processed;
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	return onKey(event.getKeyCode(), event) ? true : super.dispatchKeyEvent(event);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return onKey(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return onKey(keyCode, event) ? true : super.onKeyUp(keyCode, event);
	}
    
//----------------------------------------------------------------------------
    public static void runCommandAssigner(Context context, String sel_name, final OnCommandAssign assigner) {
        //Find currently selected item
        Cmd selected = null;
        if(sel_name != null) {
            for(Cmd c : Cmd.VALUES) {
                if(c.name().equals(sel_name)) {
                    selected = c;
                    break;
                }
            }
        }
        //Selection part
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select command");

        ExpandableListView myList = new ExpandableListView(context);
        final CmdListAdapter myAdapter = new CmdListAdapter(context, selected);
        myList.setAdapter(myAdapter);

        builder.setView(myList);
        final AlertDialog dialog = builder.create();

        myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Cmd cmd = (Cmd)myAdapter.getChild(groupPosition, childPosition);
                assigner.onAssign(cmd);
                dialog.dismiss();
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds the primary view unless it already uses this scale at page scale 1.0. The display
     * mode is adapted: FIT_WIDTH from DEFAULT or SCREEN switches to PAGE, and FIT_PAGE from
     * DEFAULT or PAGE switches to SCREEN. The new view keeps the font size (12 without a view),
     * resets page scale to 1.0 and opens at doc.last_read_position.
     */
    void showDisplayScale(DisplayScale scale) {
        if(frame == null) return;
		ReaderView rw = frame.getPrimaryReader();
		if(rw == null || scale != rw.smgr.dscale || rw.smgr.getScalePage() != 1.0F) {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			DisplayMode dmode = rw == null ? DisplayMode.DEFAULT : rw.smgr.dmode;
            if((dmode == DisplayMode.DEFAULT || dmode == DisplayMode.SCREEN) && scale == DisplayScale.FIT_WIDTH)
				dmode = DisplayMode.PAGE;
			else
			if((dmode == DisplayMode.DEFAULT || dmode == DisplayMode.PAGE) && scale == DisplayScale.FIT_PAGE)
            	dmode = DisplayMode.SCREEN;
			params.displayMode = dmode;
            params.displayScale = scale;
			params.scalePage = 1.0F;
			params.font_size = rw == null ? 12.0F : rw.smgr.getFontSize();
            params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
			frame.createReaderView(params);
		}
    }

//----------------------------------------------------------------------------
    void showDisplayMode(DisplayMode dmode) {
        if(frame == null) return;
		ReaderView rw = frame.getPrimaryReader();
		if(rw == null || dmode != rw.smgr.dmode) {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			params.displayMode = dmode;
			if(rw != null) {
				params.displayScale = rw.smgr.dscale;
				params.scalePage = rw.smgr.getScalePage();
				params.font_size = rw.smgr.getFontSize();
			}
            params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
			frame.createReaderView(params);
			params.saveIntoDocProps(frame.jdev);
		}
	}

//----------------------------------------------------------------------------
    public void showHelpOnce(int help_id) {
    	HelpOnceInfo info = HelpOnceInfo.getHelpInfo(help_id);
	    if(info != null && !info.isShown())
	        handler.resendMessageDelayed(MSG_HELP_SHOW_ONCE, info, 100);
    }

//----------------------------------------------------------------------------
    public void showTranslation(String txt) {
    	String uri = frame.jdev.getPropertyValue("prf.gui.translate.intent");
    	Intent intent = null;
    	try {
    		intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
		}
        if (intent == null) {
            intent = new Intent(this, OptionsActivity.class);
            intent.putExtra("EXTRA_SUBSET", "context menu");
            startActivity(intent);
            Toast.makeText(this, R.string.msg_setup_dictionary, Toast.LENGTH_LONG).show();
		} else {
			// The package is taken from the explicit component when one is set, otherwise from the
			// intent itself.
			String pkg = intent.getPackage();
            if (intent.getComponent() != null) {
				pkg = intent.getComponent().getPackageName();
            }
        	if ("goldendict.intent.action.SEARCH".equals(intent.getAction()) && GlobalUtils.isAppAvailable(intent)) {
    			intent.putExtra("EXTRA_QUERY", txt);
    			intent.putExtra("EXTRA_FULLSCREEN", true);
                try {
    				startActivity(intent);
                } catch (Exception ex) {
                	dmgr.showToast(getString(R.string.err_dictionary_exception));
                	Log.e("translation", ex, "Cannot open translation activity");
				}
			} else
            if (Intent.ACTION_SEND.equals(intent.getAction()) && GlobalUtils.isAppAvailable(intent)) {
                intent.putExtra(Intent.EXTRA_TEXT, txt);
                intent.setType("text/plain");
                try {
    				startActivity(intent);
                } catch (Exception ex) {
                	dmgr.showToast(getString(R.string.err_dictionary_exception));
                	Log.e(TAG, ex, "Cannot open translation activity (by SEND)");
				}
			} else
            if (Intent.ACTION_SEARCH.equals(intent.getAction()) && GlobalUtils.isAppAvailable(intent)) {
                intent.putExtra(SearchManager.QUERY, txt);
                try {
    				startActivity(intent);
                } catch (Exception ex) {
                	dmgr.showToast(getString(R.string.err_dictionary_exception));
                	Log.e(TAG, ex, "Cannot open translation activity (by SEARCH)");
				}
			} else
			if ("com.abbyy.mobile.lingvo.market".equals(pkg)) {
				TranslateDialog tdlg = (TranslateDialog)dmgr.showDialog("translate_dialog");
                if(tdlg != null && txt != null)
                    tdlg.setTranslationText(txt, true);
			}
			else {
				Intent _intent = new Intent(this, OptionsActivity.class);
	            _intent.putExtra("EXTRA_SUBSET", "context menu");
	            startActivity(_intent);
	            Toast.makeText(this, R.string.msg_setup_dictionary, Toast.LENGTH_LONG).show();
			}
		}
    }

    @Override
    public String getAppsPropertyValue(String name) {
        String value;
        if(name == "bookviewer.pageno") {
            value = Integer.toString(ReaderContext.last_drawn_vpage + 1);
        } else if(name == "bookviewer.docpages") {
            Document doc = ReaderContext.getDocument();
            if(doc == null)
                value = "?";
            else {
                int pages = doc.getPageCount();
                value = Integer.toString(pages);
            }
        } else if(name == "bookviewer.pageback" || name == "bookviewer.pageback?") {
        	float page = ReaderContext.getNavBackPage();
        	if (Float.isNaN(page) || page < 1) {
        		value = "?";
			} else {
        		value = name.endsWith("?") ? "" : Integer.toString((int)page);
			}
		} else if(name == "bookviewer.pageforw" || name == "bookviewer.pageforw?") {
        	float page = ReaderContext.getNavForwPage();
        	if (Float.isNaN(page) || page < 1) {
        		value = "?";
			} else {
        		value = name.endsWith("?") ? "" : Integer.toString((int)page);
			}
		} else if(name == "bookviewer.pageoddeven") {
            int page = ReaderContext.last_drawn_vpage + 1;
            value = (page & 1) == 0 ? getString(R.string.txt_interlaced_even) : getString(R.string.txt_interlaced_odd);
        } else if(name == "bookviewer.cropmode") {
        	String crop_mode = null;
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		crop_mode = ReaderContext.crop_dlg_mode;
        	}
        	value = "interlaced".equals(crop_mode) ? getString(R.string.txt_crop_kind_interlaced) :
        		"curr".equals(crop_mode) ? getString(R.string.txt_crop_kind_curr) :
        		"auto".equals(crop_mode) ? getString(R.string.txt_crop_kind_auto) :
        		"reset".equals(crop_mode) ? getString(R.string.txt_crop_kind_reset) :
        		"none".equals(crop_mode) ? getString(R.string.txt_crop_kind_none) :
        		getString(R.string.txt_crop_kind_all);
        } else if(name == "bookviewer.cropdescr") {
        	String crop_mode = null;
        	if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
        		crop_mode = ReaderContext.crop_dlg_mode;
        	}
        	value = "reset".equals(crop_mode) ? getString(R.string.msg_crop_kind_reset) :
        		"auto".equals(crop_mode) ? getString(R.string.msg_crop_kind_auto) :
        		"none".equals(crop_mode) ? getString(R.string.txt_crop_kind_none) :
        		"";
        } else if(name == "bookviewer.has.cover") {
        	value = String.valueOf(CoverMonitor.isAccessible());
        } else if(name == "bookviewer.has.flex") {
        	value = String.valueOf(ReaderFlex.isAccessible());
        } else if(name == "bookviewer.has.selection") {
        	value = String.valueOf(ReaderContext.ctx_dlg_ssel == null ? false : true);
        } else if(name == "bookviewer.pagination.mode") {
			// Pagination and display mode return from inside the switch. Without a view they fall
			// back to an empty string and to screen.
			ReaderView rw = frame.getPrimaryReader();
        	if(rw != null)
        	{
				switch(rw.smgr.pagination)
				{
				case FLOW: return "flow";
				case PAGINATED: return "page";
				case SCREENED: return "scrn";
				}
        	}
        	value = "";
        } else if(name == "bookviewer.dmode") {
			ReaderView rw = frame.getPrimaryReader();
        	if(rw != null)
        	{
				switch(rw.smgr.dmode)
				{
				case BOOK:
					return "book";
				case DEFAULT:
				case PAGE:
				case SCREEN:
					return "screen";
				case SCROLL:
					return "scroll";
				}
        	}
        	value = "screen";
        } else if(name == "bookviewer.readrate.show") {
        	value = String.valueOf(prf_gui_readrate_show);
        } else if(name == "bookviewer.tts.playing") {
            ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
            if(tts == null || !tts.isInitialized())
                value = TTSState.Down.name();
            else
            if(!tts.isStarted())
                value = TTSState.Ready.name();
            else
            if(tts.isPaused())
                value = TTSState.Paused.name();
            else
                value = TTSState.Playing.name();
        } else if(name == "bookviewer.tts.can_play") {
            ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
            // Play requires an initialized, idle engine with a locale; play_to also requires a
            // context selection.
            boolean can_play = tts != null && tts.isInitialized() && !tts.isStarted() && tts.getCurrLocale() != null;
            value = String.valueOf(can_play);
        } else if(name == "bookviewer.tts.can_play_to") {
            ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
            boolean can_play = tts != null && tts.isInitialized() && !tts.isStarted() && tts.getCurrLocale() != null && ReaderContext.ctx_dlg_ssel != null;
            value = String.valueOf(can_play);
        } else
            value = super.getAppsPropertyValue(name);
        return value;
    }

    @Override
    public boolean setAppsPropertyValue(String name, Object value) {
        if(name == "bookviewer.dmode") {
            ReaderView rw = frame.getPrimaryReader();
            if(rw == null)
                return false;
            try {
                DisplayMode dmode = DisplayMode.valueOfString((String)value);
                showDisplayMode(dmode);
                handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
            } catch(Exception ex) {
                Log.e(TAG, ex,  "Error setting display mode '%s'",  value);
                return false;
            }
        }
        if(name == "bookviewer.tts.speed") {
            ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
            if(tts == null)
                return false;
            try {
                if(value instanceof Number)
                    tts.setSpeechRate(((Number)value).floatValue());
                else if(value instanceof String)
                    tts.setSpeechRate(Float.parseFloat((String)value));
                else
                    return false;
            } catch(Exception ex) {
                Log.e(TAG, ex,  "Error setting tts speech rate '%s'",  value);
                return false;
            }
        }
        return super.setAppsPropertyValue(name, value);
    }
    //These ones must be registered further than StateActivity ones
    { 
    	registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageno"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.docpages"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageback"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageback?"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageforw"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageforw?"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageoddeven"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.cropmode"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.cropdescr"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.cover"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.flex"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.selection"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pagination.mode"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.dmode",                    PropertyType.Enum, "{ dflt:\"screen\", values:[\"screen\",\"book\",\"scroll\"]}"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.readrate.show"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.playing",              PropertyType.Enum, "{ dflt:\"Down\", values:[\"Down\",\"Ready\",\"Playing\",\"Paused\"]}"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.can_play"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.can_play_to"));
    }

    //----------------------------------------------------------------------------
    public static class ReaderActivityHandler extends Handler {

        WeakReference<ReaderActivity> ract;

        ReaderActivityHandler(ReaderActivity act) {
            ract = new WeakReference<ReaderActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderActivity ract = this.ract.get();
            if(ract == null)
                return;
            ReaderFrame frame = ract.frame;
            try {
                switch(msg.what) {
                    // Until the frame has been measured, the message is re-posted every 50 ms.
                    case MSG_CREATE_PRIMARY_VIEW_IF_NONE:
                        if(frame.getWidth() == 0 || frame.getHeight() == 0) {//view is not yet created
                            resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
                            break;
                        }
                        ract.createPrimaryView();
                        break;
                    // Same retry, carrying the DisplayParams along; test runs are told whether a
                    // view was created.
                    case MSG_CREATE_VIEW_WITH_PARAMS:
                        if(frame.getWidth() == 0 || frame.getHeight() == 0) {//view is not yet created
                            resendMessageDelayed(MSG_CREATE_VIEW_WITH_PARAMS, msg.obj, 50);
                            break;
                        }
                        final DisplayParams params = (DisplayParams)msg.obj;
                        ReaderView rw = frame.createReaderView(params);
                        if(ract.isRunningTests() && JniWrapper.testsListener!=null){
							JniWrapper.testsListener.notifyPrimaryView(params,rw!=null);
                        }
                        break;
                    // Waits for the library database socket: a negative state finishes the
                    // activity, a positive one opens the book, and zero retries in 50 ms.
                    case MSG_AUTO_OPEN_BOOK:
                        if(ReaderContext.getDbSocketState() < 0)
                            ract.finish();
                        else
                        if(ReaderContext.getDbSocketState() > 0) { // library ready
                            ract.autoOpenBook();
                        }
                        else
                            resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
                        break;
                    case MSG_PURGE_VIEWS:
                        if(frame != null)
                            frame.purgeReaderViews();
                        break;
                    case MSG_SMGR_REMOVED:
                        if(frame != null)
                            frame.onReaderRemoved();
                        break;
                    case MSG_UPATE_ALL_GUI:
                        ract.dmgr.updateAll();
                        break;
                    case MSG_UPDATE_PROGRESS:
                        if(frame != null)
                            frame.drawBusyState();
                        break;
                    case MSG_UPDATE_CONTROLS:
                        if(frame != null)
                            frame.drawControls();
                        break;
                    case MSG_UPDATE_ALL_DIALOSG:
                        if(ract != null)
                            ract.dmgr.updateAll();
                        break;
                    case MSG_SEARCH_UPDATE:
                    	if(frame != null)
                    		frame.searchUpdate();
                    	break;
                    case MSG_SEARCH_COMPLETE:
                    	if(frame != null)
                    		frame.searchComplete();
                    	break;
                    case MSG_TOC_CHANGED:
                        if(ract != null)
                            ract.dmgr.upateDialog("toc_dialog");
                        break;
                    // While any view auto-scrolls, the screen stays on and the check repeats every
                    // 10 s. Otherwise keep-screen-on is released.
                    case MSG_SWITCH_BACKLIGHT_OFF:
                        if(frame != null) {
							boolean running = false;
                            for(ScrView sw : frame.jdev.getAllScrViews()) {
								if(frame.isAutoScrolling(sw)) {
									running = true;
					        		resendMessageDelayed(MSG_SWITCH_BACKLIGHT_OFF, null, 10000);//just add some delay
					        		break;
								}
                            }
                            if(!running)
                            	frame.setKeepScreenOn(false);
                        }
                        break;
                    case MSG_HELP_SHOW_ONCE:
                        if(msg.obj != null) {
                            HelpOnceInfo info = (HelpOnceInfo)msg.obj;
                            info.show(ract);
                        }
                        break;
                    case MSG_TURN_ON_COVER:
                        ract.coverDisplayOn();
                        break;
                    case MSG_TURN_OFF_COVER:
                        ract.coverDisplayOff();
                        break;
                    // Sends a frame screenshot to the cover. arg2 counts the attempts, so retries
                    // stop once ten have been made.
                    case MSG_SHOW_ON_COVER:
                        if(!ReaderContext.useCoverDisplay)
                            break;//we are not showing in the eInk Cover
                        try {
                            Bitmap bitmap = ract.frame.book_surface.takeScreenshot(1000);//1s
                            if (bitmap != null) {
                                ReaderContext.coverMonitor.showImage(bitmap);
                            } else if(msg.arg2 < 10) {//repeat call with some delay
                                Message newmsg = obtainMessage(MSG_SHOW_ON_COVER, 0, msg.arg2+1);
                                sendMessageDelayed(newmsg, 100);//10x100ms = 1second of waiting
                            }
                        } catch(Exception ex) {
                            Log.e(TAG, ex, "Error showing cover");
                        }
                        break;
                    // arg1 is the shot index and arg2 the total. With a total of 3, the files
                    // 00.png, 01.png and 02.png are written, paging down and waiting between
                    // shots. When the target is not a directory it is used as the file itself. A
                    // missing bitmap ends the sequence.
                    case MSG_MAKE_SCREENSHOT:
                        try {
                            Bitmap bitmap = frame.book_surface.takeScreenshot(1000);//1s
                            if(bitmap != null) {
                                File fout = (File)msg.obj;
                                if(fout.isDirectory())
                                    fout = new File(fout, String.format("%02d.png", msg.arg1));
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                //store image into file
                                FileOutputStream fos = new FileOutputStream(fout);
                                try {
                                    fos.write(bos.toByteArray());
                                } finally {
                                    fos.close();
                                }
                                ract.dmgr.showToast(String.format("ScreenShot stored in: "+fout.getPath()));
                                // The next shot is queued only while arg1 + 1 is below the total.
                                if(msg.arg1 + 1 < msg.arg2) {
                                    ract.onAction(Cmd.GoPageDn);
                                    Message m = obtainMessage(MSG_MAKE_SCREENSHOT, msg.arg1 + 1, msg.arg2, msg.obj);
                                    sendMessageDelayed(m, 4*1000);//4s
                                }
                            }
                        } catch(Exception ex) {
                            Log.e(TAG, ex,  "Error making screenshot");
                        }
                        break;
					case MSG_TRANSLATE_TEXT:
						if (ract != null && msg.obj instanceof String) {
                            ract.showTranslation((String)msg.obj);
						}
						break;
					// Clears the context selection only if no context dialog has opened in the
					// meantime.
					case MSG_HIDE_SELECTION:
						if (ract != null && !ReaderContext.ctx_dlg && ReaderContext.ctx_dlg_ssel != null) {
	    					ReaderContext.cleanScrContext();
	    					ract.frame.requestRepaint(false);
						}
						break;
                }
            } catch(Exception e) {
                Log.e(TAG, e,  "Error in handler");
            }
        }

        //--------------------------------------------------------------------------
        public void resendMessageDelayed(int msg, Object obj, long time) {
            removeMessages(msg, obj);
            Message message = obtainMessage(msg, obj);
            sendMessageDelayed(message, time);
        }

        //--------------------------------------------------------------------------
        public void repostDelayed(Runnable runnable, long time) {
            removeCallbacks(runnable);
            postDelayed(runnable, time);
        }

    }
}
