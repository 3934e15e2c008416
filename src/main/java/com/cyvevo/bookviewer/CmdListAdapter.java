package com.cyvevo.bookviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The visible commands grouped by their command group, for picking one; the selected command is
 * shown checked.
 */
public class CmdListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final Cmd selected;
	private final ArrayList<Integer> groups = new ArrayList<Integer>();
	private final ArrayList<ArrayList<Cmd>> children = new ArrayList<ArrayList<Cmd>>();

	public CmdListAdapter(Context context, Cmd selected) {
		this.context = context;
		this.selected = selected;
		for (Cmd c : Cmd.VALUES) {
			if (c.hidden)
				continue;
			int g = groups.indexOf(c.group_res_id);
			if (g < 0) {
				groups.add(c.group_res_id);
				children.add(new ArrayList<Cmd>());
				g = groups.size() - 1;
			}
			children.get(g).add(c);
		}
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Cmd cmd = (Cmd) getChild(groupPosition, childPosition);
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.cmd_child_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_child);
		tv.setText(cmd.cmd_res_id);
		v.setActivated(cmd == selected);
		v.findViewById(R.id.iv_icon).setVisibility(cmd == selected ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition);
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.cmd_group_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_group);
		tv.setText(groups.get(groupPosition));
		return v;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
