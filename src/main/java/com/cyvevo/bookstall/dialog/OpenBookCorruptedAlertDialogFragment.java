/*
 * Warns that a book may be corrupted and lets the user close, open it anyway, or pick another app.
 * newInstance packs title, path, the openWith flag and the BookT into the arguments.
 * onCreateDialog reads them back and asks the PackageManager which apps can view the file. The
 * "open with" button appears only when at least two apps answer. Each button either just dismisses
 * or first calls the host's onOpenBook. The host activity must implement the listener, which
 * onAttach checks.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookCorruptedAlertDialogFragment extends
		SherlockDialogFragment implements View.OnClickListener {

	private OnOpenBookCorruptedAlertDialogFragmentListener mListener;
	private String bookTitle;
	private String bookPath;
	/**
	 * Flag passed unchanged to onOpenBook by button3; button2 always passes true instead.
	 */
	private boolean openWith;
	
	public interface OnOpenBookCorruptedAlertDialogFragmentListener {
		public void onOpenBook(String bookPath, boolean openWith, BookT book);
	}

	public static OpenBookCorruptedAlertDialogFragment newInstance(
			String bookTitle, String bookPath, boolean openWith, BookT book) {
		OpenBookCorruptedAlertDialogFragment dlg = new OpenBookCorruptedAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("bookTitle", bookTitle);
		args.putString("bookPath", bookPath);
		args.putBoolean("openWith", openWith);
		args.putParcelable("book", book);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			mListener = (OnOpenBookCorruptedAlertDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnOpenBookCorruptedAlertDialogFragmentListener");
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		bookTitle = getArguments().getString("bookTitle");
		bookPath = getArguments().getString("bookPath");
		openWith = getArguments().getBoolean("openWith", false);
		// bookPath must be non-null, since new File(null) throws NullPointerException.
		List<ResolveInfo> apps = getAppList(new File(bookPath));

		View customDlgView = getActivity().getLayoutInflater().inflate(
				R.layout.sa_dlg_open_book_corrupted, null);
		((ImageView) customDlgView.findViewById(android.R.id.icon))
				.setImageResource(android.R.drawable.ic_menu_info_details);
		((TextView) customDlgView.findViewById(android.R.id.title))
				.setText(bookTitle == null ? "" : bookTitle);
		((TextView) customDlgView.findViewById(android.R.id.message))
				.setText(R.string.book_corrupted_open_msg);
		((Button) customDlgView.findViewById(android.R.id.button1))
				.setOnClickListener(this);
		// Choosing another app only makes sense with two or more candidates. With one app found,
		// size is 1, so the button and its divider are hidden and only button1 and button3 remain.
		if (apps != null && apps.size() >= 2) {
			((Button) customDlgView.findViewById(android.R.id.button2))
				.setOnClickListener(this);
		} else {
			((Button) customDlgView.findViewById(android.R.id.button2))
				.setVisibility(View.GONE);
			customDlgView.findViewById(R.id.button2_divider)
			.setVisibility(View.GONE);
		}
		((Button) customDlgView.findViewById(android.R.id.button3))
				.setOnClickListener(this);
		// A plain Dialog with the app's dialog theme, holding the inflated layout as its whole
		// content.
		Dialog dlg = new Dialog(getSherlockActivity(),
				R.style.Cyvevo_Theme_Dialog);
		dlg.setContentView(customDlgView);
		return dlg;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1: {
			// Closes without opening anything.
			dismiss();
		}
			break;
		case android.R.id.button2: {
			// Forces openWith to true, so the book opens through an app chooser path.
			mListener.onOpenBook(bookPath, true, (BookT)getArguments().getParcelable("book"));
			dismiss();
		}
			break;
		case android.R.id.button3: {
			// Opens with the flag the caller supplied.
			mListener.onOpenBook(bookPath, openWith, (BookT)getArguments().getParcelable("book"));
			dismiss();
		}
			break;
		}
	}
	
	/**
	 * Builds the union of two queries: first by file URI, then by MIME type derived from the file
	 * extension. Entries from the URI query come first.
	 */
	private List<ResolveInfo> getAppList(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(file);
		intent.setData(data);
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> apps1 = pm.queryIntentActivities(intent, 0);

		String mimeType = GlobalUtils.getMimeType(Utils
				.getFileExtension(file.getName()));
		// setType clears the data set above, so the second query matches on MIME type alone.
		intent.setType(mimeType);
		List<ResolveInfo> apps2 = pm.queryIntentActivities(intent,
				0);
		List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		if (apps1 != null) {
			for (ResolveInfo ri : apps1) {
				apps.add(ri);

			}
		}
		if (apps2 != null) {
			// skip apps already found by the data query
			for (ResolveInfo ri : apps2) {
				// Entries already found are skipped by comparing package and class name.
				if (!OpenBookWithDialogFragment.containsActivity(apps, ri))
					apps.add(ri);
				
			}
		}
		return apps;
	}
}
