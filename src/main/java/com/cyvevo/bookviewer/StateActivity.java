/*
 * Hosts the reader frame and dialog manager, and runs short-lived interaction states (dragging,
 * scaling, page animation, TOC and menu drawers) as fragments added over the frame under fixed
 * tags. Most start methods look up the tag and add a new fragment only if none is found or the
 * found one is not marked as added. They then mark it added and run pending transactions at once,
 * so later calls find it by tag. Stop methods remove by tag through stopFragment. The context,
 * crop and screenshot entry points write shared ReaderContext fields instead of adding fragments.
 * The pinned and hidden translate-dialog flags survive recreation and are exposed as string
 * properties.
 */
package com.cyvevo.bookviewer;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.BaseDrawerState;
import com.cyvevo.bookviewer.dialog.DialogManager;
import com.cyvevo.bookviewer.dialog.DragAreaState;
import com.cyvevo.bookviewer.dialog.MenuDrawerState;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.dialog.ScalingState;
import com.cyvevo.bookviewer.dialog.StateFragment;
import com.cyvevo.bookviewer.dialog.TOCDrawerState;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSelection;

import java.util.HashMap;

import net.lanlelin.ui.theme.android.IAndroidUiActivity;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IActivityCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.PropertyType;

public class StateActivity extends SherlockFragmentActivity  implements  IAndroidUiActivity,  IPropertyProvider {
    private static final String TAG="STATE ACT";
    /**
     * The hidden flag only matters while pinned; it is saved and restored only when pinned is
     * true.
     */
    protected boolean pinned_translate_dialog;
    protected boolean hidden_translate_dialog;

    /**
     * Keyed by the interned property key; registering a second info with the same key replaces the
     * first.
     */
    private final HashMap<String,GuiPropertyInfo> guiPropsMap=new HashMap<String, GuiPropertyInfo>();
    /**
     * Holds only metadata; getValue reads the current value live from the reader activity on each
     * call.
     */
    protected static class GuiPropertyInfo implements IPropertyInfo {
	private final String key;
	private final PropertyType type;
	private final String descr;
	/**
	 * Defaults to a string type and the description "{}", the same text describeAppsProperty
	 * returns for an unknown key.
	 */
	public GuiPropertyInfo(String key) {
	    // Interning makes the stored key the same object as an equal string literal, which the ==
	    // checks in getAppsPropertyValue rely on.
	    this.key=key.intern();
	    this.type=PropertyType.Str;
	    descr="{}";
	}
	public GuiPropertyInfo(String key, PropertyType type, String descr) {
	    this.key=key.intern();
	    this.type= type;
	    this.descr= descr;
	}
	@Override public String getKey() { return key; }
    	@Override public IPropertyProvider getProvider() { return ReaderContext.getReaderActivity(); }
	@Override public PropertyType getType() { return type; }
	/**
	 * Returns an empty string when no reader activity is available.
	 */
	@Override public String getValue() { 
	    ReaderActivity ract= ReaderContext.getReaderActivity();
	    return ract==null ? "" : ract.getAppsPropertyValue(key); 
	}
	@Override public String getDescription() { return descr; }
    }

    protected final void registerGuiPropertyInfo(GuiPropertyInfo pi) { guiPropsMap.put(pi.getKey(), pi); }

