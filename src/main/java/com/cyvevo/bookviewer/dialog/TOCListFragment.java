/*
 * Shows the open document's table of contents as a ListView filled by a TOCArrayAdapter built from
 * the fragment config. A tap either opens the entry in the reader or toggles it open or closed,
 * depending on whether it is a leaf and where the touch fell. Inside ReaderActivity navigation
 * goes through the primary ReaderView when there is one; otherwise the reader is launched for the
 * current document path. update() closes the fragment when there is no activity or document, and
 * reloads the adapter when the document's toc_modified flag is set.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.TOCItem;
import com.cyvevo.util.Utils;

import net.lanlelin.ui.theme.android.AndroidFragment;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.model.GUIObject;

public class TOCListFragment extends AndroidFragment implements AdapterView.OnItemClickListener {

	private ListView lst_toc;
	private TOCArrayAdapter toc_adapter;

	public TOCListFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without an activity no view is built and null is returned.
		ListView view = null;
		if (getActivity() != null) {
			GUIObject cfg = getConfig();
			toc_adapter = new TOCArrayAdapter(getActivity(), cfg);
			lst_toc = new ListView(getActivity());
			setBackground(lst_toc, cfg);
			lst_toc.setDivider(null);
			lst_toc.setOnItemClickListener(this);
			lst_toc.setAdapter(toc_adapter);
			lst_toc.setScrollingCacheEnabled(false);
			lst_toc.setCacheColorHint(0xFFEAE6DB);
			// Scrolls straight to the adapter's current entry.
			lst_toc.setSelection(toc_adapter.curr_position);
			view = lst_toc;
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// update and onItemClick both check toc_adapter for null, so after this they do nothing.
		lst_toc = null;
		toc_adapter = null;
	}

	@Override
	public void update() {
		super.update();
		Document doc;
		if (getActivity() == null) {
			close();
		} else if ((doc = ReaderContext.getDocument()) == null) {
			close();
		} else if (toc_adapter != null) {
			if (doc.toc_modified)
				toc_adapter.reload(doc);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Object item = parent.getItemAtPosition(position);
			if (toc_adapter != null && item instanceof TOCItem) {
				TOCItem ti = (TOCItem) parent.getItemAtPosition(position);
				TOCItemView tv = (TOCItemView) view.findViewById(R.id.toc_item_view);
				// For a non-leaf, a touch right of the title start navigates, and a touch over the
				// arrow area toggles. touch_x is taken from the adapter.
				if (ti.isLeaf() || tv.getTextLeft(ti.getDepth(), true) < toc_adapter.touch_x) {
					Activity act = getActivity();
					if (act instanceof ReaderActivity) {
						ReaderActivity ract = (ReaderActivity) act;
						ReaderView rw = ract.frame.getPrimaryReader();
						if (rw != null)
							rw.smgr.scrollToUriAndSetCurrent(ti.getUri(), true);
						else
							Utils.launchReader(ReaderContext.getDocPath(), act, null, ti.getUri());

						// When hosted in an IAndroidUiFragment the whole container is dismissed,
						// not just this list.
						Fragment pfr = getParentFragment();
						if (pfr instanceof IAndroidUiFragment)
							((IAndroidUiFragment) pfr).close();
						else
							close();
					} else {
						// Outside ReaderActivity the reader is launched and the hosting activity
						// is finished.
						Utils.launchReader(ReaderContext.getDocPath(), act, null, ti.getUri());
						act.finish();
					}
				} else if (ti.show_open == false) {
					toc_adapter.expand(ti);
				} else {
					toc_adapter.collapse(ti);
				}
			}
		} catch (Exception e) {
			// Errors are only printed, so a failed tap changes nothing.
			e.printStackTrace();
		}
	}
}
