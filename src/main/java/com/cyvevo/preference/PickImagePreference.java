/*
 * A dialog preference for choosing a background texture image by its file name. Setup takes a
 * ReaderProperty, reads the default from the property's JSON description, and reads the current
 * value through the JniWrapper. The dialog shows, as lazily decoded thumbnails, those fixed
 * candidate names that exist in the external resources directory or else in the built-in one.
 * Tapping a thumbnail commits that name, and "None" commits an empty string. "Custom" cancels the
 * dialog and starts an image picker with request code 2, which ReaderPrefFragment forwards to
 * OptionsActivity. onDialogClosed persists the value on a positive result.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PickImagePreference extends DialogPreference implements
		ReaderPreference {
	private static final String TAG = "PBRD PROPS";

	ReaderProperty rprop;
	private String pValue = "";
	private String dfltValue = "";
	private String summary_format;

	@Override
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	public PickImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ReaderProperty p = ReaderContext.getJniWrapper().getProperty(getKey());
		init(p);
	}

	public PickImagePreference(Context context, ReaderProperty p) {
		super(context, null);
		init(p);
	}

	private void init(ReaderProperty p) {
		this.rprop = p;
		// This is the same early return used by the other reader preferences: the key, title and
		// summary stay unset, and getContext() must be an OptionsActivity.
		if (p == null || (p.isAdvanced() && !((OptionsActivity) getContext()).isAdvancedEnabled()))
			return;

		setKey(p.name());
		setTitle(GlobalUtils.getTranslation(p.name()));
		readProperty();

		// A translated format receives the current value and then the default; without one, the
		// raw value is shown.
		String summary_key = getKey() + "!summary";
		summary_format = GlobalUtils.getTranslationRaw(summary_key);
		if (summary_format != null)
			setSummary(String.format(Locale.getDefault(), summary_format, pValue, dfltValue));
		else
			setSummary(pValue);
	}

	/**
	 * describeProperty returns JSON text whose "dflt" field gives the default. An empty
	 * description leaves dfltValue at "", and malformed JSON is logged with the default left
	 * unchanged. The current value is then loaded by updateValue.
	 */
	private void readProperty() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		final String key = getKey();
		JSONObject descr = null;
		try {
			String dstr = jdev.describeProperty(key);
			if (dstr != null && dstr.length() > 0)
				descr = new JSONObject(dstr);
			if (descr != null)
				dfltValue = descr.optString("dflt", "");
		} catch (JSONException e) {
			Log.e(TAG, e, "Error taking description for prop " + key);
		}
		updateValue();
	}

	private void updateInfoView() {
		if (summary_format != null)
			setSummary(String.format(Locale.getDefault(), summary_format, pValue, dfltValue));
		else
			setSummary(pValue);
	}

	/**
	 * The bitmap is decoded on first display and cached for as long as this adapter, and so this
	 * dialog, exists.
	 */
	static class TextureInfo {
		File file;
		String name;
		Bitmap bitmap;

		TextureInfo(File f, String n) {
			file = f;
			name = n;
		}
	}
	
	/**
	 * Only names whose files exist are listed, and they keep this order.
	 */
	private static final String[] NAMES = new String[] {
		"paper.png", "paper.jpg", "paper1.jpg", "paper2.jpg", "paper3.jpg", 
				"paper4.jpg", "paper5.jpg", "paper6.jpg"				
	};

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// It stays -1, meaning no item is checked, when the current value is not among the files
		// found.
		int index = -1;
		final ArrayAdapter<TextureInfo> adapter = new ArrayAdapter<TextureInfo>(getContext(), 0) {
			@Override
			public View getView(int index, View v, ViewGroup p) {
				if (v == null) {
					// Unit 5 is TypedValue.COMPLEX_UNIT_MM, so each cell is a square 30
					// millimetres wide at the screen's density.
					int hght = (int) TypedValue.applyDimension(5, 30, getContext().getResources().getDisplayMetrics());
					FrameLayout fl = new FrameLayout(getContext());
					ImageView iw = new ImageView(getContext());
					iw.setScaleType(ImageView.ScaleType.FIT_XY);
					fl.addView(iw, new FrameLayout.LayoutParams(hght, hght));
					v = fl;
				}
				TextureInfo ti = getItem(index);
				if (ti.bitmap == null) {
					int maxsize = (int) TypedValue.applyDimension(5, 30, getContext().getResources().getDisplayMetrics());
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inScaled = false;
					// The first decode reads only the image size. The loop then picks the smallest
					// power-of-two divisor that brings both sides within maxsize. With maxsize 300
					// and a 1200x800 image, 1200 and 600 still exceed 300, but 1200/4 = 300 does
					// not, so inSampleSize becomes 4.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ti.file.getAbsolutePath(), opt);
					int ssiz = 0;
					while (opt.outHeight / (1 << ssiz) > maxsize || opt.outWidth / (1 << ssiz) > maxsize)
						ssiz++;
					opt.inJustDecodeBounds = false;
					opt.inSampleSize = 1 << ssiz;
					ti.bitmap = BitmapFactory.decodeFile(ti.file.getAbsolutePath(), opt);
				}
				((ImageView) ((FrameLayout) v).getChildAt(0)).setImageBitmap(ti.bitmap);
				return v;
			}
		};
		// A copy in the external resources directory takes precedence over the built-in one, and a
		// name missing from both is skipped before the index check.
		for(String s : NAMES) {
			File f = new File(GlobalUtils.getExternalResourcesDir(), s);
			if(f.exists()) {
				adapter.add(new TextureInfo(f, s));
			} else {
				File f1 = new File(GlobalUtils.getResourcesDir(), s);
				if(f1.exists()) {
					adapter.add(new TextureInfo(f1, s));
				} else {
					continue;	
				}
			}
			// index is the name's position among the files actually added, not its position in
			// NAMES.
			if(s.equals(pValue))
				index = adapter.getCount()-1;
		}
		
		builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which >= 0 && which < adapter.getCount()) {
					TextureInfo ti = adapter.getItem(which);
					pValue = ti.name;
					PickImagePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				} else {
					PickImagePreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
				dialog.dismiss();
			}
		});
		// The positive button is relabelled "None" and commits an empty string, which
		// onDialogClosed persists.
		builder.setPositiveButton("None", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pValue = "";
				PickImagePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// The dialog closes as cancelled, so nothing is persisted, and then an image picker opens.
		// On API 11 and later, with a fragment registered, the request goes through the fragment
		// so that the result reaches ReaderPrefFragment.onActivityResult.
		builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PickImagePreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				dialog.dismiss();
				
				final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");

				OptionsActivity opt_act = (OptionsActivity)getContext();
				
				
				if(Build.VERSION.SDK_INT >= 11 && opt_act.getReaderPrefFragment() != null)
				{
					opt_act.getReaderPrefFragment().startActivityForResult(intent, 2);
				}
				else
				opt_act.startActivityForResult(intent, 2);
				
			}
		});
		// Cancel has no listener, so closing the dialog this way reports a negative result.
		builder.setNegativeButton("Cancel", null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// A null value and an empty value are both persisted as an empty string.
			if (pValue != null && pValue.length() > 0) {
				persistString(pValue);
			} else {
				persistString("");
			}
			updateInfoView();
		}
	}

	@Override
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		final String key = getKey();
		String value = jdev.getPropertyValue(key);
		if (value == null || value.length() == 0) {
			pValue = dfltValue;
		} else {
			pValue = value;
		}
		updateInfoView();
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			pValue = getPersistedString(dfltValue);
		} else {
			pValue = dfltValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		if (rprop != null) {
			((OptionsActivity) getContext()).updateEnabled(rprop.name());
		}
	}
}
