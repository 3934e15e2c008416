/*
 * Lays books out as fixed-size grid cells for a BaseAdapter, sizing each cell from the SaConfig
 * column width and height for the current orientation. newView inflates a cell and stores its
 * child views in a ViewHolder set as the view's tag, which bindBook and bindCover read back, so
 * views passed to them must come from newView. bindCover also keeps a weak reference to that
 * holder, and enableMultiChoice and setMultiChoice act on it, so for each cell they must follow
 * bindCover. Changing orientation recomputes the cell size and asks the adapter to redraw.
 */
package com.cyvevo.bookstall.adapters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.SaConfig;

import java.lang.ref.WeakReference;

public class GridAdapterHelper implements IAdapterHelper {
	
	/**
	 * Holder of the cell passed to bindCover most recently; it is null until the first bindCover
	 * call, and the multi-choice methods read it.
	 */
	private WeakReference<ViewHolder> mCurrentHolderRef;
	/**
	 * One instance shared by every cell and replaced by initOrientation, so cells pick up a new
	 * size only when they are bound again.
	 */
	private AbsListView.LayoutParams mGridItemLayoutParams;
	
	private BaseAdapter mAdapter;
	private SaConfig mConfig;
	private int mColumnWidth;
	private int mColumnHeight;
	
	public GridAdapterHelper(BaseAdapter adapter, SaConfig config, int orientation) {
		mAdapter = adapter;
		mConfig = config;
		initOrientation(orientation);
	}

	@Override
	public void setOrientation(int orientation) {
		initOrientation(orientation);
		// Redraws the visible cells so bindBook reapplies the new layout params.
		mAdapter.notifyDataSetChanged();	
	}

	@Override
	public boolean isSameTypeViewContent(TypeViewContent typeViewContent) {
		// The adapter reinflates a recycled view when this returns false, so cells are reused only
		// while the content type is SKETCH.
		return TypeViewContent.SKETCH.equals(typeViewContent);
	}
	
	private void initOrientation(int orientation){
		mColumnWidth = mConfig.getColumnWidth(orientation);
        mColumnHeight = mConfig.getColumnHeight(orientation);
        mGridItemLayoutParams = new AbsListView.LayoutParams(mColumnWidth, mColumnHeight);
	}

	@Override
	public View newView(LayoutInflater inflater) {
		// Inflated with no parent, so the cell's size comes from the params that bindBook sets.
		View v = inflater.inflate(R.layout.sa_grid_item, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView)v.findViewById(android.R.id.icon);
		holder.check = (CheckBox)v.findViewById(android.R.id.checkbox);
		holder.emptyCoverWrapper = v.findViewById(R.id.book_info_wrapper);
		holder.author = (TextView)v.findViewById(R.id.author);
		holder.title = (TextView)v.findViewById(R.id.title);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindBook(int position, View view, BookT book) {
		// Set on every bind because recycled cells may still carry the params from an earlier
		// orientation.
		view.setLayoutParams(mGridItemLayoutParams);
		ViewHolder holder = (ViewHolder)view.getTag();
		String author = book.getAuthor();
		if (TextUtils.isEmpty(author)) {
			holder.author.setText("");
		} else {
			holder.author.setText(author);
		}
		String title = book.getTitle();
		if (TextUtils.isEmpty(title)) {
			holder.title.setText("");
		} else {
			holder.title.setText(title);
		}
	}

	@Override
	public void bindBook(int position, View view) {
	    // Placeholder binding for a position whose book is not loaded yet: the cell gets the grid
	    // size with blank author and title.
	    view.setLayoutParams(mGridItemLayoutParams);
	    ViewHolder holder = (ViewHolder)view.getTag();
	    holder.author.setText("");
	    holder.title.setText("");
	}

	@Override
	public void bindCover(View view, Bitmap bitmap, boolean defaultCover) {
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.setCover(bitmap, mColumnWidth, mColumnHeight);
		// The info wrapper is visible only when the default cover is used, and hidden for a real
		// cover.
		holder.emptyCoverWrapper.setVisibility(defaultCover ? View.VISIBLE : View.GONE);
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	@Override
	public void enableMultiChoice(boolean enabled) {  
        ViewHolder holder = mCurrentHolderRef.get();
        if(holder!=null){ 
            holder.check.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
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
		// Zero, so checked grid cells end up with background colour 0 in the adapter.
		return 0;
	}
	
	static class ViewHolder {
		
		ImageView cover;
		CheckBox check;
		View emptyCoverWrapper;
		TextView author;
		TextView title;
		WeakReference<Bitmap> bitmapRef;
		
		void setCover(Bitmap bitmap, int width, int height) {
			// Compares identity, so the matrix and image are reapplied only when a different
			// Bitmap object arrives.
			if (bitmapRef == null || bitmapRef.get() != bitmap) {
				bitmapRef = new WeakReference<Bitmap>(bitmap);
				Matrix m = getMatrixForIcon(bitmap.getWidth(), bitmap.getHeight(), width, height);
				cover.setImageMatrix(m);
				cover.setImageBitmap(bitmap);
			}
		}
		
		// Scales to the target width and aligns the image to the bottom edge
		private Matrix getMatrixForIcon(int cWidth, int cHeight, int iWidth, int iHeight) {
			// Arguments are the bitmap size then the column size; e.g. a 100x150 bitmap in a
			// 200x250 column gives scale 2.0, scaled height 300 and dy = 250 - 300 = -50, moving
			// the image up so its bottom meets the cell bottom.
			float scaleRatio = (float) iWidth / cWidth;
			Matrix m = new Matrix();
			m.postScale(scaleRatio, scaleRatio);
			int newHeight = ((int) (cHeight * scaleRatio));
			float dy = iHeight - newHeight;
			m.postTranslate(0, dy);
			return m;
		}
		
	}
}