    public ReaderFrame frame;
    public DialogManager dmgr;
    private IActivityCfg config;
    @Override public IActivityCfg getConfig() { return config; }
    @Override public IDialogManager getDlgMgr() {return dmgr;}
    @Override public FragmentActivity asActivity() { return this; }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
	// The config, dmgr and frame are created before super.onCreate, so they already exist while
	// that call recreates saved fragments.
	config= ReaderContext.getActivityCfg("book_reader_activity");	
	dmgr= new DialogManager(this);
	frame= new ReaderFrame(this);
	setContentView(frame);
	if(savedInstanceState!=null) {
	    // If the pinned flag was not saved, both flags keep their default false.
	    if(savedInstanceState.getBoolean("pinned-translate-dialog")) {
		pinned_translate_dialog= true;
		hidden_translate_dialog= savedInstanceState.getBoolean("hidden-translate-dialog");
	    }
	}
	super.onCreate(savedInstanceState);
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
	// Writes nothing when unpinned, which onCreate reads back as both flags false.
	if(pinned_translate_dialog) {
	    outState.putBoolean("pinned-translate-dialog", true);
	    outState.putBoolean("hidden-translate-dialog", hidden_translate_dialog);
	}
	super.onSaveInstanceState(outState);
    }

    @Override protected void onStart() {
	// The flag is updated before dmgr is notified, so isStoppingActivity already gives the new
	// value during that call.
	stopping_activity= false;
	dmgr.onActivityStart();
	super.onStart();
    }
    @Override protected void onStop() {
	stopping_activity= true;
	dmgr.onActivityStop();
	super.onStop();
    }
    private boolean stopping_activity;
    public boolean isStoppingActivity() { return stopping_activity; }

    public Fragment getFragment(String ui_id) { 
	return getSupportFragmentManager().findFragmentByTag(ui_id); 
    }
    public boolean isFragmentStarted(String ui_id) { 
	return getSupportFragmentManager().findFragmentByTag(ui_id)!=null; 
    }

    public void setTranslationPinned(boolean on) { pinned_translate_dialog= on; }
    public void setTranslationHidden(boolean on) { hidden_translate_dialog= on; }
    public boolean isTranslationPinned() { return pinned_translate_dialog; }
    public boolean isTranslationHidden() { return hidden_translate_dialog; }

    /**
     * Acts only in READER mode; otherwise nothing changes. With a null smgr the view id becomes 0
     * and the previously stored link and image are kept.
     */
    public void toContextDialog(int x, int y, String cmd, ScrManager smgr,
	    int dist_to_link, ScrSelection ssel) {
	if(ReaderContext.reader_mode==ReaderMode.READER) {
	    ReaderContext.ctx_dlg_smgr_id= smgr==null? 0 : smgr.reader.view_id;
	    ReaderContext.setSelection(ssel);
	    ReaderContext.ctx_dlg_x= x;
	    ReaderContext.ctx_dlg_y= y;
	    ReaderContext.ctx_dlg_cmd= cmd;
	    ReaderContext.ctx_dlg_link= smgr==null? ReaderContext.ctx_dlg_link : smgr.takeLinkAt(x, y, dist_to_link);
	    ReaderContext.ctx_dlg_image= smgr==null? ReaderContext.ctx_dlg_image : smgr.takeImageAt(x, y);
	    ReaderContext.ctx_dlg= true;
	}
    }

    /**
     * The selection is cleared only when entering CROP_EDITOR. Repeated calls in that mode only
     * update page, mode, crop rect and controls.
     */
    public void toCropEditor(ScrManager smgr, RectF book_crop_rect, String mode, int vpage) {
	if(ReaderContext.getMode()!=ReaderMode.CROP_EDITOR) {
	    ReaderContext.setSelection(null);
	    ReaderContext.reader_mode= ReaderMode.CROP_EDITOR;
	}
	ReaderContext.crop_dlg_pgno= vpage;
	ReaderContext.crop_dlg_mode= mode;
	ReaderContext.setCropRect(book_crop_rect);
	// Modes are compared by identity, so only these literal strings skip drag controls. Any other
	// mode builds controls from smgr, which must then be non-null.
	if(mode=="auto"  ||  mode=="reset" || mode=="none")  {
	    ReaderContext.drag_controls= null;
	}
	else {
	    // The same nine controls, in the same order, as toScreenshot builds.
	    ReaderContext.drag_controls= new ReaderContext.DragControls(smgr.smgr_id,
		    new ScrControl(smgr.smgr_id, 32),
		    new ScrControl(smgr.smgr_id, 2),
		    new ScrControl(smgr.smgr_id, 4),
		    new ScrControl(smgr.smgr_id, 8),
		    new ScrControl(smgr.smgr_id, 16),
		    new ScrControl(smgr.smgr_id, 6),
		    new ScrControl(smgr.smgr_id, 18),
		    new ScrControl(smgr.smgr_id, 12),
		    new ScrControl(smgr.smgr_id, 24));
	}
    }
    /**
     * Does nothing if ssel is null or the screenshot editor is already active, so a second call
     * keeps the first rectangle.
     */
    public void toScreenshot(ScrSelection ssel, int x, int y, int delta) {
	if(ssel!=null && ReaderContext.getMode()!=ReaderMode.SHOT_EDITOR) {
	    ReaderContext.reader_mode= ReaderMode.SHOT_EDITOR;
	    ReaderContext.ctx_dlg_smgr_id= ssel.smgr_id;
	    ReaderContext.setSelection(ssel);
	    // Square of side 2*delta centred on the touch point, e.g. x=100, y=50, delta=10 gives (90,
	    // 40, 110, 60).
	    ReaderContext.orig_shot_rect.set(x-delta, y-delta, x+delta, y+delta);
	    ReaderContext.scrn_ctrl_rect.set(ReaderContext.orig_shot_rect);
	    ReaderContext.drag_controls= new ReaderContext.DragControls(ssel.smgr_id,
		    new ScrControl(ssel.smgr_id, 32),
		    new ScrControl(ssel.smgr_id, 2),
		    new ScrControl(ssel.smgr_id, 4),
		    new ScrControl(ssel.smgr_id, 8),
		    new ScrControl(ssel.smgr_id, 16),
		    new ScrControl(ssel.smgr_id, 6),
		    new ScrControl(ssel.smgr_id, 18),
		    new ScrControl(ssel.smgr_id, 12),
		    new ScrControl(ssel.smgr_id, 24));
	    // The first control is anchored at the touch point and made current, so dragging starts
	    // from there.
	    ReaderContext.drag_controls.sctrls[0].anchor.set(x, y);
	    ReaderContext.setCurrControl(ReaderContext.drag_controls.sctrls[0], x, y, false);
	}
    }

    /**
     * Returns true only when a new fragment was added. Running pending transactions right after
     * the commit makes the fragment findable by tag, so an immediate second call returns false.
     */
    public synchronized boolean startDragCommand(boolean vertical, String cmd, int x, int y, float speed) {
	boolean result=false;
	String ui_id= "drag_area_fragment";
	DragAreaState fr= (DragAreaState) getFragment(ui_id);
	if(fr==null  ||  !fr.isUiAdded()) {
	    Log.i(TAG, "startDragCommand: %s", cmd);
	    fr= DragAreaState.makeInstance(vertical, cmd, x, y, speed);
	    getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
	    fr.setUiAdded(true);
	    execPendingTransactions(); 
	    result=true;
	}
	return result;
    }

    /**
     * Also requires a stable frame transition; otherwise nothing is added and false is returned.
     */
    public synchronized boolean startScalingCommand(float delta, float  min_delta, float max_delta) {
	boolean result=false;
	String ui_id= "scaling_state_fragment";
	ScalingState fr= (ScalingState) getFragment(ui_id);
	if((fr==null || !fr.isUiAdded()) && frame.hasStableTransion()) {
	    Log.i(TAG, "startScalingCommand: %.3f (%.3f : %.3f)", delta, min_delta, max_delta);
	    fr= ScalingState.makeInstance(delta, min_delta, max_delta);
	    getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
	    fr.setUiAdded(true);
	    execPendingTransactions();
	    result=true;
	}
	return result;
    }

    /**
     * A null start position returns false without looking up any fragment.
     */
    public synchronized boolean startInteractivePageAnimation(ScrPos from, int x0, int y0, boolean forward,
	    int stop_range) {
	boolean result=false;
	if(from!=null) {
	    String ui_id= "page_animation_fragment";
	    PageAnimationState fr= (PageAnimationState) getFragment(ui_id);
	    if((fr==null || !fr.isUiAdded()) && frame.hasStableTransion()) {
		Log.i(TAG, "startInteractivePageAnimation");
		fr= PageAnimationState.makeInteractiveInstance((ReaderActivity)this, from, x0,y0, forward, stop_range);
		getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
		fr.setUiAdded(true);
		execPendingTransactions();
		result=true;
	    }
	}
	return result;
    }
    /**
     * Without a stable transition it only requests a repaint and returns false, so the caller may
     * try again later.
     */
    public synchronized boolean startAutonomousPageAnimation(ScrPos from, boolean forward, int speed_class) {
	boolean result=false;
	if(from!=null) {
	    String ui_id= "page_animation_fragment";
	    PageAnimationState fr= (PageAnimationState) getFragment(ui_id);
	    if(fr==null  || !fr.isUiAdded()) {
		if(!frame.hasStableTransion()) {
		    frame.requestRepaint(true);
		}
		else {
		    Log.i(TAG, "startAutonomousPageAnimation");
		    fr= PageAnimationState.makeAutonomousInstance((ReaderActivity)this,
			    from, forward, speed_class);
		    // In cover display mode the animation starts directly and no fragment is registered
		    // under the tag, so later calls cannot detect it by tag.
		    if(ReaderContext.useCoverDisplay) {
			fr.startAnimation(this);
			result= true;
		    }
		    else {
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).
				commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result= true;
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Calls closeAllActionEnd on dmgr before building the drawer. The initial page is set through
     * a static setter after the instance is made.
     */
    public synchronized boolean startTOCAnimation(int start_page,
	    int x0, int y0, boolean rtl, boolean drag) {
	boolean result=false;
	String ui_id= "toc_drawer_fragment";
	TOCDrawerState  fr=  (TOCDrawerState) getFragment(ui_id);
	if((fr==null || !fr.isUiAdded()) && frame.hasStableTransion()) {
	    dmgr.closeAllActionEnd();
	    Log.i(TAG, "startTOCAnimation");
	    fr= TOCDrawerState.makeInstance(this, x0,y0, rtl, drag);
	    TOCDrawerState.setInitialPage(start_page);
	    getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
	    fr.setUiAdded(true);
	    execPendingTransactions();
	    result=true;
	}
	return result;
    }

    public synchronized boolean startMenuAnimation(int x0, int y0, boolean drag) {
	boolean result=false;
	String ui_id= "menu_drawer_fragment";
	MenuDrawerState  fr=  (MenuDrawerState) getFragment(ui_id);
	if((fr==null || !fr.isUiAdded()) && frame.hasStableTransion()) {
	    dmgr.closeAllActionEnd();
	    Log.i(TAG, "startMenuAnimation");
	    // The rtl argument is always false for the menu drawer.
	    fr= MenuDrawerState.makeInstance(this, x0, y0, false, drag);
	    getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
	    fr.setUiAdded(true);
	    execPendingTransactions();
	    result=true;
	}
	return result;
    }

    public boolean stopAllDrawers() {
	// The non-short-circuit | makes sure both drawers are removed, even when the first one was
	// found.
	return  stopFragment("menu_drawer_fragment", true)  |  stopFragment("toc_drawer_fragment", true);
    }
    public boolean stopDragCommand() {
	return stopFragment("drag_area_fragment", true);
    }
    public boolean stopScalingCommand() {
	return stopFragment("scaling_state_fragment", true);
    }
    public boolean stopPageAnimation() {
	return stopFragment("page_animation_fragment", true);
    }
    /**
     * Uses the fragment's configured name as its tag. It returns false for a null fragment or one
     * that is not added.
     */
    public boolean stopStateFragment(StateFragment fr) {
	return  fr==null || !fr.isAdded() ? false : stopFragment(fr.getConfig().name, true);
    }

    public boolean keepBookmarking() {
	// The || chain stops at the first dialog found, so only that one is told to keep its state.
	return  keepStateOnStop("edit_bookmark_dialog")  ||
	    keepStateOnStop("edit_bookmark_color_dialog")  ||
	    keepStateOnStop("edit_bookmark_icon_dialog")   ||
	    keepStateOnStop("edit_bookmark_note_dialog")   ||
	    keepStateOnStop("screenshot_dialog");
    }
    public boolean keepContextMenu() { 
	return  keepStateOnStop("context_dialog"); 
    }
    public boolean keepOnTextSelection() { return keepBookmarking() || keepContextMenu(); }

    public boolean stopBookmarkingFragments() { 
	// |= makes every removal run; the result is true if any dialog was removed. Pending
	// transactions are not run here.
	boolean b=false;
	b |= stopFragment("edit_bookmark_dialog", false);
	b |= stopFragment("edit_bookmark_color_dialog", false);
	b |= stopFragment("edit_bookmark_icon_dialog", false);
	b |= stopFragment("edit_bookmark_note_dialog", false); 
	return b;
    }
    /**
     * Only AndroidDialog fragments can keep their state; for any other fragment, or none, this
     * returns false.
     */
    public boolean keepStateOnStop(String ui_id) {
	boolean result=false;
	if(isFragmentStarted(ui_id)) {
	    Fragment f= getFragment(ui_id);
	    if(f instanceof AndroidDialog) {
		((AndroidDialog)f).keepStateOnStop();
		result=true;
	    }
	}
	return result;
    }
    private synchronized boolean stopFragment(String ui_id, boolean exec_pending) {
	boolean result=false;
	Fragment fr= getSupportFragmentManager().findFragmentByTag(ui_id);
	if(fr!=null) {
	    // pending transactions may only be executed on the main thread
	    if(exec_pending) exec_pending= Looper.myLooper()==Looper.getMainLooper();
	    Log.i(TAG, "stopFragment %s (exec pending=%b)", ui_id, exec_pending);
	    getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
	    if(exec_pending) execPendingTransactions();
	    // Closing either drawer also resets the shared drawer state in BaseDrawerState.
	    if("toc_drawer_fragment".equals(ui_id) || "menu_drawer_fragment".equals(ui_id))
		BaseDrawerState.setClosed();
	    result=true;
	}
	return result;
    }

    /**
     * Returns null for a key that was never registered.
     */
    @Override public IPropertyInfo getAppsPropertyInfo(String key) {
	GuiPropertyInfo pi=guiPropsMap.get(key);
	return pi==null? null : pi;
    }
    @Override public String describeAppsProperty(String key) {
	GuiPropertyInfo pi=guiPropsMap.get(key);
	return pi==null? "{}" : pi.getDescription();
    }
    @Override public String getAppsPropertyValue(String key) {
	// Keys are compared by identity, so only interned strings such as literals or GuiPropertyInfo
	// keys match. Any other key yields "".
	if(key=="bookviewer.pinned_translate_dialog")
	    return  Boolean.toString(pinned_translate_dialog);
	else if(key=="bookviewer.hidden_translate_dialog") 
	    return  Boolean.toString(hidden_translate_dialog);
	else return  "";
    }
    @Override public boolean setAppsPropertyValue(String key, Object value) {
	// No property can be set here; every call reports failure.
	return false;
    }
    
    /**
     * Guards against re-entry: if a fragment callback run by executePendingTransactions calls back
     * into this method, the nested call is skipped. The support FragmentManager rejects recursive
     * entry. The finally block clears the flag even if a transaction throws.
     */
    private boolean executing_pending_transactions;
    public final void execPendingTransactions() {
	if(!executing_pending_transactions) {
	    executing_pending_transactions=true;
	    try {
		getSupportFragmentManager().executePendingTransactions();
	    }
	    finally {
		executing_pending_transactions=false;
	    }
	}
    }
}
