package com.cyvevo.adobeDrm;

/**
 * What the Adobe DRM library reports back to the Java side.
 */
public interface AdobeDrmMessageCallBack {
	void stateProgressChange(StateProgress state, float progress);

	void errorMessageAdobeDrmCallback(String errorMessage);

	void downloadComplete(String file);
}
