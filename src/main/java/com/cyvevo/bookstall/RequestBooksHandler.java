/*
 * Runs book-database queries on a background looper against a bound remote BooksRequest service
 * and hands results back to the UiHandler. onStart binds the service, and so does binder death.
 * onServiceConnected opens the database, stores the proxy and replays the last book-list request.
 * Codes 1010 to 1020 carry ObtainBook list requests, keyed by content context; the other codes set
 * or read tags, report deleted files and check a book before launch. Every use of the proxy
 * happens under mBooksRequestSync, and mPause (set by onStop) blocks list fetches and their
 * delivery.
 */
package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;

import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.info.GetTagCallbackHandlerObject;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.SetTagStruct;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.ArrayList;
import java.util.List;

/** Handler for request asynch information from books DB
 *
 */
public class RequestBooksHandler extends AnotherThreadHandler {

	/**
	 * Lock for mBooksRequest and mLastObtainBook. It is held across each remote call, so a
	 * disconnect cannot null the proxy in the middle of a call.
	 */
	private Object mBooksRequestSync = new Object();
	/**
	 * Null until openDb succeeds, and reset to null by unlinkDataService. Every handler checks it
	 * and does nothing when it is null.
	 */
	private BooksRequest mBooksRequest;

	public static final int MSG_GET_GROUPING = 1002;
	public static final int MSG_SINGLEBOOK_SET_TAG = 1003;
	public static final int MSG_SINGLEBOOK_GET_TAG = 1004;
	public static final int MSG_SINGLEBOOK_FILE_WAS_DELETED = 1005;
	public static final int MSG_CHECK_BOOK_LAUNCH_ERROR = 1006;
	/**
	 * A list-request code is START plus the ContentContext ordinal, so ordinal 3 gives 1013. The
	 * range up to END fits ordinals 0 to 10.
	 */
	public static final int MSG_GET_BOOKS_START = 1010;
	public static final int MSG_GET_BOOKS_END = 1020;

	/**
	 * Volatile because onStop and onStart write it on the caller's thread while the handler thread
	 * reads it.
	 */
	private volatile boolean mPause;

	/**
	 * Tag names sent with every fetch of uncached books, so that these tags are loaded with them.
	 */
	private static final String[] mandatoryTags = {
		"doc.libronet.expire_at"
	};

	public RequestBooksHandler(Looper lopper, UiHandler uiHandler) {
		super(lopper, uiHandler);
		uiHandler.setRequestBooksHandler(this);
	}

	private IBinder.DeathRecipient mReaderDataDeathRecipient = 
	new IBinder.DeathRecipient() {

		// The service process died, so this binds again to get a new proxy.
		public void binderDied() {
			bindBooksDataService();
		}
	};

	/**
	 * After this runs, queued messages become no-ops until onServiceConnected sets a new proxy.
	 */
	void unlinkDataService() {
		synchronized(mBooksRequestSync) {
			if (mBooksRequest != null)
				mBooksRequest.asBinder().unlinkToDeath(mReaderDataDeathRecipient, 0);
			mBooksRequest = null;
		}
	}

