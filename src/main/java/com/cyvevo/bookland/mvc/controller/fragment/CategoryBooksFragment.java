/*
 * Shows the books of one category as either a list or a staggered grid, pages in more books from a
 * CategoryModel and follows the display mode, sort direction and language held in
 * ContentSettingsModel. newInstance stores the category path in the arguments, onCreate reads it
 * and fetches the model, and onCreateView binds the views, registers this fragment with both
 * models, builds the two adapters with their footers and starts the first load if nothing is there
 * yet. Each model callback goes through setUIByModelState or a control update, and the adapters
 * ask for the next page through adapterListener. Both model registrations are dropped again in
 * onDestroyView.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LangSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter.AdapterListener;
import com.cyvevo.bookland.mvc.model.CategoryModel;
import com.cyvevo.bookland.mvc.model.CategoryModel.CategoryModelListener;
import com.cyvevo.bookland.mvc.model.CategoryModel.ModelState;
import com.cyvevo.bookland.mvc.model.CategoryModel.ModelState.State;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.view.FlowGridViewWithNumColumnsDemand;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryBooksFragment extends Fragment implements
		CategoryModelListener, ContentSettingsListener {

	/**
	 * Bundle key under which newInstance stores the category path and onCreate reads it back.
	 */
	private final static String CATEGORY_PATH_KEY = "categoryPath.CategoryBooksFragment";

	/**
	 * Use this to create the fragment, because onCreate reads the path from getArguments(), which
	 * returns null when no arguments were set.
	 */
	public static CategoryBooksFragment newInstance(String categoryPath) {
		CategoryBooksFragment fragment = new CategoryBooksFragment();
		Bundle args = new Bundle();
		args.putString(CATEGORY_PATH_KEY, categoryPath);
		fragment.setArguments(args);
		return fragment;

	}
	
	 //  Model
	
	private CategoryModel categoryModel;
	
	private ContentSettingsModel contentSettingsModel = ModelsFactory
			.getContentSettingsModel();
	
	/**
	 * Overwritten in onCreate with the argument value; becomes null if the bundle has no entry
	 * under the key.
	 */
	private String categoryPath = "/books/fiction/poetry/magic";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categoryPath = getArguments().getString(CATEGORY_PATH_KEY);
		// Must run before onCreateView, which registers with and loads from this model.
		categoryModel = ModelsFactory.getCategoryModel(categoryPath);
	}

	//    Views

	/** View with common progress shown on init loading */
	private ProgressBar pogressVPb;

	private ListView booksListVLv;
	private FlowGridViewWithNumColumnsDemand booksGridVGv;

    /** Bottom panel with the control buttons */
    private View bottomControlsLayoutV;
	private CheckBox sortOrderBtnCxb; // updated by model
	private CheckBox displatyModeBtnCxb; // updated by model
	/** updated by model */
	private Spinner contentLangVSp;
    /** contains message and retry button */
	private View errorV;
	/** Updated on errorV show  */
	private TextView errorVTv;

	/**
	 * Contains {@link #booksListVLv} and {@link #booksGridVGv}. 
	 * Visibility updated by {@code setUIByModelState}
	 */
	private FrameLayout listLF;

	/**
	 * List footer inflated from row_list_progress; setUIByModelState toggles its spinner and its
	 * error row with retry button.
	 */
	private View listFooterV;
	private ProgressBar listFooterBP;
	private TextView listFooterErrVTv;
	private ViewGroup listFooterErrLL;

	/**
	 * Grid footer built from the same layout; its parts are switched with INVISIBLE rather than
	 * GONE, so they keep their space.
	 */
	private View gridFooterV;
	private ProgressBar gridFooterBP;
	private TextView gridFooterErrVTv;
	private ViewGroup gridFooterErrLL;

	//	 Adapters
	
	private BooksListAdapter listAdapter;
	private BooksGridAdapter gridAdapter;

	/**
	 * Adapters call this to request the next page. It loads only when the list is not full, no
	 * load is running and the last load ended without error, so after an error paging stops until
	 * a reload button is pressed.
	 */
	private AdapterListener adapterListener = new AdapterListener() {

		@Override
		public void loadNextPackIfNotLoaded() {
			ModelState modelState = categoryModel.getModelState();
			boolean isReadyToLoad = !modelState.isListFull()
					&& modelState.getState() == State.LOADED
					&& modelState.getException() == null;
			if (isReadyToLoad) {
				categoryModel.loadNextPack(categoryPath);
			}
		}
	};

	
