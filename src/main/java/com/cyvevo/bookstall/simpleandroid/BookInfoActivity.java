/*
 * Shows the details screen for one book passed as the "book" Parcelable extra, hosting a
 * BookInfoFragment that reads the book back through getBook. On start, and whenever a new intent
 * arrives, it asks a SingleThumbGenerationClient to render a cover in the background; the result
 * is kept only through a weak reference and pushed into the fragment. The activity also serves as
 * the callback target for the fragment's dialogs (delete confirmation id 301) and for library
 * requests to open a book or build a shortcut thumbnail.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.SetTagStruct;
import com.cyvevo.bookstall.simpleandroid.client.BitmapWaiter;
import com.cyvevo.bookstall.simpleandroid.client.BookFilesWasDeletedTask;
import com.cyvevo.bookstall.simpleandroid.client.NewInfoBookListener;
import com.cyvevo.bookstall.simpleandroid.client.SetTagBookRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.SingleThumbGenerationClient;
import com.cyvevo.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookInfoActivity extends SherlockFragmentActivity 
implements OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener,
BaseDialogFragment.OnBaseDialogCallback, NewInfoBookListener,
IBookDataRequester
{
	private Handler mHandler = new Handler();
	public static final LibraryState LIB_STATE = LibraryState.FULL_STATE;
	
	/**
	 * Only ever written here, through saveWaitedInfoBookId.
	 */
	private long mWaitedBoookId = -1;
	 // Dlg stuff
	private CoverSizes mBookInfoCoverSizes;
	private BookInfoFragment mBookInfoFragment;
	private BookT mBook;
	/**
	 * The cover is held weakly so it can be reclaimed under memory pressure; requestData
	 * regenerates it when get() returns null.
	 */
	private WeakReference<Bitmap> mCoverRef;
	private BitmapWaiter mCoverWaiter =  new BitmapWaiter() {
		@Override
		public void onBitmapGenerated(String bookPath, Bitmap cover) {
			// A null bitmap leaves any earlier cover and the fragment's image as they were.
			if (cover != null) {
				if (mCoverRef != null)
					mCoverRef.clear();
				mCoverRef = new WeakReference<Bitmap>(cover);
				if (mBookInfoFragment != null) {
					mBookInfoFragment.setCover(cover);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on a first launch; after recreation the fragment manager
		// restores the existing one instead of stacking a second copy.
		setContentView(R.layout.content_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// 180 by 240 dp, converted to pixels for this device.
		mBookInfoCoverSizes = new CoverSizes(Utils.dpInPx(
				getApplicationContext(), 180), Utils.dpInPx(
				getApplicationContext(), 240));
		mBook = getIntent().getParcelableExtra("book");
		if (savedInstanceState == null) {
			mBookInfoFragment = BookInfoFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mBookInfoFragment).commit();
		}
	}

	public BookT getBook() { return mBook; }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		int id = item.getItemId();
		if (id == android.R.id.home || id == R.id.abs__home) {
			onBackPressed();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity is reused for a different book, so the stored intent and book are replaced
		// and the cover is regenerated even if one is still cached.
		super.onNewIntent(intent);
		setIntent(intent);
		mBook = intent.getParcelableExtra("book");
		requestData(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// force is false, so returning to the screen reuses a cover that has not been collected
		// yet.
		requestData(false);
	}
	
	 // Cover logic
	private void requestData(boolean force) {
		// Runs only when forced or when no live cover is cached, and never without a book; the
		// book's path comes from LibraryUtils.prepareOpenBook, and a null path skips generation.
		if ((force || mCoverRef == null || mCoverRef.get() == null) && mBook != null) {
			File path = LibraryUtils.prepareOpenBook(mBook);
        	if (path != null) {
        		new SingleThumbGenerationClient(getBaseContext(), path.getAbsolutePath(),
						mBookInfoCoverSizes, mCoverWaiter).execute();
        	}
        }
	}

	public void onDialogResult(int dlgId, int action, Bundle resultData) {
		switch (dlgId) {
			// Id 301 is the delete confirmation that BookInfoFragment shows; its Bundle under
			// "inputData" carries the book under "book".
			case 301: {
					if (action == android.R.string.ok) {
						Bundle b  = resultData.getParcelable ("inputData");
						BookT book = b.getParcelable("book");
						List<BookT> books = new ArrayList<BookT> ();
						books.add(book);
						new BookFilesWasDeletedTask(getBaseContext(), books).execute();
						Toast.makeText(getBaseContext(), R.string.book_was_deleted, Toast.LENGTH_LONG).show();
						// The screen closes 500 ms later rather than at once, so it finishes after
						// the toast is queued.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								BookInfoActivity.this.finish();
							}
						}, 500);
					}
				}
				break;
			default: break;
		}
		
	}
		
	public void onOpenBook(String path, boolean openWith, BookT book) {
		LibraryUtils.handleOnOpenBook(this, path, openWith, book, getSupportFragmentManager(), this);
	}

	public void requestBookInfo(long bookId, boolean openWith, boolean launchReaderAfterRequested) {
	}

	public void onBookInfoChanged(final BookT oldBook, final BookT book) {
		mBook = book;
	}

	@Override
	public void saveWaitedInfoBookId(long bookId) {
		mWaitedBoookId  = bookId;
	}

	@Override
	public void scanForce() {
		// Do nothing, book is present
	}

	@Override
	public void openBook(Intent intent) {
		if (intent == null)
			return;
		
		try {
			ComponentName cn = intent.getComponent();
			// Only launches aimed at this app's own package bump the book's error-count tag before
			// starting, e.g. a stored count of 2 is written as "3". A later successful open is not
			// shown to reset it here.
			if (cn != null && cn.getPackageName().equals(getPackageName())) {
				final BookT book = (BookT) intent.getParcelableExtra("book");
				if (book != null) {
					int errorCount = book.getErrorCount();
					errorCount++;
					SetTagStruct errorCountTagStruct = new SetTagStruct(
							BookTags.TAG_ERRORS, book, Integer.toString(errorCount));
					List<SetTagStruct> list = new ArrayList<SetTagStruct>();
					list.add(errorCountTagStruct);
					new SetTagBookRequestTask(getBaseContext(), list).execute();
				}
			}
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createShortcutThumb(final CreateShortcut createShortcut) {
		File path = LibraryUtils.prepareOpenBook(createShortcut.book);
		if (path != null) {
			// The shortcut icon is square, createShortcut.size on each side, and the shortcut is
			// built only once the thumbnail callback fires, with the generated cover attached.
			new SingleThumbGenerationClient(getBaseContext(), path.getAbsolutePath(),
					new CoverSizes(createShortcut.size, createShortcut.size), new BitmapWaiter() {
						@Override
						public void onBitmapGenerated(String bookPath, Bitmap cover) {
							CreateShortcut s = new CreateShortcut(createShortcut, cover);
							LibraryUtils.createShortcut(s, BookInfoActivity.this, null);
						}
					}).execute();
		}
	}

	@Override
	public void setResultForActivityBeforeFinish() {
	}

	@Override
	public Bitmap getCover(BookT book) {
		// The book argument is ignored; it returns the single cached cover, or null if none was
		// generated or it was collected.
		return mCoverRef != null ? mCoverRef.get() : null;
	}
}
