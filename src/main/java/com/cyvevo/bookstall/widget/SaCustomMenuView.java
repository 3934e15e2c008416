/*
 * Builds a menu bar with a button that toggles between list and grid views and a spinner that
 * picks a sort order. Each control reports changes through its own listener interface. setTypeView
 * and setSortType push state from the caller into the controls and then install the listener, so
 * the caller must call them before changes are reported. The landscape flag picks the dark
 * resource variants, and portrait picks the light ones. The spinner's positions 0, 1 and 2 map to
 * TITLE, AUTHOR and TIME_ADDED, both when selections are read and when they are set.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cyvevo.books.Log;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

public class SaCustomMenuView extends LinearLayout {
    
    private static final String TAG = SaCustomMenuView.class.getSimpleName();
    private ImageButton mTypeViewButton;
    private boolean mIsGridTypeView;
    private Spinner mSortingSpinner;
    private OnTypeViewChangeListener mOnTypeViewChangeListener;
    private OnSortingChangeListener mOnSortingChangeListener;
    private boolean mIsLandscape;

    public SaCustomMenuView(Context context, boolean isLandscape) {

        super(context);
        init(context, isLandscape);
    }
    
    private void init(Context context, boolean isLandscape) {
        
        inflate(context, R.layout.sa_menu_custom, this);
        // Stored before the adapter and icons are chosen, because every resource choice in this
        // class reads it.
        mIsLandscape = isLandscape;
        mTypeViewButton = (ImageButton) findViewById(R.id.sa_type_view_menu);
        mTypeViewButton.setOnClickListener(mTypeViewClickListener);
        mSortingSpinner = (Spinner) findViewById(R.id.sa_sorting_menu);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.sorting_array,
                mIsLandscape ? R.layout.sa_spinner_item_dark : R.layout.sa_spinner_item_light);
        adapter.setDropDownViewResource(mIsLandscape ? R.layout.sa_spinner_drop_down_item_dark
                : R.layout.sa_spinner_drop_down_item_light);
        mSortingSpinner.setAdapter(adapter);
        mSortingSpinner.setOnItemSelectedListener(mSortingItemSelectorListener);
    }

    /**
     * Flips only the stored flag and notifies; the icon is changed only by setTypeView.
     */
    private View.OnClickListener mTypeViewClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // For example, a click while the list is shown sets the flag to true and reports
            // SKETCH, and the next click reports LIST.
            mIsGridTypeView = !mIsGridTypeView;
            if (mOnTypeViewChangeListener != null)
                mOnTypeViewChangeListener.onTypeViewChanged(mIsGridTypeView ? TypeViewContent.SKETCH : TypeViewContent.LIST);
        }
    };
    
    public void setTypeView(TypeViewContent tvContent, OnTypeViewChangeListener onChangeListener) {
        
        if (tvContent == null)
            return;
        
        // The old listener is cleared while the state is applied, and the new one is set only
        // after the switch completes.
        mOnTypeViewChangeListener = null;
        switch (tvContent) {
        case LIST:
            // The icon shows the view the button will switch to, so the list state gets the grid
            // icon and the sketch state gets the list icon.
            mTypeViewButton.setImageResource(mIsLandscape ? R.drawable.sa_ic_grid_type_dark :
                R.drawable.sa_ic_grid_type_light);
            mIsGridTypeView = false;
            break;
        case SKETCH:
            mTypeViewButton.setImageResource(mIsLandscape ? R.drawable.sa_ic_list_type_dark :
                R.drawable.sa_ic_list_type_light);
            mIsGridTypeView = true;
            break;
        default:
            // Reached only if TypeViewContent gains a value other than LIST or SKETCH.
            throw new IllegalArgumentException("IllegalArgumentException tvContent: " + tvContent);
        };
        mOnTypeViewChangeListener = onChangeListener;
    }
    
    public AdapterView.OnItemSelectedListener mSortingItemSelectorListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            
            if (mOnSortingChangeListener != null) {
                // These positions must stay in step with getSpinnerPositionFromSortType, so that a
                // value set there reads back as the same SortType here.
                switch (position) {
                case 0:
                    mOnSortingChangeListener.onSortingChanged(SortType.TITLE);
                    break;
                case 1:
                    mOnSortingChangeListener.onSortingChanged(SortType.AUTHOR);
                    break;
                case 2:
                    mOnSortingChangeListener.onSortingChanged(SortType.TIME_ADDED);
                    break;
                default:
                    // Any other position is only logged, and the listener is not called.
                    Log.e(TAG, "SortingItemSelectorListener.onItemSelected - bad position: " + position);
                }
            }
        }
    };
    
    public void setSortType(SortType sortType, OnSortingChangeListener onChangeListener) {
        
        // Same pattern as setTypeView: the listener is cleared while the selection is applied,
        // then the new one is installed.
        mOnSortingChangeListener = null;
        mSortingSpinner.setSelection(getSpinnerPositionFromSortType(sortType));
        mOnSortingChangeListener = onChangeListener;
    }
    
    public void setWithSorting(boolean withSorting) {
        
        // INVISIBLE keeps the spinner's space in the layout, so the type button does not shift
        // when sorting is hidden.
        mSortingSpinner.setVisibility(withSorting ? VISIBLE : INVISIBLE);
    }
    
    private int getSpinnerPositionFromSortType(SortType sortType) {
        
        // Stays -1 if sortType matches none of the three cases.
        int position = -1;
        switch (sortType) {
        case TITLE:
            position = 0;
            break;
        case AUTHOR:
            position = 1;
            break;
        case TIME_ADDED:
            position = 2;
            break;
        default:
        }
        return position;
    }
    
    public interface OnTypeViewChangeListener {
        
        public void onTypeViewChanged(TypeViewContent tvContentEnum);
    }

    public interface OnSortingChangeListener {
        
        public void onSortingChanged(SortType sortType);
    }
}
