/*
 * Reads its content context from the arguments, and its sort type from a per-context activity
 * preference, in onCreate, and makes an adapter that outlives the page's views. onCreateView wires
 * both a list and a grid to this fragment; setTypeViewContent binds the adapter to one of them and
 * hides the other. Reloads go through handleFilterOrSorting, which hands a SortFilterState to
 * UiHandler; onResume, onFragmentSelected and onScroll each first take and clear UiHandler's
 * reinit flag for the context, so a pending change causes one forced reload. setSize passes the
 * book count to the adapter, and long presses drive an action mode over the adapter's checked ids.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.adapters.GridAdapterHelper;
import com.cyvevo.bookstall.adapters.ListAdapterHelper;
import com.cyvevo.bookstall.adapters.SimpleAndroidLibraryAdapter;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.widget.SaCustomMenuView;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the library pager: the books of a content context (all, recent, favorites) as a
 * list or a grid, in the sort and filter its arguments give. A tap opens the book (or, when the
 * library picks a shortcut, returns the book's shortcut); a long press starts a selection with
 * book card, open with, favourite, shortcut and delete. The list and grid switch and the sorting
 * sit in the bottom panel of the fabric.
 */
public class PageFragment extends SherlockFragment implements IPageFragmentOperation, IRefreshController,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SaCustomMenuView.OnTypeViewChangeListener, SaCustomMenuView.OnSortingChangeListener {

	/**
	 * What mHandler receives once the shortcut work passed to LibraryUtils.createShortcut reports
	 * back; it closes the progress dialog.
	 */
	private static final int MSG_SHORTCUT_CREATED = 1;
	/**
	 * Prefix of the activity preference key that keeps each context's chosen sort, for example
	 * "sortType." followed by "SIMPLE_PAGE_RECENT".
	 */
	private static final String KEY_SORT_TYPE = "sortType.";

