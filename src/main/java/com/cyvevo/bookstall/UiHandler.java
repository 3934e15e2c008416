/*
 * Coordinates a book-library screen from one Handler thread. It keeps per-content-context state
 * (sort/filter, visible range, adapter), a static id-to-BookT cache and an LRU cache of cover
 * bitmaps. Book loads go to RequestBooksHandler and covers to ThumbnailHandler; their results come
 * back as messages here and refresh the adapters. Setup completes only after all three of
 * RequestBooksHandler, ThumbnailHandler and the fabric are set. onStart/onStop bind and unbind the
 * scanner service, and onResume/onPause register and unregister the scanner broadcast receiver.
 */
package com.cyvevo.bookstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.widget.BaseAdapter;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.cache.BookCacheIds;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.OnFilterSortingChangeListeners;
import com.cyvevo.bookstall.interfaces.TypeDisplay;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.util.SyncLongSparceArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UiHandler extends Handler implements IBookDataRequester, OnFilterSortingChangeListeners,
																ContentContext.IReineterContentContextChangeListener,
																OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener
{
	/**
	 * Delay in milliseconds before MSG_VERIFY_BOOKT_INFO re-checks a context's cache. Every path
	 * that sends a book request schedules this check first.
	 */
	private static final int BOOK_REQUEST_TIMEOUT = 2000;
	/**
	 * The obj of this message is normally an ObtainBook holding loaded books for one content
	 * context.
	 */
	public static final int MSG_RESPONSE_BOOKT_INFO = 501;
	public static final int MSG_VERIFY_BOOKT_INFO = 502;
	/**
	 * Codes follow on from 502, so bind, unbind and data-changed are 503, 504 and 505.
	 */
	public static final int MSG_BIND_SERVICE = MSG_VERIFY_BOOKT_INFO + 1;
	public static final int MSG_UNBIND_SERVICE = MSG_BIND_SERVICE + 1;
	public static final int MSG_DATA_SET_CHANGED = MSG_UNBIND_SERVICE + 1;

	/**
	 * Codes passed to LibraryAbstractFabric.onHandleAction, numbered 1 to 4. KEY_SCAN_FORCE_USER
	 * is the Bundle key sent with SCAN_FORCE_COMPLETED to say whether scanForce started the scan.
	 */
	public static class Actions
	{
		public static final int SCAN_FORCE_STARTED = 1;
		public static final int SCAN_FORCE_COMPLETED = SCAN_FORCE_STARTED + 1;
		public static final int SCAN_WORK = SCAN_FORCE_COMPLETED + 1;
		public static final int UPDATE_CURRENT_LIST = SCAN_WORK + 1;
		public static final String KEY_SCAN_FORCE_USER = "isScanForceUser";
	}

	/**
	 * Per-context state, stored at the context's ordinal in mContentInsides. needReinit asks the
	 * view to reload when the context is shown. isVisible is set only for the current context by
	 * setCurrentContentContext.
	 */
	private final static class ContentContextInside
	{
		final ContentContext contentContext;
		final BookCacheIds bookCacheIds;
		SortFilterState sortFilterState;
		BaseAdapter adapter;
		boolean needReinit;
		boolean isVisible;

		ContentContextInside(ContentContext contentContext)
		{
			this.contentContext = contentContext;
			bookCacheIds = new BookCacheIds(contentContext);
		}

		/**
		 * Only the id cache is reset; sortFilterState and adapter stay so a later request can
		 * reuse them.
		 */
		void clearResources()
		{
			bookCacheIds.reset();
		}
	}

	/**
	 * Identifies one bind request so that duplicate binds are skipped by
	 * mServiceConnections.contains. The hash is computed once from all three fields with
	 * multiplier 31, matching equals, which compares the same three fields. None of the arguments
	 * may be null, because hashCode is called on each.
	 */
	private static class BindStruct
	{
		BindStruct(Intent intent, ServiceConnection serviceConnection, AnotherThreadHandler threadHandler)
		{
			this.intent = intent;
			this.serviceConnection = serviceConnection;
			this.threadHandler = threadHandler;
			final int prime = 31;
			int result = 1;
			result = prime * result + intent.hashCode();
			result = prime * result + serviceConnection.hashCode();
			result = prime * result + threadHandler.hashCode();
			hashCode = result;
		}

		final Intent intent;
		final ServiceConnection serviceConnection;
		final AnotherThreadHandler threadHandler;
		final int hashCode;

		@Override
		public int hashCode()
		{
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BindStruct other = (BindStruct) obj;
			if (!intent.equals(other.intent))
				return false;
			if (!serviceConnection.equals(other.serviceConnection))
				return false;
			if (!threadHandler.equals(other.threadHandler))
				return false;
			return true;
		}

	}

	private Activity mActivity;
	private FragmentManager mFragmentManager;
	private LibraryState mLibraryState;
	private LruCache<BookT, Bitmap> mBitmapCache;
	/**
	 * These three fields are static, so they are shared by every UiHandler instance and outlive
	 * any single one. mContentInsides is indexed by ContentContext ordinal, and entries stay null
	 * for contexts the fabric does not support.
	 */
	private static EnumSet<ContentContext> mContentContexts = EnumSet.noneOf(ContentContext.class);
	private static ContentContextInside[] mContentInsides = new ContentContextInside[ContentContext.VALUES.length];
	/**
	 * Maps book id to BookT. Iteration over it is done inside synchronized (mBookCache).
	 */
	private static SyncLongSparceArray<BookT> mBookCache = new SyncLongSparceArray<BookT>();
	private RequestBooksHandler mRequestBooksHandler;
	private ThumbnailHandler mThumbnailHandler;
	private LibraryAbstractFabric mLibraryAbstractFabric;
	private SingleBookUpdater mSingleBookUpdater;
	/**
	 * Starts true so the first onResume calls onStart.
	 */
	private boolean mStopped = true;
	private TypeDisplay mTypeDisplay = TypeDisplay.COLOR;
	/**
	 * Copy-on-write, so destroy can iterate while unbindServiceInternally removes entries.
	 */
	private List<BindStruct> mServiceConnections = new CopyOnWriteArrayList<BindStruct>();
	private BroadcastReceiver mScannerCompleteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
		{
			final String action = broadcastIntent.getAction();
			if (action.equals("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_START"))
			{
				mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_STARTED, null);
			}
			else if (action.equals("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK"))
			{
				// For a newly added book, visible contexts reload at once. Hidden ones drop their
				// ids and are flagged to reload when shown.
				for (ContentContextInside cci : mContentInsides)
				{
					if (cci != null)
					{
						if (cci.isVisible)
							doInitialBookRequest(cci);
						else
						{
							cci.clearResources();
							cci.needReinit = true;
						}
					}
				}
			}
			else
			{
				// Any other registered action is the scan-complete broadcast. It marks every
				// cached book outdated under the cache lock, then reports whether the scan was
				// user-forced and clears that flag.
				if (action.equals("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE"))
				{
					synchronized (mBookCache)
					{
						for (int i = 0; i < mBookCache.size(); i++)
							mBookCache.valueAt(i).outdated = true;
					}
					Bundle b = new Bundle();
					b.putBoolean(Actions.KEY_SCAN_FORCE_USER, mIsScanForce);
					mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_COMPLETED, b);
					mIsScanForce = false;
				}
				// Runs after scan completion and also for any other unmatched action.
				reinitContent();
			}
		}
	};
	/**
	 * Binding to the scanner service is done in onStart. On connect, the fabric gets SCAN_WORK
	 * only if the scanner is working and not in the WORK_FILE_SCAN state, posted onto this
	 * handler's queue.
	 */
	private ServiceConnection mScannerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mScanInfoClient = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mScanInfoClient = IScanInfoClient.Stub.asInterface(service);
			try
			{
				final ScannerState ss = ScannerState.valueOf(mScanInfoClient.getScannerState());
				final boolean in = mScanInfoClient.isScannerWork() && ss != ScannerState.WORK_FILE_SCAN;
				if (in)
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							mLibraryAbstractFabric.onHandleAction(Actions.SCAN_WORK, null);
						}
					});
				}
			}
			catch (RemoteException e)
			{
				Log.w("BookStall", e, "RemoteException");
			}
		}
	};
	private boolean mIsScanForce;
	private IScanInfoClient mScanInfoClient;
	private Intent mOpenBookIntent;
	private long mWaitedLaunchedBookId = -1;
	private boolean mSetResultForActivityBeforeFinish;

	/**
	 * The cover cache budget is measured in kilobytes. For example, a 96 MB heap gives maxMemory
	 * 98304 KB and a cache of 16384 KB.
	 */
	public UiHandler(Activity activity, FragmentManager fragmentManager, LibraryState libState, Intent startAppIntent)
	{
		mActivity = activity;
		mSetResultForActivityBeforeFinish = false;
		mFragmentManager = fragmentManager;
		mLibraryState = libState;

		// Get the Max available memory
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/6th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 6;
		mBitmapCache = new LruCache<BookT, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(BookT book, Bitmap bitmap)
			{
				// The cache size will be measured in kilobytes rather than number of items.
				if (bitmap != null && !bitmap.isRecycled())
				{
					// For example, a 100x150 ARGB_8888 bitmap has 400 row bytes, so 400*150 =
					// 60000 bytes, which counts as 58 KB. Bitmaps under 1 KB, null or recycled
					// bitmaps count as 1.
					final int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
					int Kb = bitmapSize / 1024;
					if (Kb == 0)
						Kb = 1;
					return Kb;
				}
				return 1;
			}

		};
	}

	public ThumbnailHandler getThumbnailHandler()
	{
		return mThumbnailHandler;
	}

	public RequestBooksHandler getRequestBooksHandler()
	{
		return mRequestBooksHandler;
	}

	/**
	 * Returns the id stored by saveWaitedInfoBookId, or -1 if none was saved.
	 */
	long getWaitedOpenBook()
	{
		return mWaitedLaunchedBookId;
	}

	/**
	 * The same receiver is registered twice: the add-book filter also requires CATEGORY_DEFAULT.
	 * The single unregisterReceiver call in onPause removes both registrations.
	 */
	private void registerScannerReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE");
		filter.addAction("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_START");
		context.registerReceiver(mScannerCompleteReceiver, filter);

		IntentFilter filterAddBook = new IntentFilter("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
		filterAddBook.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(mScannerCompleteReceiver, filterAddBook);
	}

	void onPause()
	{
		mActivity.unregisterReceiver(mScannerCompleteReceiver);
	}

	/**
	 * Re-registers for scanner broadcasts, flags contexts for reload and resumes the thumbnail
	 * thread. It calls onStart only if stopped, so a resume after a plain pause does not rebind
	 * the scanner.
	 */
	void onResume()
	{
		registerScannerReceiver(mActivity);
		reinitContent();
		mThumbnailHandler.onResume();
		if (mStopped)
			onStart();
	}

	/**
	 * Only contexts that already have a sort/filter state are flagged. Contexts that were never
	 * filtered load on their first onFilterOrSortingChange instead.
	 */
	private void reinitContent()
	{
		for (ContentContextInside cci : mContentInsides)
			if (cci != null && cci.sortFilterState != null)
				cci.needReinit = true;
	}

	/**
	 * Reload flags for contexts the fabric supports. Unsupported contexts have null entries, so
	 * they are ignored and report false.
	 */
	public void addWaitingReinitContentContext(ContentContext cc)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		if (cci != null)
			cci.needReinit = true;
	}

	public boolean isNeedToReinitContentContext(ContentContext cc)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		boolean b;
		if (cci != null)
			b = cci.needReinit;
		else
			b = false;
		return b;
	}

	public void removeWaitingReinitContentContext(ContentContext cc)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		if (cci != null)
			cci.needReinit = false;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// The thumbnail handler is told the book cache changed even when obj is not an ObtainBook.
		case MSG_RESPONSE_BOOKT_INFO:
			if (msg.obj instanceof ObtainBook)
				onBooksObtained((ObtainBook) msg.obj);
			mThumbnailHandler.bookCacheChange();
			break;
		// Skipped while another book message is pending for the context. The cache passes if the
		// total is known (>= 0) and each id in getSnapshotBooksIds(2) is cached. Otherwise a
		// forced request is sent along with another verify, so the check repeats every 2000 ms
		// until it passes, the handler stops, or makeForcedBookRequest returns null.
		case MSG_VERIFY_BOOKT_INFO:
			final ContentContextInside cci = (ContentContextInside) msg.obj;
			if (!mRequestBooksHandler.hasBookMessage(cci.contentContext))
			{
				boolean ok = false;
				ok = cci.bookCacheIds.getBookTotal() >= 0;
				final long[] ll = cci.bookCacheIds.getSnapshotBooksIds(2);
				if (ll != null)
					for (long id : ll)
					{
						if (mBookCache.get(id) == null)
						{
							ok = false;
							break;
						}
					}

				if (!ok && !mStopped)
				{
					final ObtainBook obtainBook = cci.bookCacheIds.makeForcedBookRequest(cci.sortFilterState);
					if (obtainBook != null)
					{
						sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci),
								BOOK_REQUEST_TIMEOUT);

						mRequestBooksHandler.obtainBooksAsync(obtainBook);
					}

				}
			}
			break;
		case MSG_BIND_SERVICE:
			BindStruct bs = (BindStruct) msg.obj;
			bindServiceInternally(bs);
			break;
		case MSG_UNBIND_SERVICE:
			bs = (BindStruct) msg.obj;
			unbindServiceInternally(bs);
			break;
		case MSG_DATA_SET_CHANGED:
			notifyDataChangedInternally((ContentContext) msg.obj);
			break;
		// Handles a thumbnail response made for a shortcut. It scales the image to the launcher
		// icon size, signals the requester's handler with its result code, and creates the
		// shortcut from a copy of CreateShortcut that holds the bitmap.
		case 10001:
			final ResponseThumbnail res = (ResponseThumbnail) msg.obj;
			final Bitmap bm = res.image == null ? null : LibraryUtils.getScaledIconBitmap(res.image,
					GlobalUtils.getLauncherIconSize(mActivity));
			final CreateShortcut cr = res.obtainThumbnail.createShortcut;
			if (cr.handler != null)
				Message.obtain(cr.handler, cr.msgHandlerResultShortcut).sendToTarget();
			CreateShortcut cr2 = new CreateShortcut(cr, bm);
			LibraryUtils.createShortcut(cr2, mActivity, this);
			break;
		default:
			break;
		}
	}

	public IScanInfoClient getScanInfoClient()
	{
		return mScanInfoClient;
	}

	public LibraryState getLibraryState()
	{
		return mLibraryState;
	}

	/**
	 * Returns the shared static cache itself, not a copy.
	 */
	LongSparseArray<BookT> getBookCache()
	{
		return mBookCache;
	}

	/**
	 * Assumes the context has an entry; an unsupported context throws NullPointerException here.
	 */
	int getStartVisiblePosition(ContentContext cc)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		return cci.bookCacheIds.getStartVisible();
	}

	int getEndVisiblePosition(ContentContext cc)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		return cci.bookCacheIds.getEndVisible();
	}

	BookCacheIds getBookCache(ContentContext cc)
	{
		return mContentInsides[cc.ordinal()].bookCacheIds;
	}

	public SingleBookUpdater getSingleBookUpdater()
	{
		return mSingleBookUpdater;
	}

	/**
	 * A null book gives null without touching the cache.
	 */
	public Bitmap getCoverFromCache(int position, BookT book)
	{
		return book != null ? mBitmapCache.get(book) : null;
	}

	public boolean isThumbnailExist(BookT book)
	{
		return mBitmapCache.get(book) != null;
	}

	/**
	 * An existing cover is kept. Replacing a cover goes through responseForRequestThumbnail, which
	 * removes the old one first.
	 */
	public void addCoverToCache(BookT book, Bitmap bitmap)
	{
		if (!isThumbnailExist(book))
		{
			mBitmapCache.put(book, bitmap);
		}
	}

	/**
	 * A request tied to a list position; ObtainThumbnail is created with its cache flag true.
	 */
	public void addWaitingImage(int position, ContentContext contentContext, CoverSizes cs, BookT book)
	{
		final ObtainThumbnail obtainThumbnail = new ObtainThumbnail(contentContext, true);
		obtainThumbnail.book = book;
		obtainThumbnail.position = position;
		obtainThumbnail.coverSizes = cs;

		mThumbnailHandler.obtainThumb(obtainThumbnail);
	}

	/**
	 * Not tied to a list position (-1). The result goes to the caller's handler with the given
	 * what code, and the caller decides whether it is cached.
	 */
	public void getAsyncImage(BookT book, ContentContext contentContext, CoverSizes covesSizes, Handler responseHandler,
			int responseWhat, boolean addToCahce)
	{
		final ObtainThumbnail obtainThumbnail = new ObtainThumbnail(contentContext, addToCahce);
		obtainThumbnail.book = book;
		obtainThumbnail.position = -1;
		obtainThumbnail.coverSizes = covesSizes;
		obtainThumbnail.toHandler = responseHandler;
		obtainThumbnail.toHandlerWhat = responseWhat;

		mThumbnailHandler.obtainThumb(obtainThumbnail);
	}

	public void setTypeDisplay(TypeDisplay typeDisplay)
	{
		mTypeDisplay = typeDisplay;
	}

	public TypeDisplay getTypeDisplay()
	{
		return mTypeDisplay;
	}

	public void clearContetContextResources(ContentContext cc)
	{
		ContentContextInside cci = mContentInsides[cc.ordinal()];
		cci.clearResources();
	}

	/**
	 * Swaps in the new cover and schedules one adapter refresh per context, 100 ms later.
	 * hasMessages matches obj by identity, so a burst of covers for one context gives a single
	 * notify.
	 */
	public void responseForRequestThumbnail(ResponseThumbnail responseThumbnail)
	{
		BookT book = responseThumbnail.obtainThumbnail.book;
		if (book != null)
		{
			final Bitmap bitmap = mBitmapCache.get(book);
			if (bitmap != null)
				mBitmapCache.remove(book);
			if (responseThumbnail.image != null)
			{
				mBitmapCache.put(responseThumbnail.obtainThumbnail.book, responseThumbnail.image);
				final ContentContext contentContext = responseThumbnail.obtainThumbnail.contentContext;
				if (!hasMessages(MSG_DATA_SET_CHANGED, contentContext))
					sendMessageDelayed(obtainMessage(MSG_DATA_SET_CHANGED, contentContext), 100);
			}
		}
	}

	/**
	 * Each of the three setters calls the check, so whichever is set last completes
	 * initialization.
	 */
	public void setRequestBooksHandler(RequestBooksHandler requestBooksHandler)
	{
		this.mRequestBooksHandler = requestBooksHandler;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public void setThumbnailHandler(ThumbnailHandler searchHandler)
	{
		this.mThumbnailHandler = searchHandler;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public void setLibraryFabric(LibraryAbstractFabric defaultFragmentState)
	{
		this.mLibraryAbstractFabric = defaultFragmentState;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public Context getContext()
	{
		return mActivity;
	}

	/**
	 * Looks up the book id at a position in the shared cache. On a miss, a forced load plus verify
	 * is started, but only on the main thread and only when no book message is pending. The method
	 * returns null now, and the adapter is refreshed when onBooksObtained stores the books.
	 */
	public BookT getBookFromCache(ContentContext cc, int position)
	{
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		if (cci == null)
			return null;
		BookT ret;
		final long id = cci.bookCacheIds.get(position);
		ret = mBookCache.get(id);
		if (ret == null && !mRequestBooksHandler.hasBookMessage(cc) && Looper.myLooper() == Looper.getMainLooper())
		{
			final ObtainBook obtainBook = cci.bookCacheIds.makeForcedBookRequest(cci.sortFilterState);
			if (obtainBook != null)
			{
				sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
				mRequestBooksHandler.obtainBooksAsync(obtainBook);
			}
		}
		return ret;
	}

	public BookT getBookFromCache(long id)
	{
		return mBookCache.get(id);
	}

	/**
	 * Remembers the adapter for later notifies. It requests books only when setVisibleRange
	 * returns true and no request is pending, using a normal rather than forced request.
	 */
	public void setVisiblePositions(int start, int end, ContentContext contentContext, BaseAdapter adapter)
	{
		final ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		if (cci.adapter != adapter)
			cci.adapter = adapter;
		final BookCacheIds bookCache = cci.bookCacheIds;
		if (bookCache.setVisibleRange(start, end))
		{
			if (!mRequestBooksHandler.hasBookMessage(contentContext))
			{
				final ObtainBook obtainBook = bookCache.makeBookRequest(cci.sortFilterState);
				if (obtainBook != null)
				{
					sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
					mRequestBooksHandler.obtainBooksAsync(obtainBook);
				}
			}
		}
	}

	/**
	 * Synchronized because the setters may run on different threads. endViewsInitialization always
	 * runs on this handler's looper thread, either directly or through post.
	 */
	private synchronized void checkFullSettingNeedMembersAndSetupListeners()
	{
		if (mRequestBooksHandler != null && mThumbnailHandler != null && mLibraryAbstractFabric != null)
		{
			if (inMainThread())
				endViewsInitialization();
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						endViewsInitialization();
					}
				});
			}

		}
	}

	/**
	 * Compares with this handler's own looper, which is not necessarily the main looper.
	 */
	private boolean inMainThread()
	{
		return getLooper() == Looper.myLooper();
	}

	/**
	 * Order matters: the updater and contexts must exist before the fabric's endInitialization
	 * uses them.
	 */
	private void endViewsInitialization()
	{
		mSingleBookUpdater = new SingleBookUpdater(this, mRequestBooksHandler);
		createAndSetContentContexts();
		mLibraryAbstractFabric.endInitialization();
	}

	/**
	 * Runs only while the static set is empty, so later UiHandler instances reuse the existing
	 * entries. It then marks the fabric's start context as visible.
	 */
	private void createAndSetContentContexts()
	{
		if (mContentContexts.isEmpty() && mLibraryAbstractFabric != null)
		{
			final ContentContext[] ccs = mLibraryAbstractFabric.getContentContextSupport();
			for (ContentContext cc : ccs)
			{
				mContentContexts.add(cc);
				ContentContextInside cci = new ContentContextInside(cc);
				mContentInsides[cc.ordinal()] = cci;
			}
			setCurrentContentContext(mLibraryAbstractFabric.getStartedContentContext());
		}
	}

	public Set<ContentContext> getAllContentContexts()
	{
		return mContentContexts;
	}

	/**
	 * Builds a new set on each call from the isVisible flags.
	 */
	public Set<ContentContext> getVisibleContentContexts()
	{
		final EnumSet<ContentContext> vis = EnumSet.noneOf(ContentContext.class);
		for (ContentContextInside cci : mContentInsides)
			if (cci != null && cci.isVisible)
				vis.add(cci.contentContext);
		return vis;
	}

	/**
	 * Makes only cc visible and drops adapters of hidden contexts. If cc has no entry, the
	 * fabric's start context becomes visible instead.
	 */
	private void setCurrentContentContext(ContentContext cc)
	{
		boolean found = false;
		for (ContentContextInside cci : mContentInsides)
		{
			if (cci != null)
			{
				cci.isVisible = cc == cci.contentContext;
				if (!cci.isVisible)
					cci.adapter = null;
				found |= cci.isVisible;
			}
		}
		if (!found)
		{
			final ContentContext dcc = mLibraryAbstractFabric.getStartedContentContext();
			mContentInsides[dcc.ordinal()].isVisible = true;
		}
	}

	/**
	 * True for positions within one of the visible range, unless the book is loaded and its cover
	 * cached. For example, a visible range of 10..20 gives true for 9..21. An id of -1 means no id
	 * is known at that position.
	 */
	boolean isThumbnailWaiting(int position, ContentContext cc)
	{
		boolean ret = false;
		final ContentContextInside cci = mContentInsides[cc.ordinal()];
		if (cci != null && cci.bookCacheIds != null)
		{
			final long id = cci.bookCacheIds.get(position);
			// a loaded book whose cover is already cached is not waiting
			if (id != -1)
			{
				final BookT book = mBookCache.get(id);
				if (book != null && mBitmapCache.get(book) != null)
					return ret;
			}
			if (position >= cci.bookCacheIds.getStartVisible() - 1 && position <= cci.bookCacheIds.getEndVisible() + 1)
				ret = true;
		}
		return ret;
	}

	@Override
	public void reinitContentContext(ContentContext contentContext)
	{
		if (mContentContexts.isEmpty())
			createAndSetContentContexts();
		setCurrentContentContext(contentContext);
	}

	/**
	 * Creates the context entries if this context has none, then drops the thumbnail handler's
	 * last requests.
	 */
	public void onTypeViewContentChange(ContentContext cc, TypeViewContent typeViewContent)
	{
		if (mLibraryAbstractFabric != null)
		{
			final ContentContextInside cci = mContentInsides[cc.ordinal()];
			if (cci == null)
			{
				createAndSetContentContexts();
				final ContentContextInside vcci = mContentInsides[cc.ordinal()];
			}
			mThumbnailHandler.clearLastRequests();
		}
	}

	/**
	 * Ignored while stopped or before both worker handlers exist. It reloads when the context has
	 * no state yet, when forced, when the state differs, or when the total is still unknown (< 0).
	 */
	@Override
	public void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean force)
	{
		if (!mStopped && sortFilterState != null && contentContext != null && mRequestBooksHandler != null
				&& mThumbnailHandler != null)
		{
			if (mContentContexts.isEmpty())
				createAndSetContentContexts();
			ContentContextInside cci = mContentInsides[contentContext.ordinal()];
			if (cci != null)
			{
				if (cci.sortFilterState == null || force
						|| !sortFilterState.equals(cci.sortFilterState)
						|| cci.bookCacheIds.getBookTotal() < 0)
				{
					filterChange(cci, sortFilterState);
				}
			}
		}
	}

	private void filterChange(ContentContextInside cci, SortFilterState sortFilterState)
	{
		if (cci != null && sortFilterState != null)
		{
			cci.sortFilterState = sortFilterState;
			doInitialBookRequest(cci);
		}
	}

	/**
	 * Sends the initial request for the context's current sort/filter state, with a verify
	 * scheduled 2000 ms later.
	 */
	private void doInitialBookRequest(ContentContextInside cci)
	{

		if (cci != null)
		{
			final ObtainBook obtainBook = cci.bookCacheIds.makeInitialBookRequest(cci.sortFilterState);
			if (obtainBook != null)
			{
				sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
				mRequestBooksHandler.obtainBooksAsync(obtainBook);
			}
		}
	}

	/**
	 * Results whose version differs from the context's BookCacheIds version are dropped. Only
	 * initializing results resize the adapter before the ids are stored.
	 */
	private void onBooksObtained(ObtainBook rqst)
	{
		final ContentContextInside cci = mContentInsides[rqst.contentContext.ordinal()];
		if (cci.bookCacheIds.getVersion() == rqst.version)
		{
			if (rqst.initialize)
				mLibraryAbstractFabric.setSizeAdapter(rqst.result_total_books, rqst.contentContext, true);
			cci.bookCacheIds.setBooks(rqst);
			notifyDataChangedInternally(rqst.contentContext);
		}
	}

	/**
	 * Stops both worker threads, drops the covers, tells the fabric to quit, then unbinds every
	 * recorded service.
	 */
	public void destroy()
	{
		mThumbnailHandler.quit();
		mRequestBooksHandler.quit();
		mBitmapCache.evictAll();
		mLibraryAbstractFabric.onQuit();
		for (BindStruct bs : mServiceConnections)
			unbindServiceInternally(bs);
	}

	public LibraryAbstractFabric getFabric()
	{
		return mLibraryAbstractFabric;
	}

	@Override
	public void onOpenBook(String bookPath, boolean openWith, BookT book)
	{
		LibraryUtils.handleOnOpenBook(mActivity, bookPath, openWith, book, mFragmentManager, this);

	}

	/**
	 * Sets mIsScanForce so that the scan-complete broadcast reports a user-forced scan.
	 */
	@Override
	public void scanForce()
	{
		GA_TrackerCommands.buttonPress(GA_TrackerName.LibraryScan);
		GlobalUtils.launchBookscannerServiceForce(mActivity);
		mIsScanForce = true;
		mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_STARTED, null);
	}

	@Override
	public void saveWaitedInfoBookId(long id)
	{
		mWaitedLaunchedBookId = id;
	}

	@Override
	public void requestBookInfo(long bookId, boolean openWith, boolean launchReaderAfterRequested)
	{
		mRequestBooksHandler.requestBookInfo(bookId, openWith,
				launchReaderAfterRequested);
	}

	public boolean isScanForce()
	{
		return mIsScanForce;
	}

	/**
	 * A RemoteException from stopScan is ignored. Nothing is done if the scanner is not connected.
	 */
	public void stopScan()
	{
		if (mScanInfoClient != null)
		{
			try
			{
				mScanInfoClient.stopScan();
			}
			catch (RemoteException e)
			{
			}
		}
	}

	/**
	 * Stores the intent and stops all work. If the thumbnail thread is already idle, the book
	 * opens now; otherwise onThumbnailThreadWaited opens it later.
	 */
	@Override
	public void openBook(Intent intent)
	{
		mOpenBookIntent = intent;
		onStop();
		if (mThumbnailHandler.isStateIdle())
			realOpenBook();
	}

	/**
	 * Removes every pending data-set message, including per-context ones, and schedules one
	 * refresh for all visible contexts in 50 ms.
	 */
	public void notifyDataChanged()
	{
		removeMessages(MSG_DATA_SET_CHANGED);
		sendMessageDelayed(obtainMessage(MSG_DATA_SET_CHANGED, null), 50);
	}

	/**
	 * A null context refreshes each visible context's adapter; otherwise only the named context's
	 * adapter is refreshed.
	 */
	private void notifyDataChangedInternally(ContentContext ccc)
	{
		if (ccc == null)
		{
			for (ContentContext cc : getVisibleContentContexts())
			{
				final ContentContextInside cci = mContentInsides[cc.ordinal()];
				if (cci.adapter != null)
					cci.adapter.notifyDataSetChanged();
			}
		}
		else
		{
			final ContentContextInside cci = mContentInsides[ccc.ordinal()];
			if (cci.adapter != null)
				cci.adapter.notifyDataSetChanged();
		}
	}

	public void openBook(BookT book, boolean openWith, boolean afterRequestNewInfo)
	{
		LibraryUtils.openBook(mActivity, book, mFragmentManager, openWith, afterRequestNewInfo, this);
	}

	/**
	 * For an intent aimed at this app's own package, the book's TAG_ERRORS count is raised by one
	 * before launching. If no activity is found, only the thumbnail thread restarts. The stored
	 * intent is cleared in every case.
	 */
	private void realOpenBook()
	{

		if (mOpenBookIntent != null)
		{
			try
			{
				final ComponentName cn = mOpenBookIntent.getComponent();
				if (cn != null && cn.getPackageName().equals(mActivity.getPackageName()))
				{
					final BookT book = mOpenBookIntent.getParcelableExtra("book");
					if (book != null)
					{
						int errCount = book.getErrorCount();
						errCount++;
						mSingleBookUpdater.setTag(book, BookTags.TAG_ERRORS, Integer.toString(errCount));
					}
				}
				mActivity.startActivity(mOpenBookIntent);
			}
			catch (ActivityNotFoundException e)
			{
				mThumbnailHandler.onStart();
			}
		}
		mOpenBookIntent = null;
	}

	void onThumbnailThreadWaited()
	{
		realOpenBook();
	}

	public void restart()
	{
		onStop();
		onStart();
	}

	/**
	 * Evicts all covers and reduces the book cache to the visible books, marked outdated. An error
	 * from unbinding the scanner is ignored. Repeated calls do nothing until onStart runs.
	 */
	void onStop()
	{
		if (!mStopped)
		{
			mStopped = true;
			mBitmapCache.evictAll();
			clearBookCache();
			try
			{
				mActivity.unbindService(mScannerServiceConnection);
				mScanInfoClient = null;
			}
			catch (Exception e)
			{
			}
			if (mThumbnailHandler != null)
				mThumbnailHandler.onStop();
			if (mRequestBooksHandler != null)
				mRequestBooksHandler.onStop();
		}
	}

	/**
	 * Binds the scanner service through ReaderDataService and restarts both worker threads. It
	 * does nothing if already started.
	 */
	void onStart()
	{
		if (mStopped)
		{
			mStopped = false;
			final Intent scannerServiceIntent = new Intent(
					"com.fentaria.reader.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK", null, mActivity,
					ReaderDataService.class);
			mActivity.bindService(scannerServiceIntent, mScannerServiceConnection, Context.BIND_AUTO_CREATE);
			if (mThumbnailHandler != null)
				mThumbnailHandler.onStart();
			if (mRequestBooksHandler != null)
				mRequestBooksHandler.onStart();
		}
	}

	/**
	 * Detaches every adapter and keeps only books from visible contexts' getSnapshotBooksIds(1),
	 * marked outdated. Everything else is dropped and reloaded on demand.
	 */
	public void clearBookCache()
	{
		ArrayList<BookT> books = new ArrayList<BookT>(60);
		for (ContentContextInside cci : mContentInsides)
		{
			if (cci != null)
			{
				cci.adapter = null;
				if (cci.isVisible)
				{
					final long[] ll = cci.bookCacheIds.getSnapshotBooksIds(1);
					if (ll != null && ll.length != 0)
					{
						for (int i = 0; i < ll.length; i++)
						{
							BookT bt = mBookCache.get(ll[i]);
							if (bt != null)
							{
								bt.outdated = true;
								books.add(bt);
							}
						}
					}
				}
			}
		}
		mBookCache.clear();
		for (BookT bt : books)
			mBookCache.append(bt.getId(), bt);
	}

	/**
	 * Skips a request that is already recorded. Off the handler thread, the bind is sent as
	 * MSG_BIND_SERVICE so it runs on the looper.
	 */
	void bindService(Intent bindIntent, ServiceConnection sc, AnotherThreadHandler handler)
	{
		BindStruct bs = new BindStruct(bindIntent, sc, handler);
		if (!mServiceConnections.contains(bs))
			if (inMainThread())
				bindServiceInternally(bs);
			else
				Message.obtain(this, MSG_BIND_SERVICE, 0, 0, bs).sendToTarget();

	}

	/**
	 * Finds the first record with this connection and unbinds it on the handler thread.
	 */
	void unbindService(ServiceConnection sc)
	{
		BindStruct bs = null;
		for (BindStruct _bs : mServiceConnections)
		{
			if (_bs.serviceConnection.equals(sc))
			{
				bs = _bs;
				break;
			}
		}
		if (bs != null)
			if (inMainThread())
				unbindServiceInternally(bs);
			else
				Message.obtain(this, MSG_UNBIND_SERVICE, 0, 0, bs).sendToTarget();
	}

	/**
	 * A bind is recorded only if bindService returns true. Exceptions count as failure and are
	 * logged with the intent.
	 */
	private void bindServiceInternally(BindStruct bindStruct)
	{
		if (!mServiceConnections.contains(bindStruct))
		{
			boolean ok;
			try
			{
				ok = mActivity.bindService(bindStruct.intent, bindStruct.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			catch (Exception e)
			{
				ok = false;
			}
			if (ok)
				mServiceConnections.add(bindStruct);
			else
				Log.e("BookStall", "Error bindServiceInternally to %s", bindStruct.intent);
		}
	}

	/**
	 * The record is removed before unbinding. IllegalArgumentException, which Android throws for a
	 * connection that is not bound, is ignored.
	 */
	private void unbindServiceInternally(BindStruct bindStruct)
	{
		if (mServiceConnections.contains(bindStruct))
		{
			mServiceConnections.remove(bindStruct);
			try
			{
				mActivity.unbindService(bindStruct.serviceConnection);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

	}

	/**
	 * Set by setResultForActivityBeforeFinish; false from construction.
	 */
	public boolean isSetResultForActivityBeforeFinish()
	{
		return mSetResultForActivityBeforeFinish;
	}

	@Override
	public void createShortcutThumb(CreateShortcut createShortcut)
	{
		mThumbnailHandler.createShortcut(createShortcut);
	}

	@Override
	public Bitmap getCover(BookT book)
	{
		return mBitmapCache.get(book);
	}

	@Override
	public void setResultForActivityBeforeFinish()
	{
		mSetResultForActivityBeforeFinish = true;
	}
}
