package com.cyvevo.bookviewer;

/**
 * The reader opened on the book's contents: it shows the contents dialog once it is up, and the
 * dialogs opened from there (notes with pictures) return their results to it as to the reader.
 */
public class TOCActivity extends ReaderActivity {

	private boolean toc_shown;

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!toc_shown && dmgr != null && ReaderContext.getDocument() != null) {
			toc_shown = true;
			dmgr.showDialog("toc_dialog");
		}
	}
}
