/*
 * A screen for sharing a book quote. The hosting activity must implement
 * OnRRQuoteFragmentCallback; it supplies the quote, the cover bytes and the social-network list,
 * and it stores the comment. The cover is polled through a Handler every 500 ms until the bytes
 * arrive. Each edit to the comment is pushed back to the activity, so onCreateView can restore it
 * when the view is recreated.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.widget.HorizontalListView;
import com.cyvevo.readrate.RRUtil;

public class RRQuoteFragment extends SherlockFragment implements TextWatcher, OnBackPressable {
	
	/**
	 * Set in onAttach by casting the activity. A host that does not implement the interface throws
	 * ClassCastException there.
	 */
	private OnRRQuoteFragmentCallback mCallback;
	private ImageView mCoverView;
	
	public interface OnRRQuoteFragmentCallback {
		public void onShareClick();
		public void putComment(String comment);
		public String getComment();
		public BaseAdapter getSocNetAdapter();
		public AdapterView.OnItemClickListener getSocNetOnItemClickListener();
		public String getQuote();
		public byte[] getBitmap();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (OnRRQuoteFragmentCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_rr_quote_fragment, null);
		
		mCoverView = (ImageView) v.findViewById(R.id.rr_cover);
		// Starts cover polling: handling message 0 calls updateCover, which re-posts itself until
		// the bytes exist.
		mHandler.sendEmptyMessage(0);
		
		EditText commentEdit = (EditText) v.findViewById(R.id.rr_comment);
		commentEdit.setText(mCallback.getComment());
		// The listener is registered after setText, so restoring the saved comment does not echo
		// back through putComment.
		commentEdit.addTextChangedListener(this);
		
		String quote = RRUtil.replaceChars(mCallback.getQuote(), RRUtil.REPLACE_PARAGRAPH, "\n");
		((TextView) v.findViewById(R.id.rr_quote)).setText(quote);
		
		HorizontalListView socNetListView = (HorizontalListView) v.findViewById(R.id.rr_social_networks_horizontal_list);
		socNetListView.setAdapter(mCallback.getSocNetAdapter());
		socNetListView.setOnItemClickListener(mCallback.getSocNetOnItemClickListener());
		
		View socNetLayout = v.findViewById(R.id.rr_social_networks_layout);
		BaseAdapter adapter = mCallback.getSocNetAdapter();
		// Hides the whole social-network section when the adapter is null or has no items.
		socNetLayout.setVisibility((adapter != null && adapter.getCount() > 0) ? View.VISIBLE : View.GONE);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly by the user.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending cover retry, so the handler does not update a cover view that has been
		// destroyed.
		mHandler.removeMessages(0);
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sa_menu_readrate_share, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false; 
		if(R.id.menu_readrate_share == item.getItemId()){
			processed = true;
			mCallback.onShareClick();
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	
	
	/**
	 * If the bytes are null, it retries in 500 ms. If the array is empty, it does nothing and
	 * stops polling. Otherwise it decodes the bytes and sets the image.
	 */
	private void updateCover(ImageView imageView){
		byte[] byteArray = mCallback.getBitmap();
		if(byteArray == null){ // cover not loaded yet, retry later
			mHandler.sendEmptyMessageDelayed(0, 500);
		} else if(byteArray.length > 0){
			Bitmap b = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			imageView.setImageBitmap(b);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			updateCover(mCoverView);
		}
	};

	
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Sends the full text after each change, so the host always holds the current comment.
		mCallback.putComment(s.toString());
	}

	@Override
	public boolean onBackPressed(FragmentManager fragmentManager) {
		// Back clears the fragment back stack and returns false.
		fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return false;
	}
	
}
