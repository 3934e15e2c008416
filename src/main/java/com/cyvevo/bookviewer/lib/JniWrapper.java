/*
 * Bridges Java to the native reader library loaded from "pbbookviewer_jni". It holds the native
 * library handle, the open Document, the current ScrTTS and the registered screen views. The
 * private callback-style methods have no Java callers in this class, so they serve as entry points
 * for the native side. They map native pointers back to ScrManager objects and mostly post
 * messages to a Handler, so UI-side updates run on that handler's thread. The expected order is:
 * the constructor initializes the library, then initScreens, provideScrMgr and openDocument, and
 * finally closeReaderLib zeroes the handle.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;

/**
 * The anonymous Handler subclass keeps an implicit reference to this instance, and the lint
 * warning about that is suppressed.
 */
@SuppressLint("HandlerLeak")
public final class JniWrapper implements IPropertyProvider {
    private static final String TAG = "PBRD JNI";

    /**
     * Message codes that only the handler built in the constructor understands; each one selects a
     * case in its handleMessage switch.
     */
    private static final int MSG_PROCESS = 1;
    private static final int MSG_TOC_UPDATE = 2;
    private static final int MSG_SEL_UPDATE = 3;
    private static final int MSG_ALL_VIS_DRAWN = 4;
    private static final int MSG_NOTIFY_ERROR = 5;
    private static final int MSG_SRCH_UPDATE = 6;

    /**
     * When non-null, this listener gets each forwarded state change and each error just before
     * ReaderContext does.
     */
    public static TestsListener testsListener;

    /**
     * The list is the authoritative set of registered views, with primary views kept first; the
     * array is a cached snapshot that getAllScrViews reuses while the size is unchanged.
     */
    private final ArrayList<ScrView> allScrViewList;
    private ScrView[] allScrViewArr;
    private final Handler handler;
    /**
     * Set when a document opens and consumed on SC_DOCUMENT_LOADED to report the loading time;
     * zero means no measurement is pending.
     */
    private long loading_start_time;

    /**
     * Native library handle, passed as the first argument of every native call; it is zero before
     * init and after closeReaderLib.
     */
    private volatile int rlib_ptr;
    private Document the_doc;
    private ScrTTS the_tts;
    private int color_depth;
    private boolean is_opengl;
    private int tile_size;

    static {
        // Runs when the class initializes, so the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("pbbookviewer_jni");
    }

    public Document getDocument() { return the_doc; }
    public ScrTTS getTTS() { return the_tts; }

    /**
     * Reuses the wrapper held by ReaderContext once it is initialized; otherwise a new instance
     * runs initReaderLib0 again.
     */
    public static JniWrapper makeReaderLib() {
    	return ReaderContext.isJniInitialized() ? ReaderContext.getJniWrapper() : new JniWrapper();
    }

