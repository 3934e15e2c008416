/*
 * Base list adapter over the entries of one directory, filtered by a FileFilter. Subclasses supply
 * the row views. The constructor only records the directory and filter, so getCount is zero until
 * setCurrentDir or update reads the directory.
 */
package com.cyvevo.bookstall.simpleandroid.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;

public abstract class BaseFilesAdapter extends BaseAdapter {

    public final static int TYPE_DIR = 0;
    public final static int TYPE_FILE = 1;

    /**
     * Number of view types, one for directories and one for files, as getViewTypeCount requires.
     */
    public final static int TYPE_MAX = TYPE_FILE + 1;

    /**
     * Used when a null filter is given, so every entry is listed.
     */
    private static final FileFilter EMPTY_FILE_FILTER = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return true;
        }
    };

    protected LayoutInflater mLayoutInflater;
    protected File mCurrentDir;
    protected File[] mFiles;
    protected FileFilter mFileFilter;

    public BaseFilesAdapter(Context context, File currentDir, FileFilter fileFilter) {
        mLayoutInflater = LayoutInflater.from(context);
        mCurrentDir = currentDir;
        setFileFilter(fileFilter);
    }

    public void setCurrentDir(File currentDir) {
        mCurrentDir = currentDir;
        // Reads the directory again on each call. listFiles returns null when the path is not a
        // readable directory, and the adapter then shows zero items.
        mFiles = currentDir != null ? currentDir.listFiles(mFileFilter) : null;
        notifyDataSetChanged();
    }

    public File getCurrentDir() {
        return mCurrentDir;
    }

    public boolean hasParrentDir() {
        return getParrentDir() != null;
    }

    /**
     * Path-based: "/sdcard/Books" gives "/sdcard", and "/" or no current directory gives null.
     */
    public File getParrentDir() {
        return mCurrentDir != null ? mCurrentDir.getParentFile() : null;
    }

    public void update() {
        setCurrentDir(mCurrentDir);
    }

    /**
     * Does not reload the list. Call update afterwards for the new filter to take effect.
     */
    public void setFileFilter(FileFilter fileFilter) {
        mFileFilter = fileFilter == null ? EMPTY_FILE_FILTER : fileFilter;
    }

    @Override
    public int getCount() {
        return mFiles != null ? mFiles.length : 0;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks the file system on each call, so an entry deleted since listing reports
        // TYPE_FILE.
        return mFiles[position].isDirectory() ? TYPE_DIR : TYPE_FILE;
    }

    @Override
    public Object getItem(int position) {
        return mFiles[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when the list is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
