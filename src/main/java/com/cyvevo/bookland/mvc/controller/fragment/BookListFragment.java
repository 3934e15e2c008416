/*
 * Shows one start page book collection, picked by a position argument, in both a ListView and a
 * flow grid that share the same items; only one of the two is visible, according to the content
 * settings display mode. onCreate gets both models from ModelsFactory. onCreateView builds the two
 * views with their footers and adapters, registers listeners on both models and renders the
 * current model state at once; onDestroyView removes those listeners. Requests for more books come
 * from the adapters' callback and from the footer reload buttons, and both go to loadNextPack.
 * Model state changes are posted to the UI thread and applied by setUIByModelState.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.StartPageBooksModel;
import com.cyvevo.bookland.mvc.model.StartPageBooksModel.ModelState;
import com.cyvevo.bookland.mvc.model.StartPageBooksModel.ModelState.State;
import com.cyvevo.bookland.mvc.model.StartPageBooksModel.StartPageBooksListener;
import com.cyvevo.bookland.mvc.view.FlowGridViewWithNumColumnsDemand;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing one start page book list, either as a list or as a grid.
 */
public class BookListFragment extends Fragment {

	/**
	 * Key under which newInstance stores the position and onCreate reads it back.
	 */
	private static final String BOOK_LIST_POSITION_KEY = "bookList_position_key";

	private ListView booksListVLv;
	private FlowGridViewWithNumColumnsDemand booksGridVGv;
	
	private BooksListAdapter listAdapter;
	private BooksGridAdapter gridAdapter;

	/**
	 * Each view gets its own footer, inflated from the same row layout, holding a spinner, an
	 * error group with a message and a reload button; setUIByModelState switches both footers
	 * together.
	 */
	private ProgressBar listFooterBP;
	private ViewGroup listFooterErrLL;
	private TextView listFooterErrVTv;
	private ProgressBar gridFooterBP;
	private ViewGroup gridFooterErrLL;
	private TextView gridFooterErrVTv;
	private View gridFooterV;
	private View listFooterV;
	
	private StartPageBooksModel startPageBooksModel;
	private ContentSettingsModel contentSettingsModel;

	/**
	 * The position goes into the arguments bundle rather than a field, so onCreate can read it
	 * again when the framework recreates the fragment through the empty constructor.
	 */
	public static BookListFragment newInstance(int positionInStartPageBookLists) { 
		BookListFragment blf = new BookListFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(BOOK_LIST_POSITION_KEY, positionInStartPageBookLists);
		blf.setArguments(arguments);
		return blf;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BookListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentSettingsModel = ModelsFactory.getContentSettingsModel();
		// Requires creation through newInstance; without arguments getArguments returns null and
		// this call throws.
		int position = getArguments().getInt(BOOK_LIST_POSITION_KEY);
		startPageBooksModel = ModelsFactory.getStartPageBooksModel(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.include_books_list_grid,
				container, false);

		booksListVLv = (ListView) view.findViewById(R.id.lv_simple);
		booksGridVGv = (FlowGridViewWithNumColumnsDemand) view.findViewById(R.id.gv_books_grid);

		// The adapters start with empty lists and only receive items in setUIByModelState;
		// adapterListener lets them ask the model for the next pack.
		listAdapter = new BooksListAdapter(getActivity(), new ArrayList<ItemShort>(), adapterListener, 
				ImageLoaderContainer.getImageLoader());
		listFooterV = inflater.inflate(R.layout.row_list_progress, booksListVLv, false);
		listFooterBP = (ProgressBar) listFooterV.findViewById(R.id.bp_spinner);
		listFooterErrVTv = (TextView) listFooterV.findViewById(R.id.tv_error_message);
		listFooterErrLL = (ViewGroup) listFooterV.findViewById(R.id.ll_error);
		listFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
		// Footer and header are added before setAdapter, which older ListView versions require.
		booksListVLv.addFooterView(listFooterV);
		// The header uses null item data, so clicks on it are ignored by onItemClickListener.
		booksListVLv.addHeaderView(inflater.inflate(R.layout.books_list_empty_header, booksListVLv, false));
		booksListVLv.setFooterDividersEnabled(false);
		booksListVLv.setFastScrollEnabled(true);
		booksListVLv.setAdapter(listAdapter);
		// The list and the grid share one empty view.
		booksListVLv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksListVLv.setOnItemClickListener(onItemClickListener);

		gridFooterV = inflater.inflate(R.layout.row_list_progress, booksGridVGv, false);
		gridFooterBP = (ProgressBar) gridFooterV.findViewById(R.id.bp_spinner);
		gridFooterErrVTv = (TextView) gridFooterV.findViewById(R.id.tv_error_message);
		gridFooterErrLL = (ViewGroup) gridFooterV.findViewById(R.id.ll_error);
		gridFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);

		gridAdapter = new BooksGridAdapter(getActivity(), 
				new ArrayList<ItemShort>(), adapterListener, 
				ImageLoaderContainer.getImageLoader());
		booksGridVGv.addFooterView(gridFooterV);
		booksGridVGv.setAdapter(gridAdapter);
		booksGridVGv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksGridVGv.setOnItemClickListener(onItemFGClickListener);

