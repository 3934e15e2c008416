package com.cyvevo.adobeDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands for the Adobe RMSDK natives of AdobeDrmJni: a licence service that always refuses. No
 * user is ever activated; activation, deactivation and fulfilment fail through errorMessage with
 * an error code that AdobeDrmError turns into a string resource.
 */
@Implements(AdobeDrmJni.class)
public class ShadowAdobeDrmJni {
	@RealObject
	private AdobeDrmJni mReal;

	@Implementation
	protected boolean activate0(String userName, String password, String vendorId) {
		mReal.errorMessage("E_AUTH_FAILED activation of " + userName + " refused by the licence service");
		return false;
	}

	@Implementation
	protected boolean deactivate0() {
		mReal.errorMessage("E_ADEPT_NOT_ACTIVATED no activated user");
		return false;
	}

	@Implementation
	protected boolean fulfilmentAdobeDRM0(String fapsUrl) {
		mReal.errorMessage("E_ADEPT_USER_NOT_ACTIVATED " + fapsUrl);
		return false;
	}

	@Implementation
	protected void fulfilmentAbort0() {
	}

	@Implementation
	protected String getUserName0() {
		return null;
	}
}
