/*
 * Tracks which account in the system AccountManager is the signed-in one, and keeps that account's
 * stored info, token and session in step with the server and the start page. The current account
 * is restored at construction from the email saved in preferences. It is set by successSigned and
 * cleared by logOut or by a failed revalidation. Most public reads first call validateLoggedState,
 * which throws unless that account still exists in the store. Every change is announced to
 * AccountStateListener instances by posting a runnable to the shared Handler, so the callbacks run
 * later, in the order they were posted.
 */
package com.cyvevo.bookland.mvc.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.text.TextUtils;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public class AccountModel implements StartPageState.StartPageStateListener {

	public static final String KEY_USER_ID = "BLAccountManager.userId";
	public static final String KEY_TOKEN = "BLAccountManager.token";
	public static final String KEY_TOKEN_EXPARATION_DATE = "BLAccountManager.tokenExparationDate";
	public static final String KEY_EMAIL = "BLAccountManager.email_v1";
	public static final String KEY_PASSWORD = "BLAccountManager.password";
	public static final String KEY_IS_LOGGED = "BLAccountManager.isLoged";

	public static final String LOG_TAG = AccountModel.class.getSimpleName();

	private Account account;
	/**
	 * Copy-on-write, so each posted notification loop iterates over a snapshot, and listeners
	 * added or removed meanwhile do not disturb a loop already running.
	 */
	private List<AccountStateListener> listeners = new CopyOnWriteArrayList<AccountStateListener>();
	private Handler handler = ApplicationContainer.getHandler();
	private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();

	private CommunicationManager communicationmanager = ManagersFactory.getCommunicationManager();
	private AccountManager accountManager;

	/**
	 * Package-private. Restoring here means a new model starts out logged in, or logs out at once
	 * if the saved account has gone from the AccountManager.
	 */
	AccountModel() {
		accountManager = AccountManager.get(GlobalUtils.getApplication());
		restoreCurrentAccount();
	}

	/**
	 * The email is saved before listeners are told, and the flag sent is recomputed from the store
	 * rather than assumed true. The last step writes the account's existing stored info back,
	 * which posts an info-updated event.
	 */
	public void successSigned(String email) {
		account = StoreAccount.getAccount(email);
		saveCurrentAccount();

		notifyListenersLoggedStateChanged(isLogged());
		updateAccountInfo(StoreAccount.getAccountInfo(accountManager, account));
	}

	/**
	 * Clears any partly set account and always ends by throwing IOException, so callers never
	 * carry on as if signed in.
	 */
	public void abortSigned(Exception e) throws IOException {
		setLoggedOutState();
		OSTLogger.e("caught exception while login", e);
		throw new IOException("Could not get account info after login");
	}

	/**
	 * Needs a logged-in account, or IllegalStateException is thrown. Fresh info is then fetched
	 * over the network, and network and parse exceptions reach the caller.
	 */
	public void updateAccountInfo() throws IOException, JSONException, AccountChangedException, InterruptedException {
		validateLoggedState();
		updateAccountInfo(communicationmanager.getAccountInfo());
	}

	public void updateAccountBalance(Money balance) {
		validateLoggedState();

		// Works on a clone, so the instance obtained from StoreAccount is not changed in place. If
		// no info is stored, null is passed on unchanged.
		AccountInfo updatedInfo = StoreAccount.getAccountInfo(accountManager, account);
		if (updatedInfo != null) {
			updatedInfo = updatedInfo.clone();
			updatedInfo.setBalance(balance);
		}
		updateAccountInfo(updatedInfo);
	}

	private void updateAccountInfo(AccountInfo acountInfo) {
		Money oldBalance = null;
		Money newBalance = null;

		// This is read before the setAccountInfo call below, so it reflects the info stored before
		// this update.
		AccountInfo oldAccountInfo = StoreAccount.getAccountInfo(accountManager, account);

		if (oldAccountInfo != null) {
			oldBalance = oldAccountInfo.getBalance();
		}

		if (acountInfo != null) {
			newBalance = acountInfo.getBalance();
		}

		StoreAccount.setAccountInfo(accountManager, account, acountInfo);

		// Both events go through the same Handler, so listeners see the info update before any
		// currency-change event.
		notifyListenersAccountInfoUpdated(acountInfo);

		checkIfCurrencyChanged(oldBalance, newBalance);
	}

	private void checkIfCurrencyChanged(Money oldBalance, Money newBalance) {
		// Fires only when both balances exist and their currency strings differ. For example, old
		// "EUR" and new "USD" posts onAccountCurrencyChanged, while a null balance on either side
		// posts nothing.
		if (oldBalance != null && newBalance != null) {
			String oldCurrency = oldBalance.getCurrency();
			String newCurrency = newBalance.getCurrency();
			if (!oldCurrency.equals(newCurrency)) {
				notifyListenersCurrencyChanged();
			}
		}
	}

	public AccountInfo getAccountInfo() {
		validateLoggedState();
		return StoreAccount.getAccountInfo(accountManager, account);
	}

	public AccessToken getAccessToken() {
		validateLoggedState();
		return StoreAccount.getAccessToken(accountManager, account);
	}

	public AccountManager getAccountManager() {
		return accountManager;
	}

	public android.accounts.Account getAccount() {
		return account;
	}

	public String getEmail() {
		validateLoggedState();
		return account.name;
	}

	/**
	 * The account is captured before setLoggedOutState nulls it, so saveCurrentAccount can store a
	 * null email and still invalidate the old account's token. Listeners are always told false,
	 * even when nobody was logged in.
	 */
	public void logOut() {
		OSTLogger.d(LOG_TAG, "logout()");
		Account oldAccount = account;
		setLoggedOutState();
		saveCurrentAccount(oldAccount);
		notifyListenersLoggedStateChanged(false);

		killViewerProcess();
	}

	/**
	 * Kills the reader activity's process only when its resolved name matches the expected literal
	 * and a pid of 0 or more is found. Otherwise it does nothing.
	 */
	private void killViewerProcess() {
		String procName = GlobalUtils.getActivityProcessName("com.cyvevo.bookviewer.ReaderActivity");
		if (!TextUtils.isEmpty(procName) && "com.fentaria.reader".equals(procName)) {
			int pid = GlobalUtils.getPidByProccessName(procName);
			if (pid > -1) {
				OSTLogger.d(LOG_TAG, "kill viewer process");
				android.os.Process.killProcess(pid);
			}
		}
	}

	/**
	 * Revalidates only when the stored token is missing or not valid. A valid session is left
	 * untouched.
	 */
	public void validateSessionIfNeeded() throws IOException, JSONException, AccountChangedException,
			InterruptedException {
		validateLoggedState();

		if (!isSessionValid()) {
			revalidateSession();
		}
	}

	public void revalidateSession() throws IOException, JSONException, AccountChangedException, InterruptedException {
		OSTLogger.d(LOG_TAG, "revalidateSession()");
		validateLoggedState();

		// The cached token is invalidated first, so the lookup that follows does not hand back the
		// token that was just dropped.
		StoreAccount.invalidateAuthToken(accountManager, account);
		AccessToken accessToken = StoreAccount.getAccessToken(accountManager, account);

		// A missing or invalid new token is treated as the account having changed: the user is
		// logged out, and the exception tells the caller to stop.
		if (accessToken == null || !accessToken.isValid()) {
			OSTLogger.w(LOG_TAG, "revalidation failed due to accaunt changed, loging out");
			logOut();
			throw new AccountChangedException();
		}

		saveCurrentAccount();
	}

	/**
	 * True only while the current account is one of the accounts StoreAccount lists. Removing the
	 * account from the system makes this false without any call to this class.
	 */
	public boolean isLogged() {
		return StoreAccount.getAccounts(accountManager).contains(account);
	}

	public boolean isSessionValid() {
		validateLoggedState();
		AccessToken accessToken = StoreAccount.getAccessToken(accountManager, account);
		boolean result = accessToken != null && accessToken.isValid();

		OSTLogger.d(LOG_TAG, "isSessionValid() result: " + result);
		return result;
	}

	public void addAccountModelListener(AccountStateListener accountListener) {
		listeners.add(accountListener);
	}

	public void removeAccountModelListener(AccountStateListener accountListener) {
		listeners.remove(accountListener);
	}

	/**
	 * Copies the balance and user name from a finished start page into the stored info. It writes
	 * back and notifies only if something differed, and returns early when no info is stored.
	 */
	@Override
	public void onStateChanged(StartPageState state) {
		int stateInt = state.getState();
		StartPage startPage = state.getStartPage();

		// state 2: start page finished loading
		if (stateInt == 2 && startPage != null && isLogged()) {
			boolean accountInfoChanged = false;

			Money startPageBalance = startPage.getBalance();

			AccountInfo accountInfo = StoreAccount.getAccountInfo(accountManager, account);
			if (accountInfo == null) {
				return;
			}
			Money balance = accountInfo.getBalance();

			// A null start-page balance never overwrites the stored one.
			if (startPageBalance != null && !startPageBalance.equals(balance)) {
				accountInfo.setBalance(startPageBalance);
				accountInfoChanged = true;
			}

			// Blank start-page names are ignored. A different non-blank name is stored after
			// passing through removeDashFromNameEnd.
			if (!StringUtils.isBlank(startPage.getUserName())
					&& !startPage.getUserName().equals(accountInfo.getUsername())) {

				String userName = startPage.getUserName();
				if (!StringUtils.isEmptyOrNull(userName)) {
					userName = StringUtils.removeDashFromNameEnd(userName);
				}

				accountInfo.setUsername(userName);
				accountInfoChanged = true;
			}

			if (accountInfoChanged) {
				StoreAccount.setAccountInfo(accountManager, account, accountInfo);
				notifyListenersAccountInfoUpdated(accountInfo);
			}
		}
	}

	/**
	 * Disables the DRM model for the stored user id and clears KEY_USER_ID. It does nothing when
	 * no user id is stored.
	 */
	private void setDrmLoggedOutState() {
		if (account != null) {
			String userId = StoreAccount.getUserId(accountManager, account);
			if (userId != null) {
				ModelsFactory.getDrmModel().setEnabled(userId, false);
				accountManager.setUserData(account, KEY_USER_ID, null);
			}
		}
	}

	/**
	 * Does nothing when no account is set. Nulling the account comes last because the steps before
	 * it still need it.
	 */
	private void setLoggedOutState() {
		if (account != null) {
			StoreAccount.invalidateAuthToken(accountManager, account);
			accountManager.clearPassword(account);
			setDrmLoggedOutState();
			account = null;
		}
	}

	/**
	 * The listener loop runs later on the Handler, not on the caller's thread. logged is final, so
	 * the runnable keeps the value given at call time.
	 */
	private void notifyListenersLoggedStateChanged(final boolean logged) {
		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onLogStateChanged(logged);
				}
			}
		};
		handler.post(notifyListenersRunable);
	}

	private void notifyListenersAccountInfoUpdated(final AccountInfo accountInfo) {

		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onAccountInfoUpdated(accountInfo);
				}
			}
		};
		handler.post(notifyListenersRunable);
	}

	private void notifyListenersCurrencyChanged() {

		Runnable notifyListenersRunable = new Runnable() {
			@Override
			public void run() {
				for (AccountStateListener listener : listeners) {
					listener.onAccountCurrencyChanged();
				}
			}
		};
		handler.post(notifyListenersRunable);
	}

	/**
	 * Guard for the public methods that read account data: throws IllegalStateException whenever
	 * isLogged is false.
	 */
	private void validateLoggedState() {
		if (!isLogged()) {
			throw new IllegalStateException("Not logged");
		}
	}

	/**
	 * An empty or missing saved email leaves account null. A saved email whose account no longer
	 * exists triggers logOut.
	 */
	private void restoreCurrentAccount() {
		String email = prefsManager.getAccountEmail();
		if (!TextUtils.isEmpty(email)) {
			account = StoreAccount.getAccount(email);
			if (!isLogged()) {
				logOut();
			}
		}
	}

	private void saveCurrentAccount() {
		prefsManager.setAccountEmail(account != null ? account.name : null);
	}

	/**
	 * Variant used by logOut that also invalidates the token of the account that was just cleared.
	 */
	private void saveCurrentAccount(Account oldAccount) {
		prefsManager.setAccountEmail(account != null ? account.name : null);
		if (oldAccount != null) {
			StoreAccount.invalidateAuthToken(accountManager, oldAccount);
		}
	}

	private void dumpState() {
		OSTLogger.d(LOG_TAG, "**************************** STATE ***********************************");
		OSTLogger.d(LOG_TAG, "account: " + account);
		OSTLogger.d(LOG_TAG, "**********************************************************************");
	}

	public interface AccountStateListener {
		void onLogStateChanged(boolean isLogged);

		void onAccountInfoUpdated(AccountInfo accountInfo);

		void onAccountCurrencyChanged();
	}

	/**
	 * Thrown by revalidateSession after it has already logged the user out.
	 */
	public static class AccountChangedException extends Exception {
		private static final long serialVersionUID = 5283789790238748L;
	}
}
