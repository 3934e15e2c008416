/*
 * Offers a spinner for choosing the TTS engine, stored in property prf.tts.engine. update()
 * rebuilds the engine list, sorted, but only when it differs from the shown one, and then selects
 * the stored engine. The updating flag and skipPosition keep that selection made in code from
 * being written back. A pick by the user saves the package name and switches the running ScrTTS
 * engine; an empty selection saves an empty name.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.TTSEngineInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class TTSEngineWidget extends AndroidWidget implements AdapterView.OnItemSelectedListener {

	private static final List<LayoutMode> PROPERTY_LOUT_MODES;

	static {
		// This widget offers horizontal layout only.
		LayoutMode lmodes[] = new LayoutMode[]{LayoutMode.HORZ};
		PROPERTY_LOUT_MODES = Collections.unmodifiableList(Arrays.asList(lmodes));
	}
	
	@Override
	public List<LayoutMode> getLayoutModes() {
		return PROPERTY_LOUT_MODES;
	}

	private Spinner spinner;
	private EnginesAdapter adapter;
	/**
	 * True only inside update(), so selection callbacks fired during it are ignored.
	 */
	private boolean updating;
	/**
	 * Position selected by update(). The spinner reports it later, after updating is cleared, so
	 * that one callback is ignored and does not write the property back.
	 */
	private int skipPosition = AdapterView.INVALID_POSITION;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View v = spinner = new Spinner(inflater.getContext());
		// Starts empty; update() fills it once TTS is initialized.
		adapter = new EnginesAdapter(inflater.getContext(), new ArrayList<TTSEngineInfo>());
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		spinner = null;
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public void update() {
		updating = true;
		try {
			super.update();
			JniWrapper jdev = ReaderContext.getJniWrapper();
			// adapter is null after onDestroyView, and no list is shown until a TTS object exists
			// and reports initialized.
			if (adapter != null && jdev.getTTS() != null && jdev.getTTS().isInitialized()) {
				ArrayList<TTSEngineInfo> engines = new ArrayList<TTSEngineInfo>(TTSEngineInfo.listEngines());
				// Sorting makes the equals check independent of the order listEngines returns.
				Collections.sort(engines);
				// An unchanged list leaves the selection alone, so a choice the user made is not
				// reset on each update.
				if (!engines.equals(adapter.engines)) {
					adapter.engines.clear();
					adapter.engines.addAll(engines);
					adapter.notifyDataSetChanged();

					// When no engine package matches, the spinner keeps its current selection, or the
					// first engine.
					String curr_engine = jdev.getPropertyValue("prf.tts.engine");
					int selection = spinner.getSelectedItemPosition();
					if (selection < 0 || selection >= engines.size())
						selection = 0;
					for (int i = 0; i < engines.size(); ++i) {
						TTSEngineInfo e = engines.get(i);
						// If the stored value matches the third engine's package, selection
						// becomes 2.
						if (curr_engine.equals(e.packageName)) {
							selection = i;
							break;
						}
					}
					// Set before setSelection so the delayed callback for this position can be
					// recognized.
					skipPosition = selection;
					spinner.setSelection(selection);
				}
			}
		} finally {
			updating = false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!updating) {
			boolean skip = position == skipPosition;
			// Cleared on every callback, so only the first report is skipped and a later real pick
			// of the same position is saved.
			skipPosition = AdapterView.INVALID_POSITION;
			if (skip)
				return;
			EnginesAdapter adapter = (EnginesAdapter) spinner.getAdapter();
			String engine = adapter.getItem(position).packageName;
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.setPropertyValue("prf.tts.engine", engine, true);
			ScrTTS tts = jdev.getTTS();
			if (tts != null)
				tts.setSpeechEngine(engine, false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (!updating) {
			// A cleared selection stores an empty engine name.
			String engine = "";
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.setPropertyValue("prf.tts.engine", engine, true);
			ScrTTS tts = jdev.getTTS();
			if (tts != null)
				tts.setSpeechEngine(engine, false);
		}
	}

	/**
	 * engines is the same list the ArrayAdapter was given, so update() edits the adapter's data in
	 * place and must call notifyDataSetChanged.
	 */
	protected static class EnginesAdapter extends ArrayAdapter<TTSEngineInfo> {

		final ArrayList<TTSEngineInfo> engines;
		final LayoutInflater mInflater;

		public EnginesAdapter(Context context, ArrayList<TTSEngineInfo> list) {
			super(context, R.layout.choose_tts_engine_item, list);
			setDropDownViewResource(R.layout.choose_tts_engine_item);
			engines = list;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.choose_tts_engine_item, parent, false);

			TTSEngineInfo item = getItem(position);
			TextView textView = (TextView) convertView;
			textView.setText(item.label);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.choose_tts_engine_item, parent, false);

			TTSEngineInfo item = getItem(position);
			TextView textView = (TextView) convertView;
			textView.setText(item.label);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			return convertView;
		}
	}
}
