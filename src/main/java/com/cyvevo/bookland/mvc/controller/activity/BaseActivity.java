/*
 * Gives subclass activities shared helpers for showing progress, alert, error and no-internet
 * dialogs, and for starting activities without crashing when no handler exists. Every dialog goes
 * through showDialogSafely, which first removes any fragment with the same tag via
 * getTransactionAndFindRemovePreviousFragment, so a new dialog replaces an earlier one with that
 * tag; dismissProgressDialog reuses the same removal. showErrorDialog turns an exception into one
 * of three messages, and openBookFile builds a view intent for a local file and launches it
 * through startActivitySafelly.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.dialogfragments.AlertDialogFragment;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ProgressDialog;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.slidingmenu.BaseSlidingActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Base activity class. Contains basic functionality.
 */
public class BaseActivity extends BaseSlidingActivity
{
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    private static final String ALERT_DIALOG_TAG = "alert_dialog";

    protected static final int DIALOG_NO_INTERNET_ID = 1000;

    public void showProgressDialog(String title, boolean cancelable)
    {
        ProgressDialog progressDialog = ProgressDialog.newInstance(title);
        progressDialog.setCancelable(cancelable);

        showDialogSafely(progressDialog, PROGRESS_DIALOG_TAG);
    }

    public void showAlertDialog(String title, String message)
    {
        // Integer.MIN_VALUE is the id used when the caller gives none; it reaches
        // AlertDialogFragment.newInstance unchanged.
        showAlertDialog(Integer.MIN_VALUE, title, message);
    }

    public void showAlertDialog(int id, String title, String message)
    {
        AlertDialogFragment alerDialog = AlertDialogFragment.newInstance(id, title, message);
        showDialogSafely(alerDialog, ALERT_DIALOG_TAG);
    }

    public void showErrorDialog(Exception exception)
    {
        showErrorDialog(exception, Integer.MIN_VALUE);
    }

    public void showErrorDialog(Exception exception, int id)
    {
        // IOException and JSONException get the network-error text, except an IOException whose
        // message is exactly "no internet", which gets the settings prompt instead. Any other
        // exception, for example a NullPointerException, gets the unknown-error text plus a
        // newline. The id is forwarded only on the network-error path.
        if (exception instanceof IOException || exception instanceof JSONException)
        {
            if (exception instanceof IOException && "no internet".equals(exception.getMessage()))
                showNoInternetDialog();
            else
                showAlertDialog(id, null, getString(R.string.error_network_error));
        }
        else
        {
            String error = "";
            showAlertDialog(null, getString(R.string.error_uknown) + "\n" + error);
        }
    }

    public void showNoInternetDialog()
    {
        // Confirming opens the system Wi-Fi network picker through ConfirmationListener, and
        // cancelling does nothing.
        ConfirmationDialogFragment.showDialog(this, new ConfirmationListener(), getString(R.string.turn_on_internet),
                getString(R.string.error_no_internet), getString(R.string.settings), getString(R.string.btn_cancel));
    }

    /**
     * Being static, the listener keeps no reference to the activity and works on the activity
     * passed into each callback instead.
     */
    private static class ConfirmationListener implements ConfirmationDialogFragment.ConfirmationDialogListener
    {
        private static final long serialVersionUID = 1811883682800089588L;

        public void onConfirm(FragmentActivity context)
        {
            context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
        }

        public void onCancel(FragmentActivity context)
        {
        }
    }

    public void dismissProgressDialog()
    {
        // If a fragment with the progress tag exists, its removal is committed. The fresh
        // transaction returned here is dropped without being committed.
        getTransactionAndFindRemovePreviousFragment(PROGRESS_DIALOG_TAG);
    }

    /**
     * On ActivityNotFoundException it shows a short toast and logs the error. startActivitySafelly
     * below differs: it uses a long toast, does not log, and returns a boolean.
     */
    public void startActivitySafely(Intent intent)
    {
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
            OSTLogger.e("Unable to start activity ", e);
        }
    }

    /**
     * Shows specified dialog. If there is another dialog with the same tag it
     * is removed first.
     *
     * @param dialog
     *            dialog to show
     * @param tag
     *            fragment tag of the dialog
     */
    protected void showDialogSafely(DialogFragment dialog, String tag)
    {
        // Any removal of the old dialog has already been committed inside the helper, so ft is a
        // fresh transaction that DialogFragment.show fills and commits.
        FragmentTransaction ft = getTransactionAndFindRemovePreviousFragment(tag);
        try
        {
            dialog.show(ft, tag);
        }
        catch (Exception e)
        {
            OSTLogger.e("can't show dialog with tag: " + tag, e);
        }
    }

    /**
     * Returns an uncommitted transaction for the caller. A fragment already holding the tag is
     * removed in a separate transaction that is committed here, so the returned one starts empty.
     */
    private FragmentTransaction getTransactionAndFindRemovePreviousFragment(String fragmentTag)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        try
        {
            Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (prev != null)
            {
                ft.remove(prev);
                ft.commit();
                // A committed transaction can't be reused, so a new one is begun for the caller.
                ft = getSupportFragmentManager().beginTransaction();
            }

        }
        catch (Exception e)
        {
            OSTLogger.e("can't close dialog" + fragmentTag, e);
        }

        return ft;
    }

    public void openBookFile(File file)
    {
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();

        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String fileName = file.getName();
        // Takes the text after the last dot, so "novel.epub" gives "epub". A name with no dot
        // makes lastIndexOf return -1, so the whole name is used: "README" gives "README".
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

        String mimeType = mimeTypes.getMimeTypeFromExtension(extension);

        // fall back to the extension when no mime type is known for it
        if (TextUtils.isEmpty(mimeType))
            mimeType = extension;

        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        // setClassName with a Context uses this app's package, so the intent goes to that one
        // class rather than to any viewer of the type.
        newIntent.setClassName(this, "com.cyvevo.reader.StartActivity");
        startActivitySafelly(newIntent);
    }

    /**
     * Returns true when startActivity returns normally. It returns false after showing a long
     * toast, built with the application context, when no activity matches.
     */
    public boolean startActivitySafelly(Intent intent)
    {
        boolean startResult = true;
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_activity_not_found), Toast.LENGTH_LONG).show();
            startResult = false;
        }
        return startResult;
    }

}
