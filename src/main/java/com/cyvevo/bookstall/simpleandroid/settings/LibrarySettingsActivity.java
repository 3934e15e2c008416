/*
 * Hosts the library settings screens inside the sliding-menu activity, swapping preference
 * fragments into the content area as the user opens sub-screens, and drives the export, import and
 * restore flows. Preference clicks open ExportDataDialogFragment or ImportDataDialogFragment.
 * Their callbacks, and FolderSelectDialogFragment's, come back here and either reopen a dialog or
 * start a BooksRequestTask whose listener shows a progress dialog and then a toast. Restore first
 * asks for confirmation through a ToastDialog with id 800, answered in onDialogResult. A bound
 * ReaderDataService connection supplies the scan client that the restore task receives, and
 * scan-directory preference calls are forwarded to the shared ScanDirectoryPreferenceManager.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.simpleandroid.client.BooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.ExportBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.ImportBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.OnBooksRequestTaskListener;
import com.cyvevo.bookstall.simpleandroid.client.RestoreBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.scan.ScanDirectoryDialog;
import com.cyvevo.bookstall.simpleandroid.scan.ScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.simpleandroid.scan.ScanFolderFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ExportDataDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.FolderSelectDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ImportDataDialogFragment;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.widget.PreferenceListFragment;

import java.io.File;

public class LibrarySettingsActivity extends BaseSlidingActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		FolderSelectDialogFragment.OnFolderSelectDialogFragmentCallback, IScanDirectoryPreferenceManager,
		BaseDialogFragment.OnBaseDialogCallback, ExportDataDialogFragment.OnExportDataDialogFragmentCallback,
		ImportDataDialogFragment.OnImportDataDialogFragmentCallback {

	/**
	 * Dialog id shared by the progress dialogs of all three request listeners below.
	 */
	private final static int DLG_PROGRESS = 0x9000;

	/**
	 * Export listener: a non-cancelable progress dialog covers the running task, and the Integer
	 * result picks the toast text.
	 */
	private OnBooksRequestTaskListener<Integer> mOnExportBooksRequestTaskListener = new OnBooksRequestTaskListener<Integer>() {

		// Set in onPreExecute and dismissed in onPostExecute, so the task must call them in that
		// order.
		private ProgressDialog mProgressDialog;

		@Override
		public void onPreExecute(BooksRequestTask<Integer> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS,
					R.string.dlg_export_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(),
					"dlg.export.progress");
		}

		@Override
		public void onPostExecute(BooksRequestTask<Integer> task,
				Integer result) {
			mProgressDialog.dismiss();

			// Failure is the default, and null or any code other than 0 or 255 keeps it. For
			// example, result 0 gives the success text, 255 the no-backup text, and 3 the failure
			// text.
			int msg = R.string.dlg_export_data_failed;
			if (result != null) {
				if (result == 0) {
					msg = R.string.dlg_export_data_success;
				} else if (result == 255) {
					msg = R.string.dlg_export_data_no_backup;
				}
			}

			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}

	};

	/**
	 * Restore listener: the same progress handling as export, but with a Boolean result where only
	 * true counts as success.
	 */
	private OnBooksRequestTaskListener<Boolean> mOnRestoreBooksRequestTaskListener = new OnBooksRequestTaskListener<Boolean>() {

		private ProgressDialog mProgressDialog;

		@Override
		public void onPreExecute(BooksRequestTask<Boolean> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS,
					R.string.dlg_restore_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(),
					"dlg.restore.progress");
		}

		@Override
		public void onPostExecute(BooksRequestTask<Boolean> task, Boolean result) {
			mProgressDialog.dismiss();

			// In any case
			GlobalUtils.launchBookscannerServiceForce(getApplicationContext());

			// A null result counts as failure, the same as false.
			Toast.makeText(
					getApplicationContext(),
					(result != null && result) ? R.string.dlg_restore_data_success
							: R.string.dlg_restore_data_failed,
					Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Import listener: like the restore listener, but it does not relaunch the scanner service
	 * afterwards.
	 */
	private OnBooksRequestTaskListener<Boolean> mOnImportBooksRequestTaskListener = new OnBooksRequestTaskListener<Boolean>() {

		private ProgressDialog mProgressDialog;

		@Override
		public void onPreExecute(BooksRequestTask<Boolean> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS,
					R.string.dlg_import_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(),
					"dlg.import.progress");
		}

		@Override
		public void onPostExecute(BooksRequestTask<Boolean> task, Boolean result) {
			mProgressDialog.dismiss();

			Toast.makeText(
					getApplicationContext(),
					(result != null && result) ? R.string.dlg_import_data_success
							: R.string.dlg_import_data_failed,
					Toast.LENGTH_LONG).show();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the settings entry is already selected when the base
		// class's onCreate runs.
		setSlidingMenuItem(SlidingMenuItem.SETTINGS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_frame);
		final View content = findViewById(R.id.content_frame);
		if (null != content)
			content.setBackgroundResource(R.color.sa_bg_light);

		setActionbarTitle(R.string.slide_item_settings);
		setActionbarBackground(this, R.drawable.sa_actionbar_bg_darkgray);
		getActionbarTitle().setTextColor(Color.WHITE);

		// After a configuration change the fragment manager restores the current screen itself, so
		// adding the start screen again would stack a second copy. It is added without a
		// back-stack entry, so Back leaves the activity from it.
		if (null == savedInstanceState) {
			startStartPreferenceScreen(false);
		}

		// Bound in onCreate and released in onDestroy, so the connection lasts as long as the
		// activity.
		bindToScannerService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindScannerService();
	}

	/**
	 * Opens a generic PreferenceListFragment for any preference XML, while the start helpers below
	 * each pair a dedicated fragment class with its XML.
	 */
	private void startPreferenceScreen(int xmlId, boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				PreferenceListFragment.class, xmlId);
		replaceFragment(newFragment, addToBackStack);
	}

	private void startStartPreferenceScreen(boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				StartPreferenceFragment.class, R.xml.start_preference);
		replaceFragment(newFragment, addToBackStack);
	}

	private void startOpdsPreferenceScreen(boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				OpdsPreferenceFragment.class, R.xml.opds_preference);
		replaceFragment(newFragment, addToBackStack);
	}

	private void startBackupPreferenceScreen(boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				DropboxSyncPreferenceFragment.class, R.xml.backup_preference);
		replaceFragment(newFragment, addToBackStack);
	}

	private void startDropboxSyncPreferenceScreen(boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				DropboxSyncPreferenceFragment.class, R.xml.sync_preference);
		replaceFragment(newFragment, addToBackStack);
	}

	private void startReadratePreferenceScreen(boolean addToBackStack) {
		final Fragment newFragment = PreferenceListFragment.newInstance(this,
				ReadRatePrefenceScreen.class, R.xml.readrate_preference);
		replaceFragment(newFragment, addToBackStack);
	}

	/**
	 * Replaces whatever fragment fills the window's content view. With addToBackStack true, Back
	 * pops to the previous settings screen.
	 */
	private void replaceFragment(Fragment fragment, boolean addToBackStack) {
		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.content, fragment);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Swaps the import dialog for a folder picker tagged dlg.import and carries the import bundle
	 * along, so the chosen action survives the trip through onFolderSelectDialogFragmentOk.
	 */
	@Override
	public void onImportDataDialogFragmentSelectFolderClicked(Dialog dlg,
			String currentPath, Bundle data) {
		final FolderSelectDialogFragment folderDlg = FolderSelectDialogFragment
				.newInstance(currentPath, "dlg.import", data);
		folderDlg.show(getSupportFragmentManager(), "dlg.folder_select");
		dlg.dismiss();
	}

	@Override
	public void onImportDataDialogFragmentOkClicked(Dialog dlg, String path,
			String filename, Bundle data) {

		// The bundle carries the import_action set when the dialog was opened from
		// onPreferenceClick. Without it there is nothing to do, and the dialog stays open.
		if (null == data)
			return;
		final String action = data.getString("arg.data.import_action");
		if (null == action)
			return;

		// The name comes back with the data-file extension added. A null result skips the file
		// step but still dismisses the dialog.
		filename = Util.withExtension(filename);
		if (null != filename) {
			final File importFile = new File(path, filename);
			if (importFile.exists()) {
				// Restore is not started here. A confirmation dialog with id 800 is shown instead,
				// and onDialogResult starts the task if OK is pressed.
				if ("restore".equals(action)) {
					final Bundle args = data;
					final ToastDialog toast = ToastDialog
							.newInstance(
									800,
									getString(R.string.dlg_restore_confirm_title),
									getText(R.string.dlg_restore_confirm_msg),
									android.R.string.cancel, android.R.string.ok,
									0L, args);
					toast.show(getSupportFragmentManager(),
							"dlg.restore.confirm");

				} else if ("import".equals(action)) {
					new ImportBooksRequestTask(getApplicationContext(),
							mOnImportBooksRequestTaskListener,
							importFile.getAbsolutePath()).execute();
				}
			} else {
				// A missing file reopens the import dialog on the same folder with a fresh list of
				// names, extensions cut, and keeps the same action bundle.
				final File[] files = Util.listFiles(path);
				final String[] filenames = Util.cutExtensionFilenameList(files);
				final ImportDataDialogFragment importDlg = ImportDataDialogFragment
						.newInstance(path, filenames, data);
				importDlg.show(getSupportFragmentManager(), "dlg.import");
			}
		}

		// Dismisses the dialog that sent the click on every path past the two null checks; a
		// reopened import dialog is a new instance.
		dlg.dismiss();
	}

	@Override
	public void onExportDataDialogFragmentSelectFolderClicked(Dialog dlg,
			String currentPath, String filename) {
		// Only the proposed filename travels with the folder picker, stored under export.filename.
		final Bundle data = new Bundle();
		data.putString("export.filename", filename);
		final FolderSelectDialogFragment folderDlg = FolderSelectDialogFragment
				.newInstance(currentPath, "dlg.export", data);
		folderDlg.show(getSupportFragmentManager(), "dlg.folder_select");

		dlg.dismiss();
	}

	@Override
	public void onExportDataDialogFragmentOkClicked(Dialog dlg, String path,
			String filename) {
		// An empty name does nothing and leaves the dialog open. So does a name whose file already
		// exists, after a toast.
		if (!TextUtils.isEmpty(filename)) {
			final File file = new File(path, Util.withExtension(filename));
			if (file.exists()) {
				Toast.makeText(getApplicationContext(),
						R.string.dlg_export_data_filename_exists,
						Toast.LENGTH_LONG).show();
			} else {
				// Creates the target folder so it exists before the export task writes into it.
				new File(path).mkdirs();
				new ExportBooksRequestTask(getApplicationContext(),
						mOnExportBooksRequestTaskListener,
						file.getAbsolutePath()).execute();
				// The dialog closes only once the export task has been started.
				dlg.dismiss();
			}
		}
	}

	@Override
	public void onDialogResult(int id, int result, Bundle data) {
		// Ids 500 and 501 belong to the scan-directory dialogs and are handed to the manager. Id
		// 800 is the restore confirmation raised in onImportDataDialogFragmentOkClicked, and other
		// ids are ignored.
		switch (id) {
		case 500:
			ScanDirectoryPreferenceManager.instance().onDialogResult(id,
					result, data);
			break;
		case 501:
			ScanDirectoryPreferenceManager.instance().onDialogResult(id,
					result, data);
			break;
		case 800:
			// Only an OK press starts the restore. The nested bundle under inputData goes to the
			// task together with the scan client, which is null while the service is not
			// connected.
			if (android.R.string.ok == result) {
				final Bundle dlgData = (Bundle) data.getParcelable("inputData");
				new RestoreBooksRequestTask(getApplicationContext(),
						mOnRestoreBooksRequestTaskListener, mScanInfoClient,
						dlgData).execute();
			}
			break;
		}
	}

	/**
	 * Each scan-directory method forwards to the ScanDirectoryPreferenceManager singleton, so the
	 * activity keeps no scan state of its own.
	 */
	@Override
	public void registerScanDirectoryPreferenceChangeListener(
			IScanDirectoryPreferenceChangeListener listener) {
		ScanDirectoryPreferenceManager.instance()
				.registerScanDirectoryPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterScanDirectoryPreferenceChangeListener(
			IScanDirectoryPreferenceChangeListener listener) {
		ScanDirectoryPreferenceManager.instance()
				.unregisterScanDirectoryPreferenceChangeListener(listener);
	}

	@Override
	public void createScanDirectoryPreference() {
		ScanDirectoryPreferenceManager.instance()
				.createScanDirectoryPreference();
	}

	@Override
	public IScanDirectoryPreference getScanDirectoryPreference() {
		return ScanDirectoryPreferenceManager.instance()
				.getScanDirectoryPreference();
	}

	@Override
	public void destroyScanDirectoryPreference() {
		ScanDirectoryPreferenceManager.instance()
				.destroyScanDirectoryPreference();
	}

	/**
	 * Routes the folder picker's result, by the who tag it was opened with, to a new Model of the
	 * matching dialog or fragment. An unknown tag returns false.
	 */
	@Override
	public boolean onFolderSelectDialogFragmentOk(String path, String who,
			Bundle args) {
		if ("dlg.import".equals(who)) {
			final ImportDataDialogFragment.Model model = new ImportDataDialogFragment.Model(
					getSupportFragmentManager());
			return model.onFolderSelectDialogFragmentOk(path, who, args);
		} else if ("dlg.export".equals(who)) {
			final ExportDataDialogFragment.Model model = new ExportDataDialogFragment.Model(
					getSupportFragmentManager());
			return model.onFolderSelectDialogFragmentOk(path, who, args);
		} else if ("frag.scan_folder".equals(who)) {
			final ScanFolderFragment.Model model = new ScanFolderFragment.Model(
					getSupportFragmentManager(), this);
			return model.onFolderSelectDialogFragmentOk(path, who, args);
		}
		return false;
	}

	/**
	 * Cancel is routed by the same tags as onFolderSelectDialogFragmentOk.
	 */
	@Override
	public boolean onFolderSelectDialogFragmentCancel(String path, String who,
			Bundle args) {
		if ("dlg.import".equals(who)) {
			final ImportDataDialogFragment.Model model = new ImportDataDialogFragment.Model(
					getSupportFragmentManager());
			return model.onFolderSelectDialogFragmentCancel(path, who, args);
		} else if ("dlg.export".equals(who)) {
			final ExportDataDialogFragment.Model model = new ExportDataDialogFragment.Model(
					getSupportFragmentManager());
			return model.onFolderSelectDialogFragmentCancel(path, who, args);
		} else if ("frag.scan_folder".equals(who)) {
			final ScanFolderFragment.Model model = new ScanFolderFragment.Model(
					getSupportFragmentManager(), this);
			return model.onFolderSelectDialogFragmentCancel(path, who, args);
		}
		return false;
	}

	/**
	 * Scan client from the bound service. It is null until onServiceConnected and again after a
	 * disconnect or unbind.
	 */
	private IScanInfoClient mScanInfoClient;

	/**
	 * Records whether bindService succeeded, so unbindService is only called for a binding that
	 * was made.
	 */
	private boolean mScannerBound;

	private void bindToScannerService() {
		Intent intent = new Intent(
				"com.fentaria.reader.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK");
		intent.setClass(this, ReaderDataService.class);
		mScannerBound = bindService(intent, mScannerConnection, BIND_AUTO_CREATE);
	}

	private void unbindScannerService() {
		if (mScannerBound) {
			// Cleared before unbinding, so a second call does nothing.
			mScannerBound = false;
			unbindService(mScannerConnection);
			mScanInfoClient = null;
		}

	}

	private ServiceConnection mScannerConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			mScanInfoClient = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy for IScanInfoClient.
			mScanInfoClient = IScanInfoClient.Stub.asInterface(service);
		}

	};

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change as given.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;

		// Screens with a dedicated fragment are matched by key. Any other screen key is looked up
		// as an XML resource of the same name; when getIdentifier returns 0 no such resource
		// exists, so nothing opens, though true is still returned.
		if (preference instanceof PreferenceScreen) {
			String key = preference.getKey();

			if ("opds_preference".equals(key)) {
				startOpdsPreferenceScreen(true);

			} else if ("backup_preference".equals(key)) {
				startBackupPreferenceScreen(true);

			} else if ("sync_preference".equals(key)) {
				startDropboxSyncPreferenceScreen(true);

			} else if ("readrate_preference".equals(key)) {
				startReadratePreferenceScreen(true);

			} else {
				int xmlId = getResources().getIdentifier(key, "xml",
						getPackageName());
				if (xmlId > 0) {
					startPreferenceScreen(xmlId, true);
				}
			}

		} else {
			// Plain preferences: each known key opens a dialog or activity. An unknown key returns
			// false, so the click is not reported as handled.
			final String key = preference.getKey();

			if ("pref_scan_folder_select".equals(key)) {
				ScanDirectoryDialog
						.newInstance(0).show(
								getSupportFragmentManager(), "dlg.scan_directory");

			} else if ("pref_export_data".equals(key)) {
				final String path = AppSettings.ExportImport.getFolder();
				// The export dialog opens in the configured folder with a generated file name.
				final String filename = Util.generateExportDataFilename();
				final ExportDataDialogFragment dlg = ExportDataDialogFragment
						.newInstance(path, filename);
				dlg.show(getSupportFragmentManager(), "dlg.export");

			} else if ("pref_restore_data".equals(key)) {
				final String path = AppSettings.ExportImport.getFolder();
				final File[] files = Util.listFiles(path);
				final String[] filenames = Util.cutExtensionFilenameList(files);
				// Restore and import show the same dialog. The action string in this bundle is
				// what later tells onImportDataDialogFragmentOkClicked which of the two to run.
				final Bundle data = new Bundle();
				data.putString("arg.data.import_action", "restore");
				data.putInt("arg.data.import_title",
						R.string.dlg_restore_data_title);
				final ImportDataDialogFragment dlg = ImportDataDialogFragment
						.newInstance(path, filenames, data);
				dlg.show(getSupportFragmentManager(), "dlg.import");

			} else if ("pref_import_data".equals(key)) {
				final String path = AppSettings.ExportImport.getFolder();
				final File[] files = Util.listFiles(path);
				final String[] filenames = Util.cutExtensionFilenameList(files);
				final Bundle data = new Bundle();
				data.putString("arg.data.import_action", "import");
				data.putInt("arg.data.import_title",
						R.string.dlg_import_data_title);
				final ImportDataDialogFragment dlg = ImportDataDialogFragment
						.newInstance(path, filenames, data);
				dlg.show(getSupportFragmentManager(), "dlg.import");

			} else if ("pref_opds_settings".equals(key)) {
				GlobalUtils.startOpdsSettingsActivity(getApplicationContext());
			} else {
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the read-rate switch affects the sliding menu, so only that key triggers a refresh.
		if ("setting.readrate.enabled".equals(key)) {
			updateSlidingMenuFragment();
		}
	}

}
