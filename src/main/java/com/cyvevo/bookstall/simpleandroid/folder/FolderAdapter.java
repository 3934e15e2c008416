/*
 * Lists only the subdirectories of the current directory. Each row shows a directory's name and,
 * under it, its absolute path.
 */
package com.cyvevo.bookstall.simpleandroid.folder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

import java.io.File;
import java.io.FileFilter;

public class FolderAdapter extends BaseFilesAdapter {

    /**
     * Plain files are hidden, so the list holds only directories.
     */
    private static final FileFilter FOLDER_FILTER = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    public FolderAdapter(Context context, File currentDir) {
        super(context, currentDir, FOLDER_FILTER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated and set up only when there is no view to recycle. Recycled rows keep
        // that setup through the ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.sa_dlg_folder_item, null);
            viewHolder = new ViewHolder();
            viewHolder.dirName = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.dirPath = (TextView) convertView.findViewById(android.R.id.text2);
            viewHolder.dirPath.setVisibility(View.VISIBLE);
            viewHolder.dirPath.setSingleLine();
            // Ellipsizing at the start keeps the end of a long path visible, for example
            // "…/Books/Novels".
            viewHolder.dirPath.setEllipsize(TextUtils.TruncateAt.START);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every call, because a recycled row may still show another directory.
        viewHolder.dirName.setText(mFiles[position].getName());
        viewHolder.dirPath.setText(mFiles[position].getAbsolutePath());
        return convertView;
    }

    private static class ViewHolder {
        TextView dirName;
        TextView dirPath;
    }
}
