package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

/**
 * Tap areas set-up: the list of area plains on the left, the editor of the selected plain on the
 * right. Changes are saved when the screen is left.
 */
public class SettingsActivity extends SherlockFragmentActivity {

	private PlainEditorFragment editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReaderContext.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		FrameLayout list = new FrameLayout(this);
		list.setId(R.id.areas_plains_frame);
		FrameLayout edit = new FrameLayout(this);
		edit.setId(R.id.areas_editor_frame);
		root.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		root.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
		setContentView(root);
		if (savedInstanceState == null) {
			editor = new PlainEditorFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.areas_plains_frame, new PlainsListFragment())
				.add(R.id.areas_editor_frame, editor, "editor")
				.commit();
		} else
			editor = (PlainEditorFragment) getSupportFragmentManager().findFragmentByTag("editor");
	}

	/**
	 * Shows the plain at that position of the list in the editor; -1 shows none.
	 */
	public void setSelectedPlain(int position) {
		List<ReaderAreas.Plain> plains = ReaderAreas.getInstance(this).getPlains();
		if (editor != null)
			editor.setSelectedPlain(position >= 0 && position < plains.size() ? plains.get(position) : null);
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ReaderAreas.getInstance(this).saveAreas();
	}
}
