/*
 * Shows each saved card as a single text row. The row holds a masked number, an icon on the left
 * chosen from the label's first two characters, and a delete icon on the right.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.List;

/**
 * Adapter for the list of saved cards, each row with a delete icon
 */
public class CardsAdapterMyCards extends GenericAdapter<PayOnlineCardInfo> {
	
	private LayoutInflater inflater;
	private Context context;

	public CardsAdapterMyCards(Context context, List<PayOnlineCardInfo> items) {
		super();
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The layout root is itself the TextView, so recycled rows are cast directly without a
		// holder.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_list_card_delete, parent, false);
		
		TextView cardnumberVTv = (TextView) convertView;
		
		PayOnlineCardInfo payOnlineCardInfo = items.get(position);
		
		String cardlabel = payOnlineCardInfo.getLabel();
		
		// The text is the mask string, a space, then the label's last four characters. Labels must
		// have at least four characters for substring to succeed.
		cardnumberVTv.setText(context.getString(R.string.card_number_mask) + " "
                + cardlabel.substring(cardlabel.length() - 4));
		
		// The add-card drawable remains the icon when the first two characters do not parse as a
		// number; that failure is only logged.
		int cardImageResource = R.drawable.card_add;
		try {
			int prefix = Integer.parseInt(cardlabel.substring(0, 2));
			cardImageResource = CardUtils.getCardImageResource(prefix);
		} catch (NumberFormatException e) {
			OSTLogger.e("Could not parse card label first 2 numbers, label: " + cardlabel);
		}
		
		cardnumberVTv.setCompoundDrawablesWithIntrinsicBounds(cardImageResource, 0, R.drawable.garbage_can, 0);
		return convertView;
	}

}
