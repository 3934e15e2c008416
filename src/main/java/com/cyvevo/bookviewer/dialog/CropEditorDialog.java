/*
 * Runs crop editing for the current document. Starting saves the primary reader's location, then
 * on the activity handler puts a CROP_EDITOR reader view into crop editing with a start rectangle
 * and mode taken from ReaderContext or the document's stored crops. DialogDone in crop editor mode
 * turns the edited rectangle into relative margins, writes or deletes document crops by mode,
 * saves doc settings and sets border cropping. Done, abort and cancel all end in applayAndClose,
 * which clears the dialog state in ReaderContext, rebuilds the reader from doc props and closes,
 * while close and onStop release CROP_EDITOR screen managers.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderMode;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrView;

import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.DropDirection;
import net.lanlelin.ui.theme.model.IDialogCfg;

/**
 * Crop editor dialog. It replaces the primary reader with a CROP_EDITOR reader and stores the
 * edited margins as document page crops. Keys are a page number for one page, -2 and -1 for
 * the even and odd pages in interlaced mode, and -3 for all pages.
 */
public class CropEditorDialog extends AndroidDialog
{
    private static final String TAG = "crop";

    public CropEditorDialog() {
        super(0);
    }

    //--------------------------------------------------------------------------
    private class CropModeUpdater implements Runnable {
        @Override
        public void run() {
            updateCropMode();
        }
    }

