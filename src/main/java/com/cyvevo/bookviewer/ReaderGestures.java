package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.DialogManager;
import com.cyvevo.bookviewer.dialog.GestureDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The user's drawn gestures, each bound to a command by the command's name, kept in the file
 * "gestures" of the profile directory.
 */
public final class ReaderGestures {
	private static final String TAG = "ReaderGestures";
	/** A drawn gesture this close to a stored one runs its command at once. */
	private static final double RUN_SCORE = 3.0;
	private static ReaderGestures instance;

	private final GestureLibrary library;

	private ReaderGestures(GestureLibrary library) {
		this.library = library;
	}

	/** The one store of the process, or null when the profile directory is unknown. */
	public static synchronized ReaderGestures getInstance(Context context) {
		if (instance == null) {
			String dir = GlobalUtils.getProfileDir();
			if (dir == null)
				return null;
			GestureLibrary lib = GestureLibraries.fromFile(new File(dir, "gestures"));
			lib.load();
			instance = new ReaderGestures(lib);
		}
		return instance;
	}

	public ArrayList<Gesture> getGestures(Cmd cmd) {
		return library.getGestures(cmd.name());
	}

	public void addGesture(Cmd cmd, Gesture gesture) {
		library.addGesture(cmd.name(), gesture);
		saveGestures();
	}

	public void delGesture(Cmd cmd, Gesture gesture) {
		library.removeGesture(cmd.name(), gesture);
	}

	public void saveGestures() {
		if (!library.save())
			Log.e(TAG, "Gestures not saved");
	}

	/**
	 * Runs the command of a close stored gesture; otherwise offers the likely commands and the
	 * binding of the gesture to a command.
	 */
	public void onGesturePerformed(Gesture gesture, ReaderFrame frame) {
		ArrayList<Prediction> predictions = library.recognize(gesture);
		if (predictions.size() > 0 && predictions.get(0).score >= RUN_SCORE) {
			frame.ract.onAction(predictions.get(0).name);
		} else {
			GestureDialog dlg = (GestureDialog) frame.ract.dmgr.showDialog(DialogManager.GECTURE_ADD_DIALOG_ID);
			if (dlg != null)
				dlg.setGesture(gesture, predictions);
		}
	}
}
