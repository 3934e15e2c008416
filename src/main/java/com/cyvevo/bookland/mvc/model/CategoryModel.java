/*
 * Pages through the items of one category path on the shared executor and reports the growing list
 * to CategoryModelListener instances as ModelState snapshots. loadNextPack either fetches the next
 * pack for the current path or, for a new path, clears everything and starts again from offset
 * zero. Each LoadTask works out its offset and pack size from what is already loaded, fetches
 * items by price in the current sort direction, caps the total at 2000 and appends the results.
 * Changes to sort, language, login or currency cancel any running load and restart the current
 * path from its first pack.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CategoryModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener {

	public static final String LOG_TAG = CategoryModel.class.getSimpleName();

	private ExecutorService executor = ModelsFactory.getExecutor();
	private List<CategoryModelListener> listeners = new ArrayList<CategoryModelListener>();
	private ModelState modelState = new ModelState();

	private LoadTask loadTask = new LoadTask();

	CategoryModel() {
	}

	/**
	 * The null check throws before any state is touched. For the same path, another pack starts
	 * only when no load is running and the list is not yet full. A new path goes through
	 * reloadCategory, which clears the state and calls back here with the now-matching path.
	 */
	public void loadNextPack(String searchCondition) {
		if (searchCondition == null) {
			throw new NullPointerException();
		}

		if (searchCondition.equals(modelState.categoryPath)) {
			if (modelState.state != ModelState.State.LOADING && !modelState.isListFull()) {
				loadTask = new LoadTask();
				loadTask.executeOnExecutor(executor, searchCondition);
			}
		} else {
			modelState.categoryPath = searchCondition;
			reloadCategory();
		}
	}

	public void addListener(CategoryModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CategoryModelListener listener) {
		listeners.remove(listener);
	}

	public ModelState getModelState() {
		return modelState.clone();
	}

	@Override
	public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
		reloadCategory();
	}

	@Override
	public void onContentLanguageChanged(String iso639_3) {
		reloadCategory();
	}

	@Override
	public void onAccountCurrencyChanged() {
		reloadCategory();
	}

	@Override
	public void onLogStateChanged(boolean isLogged) {
		reloadCategory();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
		// none op
	}

	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
		// none op
	}
	
	private void reloadCategory() {
		// Nothing happens until loadNextPack has set a path.
		if (modelState.categoryPath != null) {
			if (modelState.state == ModelState.State.LOADING) {
				loadTask.cancel(true);
			}
			// Clearing also resets the state to LOADED, so the recursive loadNextPack is not
			// blocked by a cancelled task that left LOADING behind.
			modelState.clear();
			loadNextPack(modelState.categoryPath);
		}
	}

	void cancelLoadTask() {
		if (modelState.state == ModelState.State.LOADING) {
			loadTask.cancel(true);
		}
	}

	private void notifyListeners(ModelState modelState) {
		for (CategoryModelListener listener : listeners) {
			listener.onModelStateChanged(modelState);
		}
	}

	private class LoadTask extends AsyncTask<String, Void, Void> {
		private Category category;
		private Exception e;
		/**
		 * These are written in onPreExecute and read by doInBackground on the executor thread,
		 * hence volatile.
		 */
		private volatile CommunicationManager.SortDirection sortDirection;
		private volatile int offset;
		private volatile int packSize;

		@Override
		protected void onPreExecute() {
			modelState.state = ModelState.State.LOADING;
			modelState.e = null;
			notifyListeners(modelState.clone());

			sortDirection = ModelsFactory.getContentSettingsModel().getSortDirection();
			// The offset is the number of items already appended, so each pack continues where the
			// last one ended.
			offset = modelState.items.size();
			int totalCount = modelState.totalCount;

			// at most 50 items per request, fewer when the remaining count is known
			if (totalCount < 0) {
				// The total is still unknown (-1 before the first response), so a full pack is
				// requested.
				packSize = 50;
			} else {
				// For example, a totalCount of 120 with 100 loaded leaves 20, so packSize is 20.
				// With 30 loaded, 90 are left and packSize stays 50.
				int itemsleft = totalCount - offset;
				if (itemsleft > 50) {
					packSize = 50;
				} else {
					packSize = itemsleft;
				}
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			int iconWidth;
			try {
				Context context = ApplicationContainer.getContext();
				iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);

				this.category = ManagersFactory.getCommunicationManager().getCategory(params[0], 
						CommunicationManager.SortOption.PRICE, sortDirection, packSize, offset, iconWidth, iconWidth);
			} catch (Exception e) {
				OSTLogger.e("could not load category", e);
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			modelState.state = ModelState.State.LOADED;
			modelState.e = e;

			// If the fetch failed or returned no item list, only the state and exception change
			// and the list stays as it was.
			if (category != null && category.getItems() != null && category.getItems().getItems() != null) {
				int serverTotalCount = category.getItems().getTotalCount();
				// the total count is capped at 2000 items
				int limitedTotalCount = serverTotalCount <= 2000 ? serverTotalCount : 2000;
				// For example, a server total of 3500 is stored as 2000, so isListFull turns true
				// and paging stops once 2000 items are loaded.
				modelState.totalCount = limitedTotalCount;
				category.getItems().trimContributorsToSize(1);
				category.getItems().trimFilesToSize(1);
				// Items are appended to the list that earlier snapshots share, so those snapshots
				// see the new items too.
				modelState.items.addAll(category.getItems().getItems());
			}

			notifyListeners(modelState.clone());
		}
	}

	public static interface CategoryModelListener {
		void onModelStateChanged(ModelState modelState);
	}

	public static class ModelState implements Cloneable {

		private Exception e;
		private List<ItemShort> items = new ArrayList<ItemShort>();
		private int totalCount = -1;
		private State state = State.LOADED;
		private String categoryPath;

		public ModelState() {
		}

		@Override
		public ModelState clone() {
			ModelState result;
			try {
				result = (ModelState) super.clone();
				// The clone and the model share one items list, not a copy.
				result.items = items;
			} catch (CloneNotSupportedException e) {
				OSTLogger.e("Could not clone Modelstate", e);
				result = null;
			}

			return result;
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

		public String getCategoryPath() {
			return categoryPath;
		}

		public int getTotalCount() {
			return totalCount;
		}

		/**
		 * Full only once a positive total is known and reached. While totalCount is -1 this stays
		 * false.
		 */
		public boolean isListFull() {
			return totalCount > 0 && items.size() == totalCount;
		}

		/**
		 * The cast holds because items is always the ArrayList created above. trimToSize then
		 * frees the capacity left over from earlier packs.
		 */
		private void clear() {
			e = null;
			items.clear();
			totalCount = -1;
			state = State.LOADED;

			((ArrayList<ItemShort>) items).trimToSize();
		}

		public static enum State {
			LOADING, LOADED
		}
	}

}
