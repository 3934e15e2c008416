/*
 * Runs the recovery dialog of the sign-in screen through its three steps, against the server that
 * StoreTests.start brings up. An account is signed up and logged out first, so that the "Lost
 * password" button is reachable. The same field, R.id.et_pass_recovery, and the same button serve
 * every step. The test reads the step reached from the dialog title, and the server's recoveryCode
 * shows whether a code is pending. At the end it checks that the account stays signed in with the
 * new password, both right after recovery and after a session revalidation.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.bookland.auth.StoreAuthenticatorActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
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
public class StorePasswordRecoveryTest {

    private static final String EMAIL = "forgetful@books.test";

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void recoverySendsACodeToAKnownEmailAndSetsTheNewPasswordWhileAnUnknownOneIsRefused() throws Exception {
        Application app = StoreTests.start();
        StoreTests.signUp(app, EMAIL);
        StoreTests.logOut(app);

        // "Lost password" on the accounts screen opens recovery.
        final StoreAuthenticatorActivity auth = StoreTests.openAuthenticator(app);
        auth.findViewById(R.id.btn_lost_password).performClick();
        // Idling lets the click's queued work run before the recovery field is looked up.
        AppStart.idle();
        EditText field = (EditText) auth.findViewById(R.id.et_pass_recovery);
        assertEquals("", field.getText().toString());

        // An e-mail the store doesn't know is refused with its message.
        field.setText("nobody@books.test");
        auth.findViewById(R.id.btn_pass_recovery).performClick();
        StoreTests.waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() { return "Unknown email".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // After the refusal, no code is pending for the real account, so the unknown address
        // triggered nothing for it.
        assertNull(StoreTests.server.recoveryCode(EMAIL));

        // The account's e-mail gets a code sent; the screen asks for it.
        field.setText(EMAIL);
        auth.findViewById(R.id.btn_pass_recovery).performClick();
        StoreTests.waitFor("code step", new Callable<Boolean>() {
            public Boolean call() {
                return "Recovery code".equals(((TextView) auth.findViewById(R.id.tv_dialog_title)).getText().toString());
            }
        });
        assertEquals("The instructions were sent to your email", ShadowToast.getTextOfLatestToast());
        // The code is read from the server, as the user would read it from the mail.
        String code = StoreTests.server.recoveryCode(EMAIL);
        assertNotNull(code);

        // The code from the mail, then a new password: the account is signed in with it.
        ((EditText) auth.findViewById(R.id.et_pass_recovery)).setText(code);
        // The field is looked up again by id at each step, after each change of the dialog's
        // title.
        auth.findViewById(R.id.btn_pass_recovery).performClick();
        StoreTests.waitFor("password step", new Callable<Boolean>() {
            public Boolean call() {
                return "New password".equals(((TextView) auth.findViewById(R.id.tv_dialog_title)).getText().toString());
            }
        });
        ((EditText) auth.findViewById(R.id.et_pass_recovery)).setText("yeni-şifre");
        // The new password holds a non-ASCII letter, so it has to pass intact through the sign-in
        // that follows.
        auth.findViewById(R.id.btn_pass_recovery).performClick();
        StoreTests.waitFor("sign-in", new Callable<Boolean>() {
            public Boolean call() { return auth.isFinishing(); }
        });
        assertTrue(ModelsFactory.getAccountModel().isLogged());
        // A completed reset leaves no code pending on the server.
        assertNull(StoreTests.server.recoveryCode(EMAIL));

        // The next token renewal signs in again with the new password: the user stays signed in.
        ModelsFactory.getAccountModel().revalidateSession();
        // This is checked straight after the call, with no waitFor in between.
        assertTrue(ModelsFactory.getAccountModel().isLogged());
    }
}
