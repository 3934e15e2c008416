/*
 * Adapter for the library screen that reads books and covers from the UI handler's caches and
 * delegates view creation and binding to an IAdapterHelper, a list helper unless another is set.
 * It keeps multiple-choice selection itself, keyed by book id, and applies it per row through the
 * helper and the row background. A cover missing from the cache is drawn with a one-colour
 * placeholder of the configured image size and queued for loading at mCoverSizes. onGetView calls
 * bindBook, then bindCover, then the multi-choice methods, in that order, because the helpers act
 * on the holder they bound last.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.SaConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SimpleAndroidLibraryAdapter extends BaseLibraryAdapter {

    private final CoverSizes mCoverSizes;
    private int mChoiceMode;
    /**
     * Book id to checked flag; created when the mode leaves NONE and set to null when it returns,
     * and unchecked ids stay in the map as false.
     */
    private HashMap<Long, Boolean> mCheckStates;

    private IAdapterHelper mAdapterHelper;

    private final Bitmap mDefaultCover;

    public SimpleAndroidLibraryAdapter(Context context, TypeViewContent typeViewContent, ContentContext contentContext, SaConfig config) {
        super(context, typeViewContent, contentContext);
        mCoverSizes = new CoverSizes(config.imageWidth, config.imageHeight);
        
        // Placeholder cover the size of the configured image, filled with a single solid colour.
        mDefaultCover = Bitmap.createBitmap(config.imageWidth, config.imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDefaultCover);
        Drawable background = new ColorDrawable(0xFF29210C);
        background.setBounds(0,  0, config.imageWidth, config.imageHeight);
        background.draw(canvas);
        mChoiceMode = 0;
        // The default list helper has no favourite click listener.
        setAdapterHelper(context, null);
    }
    
    public void setAdapterHelper(Context context, IAdapterHelper adapterHelper) {
    	if (adapterHelper == null) {
    		mAdapterHelper = new ListAdapterHelper(context, null);
    	} else {
    		mAdapterHelper = adapterHelper;
    	}
    }
    
    public IAdapterHelper getAdapterHelper() {
    	return mAdapterHelper;
    }
    
    /**
     * Notifies even when the mode is unchanged, so calling it also forces a redraw.
     */
    public void setChoiceMode(int choiceMode) {
    	if (this.mChoiceMode != choiceMode) {
    		this.mChoiceMode = choiceMode;
	        if(mChoiceMode != ListView.CHOICE_MODE_NONE) {
	            if(mCheckStates == null) {
	                mCheckStates = new HashMap<Long, Boolean>();
	            }
	        } else {
	            mCheckStates = null;
	        }
    	}
    	notifyDataSetChanged();
    }
    
    public void setItemChecked(long id, boolean checked){
        // Ignored outside multiple mode, where the map is guaranteed to exist; a redraw happens
        // only if the stored value actually changes.
        if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
        	Boolean value = mCheckStates.get(Long.valueOf(id));
        	boolean item = (value != null) ? value.booleanValue() : false;
            mCheckStates.put(id, checked);
            if(item != checked) {
                notifyDataSetChanged();
            }
        }
    }
    
    public int getCheckedItemCount(){
        int count = 0;
        if(mCheckStates!=null) {
            // Counts only true values, since unchecked ids remain in the map.
            for(boolean checked :mCheckStates.values() ){
                if(checked) {
                    count++;
                }
            }
        }
        return count;
    }
    
    public Set<Long> getCheckedItemSet(){
    	Set<Long> ids = new HashSet<Long>();
        if (mCheckStates != null) {
            Set<Long> keys = mCheckStates.keySet();
             for(Long key: keys) {
                if (mCheckStates.get(key).booleanValue()){
                    ids.add(key);
                }
            }
        }
        return ids;
    }
    
    /**
     * Toggles the item's check, treating an absent id as unchecked, so the first click checks it;
     * returns true only in multiple mode, meaning the click was used for selection.
     */
    public boolean performItemClick(int position, long id) {
        boolean execute = false;
        if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            Boolean oldState = mCheckStates.get(id);
            boolean newState = true;
            if (oldState != null) {
                newState = !oldState;
            }
            this.setItemChecked(id, newState);
            execute = true;
        }
        return execute;
    }
    
    public void setOrientation(int orientation) {
    	mAdapterHelper.setOrientation(orientation);
    }
    
    @Override
    public View onGetView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when the helper matches the current content type;
        // otherwise its holder could be of the other helper's type.
        if (convertView == null ||  !mAdapterHelper.isSameTypeViewContent(mTypeViewContent)) {
            convertView = mAdapterHelper.newView(mInflater);
        }
        // Placeholder rows keep id -1, which is looked up in the check map like any other id.
        long id = -1;
        BookT book = mUiHandler.getBookFromCache(mContentContext, position);
        if (null != book) {
            id = book.getId();
            mAdapterHelper.bindBook(position, convertView, book);
            Bitmap bitmap = mUiHandler.getCoverFromCache(position, book);
            if (null != bitmap) {
                mAdapterHelper.bindCover(convertView, bitmap, false);
            } else {
                mAdapterHelper.bindCover(convertView, mDefaultCover, true);
                // The placeholder is shown now and the real cover is queued for loading at the
                // configured size.
                mUiHandler.addWaitingImage(position, mContentContext, mCoverSizes, book);
            }
        } else {
            mAdapterHelper.bindBook(position, convertView);
            mAdapterHelper.bindCover(convertView, mDefaultCover, true);
        }
        
		if (mChoiceMode != ListView.CHOICE_MODE_MULTIPLE) {
			mAdapterHelper.enableMultiChoice(false);
			// Clears a highlight a recycled row may carry from an earlier checked item.
			convertView.setBackgroundColor(0);
		} else {
			mAdapterHelper.enableMultiChoice(true);
			Boolean checked = mCheckStates.get(id);
			boolean isChecked = checked != null ? checked.booleanValue() : false;
			mAdapterHelper.setMultiChoice(isChecked);
			// Checked rows get the helper's pressed colour; unchecked rows get 0.
			convertView.setBackgroundColor(isChecked ? mAdapterHelper.getMultiChoicePressedColor() : 0);
		}
        return convertView;
    }

    @Override
    public CoverSizes getCoverSizesForGeneration() {
        return mCoverSizes;
    }

}
