/*
 * Shows each category's name in a one-view row, reusing recycled rows through a holder kept on the
 * view's tag.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;

import java.util.List;

public class CategoriesAdapter extends GenericAdapter<Category> {
	
	private LayoutInflater inflater;
	
	public CategoriesAdapter(Context context, List<Category> items) {
		this.inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category cat = items.get(position);
		
		ViewHolderBooks holder;
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.row_category, parent, false);
			
			holder = new ViewHolderBooks();
			
			// The inflated root is the TextView itself, so the holder just points back at the row.
			holder.titleVTv = (TextView) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderBooks) convertView.getTag();
		}
		
		holder.titleVTv.setText(cat.getName());
		return convertView;
	}
	
	private class ViewHolderBooks {
		public TextView titleVTv;
	}
}
