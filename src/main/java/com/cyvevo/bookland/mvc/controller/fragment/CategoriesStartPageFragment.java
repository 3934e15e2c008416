/*
 * Lists categories for the CategoriesActivity's current category: its subcategories, or, when it
 * has none, the categories under its parent, found by walking the loaded category tree. The list
 * is built in onActivityCreated because it needs both the activity and the ListView from
 * onCreateView. Clicking a different category starts a CategoriesActivity for it, and finishes the
 * current one when both categories share a parent.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.adapter.CategoriesAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the subcategories of the current category, or its
 * sibling categories when it has none.
 */
public class CategoriesStartPageFragment extends Fragment {
	
	private CategoriesAdapter adapter;
	private ListView catVLV;
	private CategoryTreeModel categoryTreeModel;

	public static CategoriesStartPageFragment newInstance() {
		return new CategoriesStartPageFragment();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CategoriesStartPageFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetched here and used only by getCategoriesByPath.
		categoryTreeModel = ModelsFactory.getCategoryTreeModel();
		
		Category category = ((CategoriesActivity)getActivity()).getCategory();
			
		List<Category> catlist = new ArrayList<Category>();

		List<Category> subCats = category.getSubCategories();

		// The parent path is found by dropping one trailing slash and cutting at the last "/"; for
		// example "/a/b/c/" becomes "/a/b/c", then "/a/b". Requires a "/" to remain, since
		// otherwise lastIndexOf returns -1 and substring throws.
		if (subCats == null || subCats.size() == 0) {
			String catPath = category.getPath();
			if (catPath.endsWith("/")) {
				catPath = catPath.substring(0, catPath.length() - 1);
			}
			String parentPath = catPath.substring(0, catPath.lastIndexOf("/"));
			catlist = getCategoriesByPath(parentPath);
		} else {
			catlist = subCats;
		}
		
		adapter = new CategoriesAdapter(getActivity(), catlist);
		catVLV.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_view_styled,
				container, false);

		catVLV = (ListView) view.findViewById(R.id.lv_simple);

		View footerView = inflater.inflate(R.layout.books_list_empty_footer, catVLV, false);
		catVLV.addFooterView(footerView);
		catVLV.setFooterDividersEnabled(false);
		catVLV.setOnItemClickListener(onItemClickListener);
		
		return view;
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterOfCategories, View view,
				int position, long id) {
			Category categoryClicked = (Category) adapterOfCategories
					.getItemAtPosition(position);
			if (categoryClicked != null) {
				CategoriesActivity catActivity = (CategoriesActivity) getActivity();
				String categoryClickedPath = categoryClicked.getPath();
				String currentCategoryPath = catActivity.getCategory().getPath();

				// Clicking the current category itself does nothing.
				if (!categoryClickedPath.equals(currentCategoryPath)) {
					CategoriesActivity.start(getActivity(), categoryClicked);
					// The search starts two characters from the end, so a trailing slash is
					// skipped: "/a/b/" (length 5) searches from index 3 and finds index 2, giving
					// "/a", the same result as "/a/b".
					String categoryClickedParentPath = categoryClickedPath
							.substring(0, categoryClickedPath.lastIndexOf("/", Math.max(0, categoryClickedPath.length() - 2)));
					String currentCategoryParentPath = currentCategoryPath
							.substring(0, currentCategoryPath.lastIndexOf("/", Math.max(0, currentCategoryPath.length() - 2)));
					if (categoryClickedParentPath
							.equals(currentCategoryParentPath)) {
						// For siblings, the current screen is replaced instead of stacked beneath
						// the new one.
						catActivity.finish();
					}
				}
			}
		}
	};
	
	/**
	 * Walks the tree along the joined path segments and collects the children of the last one. The
	 * first segment is not matched on its own: the search starts in the second-level list with the
	 * first two joined. Matching is by whole path segments, and the first match wins. A category
	 * on the way without subcategories stops the walk and leaves the result as it is. A missing
	 * segment clears the result.
	 */
	private void getCategoryChildrenByCategoryPathStack(
			List<String> categoriesPathStackList, List<Category> catListToReturn, 
			List<Category> catListToBrowse) {
		if (!categoriesPathStackList.isEmpty()) {
			List<Category> tempCategories = catListToBrowse;
			String tempPath = categoriesPathStackList.get(0);
			boolean categoryFound;
			// Example: for the stack ["/a","/b","/c"], step 1 looks for "/a/b" in the second-level
			// list and descends into its subcategories, and step 2 matches "/a/b/c" there and
			// returns its children. A stack of one segment never enters the loop and leaves the
			// result empty.
			for (int i = 1; i < categoriesPathStackList.size(); i++) {
				tempPath = tempPath + categoriesPathStackList.get(i);
				categoryFound = false;
				for (Category category : tempCategories) {
					// The "/" suffix keeps "/a/bc" from matching "/a/b", while "/a/b/" still
					// matches.
					if (category.getPath().equals(tempPath) || category.getPath().startsWith(tempPath + "/")) {
						categoryFound = true;
						List<Category> subCats = category.getSubCategories();
						if (subCats != null && subCats.size() != 0) {
							if (i == categoriesPathStackList.size() - 1) {
								catListToReturn.addAll(subCats);
								return;
							} else {
								tempCategories = subCats;
								// Leaves the inner loop and moves on to the next segment,
								// searching the matched category's children.
								break;
							}
						} else {
							return;
						}
					}
				}
				if (!categoryFound) {
					catListToReturn.clear();
					break;
				}
			}
		}
	}
	
	/**
	 * Returns an empty list when the path is empty or the tree is not loaded successfully. When
	 * the walk finds nothing, it returns the model's second-level list itself, not a copy.
	 */
	private List<Category> getCategoriesByPath(String path) {
		List<Category> catListToReturn;
		if(!StringUtils.isEmptyOrNull(path)) {
			String separator = "/";
			List<String> pathStack = new ArrayList<String>();
			String tempPath = path;
			
			// Splits the path into "/"-led segments: "/a/b/c" gives "/a" and "/b", then "/c" is
			// added whole once its only "/" is at index 0. A trailing "/" is dropped, because the
			// leftover "/" has length 1 and ends the loop.
			while (tempPath.length() > 1 && tempPath.contains(separator)) {
				if (tempPath.lastIndexOf(separator) == 0) {
					pathStack.add(tempPath);
					break;
				}
				pathStack.add(tempPath.substring(0,	tempPath.indexOf(separator, 1)));
				tempPath = tempPath.substring(tempPath.indexOf(separator, 1), tempPath.length());
			}
			if (categoryTreeModel.getState().isLoadedSuccessfully()) {
				catListToReturn = new ArrayList<Category>();
				List<Category> fullStartPageCategoriesList = categoryTreeModel
						.getState().getSecondLevelCategoriesList();
				getCategoryChildrenByCategoryPathStack(pathStack, catListToReturn, 
						fullStartPageCategoriesList);
				if (catListToReturn.isEmpty()) {
					catListToReturn = fullStartPageCategoriesList;
				}
			} else {
				catListToReturn = new ArrayList<Category>();
			}
		} else {
			catListToReturn = new ArrayList<Category>();
		}
		return catListToReturn;
	}
}
