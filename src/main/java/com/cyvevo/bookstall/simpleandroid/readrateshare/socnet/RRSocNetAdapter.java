/*
 * Backs a list of social network icons that the user checks and unchecks. Checked entries are kept
 * as a set of ids beside the list data, each change re-renders the list, and both can be written
 * to and read back from a Bundle. Ids known to RRSocNetIconType get a bundled icon and a coloured
 * background; any other id gets its remote icon through Universal Image Loader and the row's own
 * background.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvevo.bookstall.R;

import java.util.ArrayList;
import java.util.HashSet;

public class RRSocNetAdapter extends BaseAdapter{
    
    /**
     * Keys carry the class name so they don't collide with other entries in a shared Bundle.
     */
    private static final String KEY_DATA = RRSocNetAdapter.class.getCanonicalName() + ".data";
    private static final String KEY_CHECKED_SET = RRSocNetAdapter.class.getCanonicalName() + ".checked_set";

    /**
     * The stub drawable stands in while loading and for null or empty URLs; images are cached in
     * memory and on disk.
     */
    private static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.sa_ic_list_type_light)
        .showImageForEmptyUri(R.drawable.sa_ic_list_type_light)
        .resetViewBeforeLoading(false)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .decodingOptions(new BitmapFactory.Options())
        .build();
    
    private ArrayList<RRSocNet> mData = new ArrayList<RRSocNet>();
    /**
     * Holds ids rather than positions, so checks follow entries when the data changes.
     */
    private HashSet<String> mCheckedSet = new HashSet<String>();
    
    private LayoutInflater mInflater;
    
    public RRSocNetAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }
    
    public void save(Bundle state) {
        
        if (state != null) {
            state.putSerializable (KEY_DATA, mData);
            // The set goes in as a string list, which restore adds back into the set.
            state.putStringArrayList(KEY_CHECKED_SET, new ArrayList<String>(mCheckedSet));
        }
    }
    
    public void restore(Bundle state) {
        // Both collections are emptied first, so a null state leaves the adapter empty.
        mData.clear();
        mCheckedSet.clear();
        
        if (state != null) {
            mData.addAll((ArrayList<RRSocNet>) state.getSerializable(KEY_DATA));
            mCheckedSet.addAll(state.getStringArrayList(KEY_CHECKED_SET));
        }
    }
    
    public void setData(ArrayList<RRSocNet> data) {
        
        mData.clear();
        
        // Checks are cleared only for null or empty data; with new non-empty data, an id still
        // present keeps its check.
        if ((data == null) || data.isEmpty()) {
            mCheckedSet.clear();
            notifyDataSetChanged();
        } else {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }
    
    public void toogle(String id) {
        
        // remove returns false when the id was absent, and then it is added: toggling "vk" twice
        // leaves it unchecked.
        if (!mCheckedSet.remove(id)) {
            mCheckedSet.add(id);
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * The live set is returned, so changes made by the caller show on the next redraw.
     */
    public HashSet<String> getCheckedSet() {
        return mCheckedSet;
    }
    
    /**
     * False when no entry has this id; otherwise the first match's active flag.
     */
    public boolean canChecked(String id) {
        
        boolean result = false;
        
        for (RRSocNet socNet : mData) {
            if (socNet.id.equals(id)) {
                result = socNet.active;
                
                break;
            }
        }
        
        return result;
    }

    public RRSocNet getSocNet(String id) {
        
        RRSocNet result = null;
        
        for (RRSocNet socNet : mData) {
            
            if (socNet.id.equals(id)) {
                result = socNet;
                
                break;
            }
        }
        
        return result;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when setData changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder vh;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sa_img_list_item, null);
            
            vh = new ViewHolder();
            
            vh.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            vh.background = convertView;
            // The inflated background is kept so a recycled row that last showed a coloured
            // bundled background can be reset for a remote icon.
            vh.defaultBackground = convertView.getBackground();
            
            convertView.setTag(vh);
        } else
            vh = (ViewHolder) convertView.getTag();
        
        RRSocNet socNet = mData.get(position);
        
        boolean checked = mCheckedSet.contains(socNet.id);
        
        RRSocNetIconType type = RRSocNetIconType.typeOf(socNet.id);
        
        if (type != null) {
            if (ImageLoader.getInstance().isInited()) {
                // A recycled ImageView may still have a remote load pending; cancelling it keeps a
                // late image from replacing the bundled icon.
                ImageLoader.getInstance().cancelDisplayTask(vh.icon);
            }
            vh.icon.setImageResource(type.iconRes);
            vh.background.setBackgroundResource(checked ? type.activeBgRes : type.passiveBgRes);
        } else {
            vh.background.setBackgroundDrawable(vh.defaultBackground);
            String s = checked ? socNet.active_url : socNet.inactive_url;
            ImageLoader.getInstance().displayImage(s, vh.icon, DISPLAY_IMAGE_OPTIONS);
        }
        
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        View background;
        android.graphics.drawable.Drawable defaultBackground;
    }
}
