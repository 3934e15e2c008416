/*
 * Holds the books of one start-page list, picked by its position, and pages more of them from the
 * server. Its first items come from the loaded start page, both at construction and whenever
 * onStateChanged reports a new start-page state. loadNextPack then starts a LoadBooksTask that
 * fetches the next pack, sorted by date, from that list's path and appends it. Listeners get a
 * clone of the ModelState after each change, and updateItem merges a refreshed item into the held
 * list.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.BookList;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.ItemsList;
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

public class StartPageBooksModel implements StartPageState.StartPageStateListener {
    public static interface StartPageBooksListener {
        void onModelStateChanged(ModelState state);
    }

    private static final String BOOKS_CATEGORY_PATH = "/books";

    private LoadBooksTask loadBooksTask;

    private ExecutorService executor = ModelsFactory.getExecutor();
    private Set<StartPageBooksListener> listeners = new HashSet<StartPageBooksListener>();
    private ModelState modelState = new ModelState();
    /**
     * Index into the start page's book lists; both the initial items and the paging path are read
     * through it.
     */
    private final int position;

    StartPageBooksModel(int position) {
        this.position = position;
        // Fills at once if the start page is already loaded; otherwise the list stays empty until
        // onStateChanged delivers it.
        getItemsFromStartPage(ModelsFactory.getStartPageModel().getState());
    }

    public void loadNextPack() {
        // Paging needs the list path from the start page, so nothing loads before one exists.
        if (ModelsFactory.getStartPageModel().getState().getStartPage() != null) {
            if (modelState.state != ModelState.State.LOADING && !modelState.isListFull()) {
                loadBooksTask = new LoadBooksTask();
                loadBooksTask.executeOnExecutor(executor);
            }
        }
    }

    public ModelState getModelState() {
        return modelState.clone();
    }

    public boolean addStartPageBooksListener(StartPageBooksListener listener) {
        return listeners.add(listener);
    }

    public boolean removeStartPageBooksListener(StartPageBooksListener listener) {
        return listeners.remove(listener);
    }

    public void updateItem(ItemShort newItem) {
        if (newItem != null) {
            for (int i = 0; i < modelState.items.size(); i++) {
                // Stops at the first item whose merge reports a match and notifies once; nothing
                // is sent when no item merges or newItem is null.
                if (modelState.items.get(i).merge(newItem)) {
                    notifyListeners(modelState.clone());
                    return;
                }
            }
        }
    }

    @Override
    public void onStateChanged(StartPageState startPageState) {
        // Listeners first see the cleared state, then, if the new start page is loaded, the
        // refilled one.
        reset();
        if (getItemsFromStartPage(startPageState)) {
            notifyListeners(modelState.clone());
        }
    }

    private boolean getItemsFromStartPage(StartPageState state) {
        boolean wasFilled = false;
        if (state.getState() == StartPageState.LOADED && state.getStartPage() != null) {
            List<ItemShort> shortItems = new ArrayList<ItemShort>();
            // Assumes position is a valid index into the start page's lists.
            ItemsList itemsList = state.getStartPage().getStartPagesBookList().get(position).getItemsList();
            List<ItemShort> startPageItems = itemsList.getItems();
            modelState.items.addAll(startPageItems);
            // Unlike the totals of later packs, this one is not capped at 2000.
            modelState.totalCount = itemsList.getTotalCount();
            ((ArrayList<ItemShort>) modelState.items).trimToSize();
            wasFilled = true;
        }

        return wasFilled;
    }

    private void reset() {
        // Only a task still loading is cancelled and dropped before the state is cleared.
        if (loadBooksTask != null && modelState.state == ModelState.State.LOADING) {
            loadBooksTask.cancel(true);
            loadBooksTask = null;
        }
        modelState.clear();
        notifyListeners(modelState.clone());
    }

    private void notifyListeners(ModelState state) {
        for (StartPageBooksListener listener : listeners) {
            listener.onModelStateChanged(state);
        }
    }

    private class LoadBooksTask extends AsyncTask<Void, Void, Void> {
        private Exception e;
        private ItemsList itemsList;
        private volatile int packSize, offset;
        private volatile CommunicationManager.SortOption sortOption;

        @Override
        protected void onPreExecute() {
            modelState.state = ModelState.State.LOADING;
            modelState.e = null;
            notifyListeners(modelState.clone());
            // These lists are always fetched in date order, unlike the price order used by search.
            sortOption = CommunicationManager.SortOption.DATE;
            offset = modelState.items.size();
            if (modelState.totalCount < 0) {
                packSize = 50;
            } else {
                // shorten last query
                int itemsleft = modelState.totalCount - offset;
                // Example: total 75 with 50 held asks for 25; an unknown total asks for 50.
                packSize = itemsleft > 50 ? 50
                        : itemsleft;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Context context = ApplicationContainer.getContext();
                int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);
                // The path is reread from the current start page at request time; if no start page
                // is present the resulting exception is kept in e.
                String path = ModelsFactory.getStartPageModel().getState().getStartPage().getStartPagesBookList()
                        .get(position).getItemListPath();
                itemsList = ManagersFactory.getCommunicationManager().getProductList(path,
                        packSize, offset, iconWidth, iconWidth);
            } catch (Exception e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            modelState.state = ModelState.State.LOADED;
            modelState.e = e;
            // When the request failed itemsList is null and the resulting exception is swallowed,
            // so only state and e change before listeners are notified.
            try {
                int totalCount = itemsList.getTotalCount();
                // the reported total is capped at 2000
                totalCount = totalCount <= 2000 ? totalCount : 2000;
                modelState.totalCount = totalCount;
                modelState.items.addAll(itemsList.getItems());
            } catch (Exception ignore) {
            }
            notifyListeners(modelState.clone());
        }

    }

    public static class ModelState implements Cloneable {
        private Exception e;
        private List<ItemShort> items = new ArrayList<ItemShort>();
        private int totalCount = -1;
        private State state = State.LOADED;

        public enum State {
            LOADING, LOADED
        }

        @Override
        public ModelState clone() {
            ModelState clone;
            try {
                clone = (ModelState) super.clone();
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

        public int getTotalCount() {
            return totalCount;
        }

        public boolean isListFull() {
            // Uses >= so a list holding more than its capped total still counts as full; an
            // unknown (-1) or zero total never does.
            return totalCount > 0 && items.size() >= totalCount;
        }

        /**
         * Returns to the initial values and releases the list's spare capacity.
         */
        private void clear() {
            e = null;
            items.clear();
            totalCount = -1;
            state = State.LOADED;
            ((ArrayList<ItemShort>) items).trimToSize();
        }

        @Override
        public String toString() {
            return "ModelState [e=" + e + ", items size =" + items.size() + ", totalCount=" + totalCount
                    + ", state=" + state + "]";
        }
    }
}
