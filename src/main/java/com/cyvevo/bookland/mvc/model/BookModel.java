/*
 * Loads one book's details for a fixed item id on the shared executor and reports progress to
 * BookModelListener instances as ModelState snapshots. loadItem starts a LoadTask unless one is
 * already running. The task marks the state LOADING, fetches the item in the background using the
 * current content language and cover dimensions, then records either the item or the caught
 * exception and marks the state LOADED. Changes to content language, login or currency cancel any
 * running load and start a new one, while a download-folder change re-sends the current loaded
 * state.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BookModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener,
		BooksLoaderModel.SettingsListener {

	public static final String LOG_TAG = BookModel.class.getSimpleName();

	private ExecutorService executor = ModelsFactory.getExecutor();
	private String itemId;
	/**
	 * Plain list, notified synchronously from the task callbacks and from onDownloadFolderUpdated.
	 */
	private List<BookModelListener> listeners = new ArrayList<BookModelListener>();
	private ModelState modelState = new ModelState();

	private LoadTask loadTask = new LoadTask();

	BookModel(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * A call made while a load is in progress is ignored, not queued.
	 */
	public void loadItem() {
		if (modelState.state != ModelState.State.LOADING) {
			loadTask = new LoadTask();
			loadTask.executeOnExecutor(executor);
		}
	}

	public void addListener(BookModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BookModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a clone, so callers cannot change the model's own state fields. The item reference
	 * is shared.
	 */
	public ModelState getModelState() {
		return modelState.clone();
	}

	@Override
	public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
		// none op
	}

	@Override
	public void onContentLanguageChanged(String iso639_3) {
		reloadItem();
	}

	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
		// none op
	}

	@Override
	public void onLogStateChanged(boolean isLogged) {
		reloadItem();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
		// none op
	}

	@Override
	public void onAccountCurrencyChanged() {
		reloadItem();
	}

	@Override
	public void onDownloadFolderUpdated(String newLocation) {
		// Only a finished load that produced an item is re-sent; listeners receive the same item
		// again.
		if (modelState.state == ModelState.State.LOADED && modelState.item != null) {
			notifyListeners(modelState.clone());
		}
	}

	void cancelLoadTask() {
		if (modelState.state == ModelState.State.LOADING) {
			loadTask.cancel(true);
		}
	}

	/**
	 * The cancelled task left the state at LOADING in its onPreExecute. Resetting it to LOADED
	 * lets loadItem start a new task instead of returning early.
	 */
	private void reloadItem() {
		cancelLoadTask();
		modelState.state = ModelState.State.LOADED;
		loadItem();
	}

	private void notifyListeners(ModelState modelState) {
		for (BookModelListener listener : listeners) {
			listener.onModelStateChanged(modelState);
		}
	}

	private class LoadTask extends AsyncTask<String, Void, Void> {
		private Item item;
		private Exception e;

		@Override
		protected void onPreExecute() {
			modelState.state = ModelState.State.LOADING;
			modelState.e = null;
			notifyListeners(modelState.clone());
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Context ctx = ApplicationContainer.getContext();

				String language = ModelsFactory.getContentSettingsModel().getContentLanguage();
				item = ManagersFactory.getCommunicationManager().getItem(
						language,
						itemId,
						ctx.getResources().getDimensionPixelSize(R.dimen.book_details_cover_width),
						ctx.getResources().getDimensionPixelSize(R.dimen.book_details_cover_height));
			} catch (Exception e) {
				this.e = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Item and exception are both copied, so a failed load ends as LOADED with a null item
			// and a non-null exception.
			modelState.state = ModelState.State.LOADED;
			modelState.e = e;
			modelState.item = item;
			notifyListeners(modelState.clone());
		}
	}

	public static interface BookModelListener {
		void onModelStateChanged(ModelState modelState);
	}

	public static class ModelState implements Cloneable {

		private Exception e;
		private Item item;
		private State state = State.LOADED;

		public ModelState() {
		}

		@Override
		public ModelState clone() {
			ModelState result;
			try {
				result = (ModelState) super.clone();
				result.item = item;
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

		public Item getItem() {
			return item;
		}

		@Override
		public String toString() {
			return "ModelState [e=" + e + ", item=" + item + ", state=" + state + "]";
		}

		public static enum State {
			LOADING, LOADED
		}
	}

}
