/*
 * Shows the document's authors and title in two text views, choosing which are shown and which may
 * wrap to two lines from which strings are empty. Each change of line mode or visibility registers
 * a one-shot pre-draw listener. On the next pre-draw it makes any shown view narrower than 20 mm
 * INVISIBLE, restores one that is wide enough, then unregisters itself. update() depends on
 * onCreateView having set the text views.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.widget.ActionWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class TitleWidget extends ActionWidget implements ViewTreeObserver.OnPreDrawListener {

    private static final List<LayoutMode> LOUT_MODES = Collections.unmodifiableList(Arrays.asList(new LayoutMode[] {LayoutMode.HORZ}));
    public List<LayoutMode> getLayoutModes() {
        return LOUT_MODES;
    }

    private TextView title_author, title_book;

    /**
     * Modes chosen by update(); lines_mode starts at -1 so the first update always applies one.
     */
    private final int LINES_BOTH_GONE = 0;
    private final int LINES_BOTH_SINGLE = 1;
    private final int LINES_AUTHOR_DOUBLE = 2;
    private final int LINES_TITLE_DOUBLE = 3;

    private int lines_mode = -1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.title_widget, container, false);
        Utils.setBackground(view, this, getConfig());
        Utils.setDescription(view, getConfig());
        // The minimum size is 6 by 2 widget units as computed by the dialog manager.
        view.setMinimumWidth(getDlgMgr().calcWidgetSize(6, false));
        view.setMinimumHeight(getDlgMgr().calcWidgetSize(2, false));
        title_author = (TextView) view.findViewById(R.id.title_view_author);
        title_book = (TextView) view.findViewById(R.id.title_view_book);
        Resources res = inflater.getContext().getResources();
        // The custom text styles apply only when the resources are ProxyResources.
        if (res instanceof ProxyResources) {
            ((ProxyResources)res).styleTextView("textviewTitleAuthor", null, title_author);
            ((ProxyResources)res).styleTextView("textviewTitleBook", null, title_book);            
        }
        view.setOnClickListener(this);
        return view;
    }

    public void update() {
        super.update();
        JniWrapper jdev = ReaderContext.getJniWrapper();
        if (jdev.getDocument() != null) {
            // Multiple authors are joined with ", ".
            String author = jdev.getDocument().getAllAuthorsString(", ");
            String title = jdev.getPropertyValue("doc.book-title");

            if(!author.equals(title_author.getText()))
                title_author.setText(author);
            if(!title.equals(title_book.getText()))
                title_book.setText(title);

            // The four branches cover every combination. For example, an empty author with a
            // non-empty title gives LINES_TITLE_DOUBLE: the author is hidden and the title may
            // take up to 2 lines.
            if (author.length() == 0 && title.length() == 0) {
                setLinesMode(LINES_BOTH_GONE);
            } else if (author.length() != 0 && title.length() != 0) {
                setLinesMode(LINES_BOTH_SINGLE);
            } else if (author.length() != 0 && title.length() == 0) {
                setLinesMode(LINES_AUTHOR_DOUBLE);
            } else if (author.length() == 0 && title.length() != 0) {
                setLinesMode(LINES_TITLE_DOUBLE);
            }
        }
    }

    /**
     * The flag keeps the listener from being added more than once before onPreDraw removes it.
     */
    private void registerPreDraw() {
        if (!preDrawRegistered) {
            getContentView().getViewTreeObserver().addOnPreDrawListener(this);
            preDrawRegistered = true;
        }
    }

    private boolean preDrawRegistered;

    /**
     * Acts only when the mode changes. Each branch registers the pre-draw check itself, so the
     * width test also runs when only the line settings changed.
     */
    private void setLinesMode(int mode) {
        if (lines_mode != mode) {
            if (mode == LINES_BOTH_GONE) {
                lines_mode = LINES_BOTH_GONE;
                setGone(title_author);
                setGone(title_book);
                registerPreDraw();
            } else if (mode == LINES_BOTH_SINGLE) {
                lines_mode = LINES_BOTH_SINGLE;
                setShow(title_author);
                setShow(title_book);
                title_author.setSingleLine(true);
                title_book.setSingleLine(true);
                registerPreDraw();
            } else if (mode == LINES_AUTHOR_DOUBLE) {
                lines_mode = LINES_AUTHOR_DOUBLE;
                setShow(title_author);
                setGone(title_book);
                title_author.setSingleLine(false);
                title_author.setMinLines(1);
                title_author.setMaxLines(2);
                title_book.setSingleLine(true);
                registerPreDraw();
            } else if (mode == LINES_TITLE_DOUBLE) {
                lines_mode = LINES_TITLE_DOUBLE;
                setGone(title_author);
                setShow(title_book);
                title_author.setSingleLine(false);
                title_book.setSingleLine(false);
                title_book.setMinLines(1);
                title_book.setMaxLines(2);
                registerPreDraw();
            }
        }
    }

    private void setShow(TextView tv) {
        if (tv.getVisibility() == View.GONE) {
            tv.setVisibility(View.VISIBLE);
            registerPreDraw();
        }
    }

    private void setGone(TextView tv) {
        if (tv.getVisibility() != View.GONE) {
            tv.setVisibility(View.GONE);
            registerPreDraw();
        }
    }

    /**
     * The listener removes itself after one pass; returning true lets the frame draw.
     */
    public boolean onPreDraw() {
        checkVisibility(title_author);
        checkVisibility(title_book);
        getContentView().getViewTreeObserver().removeOnPreDrawListener(this);
        preDrawRegistered = false;
        return true;
    }

    /**
     * GONE views are skipped, so this only toggles between VISIBLE and INVISIBLE, and a view
     * hidden by the line mode stays GONE. INVISIBLE keeps layout space, so the width is still
     * measured: a view 15 mm wide becomes INVISIBLE and shows again once it reaches 20 mm.
     */
    private void checkVisibility(TextView tv) {
        if (tv.getVisibility() != View.GONE) {
            float MW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 20, tv.getResources()
                    .getDisplayMetrics());
            if (tv.getWidth() < MW) {
                if (tv.getVisibility() == View.VISIBLE)
                    tv.setVisibility(View.INVISIBLE);
            } else {
                if (tv.getVisibility() == View.INVISIBLE)
                    tv.setVisibility(View.VISIBLE);
            }
        }
    }
}
