/*
 * Shows information about the open document: title, authors, annotation, publisher, format, days
 * until expiration, file path and a cover thumbnail. onCreateView inflates the layout and fills
 * each text row through addBookTagInfo. onStart sizes the thumbnail from the screen and, when the
 * document has no bitmap of that size, posts one render to the UI thread; the render stores the
 * bitmap on the document and calls update. update places that bitmap in the image view once, and
 * closes the panel when there is no activity or document.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.JniBookThumbnail;
import com.cyvevo.bookshelf.lib.ThumbKind;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.Document;

import net.lanlelin.ui.theme.android.AndroidFragment;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IFragmentCfg;

public class BookInfoFragment extends AndroidFragment {
	private View book_info;
	/**
	 * Set by update once the bitmap is in the image view; onCreateView reads it to show the bitmap
	 * again after the view is rebuilt, and onStart reads it to skip a new render.
	 */
	private boolean thumbnail_initialized;
	/**
	 * Set before the render is posted so that a later onStart does not queue a second one.
	 */
	private boolean thumbnail_reqested;
	private int thumbnail_width;
	private int thumbnail_height;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() == null)
			return null;
		book_info = getActivity().getLayoutInflater().inflate(R.layout.book_info_layout, container, false);
		// Title and author pass autohide false, so their rows stay in the layout even when empty;
		// the other rows are set to GONE when their value is missing.
		addBookTagInfo(book_info, R.id.toc_book_title, "book-title", false, R.string.book_info_title);
		addBookTagInfo(book_info, R.id.toc_book_author, "authors", false, R.string.book_info_author);
		addBookTagInfo(book_info, R.id.toc_book_annotation, "annotation", true, R.string.book_info_annotation);
		addBookTagInfo(book_info, R.id.toc_book_publisher, "publisher", true, R.string.book_info_publisher);
		addBookTagInfo(book_info, R.id.toc_book_format, "format", true, R.string.book_info_format);
		addBookTagInfo(book_info, R.id.toc_book_expiration, "expiration", true, R.string.book_info_expiration);
		addBookTagInfo(book_info, R.id.toc_book_filepath, "filepath", true, R.string.book_info_filepath);

		ScrollView info = (ScrollView)book_info.findViewById(R.id.toc_book_info_scroll);
		info.setPersistentDrawingCache(0);
		info.setAnimationCacheEnabled(false);
		info.setAlwaysDrawnWithCacheEnabled(false);
		info.setDrawingCacheEnabled(false);

		View content = book_info.findViewById(R.id.toc_book_info_content);
		IFragmentCfg cfg = getConfig();
		setBackground(content, cfg);

		// LinearLayout has setDividerDrawable only from API level 11, hence the version check.
		if (content instanceof LinearLayout && Build.VERSION.SDK_INT >= 11)
			((LinearLayout)content).setDividerDrawable(Utils.makeDrawable(getActivity(),
				cfg.getString("divider", "drawableBookInfoDivider"), null));


        Document doc = ReaderContext.getDocument();
        // The view was just inflated, so a bitmap shown earlier must be set again here; update
        // will not do it once thumbnail_initialized is true.
        if (thumbnail_initialized &&
            doc != null &&
			doc.getThumbnail() != null) {
            ImageView iv_thumbnail = (ImageView)book_info.findViewById(R.id.toc_book_thumbnail);
			iv_thumbnail.setImageBitmap(doc.getThumbnail());
        }
        return book_info;
    }

	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 screen gives max(540, 960) = 960, so the thumbnail box is 720 by
		// 960, a 3:4 portrait shape.
		int max_size = Math.max(dm.widthPixels/2, dm.heightPixels/2);
		thumbnail_width = 3*max_size / 4;
		thumbnail_height = max_size;
        Document doc = ReaderContext.getDocument();
        if (doc != null && doc.getThumbnail() != null) {
			Bitmap bm = doc.getThumbnail();
			// A stored bitmap matching either dimension is only shown; any other size falls
			// through to a new render.
			if (bm.getWidth() == thumbnail_width || bm.getHeight() == thumbnail_height) {
				update();
				return ;
			}
		}
		if (!thumbnail_initialized && !thumbnail_reqested) {
			thumbnail_reqested = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ThumbKind tkind = ThumbKind.create(thumbnail_width, thumbnail_height,
						2, 0, 2, 0);
					JniBookThumbnail jni_thumbnail = JniBookThumbnail.getBookThumbnail(tkind);
					Bitmap thumbnail = jni_thumbnail.getThumbnail(ReaderContext.getDocPath());
					// Storing the bitmap on the document lets onStart and onCreateView find it
					// later without rendering again.
					ReaderContext.getDocument().setThumbnail(thumbnail);
					JniBookThumbnail.destroyAll();
					update();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		book_info = null;
	}

    private void addBookTagInfo(View root, int view_res_id, String prop, boolean autohide, int txt_res_id) {
        TextView tv = (TextView)root.findViewById(view_res_id);

        if (tv != null) {
            String text = null;
            // Any exception in the lookups below leaves text null, so the row is handled as having
            // no value.
            try {
                if ("authors".equals(prop))
                    text = ReaderContext.getDocument().getAllAuthorsString(", ");
				else if ("filepath".equals(prop)) {
					text = getFormatedDocPath();
				} else if ("expiration".equals(prop)) {
					String str_exp = ReaderContext.getJniWrapper().getPropertyValue("doc.libronet.expire_at");
					if (!TextUtils.isEmpty(str_exp)) {
						long unix_time = Long.parseLong(str_exp);
						long curr_time = System.currentTimeMillis()/1000;
						// The property holds Unix seconds; the difference is cut to whole days,
						// then one is added. Example: 3 days and 2 hours left is 266400 s, 266400
						// / 86400 = 3, so 4 is passed.
						text = com.cyvevo.util.Utils.strDaysLeft(getActivity(), (int)((unix_time - curr_time)/86400L) + 1);
					}
				} else
					text = ReaderContext.getJniWrapper().getPropertyValue("doc." + prop);
			} catch(Exception ee){
            }
            if (text != null && text.length() != 0) {
				Utils.styleTextView(root.getContext(), getConfig(), "textview-" + prop, "BookInfo", tv);
                String name = getActivity().getString(txt_res_id);
                // The value is joined into HTML after the bold label, so markup in it is rendered;
                // the file path uses this to start on a new line.
                tv.setText(Html.fromHtml("<font color='#009fe3'><b>" + name + ":&nbsp;&nbsp;</b></font>" + text));
                if (tv.getVisibility() != View.VISIBLE)
                    tv.setVisibility(View.VISIBLE);
            } else {
                tv.setText("");
                if (autohide)
                    tv.setVisibility(View.GONE);
            }

        }
    }

	private String getFormatedDocPath() {
		String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = ReaderContext.getDocPath();
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// Example: with external storage at /storage/emulated/0, the path
		// /storage/emulated/0/Books/a.epub becomes <br>/sdcard/Books/a.epub; paths outside it are
		// kept as they are.
		return "<br>" + (path.startsWith(sdcard_path) ? path.replaceFirst(sdcard_path, "/sdcard" ) : path);
	}

	@Override
    public void update() {
		super.update();
		if (getActivity() == null) {
			close();
			return;
		}
        Document doc = ReaderContext.getDocument();
        if (doc == null) {
            close();
			return ;
		}
        // Only the first call that has both a bitmap and a content view sets the image; later
        // updates leave it as it is.
        if (!thumbnail_initialized && doc.getThumbnail() != null && getContentView() != null) {
            thumbnail_initialized = true;
            ImageView iv_thumbnail = (ImageView)getContentView().findViewById(R.id.toc_book_thumbnail);
            if (iv_thumbnail != null)
                iv_thumbnail.setImageBitmap(doc.getThumbnail());
        }
	}
};
