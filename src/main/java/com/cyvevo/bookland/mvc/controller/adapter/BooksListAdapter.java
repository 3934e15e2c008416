/*
 * Fills list rows for short book items through LoadableAdapter's create-then-populate cycle. Each
 * row shows the title, the publisher and the first contributor, plus a price line chosen as
 * acquired, then free, then priced. Its network cover placeholder is never shorter than the row's
 * minimum height.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class BooksListAdapter extends LoadableAdapter<ItemShort> {
	private ImageLoader imageLoader;

	public BooksListAdapter(Context context, List<ItemShort> items, ImageLoader imageLoader) {
		// Passes a null listener, so binding rows requests no further pages until
		// setAdapterListener supplies one.
		this(context, items, null, imageLoader);
	}
	
	public BooksListAdapter(Context context, List<ItemShort> items, AdapterListener adapterListener,
			ImageLoader imageLoader) {
		super(context, items, adapterListener);
		this.imageLoader = imageLoader;
	}

	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		ItemViewHolder itemHolder = new ItemViewHolder();
		// The child views are found once per inflated row and kept in a holder stored as the row's
		// tag; populateItemView reads that holder back.
		View convertView = inflater.inflate(R.layout.row_list_book, parent, false);
		itemHolder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
        itemHolder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
        itemHolder.authorVTv = (TextView) convertView.findViewById(R.id.tv_row_book_author);
        itemHolder.publisherVTv = (TextView) convertView.findViewById(R.id.tv_row_book_publisher);
        itemHolder.priceVTv = (TextView) convertView.findViewById(R.id.tv_row_book_price);
        convertView.setTag(itemHolder);
        return convertView;
	}

	@Override
	protected void populateItemView(View convertView, int position) {
		ItemViewHolder itemHolder = (ItemViewHolder) convertView.getTag();
        ItemShort item = items.get(position);
        
        itemHolder.titleVTv.setText(item.getTitle());
        itemHolder.publisherVTv.setText(item.getPublisher());
        itemHolder.priceVTv.setTag(item);

        // An empty contributor list leaves the author blank instead of failing on get(0); only the
        // first contributor is ever shown.
        String authorname = "";
        if (item.getContributorsList().size() != 0)
            authorname = item.getContributorsList().get(0).getName();
        itemHolder.authorVTv.setText(authorname);
        
        // The price text follows the same order each bind: rented or purchased when acquired, free
        // when free, otherwise amount plus currency symbol, or empty when there is no price.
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
		// The resource dimension is already in pixels and is truncated to an int.
		int minH = (int) (context.getResources().getDimension(R.dimen.row_book_min_height));
		
		// Without a picture size the placeholder uses the resource picture width and the minimum
		// height.
		if (item.getListPictureSize() == null) {
			w = (int) (context.getResources().getDimension(R.dimen.row_book_picture_width));
			h = minH;
		} else {
			w = item.getListPictureSize().getWidth();
			h = item.getListPictureSize().getHeight();
		}
		
		// Heights below the row minimum are raised to it; for example, a 120 px picture with a 160
		// px minimum gives a 160 px placeholder. Widths are never adjusted.
		h = (h > minH ? h : minH);
		
		String itemId = item.getId();
		
		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		
		String previousUrl = itemHolder.coverVIv.getImageUrl();
		// The cover reloads only when the URL differs from the one already shown. Here only the
		// default drawable is replaced, and the current image is left to the network view.
		if (StringUtils.isEmpty(previousUrl) || !previousUrl.equals(item.getPictureUrl())) {
			itemHolder.coverVIv.setDefaultImageDrawable(new CustomColorDrawable(w, h, Color.TRANSPARENT));
			itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
		}
	}

	private class ItemViewHolder {
		private NetworkImageView coverVIv;
	    private TextView titleVTv;
	    private TextView authorVTv;
	    private TextView publisherVTv;
	    private TextView priceVTv;
	}
}
