/*
 * Runs the DRM account screen. It swaps one fragment slot between an activate form, a deactivate
 * view and an embedded web page, and it activates or deactivates the account through a native
 * wrapper. Activation runs on an AsyncTask behind a non-cancelable progress dialog. If the screen
 * was opened with an .acsm or book URI, a successful activation passes that URI on and finishes
 * the activity. A second AsyncTask downloads and parses the vendor list while the activity is
 * resumed, then pushes it to registered listeners. Native errors arrive through a callback that
 * only stores the last message, and the activate and deactivate paths read it after each call.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.simpleandroid.readrateshare.OnBackPressable;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AdobeDrmSettingsActivity extends BaseSlidingActivity implements AdobeDrmActivateFragment.OnAdobeDrmActivateFragmentListener,
		AdobeDrmDeactivateFragment.OnAdobeDrmDeactivateFragmentListener, BaseDialogFragment.OnBaseDialogCallback,
		AdobeDrmWebFragment.OnAdobeDrmWebListener {
	/**
	 * Written on each activate click and read back to prefill the activate form with the last
	 * chosen vendor.
	 */
	private static final String PREF_LAST_VENDOR_ID = "pref.adrm.lastVendorId";
	private static final String PREF_LAST_LOGIN = "pref.adrm.lastLogin";
	private static final String ADOBE_DRM_VENDORS_HOST = "adeactivate.adobe.com";
	private static final String ADOBE_DRM_VENDORS_LINK = "http://" + ADOBE_DRM_VENDORS_HOST + "/adept/AuthenticationServiceInfo";
	/** host[:port] of the vendor list service; unset means Adobe's */
	static final String PREF_VENDORS_HOST = "pref.adrm.vendorsHost";
	private static final String SCHEME = "com.fentaria.reader.adobedrm";
	private static final String CMD_FORGOT_PASSWORD = "forgot_password";
	/**
	 * Parses with "forgot_password" as its host. handleIntentCommand matches on that host, and
	 * hasBook returns false for this scheme.
	 */
	static final Uri URI_FORGOT_PASSWORD = Uri.parse(SCHEME + "://" + CMD_FORGOT_PASSWORD);

	private SharedPreferences mPrefs;

	/**
	 * Set only by the native callback. Activation and deactivation clear it first, so a later read
	 * sees only a message from that call.
	 */
	private String mAdobeErrorMsg;
	private AdobeDrmJni mAdobeDrm;
	/**
	 * Non-null while an activation is running, which stops a second click from starting another.
	 */
	private ActivationAdrmTask mActivationAdrmTask;
	/**
	 * Login handed over by the activate fragment. It takes priority over the stored login whenever
	 * the activate form is rebuilt.
	 */
	private String mTempLogin;
	/**
	 * The launching intent's data, resolved through the download manager helper. It decides what
	 * happens after a successful activation.
	 */
	private Uri mData;
	private ProgressDialog mActivationProgressDialog;
	/**
	 * Non-null while a download runs, so checkVendors never starts two at once.
	 */
	private VendorListTask mVendorListTask;
	/**
	 * Null until the first download completes, and null again if that download failed.
	 */
	private List<VendorParser.VendorStruct> mVendors;
	/**
	 * Ignores progress and download events and keeps only error text for the activate and
	 * deactivate paths.
	 */
	private AdobeDrmMessageCallBack mDummyAdrmCallBack = new AdobeDrmMessageCallBack() {
		@Override
		public void stateProgressChange(StateProgress state, float progress) {
		}

		@Override
		public void errorMessageAdobeDrmCallback(String errorMessage) {
			mAdobeErrorMsg = errorMessage;
		}

		@Override
		public void downloadComplete(String downloadedFileName) {
		}
	};
	/**
	 * Cleared in onStop, so fragments must register again after the activity restarts.
	 */
	private Set<VendorsListChange> mVendorChangeListeners = new HashSet<VendorsListChange>();
	/**
	 * Retries the vendor download whenever connectivity changes while the activity is resumed.
	 */
	private BroadcastReceiver mNetConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkVendors();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be requested before any content is set. The progress bar it enables shows web page
		// loading.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setSlidingMenuItem(SlidingMenuItem.ADOBE_DRM);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sa_adrm_settings);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		AdobeDrmError.checkAndToastErrorMessage(this, getIntent());

		// Built with the message-only callback so native errors end up in mAdobeErrorMsg.
		mAdobeDrm = new AdobeDrmJni(mDummyAdrmCallBack);
		mData = GlobalUtils.getUriFromDownloadManagerIfNeeded(getContentResolver(), getIntent().getData());

		// True for any non-null URI whose scheme is not SCHEME, such as a file URI of a downloaded
		// .acsm.
		if (hasBook(mData)) {
			// opened for a book: the sliding menu is not reachable by touch
			getSlidingMenu().setTouchModeAbove(2);
			setActionbarToogleIcon(null);
			setActionbarHomeEnabled(false);
		} else {
			setActionbarToogleIcon(R.drawable.ic_actionbar_toogle);
			setActionbarHomeEnabled(true);
		}

		setActionbarTitle(R.string.slide_item_adobedrm);
		getActionbarTitle().setTextColor(Color.WHITE);
		setActionbarBackground(this, R.drawable.sa_actionbar_bg_red);

		handleIntentCommand(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches once now, then listens for changes. CONNECTIVITY_ACTION is sticky, so
		// registering can call checkVendors again at once; the mVendorListTask guard absorbs that
		// call.
		checkVendors();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetConnectionReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mNetConnectionReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled task clears mVendorListTask in onCancelled, so the next onResume can start a
		// fresh download.
		mVendorChangeListeners.clear();
		if (mVendorListTask != null) {
			mVendorListTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setUI();
	}

	private void checkVendors() {
		if (mVendorListTask == null) {
			// assertNetwork is evaluated first, so going offline shows its toast even when a list
			// is already loaded. A download starts only when no list, or an empty one, is held.
			if (assertNetwork() && (mVendors == null || mVendors.isEmpty())) {
				mVendorListTask = new VendorListTask();
				mVendorListTask.execute();
			}
		}
	}

	/**
	 * May return null before the first download completes or after a failed one.
	 */
	public List<VendorParser.VendorStruct> getVendors() {
		return mVendors;
	}

	public void addVendorchangeListener(VendorsListChange l) {
		mVendorChangeListeners.add(l);
	}

	private void checkAndreplaceCurrentFragment() {
		// Shows the deactivate view when the native layer reports a user name. Otherwise it shows
		// the activate form prefilled from mTempLogin, or the stored login, and the stored vendor
		// id.
		if (!TextUtils.isEmpty(mAdobeDrm.getUserName())) {
			replaceFragment(AdobeDrmDeactivateFragment.newInstance(mAdobeDrm.getUserName()));
		} else {
			replaceFragment(AdobeDrmActivateFragment.newInstance(mTempLogin != null ? mTempLogin : mPrefs.getString(
					PREF_LAST_LOGIN, null), mPrefs.getString(PREF_LAST_VENDOR_ID, null)));
		}
	}

	private void setUI() {
		// Leaves a showing web fragment in place across restarts and configuration changes; any
		// other state is rebuilt from the native account state.
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.adrm_fragment);
		if (fragment == null || !(fragment instanceof AdobeDrmWebFragment)) {
			checkAndreplaceCurrentFragment();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AdobeDrmError.checkAndToastErrorMessage(this, intent);
		handleIntentCommand(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setUI();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.adrm_fragment);
		// The current fragment handles Back first. The activity handles it only if the fragment
		// does not implement OnBackPressable or returns false.
		if (fragment == null || !(fragment instanceof OnBackPressable) || !((OnBackPressable) fragment).onBackPressed(fm)) {
			super.onBackPressed();
		}
	}

	private void replaceFragment(Fragment fragment) {
		// Hides the page progress bar because a web fragment may be replaced mid-load.
		// commitAllowingStateLoss lets async callbacks replace fragments after the state is saved.
		setSupportProgressBarVisibility(false);
		getSupportFragmentManager().beginTransaction().replace(R.id.adrm_fragment, fragment).commitAllowingStateLoss();
	}

	@Override
	public void onAdobeDrmDeactivateClicked() {
		// If deactivation fails and no message was reported, the screen is rebuilt from whatever
		// account state the native layer now reports.
		mAdobeErrorMsg = null;
		if (mAdobeDrm.deactivate()) {
			Toast.makeText(getApplicationContext(), R.string.adrm_deactivation_succes_message, Toast.LENGTH_LONG).show();
			replaceFragment(AdobeDrmActivateFragment.newInstance(mPrefs.getString(PREF_LAST_LOGIN, null),
					mPrefs.getString(PREF_LAST_VENDOR_ID, null)));
		} else {
			if (!TextUtils.isEmpty(mAdobeErrorMsg)) {
				AdobeDrmError.toastErrorMessage(this, mAdobeErrorMsg);
			} else {
				checkAndreplaceCurrentFragment();
			}
		}
	}

	@Override
	public void onAdobeDrmActivateClicked(String login, String password, String vendorId) {
		// Login and vendor are saved even when the password is empty or the device is offline, so
		// the form is prefilled next time.
		if (mActivationAdrmTask == null) {
			SharedPreferences.Editor e = mPrefs.edit();
			e.putString(PREF_LAST_LOGIN, login);
			e.putString(PREF_LAST_VENDOR_ID, vendorId);
			e.commit();
			if (!TextUtils.isEmpty(password) && assertNetwork()) {
				mActivationAdrmTask = new ActivationAdrmTask(login, password, vendorId);
				mActivationAdrmTask.execute();
			}
		}
	}

	@Override
	public void onAdobeDrmCreateClicked() {
		handleCreateAdobeId();
	}

	@Override
	public void onAdobeDrmSaveLogin(String login) {
		mTempLogin = login;
	}

	@Override
	public void onAdobeDrmWebDone() {
		checkAndreplaceCurrentFragment();
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		setSupportProgressBarVisibility(true);
		setSupportProgress(0);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		setSupportProgressBarVisibility(false);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 45 becomes
		// 4500.
		int progress = newProgress * 100;
		setSupportProgress(progress);
	}

	/**
	 * No dialog results are acted on here.
	 */
	@Override
	public void onDialogResult(int dlgId, int action, Bundle resultData) {
	}

	private boolean assertNetwork() {
		boolean ok = true;
		if (!Utils.isInternetConnected(this)) {
			Toast.makeText(this, R.string.adrm_no_active_network_message, Toast.LENGTH_LONG).show();
			ok = false;
		}
		return ok;
	}

	private boolean isAcsm(Uri uri) {
		// The suffix test ignores case, so "/Downloads/Title.ACSM" counts.
		return (uri != null && uri.getPath().toLowerCase(Locale.ENGLISH).endsWith(".acsm"));
	}

	private boolean hasBook(Uri uri) {
		return (uri != null && !SCHEME.equals(uri.getScheme()));
	}

	private void showActivationProgressDialog() {
		// Not cancelable, so the dialog stays until the native activation returns. The field is
		// kept so the dialog can be dismissed later.
		mActivationProgressDialog = ProgressDialog.newInstance(0, R.string.adrm_activation_progress_message);
		mActivationProgressDialog.setCancelable(false);
		mActivationProgressDialog.show(getSupportFragmentManager(), "activation_dialog");
	}

	private void dismissActivationProgressDialog() {
		if (mActivationProgressDialog != null) {
			// Dismissal can happen in a task callback after onSaveInstanceState, hence the
			// state-loss variant.
			mActivationProgressDialog.dismissAllowingStateLoss();
			mActivationProgressDialog = null;
		}
	}

	private void handleIntentCommand(Intent intent) {
		if (intent != null) {
			// mData is replaced on every intent, even one with no data, which changes what a later
			// successful activation does.
			mData = GlobalUtils.getUriFromDownloadManagerIfNeeded(getContentResolver(), intent.getData());
			if (mData != null && SCHEME.equals(mData.getScheme())) {
				String cmd = mData.getHost();
				// Only the forgot_password host is handled; any other host under SCHEME is
				// ignored.
				if (CMD_FORGOT_PASSWORD.equals(cmd)) {
					handleForgotPassword();
				}
			}
		}
	}

	private void handleCreateAdobeId() {
		Uri u = createCreateAdobeIdUri();
		handleUri(u);
	}

	private void handleForgotPassword() {
		Uri u = createForgotPasswordUri();
		handleUri(u);
	}

	private void handleUri(Uri u) {
		// Without a network a toast is shown and the current fragment stays.
		if (assertNetwork()) {
			replaceFragment(AdobeDrmWebFragment.newInstance(u.toString()));
		}
	}

	private Uri createCreateAdobeIdUri() {
		// The locale parameter is the default Locale's toString form, such as en_US.
		return Uri
				.parse("https://adobeid-na1.services.adobe.com/renga-idprovider/pages/create_account?client_id=adobedotcom_TOU_client2&callback=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fadobeid%2Fadobedotcom_TOU_client2%2FAdobeID%2Ftoken%3Fredirect_uri%3Dhttps%253A%252F%252Fwww.adobe.com%252Faccount.html%26scope%3DAdobeID%252Copenid%252Cgnav&client_redirect=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fredirect%2Fadobedotcom_TOU_client2%3Fclient_redirect%3Dhttps%253A%252F%252Fwww.adobe.com%252Faccount.html&denied_callback=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fdenied%2Fadobedotcom_TOU_client2%3Fredirect_uri%3Dhttps%253A%252F%252Fwww.adobe.com%252Faccount.html%26response_type%3Dtoken%26scope%3DAdobeID%252Copenid%252Cgnav&display=web_v2&locale="
						+ Locale.getDefault() + "&relay=ca59679d-b416-40d0-9bea-01f97c08e5a5&flow=true&flow_type=token&dc=false");
	}

	private Uri createForgotPasswordUri() {
		return Uri
				.parse("https://adobeid-na1.services.adobe.com/renga-idprovider/pages/start_forgot_password?client_id=adobedotcom2&callback=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fadobeid%2Fadobedotcom2%2FAdobeID%2Ftoken%3Fredirect_uri%3Dhttps%253A%252F%252Fwww.adobe.com%252Fru%252F%2523from_ims%253Dtrue%2526old_hash%253D%2526client_id%253Dadobedotcom2%2526scope%253Dcreative_cloud%25252CAdobeID%25252Copenid%25252Cgnav%25252Cread_organizations%25252Cadditional_info.projectedProductContext%2526api%253Dauthorize%26state%3D%257B%2522ac%2522%253A%2522adobe.com%2522%252C%2522av%2522%253Anull%252C%2522di%2522%253Anull%252C%2522mc%2522%253Anull%252C%2522pl%2522%253Anull%257D%26scope%3Dcreative_cloud%252CAdobeID%252Copenid%252Cgnav%252Cread_organizations%252Cadditional_info.projectedProductContext&client_redirect=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fredirect%2Fadobedotcom2%3Fclient_redirect%3Dhttps%253A%252F%252Fwww.adobe.com%252Fru%252F%2523from_ims%253Dtrue%2526old_hash%253D%2526client_id%253Dadobedotcom2%2526scope%253Dcreative_cloud%25252CAdobeID%25252Copenid%25252Cgnav%25252Cread_organizations%25252Cadditional_info.projectedProductContext%2526api%253Dauthorize%26state%3D%257B%2522ac%2522%253A%2522adobe.com%2522%252C%2522av%2522%253Anull%252C%2522di%2522%253Anull%252C%2522mc%2522%253Anull%252C%2522pl%2522%253Anull%257D&denied_callback=https%3A%2F%2Fims-na1.adobelogin.com%2Fims%2Fdenied%2Fadobedotcom2%3Fredirect_uri%3Dhttps%253A%252F%252Fwww.adobe.com%252Fru%252F%2523from_ims%253Dtrue%2526old_hash%253D%2526client_id%253Dadobedotcom2%2526scope%253Dcreative_cloud%25252CAdobeID%25252Copenid%25252Cgnav%25252Cread_organizations%25252Cadditional_info.projectedProductContext%2526api%253Dauthorize%26response_type%3Dtoken%26state%3D%257B%2522ac%2522%253A%2522adobe.com%2522%252C%2522av%2522%253Anull%252C%2522di%2522%253Anull%252C%2522mc%2522%253Anull%252C%2522pl%2522%253Anull%257D%26scope%3Dcreative_cloud%252CAdobeID%252Copenid%252Cgnav%252Cread_organizations%252Cadditional_info.projectedProductContext&display=web_v2&locale="
						+ Locale.getDefault()
						+ "&relay=d6a6bcfe-8d90-4c51-89b3-a2474d574321&state=%7B%22ac%22%3A%22adobe.com%22%2C%22av%22%3Anull%2C%22di%22%3Anull%2C%22mc%22%3Anull%2C%22pl%22%3Anull%7D&flow=true&flow_type=token&dc=false");
	}

	/**
	 * Holds the credentials only for the one native activate call.
	 */
	private class ActivationAdrmTask extends AsyncTask<Void, Void, Boolean> {
		private String mLogin;
		private String mPassword;
		private String mVendorId;

		public ActivationAdrmTask(String login, String password, String vendorId) {
			mLogin = login;
			mPassword = password;
			mVendorId = vendorId;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background call, so the message cleared here cannot
			// erase one the call reports.
			mAdobeErrorMsg = null;
			showActivationProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A blocking native call kept off the UI thread. Any failure text arrives through the
			// callback into mAdobeErrorMsg.
			return mAdobeDrm.activate(mLogin, mPassword, mVendorId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissActivationProgressDialog();
			mActivationAdrmTask = null;
			if (result) {
				GA_TrackerCommands.applicationEvent(GA_TrackerName.Library_AdobeDRMActivation, "success", null);
				Toast.makeText(getApplicationContext(), getString(R.string.adrm_activation_succes_message), Toast.LENGTH_LONG)
						.show();
				// The .acsm test comes first because an .acsm URI also satisfies hasBook.
				if (isAcsm(mData)) {
					AcsmUtil.startAdobeDrmAcsmActivity(AdobeDrmSettingsActivity.this, mData);
					AdobeDrmSettingsActivity.this.finish();
				} else if (hasBook(mData)) {
					// Treats the URI path as a local file path.
					AcsmUtil.openBook(AdobeDrmSettingsActivity.this, new File(mData.getPath()));
					AdobeDrmSettingsActivity.this.finish();
				} else {
					replaceFragment(AdobeDrmDeactivateFragment.newInstance(mAdobeDrm.getUserName()));
				}
			} else {
				GA_TrackerCommands.applicationEvent(GA_TrackerName.Library_AdobeDRMActivation, "fail", null);
				// The toasted message may be null when the native layer reported nothing.
				AdobeDrmError.toastErrorMessage(AdobeDrmSettingsActivity.this, mAdobeErrorMsg);
			}
		}

		@Override
		protected void onCancelled() {
			dismissActivationProgressDialog();
			mActivationAdrmTask = null;
			// An activity opened only to process an .acsm file closes when activation is
			// cancelled.
			if (isAcsm(mData)) {
				finish();
			}
		}
	}

	private class VendorListTask extends AsyncTask<Void, Void, List<VendorParser.VendorStruct>> {

		@Override
		protected List<VendorParser.VendorStruct> doInBackground(Void... params) {
			InputStream is = null;
			// The vendor host preference, if set, replaces the default host in the link before
			// downloading.
			try {
                is = Utils.downloadUrl(ADOBE_DRM_VENDORS_LINK.replace(ADOBE_DRM_VENDORS_HOST,
                        mPrefs.getString(PREF_VENDORS_HOST, ADOBE_DRM_VENDORS_HOST)), 2000, 5000);
				if (is != null) {
					return VendorParser.parse(is);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached on an IOException or a null stream. onPostExecute then stores null, which
			// lets checkVendors try again.
			return null;
		}

		@Override
		protected void onPostExecute(List<VendorParser.VendorStruct> vendorStructs) {
			// Listeners receive the null as well when the download failed.
			mVendors = vendorStructs;
			for (VendorsListChange l : mVendorChangeListeners) {
				l.vendorsListChanged(vendorStructs);
			}
			// Cleared last so a connectivity change or resume can start another fetch.
			mVendorListTask = null;
		}

		@Override
		protected void onCancelled() {
			// Clearing the field lets checkVendors start a new download after a cancel from
			// onStop.
			mVendorListTask = null;
		}
	}
}
