/*
 * Lists payment cards behind an extra add-card row at position 0, so adapter positions run one
 * ahead of the card list. Both row kinds share one layout and one holder. Icon visibility and text
 * are reset on every bind, which lets a recycled row change kind safely.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.List;

/**
 * Adapter for choosing a payment card; the first row adds a new card
 */
public class CardsAdapterPmtOpt extends GenericAdapter<PayOnlineCardInfo> {

	private static final int VIEW_TYPE_ADD_CARD = 0;
	private static final int VIEW_TYPE_CARD = 1;
	private LayoutInflater inflater;
	private Context context;

	public CardsAdapterPmtOpt(Context context, List<PayOnlineCardInfo> items) {
		super();
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount() {
		// Two types, VIEW_TYPE_ADD_CARD and VIEW_TYPE_CARD; getItemViewType must keep returning
		// values in 0..1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? VIEW_TYPE_ADD_CARD : VIEW_TYPE_CARD;
	}

	@Override
	public int getCount() {
		// One more than the card count for the add-card row, so an empty card list still yields
		// one row.
		return items.size() + 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			// Inflated without a parent, so layout params declared on the XML root are not
			// applied.
			convertView = inflater.inflate(R.layout.row_list_card, null);
			
			holder.cardIconVIv = (ImageView) convertView.findViewById(R.id.iv_card_icon);
			holder.cardAddIconVIv = (ImageView) convertView.findViewById(R.id.iv_card_icon_white);
			holder.cardNumberVTv = (TextView) convertView.findViewById(R.id.tv_card_number);
			// The white check icon is hidden once at inflation and never shown again here.
			convertView.findViewById(R.id.iv_row_card_check_white).setVisibility(View.GONE);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both icons are set on every bind because a recycled view may come from either row kind.
		holder.cardIconVIv.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		holder.cardAddIconVIv.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		
		switch (getItemViewType(position)) {
		case VIEW_TYPE_ADD_CARD:
			holder.cardNumberVTv.setText(R.string.dialog_po_add_credit_card);
			break;
			
		case VIEW_TYPE_CARD:
			// Subtracting one undoes the add-card offset: adapter position 1 maps to card 0.
			PayOnlineCardInfo payOnlineCardInfo = items.get(position - 1);
			
			String cardlabel = payOnlineCardInfo.getLabel();
					
			// Mask text plus the label's last four characters; labels need at least four
			// characters.
			holder.cardNumberVTv.setText(context.getString(R.string.card_number_mask) + " "
	                + cardlabel.substring(cardlabel.length() - 4));
			
			// Falls back to the add-card drawable when the first two characters do not parse as a
			// number; the failure is only logged.
			int cardImageResource = R.drawable.card_add;
			try {
				int prefix = Integer.parseInt(cardlabel.substring(0, 2));
				cardImageResource = CardUtils.getCardImageResource(prefix);
			} catch (NumberFormatException e) {
				OSTLogger.e("Could not parse card label first 2 numbers, label: " + cardlabel);
			}
			
			holder.cardIconVIv.setImageResource(cardImageResource);
			break;
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView cardIconVIv;
		private ImageView cardAddIconVIv;
		private TextView cardNumberVTv;
	}

}
