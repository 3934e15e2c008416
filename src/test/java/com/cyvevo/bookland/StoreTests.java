package com.cyvevo.bookland;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.auth.StoreAuthenticatorActivity;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.server.StoreServer;
import com.fentaria.reader.AppStart;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Android's part and the server for the store tests: the store's process with the store server on
 * loopback (its host set in the store's settings), sign-in from the store's action bar, and waiting
 * for the app's background work.
 */
final class StoreTests {

    static StoreServer server;

    private StoreTests() {}

    static Application start() throws Exception {
        server = new StoreServer(new File("stubs/data/store")).start();
        // The store's setting that points it at this machine, in the store's settings file.
        File prefs = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists(AppStart.PACKAGE + "-dataDir").toFile(),
                "shared_prefs/bookland_store_prefferences.xml");
        prefs.getParentFile().mkdirs();
        java.nio.file.Files.write(prefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"CommunicationManager.host\">" + server.host() + "</string>\n</map>\n").getBytes("UTF-8"));
        // The device's id, which every Android device has.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5b1d7c3e9a0f2468");
        Application app = AppStart.start(AppStart.processOf(StartPageActivity.class));
        // The device's networks carry the type names Android gives them.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        return app;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            AppStart.idle();
            if (condition.call()) return;
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** The sign-in icon of the store's action bar, signed out, and the screen that it opens. */
    static StoreAuthenticatorActivity openAuthenticator(Application app) throws Exception {
        final StartPageActivity store = AppStart.open(new Intent(app, StartPageActivity.class));
        View icon = store.findViewById(R.id.menu_login_icon);
        assertTrue(icon.isShown());
        icon.performClick();
        waitFor("sign-in screen", new Callable<Boolean>() {
            public Boolean call() { return shadowOf(store).peekNextStartedActivity() != null; }
        });
        return AppStart.open(shadowOf(store).getNextStartedActivity());
    }

    /** Logs out from the account menu of the store's action bar, and confirms. */
    static void logOut(Application app) throws Exception {
        StartPageActivity store = AppStart.open(new Intent(app, StartPageActivity.class));
        accountMenu(store, "Log out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("log out", new Callable<Boolean>() {
            public Boolean call() { return !ModelsFactory.getAccountModel().isLogged(); }
        });
    }

    /** Signs up through the authenticator screen; returns the password the store gave. */
    static String signUp(Application app, String email) throws Exception {
        final StoreAuthenticatorActivity auth = openAuthenticator(app);
        auth.findViewById(R.id.btn_register_now).performClick();
        AppStart.idle();
        ((EditText) auth.findViewById(R.id.dialog_create_account_email_edittext)).setText(email);
        auth.findViewById(R.id.dialog_create_account_submit).performClick();
        waitFor("sign-up", new Callable<Boolean>() {
            public Boolean call() { return auth.isFinishing(); }
        });
        return AccountManager.get(app).getPassword(StoreAccount.getAccount(email));
    }

    /** The view of the dialog fragment shown under the tag. */
    static View dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
    }

    static Intent bookDetails(Application app, String id, String title) {
        return new Intent(app, BookDetailsActivity.class).putExtra("com.fentaria.reader.bookland.item_id", id)
                .putExtra("com.fentaria.reader.bookland.item_title", title);
    }

    /** Titles or names of the rows a list shows. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof ItemShort) rows.add(((ItemShort) o).getTitle());
            if (o instanceof Category) rows.add(((Category) o).getName());
        }
        return rows;
    }

    /** Picks the entry of the account menu in the store's action bar. */
    static void accountMenu(Activity activity, String entry) {
        IcsSpinner menu = find(activity.getWindow().getDecorView(), IcsSpinner.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i))) {
                menu.setSelection(i);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the account menu");
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The views with the id under a view, in layout order. */
    static <T extends View> List<T> all(View root, int id) {
        List<T> found = new ArrayList<T>();
        collect(root, id, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View v, int id, List<T> found) {
        if (v.getId() == id) found.add((T) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    private static final List<Intent> started = new ArrayList<Intent>();

    /** An intent the app passed to startService for the class with the action, or null; it is taken off the queue. */
    static Intent startedService(Application app, Class<?> cls, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent);
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())
                    && action.equals(i.getAction())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }
}
