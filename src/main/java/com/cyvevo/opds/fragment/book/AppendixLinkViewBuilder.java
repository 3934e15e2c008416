/*
 * Fills a container with one clickable row per cursor row of appendix links, separated by
 * dividers. When there are no rows, both the container and a separate group line are hidden. Each
 * row carries its href and linkType as view tags for the shared click listener. The cursor must
 * have its columns in LINK_APPENDIX_PROJECTION order, because getView reads them by index.
 */
package com.cyvevo.opds.fragment.book;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.opds.R;

public class AppendixLinkViewBuilder {

	
	/**
	 * Order matters: getView reads title at index 0, href at 1 and linkType at 2.
	 */
	public static String[] LINK_APPENDIX_PROJECTION = new String[]{
		"title",
		"href",
		"linkType"
	};
	
	private ViewGroup mRoot;
	private View mGroupLine;
	private OnClickListener mOnClickListener;
	
	public AppendixLinkViewBuilder(ViewGroup container, View groupLline, OnClickListener onClickListener){
		mRoot = container;
		mGroupLine = groupLline;
		// Container and group line are required, while the click listener may be null.
		if (mRoot == null || mGroupLine == null) throw new IllegalArgumentException();
		mOnClickListener = onClickListener;
	}
	
	public void changeCursor(Context context, Cursor cursor){
		
		// Every call rebuilds from scratch, and hiding first means a null, closed or empty cursor
		// leaves both views hidden.
		mRoot.removeAllViews();
		mRoot.setVisibility(View.GONE);
		mGroupLine.setVisibility(View.GONE);
		
		if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) return;
		
		mRoot.setVisibility(View.VISIBLE);
		mGroupLine.setVisibility(View.VISIBLE);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// A divider is added only when another row follows, so three rows give row, divider, row,
		// divider, row. If getView returns null, no divider follows it.
		while (true){
			View v = getView(context, inflater, cursor);
			if (v != null)
				mRoot.addView(v);
			if (!cursor.moveToNext()) break;
			if (v != null){
				v = getDivider(context);
				if (v != null)
					mRoot.addView(v);
			}
		}
	}
	
	protected View getView(Context context, LayoutInflater inflater, Cursor cursor){
		View v = inflater.inflate(android.R.layout.simple_list_item_1, null);
		TextView text1 = (TextView)v.findViewById(android.R.id.text1);
		text1.setText(cursor.getString(0));
		v.setBackgroundResource(R.drawable.list_selector_holo_light);
		v.setOnClickListener(mOnClickListener);
		v.setClickable(true);
		// Tags keyed by resource ids let the click listener read the href as a String and the link
		// type as an Integer.
		v.setTag(R.id.opds_host, cursor.getString(1));
		v.setTag(R.id.opds_line, cursor.getInt(2));
		return v;
	}
	
	protected View getDivider(Context context){
		// The divider spans the full width, and its height comes from a dimension resource.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.opds_divider_height));
		ImageView div = new ImageView(context);
		div.setLayoutParams(lp);
		div.setBackgroundResource(R.drawable.opds_list_divider_light);
		return div;
	}
}
