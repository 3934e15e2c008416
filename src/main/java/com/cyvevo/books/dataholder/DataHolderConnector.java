/*
 * Holds an optional binding to the data-holder service in ReaderDataService and exposes its string
 * store and event reporting as calls that fail softly. bind only requests the connection; the
 * interface becomes usable when onServiceConnected runs later on the main thread. Until then, and
 * after a disconnect or unbind, every call does nothing. Remote failures are logged, not thrown.
 */
package com.cyvevo.books.dataholder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

public class DataHolderConnector {
	final private static String TAG = "DataHolderConnector";
	
	public static final String BACKUP_KEY = "scan.filePath";
	private IDataHolderService mIDataHolderService;
    /**
     * Set by the connection callbacks; every remote call requires it together with a non-null
     * interface.
     */
    private boolean mBoundDataHolderService = false;
    private boolean mBindRequested = false;
    
    
    public void bind() {
    	try {
			Application app = GlobalUtils.getApplication();
			Intent mDataHolderIntent = new Intent("com.fentaria.reader.books.dataholder.action.BIND_DATA_HOLDER", null, app, ReaderDataService.class);
			app.bindService(mDataHolderIntent, mDataHolderServiceConnection, Context.BIND_AUTO_CREATE);
			mBindRequested = true;
		} catch (Exception e) {
			Log.e(TAG, e, "Error while binding service");
		}
    }
    
    public void unbind() {
    	try {
			Application app = GlobalUtils.getApplication();
			// Unbinds whenever a bind was requested, whether or not the service has connected yet.
			if (mBindRequested){ 
				// State is cleared before unbindService, so no call reaches the service once
				// unbind starts; unbinding does not trigger onServiceDisconnected.
				mBindRequested = false;
				mBoundDataHolderService = false;
				mIDataHolderService = null;
				app.unbindService(mDataHolderServiceConnection);
			}
		} catch (Exception e) {
			Log.e(TAG, e, "Error while binding service");
		}
    }

    private ServiceConnection mDataHolderServiceConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIDataHolderService = IDataHolderService.Stub.asInterface(service);
			mBoundDataHolderService = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIDataHolderService = null;
			mBoundDataHolderService = false;
		}
	};
	
	public boolean putString(String key, String value) {
		// True only when the call reached the service without a RemoteException; false can also
		// mean the connection has not arrived yet.
		boolean res = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.putString(key, value);
				res = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "putStringDataHolder - RemoteException");
			}
		}
		return res;
	}
	public String getString(String key) {
		// Null means not connected, a remote failure, or a null value returned by the service.
		String res = null;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				res = mIDataHolderService.getString(key);
			} catch (RemoteException e) {
				Log.e(TAG, e, "getStringDataHolder - RemoteException");
			}
		}
		return res;
	}
	public boolean removeString(String key) {
		boolean res = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.removeString(key);
				res = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "removeStringDataHolder - RemoteException");
			}
		}
		return res;
	}
	
	public boolean sendGoogleAnaliticsEvent(String category, String action, String label, Long value) {
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				// A null value selects the event call without a value; otherwise the long is
				// unboxed and sent with it.
				if (value != null) {
					mIDataHolderService.sendGoogleAnaliticsEvVal(category, action, label, value.longValue());
				} else {
					mIDataHolderService.sendGoogleAnaliticsEvent(category, action, label);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e, "sendGoogleAnaliticsEvent - RemoteException");
			}
		}
		return false;
	}

	/**
	 * Sends one timing measurement in milliseconds when connected; nothing is queued while
	 * disconnected.
	 */
	public boolean sendGoogleAnaliticsTiming(String category, String name, String label, long intervalInMilliseconds) {
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.sendGoogleAnaliticsTiming(category, name, label, intervalInMilliseconds);
			} catch (RemoteException e) {
				Log.e(TAG, e, "sendGoogleAnaliticsTiming - RemoteException");
			}
		}
		return false;
	}	
}
