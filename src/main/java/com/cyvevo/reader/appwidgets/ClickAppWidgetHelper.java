package com.cyvevo.reader.appwidgets;

import android.app.Activity;
import android.os.Bundle;

import com.cyvevo.util.Utils;

/**
 * Target of a widget cover tap: opens the book at the intent's file URI in the reader, then goes
 * away, having no screen of its own.
 */
public class ClickAppWidgetHelper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.launchReaderFromIntent(getIntent(), this);
		finish();
	}
}
