/*
 * A list adapter of applications, each shown as one TextView row with a label and a resized icon.
 * Callers fill it in three ways: by the activities that match an intent, optionally limited to one
 * package; by an explicit label for a package, using that package's application icon; or by
 * pickItems, which sorts and filters the matching activities. Each Item records an action, a
 * package, a class and the intent as a URI string. Adding an item is skipped when an equal one is
 * already present, and equality compares only the action and the package, so each package appears
 * at most once per action.
 */
package com.cyvevo.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.util.IconResizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickAppsAdapter extends BaseAdapter {
	/**
	 * Created lazily on the first Item and shared by every Item of this adapter; it depends on
	 * context, which the constructor sets.
	 */
	IconResizer sResizer;

    protected IconResizer getResizer() {
        if (sResizer == null) {
            sResizer = new IconResizer(context);
        }
        return sResizer;
    }
	
	public final class Item {
        final Drawable icon;
        final CharSequence label;
        
        final String action;
        final String packageName;
        final String className;
        final String intent;

        /**
         * The action is always ACTION_INSTALL_PACKAGE, whatever the intent says, so these items
         * are deduplicated only against other explicit-label items for the same package. The
         * intent itself is stored unchanged as a URI.
         */
        Item(Intent intent, String label,String packageName, String className, Drawable icon) {
        	this.label = label;
            this.icon = getResizer().createIconThumbnail(icon);
            this.action = Intent.ACTION_INSTALL_PACKAGE;
            this.packageName = packageName;
            this.className = className;
            Intent outintent = intent;
            this.intent = outintent.toUri(Intent.URI_INTENT_SCHEME);
        }

        /**
         * The label and icon come from the resolved activity. A copy of the intent is pinned to
         * that exact component, so the stored URI launches this activity directly and the caller's
         * intent is left unmodified.
         */
        Item(Intent intent, PackageManager manager, ResolveInfo resolveInfo) {
            this.icon = getResizer().createIconThumbnail(resolveInfo.loadIcon(manager));
            this.action = intent.getAction();
            this.packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            this.className = resolveInfo.activityInfo.name;

            String label = String.valueOf(resolveInfo.loadLabel(manager));
            if (label == null && resolveInfo.activityInfo != null) {
                label = resolveInfo.activityInfo.name;
            }

            this.label = label;
            Intent outintent = new Intent(intent);
            outintent.setComponent(new ComponentName(packageName, className));
            this.intent = outintent.toUri(Intent.URI_INTENT_SCHEME);
        }
        
        @Override
        public boolean equals(Object obj) {
        	if(this == obj)
        		return true;
        	if(!(obj instanceof Item))
        		return false;
        	Item in = (Item)obj;
        	// className and label are ignored, so two activities of one package under the same
        	// action count as one item; hashCode uses the same two fields to stay consistent.
        	return  action.equals(in.action) &&
        					packageName.equals(in.packageName);
        }
        
        @Override
        public int hashCode() {
        	int hash = action.hashCode();
        	hash = 31 * hash + packageName.hashCode();
			return hash;
        	}
    }
	
	/**
	 * A null packageName keeps matching activities from every package. Only the first activity
	 * found per package is added.
	 */
	public void appendItem(Intent intent, String packageName) {
		PackageManager manager = context.getPackageManager();

		List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);

		final int count = apps.size();

		for (int i = 0; i < count; i++) {
			ResolveInfo r = apps.get(i);
			ActivityInfo ai = r.activityInfo;
			// Ignore apps of other packages than the required one
			if (packageName != null && !ai.packageName.equals(packageName))
				continue;
			Item itm = new Item(intent, manager, r);
			if(!mItems.contains(itm))
				mItems.add(itm);
		}
	}
	
	/**
	 * If the package is not installed, the lookup error is printed, icon stays null, and the item
	 * is still added.
	 */
	public void appendItem(Intent intent, String packageName, String label) {
		PackageManager manager = context.getPackageManager();
		Drawable icon = null;
		try {
		ApplicationInfo ai = manager.getApplicationInfo(packageName, 0);
		// An icon resource id of 0 means the application declares no icon, so no drawable is
		// loaded.
		if(ai.icon != 0)
			icon = manager.getDrawable(packageName, ai.icon, ai);
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		Item itm = new Item(intent, label, packageName, "", icon);
		if(!mItems.contains(itm))
			mItems.add(itm);
	}
	
	
	public void pickItems(Intent intent) {
		
		intent.toUri(Intent.URI_INTENT_SCHEME);
		
        PackageManager manager = context.getPackageManager();

        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        // Sorting by display name happens before filtering, so the items this call adds follow one
        // another alphabetically, after any items already in the list.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

        final int count = apps.size();

        for (int i = 0; i < count; i++) {
            ResolveInfo r = apps.get(i);
            ActivityInfo ai = r.activityInfo;
            // An activity is kept if its package contains "translate" (case-sensitive) or its
            // class name contains it in any case. It is also kept if neither name starts with
            // com.google. or com.android. and the lowercased class name lacks "reader". So
            // org.sample.Dict is kept, org.sample.ReaderActivity is dropped, and
            // com.android.x.TranslateActivity is kept through the first test.
            if(
            		(ai.packageName.contains("translate") || ai.name.toLowerCase().indexOf("translate") > -1) || 
            		(!((ai.packageName.startsWith("com.google.") || ai.packageName.startsWith("com.android.") || 
            		ai.name.startsWith("com.google.") || ai.name.startsWith("com.android.") ||
            		ai.name.toLowerCase().indexOf("reader") > -1)  ))
            		) {
            	Item itm = new Item(intent, manager, r);
            	if(!mItems.contains(itm))
            		mItems.add(itm);
            }
        }
    }
	
	
    final LayoutInflater mInflater;
    final Context context;

    
    /**
     * Insertion order defines the row positions used by getCount, getItem and getItemId.
     */
    ArrayList<Item> mItems;

    public PickAppsAdapter(Context c) {
        context = c;
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

       
        mItems = new ArrayList<Item>();
    }

    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View _row;
    	
        //  as we're creating the view from scratch, so we use the inflate method
        if (convertView == null) 
        	_row = mInflater.inflate(R.layout.choose_app_list_item, parent, false);
        else
        	_row = convertView; //  otherwise, there is no need to inflate it since we are REUSING a view and it's already EXIST.
        
        //  get our single item from the data set (by position)
        Item o = getItem(position);
        //  fill the view; the row layout is a TextView
        TextView tv =  (TextView)_row;
        tv.setText(o.label);
        // The icon is drawn to the left of the label at its intrinsic size; a null icon leaves the
        // row with text only.
        tv.setCompoundDrawablesWithIntrinsicBounds(o.icon, null, null, null);
        
        return _row; //  return a row which is view with data on it.
    }
}
