/*
 * Stands for MapBuilder of the Google Analytics SDK v3 for Android, which no registry serves:
 * builds the parameter map of one hit (event or timing) for EasyTracker.send.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mParams = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		if (value != null) {
			mParams.put(key, String.valueOf(value));
		}
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", intervalInMilliseconds)
				.set("&utv", name).set("&utl", label);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
