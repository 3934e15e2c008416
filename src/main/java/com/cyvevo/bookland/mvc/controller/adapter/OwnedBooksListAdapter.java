/*
 * Fills the rows of an owned-books list. createItemView inflates a row and caches its child views
 * in a holder stored as the view's tag. populateItemView reads that holder back and fills in the
 * title, publisher, first contributor, rental expiry, cover and an action button. The button's
 * label and enabled state come from the shared books loader model and from whether the item's file
 * exists locally. Its tag carries the row position, so the one click listener shared by all rows
 * can tell them apart.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.util.Utils;

import java.util.List;
import java.util.Locale;

public class OwnedBooksListAdapter extends LoadableAdapter<ItemShort> {
	private Context context;
	private ImageLoader imageLoader;
	private View.OnClickListener onClickListener;
	/**
	 * Obtained once from ModelsFactory and queried for each row to learn whether that item's
	 * download is queued or in progress.
	 */
	private BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();

	public OwnedBooksListAdapter(Context context, List<ItemShort> data, AdapterListener listener, ImageLoader imageLoader, View.OnClickListener onClickListener) {
		super(context, data, listener);
		this.imageLoader = imageLoader;
		this.onClickListener = onClickListener;
		this.items = data;
		this.context = context;
	}

	@Override
	protected View createItemView(LayoutInflater layoutInflater, ViewGroup parent) {
		ItemViewHolder itemHolder;
		View convertView;

		itemHolder = new ItemViewHolder();
		convertView = layoutInflater.inflate(R.layout.row_list_owned_book, parent, false);
		itemHolder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
		itemHolder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
		itemHolder.authorVTv = (TextView) convertView.findViewById(R.id.tv_row_book_author);
		itemHolder.publisherVTv = (TextView) convertView.findViewById(R.id.tv_row_book_publisher);
		itemHolder.expirationVTv = (TextView) convertView.findViewById(R.id.tv_row_book_expiration);
		itemHolder.actionBtn = (Button) convertView.findViewById(R.id.btn_row_book_action);
		// Every row shares one listener; when none is given the button is hidden here, and
		// populateItemView keeps it hidden too.
		itemHolder.actionBtn.setOnClickListener(onClickListener);
		if (null == onClickListener) {
			itemHolder.actionBtn.setVisibility(View.GONE);
		}
		// populateItemView casts this tag back to ItemViewHolder, so it can only fill rows built
		// by this method, and it skips repeating the findViewById lookups.
		convertView.setTag(itemHolder);

		return convertView;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void populateItemView(View convertView, int position) {
		ItemViewHolder itemHolder;
		ItemShort item;
		String uuid;
		String authorname;
		boolean renting;

		itemHolder = (ItemViewHolder)convertView.getTag();
		item = items.get(position);
		itemHolder.titleVTv.setText(item.getTitle());
		itemHolder.publisherVTv.setText(item.getPublisher());
		// Reset to empty so a reused row with no contributors shows no stale author; only the
		// first contributor is shown.
		authorname = "";
		if (0 != item.getContributorsList().size()) {
			authorname = item.getContributorsList().get(0).getName();
		}
		itemHolder.authorVTv.setText(authorname);

		// A row counts as rented if the item is flagged rented or its acquiring type is RENT.
		renting = item.isRented() || ItemShort.AcquiringType.RENT.is(item);
		if (!renting) {
			itemHolder.expirationVTv.setText("");
			// INVISIBLE rather than GONE keeps the expiry line's space, so rented and owned rows
			// keep the same height.
			itemHolder.expirationVTv.setVisibility(View.INVISIBLE);
		} else {
			itemHolder.expirationVTv.setText(Utils.strDaysLeft(context, item.getAccessExpireDate(),
				item.getRentDate(), (null != item.getRenting()) ? item.getRenting().getDuration(): 15));
			itemHolder.expirationVTv.setVisibility(View.VISIBLE);
		}

		// The button appears only when the item has at least one file and a listener exists.
		if ((null != item.getFiles()) && (0 != item.getFiles().size()) && (null != onClickListener)) {
			itemHolder.actionBtn.setVisibility(View.VISIBLE);
			// The position tag is how a click on this shared button can be mapped back to its
			// item.
			itemHolder.actionBtn.setTag(position);
			if (booksLoaderModel.isQueuedOrLoading(item.getId())) {
				// While loading, the button is disabled and labelled with the loading text plus
				// the upper-cased short format name, e.g. short name pdf gives "<loading> PDF";
				// without a file model the format is empty.
				itemHolder.actionBtn.setEnabled(false);
				String format = "";
				FileModel fileModel = booksLoaderModel.getItemFile(item.getId());
				if (null != fileModel) {
					format = fileModel.getFileFormat().getShortName().toUpperCase(Locale.US);
				}
				itemHolder.actionBtn.setText(context.getString(R.string.loading) + " " + format);
			} else {
				itemHolder.actionBtn.setEnabled(true);
				// Otherwise the label is open when the item's file is already on disk, else
				// download.
				if (FileUtils.isItemFileExist(item)) {
					itemHolder.actionBtn.setText(R.string.open);
				} else {
					itemHolder.actionBtn.setText(R.string.download);
				}
			}
		} else {
			itemHolder.actionBtn.setVisibility(View.GONE);
		}

		uuid = item.getId();
		// Both placeholder backgrounds are derived from the item id, so a given book gets the same
		// ones each time it is bound.
		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(uuid));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(uuid));
		itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
	}

	private class ItemViewHolder {
		private NetworkImageView coverVIv;
		private TextView titleVTv;
		private TextView authorVTv;
		private TextView publisherVTv;
		private TextView expirationVTv;
		private Button actionBtn;
	}
}
