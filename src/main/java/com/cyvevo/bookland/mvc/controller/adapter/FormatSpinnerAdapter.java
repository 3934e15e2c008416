/*
 * Backs a spinner over the files of one item. The closed view names the format inside either a
 * choose prompt or a buy prompt. Dropdown rows list each format with a check or download icon, and
 * setItem swaps the item and its file list together.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.util.FileUtils;

/**
 * Adapter for formats spinner, with dropdown selection and check icon
 */
public class FormatSpinnerAdapter extends GenericAdapter<FileModel> {

	private Context context;
	private ItemShort item;
	private LayoutInflater inflater;
	
	public FormatSpinnerAdapter(Context context, ItemShort item) {
		this.context = context;
		this.item = item;
		this.items = item.getFiles();
		
		inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces both fields at once so items always holds the files of the current item.
	 */
	public void setItem(ItemShort item) {
		this.item = item;
		this.items = item.getFiles();
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on each call instead of reusing convertView, which the lint
		// suppression allows.
		TextView tv = (TextView) inflater.inflate(R.layout.spinner_item_simple_padded_left, parent, false);
		String s = items.get(position).getFileFormat().getShortName().toUpperCase();
		int stringId;
		// The choose prompt wins when there is no price, the amount is 0, the item is acquired or
		// its file exists locally. Only a priced, unacquired, not yet downloaded item gets the buy
		// prompt. Either string takes the uppercased format name as its argument.
		if (item.getPrice() == null || item.getPrice().getAmount() == 0 || item.isAquired() || FileUtils.isItemFileExist(item))
			stringId = R.string.choose_format;
		else
			stringId = R.string.by_in_format;
		
		String text = context.getResources().getString(stringId, s);
		
		tv.setText(text);
		return tv;
	}
	
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_spinner_formats, parent, false);
			
			holder.tv = (TextView) convertView.findViewById(R.id.tv_spinner_format_rows_format);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_spinner_format_rows_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		FileModel fileModel = items.get(position);
		holder.tv.setText(fileModel.getFileFormat().getShortName().toUpperCase());
		
		// The icon depends on the item as a whole, not on this row's file, so every row shows the
		// same icon.
		boolean isFormatLoaded = FileUtils.isItemFileExist(item);
		holder.iv.setImageResource(isFormatLoaded ? R.drawable.check_gray : R.drawable.download_icon);	
			
		return convertView;
	}
	
	private class ViewHolder {
		private TextView tv;
		private ImageView iv;
	}
}
