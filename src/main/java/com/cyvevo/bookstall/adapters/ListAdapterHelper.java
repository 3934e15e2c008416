/*
 * Fills list rows with a book's cover, title, author, expiry, format, and either the time added or
 * the reading progress. newView stores the row's child views in a ViewHolder tag, and each bind
 * method changes a text only when it differs from what the row already shows. Both bindBook
 * variants record their holder weakly; bindCover and the multi-choice methods act on that recorded
 * holder, not on their view argument, so for each row bindBook must come first. Cover layout
 * params, the loading text, the pressed colour and the fallback cover bitmap are read from
 * resources once in the constructor.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.util.Utils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ListAdapterHelper implements IAdapterHelper {
	
	private static final String EMPTY = "";
	
	/**
	 * Shown in the author field of rows whose book has not loaded yet.
	 */
	private final CharSequence mTextLoading;
	
	private DateUtil mDateUtil;
	private boolean mIsShowTimeAdded;
	/**
	 * Shared by every cover ImageView: cover size from resources, centred horizontally at the
	 * bottom, with the vertical and horizontal padding as margins.
	 */
	private final FrameLayout.LayoutParams mLayoutParams;
	/**
	 * Drawn instead of the supplied bitmap whenever bindCover gets defaultCover true.
	 */
	private final Bitmap mDefaultCover;
	
	private View.OnClickListener mFavoriteClickListener;
	private WeakReference<ViewHolder> mCurrentHolderRef;
	private int mMultiChoicePressedColor;
	
	public ListAdapterHelper(Context context, View.OnClickListener favoriteClickListener){
		mDateUtil  = new DateUtil(context);
		mFavoriteClickListener = favoriteClickListener;
		mTextLoading = context.getResources().getText(R.string.loading);
		mMultiChoicePressedColor = context.getResources().getColor(R.color.sa_pressed);
		int vertMargin = context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_vertical);
		int horizMargin = context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_horizontal);
        mLayoutParams = new FrameLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_width), 
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_height));
        mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mLayoutParams.topMargin = vertMargin;
        mLayoutParams.bottomMargin = vertMargin;
        mLayoutParams.leftMargin = horizMargin;
        mLayoutParams.rightMargin = horizMargin;
        mDefaultCover = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.sa_dummy_thumbnail)).getBitmap();
	}
	
	/**
	 * Chooses what the date column shows, the time added or the progress; rows change only when
	 * they are bound again.
	 */
	public void setShowTimeAdded(boolean show){
		mIsShowTimeAdded = show;
	}
	
	@Override
	public void setOrientation(int orientation) {
		// do nothing
	}

	@Override
	public boolean isSameTypeViewContent(TypeViewContent typeViewContent) {
		return TypeViewContent.LIST.equals(typeViewContent);
	}

	@Override
	public View newView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.sa_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView)v.findViewById(android.R.id.icon);
		holder.titleView = (TextView)v.findViewById(R.id.book_title);
		holder.authorView = (TextView)v.findViewById(R.id.book_author);
		holder.expireView = (TextView)v.findViewById(R.id.book_expire);
		holder.formatView = (TextView)v.findViewById(R.id.book_format);
		holder.dateView = (TextView)v.findViewById(R.id.book_date);
		holder.favoriteView = (ImageView)v.findViewById(R.id.favorite_toggle);
		holder.check = (CheckBox)v.findViewById(android.R.id.checkbox);
		holder.cover.setLayoutParams(mLayoutParams);
		// One listener serves every row; bindBook stores the row position in this view's tag so
		// the listener can tell rows apart.
		holder.favoriteView.setOnClickListener(mFavoriteClickListener);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindBook(int position, View view, BookT book) {
		ViewHolder holder = (ViewHolder)view.getTag();
		
		// Skipping equal text avoids redundant setText calls on recycled rows that already show
		// the same book.
		if (!TextUtils.equals(holder.titleView.getText(), book.getTitle())) {
			holder.titleView.setText(book.getTitle());
		}
		if (!TextUtils.equals(holder.authorView.getText(), book.getAuthor())) {
			holder.authorView.setText(book.getAuthor());
		}
		// The tag is read as Unix seconds; a future time becomes a day count, rounded up by the
		// +1, e.g. 90000 s left gives 90000 / 86400 = 1, plus 1 = 2 days.
		String exp_day = book.getRealTag("doc.libronet.expire_at");
		if(!TextUtils.isEmpty(exp_day)){
			try{
				long unix_time = Long.parseLong(exp_day);
				long curr_time = System.currentTimeMillis()/1000L;
				// A past or unparsable value is left unchanged, and the parse exception is
				// swallowed, so the tag string itself is displayed.
				if (unix_time-curr_time>0)
					exp_day = Utils.strDaysLeft(view.getContext(), (int)((unix_time-curr_time)/(24*60*60))+1);
			}catch(Exception e){}
		}
		
		// Text is cleared as well as hidden so the equality check below makes the next non-empty
		// value show the view again.
		if (TextUtils.isEmpty(exp_day)) {
			holder.expireView.setVisibility(View.GONE);
			holder.expireView.setText(EMPTY);
		} else if (!TextUtils.equals(holder.expireView.getText(), exp_day)) {
			holder.expireView.setVisibility(View.VISIBLE);
			holder.expireView.setText(exp_day);
		}
		if (!TextUtils.equals(holder.formatView.getText(), book.getMimeType())) {
			holder.formatView.setText(getFormat(book.getMimeType()));
		}
		
		if (mIsShowTimeAdded) {
			long timeAdded = book.getTimeAdded();
			// The tag caches the last timestamp so the date is formatted only when it changes; a
			// non-Long tag, left by progress mode, forces reformatting.
			if (!(holder.dateView.getTag() instanceof Long)
					|| (Long)holder.dateView.getTag() != timeAdded) {
				holder.dateView.setText(mDateUtil.getFormatedTime(timeAdded));
				holder.dateView.setTag(Long.valueOf(timeAdded));
			}
		} else {
            // Completion is a fraction, e.g. 0.456 rounds to 46 and shows as "46 %"; values are
            // clamped to 0..100, zero shows nothing, and an Integer tag caches the shown
            // percentage.
            int progress = Math.round(book.getComplete() * 100);
            if(progress < 0) progress = 0;
            if(progress > 100) progress = 100;
            if (progress == 0) {
            	holder.dateView.setText(EMPTY);
            	holder.dateView.setTag(null);
            } else if (!(holder.dateView.getTag() instanceof Integer)
					|| (Integer)holder.dateView.getTag() != progress) {
            	holder.dateView.setText(progress + " %");
            	holder.dateView.setTag(Integer.valueOf(progress));
            }
		}
		// Re-enabled here because placeholder binding and multi-choice mode disable it.
		holder.favoriteView.setClickable(true);
		holder.favoriteView.setImageResource(book.isFavorite() ? R.drawable.sa_favorite_on : R.drawable.sa_favorite_off);
		holder.favoriteView.setVisibility(View.VISIBLE);
		holder.favoriteView.setTag(Integer.valueOf(position));
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	@Override
	public void bindBook(int position, View view) {
		ViewHolder holder = (ViewHolder)view.getTag();
		if (!TextUtils.isEmpty(holder.titleView.getText())) {
			holder.titleView.setText(EMPTY);
		}
		if (!TextUtils.equals(holder.authorView.getText(), mTextLoading)) {
			holder.authorView.setText(mTextLoading);
		}
		if (!TextUtils.isEmpty(holder.formatView.getText())) {
			holder.formatView.setText(EMPTY);
		}
		if (!TextUtils.isEmpty(holder.dateView.getText())) {
			holder.dateView.setText(EMPTY);
			// Clearing the tag forces the next real bind to rewrite the date column.
			holder.dateView.setTag((Long)null);
		}
		// The favourite toggle is hidden and not clickable while the book is still loading.
		holder.favoriteView.setClickable(false);
		holder.favoriteView.setVisibility(View.INVISIBLE);
		holder.favoriteView.setTag(Integer.valueOf(position));
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	@Override
	public void bindCover(View view, Bitmap bitmap, boolean defaultCover) {
		// Uses the holder from the last bindBook, not the view argument.
		ViewHolder holder = mCurrentHolderRef.get();
		if (holder != null) {
			if (!defaultCover) {
				holder.setCover(bitmap);
			} else {
				holder.setCover(mDefaultCover);
			}
		}
	}

	@Override
	public void enableMultiChoice(boolean enabled) {
		ViewHolder holder = mCurrentHolderRef.get();
        if(holder != null){ 
        	holder.check.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        	// The favourite toggle is clickable only while the checkbox is hidden, so taps in
        	// multi-choice mode do not toggle favourites.
        	holder.favoriteView.setClickable(enabled ? false : true);
        }   
	}

	@Override
	public void setMultiChoice(boolean isChecked) {
		ViewHolder holder = mCurrentHolderRef.get();
        if(holder!=null){ 
        	holder.check.setChecked(isChecked);
        }   
	}

	@Override
	public int getMultiChoicePressedColor() {
		return mMultiChoicePressedColor;
	}
	
	/**
	 * Drops the first character of the extension GlobalUtils returns and upper-cases the rest in
	 * the default locale; with no extension it shows the raw MIME string, or nothing when that is
	 * null.
	 */
	private String getFormat(String mime){
        String s = GlobalUtils.getExtension(mime);
        if(!TextUtils.isEmpty(s)){
            return s.substring(1).toUpperCase(Locale.getDefault());
        } else if(mime!=null ){
            return mime;
        }else{
            return EMPTY;
        }
    }
	
	static class ViewHolder {
	
		ImageView cover;
		CheckBox check;
		TextView authorView;
		TextView titleView;
		TextView dateView;
		TextView expireView;
		TextView formatView;
		ImageView favoriteView;
		WeakReference<Bitmap> bitmapRef;
		
		void setCover(Bitmap bitmap) {
			// Identity check, so the image is reset only for a different Bitmap object.
			if (bitmapRef == null || bitmapRef.get() != bitmap) {
				bitmapRef = new WeakReference<Bitmap>(bitmap);
				cover.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Today's midnight is fixed when the helper is constructed and is not recalculated later.
	 */
	private static class DateUtil {
	    
	    private static final String SPACE = " ";
	    private Calendar mToday = Calendar.getInstance();
	    
	    private DateFormat mTimeFormat;
	    private DateFormat mDataFormat;
	    private StringBuilder mTimeFormatStringBuilder = new StringBuilder();

	    public DateUtil(Context context) {
	        mDataFormat = android.text.format.DateFormat.getDateFormat(context);
	        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
	        mToday.set(Calendar.HOUR_OF_DAY, 0);
	        mToday.set(Calendar.MINUTE, 0);
	        mToday.set(Calendar.SECOND, 0);
	        mToday.set(Calendar.MILLISECOND, 0);
	    }
	    
	    // date is in seconds; the date part is shown only for days before today
	    private String getFormatedTime(long date) {
	        Calendar cur = Calendar.getInstance();
	        // Seconds converted to milliseconds; a time exactly at that stored midnight is not
	        // after it, so it also gets the date prefix.
	        cur.setTimeInMillis(date * 1000);
	        Date time = cur.getTime();
	        // The builder is reused across calls, so only the returned String keeps the result.
	        mTimeFormatStringBuilder.setLength(0);
	        if (!cur.after(mToday)) {
	            mTimeFormatStringBuilder.append(mDataFormat.format(time)).append(SPACE);
	        }
	        mTimeFormatStringBuilder.append(mTimeFormat.format(time));
	        return mTimeFormatStringBuilder.toString();
	    }
	}
}
