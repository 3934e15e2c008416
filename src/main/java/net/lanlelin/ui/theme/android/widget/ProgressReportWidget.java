/*
 * Shows progress text as a short centered toast when the config's "toast" flag is true. The toast
 * is built on the first report from the dialog manager's activity and reused afterwards. Each call
 * replaces its message and shows it again.
 */
package net.lanlelin.ui.theme.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.books.R;

public class ProgressReportWidget extends AndroidWidget {
	private Toast   toast;
	private boolean do_report;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		do_report = getConfig().getBoolean("toast", false);
	}

	protected boolean isReportEnabled() {
		return do_report;
	}

	protected void reportProgress(CharSequence text) {
		if(isReportEnabled()) {
			if(null == toast) {

				Activity ract = getDlgMgr().getActivity();
				// With no activity the report is dropped and the toast stays unbuilt, so a later
				// call tries again.
				if(null == ract) return;
				toast = new Toast(ract);
				toast.setView(ract.getLayoutInflater().inflate(R.layout.progress_report_toast, null, false));
				toast.setDuration(Toast.LENGTH_SHORT);
				// Shifted up six cells from center; a 40-pixel cell gives a y offset of -240.
				toast.setGravity(Gravity.CENTER, 0, -6 * getDlgMgr().getCellSize());
			}
			// Plain Strings are parsed as HTML; other char sequences are shown as given.
			CharSequence sequence = text instanceof String ? Html.fromHtml((String)text) : text;
			((TextView)toast.getView().findViewById(android.R.id.message)).setText(sequence);
			toast.show();
		}
	}

}
