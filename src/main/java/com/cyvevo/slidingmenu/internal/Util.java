/*
 * Static checks the menu fragment uses to decide whether to hide the bookstore row: a lowercase
 * substring match on the device product name, a language comparison against German, and a boolean
 * resource.
 */
package com.cyvevo.slidingmenu.internal;

import android.content.Context;
import android.os.Build;

import com.jeremyfeinstein.slidingmenu.lib.R;

import java.util.Locale;

public class Util {

	private static final String SURFPAD = "surfpad";

	public static boolean isSurfpadDevice() {
		return Build.PRODUCT.toLowerCase().contains(SURFPAD);
	}
	
	public static boolean isGermanLocalLanguage() {
		return Locale.GERMAN.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage());
	}
	
	public static boolean isSupportBookstoreMenuItem(Context context) {
		return context.getResources().getBoolean(R.bool.support_bookstore_menu_item);
	}
}
