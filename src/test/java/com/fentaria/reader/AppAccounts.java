/*
 * register fills a static map from account type to authenticator service, and register must run
 * before addAccount is called for the app's types. addAccount looks the type up and hands unknown
 * types to ShadowAccountManager. For a known type it returns a future backed by a
 * CompletableFuture, binds the service, and calls its authenticator as the system identity. It
 * then unbinds. The response object completes the future, fails it, or starts the intent the
 * authenticator answers with.
 */
package com.fentaria.reader;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

/**
 * Android's part of AccountManager for the app's own account types: AppStart registers the types
 * that the manifest's authenticator services declare (meta-data android.accounts.AccountAuthenticator),
 * and addAccount of such a type binds its service and asks its authenticator, as the system's
 * account service does; an intent that it answers with is started from the caller's activity.
 */
@Implements(AccountManager.class)
public class AppAccounts extends ShadowAccountManager {
    /**
     * Written only by register and read by addAccount. A later register of the same type replaces
     * its component, and nothing shown removes entries.
     */
    private static final Map<String, ComponentName> authenticators = new HashMap<>();
    /** The system's account service, which holds the permission that authenticators require of their caller. */
    private static final ShadowBinder.CallingIdentity SYSTEM =
            ShadowBinder.CallingIdentity.newBuilder().setPid(1000).setUid(Process.SYSTEM_UID).build();

    /** Registers the account types of the manifest's authenticators with the host's AccountManager. */
    static void register(Application app) throws Exception {
        // The permission goes to the SYSTEM pid and uid, which addAccount takes on while calling
        // the authenticator.
        Shadows.shadowOf(app).grantPermissions(SYSTEM.getPid(), SYSTEM.getUid(), Manifest.permission.ACCOUNT_MANAGER);
        PackageManager pm = app.getPackageManager();
        // The query is limited to the app's own package, so only its authenticators are found.
        Intent filter = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo ri : pm.queryIntentServices(filter, PackageManager.GET_META_DATA)) {
            // loadXmlMetaData returns null for a service without this meta-data, and the xml !=
            // null check skips it.
            XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                // Only account-authenticator start tags are read, and all other events are passed
                // over.
                if (xml.getEventType() != XmlResourceParser.START_TAG || !"account-authenticator".equals(xml.getName())) continue;
                String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                // Each type goes both to the shadow's list of authenticators and to the map
                // addAccount reads.
                Shadows.shadowOf(AccountManager.get(app)).addAuthenticator(type);
                authenticators.put(type, new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
            }
        }
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // A type not registered above is handled by ShadowAccountManager as before.
        ComponentName service = authenticators.get(accountType);
        if (service == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
        Context app = RuntimeEnvironment.getApplication();
        CompletableFuture<Bundle> result = new CompletableFuture<>();
        // Adapts the CompletableFuture to AccountManagerFuture. The untimed getResult rethrows a
        // failure wrapped by join. The timed getResult wraps any failure, including a timeout, in
        // IllegalStateException.
        AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterrupt) { return result.cancel(mayInterrupt); }
            public boolean isCancelled() { return result.isCancelled(); }
            public boolean isDone() { return result.isDone(); }
            public Bundle getResult() { return result.join(); }
            public Bundle getResult(long timeout, TimeUnit unit) {
                try {
                    return result.get(timeout, unit);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The authenticator answers through this object.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle bundle) {
                // an activity to show: the caller's activity starts it, and its result is the answer
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                // Without an activity, the bundle that holds the intent completes the future as it
                // is.
                if (intent != null && activity != null) activity.startActivity(intent);
                else result.complete(bundle);
            }
            public void onRequestContinued() {}
            // The error code is dropped, and only the message travels in the exception.
            public void onError(int code, String message) {
                result.completeExceptionally(new IllegalStateException(message));
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. The future is returned without waiting
        // for the authenticator, so callers wait on getResult.
        app.bindService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setComponent(service), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The call runs as SYSTEM. The previous identity is saved and restored in finally,
                // even when the call throws.
                ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(SYSTEM);
                try {
                    IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, accountType, authTokenType,
                            requiredFeatures, options == null ? new Bundle() : options);
                } catch (Exception e) {
                    // A failure of the call itself fails the future.
                    result.completeExceptionally(e);
                } finally {
                    ShadowBinder.setCallingIdentityForCurrentThread(caller);
                }
                // The binding lasts for this one call only.
                app.unbindService(this);
            }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        return future;
    }
}
