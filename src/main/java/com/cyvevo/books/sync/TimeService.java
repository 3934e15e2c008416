/*
 * Checks on a background IntentService how far the device clock is from network time, and exposes
 * the result through static volatile flags read by package-level getters. start() launches the
 * service but ignores calls within 4 seconds of the last accepted one. onHandleIntent takes a
 * cached delta from shared preferences, or asks GlobalUtils for one and saves it, then sets the
 * flags. reset() clears all flags so a later check starts fresh. getNetworkTime makes one
 * standalone NTP query.
 */
package com.cyvevo.books.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeService extends IntentService
{
	public static final String TAG = "sync";
	public static final String TIME_SERVER = "time.nist.gov";
	/**
	 * 120000; the delta must be below this for networkTimeDeltaOk to become true.
	 */
	static final long TIME_DELTA_2_MIN = 2 * 60 * 1000;

	/**
	 * Time of the last accepted start() call, or 0 when idle; onHandleIntent zeroes it at the end
	 * so the next start() is not debounced.
	 */
	private static volatile long serviceStartTime = 0;
	private static volatile boolean networkTimeWasChecked = false;
	private static volatile boolean networkTimeDeltaOk = false;
	private static volatile boolean networkError = false;

	static void start(Context c) {
		long now = System.currentTimeMillis();
		if (now - serviceStartTime < 4000) {
			Log.i(TAG, "TimeService: time service already started");
		} else {
			serviceStartTime = now;
			Log.i(TAG, "TimeService: starting time service");
			Intent intent = new Intent(c, TimeService.class);
			c.startService(intent);
		}
	}

	static void reset() {
		networkTimeWasChecked = false;
		networkError = false;
		networkTimeDeltaOk = false;
		serviceStartTime = 0;
	}

	static boolean timeWasChecked() {
		return networkTimeWasChecked; 
	}

	static boolean timeDeltaOk() {
		return networkTimeDeltaOk; 
	}

	static boolean timeCheckError() {
		return networkError;
	}

	public TimeService() {
		super(TimeService.class.getCanonicalName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A failed global initialization ends the whole process instead of running the check.
		if (GlobalUtils.getInitializationError() != null) {
			Log.e(TAG, "initialization error, ignoring intent=" + intent);
			System.exit(-1);
		}
		
		Log.i(TAG, "TimeService: handle intent=" + intent);

		networkError = false;
		networkTimeWasChecked = true;
		SharedPreferences prefs = GlobalUtils.getSharedPreference();
		int time_delta;
		// Once a delta is saved under net_time_dif it is reused, and GlobalUtils is not asked
		// again while that preference exists.
		if (prefs.contains("net_time_dif")) {
			time_delta = prefs.getInt("net_time_dif", Integer.MAX_VALUE); 
		} else {
			Integer dt = GlobalUtils.getNetTimeDelta();
			if (dt != null) {
				time_delta = dt;
				prefs.edit().putInt("net_time_dif", time_delta).commit();
			} else {
				// No delta is available: record an error and mark the time as unchecked, which
				// forces networkTimeDeltaOk to false below.
				time_delta = 0;
				networkError = true;
				networkTimeWasChecked = false;
			}
		}

		networkTimeDeltaOk = networkTimeWasChecked && time_delta < TIME_DELTA_2_MIN; 
		serviceStartTime = 0;
	}

	public static TimeInfo getNetworkTime() throws IOException {
		NTPUDPClient timeClient = new NTPUDPClient();
		try {
		timeClient.setDefaultTimeout(3 * 1000);
		InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
		// Blocks for up to the 3-second timeout and throws IOException if no reply arrives; the
		// finally block closes the client either way.
		TimeInfo timeInfo = timeClient.getTime(inetAddress);
		long returnTime   = timeInfo.getReturnTime();   //local device time
		long serverTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
		Log.i(TAG, "TimeService: time from %s: %d; local time: %d; delta: %d", TIME_SERVER,
			serverTime, returnTime, Math.abs(serverTime - returnTime));
		return timeInfo;
		} finally {
			timeClient.close();
		}
	}
}
