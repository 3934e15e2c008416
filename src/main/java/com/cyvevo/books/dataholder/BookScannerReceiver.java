/*
 * Forwards scan broadcasts to ReaderDataService as a started service, passing on the action and
 * data URI. A broadcast with the wrapper action carries the real intent in EXTRA_INTENT, and that
 * inner intent's action and data are used instead. If application initialization recorded an
 * error, the process exits and no service is started.
 */
package com.cyvevo.books.dataholder;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

@TargetApi(9)
public class BookScannerReceiver extends BroadcastReceiver {
	
	public static final String INTENT_WRAPPER = "com.fentaria.reader.intent.action.SCAN_INTENT";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	Intent serv = null;
	    if (INTENT_WRAPPER.equals(action)) {
	    	// the real intent is wrapped inside the extra
	    	serv = (Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT);
	    	action = serv.getAction();
    	} else {
	    	serv = intent;	    		
	    }
	    
        Throwable initializationError = GlobalUtils.getInitializationError();
        if (initializationError != null) {
        	Log.e("CyvevoBookScannerService", "<onReceive> ignoring intent since we have initialization error");
        	System.exit(-1);
        	return;
        }
        
	    // Only the action and data are copied; extras of the received intent are not passed on.
	    Intent startServ = new Intent(action, serv.getData(), context, ReaderDataService.class);
    	context.startService(startServ);
    }
   
}
