/*
 * Runs a paged book search and keeps its results in one ModelState. loadNextPack either appends
 * the next pack of up to 50 items for the current query or, when the query or language changed,
 * resets the state and starts over. Each SearchTask marks the state LOADING, fetches a pack sorted
 * by price, appends it and notifies listeners with a clone. Login, currency and sort-direction
 * changes rerun the stored query. The search language is kept in preferences and, until one is
 * saved, taken from the content settings.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class SearchModel implements AccountModel.AccountStateListener, ContentSettingsModel.ContentSettingsListener {
    public static interface SearchModelListener {
        void onModelStateChanged(ModelState state);
    }
    
    public static final String LANG_KEY = "SearchModel.searchLanguage";
    
    private SearchTask searchTask;
    private String searchLanguage;
    
    private ExecutorService executor = ModelsFactory.getExecutor();
    private ModelState modelState = new ModelState();
    private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();
    private Set<SearchModelListener> listeners = new HashSet<SearchModelListener>();
    /**
     * True once a search language came from preferences or has been saved; while false, a
     * content-language change is adopted.
     */
    private boolean contentLanguageSet = false;
    
    SearchModel(){
        restoreLanguage();
    }
    
    public void loadNextPack(String query, String language){
        if(query == null){
            throw new NullPointerException();
        }
        
        // Only the first query is stored here; a different query later goes through reloadSearch,
        // whose reset clears it so the recursive call stores the new one.
        if(modelState.query == null){
            modelState.query = query;
        }
        
        // A language change wins over the query check: the language is saved and the given query
        // is searched afresh. Example: stored query "a", call with "b" and the same language, then
        // reloadSearch("b") resets and loadNextPack("b") stores "b" and starts a task.
        if(!language.equals(searchLanguage)){
            searchLanguage = language;
            saveLanguage();
            reloadSearch(query);
        }else if (query.equals(modelState.query)) {
            // Skipped while a pack is loading or once every reported item is held, so repeated
            // requests do not start parallel tasks.
            if (modelState.state != ModelState.State.LOADING && !modelState.isListFull()) {
                searchTask = new SearchTask();
                searchTask.executeOnExecutor(executor, query);
            }
        }else{
            reloadSearch(query);
        }
    }

    public void loadNextPack(String query) {
        loadNextPack(query, searchLanguage);
    }
    
    public String getSearchLanguage() {
        return searchLanguage;
    }
    
    public void setSearchLanguage(String searchLanguage) {
        if (!searchLanguage.equals(this.searchLanguage)) {
            this.searchLanguage = searchLanguage;
            saveLanguage();
            // With no stored query nothing is rerun; only the new language is saved.
            reloadSearch(modelState.query);
        }
    }
    
    public ModelState getState() {
        // Callers get a copy, so later appends do not change what they hold.
        return modelState.clone();
    }
    
    public void reset() {
    	// The task field is set whenever a task starts, and only a task sets LOADING, so it is
    	// non-null here.
    	if (modelState.state == ModelState.State.LOADING) {
    		searchTask.cancel(true);
    	}
        modelState.reset();
    }
    
    public boolean addListener(SearchModelListener listener){
        return listeners.add(listener);
    }
    
    public boolean removeListener(SearchModelListener listener){
        return listeners.remove(listener);
    }
    
    /**
     * Returns the index of the entry whose id equals the search language, or 0 when none matches
     * or the list is empty.
     */
    public int getCurrentLangPositionInContentLangList(List<Language> newContentLanguages){
        int langPosition = 0;
        for(int i = 0; i < newContentLanguages.size(); i++){
            if(newContentLanguages.get(i).getId().equals(searchLanguage)){
                langPosition = i;
                break;
            }
        }
        return langPosition;
    }
    
    @Override
    public void onLogStateChanged(boolean newState) {
        reloadSearch(modelState.query);
    }

    @Override
    public void onAccountInfoUpdated(AccountInfo accounInfo) {
    }

    @Override
    public void onAccountCurrencyChanged() {
        reloadSearch(modelState.query);
    }

    @Override
    public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
    	reloadSearch(modelState.query);
    }

    @Override
    public void onContentLanguageChanged(String contentLanguageIso639_3) {
        // The first content language that differs from the current one is adopted;
        // setSearchLanguage then saves it, which sets the flag, so later content-language changes
        // are ignored.
        if(!contentLanguageSet){
            setSearchLanguage(contentLanguageIso639_3);
        }        
    }
    
    @Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
	}

    private void reloadSearch(String query) {
        // A null query means no search has been made yet, so nothing is reset or loaded.
        if(query != null){
            reset();
            loadNextPack(query);
        }
    }
    
    private void notifyListeners(ModelState state){
        for(SearchModelListener listener : listeners){
            listener.onModelStateChanged(state);
        }     
    }
    
    private void saveLanguage(){
        contentLanguageSet = true;
        prefsManager.setSearchLanguage(searchLanguage);
    }

    private void restoreLanguage() {
        // A stored preference counts as a choice; otherwise the content language is used without
        // saving it, so it can still follow content-language changes.
        searchLanguage = prefsManager.getSearchLanguage();
        contentLanguageSet = searchLanguage != null;
        if (!contentLanguageSet) {
            searchLanguage = ModelsFactory.getContentSettingsModel().getContentLanguage();
        }

    }
    
    private class SearchTask extends AsyncTask<String, Void, Void>{
        private Exception e;
        private ItemsList items;
        private volatile int packSize, offset;
        private volatile CommunicationManager.SortDirection sortDirection;
        private String searchLanguage;
        
        @Override
        protected void onPreExecute() {
            // Captured before the request so a language change while loading does not alter the
            // running query.
            searchLanguage = SearchModel.this.searchLanguage;
            modelState.state = ModelState.State.LOADING;
            modelState.e = null;
            notifyListeners(modelState.clone());
            sortDirection = ModelsFactory.getContentSettingsModel().getSortDirection();
            offset = modelState.items.size();
            // Total unknown (-1) before the first pack: ask for 50. Afterwards ask only for what
            // remains, e.g. total 120 with 100 held asks for 20.
            if (modelState.totalCount < 0) {
                packSize = 50;
            } else {
                //shorten last query
                int itemsleft = modelState.totalCount - offset;
                if (itemsleft > 50) {
                    packSize = 50;                    
                } else{
                    packSize = itemsleft;
                }
            }
        }
        @Override
        protected Void doInBackground(String... params) {
            try { 
                Context context = ApplicationContainer.getContext();
                int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);
                items = ManagersFactory.getCommunicationManager().searchBooks(params[0], searchLanguage,
                        CommunicationManager.SortOption.PRICE,
                        sortDirection, packSize, offset, iconWidth, iconWidth);
            } catch (Exception e) {
                // The failure is kept and published through ModelState on completion instead of
                // being thrown.
                this.e = e;
                OSTLogger.e("can not execute query", e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            modelState.state = ModelState.State.LOADED;
            modelState.e = e;
            // On a failed request items is null, so the state only turns LOADED with the exception
            // set.
            if (items != null && items.getItems() != null) {
                int totalCount = items.getTotalCount();
                // the reported total is capped at 2000
                totalCount = totalCount <= 2000 ? totalCount : 2000;
                modelState.totalCount = totalCount;
                items.trimFilesToSize(1);
                items.trimFilesToSize(1);
                List<ItemShort> foundBooks =items.getItems();
                modelState.items.addAll(foundBooks);
            }
            notifyListeners(modelState.clone());
        }
        
    }
    
    public static class ModelState implements Cloneable{
    		private Exception e;
    		private List<ItemShort> items = new ArrayList<ItemShort>();
    		private int totalCount = -1;
    		private State state = State.LOADED;
    		private String query;
    		
    		public enum State {
    			LOADING, LOADED
    		}
    		
    		@Override
    		public ModelState clone() {
    			ModelState clone;
    			try {
    				clone = (ModelState) super.clone();
	                // The list is copied so appends to the model do not show in the clone; the
	                // ItemShort objects themselves are shared.
	                clone.items = new ArrayList<ItemShort>(items);
    			} catch (CloneNotSupportedException e) {
    				OSTLogger.e("Could not clone Modelstate", e);
    				clone = null;
    			}
    			return clone;
    		}
    		
    		public State getState() {
    			return state;
    		}
    		
    		public Exception getException() {
    			return e;
    		}
    		
    		public List<ItemShort> getItems() {
    			return items;
    		}
    		
    		public String getQuery() {
    			return query;
    		}
    		
    		public int getTotalCount() {
    			return totalCount;
    		}
    		
    		public boolean isListFull() {
    			// Needs a known positive total and an exact match of the item count; an unknown or
    			// zero total never reads as full.
    			return totalCount > 0 && items.size() == totalCount;
    		}
    		
    		private void reset() {
    			e = null;
    			items.clear();
    			totalCount = -1;
    			state = State.LOADED;
    			query = null;
    		}
    }

}
