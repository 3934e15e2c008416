package com.cyvevo.readrate;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Lists the social networks a quote can go to, with icons sized for the display.
 */
public class RRSocialNetworksRequest extends RRRequest {

	public enum RRIconTheme {
		COLOR
	}

	public RRSocialNetworksRequest(Display display, RRIconTheme theme) {
		super("/api/social_networks", false);
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		putParam("icon_size", String.valueOf((int) (48 * dm.density)));
		putParam("icon_theme", theme.name().toLowerCase());
	}
}
