/*
 * Lists the second-level categories from the shared CategoryTreeModel and switches between the
 * list, a progress bar and an error layout with a reload button, according to the tree state. The
 * model is fetched in the constructor. onCreateView sets up the views, renders the current state
 * and then subscribes to the model; onDestroyView unsubscribes. Clicking a category opens
 * CategoriesActivity for it, and reload asks the model to load the tree again, with the result
 * arriving through the listener.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.adapter.CategoriesAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel.CategoryTreeState;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel.CategoryTreeStateListener;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import java.util.List;

/**
 * A fragment showing the list of second level categories.
 */
public class CategoriesListFragment extends Fragment {

	private CategoryTreeModel categoryTreeModel;

	private CategoriesAdapter adapter;
	private ListView catVLV;
	private View reloadLayV;
	private ProgressBar progressBP;

	public static CategoriesListFragment newInstance() {
		return new CategoriesListFragment();
	}

	/**
	 * Public no-argument constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CategoriesListFragment() {
		// Fetched in the constructor, so the model is available before any view exists.
		categoryTreeModel = ModelsFactory.getCategoryTreeModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_categories_list,
				container, false);

		catVLV = (ListView) view.findViewById(R.id.lv_simple);
		progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
		reloadLayV = view.findViewById(R.id.v_error_description);
		Button reloadBtn = (Button) view.findViewById(R.id.btn_reload);
		reloadBtn.setOnClickListener(onClickListener);

		View footerView = inflater.inflate(R.layout.books_list_empty_footer,
				catVLV, false);
		// The footer row has null item data, which the click listener skips.
		catVLV.addFooterView(footerView);
		catVLV.setFooterDividersEnabled(false);
		catVLV.setOnItemClickListener(onItemClickListener);

		// The current state is rendered before the listener is added.
		CategoryTreeState modelState = categoryTreeModel.getState();
		setUIbyState(modelState);
		categoryTreeModel.addListener(categoryTreeListener);

		return view;
	}

	@Override
	public void onDestroyView() {
		categoryTreeModel.removeListener(categoryTreeListener);
		super.onDestroyView();
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterOfCategories, View view,
				int position, long id) {
			Category categoryClicked = (Category) adapterOfCategories
					.getItemAtPosition(position);
			if (categoryClicked != null) {
				CategoriesActivity.start(getActivity(), categoryClicked);
			}
		}
	};

	private CategoryTreeStateListener categoryTreeListener = new CategoryTreeStateListener() {

		@Override
		public void onStateChanged(CategoryTreeState state) {
			setUIbyState(state);
		}
	};

	/**
	 * When getState() returns 1, only the progress bar shows. The list shows only when the state
	 * is not 1 and there is no exception, and the error layout depends on the exception alone.
	 */
	private void setUIbyState(CategoryTreeState state) {
		catVLV
				.setVisibility(state.getState() != 1
						&& state.getException() == null ? View.VISIBLE
						: View.GONE);
		progressBP
				.setVisibility(state.getState() == 1 ? View.VISIBLE
						: View.GONE);
		reloadLayV
				.setVisibility(state.getException() != null ? View.VISIBLE
						: View.GONE);

		// The adapter is created on the first successful load and reused afterwards. The list is
		// read from the model's current state, not from the state passed in.
		if (state.isLoadedSuccessfully()) {
			List<Category> catList = categoryTreeModel.getState()
					.getSecondLevelCategoriesList();
			if (adapter == null) {
				adapter = new CategoriesAdapter(getActivity(), catList);
				catVLV.setAdapter(adapter);
			}
			adapter.setItems(catList);
			adapter.notifyDataSetChanged();
		}
		// The message is chosen by comparing the exception message with "no internet"; any other
		// message, null included, gives the generic network error.
		if (state.getException() != null) {
			TextView categoryTreeLoadingErrorVTv = (TextView) reloadLayV
					.findViewById(R.id.tv_load_error_description);
			categoryTreeLoadingErrorVTv.setText("no internet"
					.equals(state.getException().getMessage()) ? R.string.error_no_internet
					: R.string.error_network_error);
		}
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reload:
				categoryTreeModel.loadCategoryTree();
				break;
			}

		}
	};
}
