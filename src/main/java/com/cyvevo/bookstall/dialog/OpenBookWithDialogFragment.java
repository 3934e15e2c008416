/*
 * Lists the apps that can open a book file and launches the one the user picks. onCreateDialog
 * runs two PackageManager queries, one with the file URI and one with the URI plus MIME type. It
 * merges the results without duplicates and builds a parallel list of explicit ACTION_VIEW
 * intents, one per app at the same index. A row click takes the intent at that position and adds
 * the BookT from the arguments. The host then opens it, through LibraryActivity's UI handler or
 * through the host as an IBookDataRequester. containsActivity is also used by the corrupted-book
 * dialog.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookWithDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

	private File file;
	/**
	 * Parallel to apps: index i in both refers to the same activity, which lets an adapter
	 * position select its intent.
	 */
	private List<Intent> appIntents;
	private List<ResolveInfo> apps;
	
	public static OpenBookWithDialogFragment newInstance(String filePath, BookT book) {
		OpenBookWithDialogFragment dlg = new OpenBookWithDialogFragment();
		Bundle args = new Bundle();
		args.putString("filePath", filePath);
		args.putParcelable("book", book);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		file = new File(getArguments().getString("filePath"));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(file);
        intent.setData(data);
        PackageManager pm = getActivity().getPackageManager();
        // Matches apps that filter on the file URI alone.
        List<ResolveInfo> apps1 = pm.queryIntentActivities(intent, 0);
        String mimeType = GlobalUtils.getMimeType(Utils
                .getFileExtension(file.getName()));
        // the same file with its MIME type: apps that filter on scheme and type
        intent.setDataAndType(data, mimeType);
        List<ResolveInfo> apps2 = pm.queryIntentActivities(intent,
                0);
        // Both lists are rebuilt on each onCreateDialog, keeping them the same length and order.
        this.apps = new ArrayList<ResolveInfo>();
        appIntents = new ArrayList<Intent>();
        if (apps1 != null) {
        	for (ResolveInfo ri : apps1) {
        		apps.add(ri);
        		// Each app gets its own explicit intent naming its component, so no system chooser
        		// appears.
        		intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(
                        ri.activityInfo.packageName, ri.activityInfo.name));
        		// Apps from the first query get only the data they were matched with.
        		intent.setData(data);
        		appIntents.add(intent);
        	}
        }
        if (apps2 != null) {
            // skip apps already found by the data query
            for (ResolveInfo ri : apps2) {
                // With two duplicates, one in each query, the app appears once, with its
                // first-query intent.
                if (!containsActivity(apps, ri)) {
                	apps.add(ri);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(new ComponentName(
                            ri.activityInfo.packageName, ri.activityInfo.name));
                    // Apps from the second query are launched with data and type, as they were
                    // matched.
                    intent.setDataAndType(data, mimeType);
                    appIntents.add(intent);
                }
            }
        }
        
        Dialog dlg;
		// With no apps found, the base class's dialog is used, so there is no list to pick from.
		if (apps.size() == 0)
			dlg = super.onCreateDialog(savedInstanceState);
		else {
			final AppAdapter adapter = new AppAdapter(getSherlockActivity(), apps);
			
	
			View customDlgView = getActivity().getLayoutInflater().inflate(
					R.layout.sa_dlg_open_with, null);
			((ImageView) customDlgView.findViewById(android.R.id.icon))
					.setImageResource(android.R.drawable.ic_menu_info_details);
			((TextView) customDlgView.findViewById(android.R.id.title))
					.setText(R.string.open_with);
			ListView lv = (ListView) customDlgView.findViewById(android.R.id.list); 
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			dlg = new Dialog(getSherlockActivity(),
					R.style.Cyvevo_Theme_Dialog);
			dlg.setContentView(customDlgView);
		}

		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Valid only because the adapter shows apps, whose order matches appIntents.
		Intent intent = appIntents.get(position);
		intent.putExtra("book", (Parcelable) getArguments().getParcelable("book"));
		final Activity host = getSherlockActivity();
		(host instanceof LibraryActivity ? ((LibraryActivity) host).getUiHandler() : (IBookDataRequester) host).openBook(intent);
		dismiss();
	}

	/** Whether the list holds the same activity as ri (ResolveInfo has no equals). */
	static boolean containsActivity(List<ResolveInfo> list, ResolveInfo ri) {
		// Linear scan, so merging m second-query results into n entries costs about n×m
		// comparisons.
		for (ResolveInfo r : list) {
			if (r.activityInfo.packageName.equals(ri.activityInfo.packageName)
					&& r.activityInfo.name.equals(ri.activityInfo.name))
				return true;
		}
		return false;
	}

	/**
	 * Shows the same apps list the fragment builds, one row per entry with icon and label.
	 */
	private static class AppAdapter extends BaseAdapter {
		List<ResolveInfo> apps;
		LayoutInflater inflater;
		PackageManager pm;
		AppAdapter(Context context, List<ResolveInfo> apps){
			this.pm = context.getPackageManager();
			
			this.inflater  = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.apps = apps;
		}
		
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position serves as the id, since the entries have no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reused rows keep their holder in the tag, so findViewById runs only for newly
			// inflated rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sa_dlg_open_with_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Icon and label are loaded from the PackageManager on each bind.
			holder.icon.setImageDrawable(apps.get(position).loadIcon(pm));
			holder.text.setText(apps.get(position).loadLabel(pm));
			return convertView;
		}
		
	}
	
	private static class ViewHolder {
		ImageView icon;
		TextView text;
		
	}
}
