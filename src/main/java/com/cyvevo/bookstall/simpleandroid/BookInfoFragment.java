/*
 * Fills the book details screen by appending one TextView per non-blank field (title, author,
 * description, publisher, days until expiry, file paths), each separated by a divider image. The
 * host activity is assumed to be BookInfoActivity: the book and its cover are always fetched from
 * it, and it later pushes a freshly generated cover in through setCover. Options-menu actions
 * toggle the favorite tag, create a home-screen shortcut, ask to delete the files or hide the
 * book. These changes are sent as tag updates through SetTagBookRequestTask, and a Handler
 * sequences the follow-ups: closing the progress dialog, finishing the activity and timing a
 * popup. A broadcast receiver, registered while the fragment is attached, keeps the sync menu item
 * in step with sync state broadcasts.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.info.SetTagStruct;
import com.cyvevo.bookstall.simpleandroid.client.SetTagBookRequestTask;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookInfoFragment extends SherlockFragment
implements View.OnClickListener, View.OnLongClickListener  
{
	private static final int MSG_FINISH = 1204;
	private static final int MSG_POPUP_DISMISS = 1206;
	private static final int MSG_POPUP_SHOW = 1205;
	private static final int MSG_SHORTCUT_CREATED = 1203;
	private static final int MSG_IS_FAVORITE = 1202;
	private static final String QUOTE = "\"";
	private static final String SDCARD= "/sdcard";
	private static final String SDCARD_PATH; 
	static {
		// Resolved once when the class loads; prepareAndAddPathes uses it to shorten displayed
		// paths.
		SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	private static final String NEW_LINE = "\n";
	private static final String NEW_LINE_HTML = "<br>";
	private final String TAG = "BookStall";

	private ImageView mCover;
	private LinearLayout mContent;
	/**
	 * Every message, handled or not, ends by invalidating the options menu so icons such as the
	 * favorite star are redrawn.
	 */
	private Handler mHandler = new Handler() {
		private android.widget.PopupWindow mPopup;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHORTCUT_CREATED:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mProgressDialog = null;
				break;
			case MSG_POPUP_SHOW:
				// msg.arg1 is taken as a string resource id and msg.obj as the anchor view.
				TextView clone = (TextView)  getSherlockActivity().getLayoutInflater().inflate(R.layout.sa_popup_text, null);
				clone.setText(msg.arg1);
				if (mPopup != null)
					mPopup.dismiss();
				mPopup = new PopupWindow(clone, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopup.showAsDropDown((View) msg.obj);
				// A popup that is shown dismisses itself after two seconds unless a newer one
				// replaces it first.
				sendEmptyMessageDelayed(MSG_POPUP_DISMISS, 2000);
				break;
			case MSG_POPUP_DISMISS:
				if (mPopup != null) {
					mPopup.dismiss();
					mPopup = null;
				}
				break;
			case MSG_FINISH :
				if (getSherlockActivity() != null)
					getSherlockActivity().finish();
				break;
			default: break;
			}
			if (getActivity() != null)
				getActivity().supportInvalidateOptionsMenu();
		}
	};
	public static BookInfoFragment newInstance() {
		BookInfoFragment fragment = new BookInfoFragment();
		return fragment;
	}

	@Override public void onAttach(Activity activity) { 
		super.onAttach(activity);
		// Registration and unregistration are paired with attach and detach, so the receiver only
		// runs while the fragment belongs to an activity.
		getActivity().supportInvalidateOptionsMenu();
		IntentFilter syncFilter = new IntentFilter("com.fentaria.reader.intent.action.SYNC_STATE");
		activity.registerReceiver(mSyncReceiver, syncFilter);
	}
	@Override public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mSyncReceiver);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_book_info_dlg, null);
		mContent = (LinearLayout)v.findViewById(R.id.book_data_content);
		mCover = (ImageView) v.findViewById(R.id.cover);
		// Uses a cover the activity already holds; if none exists yet, the cover arrives later
		// through setCover.
		Bitmap cover = getCover();
		if (cover != null) {
			mCover.setImageBitmap(cover);
		}
		BookT book = getBookT();
		// A null book counts as not favorite; this flag, not the book, drives the menu icon from
		// here on.
		mCurrentFavoriteState = (book != null) ? book.isFavorite(): false;
		v.findViewById(R.id.sa_open_book).setOnClickListener(this);
		buildDialog(book);
		return v;
	}

	private MenuItem mSyncItem;
	private ShareActionProvider mShareActionProvider;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sa_menu_bookinfo, menu);
		menu.findItem(R.id.menu_favorite).setIcon(mCurrentFavoriteState ?
				R.drawable.sa_favorite_on : R.drawable.sa_favorite_off);

		MenuItem shareItem = menu.findItem(R.id.menu_share);
		// The share intent is attached later, in onPrepareOptionsMenu, once the book is known.
		mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();

		if (SyncManager.isSyncEnabled()) {
			mSyncItem = menu.findItem(R.id.menu_sync);
			// The item starts in the false state, and checkSyncState presumably triggers the
			// broadcast that mSyncReceiver uses to refresh it.
			SimpleUtils.updateSyncItem(false, mSyncItem, getSherlockActivity(), getFragmentManager());
			SyncManager.checkSyncState(getActivity());
		} else {
			menu.removeItem(R.id.menu_sync);
			mSyncItem = null;
		}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
		BookT book = getBookT();
		// With no book, the share provider keeps whatever intent it had, possibly none.
		if (book == null)
			return;
        Intent shareIntent = new Intent();
        String mime = GlobalUtils.getMimeTypeFromHumanFrendly(book.getMimeType());
        shareIntent.setType(mime);
        shareIntent.setAction(Intent.ACTION_SEND);
        // Only the first of the book's paths is shared.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
        		new File(book.getPaths()[0])));
        mShareActionProvider.setShareIntent(shareIntent);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BookT book = getBookT();
		boolean res = false;
		int id = item.getItemId();
		if (id == R.id.menu_favorite) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Favorite);
			// The local flag flips at once, without waiting for the tag update, and the menu is
			// redrawn from it.
			mCurrentFavoriteState = !mCurrentFavoriteState;
			SetTagStruct favoriteTagStruct = new SetTagStruct(
					BookTags.TAG_IS_FAVORITE, book, Boolean.toString(mCurrentFavoriteState));
			List<SetTagStruct> list = new ArrayList<SetTagStruct>();
			list.add(favoriteTagStruct);
			new SetTagBookRequestTask(getActivity().getBaseContext(), list).execute();
			getActivity().supportInvalidateOptionsMenu();
			res = true;
		} else if (id == R.id.menu_shortcut) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Shortcut);
			// A false return means the shortcut is finished asynchronously; a progress dialog (id
			// 300) then stays up until the Handler receives MSG_SHORTCUT_CREATED.
			boolean sync = LibraryUtils.createShortcut(getSherlockActivity(), book, 
					getCover(), mHandler, MSG_SHORTCUT_CREATED, BookInfoActivity.LIB_STATE,
					(IBookDataRequester)getSherlockActivity());
			if (!sync) {
				mProgressDialog = ProgressDialog.newInstance(300, -1);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show(getFragmentManager(), "progress");
			} 
			res = super.onOptionsItemSelected(item);
		} else if (id == R.id.menu_delete_files) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard_Delete);
			Bundle b = new Bundle();
			b.putParcelable("book", book);				
			String msg = getString(R.string.menu_delete_files_title) + NEW_LINE + 
					QUOTE + LibraryUtils.getShortcutName(book) + QUOTE;
			// Id 301 and the bundle holding "book" are what BookInfoActivity.onDialogResult
			// expects; deleting happens there only after OK.
			ToastDialog td = ToastDialog.newInstance(301, 
			   		getString(R.string.menu_delete_title), msg, android.R.string.cancel, android.R.string.ok, 0, b);
			td.show(getFragmentManager(), "del_dialog");
			res = super.onOptionsItemSelected(item);
		} else if (id == R.id.menu_hide_books) {
			SetTagStruct hideTagStruct = new SetTagStruct(
					BookTags.TAG_HIDE, book, "1");
			List<SetTagStruct> l = new ArrayList<SetTagStruct>();
			l.add(hideTagStruct);
			new SetTagBookRequestTask(getActivity().getBaseContext(), l).execute();
			// The activity finishes 500 ms after the hide tag request is started, through the
			// Handler's MSG_FINISH case.
			mHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
    private ProgressDialog mProgressDialog;
    private boolean mCurrentFavoriteState;
    
	/**
	 * Assumes the host is BookInfoActivity; any other host throws a ClassCastException.
	 */
	private BookT getBookT() { return ((BookInfoActivity) getActivity()).getBook(); }

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fentaria.reader.intent.action.SYNC_STATE".equals(intent.getAction())) {
                final String syncError = intent
                        .getStringExtra("com.fentaria.reader.intent.extra.ERROR");
                SyncManager.toastError(getActivity(), syncError);
                // Only an INFO value of 101 turns the sync item to its true state; a missing extra
                // defaults to 102, which gives false.
                final int syncInfo = intent.getIntExtra(
                        "com.fentaria.reader.intent.extra.INFO",
                        102);
                SimpleUtils.updateSyncItem(syncInfo == 101,
                		mSyncItem, getSherlockActivity(), getFragmentManager());
            }
        }
    };
	
	private void buildDialog(BookT book) {
		if (book != null) {
			addLine();
			prepareAndAddText(book.getTitle(), R.string.title);
			prepareAndAddText(book.getAuthor(), R.string.author);
			String annotation = book.getAnnotation();
			prepareAndAddText(annotation, R.string.description);
			prepareAndAddText(book.getPublisher(), R.string.publisher);
			
		    // The tag holds the expiry as a Unix time in seconds, compared against the current
		    // time converted from milliseconds.
		    String exp_day = book.getRealTag("doc.libronet.expire_at");
		    if (!TextUtils.isEmpty(exp_day)) {
		    	try {
		    		long expireUnixTime = Long.parseLong(exp_day);
		    		final long currUnixTime = System.currentTimeMillis() / 1000; // to seconds 

		    		// Expired or current-second expiries add nothing. The day count is rounded up
		    		// by one: 90000 seconds left gives 90000 / 86400 = 1, plus 1, so 2 days.
		    		if (expireUnixTime - currUnixTime > 0) {
						String text = Utils.strDaysLeft(getActivity(), 
								(int) ((expireUnixTime - currUnixTime) / (60 * 60 * 24 ))  + 1);
						prepareAndAddText(text, R.string.expiration);
			    	}
				} catch (Exception e) {}
		    }

			prepareAndAddPathes(book.getPaths());
		}
	}


	private void prepareAndAddText(String text, int resId) {
		// Null, whitespace-only and lone-newline values add no row and no divider.
		if (text != null && !TextUtils.isEmpty(text.trim()) && !("\n").equals(text.trim())) {
			StringBuilder html = new StringBuilder();
			prepareProperty(html, resId);
			html.append(text);
			addPropertyView(html, text);
			addLine();
		}
	}

	private void prepareAndAddPathes(String[] pathes) {
		if (pathes == null || pathes.length == 0)
			return;
		String[] modifyPathes = new String[pathes.length];
		for (int i = 0; i < pathes.length; i++) {
			// Paths under the external storage root are displayed with "/sdcard" in place of that
			// root; other paths are shown unchanged.
			modifyPathes[i] = pathes[i].startsWith(SDCARD_PATH) ?
					pathes[i].replaceFirst(SDCARD_PATH, SDCARD) : pathes[i];
		}
		prepareAndAddText(modifyPathes, R.string.filepaths);
	}
	
	private void prepareAndAddText(String[] array, int resId) {
		if (array != null && array.length != 0) {
			StringBuilder html = new StringBuilder();
			StringBuilder clipboard = new StringBuilder();
			// Each value is preceded by a line break, and after the first by two, so two paths p1
			// and p2 render as "<br>p1<br><br>p2". The clipboard text becomes "p1\np2\n".
			for (String text : array) {
				if (html.length() > 0)
					html.append(NEW_LINE_HTML);
				html.append(NEW_LINE_HTML).append(text);
				clipboard.append(text).append('\n');
			}
			StringBuilder propHtml = new StringBuilder();
			prepareProperty(propHtml, resId);
			propHtml.append(html);
			addPropertyView(propHtml, clipboard.toString());
			addLine();
		}
	}

	// ################# Clipboard support #################
	private void putToClipboard(String text) {
		if (text != null && text.length() != 0) {
			String toastText = text;
			// Long text is shortened only for the toast and the clip label: over 32 characters it
			// becomes the first 30 plus an ellipsis, so 40 characters become 31. The full text
			// still goes to the clipboard.
			if (text.length() > 32)
				toastText = text.substring(0, 30) + '\u2026';

			// API levels below 11 only have the text-only clipboard service; newer ones take a
			// ClipData.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);

			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(toastText, text);
				clipboard.setPrimaryClip(clip);
			}

			toastText = getString(R.string.txt_copied_to_clipboard, toastText);
			Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
		}
	}

	private final View.OnClickListener mClipboardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each property view stores its copyable text as its tag, so one listener serves every
			// row.
			putToClipboard((String) v.getTag());
		}
	};

	private StringBuilder prepareProperty(StringBuilder sb, int resId) {
		// The colour resource read as a string carries an alpha byte, which is cut out for the
		// HTML font tag: for example "#ff333333" becomes "#333333".
		String color = getString(R.color.sa_text);
		// Any existing content in the builder is discarded, so the label always comes first.
		sb.setLength(0);
		return sb.append("<font color=\"").append(color.substring(0, 1)).append(color.substring(3)).append("\"><b>")
		.append(getString(resId)).append(":</b></font> ");
	}

    private void addPropertyView(StringBuilder sb, String clipboard) {
        TextView tv = new TextView(getSherlockActivity());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setText(Html.fromHtml(sb.toString()));
        // For single values the clipboard text is the raw value, without the bold label.
        tv.setTag(clipboard);
        tv.setOnClickListener(mClipboardClickListener);
		tv.setBackgroundResource(R.drawable.sa_main_light_selector);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		int px8 = Utils.dpInPx(getSherlockActivity().getApplicationContext(), 8);
		tv.setPadding(px8 * 2, px8, px8 * 2, px8);
        mContent.addView(tv, lp);
    }

    private void addLine() {
        ImageView image = new ImageView(getSherlockActivity());
        image.setImageResource(R.drawable.about_divider);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // A full-width divider two pixels high.
        mContent.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, 2);
    }

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		final BookT book = getBookT();
		if (book != null) {
			if (id == R.id.sa_open_book)
				LibraryUtils.openBook(getSherlockActivity().getBaseContext(), book, getFragmentManager(), false, true, (IBookDataRequester) getSherlockActivity());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Message msg = mHandler.obtainMessage(MSG_POPUP_SHOW);
		msg.obj = v;
		if (msg.arg1 > 0)
			msg.sendToTarget();
		return true;
	}

	public void setCover(Bitmap cover) {
		if (mCover != null) 
			mCover.setImageBitmap(cover);
	}
	/**
	 * Returns only what the activity currently caches, which may be null.
	 */
	public Bitmap getCover() { return ((BookInfoActivity) getSherlockActivity()).getCover(null); }
}
