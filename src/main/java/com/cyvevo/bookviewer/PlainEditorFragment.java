/*
 * Hosts an AreasView that edits the areas of the plain chosen in SettingsActivity, and routes the
 * add and delete menu commands to that view. The options menu is shown only while a plain is
 * selected. Its two items are enabled or disabled from the view's canAddNew and canDelete answers
 * each time the menu is prepared.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PlainEditorFragment extends SherlockFragment {
    private AreasView areas_view;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    	// The cast requires the fragment to be attached to a SettingsActivity.
    	areas_view = new AreasView((SettingsActivity) getActivity());
    	return areas_view;
    }
    
	@Override public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that later calls from the activity find no view and skip it.
		areas_view = null;
	}

	public SettingsActivity getSettingsActivity() {
		return (SettingsActivity)getActivity();
	}
	
	public void setSelectedPlain(ReaderAreas.Plain p) {
		if (areas_view != null)
			areas_view.setPlain(p);
		// A null plain hides this fragment's menu items and any other plain shows them, even when
		// the view is gone.
		setHasOptionsMenu(p != null);
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.area_edit_config, menu);
	}
	@Override public void onPrepareOptionsMenu(Menu menu) {
		// With no view, both items are disabled.
		menu.findItem(R.id.cmd_area_add).setEnabled(areas_view != null && areas_view.canAddNew());
		menu.findItem(R.id.cmd_area_del).setEnabled(areas_view != null && areas_view.canDelete());
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		// A command reaches the view only while the view exists; otherwise the default handling
		// runs.
		if (item_id == R.id.cmd_area_del && areas_view != null) {
			return areas_view.onMenuCommand(item.getItemId());
		}
		else if (item_id == R.id.cmd_area_add && areas_view != null) {
			return areas_view.onMenuCommand(item.getItemId());
		}
		else {
			 return super.onOptionsItemSelected(item);
		}
	}
    
}
