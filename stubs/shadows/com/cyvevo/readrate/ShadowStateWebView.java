package com.cyvevo.readrate;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's part that Robolectric's WebView lacks: restoreState(null) restores nothing and returns
 * null, as the platform's WebView does (ReadRateFragment passes null when it has no saved page).
 */
@Implements(WebView.class)
public class ShadowStateWebView extends ShadowWebView {

	@Implementation
	@Override
	protected WebBackForwardList restoreState(Bundle inState) {
		return inState == null ? null : super.restoreState(inState);
	}
}
