/*
 * Fills grid cells for short book items on top of LoadableAdapter, which decides when a cell is
 * inflated and when the next page is requested. Each cell shows the title and a price line that
 * depends on whether the item is acquired, free or priced. It also shows a network cover whose
 * placeholder is sized from the item's picture size or falls back to a square.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.ItemShort.AcquiringType;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

public class BooksGridAdapter extends LoadableAdapter<ItemShort> {

	/**
	 * Volley loader handed to each cover view on binding.
	 */
	private ImageLoader imageLoader;

	public BooksGridAdapter(Context context, List<ItemShort> items, ImageLoader imageLoader) {
		super(context, items);
		this.imageLoader = imageLoader;
	}
	
	public BooksGridAdapter(Context context, List<ItemShort> items, AdapterListener adapterListener, ImageLoader imageLoader) {
		super(context, items, adapterListener);
		this.imageLoader = imageLoader;
	}
	
	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		// The child views are looked up once per inflated cell and kept in a holder on the view's
		// tag, which populateItemView reads back on every bind.
		View convertView = inflater.inflate(R.layout.row_grid_book, parent, false);
		ItemViewHolder holder = new ItemViewHolder();
		holder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
        holder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
        holder.priceVTv = (TextView) convertView.findViewById(R.id.tv_row_book_price);
        convertView.setTag(holder);
        return convertView;
	}

	@Override
	protected void populateItemView(View convertView, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) convertView.getTag();
        ItemShort item = items.get(position);
        
        itemHolder.titleVTv.setText(item.getTitle());        
        itemHolder.priceVTv.setTag(item);
        
        // Acquired wins over free, so an acquired item shows rented or purchased even if it costs
        // nothing. A priced item shows the amount, a space and the currency symbol. A missing
        // price clears the text so a recycled cell keeps no old price.
        if (item.isAquired()) {
        	itemHolder.priceVTv.setText(AcquiringType.RENT.is(item) ? R.string.rented : R.string.purchased);				
		} else if (item.isFree()) {
			itemHolder.priceVTv.setText(R.string.free);
		} else {
			
			if (item.getPrice() != null) {
				String currencySymbol = CurrencyUtils.getCurrencySymbol(item.getPrice().getCurrency());
				itemHolder.priceVTv.setText(item.getPrice().getAmount() + " " + currencySymbol);
			} else 
				itemHolder.priceVTv.setText("");
		}
                    
		int w, h;
		
		// Without a picture size the placeholder is a square whose side is the grid cover width;
		// for example, a 300 px width gives a 300 by 300 placeholder.
		if (item.getListPictureSize() != null) {
			w = item.getListPictureSize().getWidth();
			h = item.getListPictureSize().getHeight();
		} else {
			w = h = ItemCoverUtils.getGridItemsCoversWidth(context);
		}
		
		// here we need to know width and height of the image first
		
		String itemId = item.getId();
		
		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		// The cover is reloaded only when the cell has no URL yet or a different one. Rebinding
		// the same item while scrolling then neither flashes the placeholder nor restarts the
		// request.
		String previousUrl = itemHolder.coverVIv.getImageUrl();
		if (StringUtils.isEmpty(previousUrl) || !previousUrl.equals(item.getPictureUrl())) {
			// A transparent drawable that reports w and h as its intrinsic size is set as both the
			// default and the current image, so the view reserves the cover's space before the
			// bitmap arrives.
			Drawable defaultImageDrawable = new CustomColorDrawable(w, h, Color.TRANSPARENT);
			itemHolder.coverVIv.setDefaultImageDrawable(defaultImageDrawable);
			itemHolder.coverVIv.setImageDrawable(defaultImageDrawable);
			itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
		}
	}

	@Override
	public boolean hasStableIds() {
		// Declares item ids stable; the ids come from getItemId, which this class does not
		// override.
		return true;
	}
	
	private class ItemViewHolder {
		private NetworkImageView coverVIv;
	    private TextView titleVTv;
	    private TextView priceVTv;
	}
}
