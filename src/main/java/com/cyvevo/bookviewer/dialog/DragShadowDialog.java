/*
 * Shows a floating icon, two grid cells wide and high, that follows a drag point given in raw
 * screen coordinates. rawX and rawY hold the icon's centre, and every move turns that centre into
 * a top-left corner for moveToPosition. onViewCreated sets the size and adds the icon, and onStart
 * then places it at the starting point. moveto sets an absolute centre, while translate shifts it
 * by a delta. close also tells the DialogManager to release its reference to this dialog.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvevo.books.Log;

import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

@SuppressLint({"ValidFragment", "ViewConstructor"})
class DragShadowDialog extends AndroidDialog {

	final GUIObject widget_cfg;
	// These hold the centre of the shadow, not its corner.
	private float rawX, rawY;
	private int width, height;
	
	DragShadowDialog(GUIObject cfg, float x, float y, GUIObject wcfg) {
		super(0);
		widget_cfg = wcfg;
		rawX = x;
		rawY = y;
	}

	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		return setContentView(view);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle saved) {
		// width and height must be set here, before onStart, because onStart uses them to turn the
		// centre into the corner position.
		width = getDlgMgr().getCellSize() * 2;
		height = getDlgMgr().getCellSize() * 2;
		ImageView iv = new ImageView(getActivity());
		iv.setBackgroundColor(Color.TRANSPARENT);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// The icon comes from widget_cfg, the widget's configuration, and FIT_XY stretches it to
		// fill the whole square.
		iv.setImageDrawable(Utils.getIcon(view.getContext(), widget_cfg));
		((ViewGroup)getContentView()).addView(iv, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
	}
	
	@Override
	public List<LayoutMode> getPresentationModes() {
		return Utils.ALLOWED_ICON_MODES;
	}
	
	@Override
	public int getDesiredWidth() {
		return getDlgMgr().getCellSize() * 2;
	}
	
	@Override
	public int getDesiredHeight() {
		return getDlgMgr().getCellSize() * 2;
	}

	
	
	@Override
	public void close() {
		super.close();
		((DialogManager)getDlgMgr()).clearDragShadowDialog(this);
	}
	
	@Override
	public void onStart() {
		// Places the shadow before the base start logic runs, so it first shows at the drag point;
		// e.g. centre (300, 400) with a 96-pixel size puts the top-left corner at (252, 352).
		moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
		super.onStart();
	}
		
	@Override
	public boolean isMovable() {
		return true;
	}

	
	void moveto(float x, float y) {
		rawX = x;
		rawY = y;
		Log.i("drad & drop", "d&d move to " + (int)rawX + ":" + (int)rawY + " w:h=" + width + ":" + height);
		moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
	}
	void translate(float x, float y) {
		// Deltas add up in float, so small moves are not lost to rounding before the int cast
		// below.
		rawX += x;
		rawY += y;
		Log.i("drad & drop", "d&d translate to " + (int)rawX + ":" + (int)rawY + " w:h=" + width + ":" + height);
		moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
	}
	// These return the centre, cut down to whole pixels.
	int getX() {return (int)rawX;}
	int getY() {return (int)rawY;}
}
