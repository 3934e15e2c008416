/*
 * Backs an action bar spinner whose closed state shows one shared icon view, while its dropdown
 * lists string titles. The first two dropdown rows get their own background and green text, and
 * the second row also gets a coins icon.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;

import java.util.List;

public class ActionBarOverflowSpinnerAdapter extends GenericAdapter<String> {
	Context context;
	LayoutInflater inflater;
		
	public ActionBarOverflowSpinnerAdapter(Context context, List<String> itemsList) {
		this.context = context;
		items = itemsList;
		inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	}
	
	View icon;
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so a row never carries
		// over the styling set for positions 0 or 1.
		TextView tv = (TextView) inflater.inflate(R.layout.actionbar_overflow_spinner_item, parent, false);
		
		String title = items.get(position);
		
		if (position == 0 || position == 1) {
			tv.setBackgroundResource(R.color.actionbar_overflow_black_items);
			tv.setTextColor(context.getResources().getColor(R.color.green));
		}
		
		if (position == 1)
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coins, 0, 0, 0);
		
		tv.setText(title);		
		return tv;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the same view for every position: it is inflated on the first
        // call and reused afterwards, so no title ever appears there.
        if (icon == null)
            icon = inflater.inflate(R.layout.actionbar_overflow_icon_spinner_handler, parent, false);
		return icon;
	}
}
