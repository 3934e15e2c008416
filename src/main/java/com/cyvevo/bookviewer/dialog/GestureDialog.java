/*
 * Shows the top recognised commands for a drawn gesture as buttons, along with an add button and a
 * cancel button. setGesture has to be called before each start, because onStart reads the stored
 * gesture and predictions, wires every button and then clears both fields. Every button uses a
 * GestureListener, and each one first closes all dialogs through the activity's dialog manager.
 * After that it either runs a named action, or passes the name to runCommandAssigner and, for a
 * non-null Cmd, saves the gesture under that command and runs it.
 */
package com.cyvevo.bookviewer.dialog;

import android.gesture.Gesture;
import android.gesture.Prediction;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderGestures;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

public class GestureDialog extends AndroidDialog {
	/**
	 * The mode comes from the fields: a name alone runs that action, a gesture starts command
	 * assignment, and both null only closes the dialogs (this is the cancel case).
	 */
	static class GestureListener implements View.OnClickListener {
		final ReaderActivity ract;
		final String name;
		final Gesture gesture;

		GestureListener(ReaderActivity ract, String name, Gesture gesture) {
			this.ract = ract;
			this.name = name;
			this.gesture = gesture;
		}

		@Override
		public void onClick(View v) {
			if (ract != null) {
				ract.dmgr.closeAllActionEnd();
				if (name != null && gesture == null) {
					ract.onAction(name.intern());
				}
				else if (gesture != null) {
					// The name can be null here, when the top prediction scored below 2.0; the
					// assigner receives it unchanged.
					ReaderActivity.runCommandAssigner(ract, name, new ReaderActivity.OnCommandAssign() {
						public void onAssign(Cmd cmd) {
							if (cmd != null) {
								ReaderGestures.getInstance(ract).addGesture(cmd, gesture);
								ract.onAction(cmd);
							}
						}
					});
				}
			}
		}
	};

	private Gesture gesture;
	private ArrayList<Prediction> predictions;

	public GestureDialog() {
		super(R.layout.maybe_prediction);
	}

	public int getGravity() {
		return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			ReaderActivity ract = (ReaderActivity) getActivity();
			// Only the first two list entries are used. A null list from a missing setGesture
			// throws at this point, and the catch below only prints it.
			Prediction pfst = predictions.size() > 0 ? predictions.get(0) : null;
			Prediction pnxt = predictions.size() > 1 ? predictions.get(1) : null;
			TextView bn_fst = (TextView) getContentView().findViewById(R.id.cmd_pred_fst);
			// A prediction gets a button only when its score is at least 1.0; a score of 0.8 hides
			// and unwires the button.
			if (pfst != null && pfst.score >= 1.0) {
				bn_fst.setVisibility(View.VISIBLE);
				bn_fst.setText(pfst.name);
				bn_fst.setOnClickListener(new GestureListener(ract, pfst.name, null));
			} else {
				bn_fst.setVisibility(View.GONE);
				bn_fst.setOnClickListener(null);
			}
			TextView bn_nxt = (TextView) getContentView().findViewById(R.id.cmd_pred_nxt);
			if (pnxt != null && pnxt.score >= 1.0) {
				bn_nxt.setVisibility(View.VISIBLE);
				bn_nxt.setText(pnxt.name);
				bn_nxt.setOnClickListener(new GestureListener(ract, pnxt.name, null));
			} else {
				bn_nxt.setVisibility(View.GONE);
				bn_nxt.setOnClickListener(null);
			}
			View bn_add = getContentView().findViewById(R.id.cmd_gesture_add);
			// The add button preselects the top name only at a score of 2.0 or more. A score of
			// 1.5 still shows that name's button, but add passes null.
			bn_add.setOnClickListener(new GestureListener(ract, pfst != null && pfst.score >= 2.0 ? pfst.name : null, gesture));
			getContentView().findViewById(R.id.cmd_cancel).setOnClickListener(new GestureListener(ract, null, null));
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The listeners already hold their own references, so clearing these fields does not
		// affect them.
		gesture = null;
		predictions = null;
	}

	@Override
	public void onStop() {
		gesture = null;
		predictions = null;
		super.onStop();
	}

	public void setGesture(Gesture gesture, ArrayList<Prediction> predictions) {
		this.gesture = gesture;
		this.predictions = predictions;
	}
}
