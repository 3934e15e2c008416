/*
 * Shows the app's dialog fragments on the activity's support FragmentManager and routes their
 * results back to callers. Each show method stores the caller's callback in a map keyed by catalog
 * id or file path, and the matching accepted or canceled method removes that entry and forwards
 * the result, so a callback fires at most once from here. A second dialog with the same key
 * replaces the earlier callback. Login and catalog-edit results are applied through the activity
 * before the callback runs, and progress dialogs are looked up by tag and dismissed before a new
 * one is shown. After release the maps are null, so no method may be used.
 */
package com.cyvevo.opds.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.dialog.CatalogEditDialog;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.dialog.ProgressDialog;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.util.Util;

import java.util.HashMap;

public class DialogManager implements IDialogManager {
	/**
	 * Bundle keys for MessageDialog arguments; ARG_FILE_PATH also serves as the key to find the
	 * pending callback again.
	 */
	public static final String ARG_FILE_PATH = "filePath";
	public static final String ARG_MIME_TYPE = "mimeType";
	public static final String ARG_BOOK_TYPE = "bookType";
	
	private static final String DLG_TAG_LOGIN = "login";
	private static final String DLG_TAG_DOWNLOAD_PROGRESS = "download_progress";
	private static final String DLG_TAG_UNZIP_PROGRESS = "unzip_progress";
	private static final String DLG_TAG_UNZIP_CONFIRM = "unzip_confirm";
	private static final String DLG_TAG_OPEN_BOOK_CONFIRM = "open_book_confirm";
	private static final String DLG_TAG_CATALOG_EDIT = "catalog_edit";
	
	/**
	 * Ids passed to MessageDialog and switched on when its result returns, to pick which callback
	 * map to search.
	 */
	private static final int DLG_UNZIP = 100;
	private static final int DLG_OPEN_BOOK = 101;
	
	private OpdsActivity mActivity;
	/**
	 * Pending callbacks: login and catalog-edit ones are keyed by catalog id, unzip and open-book
	 * ones by file path.
	 */
	private HashMap<Long, LoginDialog.OnLoginDialogCallback> mLoginCallbackMap;
	private HashMap<String, MessageDialog.OnMessageDialogCallback> mUnzipCallbackMap;
	private HashMap<String, MessageDialog.OnMessageDialogCallback> mOpenBookCallbackMap;
	private HashMap<Long, CatalogEditDialog.OnCatalogEditDialogCallback> mCatalogEditCallbackMap;
	public DialogManager(OpdsActivity activity) {
		mActivity = activity;
		
		mLoginCallbackMap = new HashMap<Long, LoginDialog.OnLoginDialogCallback>();
		mUnzipCallbackMap = new HashMap<String, MessageDialog.OnMessageDialogCallback>();
		mOpenBookCallbackMap = new HashMap<String, MessageDialog.OnMessageDialogCallback>();
		mCatalogEditCallbackMap = new HashMap<Long, CatalogEditDialog.OnCatalogEditDialogCallback>();
	}

	public void release() {
		mActivity = null;
		mLoginCallbackMap.clear();
		mUnzipCallbackMap.clear();
		mOpenBookCallbackMap.clear();
		mCatalogEditCallbackMap.clear();
		mLoginCallbackMap = null;
		mUnzipCallbackMap = null;
		mOpenBookCallbackMap = null;
		mCatalogEditCallbackMap = null;
	}