    private JniWrapper() {
    	allScrViewList = new ArrayList<ScrView>();
    	allScrViewArr = new ScrView[0];
        // The no-argument Handler binds to the Looper of the constructing thread, so every case
        // below runs on that thread, and the constructor must run on a thread with a Looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case MSG_PROCESS :
            			// Native work is pumped here on the handler thread; processMsgCallback
            			// only posts this message.
            			process0(rlib_ptr);
            			break;
            		case MSG_TOC_UPDATE : {
            			if (the_doc != null)
            				the_doc.updateTOC();
            			ReaderContext.notifyStateChange(StateChange.SC_TOC_CHANGED);
            			break;
            		}
            		case MSG_SEL_UPDATE : {
            			// The selection comes from getSelectionById in notifyObjectChange and is
            			// null-checked before use.
            			ScrSelection ss = (ScrSelection)msg.obj;
            			if (ss != null) {
	            			ss.update();
	            			// Only generic selections trigger a translation, and only when the
	            			// activity has translation pinned, the text is non-empty and no
	            			// context dialog is open.
	            			if (ss.type == SelectionType.GENERIC) {
		            			ReaderActivity ract = ReaderContext.getReaderActivity();
		            			if (ract != null && ract.isTranslationPinned()) {
			    		    		String text = ss.getText();
			    		    		if (text != null && text.length() > 0 && !ReaderContext.ctx_dlg) {
			    		    			ract.showTranslation(text);
			    		    		}
		            			}
	            			}
	            			// If this selection is the one the context dialog is showing, the
	            			// owning reader is asked to refresh its dialogs.
	            			if (ReaderContext.ctx_dlg_ssel == ss) {
	            				ScrManager smgr = findScrManager(ss.smgr_id);
	            				if (smgr != null)
	            					smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
	            			}
	            			ReaderContext.notifyPageChange();
            			}
            			break;
            		}
            		case MSG_ALL_VIS_DRAWN : {
            			ScrManager smgr = (ScrManager)msg.obj;
            			if (smgr != null)
	            			smgr.onAllVisDrawn();
    		    		break;
            		}
            		case MSG_NOTIFY_ERROR : {
            	        // arg1 and arg2 carry the raw level and source ints, and obj carries the
            	        // message text, as packed by notifyError.
            	        ReaderContext.notifyError(ErrLevel.valueOf(msg.arg1), ErrSource.valueOf(msg.arg2), (String)msg.obj);
            	        break;
            		}
            		case MSG_SRCH_UPDATE : {
            			ScrSearch srch = (ScrSearch)msg.obj;
            			// srch is not null-checked because notifyObjectChange only posts a search
            			// object it has already matched by pointer.
            			srch.update();
            			ReaderActivity ract = ReaderContext.getReaderActivity();
            			if (ract != null) {
            				// After a 50 ms delay, a finished search tells the activity it is
            				// complete; otherwise the activity is sent another progress update.
            				if (srch.isFinished())
            					ract.handler.resendMessageDelayed(ReaderActivity.MSG_SEARCH_COMPLETE, null, 50L);
            				else
            					ract.handler.resendMessageDelayed(ReaderActivity.MSG_SEARCH_UPDATE, null, 50L);
            			}
            			break;
            		}
            	}
            }
        };

        // Resource directories are passed in priority order: the user directory (only if it
        // exists), then the external one, then the bundled one.
        ArrayList<String> resList = new ArrayList<String>();
        String dir = GlobalUtils.getUserResourcesDir();
        if (dir != null)
        	resList.add(dir);
        resList.add(GlobalUtils.getExternalResourcesDir());
        resList.add(GlobalUtils.getResourcesDir());
        String[] resDirs = resList.toArray(new String[resList.size()]);
        // rlib_ptr still holds its default of zero here, and the native init result replaces it.
        rlib_ptr = initReaderLib0(rlib_ptr, GlobalUtils.getProfileDir(), resDirs);
    }

    /**
     * Keeps the display parameters for getDisplayFormat and isDisplayOpenGL, then passes them to
     * the native screen setup.
     */
    public void initScreens(int displayId, int dpi, int tile_size, int color_depth, boolean is_opengl)
    {
        Log.i(TAG, "JniWrapper init screens, display id: " + displayId +
              "; dpi: " + dpi + "; color depth: " + color_depth + "; opengl: " + is_opengl);
        this.color_depth = color_depth;
        this.is_opengl = is_opengl;
        this.tile_size = tile_size;
    	initScreens0(rlib_ptr, displayId, dpi, tile_size, color_depth, is_opengl);
    }
    public int getDisplayFormat() { return color_depth; }
    public boolean isDisplayOpenGL() { return is_opengl; }

    /**
     * Returns a shared cached array that a later call may overwrite, and reallocates it only when
     * the count changes. For example, going from 3 views to 2 allocates a new array of length 2.
     */
    public synchronized ScrView[] getAllScrViews() {
    	if (allScrViewArr.length != allScrViewList.size())
    		allScrViewArr = new ScrView[allScrViewList.size()];
    	allScrViewList.toArray(allScrViewArr);
		return allScrViewArr;
    }

    /**
     * Opens a native screen manager from the display params. The role is passed as two flags,
     * primary and crop-editor. A native result of 0 returns null and leaves sview unregistered.
     */
    synchronized ScrManager provideScrMgr(ScrView sview, int displayId, DisplayParams dp) {
    	int smgr_ptr = openScrManager0(rlib_ptr, displayId, dp.displayMode.ordinal(), dp.displayScale.ordinal(),
    								   dp.scalePage, dp.font_size, dp.screen_width, dp.screen_height, dp.column_width,
                                       dp.init_location, dp.displayRole == DisplayRole.PRIMARY,
                                       dp.displayRole == DisplayRole.CROP_EDITOR);
		ScrManager sm = (smgr_ptr == 0) ? null : new ScrManager(smgr_ptr, this, dp.displayRole, sview);
         if (sm != null) {
        	 // primary views are kept ahead of all other views
        	 if (sm.drole == DisplayRole.PRIMARY) {
	        	 int ins;
	        	 // Finds the first non-primary view so that a new primary view goes after the
	        	 // existing primaries. For example, [P, P, S] plus P gives index 2 and [P, P, P,
	        	 // S].
	        	 for (ins = 0; ins < allScrViewList.size(); ins++) {
        	 		DisplayRole drole = allScrViewList.get(ins).smgr.drole;
        	 		if (drole != DisplayRole.PRIMARY)
        	 			break;
        	 	}
	        	 allScrViewList.add(ins, sview);
        	 }
	         else
	        	 allScrViewList.add(sview);
        }
        return sm;
    }

    /**
     * Linear search by view id; returns null when no registered view matches.
     */
    public synchronized ScrView findScrView(int view_id) {
    	for (int i = 0; i < allScrViewList.size(); i++) {
    		ScrView view = allScrViewList.get(i);
    		if (view.view_id == view_id)
    			return view;
    	}
    	return null;
    }

    /**
     * Maps a native manager pointer back to its Java ScrManager by linear search; returns null if
     * none matches.
     */
    public synchronized ScrManager findScrManager(int smgr_ptr) {
    	for (int i = 0; i < allScrViewList.size(); i++) {
    		ScrView sv = allScrViewList.get(i);
    		if (sv.smgr.getObjPtr() == smgr_ptr)
    			return sv.smgr;
        }
        return null;
    }

    /**
     * Repeats until the list is empty. A null last entry is dropped through clearScrManagers;
     * otherwise the last view's manager is released. The native reset runs only after the list is
     * cleared.
     */
    public synchronized void resetScreen() {
        while (!allScrViewList.isEmpty()) {
            ScrView sv = allScrViewList.get(allScrViewList.size() - 1);
            if (sv == null)
                clearScrManagers();
            else
                sv.smgr.release();
        }
        allScrViewList.clear();
        reset0(rlib_ptr);
    }

    /**
     * Precondition: the manager is non-null and already exiting, otherwise
     * IllegalArgumentException. Only the last matching view is removed. A TTS bound to that
     * manager is unbound, and the reader is sent MSG_SMGR_REMOVED.
     */
    synchronized void removeScrManager(ScrManager smgr) {
    	if (smgr == null || !smgr.isExitingNow())
    		throw new IllegalArgumentException();
    	for (int i = allScrViewList.size() - 1; i >= 0; i--) {
    		ScrView sv = allScrViewList.get(i);
    		if (sv != null && sv.smgr == smgr) {
	            allScrViewList.remove(i);
	        	if (the_tts != null && the_tts.getScrManagerId() == smgr.getObjPtr())
	                the_tts.setScrManager(null);
	            if (smgr.reader != null && smgr.reader.getMessageHandler() != null)
	                smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_SMGR_REMOVED);
        		break;
    		}
    	}
    }

    synchronized void clearScrManagers() {
    	// Iterates backward so that removing an entry does not shift the indices still to be
    	// visited. Null entries are removed, exiting managers are released, and others are kept.
    	for (int i = allScrViewList.size() - 1; i >= 0; i--) {
    		ScrView sv = allScrViewList.get(i);
    		if (sv == null)
    			allScrViewList.remove(i);
            else if (sv.smgr.isExitingNow())
            	sv.smgr.release();
    	}
    	// The TTS is detached from its manager whether or not any manager was released.
    	if (the_tts != null)
            the_tts.setScrManager(null);
    }

    /**
     * The task indexes DisplayTask.VALUES, so an out-of-range value throws. The busy level is
     * written only when it changes, and dropping to 0 also resets progress; ReaderContext is
     * notified every time, even if nothing changed.
     */
    private void setBusyStatusCallback(int task, int status) {
    	DisplayTask dt = DisplayTask.VALUES[task];
        if (dt.busy_level != status) {
            dt.busy_level = status;
            if (status == 0)
            	dt.progress = 0;
        }
        ReaderContext.busyStatusChanged();
    }

    private void addScrImageCallback(int smgr_ptr, int simg_ptr) {
    	// Like the other add callbacks, drops the notification with a warning when the manager is
    	// unknown or already exiting.
    	ScrManager smgr = findScrManager(smgr_ptr);
    	if (smgr == null || smgr.isExitingNow()) {
            Log.w(TAG, "addScrImageCallback with no screen manager");
            return;
        }
        ScrImage simg = new ScrImage(simg_ptr, smgr);
        smgr.addScrImage(simg);
    	ReaderContext.notifyPageChange();
    }

    private void addSelectionCallback(int smgr_ptr, int ssel_ptr) {
    	ScrManager smgr = findScrManager(smgr_ptr);
    	if (smgr == null || smgr.isExitingNow()) {
            Log.w(TAG, "addSelectionCallback with no screen manager");
            return;
        }
    	ScrSelection ssel = new ScrSelection(ssel_ptr, smgr);
        smgr.addSelection(ssel);
        // A bookmark selection arriving in reader mode for the context dialog's manager becomes
        // the current selection if its index matches a bookmark being edited. The loop does not
        // break, so duplicate indices call setSelection again.
        if (ssel.type == SelectionType.BOOKMARK && ReaderContext.getMode() == ReaderMode.READER &&
        	ReaderContext.ctx_dlg_smgr_id == smgr_ptr)
        {
        	BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
        	if (bei != null) {
	        	for (BookmarkItem bm : bei.bookmarks) {
	        		if (bm.index == ssel.getIndex())
	        			ReaderContext.setSelection(ssel);
	        	}
	        }
        }
    	ReaderContext.notifyPageChange();
    }

    private void addScrLinksCallback(int smgr_ptr, int section, int screen) {
    	ScrManager smgr = findScrManager(smgr_ptr);
    	if (smgr != null && !smgr.isExitingNow())
    		smgr.addScrLinks(section, screen);
    	else
            Log.w(TAG, "addScrLinkCallback with no screen manager");
    }

    private void requestScrPosCallback(int smgr_ptr, int req_id,
                                       float page, int sect, int scrn, int x, int y)
    {
    	ScrManager smgr = findScrManager(smgr_ptr);
    	if (smgr == null || smgr.isExitingNow()) {
            Log.w(TAG, "requestScrPosCallback with no screen manager");
            return;
        }
        ScrPos spos = new ScrPos(smgr, req_id, page, sect, scrn, x, y);
        // Records the first reported position as a 1-based page number, but only while no progress
        // page is set (value 0 or less).
        if (ReaderContext.request_progress_pageno <= 0)
            ReaderContext.request_progress_pageno = spos.getPageNo() + 1;
        // Only positions whose r_id is negative are forwarded to the reader.
        if (spos.r_id < 0)
            smgr.reader.onRequestScrPos(spos);
    }

    private boolean processScrTTSCommand(int tts_ptr, int cmd_id, String text) {
        boolean result = false;
        // Commands are accepted only for the currently open TTS object, matched by native pointer;
        // otherwise the result is false.
        if (the_tts != null && the_tts.getObjPtr() == tts_ptr)
            result = the_tts.processCommans(cmd_id, text);
        else
            Log.w(TAG, "processScrTTSCommand with no or wrong ScrTTS");
        return result;
    }

    private boolean processScrTTSText(int tts_ptr, String text, int selection_id) {
        boolean result = false;
        // Same pointer match as processScrTTSCommand; text for a stale or missing TTS is logged
        // and rejected with false.
        if (the_tts != null && the_tts.getObjPtr() == tts_ptr)
            result = the_tts.processText(text, selection_id);
        else
            Log.w(TAG, "processScrTTSText with no or wrong ScrTTS");
        return result;
    }

    /**
     * Makes process0 run later on the handler thread instead of on the caller's thread.
     */
    private void processMsgCallback() {
        handler.sendEmptyMessage(MSG_PROCESS);
    }

    private void notifyStateChange(int sc_ordinal, int native_ptr) {
        // The ordinal indexes StateChange.VALUES directly. State updates are made under this
        // object's lock, and listeners are notified after the lock is released.
        StateChange sc = StateChange.VALUES[sc_ordinal];
        synchronized (this) {
        	switch (sc) {
            // Library start, stop and document close all clear the pending timing, close the TTS
            // and mark the document closed before the change is forwarded.
            case SC_EXT_LIB_START :
            case SC_EXT_LIB_STOP :
            case SC_DOCUMENT_CLOSED :
            	loading_start_time = 0;
                closeTTS();
                if (the_doc != null)
                	the_doc.setOpen(false);
                break;
            case SC_DOCUMENT_LOADED :
                if (the_doc != null) {
                	the_doc.setOpen(true);
                    // The loading time is reported once, labelled with the doc.format property.
                    // For example, opening at 1000 ms and loading at 3500 ms reports 2500 ms.
                    if (loading_start_time != 0) {
                        long loading_time = System.currentTimeMillis() - loading_start_time;
                        String label = getPropertyValue("doc.format");
                        GA_TrackerCommands.applicationTiming(GA_TrackerName.AdobeOpenBook, label, loading_time);
                        loading_start_time = 0;
                    }
                }
            	break;
        	case SC_READER_LIB_STOP :
            	loading_start_time = 0;
                closeTTS();
                if (the_doc != null)
                	the_doc.setOpen(false);
                break;
            case SC_TOC_CHANGED :
                // Coalesces bursts of changes: any pending update is dropped and a new one is
                // posted after 50 ms. The early return means listeners are notified later, from
                // the handler.
                handler.removeMessages(MSG_TOC_UPDATE);
                handler.sendEmptyMessageDelayed(MSG_TOC_UPDATE, 50);
                return;
            case SC_SCTRL_ALL_VIS_DRAWN :
                ScrManager smgr = findScrManager(native_ptr);
                if (smgr == null || smgr.isExitingNow()) {
                    Log.w(TAG, "notifyStateChange for SC_SCTRL_ALL_VIS_DRAWN with no screen manager");
                    return;
                }
                // Handled only on the handler thread and, because of the return, never forwarded
                // to the listeners from here.
                handler.sendMessage(handler.obtainMessage(MSG_ALL_VIS_DRAWN, smgr));
                return;
            default :
                break;
        	}
        }
        if (testsListener != null) {
            testsListener.notifyStateChange(sc);
        }
        ReaderContext.notifyStateChange(sc);
    }

    /**
     * The type ordinal indexes NativeObjectType.VALUES; the parent pointer identifies the owning
     * screen manager. Unknown types are ignored.
     */
    private void notifyObjectChange(int native_type, int native_ptr, int native_parent) {
        ScrManager smgr;
    	NativeObjectType tp = NativeObjectType.VALUES[native_type];
        switch (tp) {
	    case UI_OBJ_SELECTION:
	        smgr = findScrManager(native_parent);
	        if (smgr == null || smgr.isExitingNow()) {
	            Log.w(TAG, "notifyObjectChange for UI_OBJ_SELECTION with no screen manager");
	            return;
	        }
	        ScrSelection ss = smgr.getSelectionById(native_ptr);
	        // Each selection change posts its own update message with no coalescing; the selection
	        // may be null, and the handler checks for it.
	        handler.sendMessage(handler.obtainMessage(MSG_SEL_UPDATE, ss));
	        break;
	    case UI_OBJ_SEARCH:
	        smgr = findScrManager(native_parent);
	        if (smgr == null || smgr.isExitingNow()) {
	            Log.w(TAG, "notifyObjectChange for UI_OBJ_SEARCH with no screen manager");
	            return;
	        }
	        ScrSearch ss2 = smgr.getScrSearch();
	        if (ss2 == null || ss2.getObjPtr() != native_ptr) {
	            Log.w(TAG, "notifyObjectChange for UI_OBJ_SEARCH with wrong search object");
	            return;
	        }
	        // Drops only the pending updates for this same search object, then reposts one after
	        // 35 ms, so rapid progress collapses into a single refresh.
	        handler.removeMessages(MSG_SRCH_UPDATE, ss2);
	        handler.sendMessageDelayed(handler.obtainMessage(MSG_SRCH_UPDATE, ss2), 35);
	        break;
	    default:
	    	break;
        }
    }

    /**
     * Logs the error and reports it to the test listener at once, on the calling thread.
     * ReaderContext hears about it later, through the handler.
     */
    private void notifyError(int level, int source, String message) {
        ErrLevel lvl = ErrLevel.valueOf(level);
        ErrSource src = ErrSource.valueOf(source);
    	Log.w(TAG, "notifyError: lvl " + lvl + " src " + src + " msg: " + message);
        if (testsListener != null)
            testsListener.notifyError(lvl, src, message);
        // These DRM errors, matched by message prefix, only raise
        // ReaderContext.drmActivationRequested; the error is still posted to the handler like any
        // other.
        if (lvl == ErrLevel.ERROR && src == ErrSource.ADOBE_RMSDK && message != null &&
        	message.startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED"))
        {
        	ReaderContext.drmActivationRequested = true;
        }
        if (lvl == ErrLevel.ERROR && src == ErrSource.PBDRM && message != null &&
           (message.startsWith("E_LCP_KEY_NOT_FOUND") || message.startsWith("E_LCP_USER_LOGIN_NEEDED")))
        {
            ReaderContext.drmActivationRequested = true;
        }
        Message hmsg = handler.obtainMessage(MSG_NOTIFY_ERROR, level, source, message);
        handler.sendMessage(hmsg);
    }

    public String[] lastBooks() { return lastBooks0(rlib_ptr); }

    /**
     * If a document object exists and its native side is alive, this returns true without opening
     * path, even when path differs. A stale object is released first. A native result of 0 means
     * failure; success starts the load timer.
     */
    public synchronized boolean openDocument(String path) {
    	if (the_doc != null) {
            if (the_doc.isNativeAlive())
                return true;
    		the_doc.release();
    		the_doc = null;
    	}
    	int doc_ptr = openDocument0(rlib_ptr, path, GlobalUtils.getDbSocketFilePath());
    	boolean result = doc_ptr != 0;
    	if (result) {
    		the_doc = new Document(doc_ptr);
            loading_start_time = System.currentTimeMillis();
        }
    	return result;
    }

    /**
     * The TTS is closed and bookmarks are cleared before the native close. The Java Document is
     * then released whatever the native result is, and that result is returned.
     */
    public synchronized boolean closeDocument() {
    	closeTTS();
        if (the_doc != null)
        	the_doc.clearBookmarks();
    	boolean res = closeDocument0(rlib_ptr);
    	if (the_doc != null) {
        	the_doc.release();
            the_doc = null;
        }
    	return res;
    }

    /**
     * Replaces any existing TTS. smgr must be non-null. If the native open returns 0, the_tts
     * stays null and the result is false.
     */
    public boolean openTTS(ScrManager smgr) {
        if (the_tts != null) {
        	the_tts.release();
            the_tts = null;
        }
        int tts_ptr = openTTS0(rlib_ptr, smgr.getObjPtr());
        boolean result = tts_ptr != 0;
    	if (result)
            the_tts = new ScrTTS(tts_ptr, this, smgr);
    	return result;
    }

    public void closeTTS() {
        if (the_tts != null) {
        	the_tts.release();
            the_tts = null;
        }
    }

    /**
     * Closes any open document first, then the native library. Zeroing the handle means later
     * native calls receive 0.
     */
    public void closeReaderLib() {
        if (the_doc != null)
            closeDocument();
        closeReaderLib0(rlib_ptr);
        rlib_ptr = 0;
    }

    public boolean updateBookOpenTime() {
        return updateBookOpenTime0(rlib_ptr);
    }
    public void forceFontForLang(String font, String lang) {
        forceFontForLang0(rlib_ptr, font, lang);
    }

    /**
     * A null manager is passed to the native side as pointer 0.
     */
    public void restyle(ScrManager smgr) { restyle0(rlib_ptr, (smgr != null) ? smgr.getObjPtr() : 0); }
    public void reformat(ScrManager smgr) { reformat0(rlib_ptr, (smgr != null) ? smgr.getObjPtr() : 0);}
    public void refresh(ScrManager smgr) { refresh0(rlib_ptr, (smgr != null) ? smgr.getObjPtr() : 0); }

    public int pollBusyProgress() { return pollBusyProgress0(rlib_ptr); }

	public boolean setOpaque(Canvas canvas, boolean opaque) {
		return true;
	}

	public boolean setOpaque(Bitmap bitmap, boolean opaque) {
		return true;
	}

    @Override public IPropertyInfo getAppsPropertyInfo(String name) { return getProperty(name); }
    @Override public String getAppsPropertyValue(String name) { return getPropertyValue(name); }
    @Override public String describeAppsProperty(String name) { return describeProperty(name); }
    /**
     * A null value resets the property to its default; any other value is stored as toString
     * without saving. The result is true in both cases.
     */
    @Override public boolean setAppsPropertyValue(String name, Object value) {
        if (value == null)
            resetPropertyValue(name);
        else
            setPropertyValue(name, value.toString(), false);
        return true;
    }

    /**
     * Never returns null; a null native result gives an empty list.
     */
    public List<String> listSubProperties(String qname, boolean all) {
    	String[] props = listSubProperties0(rlib_ptr, qname, all);
    	ArrayList<String> lst = new ArrayList<String>();
    	if (props != null)
    		lst.addAll(Arrays.asList(props));
    	return lst;
    }

    public void setPropertyValue(String qname, String value, boolean save) {
        setPropertyValue0(rlib_ptr, qname, value);
        if (save) {
            // Saving picks the settings role from the name's prefix; for example "doc.format"
            // saves SET_DOC. A name with any other prefix is set but nothing is saved.
            if (qname.startsWith("app"))
                saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
            else if (qname.startsWith("prf"))
                saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
            else if (qname.startsWith("lib"))
                saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
            else if (qname.startsWith("doc"))
                saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
        }
    }

    public void resetPropertyValue(String qname) { resetPropertyValue0(rlib_ptr, qname); }

    /**
     * Type flags of 0 mean the property does not exist, so the result is null.
     */
    public ReaderProperty getProperty(String qname) {
    	int flags = getPropertyType0(rlib_ptr, qname);
        return flags == 0 ? null : new ReaderProperty(qname, flags);
    }

    public String getPropertyValue(String qname) { return getPropertyValue0(rlib_ptr, qname); }
    /**
     * Returns dflt for a null, empty or unparseable value. For example, "1.5" gives 1.5, and "abc"
     * gives dflt.
     */
    public float getPropertyFloat(String qname, float dflt) {
        String str = getPropertyValue0(rlib_ptr, qname);
        if (str != null && str.length() != 0) try { dflt = Float.parseFloat(str); } catch (Exception e) { }
        return dflt;
    }
    public int getPropertyInt(String qname, int dflt) {
        String str = getPropertyValue0(rlib_ptr, qname);
        if (str != null && str.length() != 0) try { dflt = Integer.parseInt(str); } catch (Exception e) { }
        return dflt;
    }
    /**
     * Boolean.parseBoolean never throws, so any non-empty text other than a case-insensitive
     * "true" gives false rather than dflt. For example, "yes" gives false.
     */
    public boolean getPropertyBool(String qname, boolean dflt) {
        String str = getPropertyValue0(rlib_ptr, qname);
        if (str != null && str.length() != 0) try { dflt = Boolean.parseBoolean(str); } catch (Exception e) {}
        return dflt;
    }

    /**
     * Names whose type flags are 0 are skipped, so the list can be shorter than the native name
     * list.
     */
    public List<ReaderProperty> getSubProperties(String qname, boolean all) {
    	ArrayList<ReaderProperty> plst = new ArrayList<ReaderProperty>();
    	String[] props = listSubProperties0(rlib_ptr, qname, all);
    	if (props != null) {
    		plst.ensureCapacity(props.length);
    		for (String nm : props) {
    			ReaderProperty p = getProperty(nm);
    			if (p != null)
    				plst.add(p);
    		}
    	}
    	return plst;
    }

    public String describeProperty(String qname) { return describeProperty0(rlib_ptr, qname); }

    public void saveSettings(String prefix) {
    	// Comparing against the literals tolerates a null prefix. "all" saves the roles in the
    	// order app, prf, lib, doc; an unknown prefix saves nothing.
    	if ("all".equals(prefix)) {
    		saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
    		saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
    		saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
    		saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
    	}
    	else if ("app".equals(prefix))
    		saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
    	else if ("prf".equals(prefix))
    		saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
    	else if ("lib".equals(prefix))
    		saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
    	else if ("doc".equals(prefix))
    		saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
    }

    /**
     * Each native method takes the library handle first. The int-returning open methods return 0
     * on failure.
     */
    private native int initReaderLib0(int lib_ptr, String profile_dir, String[] res_dirs);
    private native void closeReaderLib0(int lib_ptr);
    private native String[] lastBooks0(int lib_ptr);

    private native int openDocument0(int lib_ptr, String path, String db_socket_path);
    private native boolean closeDocument0(int lib_ptr);
    private native boolean updateBookOpenTime0(int lib_ptr);

    private native int openTTS0(int lib_ptr, int smgr_ptr);

    private native void initScreens0(int lib_ptr, int disp_id, int dpi, int tile_size, int color_depth, boolean is_opengl);
    /**
     * Returns the native screen manager pointer; provideScrMgr treats 0 as failure.
     */
    private native int openScrManager0(int lib_ptr, int display_id, int display_mode, int display_scale,
                                       float scale_page, float font_size,
                                       int width, int height, int column_width, String init_location,
                                       boolean is_primary, boolean is_crop_editor);

    private native void forceFontForLang0(int lib_ptr, String font, String lang);
    private native void restyle0(int lib_ptr, int smgr_ptr);
    private native void reset0(int lib_ptr);
    private native void reformat0(int lib_ptr, int smgr_ptr);
    private native void refresh0(int lib_ptr, int smgr_ptr);

    private native void process0(int lib_ptr);
    private native int pollBusyProgress0(int lib_ptr);
    private native void setPropertyValue0(int lib_ptr, String name, String value);
    private native int getPropertyType0(int lib_ptr, String name);
    private native void resetPropertyValue0(int lib_ptr, String name);
    private native String getPropertyValue0(int lib_ptr, String name);
    private native String[] listSubProperties0(int lib_ptr, String prefix, boolean all);
    private native String describeProperty0(int lib_ptr, String name);
    private native void saveSettings0(int lib_ptr, int role);
}