	private ServiceConnection mBookDataServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			unlinkDataService();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized(mBooksRequestSync) {
				if (service != null) {
					try {
						service.linkToDeath(mReaderDataDeathRecipient, 0);
					} catch (RemoteException e) {
					}
					// This local shadows the field. The field is set only after openDb returns
					// without a RemoteException, so a failed open leaves the handler disconnected.
					BooksRequest mBooksRequest = BooksRequest.Stub.asInterface(service);
					RpcErrorState errState = new RpcErrorState();
					try {
						mBooksRequest.openDb(errState);
						RequestBooksHandler.this.mBooksRequest = mBooksRequest;
						// Replays a list request that arrived while no proxy was available.
						if (mLastObtainBook != null)
							obtainBooksAsync(mLastObtainBook);
					} catch (RemoteException e) {
					}
				}
			}
		}
	};

	private void bindBooksDataService() {
		Intent intent = new Intent(mUiHandler.getContext(), ReaderDataService.class);
		intent.setAction("com.fentaria.reader.books.dataholder.action.BIND_BOOK_REQUEST");
		mUiHandler.bindService(intent, mBookDataServiceConnection, this);
	}

	@Override
	public void handleMessage(Message msg) {
		// List requests skip super.handleMessage entirely. A message in this range whose obj is
		// not an ObtainBook is dropped.
		if (msg.what >= MSG_GET_BOOKS_START && msg.what <= MSG_GET_BOOKS_END) {
			if (msg.obj instanceof ObtainBook)
				handleBookRequest((ObtainBook)msg.obj);
			return;
		}
		super.handleMessage(msg);
		switch (msg.what) {
		case MSG_SINGLEBOOK_SET_TAG:
		{
			SetTagStruct setTagStruct = (SetTagStruct)msg.obj;
			handleSetTag(setTagStruct);
		}
		break;
		case MSG_SINGLEBOOK_GET_TAG:
		{
			GetTagCallbackHandlerObject cho = (GetTagCallbackHandlerObject)msg.obj;
			handleGetTag(cho);
		}
		break;
		case MSG_SINGLEBOOK_FILE_WAS_DELETED:
		{
			final String path = (String)msg.obj;
			handleFileWasDeleted(path);
		}
		break;
		case MSG_CHECK_BOOK_LAUNCH_ERROR:
		{
			final CheckOpeningBook cob = (CheckOpeningBook)msg.obj;
			checkBookOpening(cob);
		}
			
		}
	}

	/**
	 * Reloads one book by id, stores it in the UI book cache and posts openBook to the UI handler.
	 * Nothing happens unless exactly one book comes back.
	 */
	private void checkBookOpening(final CheckOpeningBook cob) {
		synchronized (mBooksRequestSync) {
			if (mBooksRequest != null) {
				try {
					BookT books[] = mBooksRequest.getRealBooks(new long[]{cob.bookId}, true, new RpcErrorState());
					if (books != null && books.length == 1) {
						final LongSparseArray<BookT> bcache = mUiHandler.getBookCache();
						final BookT book = books[0];
						bcache.put(book.getId(), book);
						mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								mUiHandler.openBook(book, cob.openWith, true);
							}
						});
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	private void handleFileWasDeleted(String path) {
		synchronized (mBooksRequestSync) {
			if (mBooksRequest != null) {
				try {
					mBooksRequest.fileWasDeleted(path, false, new RpcErrorState());
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The in-memory book is updated before the remote write, so it keeps the new value even if
	 * setTag throws.
	 */
	private void handleSetTag(SetTagStruct setTagStruct) {
		synchronized (mBooksRequestSync) {
			if (mBooksRequest != null) {
				setTagStruct.book.update(setTagStruct.bookTag, setTagStruct.value);
				try {
					mBooksRequest.setTag(setTagStruct.book.getId(), setTagStruct.bookTag.getNativeOrdinal(), setTagStruct.value, false, new RpcErrorState());
				} catch (RemoteException e) {
					Log.e("BookStall", e, "handleSetTag remoute exception");
				}
			}
		}
	}

	/**
	 * Reloads the book, caches it and replies to cho.handlerCallback with cho.msgWhat, carrying
	 * the tag value in cho.msgCallbackObj. No reply is sent on an RPC error, an empty result or a
	 * null tag value.
	 */
	private void handleGetTag(GetTagCallbackHandlerObject cho) {
		synchronized (mBooksRequestSync) {
			if (mBooksRequest != null) {
				RpcErrorState errState = new RpcErrorState();
				try {
					BookT books[] = mBooksRequest.getRealBooks(new long[]{cho.book.getId()}, false, errState);
					if (errState.err == 0 && books.length != 0) {
						final LongSparseArray<BookT> bcache = mUiHandler.getBookCache();
						bcache.put(books[0].getId(), books[0]);
						BookTags tag = cho.tag;
						Object obj = books[0].getTagValue(tag);
						if (obj != null) {
							cho.msgCallbackObj = obj;
							Message.obtain(cho.handlerCallback, cho.msgWhat, cho)
									.sendToTarget();
						}
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	private void handleBookRequest(ObtainBook bookRequest) {
		synchronized(mBooksRequestSync) {
			// Recorded even when disconnected or paused, so that a later connection can replay it.
			mLastObtainBook = bookRequest;
			if (mBooksRequest != null && !mPause)
				try {
					SortFilterState sortFilterState = bookRequest.sortFilterState;
					RpcErrorState errState = new RpcErrorState();
					int offset = bookRequest.offset;
					int size = bookRequest.size;
					// With initialize set, the total is counted and the size is clamped to what
					// remains. For example, a count of 25, offset 20 and size 10 gives size 5;
					// offset 30 gives size 0, and no ids are fetched.
					if (bookRequest.initialize) {
						int count = mBooksRequest.getCountBooks(sortFilterState, false, errState);
						if (errState.err != 0) {
							bookRequest.result_total_books = 0;
							bookRequest.size = 0;
							bookRequest.result_books_ids = null;
							// Failures still reply with code 501, with null ids, so the UI always
							// gets an answer.
							sendMessageToUiHandler(501, 0, 0, bookRequest);
							return;
						}
						bookRequest.result_total_books = count;
						if (offset + size > bookRequest.result_total_books) {
							size = Math.max(0, bookRequest.result_total_books - offset);
							bookRequest.size = size;
						}
					}
					if (offset >= 0 && size > 0) {
						long ids[] = mBooksRequest.getBooks(offset, size, sortFilterState, false, errState);
						if (errState.err != 0 || ids == null) {
							bookRequest.result_books_ids = null;
							sendMessageToUiHandler(501, 0, 0, bookRequest);
							return;
						}
						// Only ids that are missing from the cache or marked outdated are fetched
						// again, together with the mandatory tags.
						List<Long> idsNoCachedBooks = new ArrayList<Long>();
						final LongSparseArray<BookT> bcache = mUiHandler.getBookCache();
						for (long id : ids) {
							BookT book = bcache.get(id);
							if (book == null || book.outdated)
								idsNoCachedBooks.add(id);
						}
						if(!idsNoCachedBooks.isEmpty()) {
							long[] needBookIds = new long[idsNoCachedBooks.size()];
							for(int i = 0; i < needBookIds.length; i++)
								needBookIds[i] = idsNoCachedBooks.get(i);
							BookT[] books = mBooksRequest.getRealBooksWithRealTags(needBookIds, false, mandatoryTags, errState);
							// books[i] is matched to needBookIds[i] by position, so a length
							// mismatch counts as an error.
							if (errState.err != 0 || books == null || books.length == 0 
									|| needBookIds.length != books.length){
								bookRequest.result_books_ids = null;
								sendMessageToUiHandler(501, 0, 0, bookRequest);
								return;
							}
							// A book the UI is waiting to open (a negative value means none) is
							// opened on the UI thread as soon as it is loaded.
							long wait_ids = mUiHandler.getWaitedOpenBook();
							for(int i = 0; i < needBookIds.length; i++){
								bcache.put(needBookIds[i], books[i]);
								if(wait_ids >= 0 && wait_ids == needBookIds[i]) {
									final BookT openBook = books[i];
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											mUiHandler.openBook(openBook, false, true);
										}
									});
								}
							}
						}
						// Set only after the cache is filled, so the UI finds every returned id in
						// the cache.
						bookRequest.result_books_ids = ids;
					}
					// The result is dropped if the handler quit or paused while the query ran.
					if (!mQuited && !mPause)
						sendMessageToUiHandler(501, 0, 0, bookRequest);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}
	}

	private ObtainBook mLastObtainBook;

	void requestBookInfo(long bookId, boolean openWith, boolean lanchReaderAfterRequested) {
		// Pending list and lookup messages are cleared so the launch check does not wait behind
		// stale queries.
		clearLastRequests();
		CheckOpeningBook cob = new CheckOpeningBook();
		cob.bookId = bookId;
		cob.openWith = openWith;
		cob.launchReaderAfterRequested = lanchReaderAfterRequested;
		sendMessageSelf(MSG_CHECK_BOOK_LAUNCH_ERROR, 0, 0, cob);
	}

	/**
	 * Send message to {@link RequestBooksHandler} hendler.<br>
	 * After, handler sends the obtained books to the {@link UiHandler}.
	 */
	public void obtainBooksAsync(ObtainBook bookRequesStruct) {
		int what = MSG_GET_BOOKS_START + bookRequesStruct.contentContext.ordinal();
		// Removing the pending message first coalesces requests, so at most one request per
		// content context stays queued: the newest.
		removeMessages(what);
		sendMessageSelf(what, 0, 0, bookRequesStruct);
	}

	public boolean hasBookMessage(ContentContext context) {
		int what = MSG_GET_BOOKS_START + context.ordinal();
		return hasMessages(what);
	}

	/**
	 * Set-tag and file-deleted messages are not removed, so pending writes to the database still
	 * run.
	 */
	public void clearLastRequests() {
		for (int n = MSG_GET_BOOKS_START; n <= MSG_GET_BOOKS_END; n++)
			removeMessages(n);
		removeMessages(MSG_GET_GROUPING);
		removeMessages(MSG_SINGLEBOOK_GET_TAG);
		removeMessages(MSG_CHECK_BOOK_LAUNCH_ERROR);
	}


	/**
	 * Closes the database before dropping the proxy, both under the lock.
	 */
	@Override
	protected void onQuit() {
		synchronized (mBooksRequestSync) {
			if (mBooksRequest != null) {
				try {
					mBooksRequest.closeDb(new RpcErrorState());
				} catch (RemoteException e) {
				}
			}
			unlinkDataService();
		}
	}

	/** You should call it in {@link Activity#onStop()} method of client 
	 * 
	 */
	public void onStop() {
		// Set before unbinding so that a list fetch already running will not deliver its result.
		mPause = true;
		mUiHandler.unbindService(mBookDataServiceConnection);
		synchronized(mBooksRequestSync) {
			if (mBooksRequest != null) {
				try {
					mBooksRequest.closeDb(new RpcErrorState());
				} catch (RemoteException e) {
				}
			}
		}
		unlinkDataService();
	}

	/**
	 * Binding leads to onServiceConnected, which replays the last list request.
	 */
	public void onStart() {
		mPause = false;
		bindBooksDataService();
	}

	@Override
	void rebindWithDataService() {
		try {
			bindBooksDataService();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Carries the launch-check parameters from requestBookInfo to checkBookOpening through the
	 * message queue.
	 */
	private static class CheckOpeningBook {
		long bookId;
		boolean openWith;
		boolean launchReaderAfterRequested;
	}

}
