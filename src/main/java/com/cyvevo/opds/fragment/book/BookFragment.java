/*
 * Shows the detail page of one catalog entry: four cursor loaders, keyed by the entry id and page
 * id from the arguments, fetch the entry row, its categories, its download and buy links, and its
 * feed and web links. Each result is first formatted into fields and then bound to views. When the
 * arguments carry a Bundle under "arg.savedState", the entry, category and button fields are
 * restored from it and bound directly, and only the appendix loader runs. Button clicks, link
 * spans and description links are passed to the host activity through OnBookFragmentCallback. A
 * preference change redisplays the cover.
 */
package com.cyvevo.opds.fragment.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvevo.opds.R;
import com.cyvevo.opds.db.data.DataCursorLoader;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.CustomLinkMovementMethod;
import com.cyvevo.opds.util.FragmentUtil;
import com.cyvevo.opds.util.Util;
import com.cyvevo.slidingmenu.ICustomActionBarHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loader results are told apart by loader id in onLoadFinished. The fragment passes itself as the
 * preference listener to the SettingsManager built in onCreateView, which is released in
 * onDestroyView.
 */
public class BookFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys in the state Bundle, written by saveEntryData and read by the Bundle overloads of the
	 * init methods; EXTRA_CATEGORIES is written with the entry data but read by
	 * initCategoryData(Bundle).
	 */
	private static final String EXTRA_TITLE = "extra.title";
	private static final String EXTRA_AUTHORS = "extra.authors";
	private static final String EXTRA_CATEGORIES = "extra.categories";
	private static final String EXTRA_INFO = "extra.info";
	private static final String EXTRA_CONTENT = "extra.content";
	private static final String EXTRA_CONTENT_TAG_CONTAINS = "extra.contentTagContains";

	/**
	 * The four button arrays are saved as parallel arrays, so index i in each one describes the
	 * same link row.
	 */
	private static final String EXTRA_BUTTON_LINK_IDS = "extra.button.linkIds";
	private static final String EXTRA_BUTTON_HREFS = "extra.button.hrefs";
	private static final String EXTRA_BUTTON_FORMATS = "extra.button.formats";
	private static final String EXTRA_BUTTON_PRICES = "extra.button.prices";

	/**
	 * Keys of the arguments Bundle filled by newInstance.
	 */
	private static final String ARG_CATALOG_ID = "arg.catalogId";
	private static final String ARG_ENTRY_ID = "arg.entryId";
	private static final String ARG_PAGE_ID = "arg.pageId";
	private static final String ARG_SUBTITLE = "arg.subtitle";
	private static final String ARG_ICON = "arg.icon";
	private static final String ARG_TERM_SEARCH = "arg.termSearch";
	private static final String ARG_HAS_SEARCH = "arg.hasSearch";

	/**
	 * Ids for loaders held by the activity's loader manager rather than the fragment's, which is
	 * why onDestroyView destroys all four explicitly.
	 */
	private static final int LOADER_ID_ENTRY = 100;
	private static final int LOADER_ID_CATEGORY = 101;
	private static final int LOADER_ID_BOOK_LINKS = 102;
	private static final int LOADER_ID_APPENDIX_LINKS = 103;

	/**
	 * The book drawable is shown while loading and when the URL is null, so passing null when
	 * covers are disabled shows a placeholder; images are cached in memory only.
	 */
	private static final DisplayImageOptions COVER_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.opds_ic_book)
			.showImageForEmptyUri(R.drawable.opds_ic_book)
			.resetViewBeforeLoading(true).cacheInMemory(true)
			.cacheOnDisc(false)
			.decodingOptions(new BitmapFactory.Options()).build();

	/**
	 * Column order matters: initCategoryData reads label at index 0 and term at index 1.
	 */
	private static String[] CATEGORY_PROJECTION = { "label",
			"term" };

	/**
	 * initBookLinkData reads these by position: 0 href, 1 linkType ordinal, 2 MIME data type, 3
	 * prices, 4 _id.
	 */
	private static String[] LINK_BOOKS_PROJECTION = { "href",
			"linkType", "dataType", "prices", "_id" };

	/**
	 * Read from the arguments in onActivityCreated before any loader starts; every loader's
	 * selection or URI uses mEntryId, and each loader is given mPageId.
	 */
	private long mEntryId;
	private int mPageId;

	/**
	 * Display values, formatted from the entry cursor or restored from saved state; mContent and
	 * mContentTagContains may be rewritten by updateContentIfNeeded.
	 */
	private CharSequence mTitle;
	private CharSequence mAuthors;
	private CharSequence mCategories;
	private CharSequence mInfo;
	private String mContent;
	private boolean mContentTagContains;
	private String mCoverUrl;

	/**
	 * Parallel arrays sized to the link cursor's row count; a download slot has a format and link
	 * id, a buy slot has a price, and the href is null for an acquisition row of an unknown MIME
	 * type.
	 */
	private long[] mBookLinkIdArray;
	private String[] mBookHrefArray;
	private String[] mBookFormatArray;
	private String[] mBookPriceArray;

	private ImageView mCoverView;

	private TextView mTitleView;
	private View mContentLineView;
	private WebView mContentView;
	private LinearLayout mButtonsLayout;
	private TextView mAuthorsView;
	private View mCategoriesLineView;
	private TextView mCategoriesView;
	private View mInfoLineView;
	private TextView mInfoView;

	private ICustomActionBarHelper mActionBar;
	private IDataOperationManager mOperations;

	private SettingsManager mSettings;

	/**
	 * Builds the feed and web link rows from the appendix cursor and routes their clicks to
	 * mOnAppendixLinkClickListener.
	 */
	private AppendixLinkViewBuilder mAppendixLinkViewHelper;

	/**
	 * The host activity, set in onAttach; every click handler in this class forwards to it.
	 */
	private OnBookFragmentCallback mOnBookCallback;

	public interface OnBookFragmentCallback {
		
		void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors);

		void onBuyButtonClicked(String href);

		void onWebLinkClicked(String href);

		void onCategoryLinkClicked(long catalogId, String term);

		void onCustomQueryClicked(String query);

	}

	/**
	 * Packs every parameter into the arguments so the values survive re-creation of the fragment.
	 */
	public static final BookFragment newInstance(long catalogId, long entryId,
			int pageId, String subtitle, byte[] icon, String termSearch, boolean hasSearch) {
		BookFragment fragment = new BookFragment();
		final Bundle args = new Bundle();
		args.putLong(ARG_CATALOG_ID, catalogId);
		args.putLong(ARG_ENTRY_ID, entryId);
		args.putInt(ARG_PAGE_ID, pageId);
		args.putString(ARG_SUBTITLE, subtitle);
		args.putByteArray(ARG_ICON, icon);
		args.putString(ARG_TERM_SEARCH, termSearch);
		args.putBoolean(ARG_HAS_SEARCH, hasSearch);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// All three casts need the host activity to implement ICustomActionBarHelper,
		// IDataOperationManager and OnBookFragmentCallback, or attaching throws
		// ClassCastException.
		mActionBar = (ICustomActionBarHelper) activity;
		mOperations = (IDataOperationManager) activity;
		mOnBookCallback = (OnBookFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		mSettings = new SettingsManager(getSherlockActivity(), this);
		// Inflated with a null parent, so the container is not used for the root's layout params.
		View v = inflater.inflate(R.layout.opds_book_fragment, null);
		mCoverView = (ImageView) v.findViewById(R.id.opds_cover);
		mTitleView = (TextView) v.findViewById(R.id.opds_title);
		mAuthorsView = (TextView) v.findViewById(R.id.opds_authors);
		mButtonsLayout = (LinearLayout) v.findViewById(R.id.opds_buttons);
		mCategoriesLineView = v.findViewById(R.id.opds_categories_line);
		mCategoriesView = (TextView) v.findViewById(R.id.opds_categories);
		mInfoLineView = v.findViewById(R.id.opds_info_line);
		mInfoView = (TextView) v.findViewById(R.id.opds_info);
		mContentLineView = v.findViewById(R.id.opds_content_line);
		mContentView = (WebView) v.findViewById(R.id.opds_content);
		mAppendixLinkViewHelper = new AppendixLinkViewBuilder(
				(ViewGroup) v.findViewById(R.id.opds_appendix_link_layout),
				v.findViewById(R.id.opds_appendix_link_line),
				mOnAppendixLinkClickListener);
		// Link spans in the authors text go to the custom query callback, and those in the
		// categories text go to the category callback.
		mAuthorsView.setMovementMethod(new CustomLinkMovementMethod(mOnCustomQueryLinkMovementMethodListener));
		mCategoriesView.setMovementMethod(new CustomLinkMovementMethod(mOnCategoryLinkMovementMethodListener));
		mContentView.setClickable(false);
		mContentView.getSettings().setUserAgentString("1");
		// JavaScript stays off, and the client set next intercepts navigation so taps on
		// description links reach the callback instead of loading inside the view.
		mContentView.getSettings().setJavaScriptEnabled(false);
		mContentView.setWebViewClient(mWebViewClient);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		// A Bundle stored in the arguments; when present, the entry, category and button loaders
		// are skipped.
		final Bundle outState = (Bundle) args.getParcelable("arg.savedState");
		mEntryId = args.getLong(ARG_ENTRY_ID);
		mPageId = args.getInt(ARG_PAGE_ID);
		final String subtitle = args.getString(ARG_SUBTITLE);
		mActionBar.setActionbarSubtitle(subtitle);
		if (outState != null) {
			initEntryData(outState);
			initCategoryData(outState);
			initBookLinkData(outState);
			bindEntryData();
			bindCategoryData();
			bindBookLinkData();
		} else {
			// restartLoader replaces any earlier loader with the same id, so each query runs
			// against the current mEntryId.
			getSherlockActivity().getSupportLoaderManager()
					.restartLoader(LOADER_ID_ENTRY, null, this);
			getSherlockActivity().getSupportLoaderManager()
					.restartLoader(LOADER_ID_CATEGORY, null, this);
			getSherlockActivity().getSupportLoaderManager()
					.restartLoader(LOADER_ID_BOOK_LINKS, null, this);
		}
		// Appendix links are not part of the saved state, so this loader runs in both branches.
		getSherlockActivity().getSupportLoaderManager()
				.restartLoader(LOADER_ID_APPENDIX_LINKS, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Categories are written by saveEntryData along with the entry fields.
		super.onSaveInstanceState(outState);
		saveEntryData(outState);
		saveBookLinkData(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the SettingsManager created in onCreateView.
		mSettings.release();
		LoaderManager loaders = getSherlockActivity().getSupportLoaderManager();
		loaders.destroyLoader(LOADER_ID_ENTRY);
		loaders.destroyLoader(LOADER_ID_CATEGORY);
		loaders.destroyLoader(LOADER_ID_BOOK_LINKS);
		loaders.destroyLoader(LOADER_ID_APPENDIX_LINKS);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle data) {
		// Stays null for an id not handled below.
		DataCursorLoader loader = null;
		switch (loaderId) {
		case LOADER_ID_ENTRY:
			// The entry URI with mEntryId appended, so the cursor holds at most that one row.
			Uri uri_entry = ContentUris.withAppendedId(DataTables.Entry.CONTENT_URI, mEntryId);
			loader = new DataCursorLoader(getSherlockActivity(), uri_entry, EntryData.PROJECTION, null, null, null, mOperations, mPageId);
			break;
		case LOADER_ID_CATEGORY:
			final long categoryEntryId = mEntryId;
			// The selection is built by concatenating the numeric id, with no selection arguments.
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Category.CONTENT_URI, CATEGORY_PROJECTION,
					"_entryId = " + categoryEntryId, null, null, mOperations, mPageId);
			break;
		case LOADER_ID_BOOK_LINKS:
			final long linkEntryId = mEntryId;
			// The linkType column holds LinkType ordinals, so a row passes when its stored value
			// equals ACQUISITION.ordinal() or BUY.ordinal().
			final int linkAcquisitionType = LinkType.ACQUISITION.ordinal();
			final int buyType = LinkType.BUY.ordinal();
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Link.CONTENT_URI, LINK_BOOKS_PROJECTION,
					"_entryId = " + linkEntryId + " AND (linkType = " + linkAcquisitionType + " OR " +
						"linkType = " + buyType + ")", null, null, mOperations, mPageId);
			break;
		case LOADER_ID_APPENDIX_LINKS:
			final long linkAppendixEntryId = mEntryId;
			final int feedType = LinkType.FEED.ordinal();
			final int htmlType = LinkType.HTML.ordinal();
			// Keeps feed and web links whose title is neither null nor blank; TRIM also drops
			// titles made only of spaces.
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Link.CONTENT_URI, AppendixLinkViewBuilder.LINK_APPENDIX_PROJECTION,
					"_entryId = " + linkAppendixEntryId +
						" AND (title IS NOT NULL AND " + " TRIM(title) != '') AND (" +
						"linkType = " + feedType + " OR " +
						"linkType = " + htmlType + ")", null, null, mOperations, mPageId);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Entry, category and link results are reformatted into fields and then bound; the
		// appendix cursor is handed straight to the builder.
		switch (loader.getId()) {
		case LOADER_ID_ENTRY:
			initEntryData(c);
			bindEntryData();
			break;
		case LOADER_ID_CATEGORY:
			initCategoryData(c);
			bindCategoryData();
			break;
		case LOADER_ID_BOOK_LINKS:
			initBookLinkData(c);
			bindBookLinkData();
			break;
		case LOADER_ID_APPENDIX_LINKS:
			initAppedixLinkData(c);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {}

	private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The holder was set as the tag in bindBookLinkData.
			final DownloadLinkHolder holder = (DownloadLinkHolder) v.getTag();
			mOnBookCallback.onDownloadButtonClicked(holder.catalogId,
					holder.linkId, holder.title, holder.authors);
		}
	};
	
	private View.OnClickListener mOnBuyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mOnBookCallback.onBuyButtonClicked((String) v.getTag());
		}
	};

	private View.OnClickListener mOnAppendixLinkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The href and the link type ordinal are read from view tags keyed by opds_host and
			// opds_line; the ordinal is mapped back through LinkType.values().
			final String href = (String) v.getTag(R.id.opds_host);
			final int typeIndex = (Integer) v.getTag(R.id.opds_line);
			final LinkType type = LinkType.values()[typeIndex];

			if (LinkType.HTML.equals(type)) {
				mOnBookCallback.onWebLinkClicked(href);
			} else if (LinkType.FEED.equals(type)) {
				// For a feed link the href is passed as the term, together with the catalog id
				// from the arguments.
				mOnBookCallback.onCategoryLinkClicked(getArguments().getLong(ARG_CATALOG_ID), href);
			}
		}
	};
	
	private CustomLinkMovementMethod.OnCustomLinkMovementMethodListener mOnCategoryLinkMovementMethodListener = new CustomLinkMovementMethod.OnCustomLinkMovementMethodListener() {

		@Override
		public void onCustomLinkClicked(TextView view, String term) {
			mOnBookCallback.onCategoryLinkClicked(getArguments().getLong(ARG_CATALOG_ID), term);
		}
	};
	
	private CustomLinkMovementMethod.OnCustomLinkMovementMethodListener mOnCustomQueryLinkMovementMethodListener = new CustomLinkMovementMethod.OnCustomLinkMovementMethodListener() {

		@Override
		public void onCustomLinkClicked(TextView view, String query) {
			mOnBookCallback.onCustomQueryClicked(query);
		}
	};
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mOnBookCallback.onWebLinkClicked(url);
			// Returning true stops the WebView from loading the URL itself.
			return true;
		}
	};

	private void initEntryData(Cursor c) {
		// A null or empty cursor leaves all entry fields as they were.
		if (c != null && c.moveToFirst()) {
			final String title = c.getString(EntryData.TITLE_INDEX);
			// The flag column is stored as an integer; any value above zero counts as true.
			mTitle = Util.formatTextWithTags(title, c.getInt(EntryData.TITLE_TAG_CONTAINS_INDEX) > 0);
			mContent = c.getString(EntryData.CONTENT_INDEX);
			mContentTagContains = c.getInt(EntryData.CONTENT_TAG_CONTAINS_INDEX) > 0;
			mCoverUrl = c.getString(EntryData.IMAGE_INDEX);
			// Authors are formatted with the ARG_HAS_SEARCH flag, which is passed through to
			// FragmentUtil.
			mAuthors = FragmentUtil.formatSearchTerm(
					c.getString(EntryData.AUTHORS_INDEX), getArguments().getBoolean(ARG_HAS_SEARCH));
			mInfo = FragmentUtil.formatInfo(
					getSherlockActivity(),
					FragmentUtil.formatLanguage(c.getString(EntryData.LANGUAGE_INDEX)),
					c.getString(EntryData.RIGHTS_INDEX),
					c.getString(EntryData.CONTRIBUTOR_INDEX),
					c.getString(EntryData.PUBLISHER_INDEX),
					FragmentUtil.formatDate(getSherlockActivity(), c.getString(EntryData.PUBLISHED_INDEX)),
					FragmentUtil.formatDate(getSherlockActivity(), c.getString(EntryData.ISSUED_INDEX)),
					c.getString(EntryData.INFO_FORMATS_INDEX),
					c.getString(EntryData.ISBNS_INDEX),
					c.getString(EntryData.EXTENTS_INDEX));
			// Runs after mContent and its flag are set, and before bindEntryData reads them.
			updateContentIfNeeded();
		}
	}

	/**
	 * Restores five values; categories are restored by initCategoryData(Bundle).
	 */
	private void initEntryData(Bundle outState) {
		mTitle = outState.getCharSequence(EXTRA_TITLE);
		mAuthors = outState.getCharSequence(EXTRA_AUTHORS);
		mInfo = outState.getCharSequence(EXTRA_INFO);
		mContent = outState.getString(EXTRA_CONTENT);
		mContentTagContains = outState.getBoolean(EXTRA_CONTENT_TAG_CONTAINS);
	}

	private void bindEntryData() {
		mActionBar.setActionbarTitle(mTitle);
		// A null URI makes the loader show the placeholder set by showImageForEmptyUri.
		ImageLoader.getInstance().displayImage(isLoadCover() ? mCoverUrl : null, mCoverView, COVER_DISPLAY_IMAGE_OPTIONS);
		mTitleView.setText(mTitle);
		mAuthorsView.setText(mAuthors);
		// The info and content views are only ever made visible here; empty values leave them as
		// inflated.
		if (!TextUtils.isEmpty(mInfo)) {
			mInfoView.setText(mInfo);
			mInfoView.setVisibility(View.VISIBLE);
			mInfoLineView.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(mContent)) {
			String bgColor = Util.getColorAsString(getSherlockActivity(), R.color.opds_book_bg);
			// The page is built from the background colour and content and loaded as base64; a
			// null result leaves the content view untouched.
			String base64encoded = FragmentUtil.generateWebSourceBase64(bgColor, mContent, mContentTagContains);
			if (base64encoded != null) {
				mContentView.loadData(base64encoded, "text/html; charset=UTF-8", "base64");
				mContentView.setVisibility(View.VISIBLE);
				mContentLineView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void saveEntryData(Bundle outState) {
		if (outState != null) {
			outState.putCharSequence(EXTRA_TITLE, mTitle);
			outState.putCharSequence(EXTRA_AUTHORS, mAuthors);
			outState.putCharSequence(EXTRA_CATEGORIES, mCategories);
			outState.putCharSequence(EXTRA_INFO, mInfo);
			outState.putString(EXTRA_CONTENT, mContent);
			outState.putBoolean(EXTRA_CONTENT_TAG_CONTAINS, mContentTagContains);
		}
	}

	private void initCategoryData(Cursor c) {
		// Each row's label and term are appended together with the search term from the arguments;
		// if nothing is appended, mCategories keeps its earlier value.
		if (c != null && c.moveToFirst()) {
			final String term = getArguments().getString(ARG_TERM_SEARCH);
			final StringBuilder sb = new StringBuilder();
			do {
				FragmentUtil.appendCategoryRow(sb, c.getString(0), c.getString(1), term);
			} while (c.moveToNext());
			if (sb.length() > 0) {
				mCategories = Html.fromHtml(sb.toString());
			}
		}
	}

	private void initCategoryData(Bundle outState) {
		mCategories = outState.getCharSequence(EXTRA_CATEGORIES);
	}

	private void bindCategoryData() {
		if (!TextUtils.isEmpty(mCategories)) {
			mCategoriesView.setText(mCategories);
			mCategoriesView.setVisibility(View.VISIBLE);
			mCategoriesLineView.setVisibility(View.VISIBLE);
		}
	}

	private void initBookLinkData(Cursor c) {
		if (c != null && c.moveToFirst()) {
			// Arrays are sized to every row, and i counts rows, not buttons: rows [acquisition
			// with unknown MIME, buy] give hrefs [null, href2], so only one button is built.
			final int count = c.getCount();
			mBookLinkIdArray = new long[count];
			mBookHrefArray = new String[count];
			mBookFormatArray = new String[count];
			mBookPriceArray = new String[count];
			int i = 0;
			// Column indices follow LINK_BOOKS_PROJECTION
			do {
				// Maps the stored ordinal back to a LinkType.
				final LinkType linkType = LinkType.values()[c.getInt(1)];
				if (LinkType.ACQUISITION.equals(linkType)) {
					// getByMimeType returning null leaves the slot's href null, so
					// bindBookLinkData skips that row.
					final BookType bookType = BookType.getByMimeType(c.getString(2));
					if (bookType != null) {
						mBookHrefArray[i] = c.getString(0);
						mBookFormatArray[i] = bookType.toString();
						mBookLinkIdArray[i] = c.getLong(4);
					}
				} else if (LinkType.BUY.equals(linkType)) {
					mBookHrefArray[i] = c.getString(0);
					mBookPriceArray[i] = c.getString(3);
					// A buy link with an empty price gets the label "0.00 USD".
					if (TextUtils.isEmpty(mBookPriceArray[i])) {
						mBookPriceArray[i] = "0.00 USD";
					}
				}
				i++;
			} while (c.moveToNext());
		}
	}

	private void initBookLinkData(Bundle outState) {
		mBookLinkIdArray = outState.getLongArray(EXTRA_BUTTON_LINK_IDS);
		mBookHrefArray = outState.getStringArray(EXTRA_BUTTON_HREFS);
		mBookFormatArray = outState.getStringArray(EXTRA_BUTTON_FORMATS);
		mBookPriceArray = outState.getStringArray(EXTRA_BUTTON_PRICES);
	}

	private void bindBookLinkData() {
		// Clearing first keeps a second bind from duplicating buttons.
		mButtonsLayout.removeAllViews();
		if (mBookHrefArray != null) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Layout params margins are in pixels.
			params.rightMargin = 8;
			params.leftMargin = 8;
			for (int i = 0; i < mBookHrefArray.length; i++) {
				// A download row has a format and no price and a buy row the reverse, so each
				// non-null href yields one button.
				if (mBookHrefArray[i] != null) {
					if (mBookFormatArray[i] != null) {
						final DownloadLinkHolder holder = new DownloadLinkHolder();
						holder.catalogId = getArguments().getLong(ARG_CATALOG_ID);
						holder.linkId = mBookLinkIdArray[i];
						// An empty title or author list is passed to the callback as null.
						holder.title = !TextUtils.isEmpty(mTitle) ? mTitle.toString() : null;
						holder.authors = !TextUtils.isEmpty(mAuthors) ? mAuthors.toString() : null;
						final Button b = new Button(getSherlockActivity());
						b.setText(mBookFormatArray[i]);
						b.setOnClickListener(mOnDownloadClickListener);
						b.setBackgroundResource(R.drawable.opds_btn_green);
						b.setTag(holder);
						mButtonsLayout.addView(b, params);
					} else if (mBookPriceArray[i] != null) {
						final Button b = new Button(getSherlockActivity());
						b.setText(mBookPriceArray[i]);
						b.setOnClickListener(mOnBuyClickListener);
						b.setBackgroundResource(R.drawable.opds_btn_green);
						// The buy button's tag is the href string that mOnBuyClickListener casts
						// back.
						b.setTag(mBookHrefArray[i]);
						mButtonsLayout.addView(b, params);
					}
				}
			}
		}
	}

	private void saveBookLinkData(Bundle outState) {
		if (outState != null) {
			// With no link rows the arrays stay null; null arrays are stored, and after a restore
			// bindBookLinkData only clears the layout.
			outState.putLongArray(EXTRA_BUTTON_LINK_IDS, mBookLinkIdArray);
			outState.putStringArray(EXTRA_BUTTON_HREFS, mBookHrefArray);
			outState.putStringArray(EXTRA_BUTTON_FORMATS, mBookFormatArray);
			outState.putStringArray(EXTRA_BUTTON_PRICES, mBookPriceArray);
		}
	}

	private void initAppedixLinkData(Cursor c) {
		// The builder receives the cursor as is and builds the link rows from it.
		mAppendixLinkViewHelper.changeCursor(getSherlockActivity(), c);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Any preference key triggers this, and isLoadCover is re-evaluated against the current
		// setting and network.
		ImageLoader.getInstance().displayImage(isLoadCover() ? mCoverUrl : null, mCoverView, COVER_DISPLAY_IMAGE_OPTIONS);
	}

	/**
	 * "none" gives false, "all" gives true, and any other value, null included, gives true only
	 * when the active network is Wi-Fi.
	 */
	private boolean isLoadCover() {
		boolean isLoad = true;
		final String loadCoverPermission = mSettings.getCoverLoadPermission();
		if ("none".equals(loadCoverPermission)) {
			isLoad = false;
		} else if (!"all".equals(loadCoverPermission)) {
			isLoad = Util.getActiveNetworkType(getSherlockActivity()) == ConnectivityManager.TYPE_WIFI;
		}
		return isLoad;
	}

	/**
	 * Decides whether the content is treated as HTML. Text with no tags but with character
	 * references is decoded first, then checked again, because decoding can produce tags. For
	 * example, "&lt;b&gt;Hi&lt;/b&gt;" has no tag, decodes to "<b>Hi</b>", and so sets the flag.
	 * Content already flagged or empty is left alone.
	 */
	private void updateContentIfNeeded() {
		if (!mContentTagContains && !TextUtils.isEmpty(mContent)) {
			Matcher m = HTML_TAG_PATTERN.matcher(mContent);
			if (!m.find()) {
				m = HTML_SPEC_SYMBOLS_PATTERN.matcher(mContent);
				if (m.find()) {
					mContent = Html.fromHtml(mContent).toString();
				}
				m = HTML_TAG_PATTERN.matcher(mContent);
				if (m.find()) {
					mContentTagContains = true;
				}
			} else {
				mContentTagContains = true;
			}
		}
	}

	/**
	 * Each index must match the position of its column in PROJECTION, since initEntryData reads by
	 * position.
	 */
	private static class EntryData {

		static final int TITLE_INDEX = 0;
		static final int TITLE_TAG_CONTAINS_INDEX = 1;
		static final int CONTENT_INDEX = 2;
		static final int CONTENT_TAG_CONTAINS_INDEX = 3;
		static final int IMAGE_INDEX = 4;
		static final int AUTHORS_INDEX = 5;
		static final int LANGUAGE_INDEX = 6;
		static final int RIGHTS_INDEX = 7;
		static final int CONTRIBUTOR_INDEX = 8;
		static final int PUBLISHER_INDEX = 9;
		static final int PUBLISHED_INDEX = 10;
		static final int ISSUED_INDEX = 11;
		static final int INFO_FORMATS_INDEX = 12;
		static final int ISBNS_INDEX = 13;
		static final int EXTENTS_INDEX = 14;

		static final String[] PROJECTION = {
			"title",
			"titleTagContains",
			"content",
			"contentTagContains",
			"image",
			"authors",
			"language",
			"rights",
			"contributor",
			"publisher",
			"publicshed",
			"issued",
			"infoFormats",
			"isbns",
			"extents"
		};
	}

	/**
	 * Tag of a download button, filled in bindBookLinkData and read by mOnDownloadClickListener.
	 */
	private class DownloadLinkHolder {

		long catalogId;
		long linkId;
		String title;
		String authors;
	}

	/**
	 * Matches '<', any run of characters other than '>', then '>', such as "<p>" or "<br/>".
	 */
	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]*>");
	/**
	 * Matches either '&' followed by word characters, or '#', digits and ';'; one match anywhere
	 * triggers decoding in updateContentIfNeeded.
	 */
	private static final Pattern HTML_SPEC_SYMBOLS_PATTERN = Pattern.compile("&([\\w]+)|(#[\\d]+);");

}