	private ContentContext mContentContext;
	private TypeViewContent mTypeViewContent;
	private SortType mSortType;
	private Preferences mPreferences;
	private UiHandler mUiHandler;
	private SaConfig mConfig;
	private SimpleAndroidLibraryAdapter mAdapter;
	private ListView mList;
	private GridView mGrid;
	private TextView mEmpty;
	private SaCustomMenuView mCustomMenu;
	private ActionMode mActionMode;
	/**
	 * Set only while a shortcut is still being made; otherwise null.
	 */
	private ProgressDialog mProgressDialog;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No dialog is shown when createShortcut finished at once, so a message then has
			// nothing to close.
			if (msg.what == MSG_SHORTCUT_CREATED && mProgressDialog != null) {
				// Allowing state loss lets the message close the dialog even if it arrives after
				// the activity saved its state.
				mProgressDialog.dismissAllowingStateLoss();
				mProgressDialog = null;
			}
		}
	};

	private final View.OnClickListener mFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row view's tag holds its position; the cached book is null while that position
			// is not loaded, and the tap is then ignored.
			final BookT book = mUiHandler.getBookFromCache(mContentContext, (Integer) v.getTag());
			if (book != null)
				setFavorite(book, !book.isFavorite());
		}
	};

	public static PageFragment newInstance(Bundle args) {
		PageFragment fragment = new PageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		mContentContext = ContentContext.valueOf(args.getString("contentContext"));
		mPreferences = new Preferences(getActivity());
		// A saved sort for this context wins over the one in the arguments, which serves only as
		// the default.
		mSortType = SortType.valueOf(getActivity().getPreferences(0).getString(KEY_SORT_TYPE + mContentContext.name(),
				args.getString("sortType")));
		// The host activity must be a LibraryActivity, or this cast fails.
		mUiHandler = ((LibraryActivity) getActivity()).getUiHandler();
		mConfig = new SaConfig(getActivity());
		// kept with the fragment: the pager drops and makes again the view of a page out of sight
		mAdapter = new SimpleAndroidLibraryAdapter(getActivity(), TypeViewContent.LIST, mContentContext, mConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.sa_page_fragment, container, false);
		mList = (ListView) v.findViewById(R.id.sa_list);
		mGrid = (GridView) v.findViewById(R.id.sa_grid);
		mEmpty = (TextView) v.findViewById(android.R.id.empty);
		mEmpty.setText(getArguments().getInt("emptyTextResource", R.string.empty_library));
		mGrid.setNumColumns(mConfig.getNumColumns(getActivity()));
		for (AbsListView list : new AbsListView[] { mList, mGrid }) {
			list.setOnScrollListener(this);
			list.setOnItemClickListener(this);
			list.setOnItemLongClickListener(this);
		}
		// The list or grid choice is one preference under LIBRARY_DISPLAY, shared by every page
		// rather than kept per context.
		setTypeViewContent(mPreferences.getTypeViewContent(ContentContext.LIBRARY_DISPLAY));
		return v;
	}

	private void setTypeViewContent(TypeViewContent typeViewContent) {
		mTypeViewContent = typeViewContent;
		mAdapter.setTypeViewContent(typeViewContent);
		final AbsListView list;
		// Only one view holds the adapter at a time: the other gets a null adapter and is hidden,
		// so the shared adapter never feeds two views.
		if (typeViewContent == TypeViewContent.SKETCH) {
			mAdapter.setAdapterHelper(getActivity(), new GridAdapterHelper(mAdapter, mConfig,
					getResources().getConfiguration().orientation));
			list = mGrid;
			mList.setAdapter(null);
			mGrid.setAdapter(mAdapter);
		} else {
			final ListAdapterHelper helper = new ListAdapterHelper(getActivity(), mFavoriteClickListener);
			// Rows show the time added only while sorting by it, so onSortingChanged rebuilds this
			// helper when the sort changes.
			helper.setShowTimeAdded(mSortType == SortType.TIME_ADDED);
			mAdapter.setAdapterHelper(getActivity(), helper);
			list = mList;
			mGrid.setAdapter(null);
			mList.setAdapter(mAdapter);
		}
		mList.setVisibility(list == mList ? View.VISIBLE : View.GONE);
		mGrid.setVisibility(list == mGrid ? View.VISIBLE : View.GONE);
		list.setEmptyView(mEmpty);
	}

	private AbsListView getCurrentList() {
		return mTypeViewContent == TypeViewContent.SKETCH ? mGrid : mList;
	}

	@Override
	public void onResume() {
		super.onResume();
		// back on the shelf, a page reloads when the library may have changed meanwhile
		final boolean reinit = mUiHandler.isNeedToReinitContentContext(mContentContext);
		// The flag is cleared before the reload, so a scroll or a selection right after does not
		// start a second forced reload.
		mUiHandler.removeWaitingReinitContentContext(mContentContext);
		// A false force lets UiHandler skip the reload when the sort and filter state is
		// unchanged.
		handleFilterOrSorting(reinit);
		// Only the page marked firstPage in its arguments selects itself here.
		if (getArguments().getBoolean("firstPage"))
			onFragmentSelected();
	}

	/**
	 * Adds the filter from the arguments, if any, and then the sorting. The direction from the
	 * arguments applies only while the current sort type is the one the arguments name; otherwise
	 * TIME_ADDED sorts DES and every other type sorts ASC. For example, arguments TIME_ADDED with
	 * ASC keep ASC, another chosen type sorts ASC, and choosing TIME_ADDED again gives back ASC.
	 */
	private SortFilterState getSortFilterState() {
		final Bundle args = getArguments();
		SortFilterState sfs = new SortFilterState();
		final String filterType = args.getString("filterType");
		// filterOp and filterValue are read only when filterType is present, and filterOp must
		// then be present too, since valueOf throws on null.
		if (filterType != null)
			sfs = sfs.add(new FilterSetting(FilterType.valueOf(filterType), FilterOp.valueOf(args.getString("filterOp")),
					args.getString("filterValue")));
		final SortDirection direction = mSortType.name().equals(args.getString("sortType"))
				? SortDirection.valueOf(args.getString("sortDirection"))
				: mSortType == SortType.TIME_ADDED ? SortDirection.DES : SortDirection.ASC;
		return sfs.add(new SortingSetting(mSortType, direction));
	}

	@Override
	public void handleFilterOrSorting(boolean force) {
		mUiHandler.onFilterOrSortingChange(getSortFilterState(), mContentContext, force);
	}

	@Override
	public boolean setSize(int size, ContentContext contentContext, boolean scrollToTop) {
		// Counts of other contexts are refused, so a caller can offer a count to each page in
		// turn.
		if (contentContext != mContentContext)
			return false;
		mAdapter.setCount(size);
		// getView is null while the page's view is destroyed; the count still reaches the adapter,
		// which outlives the view.
		if (scrollToTop && getView() != null)
			getCurrentList().setSelection(0);
		return true;
	}

	@Override
	public void onFragmentSelected() {
		if (getView() == null)
			return;
		// Another page may have switched between list and grid while this one was out of sight,
		// because the choice is shared.
		final TypeViewContent tvc = mPreferences.getTypeViewContent(ContentContext.LIBRARY_DISPLAY);
		if (tvc != mTypeViewContent)
			setTypeViewContent(tvc);
		// The same take-and-clear as in onResume, so a change that came in while the page was
		// unselected reloads it now.
		if (mUiHandler.isNeedToReinitContentContext(mContentContext)) {
			mUiHandler.removeWaitingReinitContentContext(mContentContext);
			handleFilterOrSorting(true);
		}
		final AbsListView list = getCurrentList();
		// Visible positions are reported only for a context UiHandler lists.
		if (mUiHandler.getAllContentContexts().contains(mContentContext))
			mUiHandler.setVisiblePositions(list.getFirstVisiblePosition(), list.getLastVisiblePosition(), mContentContext,
				mAdapter);
		showCustomMenu();
		((SimpleAndroidLibraryFabric) mUiHandler.getFabric()).onTypeViewContentChanged();
	}

	/**
	 * The menu view is made once per fragment, with the orientation it had then, and is moved into
	 * the fabric's shared bottom panel in place of the previous page's menu.
	 */
	private void showCustomMenu() {
		final ViewGroup panel = ((SimpleAndroidLibraryFabric) mUiHandler.getFabric()).getBottomCustomMenuPanel();
		if (mCustomMenu == null)
			mCustomMenu = new SaCustomMenuView(getActivity(),
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		mCustomMenu.setTypeView(mTypeViewContent, this);
		// The recent page has no sorting control, and its sort type is never set on the menu.
		mCustomMenu.setWithSorting(mContentContext != ContentContext.SIMPLE_PAGE_RECENT);
		if (mContentContext != ContentContext.SIMPLE_PAGE_RECENT)
			mCustomMenu.setSortType(mSortType, this);
		// posted: a page is first selected while the pager lays itself out, and a view added to
		// the panel then would not be laid out
		panel.post(new Runnable() {
			@Override
			public void run() {
				panel.removeAllViews();
				panel.addView(mCustomMenu);
			}
		});
	}

	@Override
	public void onTypeViewChanged(TypeViewContent typeViewContent) {
		mUiHandler.getFabric().onTypeViewContentChange(typeViewContent);
		// Saving the choice lets the other pages pick it up in onFragmentSelected.
		mPreferences.setTypeViewContent(typeViewContent, ContentContext.LIBRARY_DISPLAY);
		setTypeViewContent(typeViewContent);
		((SimpleAndroidLibraryFabric) mUiHandler.getFabric()).onTypeViewContentChanged();
		mCustomMenu.setTypeView(typeViewContent, this);
	}

	@Override
	public void onSortingChanged(SortType sortType) {
		// Choosing the sort already in use does nothing.
		if (sortType != mSortType) {
			mSortType = sortType;
			// The key is per context, so each page remembers its own sort.
			getActivity().getPreferences(0).edit().putString(KEY_SORT_TYPE + mContentContext.name(), sortType.name())
					.commit();
			// Only the list is rebuilt, so that its rows show or hide the time added for the new
			// sort.
			if (mTypeViewContent == TypeViewContent.LIST)
				setTypeViewContent(TypeViewContent.LIST);
			// Forced, since the sort has changed.
			handleFilterOrSorting(true);
		}
	}

	@Override
	public IRefreshController getRefreshController() {
		return this;
	}

	@Override
	public boolean isReadyForPull() {
		final AbsListView list = getCurrentList();
		// Ready for a pull only at the very top: the first item is shown and its top is not
		// scrolled above the padding; an empty view counts as top.
		return list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	@Override
	public boolean onBackPressed() {
		// An open selection takes the back key and ends it.
		if (mActionMode != null) {
			mActionMode.finish();
			return true;
		}
		return false;
	}

	@Override
	public void closeActionMode() {
		if (mActionMode != null)
			mActionMode.finish();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Events from the view not in use, or from a page whose context is not visible, are
		// ignored.
		if (view == getCurrentList() && mUiHandler.getVisibleContentContexts().contains(mContentContext)) {
			// the page shown reloads once the library changed under it (a scan ended, say)
			if (mUiHandler.isNeedToReinitContentContext(mContentContext)) {
				mUiHandler.removeWaitingReinitContentContext(mContentContext);
				handleFilterOrSorting(true);
			}
			// The last visible position is first plus count minus one; for example, first 10 with
			// 8 visible reports 10 to 17.
			mUiHandler.setVisiblePositions(firstVisibleItem, firstVisibleItem + visibleItemCount - 1, mContentContext,
					mAdapter);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions not yet loaded have no book, so the tap is ignored.
		final BookT book = mUiHandler.getBookFromCache(mContentContext, position);
		if (book == null)
			return;
		// During a selection a tap toggles the item; unchecking the last one ends the mode,
		// otherwise invalidate makes onPrepareActionMode refresh the title and menu.
		if (mActionMode != null) {
			mAdapter.performItemClick(position, book.getId());
			if (mAdapter.getCheckedItemCount() == 0)
				mActionMode.finish();
			else
				mActionMode.invalidate();
		} else if (mUiHandler.getLibraryState() == LibraryState.CREATE_SHORTCUT) {
			createShortcut(book);
		} else {
			mUiHandler.openBook(book, false, false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A selection starts only in FULL_STATE, on a loaded book, and not while one is already
		// open; returning true consumes the press in every case, so no click follows it.
		if (mActionMode == null && mUiHandler.getLibraryState() == LibraryState.FULL_STATE
				&& mUiHandler.getBookFromCache(mContentContext, position) != null) {
			// Choice mode and mActionMode are set before onItemClick, so that call takes the
			// selection branch and checks the pressed item.
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			onItemClick(parent, view, position, id);
		}
		return true;
	}

	private void createShortcut(BookT book) {
		// When this reports the shortcut as not done yet, a spinner that cannot be cancelled waits
		// until MSG_SHORTCUT_CREATED reaches mHandler.
		final boolean done = LibraryUtils.createShortcut(getActivity(), book, null, mHandler, MSG_SHORTCUT_CREATED,
				mUiHandler.getLibraryState(), mUiHandler);
		if (!done) {
			mProgressDialog = ProgressDialog.newInstance(BaseDialogFragment.DLG_PAGE_FRAGMENT_PROGRESS, -1);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getFragmentManager(), "progress");
		}
	}

	private void setFavorite(BookT book, boolean favorite) {
		// The favourite tag is written as the text "true" or "false"; SingleBookUpdater also marks
		// every context for a reload.
		mUiHandler.getSingleBookUpdater().setTag(book, BookTags.TAG_IS_FAVORITE, Boolean.toString(favorite));
	}

	private List<BookT> getCheckedBooks() {
		final List<BookT> books = new ArrayList<BookT>();
		// Checked ids whose books are no longer in the UiHandler cache are skipped, so this list
		// can be shorter than the count shown.
		for (Long id : mAdapter.getCheckedItemSet()) {
			final BookT book = mUiHandler.getBookFromCache(id);
			if (book != null)
				books.add(book);
		}
		return books;
	}

	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.sa_menu_page_context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final int count = mAdapter.getCheckedItemCount();
			mode.setTitle(getString(R.string.items_selected, count));
			// Book info, open with and shortcut act on one book, so they show only when exactly
			// one is checked.
			menu.findItem(R.id.menu_book_info).setVisible(count == 1);
			menu.findItem(R.id.menu_open_with).setVisible(count == 1);
			menu.findItem(R.id.menu_shortcut).setVisible(count == 1);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final List<BookT> books = getCheckedBooks();
			final int id = item.getItemId();
			if (books.isEmpty()) {
				// nothing loaded is checked
			} else if (id == R.id.menu_book_info) {
				Intent intent = new Intent(getActivity(), BookInfoActivity.class);
				intent.putExtra("book", books.get(0));
				startActivity(intent);
			} else if (id == R.id.menu_open_with) {
				mUiHandler.openBook(books.get(0), true, false);
			} else if (id == R.id.menu_shortcut) {
				createShortcut(books.get(0));
			} else if (id == R.id.menu_favorite) {
				// all checked books become favourites, unless all already are: then none is
				boolean allFavorite = true;
				// With three books checked and one of them a favourite, allFavorite is false and
				// all three become favourites; with all three favourites, all three are cleared.
				for (BookT book : books)
					allFavorite &= book.isFavorite();
				for (BookT book : books)
					setFavorite(book, !allFavorite);
			} else if (id == R.id.menu_delete) {
				final ArrayList<String> files = new ArrayList<String>();
				// A book can have several paths, and each one is listed for deletion.
				for (BookT book : books)
					for (String path : book.getPaths())
						files.add(path);
				Bundle b = new Bundle();
				b.putStringArrayList("filelist_to_delete", files);
				// Nothing is deleted here: the paths travel as the dialog's input data and the
				// dialog id tells the receiver which question was answered; OK is the positive
				// button, and timeout 0 keeps the dialog open.
				ToastDialog.newInstance(BaseDialogFragment.DLG_DELETE_BOOKS_CONFIRM, getString(R.string.menu_delete_title),
						getString(R.string.delete_books_confirm, books.size()), android.R.string.cancel,
						android.R.string.ok, 0, b).show(getFragmentManager(), "dlg.delete_books");
			}
			// Every action ends the selection, including when no loaded book was checked.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the choice mode here covers every way the mode ends: the back key, the
			// finish after an action, or unchecking the last item.
			mActionMode = null;
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	};
}
