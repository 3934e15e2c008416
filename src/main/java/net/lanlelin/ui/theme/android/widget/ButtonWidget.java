/*
 * Shows the widget as a square icon button whose side is the dialog manager's icon size. Clicks go
 * to the inherited onClick, which fires the configured action. Its only layout mode is ICON.
 */
package net.lanlelin.ui.theme.android.widget;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.LayoutMode;

public class ButtonWidget extends ActionWidget {
		
		@Override
		public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
			IDialogManager dmgr = this.getDlgMgr();

			// Minimum, maximum and layout size are all pinned to isz, so the button stays isz by
			// isz whatever the icon's size.
			int isz = dmgr.getIconSize();
			IconButton btn = new IconButton(inflater.getContext());
			btn.setMinimumWidth(isz);
			btn.setMinimumHeight(isz);
			btn.setMaxWidth(isz);
			btn.setMaxHeight(isz);
			btn.setLayoutParams(new ViewGroup.LayoutParams(isz, isz));
			
			Utils.setBackground(btn, this, this.getConfig());
			Utils.setDescription(btn, this.getConfig());
			
			btn.setOnClickListener(this);
			Drawable icon = Utils.getIcon(inflater.getContext(), this.getConfig());
			// A centred bitmap switches the button to CENTER scaling. If the button is already
			// CENTER but the bitmap is not, the bitmap is mutated first so that centring it does
			// not change shared drawable state.
			if (icon instanceof BitmapDrawable) {
				BitmapDrawable dr = (BitmapDrawable) icon;
				if (dr.getGravity() == Gravity.CENTER) {
					btn.setScaleType(ImageView.ScaleType.CENTER);
				}
				else if (btn.getScaleType() == ImageView.ScaleType.CENTER) {
					dr = (BitmapDrawable) dr.mutate();
					dr.setGravity(Gravity.CENTER);
				}
			}
			btn.setImageDrawable(icon);
			return btn;
		}

		
		
		private static final List<LayoutMode> LOUT_MODES = 
	        Collections.unmodifiableList(Arrays.asList(LayoutMode.ICON));
			

		@Override
		public List<LayoutMode> getLayoutModes() {
			return LOUT_MODES;
		}

		
		
		/**
		 * Replaces the icon with a drawable made from a style attribute and the "icon-flags"
		 * config; it needs the view to exist already.
		 */
		protected void setImageByStyleAttr(String attrName)  {
			IconButton btn = (IconButton) this.getContentView();
			btn.setImageDrawable(Utils.makeDrawable(btn.getContext(), attrName, this.getConfig().getStringArray("icon-flags")));
		}
		
		
}