		// Listeners are registered before the first render, so a state change from here on is
		// still delivered; they hold references to these views and must be removed in
		// onDestroyView.
		startPageBooksModel.addStartPageBooksListener(startPageBooksListener);
		contentSettingsModel.addListener(contentSettingsListener);
		setUIByModelState(startPageBooksModel.getModelState());
		return view;
	}

	@Override
	public void onDestroyView() {
		// Without this, the models would keep calling setUIByModelState on views that no longer
		// exist.
		startPageBooksModel.removeStartPageBooksListener(startPageBooksListener);
		contentSettingsModel.removeListener(contentSettingsListener);
		super.onDestroyView();
	}

	/**
	 * Shared by the reload buttons of both footers; retrying simply requests the next pack again.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reload:
				startPageBooksModel.loadNextPack();
				break;

			}

		}
	};

	/**
	 * Shared by both adapters; each request goes straight to loadNextPack, and this code does not
	 * filter repeated requests.
	 */
	private LoadableAdapter.AdapterListener adapterListener = new LoadableAdapter.AdapterListener() {

		@Override
		public void loadNextPackIfNotLoaded() {
			startPageBooksModel.loadNextPack();
		}
	};

	private StartPageBooksListener startPageBooksListener = new StartPageBooksListener() {

		@Override
		public void onModelStateChanged(final ModelState state) {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setUIByModelState(state);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Header and footer rows carry null data, so the null check makes clicks on them do nothing.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ItemShort item = (ItemShort) parent.getItemAtPosition(position);
			if (item != null) {
				BookDetailsActivity.start(getActivity(), item.getTitle(),
						item.getId());
			}
		}
	};

	/**
	 * A separate listener is needed because the grid is a PLA_AdapterView, not an AdapterView.
	 */
	private PLA_AdapterView.OnItemClickListener onItemFGClickListener = new PLA_AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(PLA_AdapterView<?> parent, View view,
				int position, long id) {
			ItemShort item = (ItemShort) parent.getItemAtPosition(position);
			if (item != null) {
				BookDetailsActivity.start(getActivity(), item.getTitle(),
						item.getId());
			}
		}
	};
	
	/**
	 * Sort direction changes are ignored here. A language change only resets the grid; the list
	 * keeps its items until the next model state arrives.
	 */
	private ContentSettingsListener contentSettingsListener = new ContentSettingsListener() {
		
		@Override
		public void onSortDirectionChanged(SortDirection sortDirection) {
		}
		
		@Override
		public void onDisplayModeChanged(DisplayMode displayMode) {
			BookListFragment.this.setListsVisibility(displayMode);
		}
		
		@Override
		public void onContentLanguageChanged(String iso639_3) {
			BookListFragment.this.booksGridVGv.reset();
		}
	};
	
	private void setListsVisibility() {
		setListsVisibility(contentSettingsModel.getDisplayMode());
	}
	
	/**
	 * Exactly one view is visible: LIST shows the ListView, and every other mode shows the grid.
	 */
	private void setListsVisibility(DisplayMode displayMode) {
		boolean list = displayMode == DisplayMode.LIST;
		booksListVLv.setVisibility(list ? View.VISIBLE : View.GONE);
		booksGridVGv.setVisibility(!list ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * LOADED without an exception counts as a finished pack, LOADED with an exception shows the
	 * footer error, and LOADING shows the spinner; any other state shows neither. List footer
	 * parts use GONE, but grid footer parts use INVISIBLE, so the grid footer keeps its space.
	 */
	private void setUIByModelState(ModelState modelState) {
		boolean nextPackLoaded = modelState.getState() == State.LOADED 
				&& modelState.getException() == null;
		boolean showFooterError = modelState.getState() == State.LOADED 
				&& modelState.getException() != null;
		boolean showFooterProgress = modelState.getState() == State.LOADING;
		
		
		listFooterBP.setVisibility(showFooterProgress ? View.VISIBLE : View.GONE);
		listFooterErrLL.setVisibility(showFooterError ? View.VISIBLE : View.GONE);
		gridFooterBP.setVisibility(showFooterProgress ? View.VISIBLE : View.INVISIBLE);
		gridFooterErrLL.setVisibility(showFooterError ? View.VISIBLE : View.INVISIBLE);
		
		
		// Footer dividers stay on unless the last pack loaded cleanly.
		booksListVLv.setFooterDividersEnabled(!nextPackLoaded);
		// Both footers get the same message id, derived from the exception.
		if (showFooterError) {
			int errorId = StringUtils.getErrorMessageId(modelState.getException());
			listFooterErrVTv.setText(errorId);
			gridFooterErrVTv.setText(errorId);
		}
		List<ItemShort> items = modelState.getItems();
		// Items are replaced only after a clean load, or while the list adapter is still empty.
		// During loading or after an error, the items already shown stay. After a recreation the
		// new adapters are empty, so the model's current items are shown even when the state is
		// LOADING.
		if (nextPackLoaded || listAdapter.getItems().size() == 0) {
			listAdapter.setItems(items);
			listAdapter.notifyDataSetChanged();
			gridAdapter.setItems(items);
			gridAdapter.notifyDataSetChanged();
		}
		// Puts the grid footer back only if the grid has none and the footer view has no parent,
		// so it is never added twice.
		if (booksGridVGv.getFooterViewsCount() == 0 && gridFooterV.getParent() == null) {
			booksGridVGv.addFooterView(gridFooterV);
		}
		// Visibility is reapplied from the current settings on every state update.
		setListsVisibility();
	}
}
