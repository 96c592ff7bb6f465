/*
 * Expandable list adapter for popover menus. It groups items exactly as ItemsAdapter does, through
 * the shared initGroups, and serves the group and child callbacks from the same parallel lists.
 * Rows and headers use the popover layouts instead. Nameless groups get an empty placeholder and
 * are expanded so their children show without a header. Each child row's image is set directly,
 * and its visibility is left as the layout defines it.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PopOverItemsAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * Parallel to groups: index i of each list describes the same group.
	 */
	private final List<String> groupNames = new ArrayList<>();
	private final List<List<Item>> groups = new ArrayList<>();

	public PopOverItemsAdapter(Context context, List<Item> items) {
		this.context = context;
		// Separators split the items into groups, and only the first group may be unnamed. The
		// last group is always present, so even an empty item list yields one group.
		ItemsAdapter.initGroups(items, groupNames, groups);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public List<Item> getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Item getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * No view is recycled here: a nameless group returns a bare FrameLayout, and a named group
	 * inflates a new popover_item_group header.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		String groupName = groupNames.get(groupPosition);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (groupName.isEmpty()) {
			// The placeholder has no content, so the group is expanded by force; otherwise its
			// children could never be opened.
			v = new FrameLayout(context);
			((ExpandableListView) parent).expandGroup(groupPosition);
		} else {
			v = inflater.inflate(R.layout.popover_item_group, parent, false);
			TextView groupNameTextView = v.findViewById(R.id.center_text);
			groupNameTextView.setText(groupName);
		}

		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Item item = getChild(groupPosition, childPosition);

		// Child rows are recycled, so the label and image are rebound on every call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.popover_item_row, parent, false);
		}

		TextView labelTextView = convertView.findViewById(R.id.item_label);
		labelTextView.setText(item.getLabel());

		// The result is assigned without a null check, and no visibility change is made, unlike
		// ItemsAdapter.
		Bitmap icon = ImageLoader.loadBitmap(context, item.getImageId());
		ImageView iconImageView = convertView.findViewById(R.id.item_image);
		iconImageView.setImageBitmap(icon);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
