/*
 * Lets the user pick a font family for the open book from a list that starts with a default entry,
 * and applies each pick at once through the reader's JNI wrapper. onStart reads the book's format,
 * language and forced font, fills the adapter and preselects the current choice; each row click
 * goes through selectFontByIndex. Books with a forced CSS font or the adobe-epub format get
 * doc.css_force_font set and a restyle; other books get the family bound to the book language
 * through each family's force_langs, which fmgr saves. initial_font_index records the entry active
 * on open and survives recreation through the saved state; Cancel reapplies it and OK clears it.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import com.cyvevo.books.fonts.FontBaseFamily;
import com.cyvevo.books.fonts.FontFamilyInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

public class FontSelectDialog extends AndroidDialog {
    /**
     * Adapter index of the entry that was active when the dialog opened, or -1 until onStart finds
     * it; Cancel restores this entry.
     */
    int initial_font_index = -1;
    String book_lang;
    String book_font;
    String book_format;
    FontManagerAndroid fmgr;

    public FontSelectDialog() {
        super(R.layout.font_select_dialog);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if(saved != null) initial_font_index = saved.getInt("initial-font-index");
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putInt("initial-font-index", initial_font_index);
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getDesiredWidth() {
        // Portrait uses up to 8 cells, landscape up to half the horizontal cells, e.g.
        // HORZ_MAX_CELLS 12 in landscape gives min(8, 6) = 6 cells.
        DialogManager dmgr = (DialogManager)getDlgMgr();
        return dmgr.DISPLAY_HEIGHT > dmgr.DISPLAY_WIDTH
                ? Math.min(8, dmgr.HORZ_MAX_CELLS) * dmgr.CELL_SIZE
                : Math.min(8, dmgr.HORZ_MAX_CELLS / 2) * dmgr.CELL_SIZE;
    }

    @Override
    public int getDesiredHeight() {
        DialogManager dmgr = (DialogManager)getDlgMgr();
        // In either orientation the height is 80% of the vertical cells capped at 20, e.g.
        // VERT_MAX_CELLS 30 gives 24, so 20 cells.
        return dmgr.DISPLAY_HEIGHT > dmgr.DISPLAY_WIDTH
                ? Math.min(20, dmgr.VERT_MAX_CELLS * 8 / 10) * dmgr.CELL_SIZE
                : Math.min(20, dmgr.VERT_MAX_CELLS * 8 / 10) * dmgr.CELL_SIZE;
    }

    @Override
    public boolean isDraggableAt(int x, int y) {
        // The dialog can be dragged only by its title: x and y are tested against the title view's
        // bounds in window coordinates.
        View title = getWrapperView().findViewById(R.id.tv_font_select_title);
        int[] loc = new int[2];
        title.getLocationInWindow(loc);
        return x >= loc[0] && x <= loc[0] + title.getWidth()
                && y >= loc[1] && y <= loc[1] + title.getHeight();
    }

    /**
     * Keeps its own selectedIndex and sets the checked state on every getView, so a recycled row
     * never keeps a stale check mark, whether the row itself or its text1 child is the Checkable.
     */
    private class MyAdapter extends ArrayAdapter<FontFamilyInfo> {
        public MyAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }
        int selectedIndex = -1;
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if(view instanceof Checkable) ((Checkable)view).setChecked(selectedIndex == position);
            View text = view.findViewById(android.R.id.text1);
            if(text instanceof Checkable) ((Checkable)text).setChecked(selectedIndex == position);
            return view;
        }
    }

    private void selectFontByIndex(ListView lst, int position) {
        MyAdapter adapter = (MyAdapter)lst.getAdapter();
        // A book that already has a forced CSS font, or any adobe-epub book, is handled with a
        // global override rather than a per-language binding.
        if(book_font.length() > 0 || book_format.equals("adobe-epub")) {
            FontFamilyInfo ffi = adapter.getItem(position);
            // Entry 0 is the default placeholder, so picking it sends an empty name and clears the
            // forced font.
            String forced_font = position == 0 ? "" : ffi.name;
            ReaderContext.getJniWrapper().setPropertyValue("doc.css_force_font", forced_font, true);
            ReaderContext.getJniWrapper().restyle(null);
        } else {
            // bind the chosen family to the book language and unbind it from all others
            for(int index = 0; index < adapter.getCount(); index++) {
                FontFamilyInfo ffi = adapter.getItem(index);
                if(index == position) {
                    // A TreeSet keeps force_langs sorted and free of duplicates, which the
                    // binarySearch calls here and in onStart depend on.
                    TreeSet<String> set = new TreeSet<String>();
                    if(ffi.force_langs != null) for(String lang : ffi.force_langs) set.add(lang);
                    set.add(book_lang);
                    ffi.force_langs = set.toArray(new String[set.size()]);
                } else {
                    if(ffi.force_langs != null) {
                        int pos = Arrays.binarySearch(ffi.force_langs, book_lang);
                        if(pos >= 0) {
                            // Removing the last language sets the array to null rather than
                            // leaving an empty array.
                            if(ffi.force_langs.length == 1) ffi.force_langs = null;
                            else {
                                List<String> al = new ArrayList<String>(Arrays.asList(ffi.force_langs));
                                al.remove(pos);
                                ffi.force_langs = al.toArray(new String[al.size()]);
                            }
                        }
                    }
                }
            }
            // Saves the changed force_langs before the engine is told to use the font.
            fmgr.updateConfig();
            FontFamilyInfo ffi = adapter.getItem(position);
            if(position == 0) ReaderContext.getJniWrapper().forceFontForLang("", book_lang);
            else ReaderContext.getJniWrapper().forceFontForLang(ffi.name, book_lang);
        }
        // Updates the ListView's checked item and the adapter's index together, then redraws so
        // the check marks move.
        lst.setItemChecked(position, true);
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh manager is made on each start and dropped in onStop.
        fmgr = new FontManagerAndroid();
        book_format = ReaderContext.getJniWrapper().getPropertyValue("doc.format");
        boolean epub = book_format.equals("adobe-epub");
        book_lang = ReaderContext.getJniWrapper().getPropertyValue("doc.language");
        book_font = ReaderContext.getJniWrapper().getPropertyValue("doc.css_force_font");
        // An empty doc.language falls back to the library's default language.
        if(book_lang.length() == 0) book_lang = ReaderContext.getJniWrapper().getPropertyValue("lib.default-language");

        Locale book_locale = Utils.getLocaleFromString(book_lang);
        // Outside Chinese, a tag with a country is cut down to its language, so a binding covers
        // every region of that language; Chinese keeps its region.
        if(!"zh".equals(book_locale.getLanguage()) && book_locale.getCountry() != null && book_locale.getCountry().length() != 0)
            book_lang = book_locale.getLanguage();

        String lang_name_cur = book_locale.getDisplayLanguage(Locale.getDefault());
        String title_cur = lang_name_cur.length() > 0
                ? Character.toTitleCase(lang_name_cur.charAt(0)) + lang_name_cur.substring(1)
                : null;

        String lang_name_own = book_locale.getDisplayLanguage(book_locale);
        String title_own = lang_name_own.length() > 0
                ? Character.toTitleCase(lang_name_own.charAt(0)) + lang_name_own.substring(1)
                : null;

        final MyAdapter adapter = new MyAdapter(getActivity(), R.layout.font_select_item, android.R.id.text1);
        fmgr.initialize();
        // Entry 0 is always the default font, which selectFontByIndex treats as no forced font.
        adapter.add(new FontFamilyInfo(FontBaseFamily.Fallback, getString(R.string.txt_font_default)));
        for(FontFamilyInfo ffi : fmgr.getFontFamilies()) {
            // Disabled or unnamed families are left out, so adapter positions differ from fmgr's
            // list.
            if(ffi.disabled || ffi.name == null || ffi.name.length() == 0) continue;
            if(ffi.name.equals(book_font)) {
                // getCount() before the add is the position this family is about to take; a later
                // match moves selectedIndex, but initial_font_index keeps the first match.
                adapter.selectedIndex = adapter.getCount();
                if(initial_font_index < 0) initial_font_index = adapter.getCount();
            }
            // Language bindings count only for non-epub books without a forced CSS font, the same
            // split selectFontByIndex makes.
            if(!epub && book_font.length() == 0 && ffi.force_langs != null
                    && Arrays.binarySearch(ffi.force_langs, book_lang) >= 0) {
                adapter.selectedIndex = adapter.getCount();
                if(initial_font_index < 0) initial_font_index = adapter.getCount();
            }
            adapter.add(ffi);
        }
        // With no match, the default entry 0 is taken.
        if(initial_font_index < 0) initial_font_index = 0;
        // When nothing matched, the index restored from the saved state, or 0, is shown as
        // selected.
        if(adapter.selectedIndex < 0) adapter.selectedIndex = initial_font_index;

        final ListView lst = (ListView)getContentView().findViewById(android.R.id.list);
        lst.setAdapter(adapter);
        lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lst.setItemChecked(adapter.selectedIndex, true);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectFontByIndex(lst, i);
            }
        });
        View btn_ok = getContentView().findViewById(R.id.cmd_ok);
        if(btn_ok != null) btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Keeps the applied font and clears the remembered index, so the next onStart
                // finds it again.
                initial_font_index = -1;
                close();
            }
        });
        View btn_cancel = getContentView().findViewById(R.id.cmd_cancel);
        if(btn_cancel != null) btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel reapplies the entry that was active on open, undoing any picks made while
                // the dialog was shown.
                selectFontByIndex(lst, initial_font_index);
                close();
            }
        });
    }

    @Override
    public void onStop() {
        fmgr = null;
        super.onStop();
    }

}