	@Override
	public void showLoginDialog(long catalogId, String oldLogin, String oldPassword,
			LoginDialog.OnLoginDialogCallback callback) {
		// Registered before showing so the result method can find it; a second login dialog for
		// the same catalogId overwrites the earlier callback.
		mLoginCallbackMap.put(catalogId, callback);
		LoginDialog dlg = LoginDialog.newInstance(catalogId, oldLogin, oldPassword);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_LOGIN);
	}

	@Override
	public void onLoginDialogAccepted(long catalogId, String oldLogin,
			String oldPassword, String newLogin, String newPassword) {
		// The new credentials are saved through the activity first, and only then is the caller
		// notified.
		mActivity.updateLoginPassword(catalogId, newLogin, newPassword);
		LoginDialog.OnLoginDialogCallback callback = mLoginCallbackMap.remove(catalogId);
		if (callback != null)
			callback.onLoginDialogAccepted(catalogId, oldLogin, oldPassword, newLogin, newPassword);
	}

	@Override
	public void onLoginDialogCanceled(long catalogId) {
		LoginDialog.OnLoginDialogCallback callback = mLoginCallbackMap.remove(catalogId);
		if (callback != null)
			callback.onLoginDialogCanceled(catalogId);
	}

	@Override
	public void showUnzipDialog(String zipFilePath, String bookMimeType, MessageDialog.OnMessageDialogCallback callback) {
		// The path is stored both as the map key and in args, so the result methods can recover
		// the key from the returned Bundle.
		mUnzipCallbackMap.put(zipFilePath, callback);
		Bundle args = new Bundle();
		args.putString(ARG_FILE_PATH, zipFilePath);
		args.putString(ARG_MIME_TYPE, bookMimeType);
		MessageDialog dlg = MessageDialog.newInstance(DLG_UNZIP, mActivity.getString(R.string.opds_unzip_file), zipFilePath, args);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_UNZIP_CONFIRM);
	}

	@Override
	public void showOpenBookDialog(String filePath, BookType bookType, MessageDialog.OnMessageDialogCallback callback) {
		mOpenBookCallbackMap.put(filePath, callback);
		Bundle args = new Bundle();
		args.putString(ARG_FILE_PATH, filePath);
		// Stores the type's name, or null when bookType is null.
		args.putString(ARG_BOOK_TYPE, bookType != null ? bookType.name() : null);
		MessageDialog dlg = MessageDialog.newInstance(DLG_OPEN_BOOK, mActivity.getString(R.string.opds_open_book), filePath, args);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_OPEN_BOOK_CONFIRM);
	}

	@Override
	public void onMessageDialogAccepted(int messageDialogId, Bundle args) {
		MessageDialog.OnMessageDialogCallback callback = null;
		// The dialog id selects the map holding the callback and unknown ids are ignored; args
		// must be non-null because its file path is read to find the entry.
		switch (messageDialogId) {
		case DLG_UNZIP:
			callback = mUnzipCallbackMap.remove(args.getString(ARG_FILE_PATH));
			if (callback != null)
				callback.onMessageDialogAccepted(messageDialogId, args);
			
			break;
			
		case DLG_OPEN_BOOK:
			callback = mOpenBookCallbackMap.remove(args.getString(ARG_FILE_PATH));
			if (callback != null)
				callback.onMessageDialogAccepted(messageDialogId, args);
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onMessageDialogCanceled(int messageDialogId, Bundle args) {
		MessageDialog.OnMessageDialogCallback callback = null;
		// Mirrors the accept path, removing the same entry but forwarding the cancel instead.
		switch (messageDialogId) {
		case DLG_UNZIP:
			callback = mUnzipCallbackMap.remove(args.getString(ARG_FILE_PATH));
			if (callback != null)
				callback.onMessageDialogCanceled(messageDialogId, args);
			
			break;
			
		case DLG_OPEN_BOOK:
			callback = mOpenBookCallbackMap.remove(args.getString(ARG_FILE_PATH));
			if (callback != null)
				callback.onMessageDialogCanceled(messageDialogId, args);
			
			break;

		default:
			break;
		}
	}

	@Override
	public void showDownloadProgressDialog(String title, String message) 
	{
		// An existing download dialog with this tag is dismissed first, so a repeated show
		// replaces rather than stacks.
		hideDownloadProgressDialog();
		final Intent intent = new Intent();
		// createPendingResult yields a PendingIntent that delivers to the activity's
		// onActivityResult with request code 200; the dialog is given it.
		PendingIntent pendingResult = mActivity.createPendingResult(200, intent, 0);
		ProgressDialog dlg = ProgressDialog.newInstance(title, message, pendingResult);
		// The user cannot dismiss it; it goes away through hideDownloadProgressDialog or a
		// replacing show.
		dlg.setCancelable(false);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_DOWNLOAD_PROGRESS);
	}

	@Override
	public void updateDownloadProgressDialog(int downloadedCount, int totalCount) {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_DOWNLOAD_PROGRESS);
		// Progress updates are dropped while no dialog with the tag exists or it is not yet
		// visible.
		if (dlg != null && dlg.isVisible()) {
			dlg.updateProgress(downloadedCount, totalCount);
		}
	}

	@Override
	public void hideDownloadProgressDialog() {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_DOWNLOAD_PROGRESS);
		if (dlg != null)
			dlg.dismiss();
	}

	@Override
	public void showUnzipProgressDialog(String bookTitle, CharSequence bookAuthor) {
		hideUnzipProgressDialog();
		// Unlike the download dialog, this one gets no PendingIntent.
		ProgressDialog dlg = ProgressDialog.newInstance(bookTitle, bookAuthor, null);
		dlg.setCancelable(false);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_UNZIP_PROGRESS);
	}

	@Override
	public void hideUnzipProgressDialog() {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_UNZIP_PROGRESS);
		if (dlg != null)
			dlg.dismiss();
	}

	@Override
	public void showCatalogEditDialog(String dialogTitle, long id, String url,
			String title, CatalogEditDialog.OnCatalogEditDialogCallback callback) {
		// Keyed by id; a negative id reaches onCatalogEditDialogAccepted and is treated as a new
		// catalog there.
		mCatalogEditCallbackMap.put(id, callback);
		CatalogEditDialog dialog = CatalogEditDialog.newInstance(dialogTitle, id, url, title);
		dialog.show(mActivity.getSupportFragmentManager(), DLG_TAG_CATALOG_EDIT);
	}

	@Override
	public void onCatalogEditDialogAccepted(long id, String oldUrl,
			String oldTitle, String url, String title) {
		// a negative id means a new catalog
		if (id < 0)
			insertOpdsDirectory(url, title);
		else
			updateOpdsDirectory(id, url, title);
		// The callback is told after the insert or update whether or not it succeeded; failure is
		// shown only as a toast.
		CatalogEditDialog.OnCatalogEditDialogCallback callback = mCatalogEditCallbackMap.remove(id);
		if (callback != null)
			callback.onCatalogEditDialogAccepted(id, oldUrl, oldTitle, url, title);
	}

	@Override
	public void onCatalogEditDialogCanceled(long id) {
		CatalogEditDialog.OnCatalogEditDialogCallback callback = mCatalogEditCallbackMap.remove(id);
		if (callback != null)
			callback.onCatalogEditDialogCanceled(id);
	}
	
	private void insertOpdsDirectory(String url, String title) {
		// A non-negative id means the row was added, and the icon and search data are then loaded
		// for it; otherwise a toast reports the failure.
		long id = mActivity.insertOpdsDirectory(url, title);
		if (id >= 0)
			Util.tryLoadIconAndSearches(mActivity, id, url);
		else
			Toast.makeText(mActivity, R.string.opds_cant_add, Toast.LENGTH_SHORT).show();
	}
	
	private void updateOpdsDirectory(long id, String url, String title) {
		// On a true result the icon and search data are loaded again for the possibly new url; on
		// false a toast reports the failure.
		if (mActivity.updateOpdsDirectoryUrlTitle(id, url, title))
			Util.tryLoadIconAndSearches(mActivity, id, url);
		else
			Toast.makeText(mActivity, R.string.opds_cant_edit, Toast.LENGTH_SHORT).show();
	}

}
