/*
 * Wraps the native DRM methods for account activation, deactivation, fulfilment, aborting a
 * fulfilment and reading the user name. Each public wrapper catches UnsatisfiedLinkError, so if
 * the native library is not linked it returns false or null instead of crashing. The three
 * forwarding methods at the end pass error, progress and download-complete events to the callback
 * supplied at construction.
 */
package com.cyvevo.adobeDrm;

import android.net.Uri;
import android.text.TextUtils;

public class AdobeDrmJni {

	/**
	 * Set only in the constructor, which rejects null, so the forwarding methods can call it
	 * without a null check.
	 */
	private AdobeDrmMessageCallBack mAdobeDrmCallBack = null;

	private native boolean activate0(String userName, String password, String vendorId);

	private native boolean deactivate0();

	private native boolean fulfilmentAdobeDRM0(String fapsUrl);

	private native void fulfilmentAbort0();
	
	private native String getUserName0();

	public AdobeDrmJni(AdobeDrmMessageCallBack adobeDrmCallBack) {
		if (adobeDrmCallBack == null) {
			throw new NullPointerException("AdobeDrmCallBack must be not null");
		}
		mAdobeDrmCallBack = adobeDrmCallBack;
	}

	public boolean activate(String userName, String password, String vendorId) {
		// Stays false when the native method cannot be linked.
		boolean b = false;
		try {
			b = activate0(userName, password, vendorId);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return b;
	}

	public boolean deactivate() {
		boolean b = false;
		try {
			b = deactivate0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public String getUserName() {
		// Stays null when the native method cannot be linked.
		String b = null;
		try {
			b = getUserName0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return b;
	}

	public boolean fulfilmentAdobeDRM(Uri fapsUri) {
		boolean b = false;
		// A null URI, or one without a scheme, returns false without calling native code.
		if (fapsUri != null && !TextUtils.isEmpty(fapsUri.getScheme())) {
			try {
				if ("file".equalsIgnoreCase(fapsUri.getScheme())) {
					String path = fapsUri.getPath();
					b = fulfilmentAdobeDRM0(path);
				} else {
					b = fulfilmentAdobeDRM0(fapsUri.toString());
				}
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	public void fulfilmentAbort() {
		try {
			fulfilmentAbort0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void errorMessage(String errMessage) {
		mAdobeDrmCallBack.errorMessageAdobeDrmCallback(errMessage);
	}

	@SuppressWarnings("unused")
	public void stateProgressChange(int state, float progress) {
		// The raw integer state is converted to a StateProgress value before it reaches the
		// callback.
		mAdobeDrmCallBack.stateProgressChange(StateProgress.fromInteger(state), progress);
	}

	@SuppressWarnings("unused")
	public void downloadComplete(String path) {
		mAdobeDrmCallBack.downloadComplete(path);
	}

}
