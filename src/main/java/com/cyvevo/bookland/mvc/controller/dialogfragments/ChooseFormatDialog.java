/*
 * Shows a titled list of format names and reports the tapped one back to the fragment that opened
 * it. The caller passes an item ID, the names, and its own fragment id as arguments. On a tap the
 * dialog finds that fragment by id, hands it the item ID and the tapped position, and closes; only
 * OwnedBooksFragment and BookDetailsFragment receive the selection.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.fragment.BookDetailsFragment;
import com.cyvevo.bookland.mvc.controller.fragment.OwnedBooksFragment;

import java.util.ArrayList;

public class ChooseFormatDialog extends DialogFragment {
    /**
     * Public so that callers can show the dialog and find it again under the same tag.
     */
    public static final String CHOOSE_FORMAT_DIALOG_TAG = "chooseFormatDialog_tag";
    private static final String FRAGMENT_ID_KEY = "ChooseFormatDialog.fragment_id";
    private static final String ITEMS_KEY = "ChooseFormatDialog.items_key";

    /**
     * Constructor for choose format dialog.
     *
     * @param items items which will appear in the list
     * @param fragmentId fragment identifier which started dialog
     * @return instance of ChooseFormatDialog
     */
    public static ChooseFormatDialog newInstance(String itemShortID,
                                                 ArrayList<String> items, int fragmentId) {
        ChooseFormatDialog dialog = new ChooseFormatDialog();

        Bundle args = new Bundle();
        // This literal key is read back in the click listener, so both spellings must stay the
        // same.
        args.putString("item_short_key", itemShortID);
        args.putStringArrayList(ITEMS_KEY, items);
        args.putInt(FRAGMENT_ID_KEY, fragmentId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_choose_format, container, false);
        ListView itemsVLv = (ListView) view.findViewById(R.id.dialog_formats_list);

        ((TextView) view.findViewById(R.id.tv_dialog_title))
                .setText(R.string.dialog_choose_format_title);

        ArrayList<String> items = getArguments().getStringArrayList(ITEMS_KEY);

        // With a field id of 0, ArrayAdapter treats the whole row layout as the TextView, so that
        // layout's root must be a TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_dialog_choose_format,
                0, items);
        itemsVLv.setAdapter(adapter);
        itemsVLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into items; tapping the second format, for example,
                // passes 1.
                passSelection(getArguments().getString("item_short_key"), position);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.OST_Theme_Dialog_NoActionBar);
    }

    /**
     * Notifies listener which started dialog about item selected from the list.
     *
     * @param position position of selected item
     */
    private void passSelection(String itemShortID, int position) {
        // The id is looked up in the fragment manager holding this dialog; if no fragment matches
        // or it has another type, the selection is dropped and the dialog still closes.
        Fragment fr = getFragmentManager().findFragmentById(getArguments().getInt(FRAGMENT_ID_KEY));
        if(fr instanceof OwnedBooksFragment){
            ((OwnedBooksFragment)fr).receiveFormatSelected(itemShortID, position);
        } else if(fr instanceof BookDetailsFragment){
            ((BookDetailsFragment)fr).receiveFormatSelected(itemShortID, position);
        }
    }
}
