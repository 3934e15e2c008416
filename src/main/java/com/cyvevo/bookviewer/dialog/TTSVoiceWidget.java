/*
 * Shows a spinner of speech voices offered by the current TTS engine and keeps the chosen voice
 * language in the reader's properties. update() rebuilds the list from the engine's voice locales
 * when they differ from the cached ones. It then selects the entry matching the current locale,
 * first by exact locale and then by language, and inserts a "no language" placeholder at the top
 * when nothing matches. onItemSelected stores the picked locale in "doc.tts-language", passes it
 * to the speech engine and drops the placeholder once the engine reports a current locale. adapter
 * and spinner exist only between onCreateView and onDestroyView, and update() does nothing while
 * adapter is null.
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

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.TTSEngineInfo;
import com.cyvevo.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class TTSVoiceWidget extends AndroidWidget implements AdapterView.OnItemSelectedListener {

    /**
     * Only the horizontal layout mode is offered.
     */
    private static final List<LayoutMode> PROPERTY_LOUT_MODES = Collections.unmodifiableList(Arrays.asList(new LayoutMode[] {LayoutMode.HORZ}));

    public List<LayoutMode> getLayoutModes() {
        return PROPERTY_LOUT_MODES;
    }

    /**
     * Its voices list is the same ArrayList that backs the ArrayAdapter, so changing
     * adapter.voices changes the displayed rows, and each change must be followed by
     * notifyDataSetChanged.
     */
    private VoicesAdapter adapter;

    private Spinner spinner;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        spinner = new Spinner(inflater.getContext());
        // Starts empty; update() fills it once the TTS engine is initialized.
        adapter = new VoicesAdapter(getActivity(), new ArrayList<VoiceInfo>(),
                new ArrayList<Locale>());
        adapter.setDropDownViewResource(R.layout.choose_tts_engine_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    @Override
    public void onDestroyView() {
        // Clearing adapter makes later update() calls skip all work while no view exists.
        adapter = null;
        spinner = null;
        super.onDestroyView();
    }

    public void update() {
        super.update();
        JniWrapper jdev = ReaderContext.getJniWrapper();
        
        // Until a view exists and the engine is initialized the list stays as it is, possibly
        // empty.
        if (adapter != null && jdev.getTTS() != null && jdev.getTTS().isInitialized()) {
            ScrTTS tts = jdev.getTTS();
            String curr_engine = jdev.getPropertyValue("prf.tts.engine");
            TTSEngineInfo tts_eng = TTSEngineInfo.findEngineByName(curr_engine);
            // Locale fallback chain: the engine's current locale, then "doc.tts-language", then
            // "doc.language", then the device default; an empty property string is skipped.
            Locale curr_locale = tts.getCurrLocale();
            if (curr_locale == null) {
                String prop = jdev.getPropertyValue("doc.tts-language");
                if (prop.length() > 0)
                    curr_locale = Utils.getLocaleFromString(prop);                
            }
            if (curr_locale == null) {
                String prop = jdev.getPropertyValue("doc.language");
                if (prop.length() > 0)
                    curr_locale = Utils.getLocaleFromString(prop);
            }
            if (curr_locale == null)
                curr_locale = Locale.getDefault();
            // Normalized with the same call VoiceInfo uses for normalized_locale, so the equality
            // tests below compare like with like.
            curr_locale = ScrTTS.normalizeLocaleISO3(curr_locale);

            // locales keeps the engine's voices in engine order while voices is sorted; the
            // rebuild, which also drops any placeholder, runs only when the engine's voices differ
            // from the cached locales.
            if (tts_eng != null && !adapter.locales.equals(tts_eng.getVoices())) {
                adapter.locales.clear();
                adapter.voices.clear();
                for (Locale l : tts_eng.getVoices()) {
                    adapter.locales.add(l);
                    adapter.voices.add(new VoiceInfo(l));
                }
                // All real voices have order 1, so they end up sorted by display label.
                Collections.sort(adapter.voices);
                adapter.notifyDataSetChanged();
            }

            // Stays -1 when the list is empty or nothing matches. For example, if the current
            // locale's country is not offered, the exact pass fails and the language pass picks
            // the first voice of that language in label order.
            int selection = -1;
            //search known locale
            if (adapter.voices.size() > 0)
                for (int i = 0; i < adapter.voices.size(); i++) {
                    if (adapter.voices.get(i).normalized_locale.equals(curr_locale)) {
                        selection = i;
                        break;
                    }
                }

            //search known language
            if (selection < 0 && adapter.voices.size() > 0)
                for (int i = 0; i < adapter.voices.size(); i++) {
                    if (adapter.voices.get(i).normalized_locale.getLanguage()
                            .equals(curr_locale.getLanguage())) {
                        selection = i;
                        break;
                    }
                }

            // add none option if selection is none 
            if (selection < 0 && adapter.voices.size() > 0) {
                // The placeholder's language is "none", so this check keeps repeated update()
                // calls from inserting it twice.
                if (!adapter.voices.get(0).normalized_locale.getLanguage().equals("none")) {
                    adapter.voices
                            .add(0, new VoiceInfo(getActivity().getString(R.string.msg_tts_no_language)));
                    adapter.notifyDataSetChanged();
                    selection = 0;
                }
            }
            spinner.setSelection(selection);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the adapter from the spinner; this local hides the field of the same name.
        VoicesAdapter adapter = (VoicesAdapter) spinner.getAdapter();
        Locale loc = adapter.getItem(position).normalized_locale;
        // Picking the placeholder changes nothing.
        if (!loc.getLanguage().equals("none")) {
            ReaderContext.getJniWrapper().setPropertyValue("doc.tts-language", loc.toString(), true);
            JniWrapper jdev = ReaderContext.getJniWrapper();
            ScrTTS tts = jdev.getTTS();
            if (tts != null) {
                tts.setSpeechLanguage(loc);
                // The placeholder is removed only after the engine reports a current locale.
                // Removing index 0 shifts every remaining row up by one.
                if (tts.getCurrLocale() != null
                        && adapter.voices.size() > 0
                        && adapter.voices.get(0).normalized_locale.getLanguage().equals("none")) {
                    adapter.voices.remove(0);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * One spinner row: either a real voice locale or the "none" placeholder that carries only a
     * label.
     */
    protected static class VoiceInfo implements Comparable<VoiceInfo> {
        final Locale original_locale;
        final Locale normalized_locale;
        final String label;
        /**
         * 0 for the placeholder and 1 for real voices, so compareTo puts placeholders first and
         * orders the rest by label.
         */
        final int order;

        public VoiceInfo(Locale locale) {
            super();
            this.original_locale = locale;
            this.normalized_locale = ScrTTS.normalizeLocaleISO3(locale);
            // The label is the locale's display name in the default locale.
            this.label = locale.getDisplayName();
            order = 1;
        }

        public VoiceInfo(String label) {
            super();
            // Language "none" marks the placeholder; update() and onItemSelected test for it.
            original_locale = new Locale("none");
            normalized_locale = original_locale;
            this.label = label;
            order = 0;
        }

        public int compareTo(VoiceInfo another) {
            return order != another.order ? order - another.order : label.compareTo(another.label);
        }

        @Override
        public String toString() {
            return label.toString();
        }
    }

    protected static class VoicesAdapter extends ArrayAdapter<VoiceInfo> {
        final ArrayList<VoiceInfo> voices;
        final ArrayList<Locale> locales;
        final LayoutInflater mInflater;

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Returns the 1-based index of the item's original locale within locales, or 0 for the
         * placeholder or an out-of-range position. For example, a voice third in the engine's list
         * gets id 3 whatever its sorted row, so ids survive the placeholder's insertion and
         * removal.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= getCount()) {
                return 0;
            }

            VoiceInfo vi = getItem(position);
            for (int i = 0; i < locales.size(); i++)
                if (locales.get(i).equals(vi.original_locale))
                    return i + 1;
            return 0;
        }

        /**
         * The voices list passed here becomes the ArrayAdapter's backing list and is also kept as
         * a field.
         */
        public VoicesAdapter(Context context, ArrayList<VoiceInfo> voices, ArrayList<Locale> locales) {
            super(context, R.layout.choose_tts_engine_item, voices);
            setDropDownViewResource(R.layout.choose_tts_engine_item);
            this.voices = voices;
            this.locales = locales;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

}
