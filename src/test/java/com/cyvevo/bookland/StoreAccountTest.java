/*
 * An end-to-end Robolectric test of the store account flow against the StoreTests server: sign-up,
 * logout, the authenticator's register and back navigation, a refused wrong password and a
 * successful sign-in. Along the way it checks that the user's DRM keys are enabled only while
 * logged in, and that the password goes in the request body. AppStart.idle follows each click
 * before views are checked, and waitFor polls outcomes that depend on the server's reply.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.auth.StoreAuthenticatorActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.pbdrm.PbDrmManager;
import com.fentaria.reader.AppStart;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreAccountTest {

    private static final String EMAIL = "reader@books.test";

    /**
     * Runs after each test whether it passed or failed, so the server is always stopped.
     */
    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void newAccountSignsUpLogsOutAndSignsInAgainWhileAWrongPasswordIsRefused() throws Exception {
        Application app = StoreTests.start();
        final AccountModel account = ModelsFactory.getAccountModel();
        // The returned password is kept for the later sign-in.
        String password = StoreTests.signUp(app, EMAIL);
        assertTrue(account.isLogged());
        assertEquals(EMAIL, account.getEmail());
        assertNotNull(password);
        // The store's DRM keys were saved for the user, enabled.
        String userId = StoreAccount.getUserId(account.getAccountManager(), account.getAccount());
        assertTrue(PbDrmManager.getInstance().isEnabled(userId));

        // Log out from the account menu of the store's action bar, and confirm.
        StoreTests.logOut(app);
        assertFalse(PbDrmManager.getInstance().isEnabled(userId));

        // Sign in again: the account is offered, with Register, which opens sign-up; Back returns.
        final StoreAuthenticatorActivity auth = StoreTests.openAuthenticator(app);
        auth.findViewById(R.id.btn_register_now).performClick();
        AppStart.idle();
        assertNotNull(auth.findViewById(R.id.dialog_create_account_email_edittext));
        auth.onBackPressed();
        AppStart.idle();
        // The sign-up field being gone shows that Back returned to the sign-in view.
        assertNull(auth.findViewById(R.id.dialog_create_account_email_edittext));

        // A wrong password is refused with its message.
        ListView accounts = (ListView) auth.findViewById(android.R.id.list);
        // The first row is the account just created; clicking it fills the username checked next.
        shadowOf(accounts).performItemClick(0);
        AppStart.idle();
        assertEquals(EMAIL, ((EditText) auth.findViewById(R.id.dialog_login_username)).getText().toString());
        ((EditText) auth.findViewById(R.id.dialog_login_password)).setText("wrong-password");
        auth.findViewById(R.id.btn_sign_in).performClick();
        // The refusal shows only as a toast, so its text is polled.
        StoreTests.waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() { return "Wrong password".equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertFalse(account.isLogged());

        ((EditText) auth.findViewById(R.id.dialog_login_password)).setText(password);
        auth.findViewById(R.id.btn_sign_in).performClick();
        // A successful sign-in finishes the authenticator activity.
        StoreTests.waitFor("sign-in", new Callable<Boolean>() {
            public Boolean call() { return auth.isFinishing(); }
        });
        assertTrue(account.isLogged());
        assertEquals(EMAIL, account.getEmail());
        assertTrue(PbDrmManager.getInstance().isEnabled(userId));
        // The password reached the store in the request's body, not in its URL.
        String[] signIn = StoreTests.server.lastRequest("/auth");
        assertFalse(signIn[0], signIn[0].contains("password"));
        assertTrue(signIn[1], signIn[1].contains("password=" + java.net.URLEncoder.encode(password, "UTF-8")));
    }
}