    /**
     * Clears the reader's screen context only while in crop editor mode, then releases each screen
     * view manager that has the CROP_EDITOR role, requesting a repaint for each one released.
     */
    private void releaseScrMgr(ReaderFrame frame) {
        if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
            ReaderContext.cleanScrContext();
        }
        for (ScrView sv : frame.jdev.getAllScrViews()) {
            if (sv.smgr.drole == DisplayRole.CROP_EDITOR) {
                sv.smgr.release();
                frame.requestRepaint(true);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        ReaderActivity ract = (ReaderActivity)getActivity();
        super.onStop();
        // Crop editor screen managers are released whenever the dialog stops, not only on close.
        releaseScrMgr(ract.frame);
    }

    @Override
    public void close()
    {
        ReaderActivity ract = (ReaderActivity)getActivity();
        // The release is skipped when the dialog has no activity.
        if (ract != null) {
            releaseScrMgr(ract.frame);
        }

        // The companion message dialog named by the message key is closed together with this one.
        if (getConfig().hasOther("message")) {
            getDlgMgr().closeDialog(getDlgMgr().getDialogConfig(getConfig().getString("message", "")));
        }
        super.close();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Cancelling ends editing the same way as abort: the state is cleared and the normal
        // reader is rebuilt without writing any crops.
        applayAndClose();
    }

    //------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    //--------------------------------------------------------------------------

    @Override
    public void onStart()
    {
        super.onStart();
        ReaderActivity ract = (ReaderActivity)getActivity();
        // An existing CROP_EDITOR screen view means editing is already set up, so a restart
        // neither saves the location again nor re-runs updateCropMode.
        for (ScrView sv : ract.frame.jdev.getAllScrViews()) {
            if (sv.smgr.drole == DisplayRole.CROP_EDITOR) {
                return;
            }
        }

        // Save location from previous screen manager
        ReaderView prev_reader = ract.frame.getPrimaryReader();
        if (prev_reader != null) {
            // The location is saved into doc props so that applayAndClose can rebuild the normal
            // reader from them.
            prev_reader.smgr.saveIntoDocProps();
        }

        // Crop mode is set up later on the handler, where updateCropMode waits for the frame to be
        // measured.
        ract.handler.post(new CropModeUpdater());
    }

    //--------------------------------------------------------------------------

    private float clamp(float val, float min, float max) {
        // min is applied before max, so when max is below min the result is max.
        if (val < min) {
            val = min;
        }
        if (val > max) {
            val = max;
        }
        return val;
    }

    /**
     * Converts stored crop margins into an editor rectangle, in place.
     */
    private RectF makeCropRect(RectF ini) {
        // Stored crops are margins (fractions cut from each side), while the editor rectangle uses
        // edges. Left and top are limited to 0..0.8, and right and bottom are kept at least 0.2
        // past them. Example: margins of 0.1 on every side give edges 0.1..0.9 on both axes; a
        // left margin of 0.9 and right of 0.5 give left 0.8 and right raised to 1. A null input is
        // returned as null.
        if (ini != null) {
            ini.left = clamp(ini.left + 0f, 0f, 0.8f);
            ini.right = clamp(1f - ini.right, ini.left + 0.2f, 1f);
            ini.top = clamp(ini.top + 0f, 0f, 0.8f);
            ini.bottom = clamp(1f - ini.bottom, ini.top + 0.2f, 1f);
        }
        return ini;
    }

    /**
     * Creates the screen manager with CROP_EDITOR role if needed and
     * switches it into crop editing with the selected crop mode.
     */
    private void updateCropMode()
    {
        Document doc;
        int crop_pgno;
        RectF ini;
        String crop_mode;
        ReaderActivity ract = (ReaderActivity)getActivity();

        // A frame with no size yet is retried every 50 ms until it has been laid out.
        if (ract.frame.getWidth() == 0 || ract.frame.getHeight() == 0) {
            ract.handler.postDelayed(new CropModeUpdater(), 50);
            return;
        }

        // Without an open document the dialog just closes.
        if ((doc = ReaderContext.getDocument()) == null) {
            close();
            return;
        }
        // Page choice: the page set for the dialog, else the last drawn page, else page 0.
        crop_pgno = ReaderContext.crop_dlg_pgno;
        if (crop_pgno < 0) {
            crop_pgno = ReaderContext.last_drawn_vpage;
            if (crop_pgno < 0) {
                crop_pgno = 0;
            }
        }

        // The crop editor reader may not be in the primary slot yet (an update can come before it
        // is first drawn)
        ReaderView rw = ract.frame.getCropEditor();
        // Reuses the crop editor reader if there is one. Otherwise it creates one
        // opened at the chosen page.
        if (rw == null  ||  rw.smgr.drole != DisplayRole.CROP_EDITOR) {
            DisplayParams params = new DisplayParams();
            params.displayRole = DisplayRole.CROP_EDITOR;

            // A newly created editor reader opens at the chosen page.
            params.init_location = "pbr:/page?page=" + crop_pgno;
            rw = ract.frame.createReaderView(params);
        }

        ini = null;
        crop_mode = ReaderContext.crop_dlg_mode;

        // With no mode chosen, the mode follows the most specific stored crop: the page's own,
        // then the interlaced crop for the page's parity, then the all-pages crop, else all with
        // zero margins, which gives the full 0..1 rectangle.
        if (crop_mode == null)
        {
            if (doc.hasPageCrop(crop_pgno)) {
                crop_mode = "curr";
                ini = makeCropRect(doc.getPageCrop(crop_pgno));
            } else if (crop_pgno % 2 == 0  &&  doc.hasPageCrop(-2)) {
                crop_mode = "interlaced";
                ini = makeCropRect(doc.getPageCrop(-2));
            } else if (crop_pgno % 2 == 1  &&  doc.hasPageCrop(-1)) {
                crop_mode = "interlaced";
                ini = makeCropRect(doc.getPageCrop(-1));
            } else if (doc.hasPageCrop(-3)) {
                crop_mode = "all";
                ini = makeCropRect(doc.getPageCrop(-3));
            } else {
                crop_mode = "all";
                ini = makeCropRect(new RectF(0f, 0f, 0f, 0f));
            }
        } else if (! "auto".equals(crop_mode) && ! "reset".equals(crop_mode) && ! "none".equals(crop_mode))
        {
            // try to reuse an existing rectangle
            if ("curr".equals(crop_mode)) {
                // A non-empty orig_crop_rect is already an editor rectangle, so it is used as is;
                // otherwise the stored crop for this mode is converted.
                if (! ReaderContext.orig_crop_rect.isEmpty()) {
                    ini = ReaderContext.orig_crop_rect;
                } else {
                    ini = makeCropRect(doc.getPageCrop(crop_pgno));
                }
            } else if ("interlaced".equals(crop_mode))
            {
                if (! ReaderContext.orig_crop_rect.isEmpty()) {
                    ini = ReaderContext.orig_crop_rect;
                } else {
                    if (crop_pgno % 2 == 0) {
                        ini = makeCropRect(doc.getPageCrop(-2));
                    } else {
                        ini = makeCropRect(doc.getPageCrop(-1));
                    }
                }
            } else {
                // Any other mode name is treated as all.
                crop_mode = "all";
                if (! ReaderContext.orig_crop_rect.isEmpty()) {
                    ini = ReaderContext.orig_crop_rect;
                } else {
                    ini = makeCropRect(doc.getPageCrop(-3));
                }
            }
        }

        // A null rectangle (from the auto, reset and none modes, or a null crop passed through
        // makeCropRect) starts from the full page.
        if (ini == null)
        {
            ini = makeCropRect(new RectF(0f, 0f, 0f, 0f));
        }

        // Interned so the == comparisons with string literals below match equal mode names.
        crop_mode = crop_mode.intern();

        // Crop editing is re-entered only when the rectangle differs from orig_crop_rect, and the
        // current control is then cleared.
        if (! ReaderContext.orig_crop_rect.equals(ini)) {
            // Only if rectangle changed, reopen edit mode
            ract.toCropEditor(rw.smgr, ini, crop_mode, crop_pgno);
            ReaderContext.setCurrControl(null, 0, 0, false);
        }

        ract.frame.requestRepaint(false);
        DialogManager dmgr = (DialogManager)getDlgMgr();
        IDialogCfg cfg = getConfig();
        // A configured message dialog is shown for the modes without a rectangle (auto, reset,
        // none), anchored below this dialog's content when its location is top, the default; for
        // the other modes it is closed.
        if (cfg.hasOther("message")) {
            String mname = cfg.getString("message", "");
            IDialogCfg mcfg = dmgr.getDialogConfig(mname);
            IAndroidUiDialog dlg = (IAndroidUiDialog)dmgr.getUiItemOf(mcfg);

            if (crop_mode == "auto" || crop_mode == "reset" || crop_mode == "none") {
                if (dlg == null || !dlg.isVisible()) {
                    dlg = dmgr.makeDialog(mcfg);
                    if ("top".equals(mcfg.getString("location", "top"))) {
                        dlg.setAnchor(DropDirection.DROP_TO_DOWN, getContentView());
                    }
                    dmgr.showDialog(mcfg);
                }
            } else {
                if (dlg != null && dlg.isVisible()) {
                    dmgr.closeDialog(dlg);
                }
            }
        }
    }

    //-------------------------------------------------
    @Override
    public void onAppsEvent(Event event)
    {
        // Done acts only in crop editor mode, while abort always clears the state and closes.
        if (!event.cancelled)
        {
            if (event.action.getActionCommand() == Cmd.DialogDone.name()) {
                ReaderActivity ract = (ReaderActivity)getActivity();
                if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
                    Document doc = ReaderContext.getDocument();
                    ReaderContext.DragControls drag = ReaderContext.getDragControls();
                    ScrManager smgr = (drag == null) ? null : ReaderContext.findScrManager(drag.smgr_id);

                    boolean has_rect = false;
                    float lft = 0, rht = 0, top = 0, bot = 0;

                    if (ReaderContext.book_crop_rect != null  &&  drag != null  &&  smgr != null)
                    {
                        // Edges become margins relative to the sheet: on a 1000 by 1400 sheet, a
                        // rectangle from x 100 to 900 and y 140 to 1260 gives 0.1 on every side.
                        // Sheets of size 1 or less leave has_rect false.
                        int sw = smgr.getSheetWidth();
                        int sh = smgr.getSheetHeight();
                        if (sw > 1 && sh > 1)
                        {
                            // convert the edited rectangle into relative margins
                            lft = ReaderContext.book_crop_rect.left / sw;
                            rht = 1 - ReaderContext.book_crop_rect.right / sw;
                            top = ReaderContext.book_crop_rect.top / sh;
                            bot = 1 - ReaderContext.book_crop_rect.bottom / sh;
                            has_rect = true;
                        }
                    }

                    boolean cropping_enabled = true;
                    int pageno = ReaderContext.last_drawn_vpage;
                    // None turns border cropping off without changing any stored crops.
                    if ("none" == ReaderContext.crop_dlg_mode) {
                        cropping_enabled = false;
                    } else
                    if ("reset" == ReaderContext.crop_dlg_mode) {
                        // reset current, all and interlaced modes
                        cropping_enabled = false;
                        doc.delPageCrop(-1);
                        doc.delPageCrop(-2);
                        doc.delPageCrop(-3);
                        // Reset also removes every per-page crop, checking each page from 0 up to
                        // the page count.
                        for (int pg = 0, pcnt = doc.getPageCount(); pg < pcnt; ++pg) {
                            if (doc.hasPageCrop(pg)) {
                                doc.delPageCrop(pg);
                            }
                        }
                    } else if ("auto" == ReaderContext.crop_dlg_mode) {
                        // reset all and interlaced modes
                        doc.delPageCrop(-1);
                        doc.delPageCrop(-2);
                        doc.delPageCrop(-3);
                    } else if (has_rect) {
                        if ("curr" == ReaderContext.crop_dlg_mode) {
                            if (pageno >= 0) {
                                // Curr stores the margins under the page itself and leaves the
                                // interlaced and all crops in place.
                                doc.setPageCrop(ReaderContext.last_drawn_vpage, lft, top, rht, bot);
                            }
                        } else if ("interlaced" == ReaderContext.crop_dlg_mode) {
                            // add current area and reset former areas
                            if (pageno >= 0) {
                                // Interlaced removes the page's own crop and stores the margins
                                // under -2 for even pages or -1 for odd ones.
                                doc.delPageCrop(pageno);
                                if (pageno % 2 == 0) {
                                    doc.setPageCrop(-2, lft, top, rht, bot);
                                } else {
                                    doc.setPageCrop(-1, lft, top, rht, bot);
                                }
                            }
                        } else {
                            // add current area and reset other areas
                            if (pageno >= 0) {
                                // All removes the page's own crop and both interlaced crops, so -3
                                // is the only one of these keys still set.
                                doc.delPageCrop(pageno);
                            }
                            doc.delPageCrop(-1);
                            doc.delPageCrop(-2);
                            doc.setPageCrop(-3, lft, top, rht, bot);
                        }
                    }
                    // Settings are saved and border cropping is set on every Done in crop mode,
                    // even when no crop was written.
                    ract.frame.jdev.saveSettings("doc");
                    ract.setBorderCropMode(cropping_enabled);
                    event.processed = true;
                    applayAndClose();
                }
            } else
            if (event.action.getActionCommand() == Cmd.DialogAbort.name()) {
                applayAndClose();
                event.processed = true;
            }
        }
    }

    private void applayAndClose() {
        try {
            // Clears the dialog state so the next opening starts with no mode, no page and no
            // original rectangle.
            ReaderContext.orig_crop_rect.setEmpty();
            ReaderContext.crop_dlg_mode = null;
            ReaderContext.crop_dlg_pgno = -1;
            DialogManager dmgr = (DialogManager)getDlgMgr();
            if (dmgr != null) {
                ReaderFrame frame = dmgr.ract.frame;
                DisplayParams params = new DisplayParams();
                // Rebuilds the normal reader from the doc props saved in onStart; close() then
                // releases the crop editor managers.
                params.loadFromDocProps();
                frame.createReaderView(params);
                close();
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown.
            Log.e(TAG, e, "applayAndHide fails");
        }
    }

    @Override
    public void update()
    {
        // Outside crop editor mode only the base update runs.
        if (ReaderContext.getMode() == ReaderMode.CROP_EDITOR) {
            updateCropMode();
        }
        super.update();
    }
}
