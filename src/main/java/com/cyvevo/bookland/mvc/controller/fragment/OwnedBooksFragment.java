/*
 * Shows a paged list of the user's owned items of one OwnedItemsType, fetched 50 at a time by a
 * static AsyncTask that outlives the fragment's view, and lets each row open a local file,
 * download a chosen format, or open the details screen. onCreateView decides whether to start a
 * load, reattach a running one, or just render. The task's onPreExecute computes the offset,
 * doInBackground fetches a page, and onPostExecute merges it into itemList and calls setUI. setUI
 * picks the layout from a status derived from the task's fields. Model listeners are added in
 * onCreateView and removed in onDestroyView, while the scan receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedBooksActivity;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBooksListAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ChooseFormatDialog;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OwnedBooksFragment extends Fragment implements BooksLoaderModel.LoadsListener, PurchaseModel.PurchaseListener, BooksLoaderModel.SettingsListener
{
	/**
	 * Restored from the "type" argument in onCreate and copied into the task by
	 * setAttachedFragment, so each page request asks for this kind of owned item.
	 */
	CommunicationManager.OwnedItemsType ownedItemsType;

	private ProgressBar progressBP;
	private ListView booksVLv;
	private View reloadLayV;
	private FrameLayout listLF;
	private TextView exceptionMessageVTv;

	/**
	 * Accumulates every page loaded so far and is saved in onSaveInstanceState; null means no page
	 * has arrived yet, which several methods use to decide whether to start loading.
	 */
	private ItemsList itemList;

	private static final String ITEM_LIST_KEY = "OwnedBooksFragment_item_list_key";
	private static final String LOAD_TASK_LOST_REASON_KEY = "load_task_lost_reason_key";

	// Number of owned items requested per page
	private static final int PAGE_ITEMS_COUNT = 50;

	private OwnedBooksListAdapter adapter;
	/**
	 * Static so a load started by one fragment instance can be picked up by the instance recreated
	 * after a configuration change; it is shared by every instance of this class.
	 */
	private static LoadOwnedItemsTask loadOwnedItemsTask;
	/**
	 * True when the saved state says a load was running at save time, telling onCreateView to
	 * reattach or restart that load instead of relying on the saved list.
	 */
	private boolean isLoadTaskLostBecauseOfLifeCycle;

	private BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();
	private PurchaseModel purchaseModel = ModelsFactory.getPurchaseModel();

	private NetworkManager networkManager = ManagersFactory.getNetworkManager();

	/**
	 * The type travels as its enum name under "type"; onCreate turns it back with valueOf, so
	 * instances must be created through this method.
	 */
	public static OwnedBooksFragment newInstance(CommunicationManager.OwnedItemsType ownedItemsType)
	{
		OwnedBooksFragment owb = new OwnedBooksFragment();

		Bundle bndArgs = new Bundle();

		bndArgs.putString("type", ownedItemsType.name());
		owb.setArguments(bndArgs);

		return owb;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ownedItemsType = CommunicationManager.OwnedItemsType.valueOf(getArguments().getString("type"));

		if(savedInstanceState != null)
		{
			itemList = savedInstanceState.getParcelable(ITEM_LIST_KEY);
			isLoadTaskLostBecauseOfLifeCycle = savedInstanceState.getBoolean(LOAD_TASK_LOST_REASON_KEY);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_owned_books, container, false);
		progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
		booksVLv = (ListView) view.findViewById(R.id.lv_simple);
		reloadLayV = view.findViewById(R.id.v_error_description);
		exceptionMessageVTv = (TextView) view.findViewById(R.id.tv_load_error_description);
		listLF = (FrameLayout) view.findViewById(R.id.fl_list);

		booksLoaderModel.addLoadsListener(this);
		purchaseModel.addListener(this);

		view.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);

		// Rows for EXPIRED items get a null action-button listener, so their download/open button
		// does nothing.
		adapter = new OwnedBooksListAdapter(getActivity(), new ArrayList<ItemShort>(), adapterListener, ImageLoaderContainer.getImageLoader(), ownedItemsType == CommunicationManager.OwnedItemsType.EXPIRED ? null : onClickListener);
		booksVLv.setAdapter(adapter);
		booksVLv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksVLv.setFastScrollEnabled(true);
		booksVLv.setOnItemClickListener(onItemClickListener);

		// For a lost load, a null static task (for example after the process was recreated) means
		// starting over; otherwise the task is reattached, and if it finished while detached its
		// onPostExecute dropped the result, so it is replayed here to merge the page.
		if(isLoadTaskLostBecauseOfLifeCycle)
		{
			if(loadOwnedItemsTask == null)
				startLoadOwnedItemsTask();
			else
			{
				loadOwnedItemsTask.setAttachedFragment(this);
				if(getLoadItemTaskStatus() == AsyncTaskStatus.FINISHED_SUCCESSFULLY)
					loadOwnedItemsTask.onPostExecute(loadOwnedItemsTask.itemsOfLoadTask);
			}
		}
		else
		{
			// A fresh load starts only when there is no list and no stored error; otherwise setUI
			// shows either the list or the error with its reload button.
			if(itemList == null && (loadOwnedItemsTask == null || loadOwnedItemsTask.exception == null))
				startLoadOwnedItemsTask();
			else
				setUI();
		}
		// Cleared so a later view recreation in this instance does not replay the lost-task
		// handling.
		isLoadTaskLostBecauseOfLifeCycle = false;

		return view;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(ITEM_LIST_KEY, itemList);
		// Only a running load is flagged; a finished one has already been merged into itemList,
		// which is saved above.
		if(getLoadItemTaskStatus() == AsyncTaskStatus.RUNNING)
			outState.putBoolean(LOAD_TASK_LOST_REASON_KEY, true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		registerScanFileReceiver();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterScanFileReceiver();
	}


	@Override
	public void onDestroyView()
	{
		// Detaching lets the task finish without touching this dead view; onPostExecute skips all
		// work while attachedFragment is null.
		if(loadOwnedItemsTask != null)
			loadOwnedItemsTask.setAttachedFragment(null);
		booksLoaderModel.removeLoadsListener(this);
		purchaseModel.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onItemQueued(String itemId, FileModel f)
	{
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemOwned(Item item, FileModel file)
	{
		// A purchase reported before the first page arrives is ignored; otherwise it is appended
		// and the adapter gets the updated list.
		if(this.itemList == null)
			return;
		this.itemList.getItems().add(item);
		adapter.setItems(this.itemList.getItems());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStartLoading(String itemId, FileModel f)
	{
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult res, String itemId, FileModel f)
	{
		adapter.notifyDataSetChanged();
		// A toast appears only when the load result carries non-empty status text.
		if(res!=null) {
			if (!TextUtils.isEmpty(res.getStatusText()))
				Toast.makeText(getActivity(), res.getStatusText(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoadsCancelled()
	{
		adapter.notifyDataSetChanged();		
	}

	private LoadableAdapter.AdapterListener adapterListener = new LoadableAdapter.AdapterListener()
																{
																	@Override
																	public void loadNextPackIfNotLoaded()
																	{
																		// All items are loaded once the held count reaches
																		// the server's total: with 50 of 120 held, a next
																		// page is requested. It is requested only when no
																		// load is running and the last one did not fail, so
																		// after an error paging stops until the reload
																		// button is used.
																		boolean allItemsLoaded = (itemList.getItems() != null && itemList.getItems().size() >= itemList.getTotalCount());
																		if(!allItemsLoaded)
																		{
																			AsyncTaskStatus status = getLoadItemTaskStatus();
																			if(status == AsyncTaskStatus.NOT_INITIALIZED || status == AsyncTaskStatus.FINISHED_SUCCESSFULLY)
																				startLoadOwnedItemsTask();
																		}
																	}
																};

	private View.OnClickListener onClickListener = new View.OnClickListener()
													{
														@Override
														public void onClick(View view)
														{
															int vid = view.getId();
															if(vid == R.id.btn_reload)
																startLoadOwnedItemsTask();
															else if(vid == R.id.btn_row_book_action)
															{
																// The adapter stores the row position in the
																// button's tag, which is used here to find the item.
																final int iw = (Integer) view.getTag();

																ItemShort ish = adapter.getItem(iw);
																// An item that already has a local file opens
																// directly; otherwise downloading needs the network,
																// first to pick a format.
																File f = FileUtils.getItemFile(ish);
																if(f != null)
																	((BaseActivity) getActivity()).openBookFile(f);
																else if (networkManager.isInternetAvailable())
																	showChooseFormatDialog(ish);
																else
																	showNoInternetDialog();
															}
														}
													};

	/**
	 * Callback with the chosen format's index, which matches getFiles order because
	 * showChooseFormatDialog built the format list in that order. The item is found by a linear
	 * search of itemList, and nothing happens if the id is no longer in the list.
	 */
	public void receiveFormatSelected(String itemShortID, int fileIdx)
	{
		ItemShort itemShortSelected = null;
		for (ItemShort ish : itemList.getItems())
			if (ish.getId().equals(itemShortID)) {
				itemShortSelected = ish;
				break;
			}

		if (itemShortSelected != null)
		{
			FileModel fi = itemShortSelected.getFiles().get(fileIdx);

			if (networkManager.isInternetAvailable())
				BooksLoadService.loadBookFile(getActivity(), itemShortSelected, fi, BooksLoadService.DL.DL_RENT);
			else
				showNoInternetDialog();
		}

	}

	private void showNoInternetDialog()
	{
		((BaseActivity)getActivity()).showNoInternetDialog();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
														{
															@Override
															public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
															{
																// Opens the details screen for the tapped row,
																// skipped if the fragment is no longer attached to
																// an activity.
																ItemShort ish = (ItemShort) arg0.getItemAtPosition(arg2);
																if(getActivity() != null)
																	BookDetailsActivity.start(getActivity(), ish.getTitle(), ish.getId());
															}
														};

	private void setUI()
	{
		// NOT_INITIALIZED with no list starts a load, which calls setUI again from onPreExecute.
		// With a restored list it falls through to FINISHED_SUCCESSFULLY and just shows that list.
		switch(getLoadItemTaskStatus())
		{
			case RUNNING:
				reloadLayV.setVisibility(View.GONE);
				progressBP.setVisibility(View.VISIBLE);
				// Rows already loaded stay visible while a further page loads; the list area is
				// hidden only when it is empty.
				if(adapter.getCount() == 0)
					listLF.setVisibility(View.GONE);
				break;
			case FINISHED_WITH_ERROR:
				reloadLayV.setVisibility(View.VISIBLE);
				progressBP.setVisibility(View.GONE);
				if(adapter.getCount() == 0)
					listLF.setVisibility(View.GONE);
				// The task is non-null here because FINISHED_WITH_ERROR is derived only from a
				// task's stored exception.
				exceptionMessageVTv.setText(StringUtils.getErrorMessageId(loadOwnedItemsTask.exception));
				break;
			case NOT_INITIALIZED:
				if(itemList == null)
				{
					startLoadOwnedItemsTask();
					break;
				}
			case FINISHED_SUCCESSFULLY:
				reloadLayV.setVisibility(View.GONE);
				progressBP.setVisibility(View.GONE);
				listLF.setVisibility(View.VISIBLE);
				populateUI();
				break;
		}
	}

	private void populateUI()
	{
		adapter.setItems(itemList.getItems());
		adapter.notifyDataSetChanged();
	}

	private void showChooseFormatDialog(ItemShort itemShort)
	{
		List<FileModel> fileModels = itemShort.getFiles();
		// With a single file there is nothing to choose, so index 0 is used directly and no dialog
		// is shown.
		if (fileModels.size() == 1)
		{
			receiveFormatSelected(itemShort.getId(), 0);
		} else
		{
			ArrayList<String> formatList = new ArrayList<String>();
			for (FileModel fm : itemShort.getFiles())
				formatList.add(fm.getFileFormat().getIdentifier().toUpperCase());
			if(getActivity() != null)
			{
				// The dialog receives the item id and this fragment's id along with the uppercase
				// format identifiers.
				ChooseFormatDialog cfd = ChooseFormatDialog.newInstance(itemShort.getId(), formatList, getId());
				((OwnedBooksActivity) getActivity()).showChooseFormatDialog(cfd);
			}
		}
	}

	public static enum AsyncTaskStatus {NOT_INITIALIZED, RUNNING, FINISHED_SUCCESSFULLY, FINISHED_WITH_ERROR};
	/**
	 * The checks run in order: a stored exception wins, then a non-null page means success.
	 * Otherwise the status depends on whether the AsyncTask is running, so a pending or cancelled
	 * task reads as NOT_INITIALIZED. The page field is set in the background before onPostExecute
	 * runs, so success can be reported before the merge has happened.
	 */
	private AsyncTaskStatus getLoadItemTaskStatus()
	{
		return loadOwnedItemsTask == null ? AsyncTaskStatus.NOT_INITIALIZED :
						(loadOwnedItemsTask.exception != null ? AsyncTaskStatus.FINISHED_WITH_ERROR :
							(loadOwnedItemsTask.itemsOfLoadTask != null ? AsyncTaskStatus.FINISHED_SUCCESSFULLY :
								(loadOwnedItemsTask.getStatus() == AsyncTask.Status.RUNNING ? AsyncTaskStatus.RUNNING : AsyncTaskStatus.NOT_INITIALIZED)));
	}

	private void startLoadOwnedItemsTask()
	{
		// A running load is cancelled before its replacement starts, so two page requests never
		// run against the same list at once.
		if(loadOwnedItemsTask != null && loadOwnedItemsTask.getStatus() == AsyncTask.Status.RUNNING)
			loadOwnedItemsTask.cancel(true);

		loadOwnedItemsTask = new LoadOwnedItemsTask();
		loadOwnedItemsTask.setAttachedFragment(this);
		loadOwnedItemsTask.execute();
	}

	private static class LoadOwnedItemsTask extends AsyncTask<Void, Void, ItemsList>
	{
		private OwnedBooksFragment attachedFragment;
		private ItemsList itemsOfLoadTask;
		private Exception exception;
		/**
		 * Number of items already held when the load starts, sent as the server offset so the
		 * request continues after them.
		 */
		private int offset;
		private CommunicationManager.OwnedItemsType type;
		public void setAttachedFragment(OwnedBooksFragment attachedFragment)
		{
			this.attachedFragment = attachedFragment;
			this.type = attachedFragment != null ? attachedFragment.ownedItemsType : null;
		}

		@Override
		protected void onPreExecute()
		{
			// Cleared so the status reads RUNNING, since AsyncTask is already marked running when
			// onPreExecute is called; setUI below then shows the progress bar.
			itemsOfLoadTask = null;
			exception = null;

			attachedFragment.setUI();

			List<ItemShort> currItems = attachedFragment.itemList == null ? null : attachedFragment.itemList.getItems();
			if(currItems == null)
				offset = 0;
			else
				offset = currItems.size();
		}

		protected ItemsList doInBackground(Void... blnDoNotSync)
		{
			try
			{
                Context ctx = ApplicationContainer.getContext();
                int gridItemCoversWidth = ItemCoverUtils.getGridItemsCoversWidth(ctx);
                // Requests 50 items from the current offset, passing the grid cover width as both
                // cover dimensions.
                itemsOfLoadTask = ManagersFactory.getCommunicationManager().getOwnedItems(PAGE_ITEMS_COUNT, offset, gridItemCoversWidth, gridItemCoversWidth, type);
                return itemsOfLoadTask;
			}
			catch(Exception e)
			{
				OSTLogger.e("Could not load item", e);
				// The exception is stored for getLoadItemTaskStatus and setUI; the returned page
				// stays null because the field was cleared in onPreExecute and never assigned.
				exception = e;
				return itemsOfLoadTask;
			}
		}

		protected void onPostExecute(ItemsList result)
		{
			if(attachedFragment != null)
			{
				// A null result skips the merge, and setUI then shows the error state.
				if(result != null)
				{
					ItemsList currList = attachedFragment.itemList;
					if (result.getItems() == null)
					{
						// A page with no item list counts as a failure, so the status becomes
						// FINISHED_WITH_ERROR.
						exception = new IOException();
					}
					else if(currList == null)
					{
						attachedFragment.itemList = result;
					}
					else
					{
						// The server's offset decides where the page belongs: with 60 items held
						// and offset 50, the last 10 are removed and the new page is appended
						// after item 50. If the offset exceeds the held count, nothing is
						// appended.
						offset = result.getOffset();

						List<ItemShort> currItems = currList.getItems();
						if(currItems == null)
							currList.setItems(currItems = new ArrayList<ItemShort>());

						while(currItems.size() > offset)
							currItems.remove(currItems.size() - 1);

						if(currItems.size() == offset)
							if(result.getItems()!=null)
								for(ItemShort is : result.getItems())
									currItems.add(is);
					}
				}
				attachedFragment.setUI();
			}
		}
	}

    /**
     * Notify downloadFolder updated
     *
     * @param downloadFolder updated
     */
    public void onDownloadFolderUpdated(String downloadFolder)
    {
        // Redraws rows only after a successful load, so items whose files now sit in the new
        // folder can refresh their state.
        if(getLoadItemTaskStatus() == AsyncTaskStatus.FINISHED_SUCCESSFULLY)
            adapter.notifyDataSetChanged();
    }
    
	/**
	 * Redraws the list when a file scan completes, so rows can reflect newly present files.
	 */
	private BroadcastReceiver mScanFileReceiver = new BroadcastReceiver()
    {
 
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	if(adapter != null)
        		adapter.notifyDataSetChanged();        	
        }
    };

    private void registerScanFileReceiver()
    {
        // The filter adds the file data scheme, so only broadcasts whose data uses the file:
        // scheme are received.
        IntentFilter filter = new IntentFilter("com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
        filter.addDataScheme("file");
        getActivity().registerReceiver(mScanFileReceiver, filter);
    }
 
    private void unregisterScanFileReceiver()
    {
        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(mScanFileReceiver);
    }
}
