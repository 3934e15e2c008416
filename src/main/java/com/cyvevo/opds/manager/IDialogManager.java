/*
 * Declares the dialogs of the OPDS screens: login, unzip and open-book questions, catalog editing,
 * and progress for downloads and unzipping. Each question dialog takes the callback that receives
 * its answer. The download progress has show, update and hide calls, while the unzip progress only
 * shows and hides.
 */
package com.cyvevo.opds.manager;

import com.cyvevo.opds.dialog.CatalogEditDialog;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.model.BookType;

/**
 * Shows the OPDS dialogs. The dialogs report to the host activity, so it is also their callback.
 */
public interface IDialogManager extends LoginDialog.OnLoginDialogCallback,
		CatalogEditDialog.OnCatalogEditDialogCallback, MessageDialog.OnMessageDialogCallback {
	void showLoginDialog(long catalogId, String login, String password, LoginDialog.OnLoginDialogCallback callback);

	void showUnzipDialog(String filePath, String mimeType, MessageDialog.OnMessageDialogCallback callback);

	void showOpenBookDialog(String filePath, BookType bookType, MessageDialog.OnMessageDialogCallback callback);

	void showDownloadProgressDialog(String title, String message);

	void updateDownloadProgressDialog(int current, int total);

	void hideDownloadProgressDialog();

	void showUnzipProgressDialog(String title, CharSequence message);

	void hideUnzipProgressDialog();

	void showCatalogEditDialog(String dialogTitle, long id, String url, String title,
			CatalogEditDialog.OnCatalogEditDialogCallback callback);
}
