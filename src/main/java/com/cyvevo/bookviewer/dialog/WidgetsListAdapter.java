/*
 * Feeds an expandable list in which each group is a named collection of widget entries. addGroup
 * wraps IWidget objects in EditUIDialog.WidgetInfo, takes WidgetInfo objects as they are and skips
 * anything else. Group ids increase from 1. Row views are reused when given or inflated on demand,
 * and each child's icon is fetched from the dialog manager once and then cached on its WidgetInfo.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;

import java.util.ArrayList;
import java.util.Collection;

import net.lanlelin.ui.theme.model.IWidget;

public class WidgetsListAdapter extends BaseExpandableListAdapter {

    // fields

    private DialogManager dmgr;

    private Context context;

    private ArrayList<Group> groups;

    /**
     * Last id handed out; the pre-increment in addGroup makes the first group's id 1.
     */
    private int group_id_counter;

    // constructor

    public WidgetsListAdapter(DialogManager dmgr, Context context) {
        this.dmgr = dmgr;
        this.context = context;
        groups = new ArrayList<Group>();
    }

    protected void addGroup(String name, Collection<?> widgets) {
        Group gr = new Group(++group_id_counter, name);

        // Elements of any other type are silently dropped.
        for (Object obj : widgets) {
            if (obj instanceof IWidget) {
                gr.widgets.add(new EditUIDialog.WidgetInfo((IWidget) obj));
            } else if (obj instanceof EditUIDialog.WidgetInfo) {
                gr.widgets.add((EditUIDialog.WidgetInfo) obj);
            }
        }
        groups.add(gr);
    }

    // BaseExpandableListAdapter

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).widgets.get(childPosition);
    }

    /**
     * The child id is only the position within its group, so children of different groups share
     * ids.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        EditUIDialog.WidgetInfo wi = (EditUIDialog.WidgetInfo) getChild(groupPosition, childPosition);

        View v = convertView;
        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters from the layout's root are not
            // applied.
            v = infalInflater.inflate(R.layout.cmd_child_layout, null);
        }

        ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
        // Cached on the WidgetInfo so getIcon runs once per entry even when rows are redrawn or
        // recycled.
        if (wi.icon_drawable == null)
            wi.icon_drawable = dmgr.getIcon(wi.wcfg);
        iv.setBackgroundDrawable(wi.icon_drawable);

        TextView tv = (TextView) v.findViewById(R.id.tv_child);
        tv.setText(wi.text);
        // Clears compound drawables so none show beside the text.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        return v;
    }

    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).widgets.size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).group_id;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        Group group = (Group) getGroup(groupPosition);

        View v = convertView;
        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.cmd_group_layout, null);
        }

        TextView tv = (TextView) v.findViewById(R.id.tv_group);
        tv.setText(group.text);

        return v;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A list group: its id from group_id_counter, its title text and its widget entries.
     */
    static class Group {
        final int group_id;

        final String text;

        final ArrayList<EditUIDialog.WidgetInfo> widgets;

        public Group(int group_id, String text) {
            this.group_id = group_id;
            this.text = text;
            widgets = new ArrayList<EditUIDialog.WidgetInfo>();
        }
    }
}
