/*
 * Lists the plains of the ReaderAreas singleton in a drag-sortable single-choice list and reports
 * the chosen position to SettingsActivity. Clicks, selection changes and the end of a drag all
 * pass through setSelectedPlain. That method notifies the activity first, then checks the row and
 * scrolls to it. The adapter wraps the list returned by getPlains, so swaps made on drop change
 * the order that saveAreas writes. The delete item is enabled only for a plain past the first row
 * that has no areas.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.cyvevo.widget.DragSortListView;

import java.util.List;

@SuppressWarnings("deprecation")
public class PlainsListFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	public SettingsActivity getSettingsActivity() {
		return (SettingsActivity)getActivity();
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    	return inflater.inflate(R.layout.areas_plains_list, container, false);
    }
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.areas_list_config, menu);
	}
	@Override public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.btn_areas_del).setEnabled(canDelete());
	}
	
	/**
	 * Created in onActivityCreated; canDelete reads it, so it must already exist when the menu is
	 * prepared.
	 */
	private ArrayAdapter<ReaderAreas.Plain> plains; 
	
	/**
	 * The position is read from either a ListView or a Spinner, so either widget in the layout
	 * works. Row 0 is never deletable, and -1 (nothing checked) fails the range test. For example,
	 * row 2 of 4 is deletable only if its areas collection is empty.
	 */
	private boolean canDelete() {
		boolean deletable = false;
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			int position = -1;
			if (lst instanceof ListView)
				position = ((ListView) lst).getCheckedItemPosition();
			if (lst instanceof Spinner)
				position = ((Spinner) lst).getSelectedItemPosition();
			if (position > 0 && position < plains.getCount()) {
				ReaderAreas.Plain p = plains.getItem(position);
				deletable = p.areas.size() == 0;
			}
		}
		return deletable;
	}
    @Override public void onActivityCreated(Bundle saved) {
    	super.onActivityCreated(saved);
    	if (getView() != null) {
			// The layout must declare this id as a DragSortListView, or the cast fails.
			DragSortListView lst = ((DragSortListView) getView().findViewById(R.id.list_areas_plains));
			Context ctx = getActivity();
			plains = new PlainAdapter(ctx);
			lst.setAdapter(plains);
			lst.setOnItemClickListener(this);
			lst.setOnItemSelectedListener(this);
    	}
    }
    
	private void setSelectedPlain(int position) {
		// The activity is told first, even when the view has been destroyed.
		getSettingsActivity().setSelectedPlain(position);
		if (getView() != null) {
			DragSortListView lst = ((DragSortListView) getView().findViewById(R.id.list_areas_plains));
			// Checking the row is limited to API level 11 and up, while setSelection runs on every
			// level.
			if (Build.VERSION.SDK_INT >= 11) {
				lst.setItemChecked(position, true);
			}
			lst.setSelection(position);
		}
	}
	
	
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(position);
	}

	@Override public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(position);
	}

	/**
	 * -1 tells the activity that no plain is selected.
	 */
	@Override public void onNothingSelected(AdapterView<?> parent) {
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(-1);
	}

	/**
	 * Its backing list is the one returned by getPlains, so edits and reorders here act on the
	 * shared model.
	 */
	class PlainAdapter extends ArrayAdapter<ReaderAreas.Plain> implements DragSortListView.DropListener {
		
		public PlainAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_single_choice, 
					ReaderAreas.getInstance(context).getPlains());
		}
	
		@Override
		public void drop(int from, int into) {
			// The two rows are swapped, not moved; dragging row 0 onto row 3 of [A,B,C,D] gives
			// [D,B,C,A], not [B,C,D,A]. Both items are read before either slot is written, so
			// neither is lost.
			if (from != into) {
				ReaderAreas.Plain from_item = getItem(from);
				ReaderAreas.Plain into_item = getItem(into);
				List<ReaderAreas.Plain> lst = ReaderAreas.getInstance(getContext()).getPlains();
				lst.set(from, into_item);
				lst.set(into, from_item);
				notifyDataSetChanged();
				// The selection is cleared after a reorder, since the old position may now hold a
				// different plain.
				setSelectedPlain(-1);
			}
		}
	}
}
