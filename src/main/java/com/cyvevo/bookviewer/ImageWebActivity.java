/*
 * Displays one image from the open book in a zoomable view and offers it for sharing.
 * startActivity sends an explicit VIEW intent to this activity, carrying a URI whose path begins
 * with "/book/". onCreate strips that prefix, fetches the bitmap from the current document and, on
 * first creation, inserts it into the media store so sharing has a content URI. That URI is saved
 * across recreation so the image is not inserted twice. The options menu builds its share intent
 * from the URI, or removes the share item when there is none.
 */
package com.cyvevo.bookviewer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.util.Utils;
import com.cyvevo.widget.TouchImageView;

public class ImageWebActivity extends SherlockFragmentActivity
{
	/**
	 * MIME type derived from the image's file extension and used as the share intent type.
	 */
	private String   mImageType;
	/**
	 * Media-store URI of the inserted copy. It is null when no bitmap was found or the insert
	 * returned nothing, and then the share item is hidden.
	 */
	private Uri   mImageUri;

	public static void startActivity(Context ctx, Uri uri, String mime_type)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, mime_type);
		// Setting the component explicitly means only this activity receives the intent, whatever
		// other image viewers exist.
		intent.setComponent(new ComponentName(ctx.getPackageName(), ImageWebActivity.class.getCanonicalName()));
		// Launch failures are only logged, so the caller gets no signal that the viewer did not
		// open.
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri intent_uri = getIntent().getData();
		// Without a data URI there is nothing to show, so the activity closes before building its
		// UI.
		if (intent_uri == null) {
			finish();
			return;
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		setContentView(R.layout.image_web_activity);

		// The path must start with "/book/"; for example, "/book/images/fig1.png" becomes
		// "images/fig1.png", which serves as both the document lookup key and the media-store
		// title.
		String image_path = intent_uri.getPath().substring("/book/".length());
		String fext = Utils.getFileExtension(image_path);
		mImageType = GlobalUtils.getMimeType(fext);
		Bitmap bm = ReaderContext.getDocument().getSubImage(image_path);
		// Restoring the URI before the insert check is what stops a second media-store insert
		// after rotation.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("image_uri");
		}
		// The insert happens only when a bitmap exists and no URI was restored.
		if (bm != null && mImageUri == null) {
			String img_uri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, 
					image_path, "Share zoom from: " + getComponentName().getPackageName());
			if (!TextUtils.isEmpty(img_uri)) {
				mImageUri = Uri.parse(img_uri);
			}
		}
		TouchImageView touch_img = (TouchImageView) findViewById(R.id.touch_imag);
		// Zoom is limited to between half and one and a half times the fitted size.
		touch_img.setMinZoom(0.5f);
		touch_img.setMaxZoom(1.5f);
		touch_img.setImageBitmap(bm);
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("image_uri", mImageUri);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.image_web, menu);
		// Sharing needs the media-store URI, so without one the item is removed rather than left
		// in place.
		if (mImageUri == null) {
			menu.removeItem(R.id.menu_image_share);
		}
		else {
			ShareActionProvider ShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_image_share).getActionProvider();
			Intent ShareIntent = new Intent(Intent.ACTION_SEND);
			ShareIntent.setType(mImageType);
			ShareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
			ShareActionProvider.setShareIntent(ShareIntent);
		}
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		// Both the platform home id and ActionBarSherlock's own home id are checked, so the up
		// button acts as back with either action bar.
		if (android.R.id.home == item_id || R.id.abs__home == item_id) {
			onBackPressed();
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}
}
