/*
 * Runs one Adobe DRM fulfilment for the ACSM Uri in the launching intent, shows a cancellable
 * progress dialog, then finishes. onCreate checks the network, a stored user name and the Uri
 * before starting an AsyncTask. That task calls fulfilmentAdobeDRM in the background. During the
 * run, the library reports back through this activity's callbacks, which fill mErrorMsg,
 * mDownloadedFileUrl and mIsAborted and post progress to mHandler. onPostExecute reads those
 * fields to choose one outcome.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressHorizontalDialog;
import com.cyvevo.util.Utils;

import java.io.File;

public class AdobeDrmAcsmActivity extends SherlockFragmentActivity implements BaseDialogFragment.OnBaseDialogCallback, AdobeDrmMessageCallBack {

	/**
	 * Used as the handler's message code and also as the dialog request code that onDialogResult
	 * checks.
	 */
	private static final int MSG_UPDATE_DOWNLOAD_ACSM_PROGRESS_DLG = 0;

	private ProgressHorizontalDialog mDownloadAcsmProgressDrmDialog;

	/**
	 * Created while the activity is built on the main thread, so messages posted from callbacks
	 * update the dialog on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_DOWNLOAD_ACSM_PROGRESS_DLG:
				updateDownloadAcsmProgressDialog(msg.arg1);
				break;
			default: 
				break;
			}
		}
	};

	private AdobeDrmJni mAdobeDrm;

	private String mDownloadedFileUrl;

	private String mErrorMsg;
	private boolean mIsAborted;
	private boolean mIsCanceled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the activity finishes at once; the else branch holds the whole
		// start-up sequence.
		if (!Utils.isInternetConnected(this)) {
			Toast.makeText(getApplicationContext(), R.string.adrm_no_active_network_message, Toast.LENGTH_LONG).show();
			finish();
		}else{

		mAdobeDrm = new AdobeDrmJni(this);
		if (TextUtils.isEmpty(mAdobeDrm.getUserName())) {
			finish();
			return;
		}

		Uri data = getIntent().getData();
		if (data == null) {
			finish();
			return;
		}

		new AcsmDownloadTask(data).execute();
		}

	}

	private class AcsmDownloadTask extends AsyncTask<Void, Void, Boolean> {

		private Uri mData;

		public AcsmDownloadTask(Uri data) {
			mData = data;
		}

		@Override
		protected void onPreExecute() {
			// Clears the results of any earlier run, because the callbacks only ever set these
			// fields.
			mIsAborted = mIsCanceled = false;
			mErrorMsg = mDownloadedFileUrl = null;
			showDownloadAcsmProgressDialog(null, getString(R.string.downloading), mData.getHost());
		}

		@Override
		protected Boolean doInBackground(Void... params) {			
			return mAdobeDrm.fulfilmentAdobeDRM(mData);			
		}

		@Override
		protected void onPostExecute(Boolean result) {			
			// Outcomes are chosen in a fixed order: an error message first, then cancel or abort,
			// then a downloaded file, and finally a forced book scan.
			if (mErrorMsg != null) {
				AdobeDrmError.toastErrorMessage(AdobeDrmAcsmActivity.this, mErrorMsg);
			} else {
				if (mIsCanceled || mIsAborted) {
					Toast.makeText(AdobeDrmAcsmActivity.this, R.string.adrm_download_acsm_aborted, Toast.LENGTH_LONG).show();
				} else {
					if (mDownloadedFileUrl != null) {
						Uri fileUri = Uri.parse(mDownloadedFileUrl);
						String msg = fileUri.getLastPathSegment() + "\n" + getString(R.string.adrm_download_acsm_complete);
						Toast.makeText(AdobeDrmAcsmActivity.this, msg, Toast.LENGTH_LONG).show();
						// The downloaded path is media-scanned before it is opened in the reader.
						GlobalUtils.scanFile(AdobeDrmAcsmActivity.this, fileUri.getPath(), null, null);
						AcsmUtil.openBook(AdobeDrmAcsmActivity.this, new File(fileUri.getPath()));
					} else {
						// No error, no abort and no reported file leads to a forced rescan of
						// books.
						GlobalUtils.launchBookscannerServiceForce(AdobeDrmAcsmActivity.this);
					}
				}
			}
			// The dialog is dismissed and the activity finishes in every outcome.
			dismissDownloadAcsmProgressDialog();
			finish();
		}

	}

	@Override
	public void onDialogResult(int reqCode, int resultCode, Bundle data) {
		if (reqCode == MSG_UPDATE_DOWNLOAD_ACSM_PROGRESS_DLG) {
			// The cancel result code is the android.R.string.cancel id given as the button in
			// newInstance.
			if (resultCode == android.R.string.cancel) {
				// The flag makes sure fulfilmentAbort is requested only once, even if cancel is
				// pressed again.
				if (!mIsCanceled) {
					mAdobeDrm.fulfilmentAbort();
					mIsCanceled = true;
				}
			}
		}
	}

	@Override
	public void errorMessageAdobeDrmCallback(String errorMsg) {
		mErrorMsg = errorMsg;
	}

	@Override
	public void stateProgressChange(StateProgress step, float progress) {
		switch (step) {
		case IN_PROGRESS:
			// fallthrough
		case FINISHED: {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_DOWNLOAD_ACSM_PROGRESS_DLG);
			// The progress fraction becomes a whole percent, so 0.375 is sent as 37.
			msg.arg1 = (int) (progress * 100);
			msg.sendToTarget();
		}
			break;
		case ABORTED: {
			mIsAborted = true;
		}
			break;
		default: 
			break;
		}
	}

	@Override
	public void downloadComplete(String fileDowloaded) {
		mDownloadedFileUrl = fileDowloaded;
	}	

	void showDownloadAcsmProgressDialog(String title, CharSequence summary, CharSequence message) {
		// Any earlier dialog is dismissed first, so the field points only at the dialog on screen.
		dismissDownloadAcsmProgressDialog();
		mDownloadAcsmProgressDrmDialog = ProgressHorizontalDialog.newInstance(MSG_UPDATE_DOWNLOAD_ACSM_PROGRESS_DLG, title, summary, message, android.R.string.cancel, 0);
		// The dialog cannot be cancelled by back or an outside touch, so only its cancel button
		// reaches onDialogResult.
		mDownloadAcsmProgressDrmDialog.setCancelable(false);
		mDownloadAcsmProgressDrmDialog.show(getSupportFragmentManager(), "showDownloadAcsmProgressDialog");
	}

	void updateDownloadAcsmProgressDialog(int progress) {
		// Updates are skipped unless the dialog is resumed, so progress that arrives while it is
		// hidden is dropped.
		if (mDownloadAcsmProgressDrmDialog != null && mDownloadAcsmProgressDrmDialog.isResumed()) {
			mDownloadAcsmProgressDrmDialog.updateProgress(progress);
		}
	}

	void dismissDownloadAcsmProgressDialog() {
		if (mDownloadAcsmProgressDrmDialog != null) {
			// dismissAllowingStateLoss still works after the activity has saved its state, as can
			// happen when the task ends in the background.
			mDownloadAcsmProgressDrmDialog.dismissAllowingStateLoss();
			mDownloadAcsmProgressDrmDialog = null;
		}
	}

}
