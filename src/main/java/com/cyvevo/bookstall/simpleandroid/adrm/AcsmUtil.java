/*
 * Starts Adobe DRM ACSM handling from a data Uri and opens a finished book in the reader. A
 * network check comes first. After that, a stored DRM user name decides between the settings
 * screen and the fulfilment screen. Both screens are started by class name in this app's package,
 * with the Uri as the intent data.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;

public class AcsmUtil {

    public static void startAdobeDrmAcsm(final Activity context, Uri data) {
        if (!Utils.isInternetConnected(context)) {
            Toast.makeText(context, R.string.adrm_no_active_network_message, Toast.LENGTH_LONG).show();
            return;
        }

        // Every callback here is empty; the instance is created only so the stored user name can
        // be read.
        AdobeDrmJni adobeDrm = new AdobeDrmJni(new AdobeDrmMessageCallBack() {
			
			@Override
			public void stateProgressChange(StateProgress step, float percent) {				
			}
			
			@Override
			public void errorMessageAdobeDrmCallback(String errorMsg) {				
			}
			
			@Override
			public void downloadComplete(String file) {				
			}
		}); 
        
        // An empty or null user name sends the user to settings instead of starting fulfilment.
        if (TextUtils.isEmpty(adobeDrm.getUserName())) {
            startAdobeDrmSettingsActivity(context, data);
        } else {
            startAdobeDrmAcsmActivity(context, data);
        }
    }

    private static void startAdobeDrmSettingsActivity(Activity context, Uri data) {
        startActivity(context, data, "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity");
    }

    static void startAdobeDrmAcsmActivity(Activity context, Uri data) {
        startActivity(context, data, "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmAcsmActivity");
    }

    private static void startActivity(Activity context, Uri data, String className) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), className);
        // FLAG_ACTIVITY_NEW_TASK starts the target in a new task rather than stacking it on the
        // caller's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(data);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // do nothing
        }
    }

	static void openBook(Activity context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String fileExtension = Utils.getFileExtension(file.getAbsolutePath());
        // The MIME type comes from the file extension, so a book file needs its extension for the
        // reader to get the right type.
        String type = GlobalUtils.getMimeType(fileExtension);
		intent.setDataAndType(Uri.fromFile(file), type);
        // ComponentName(Context, String) uses the caller's package, so the reader class must live
        // in this app.
        intent.setComponent(new ComponentName(context, "com.cyvevo.bookviewer.ReaderActivity"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
