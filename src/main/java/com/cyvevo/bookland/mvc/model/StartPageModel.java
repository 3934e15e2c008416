/*
 * Loads the start page, one load at a time, and shares its state with listeners. loadStartPage
 * starts a LoadStartPageTask unless one is already loading; the task marks the state LOADING and
 * notifies, then fetches the page with the first 50 items per list and square covers. Afterwards
 * it stores the page or the exception, marks the state LOADED and notifies again.
 * Content-language, login and currency changes cancel any running load and start a new one.
 * Listeners always receive copies of the state.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class StartPageModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener {
    private static final String LOG_TAG = "StartPageModel";
    
    private LoadStartPageTask currentLoadTask;
    
    private ExecutorService worker = ModelsFactory.getExecutor();
    private final StartPageState state = new StartPageState();
    /**
     * Copy-on-write lets a listener add or remove listeners while being notified without a
     * ConcurrentModificationException.
     */
    private List<StartPageState.StartPageStateListener> listeners = new CopyOnWriteArrayList<StartPageState.StartPageStateListener>();
    
    StartPageModel(){
    }

    public void addListener(StartPageState.StartPageStateListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(StartPageState.StartPageStateListener listener) {
        this.listeners.remove(listener);
    }
    
    /**
     * Returns whether a new load was started; false while one is already running.
     */
    public boolean loadStartPage() {
        if (state.state != StartPageState.LOADING) {
            OSTLogger.e("load start page");
            currentLoadTask = new LoadStartPageTask();
            currentLoadTask.executeOnExecutor(worker);
            return true;
        }
        return false;
    }
    
    public StartPageState getState() {
        return state.copy();
    }
    
    @Override
    public void onContentLanguageChanged(String newContentLanguage) {
        reloadStartPage();
    }

    @Override
    public void onSortDirectionChanged(CommunicationManager.SortDirection newSortDirection) {
    }
    
    @Override
    public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
    }

    @Override
    public void onLogStateChanged(boolean isLogged) {
        reloadStartPage();
    }

    @Override
    public void onAccountInfoUpdated(AccountInfo accounInfo) {
    }

    @Override
    public void onAccountCurrencyChanged() {
        OSTLogger.e(LOG_TAG, "Currency changed! Reload");
        reloadStartPage();
    }
    
    private void reloadStartPage(){
        if(state.state == StartPageState.LOADING){
            // Forcing NOT_LOADED lets the following loadStartPage pass its LOADING guard.
            currentLoadTask.cancel(true);
            state.state = StartPageState.NOT_LOADED;
        }
        loadStartPage();
    }
    
    
    private void notifyListeners(StartPageState state){
        for(StartPageState.StartPageStateListener listener : listeners){
            listener.onStateChanged(state);
        }
    }
    
    private class LoadStartPageTask extends AsyncTask<Void, Void, Void>{
        private Exception e;
        private StartPage startPage;
        
        @Override
        protected void onPreExecute() {
            state.exception = null;
            // Clearing the old page means listeners see no page while LOADING, so dependent models
            // do not refill from the previous page.
            state.startPage = null;
            state.state = StartPageState.LOADING;
            notifyListeners(state.copy());
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            OSTLogger.e("Do in bckg");
            try { 
                Context context = ApplicationContainer.getContext();
                int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);
                int iconHeight = iconWidth;
                startPage = ManagersFactory.getCommunicationManager().getStartPage(50, 0, iconWidth, iconHeight);
            } catch (Exception e) {
                OSTLogger.e(LOG_TAG, "could not retreive start page", e);
                this.e = e;
            }
            return null;
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	OSTLogger.e(LOG_TAG, "load start page task canceled");
        }
        
        @Override
        protected void onPostExecute(Void result) {
            state.state = StartPageState.LOADED;
            state.exception = e;
            // On failure startPage is null and the exception is set, so isLoadedSuccessfully is
            // false for this result.
            state.startPage = startPage;
            notifyListeners(state.copy());
            currentLoadTask = null;
        }
    }

}