//	 Listeners
	
	private OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Spinner positions index the same list that was given to its adapter. The check skips
			// selections that match the model, such as those fired by setSelection in
			// onContentLanguageChanged or adjustLangSpinner.
			if (position != contentSettingsModel
					.getCurrentLangPositionInContentLangList()) {
				String langId = contentSettingsModel.getContentLanguages().get(
						position).getId();
				contentSettingsModel.setContentLanguage(langId);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * ListView clicks. getItemAtPosition counts the empty header and the footer, which carry no
	 * data, so their null items are skipped.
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
	 * Same handling for the grid, which is a PLA_AdapterView and so needs its own listener type.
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

	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int viewId = buttonView.getId();

			// Checked means LIST, unchecked means FRAME (grid). The equality check stops a loop,
			// since onDisplayModeChanged calls setChecked, which fires this listener again.
			if (viewId == R.id.toggle_covers_layout) {
				DisplayMode mode = isChecked ? DisplayMode.LIST
						: DisplayMode.FRAME;
				if (contentSettingsModel.getDisplayMode() != mode) {
					contentSettingsModel.setDisplayMode(mode);
				}
			} else if (viewId == R.id.checkbox_sort_order) {
				// Checked means ascending; guarded against re-entry from onSortDirectionChanged in
				// the same way.
				SortDirection direction = isChecked ? SortDirection.ASC
						: SortDirection.DESC;
				if (contentSettingsModel.getSortDirection() != direction) {
					contentSettingsModel.setSortDirection(direction);
				}
			}
		}

	};

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the full-screen error view and both footers, which all use btn_reload. It
			// calls loadNextPack directly, skipping the readiness check in adapterListener.
			if (v.getId() == R.id.btn_reload) {
				categoryModel.loadNextPack(categoryPath);
			}
		}
	};

	//	 Event handlers
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_category_books,
				container, false);

        //view refs container
		pogressVPb = (ProgressBar) view
				.findViewById(R.id.bp_progress_indicator);

		booksListVLv = (ListView) view.findViewById(R.id.lv_simple);
		booksGridVGv = (FlowGridViewWithNumColumnsDemand) 
				view.findViewById(R.id.gv_books_grid);
		
		bottomControlsLayoutV = view
				.findViewById(R.id.lay_bottom_panel);
		sortOrderBtnCxb = (CheckBox) view
				.findViewById(R.id.checkbox_sort_order);
		displatyModeBtnCxb = (CheckBox) view
				.findViewById(R.id.toggle_covers_layout);
		contentLangVSp = (Spinner) view.findViewById(R.id.spinner_content_lang);

		errorV = view
				.findViewById(R.id.v_error_description);
		errorVTv = (TextView) view.findViewById(R.id.tv_load_error_description);

		listLF = (FrameLayout) view.findViewById(R.id.fl_list);
		
		// listeners
		
		categoryModel.addListener(this);
		// Paired with removeListener in onDestroyView, so model callbacks reach the views only
		// while they exist.
		contentSettingsModel.addListener(this);

		sortOrderBtnCxb.setOnCheckedChangeListener(onCheckedChangeListener);
		displatyModeBtnCxb.setOnCheckedChangeListener(onCheckedChangeListener);
		view.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
		
		// booksListVLv setup 
		
		listAdapter = new BooksListAdapter(getActivity(), new ArrayList<ItemShort>(),
				adapterListener, ImageLoaderContainer.getImageLoader());
		// Inflated with the list as parent for layout params but not attached. Header and footer
		// are added before setAdapter, which older ListView versions require.
		listFooterV = inflater.inflate(R.layout.row_list_progress, booksListVLv,
				false);
		listFooterBP = (ProgressBar) listFooterV
				.findViewById(R.id.bp_spinner);
		listFooterErrVTv = (TextView) listFooterV
				.findViewById(R.id.tv_error_message);
		listFooterErrLL = (ViewGroup) listFooterV
				.findViewById(R.id.ll_error);
		listFooterV.findViewById(R.id.btn_reload).setOnClickListener(
				onClickListener);
		booksListVLv.addFooterView(listFooterV);
        // Empty header at position 0, which shifts item positions in the list by one.
        View headerEmptyV = inflater.inflate(R.layout.books_list_empty_header, booksListVLv, false);
        booksListVLv.addHeaderView(headerEmptyV);
		booksListVLv.setFooterDividersEnabled(false);
		booksListVLv.setFastScrollEnabled(true);
		booksListVLv.setAdapter(listAdapter);
		// The list and the grid share one empty view.
		booksListVLv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksListVLv.setOnItemClickListener(onItemClickListener);

		// gridAdapter setup
		
		gridFooterV = inflater.inflate(R.layout.row_list_progress, booksGridVGv,
				false);
		gridFooterBP = (ProgressBar) gridFooterV
				.findViewById(R.id.bp_spinner);
		gridFooterErrVTv = (TextView) gridFooterV
				.findViewById(R.id.tv_error_message);
		gridFooterErrLL = (ViewGroup) gridFooterV
				.findViewById(R.id.ll_error);
		gridFooterV.findViewById(R.id.btn_reload).setOnClickListener(
				onClickListener);
		gridAdapter = new BooksGridAdapter(getActivity(),
				new ArrayList<ItemShort>(), adapterListener, ImageLoaderContainer.getImageLoader());
		booksGridVGv.addFooterView(gridFooterV);
		booksGridVGv.setAdapter(gridAdapter);
		booksGridVGv.setEmptyView(view.findViewById(R.id.tv_empty_list));
		booksGridVGv.setOnItemClickListener(onItemFGClickListener);

		// The spinner stays hidden until adjustLangSpinner finds languages. The sort control stays
		// gone in this class, but its checked state is still kept in sync.
		contentLangVSp.setVisibility(View.INVISIBLE);
		sortOrderBtnCxb.setVisibility(View.GONE);
		displatyModeBtnCxb.setVisibility(View.VISIBLE);
		
		//  May be updated by model
		
		displatyModeBtnCxb.setChecked(contentSettingsModel.getDisplayMode() == DisplayMode.LIST);
		// These setChecked calls fire onCheckedChangeListener, but the values already match the
		// model, so nothing is written back.
		sortOrderBtnCxb.setChecked(contentSettingsModel.getSortDirection() == SortDirection.ASC);
		
		//  Update ui from model state for first launch
		
		ModelState modelState = categoryModel.getModelState();
		// Loads only on an empty model with no stored error, so recreating the view after a failed
		// load shows the error instead of retrying.
		if (modelState.getItems().size() == 0 && modelState.getException() == null) {
			categoryModel.loadNextPack(categoryPath);
		}
		
		// Re-read because loadNextPack may have changed the state, for example to LOADING.
		modelState = categoryModel.getModelState();
		setUIByModelState(modelState);

		return view;
	}
	
	/** Using current DisplayMode */
	private void setListsVisibility() {
		setListsVisibility(contentSettingsModel.getDisplayMode());
	}

	private void setListsVisibility(DisplayMode displayMode) {
		boolean isList = displayMode == DisplayMode.LIST;
		booksListVLv.setVisibility(isList ? View.VISIBLE : View.GONE);
		booksGridVGv.setVisibility(isList ? View.GONE : View.VISIBLE);
	};
	
	
	@Override
	public void onDestroyView() {
		categoryModel.removeListener(this);
		contentSettingsModel.removeListener(this);
		
		super.onDestroyView();
	}

	//	 Model state listeners
	
	@Override
	public void onModelStateChanged(ModelState state) {
		setUIByModelState(state);
	}

	@Override
	public void onSortDirectionChanged(SortDirection sortDirection) {
		sortOrderBtnCxb.setChecked(sortDirection == SortDirection.ASC);		
	}

	@Override
	public void onDisplayModeChanged(DisplayMode displayMode) {
		displatyModeBtnCxb.setChecked(displayMode == DisplayMode.LIST);
		
		setListsVisibility(displayMode);
	}

	@Override
	public void onContentLanguageChanged(String iso639_3) {
		contentLangVSp.setSelection(contentSettingsModel.getCurrentLangPositionInContentLangList());
	}
	
	/** Updates visibility and content of the views from the model state */
	private void setUIByModelState(ModelState modelState) {
		// Decision example: LOADING with 0 items shows the full progress; LOADING with 20 items
		// shows the list with a footer spinner; LOADED with an exception and 0 items shows the
		// full error and hides the bottom panel; LOADED with an exception and 20 items shows the
		// list with a footer error and retry.
		boolean isProgressShown = modelState.getState() == State.LOADING
				&& modelState.getItems().size() == 0;

		boolean isErrorShown = modelState.getState() == State.LOADED
				&& modelState.getException() != null
				&& modelState.getItems().size() == 0;
		
		boolean isListShown = !isProgressShown && !isErrorShown;

		pogressVPb.setVisibility(isProgressShown ? View.VISIBLE : View.GONE);
		listLF.setVisibility(isListShown ? View.VISIBLE : View.GONE);
		errorV.setVisibility(isErrorShown ? View.VISIBLE : View.GONE);
		bottomControlsLayoutV
				.setVisibility(isErrorShown ? View.GONE : View.VISIBLE);

		listFooterV.setVisibility(isListShown ? View.VISIBLE : View.GONE);
		// The grid footer is made INVISIBLE instead of GONE, matching how its inner parts are
		// switched below.
		gridFooterV.setVisibility(isListShown ? View.VISIBLE : View.INVISIBLE);

		if (isErrorShown) {
			errorVTv.setText(StringUtils.getErrorMessageId(modelState
					.getException()));
		}

		if (isListShown) {
			// True after any load that ended without error, whether or not the list is full.
			boolean isAllLoaded = modelState.getState() == State.LOADED
					&& modelState.getException() == null;

			boolean isFooterErrorShown = modelState.getState() == State.LOADED
					&& modelState.getException() != null;

			boolean isFooterProgressShown = modelState.getState() == State.LOADING;

			listFooterBP
					.setVisibility(isFooterProgressShown ? View.VISIBLE : View.GONE);
			listFooterErrLL
					.setVisibility(isFooterErrorShown ? View.VISIBLE : View.GONE);

			gridFooterBP
					.setVisibility(isFooterProgressShown ? View.VISIBLE : View.INVISIBLE);
			gridFooterErrLL
					.setVisibility(isFooterErrorShown ? View.VISIBLE : View.INVISIBLE);

			// Footer divider is drawn only while progress or an error may show in the footer.
			booksListVLv.setFooterDividersEnabled(!isAllLoaded);

			if (isFooterErrorShown) {
				int error = StringUtils.getErrorMessageId(modelState
						.getException());
				listFooterErrVTv.setText(error);
				gridFooterErrVTv.setText(error);
			}

			List<ItemShort> validItems = getValidItems(modelState.getItems());
			// Adapters are refilled only after a clean load or when the list adapter is still
			// empty. During LOADING or after a paging error they keep their old items: 20 shown,
			// next page loading, still 20; load ends with 40, both get 40.
			if (isAllLoaded || listAdapter.getItems().size() == 0) {
				listAdapter.setItems(validItems);
				listAdapter.notifyDataSetChanged();

				// When the new data is shorter than what the grid holds, for example 40 before and
				// 20 after a settings change, the grid is reset before the new items are set.
				if (gridAdapter.getItems().size() > validItems.size()) {
					booksGridVGv.reset();
				}
				gridAdapter.setItems(validItems);
				gridAdapter.notifyDataSetChanged();
			}

			// re-attach the grid footer if it is not attached anywhere
			if (booksGridVGv.getFooterViewsCount() == 0
					&& gridFooterV.getParent() == null) {
				booksGridVGv.addFooterView(gridFooterV);
			}
		}
		
		// Reapplied on each state change so that only the list or the grid matching the display
		// mode is visible.
		setListsVisibility();
		
		// Controls are usable only while the list area is shown, not during full-screen progress
		// or error.
		sortOrderBtnCxb.setEnabled(isListShown);
		displatyModeBtnCxb.setEnabled(isListShown);
		contentLangVSp.setEnabled(isListShown);
		adjustLangSpinner();	
	}

	/**
	 * Hides the spinner while there are no languages. Otherwise it builds the adapter once, on the
	 * first call where languages exist, and later calls leave it unchanged. The listener is
	 * attached after setSelection, and the position guard in onItemSelected also covers any
	 * initial selection event.
	 */
	private void adjustLangSpinner() {

		List<Language> langsList = contentSettingsModel.getContentLanguages();
		if (langsList.size() == 0) {
			contentLangVSp.setVisibility(View.INVISIBLE);
		} else if (contentLangVSp.getAdapter() == null) {

			contentLangVSp.setVisibility(View.VISIBLE);

			LangSpinnerAdapter adapterLangs = new LangSpinnerAdapter(
					ApplicationContainer.getContext(),
					contentSettingsModel.getContentLanguages());

			contentLangVSp.setAdapter(adapterLangs);
			contentLangVSp.setSelection(contentSettingsModel.getCurrentLangPositionInContentLangList());
			contentLangVSp.setOnItemSelectedListener(onItemSelectedListener);
		}

	}

	/**
	 * Builds a new list in the same order, keeping only items with contributors, id, picture URL,
	 * price, title and at least one file. Both adapters get this copy rather than the model's
	 * list.
	 */
	private List<ItemShort> getValidItems(List<ItemShort> items) {
		List<ItemShort> result = new ArrayList<ItemShort>();
		for (ItemShort item : items) {
			boolean isValidItem = item.getContributorsList() != null
					&& item.getFiles() != null
					&& item.getFiles().size() != 0
					&& item.getId() != null
					&& item.getPictureUrl() != null
					&& item.getPrice() != null
					&& item.getTitle() != null;
			if (isValidItem) {
				result.add(item);
			}
		}

		return result;
	}

}
