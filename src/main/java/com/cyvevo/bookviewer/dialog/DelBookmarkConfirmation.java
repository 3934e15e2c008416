/*
 * Confirms deletion of bookmarks that carry a deleted mark. onStart shows how many are marked; OK,
 * close or dismissal removes them from the document, and undo clears their marks. Every path
 * funnels into execute(), whose executed flag lets only the first call per start take effect.
 * After that call all dialogs are refreshed and the reader is repainted.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;

import java.util.Iterator;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * Note: Bookmark is 'deleted' merely by marking it.
 */
public class DelBookmarkConfirmation extends AndroidDialog implements View.OnClickListener
{
    /**
     * Cleared on each start and set by the first execute(), after which later calls do nothing, so
     * undo followed by close cannot delete the restored bookmarks.
     */
    private boolean executed;

    public DelBookmarkConfirmation() {
        super(R.layout.del_bookmark);
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.cmd_ok).setOnClickListener(this);
        view.findViewById(R.id.cmd_undo).setOnClickListener(this);

        // Each text view is styled from its own config key, with a default style name used when
        // the key is absent.
        Utils.styleTextView(view.getContext(), getConfig(), "textview-label", "DelLabel",    (TextView)view.findViewById(R.id.lbl_num_deleted));
        Utils.styleTextView(view.getContext(), getConfig(), "textview-conf",  "DelConfirm",  (TextView)view.findViewById(R.id.cmd_ok));
        Utils.styleTextView(view.getContext(), getConfig(), "textview-undo",  "DelUndo",     (TextView)view.findViewById(R.id.cmd_undo));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        BookmarkItem bm;
        int count = 0;
        executed = false;
        // Counts the bookmarks currently marked deleted, for the label.
        for (Iterator<BookmarkItem> it = ReaderContext.getDocument().getBookmarks().iterator(); it.hasNext();) {
            bm = it.next();
            if (bm.isDeleted()) ++ count;
        }
        View tv = getContentView().findViewById(R.id.lbl_num_deleted);
        if (tv instanceof TextView) {
        	((TextView)tv).setText(getString(R.string.txt_num_deleted, count));
        }
        // Touching outside cancels the dialog, which runs execute(false) and so deletes the marked
        // bookmarks.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void execute(boolean undo)
    {
        if (!executed)
        {
            executed = true;
            Document doc = ReaderContext.getDocument();
            BookmarkItem bm;
            if (doc != null)
            {
                if (undo)
                {   // restore bookmarks marked as deleted
                    for (Iterator<BookmarkItem> it = doc.getBookmarks().iterator(); it.hasNext();) {
                        bm = it.next();
                        if (bm.isDeleted()) {
                            // Undo clears the mark, saves each bookmark and refreshes its
                            // selections.
                            bm.setDeleted(false);
                            bm.save();
                            bm.updateSelections();
                        }
                    }
                } else {
                    for (Iterator<BookmarkItem> it = doc.getBookmarks().iterator(); it.hasNext();) {
                        bm = it.next();
                        if (bm.isDeleted()) {
                            // Without undo, every marked bookmark is removed from the document.
                            doc.delBookmark(bm);
                        }
                    }
                }
            }
            IDialogManager dmgr = getDlgMgr();
            // All dialogs are refreshed and the reader repainted once, whichever action ran.
            dmgr.updateAll();
            if (dmgr instanceof DialogManager) {
                ((DialogManager)dmgr).requestRepaint(false);
            }
        }
    }

    @Override
    public void close()
    {
        // Closing commits the deletion unless execute already ran.
        execute(false);
        super.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cmd_undo) {
            // Undo runs first, so the execute(false) inside close() finds executed set and deletes
            // nothing.
            execute(true);
        }
        close();
        IDialogManager dmgr = getDlgMgr();
        dmgr.updateAll();
        if (dmgr instanceof DialogManager) {
            ((DialogManager)dmgr).requestRepaint(false);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        execute(false);
        super.onCancel(dialog);
    }
}
