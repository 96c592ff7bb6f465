/*
 * Expandable list adapter that splits a flat item list into titled groups at separator items.
 * initGroups fills the parallel name and item lists once, in the constructor, and the group and
 * child callbacks index into them by position. A group with an empty name is drawn as an empty
 * placeholder and expanded by force, so its items appear without a header. Each child row shows
 * the item's label and makes its image visible when a bitmap loads.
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

public class ItemsAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * Parallel to groups: index i of each list describes the same group.
	 */
	private final List<String> groupNames = new ArrayList<>();
	private final List<List<Item>> groups = new ArrayList<>();

	public ItemsAdapter(Context context, List<Item> items) {
		this.context = context;
		initGroups(items, groupNames, groups);
	}

	/**
	 * Items before the first separator fall into a group named by the empty string; a separator's
	 * label names the items that follow it. PopOverItemsAdapter groups its items the same way.
	 */
	static void initGroups(List<Item> items, List<String> groupNames, List<List<Item>> groups) {

		List<Item> groupItems = new ArrayList<>();
		String groupName = "";

		for (Item item : items) {
			if (Item.Type.SEPARATOR.equals(item.getType())) {
				// A group is closed only when it has items, so a leading separator or two
				// separators in a row leave no empty group. For example, [SEP "A", x, SEP "B", SEP
				// "C", y] gives "A"→[x] and "C"→[y].
				if (groupItems != null && !groupItems.isEmpty()) {
					groupNames.add(groupName);
					groups.add(groupItems);
				}
				groupName = item.getLabel();
				groupItems = new ArrayList<>();
			} else {
				groupItems.add(item);
			}
		}
		// The last group is always added, even when empty: an empty input gives one unnamed group
		// with no children, and a trailing separator gives a named group with none.
		groupNames.add(groupName);
		groups.add(groupItems);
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

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * convertView is not reused; every call builds a new view, because the placeholder and the
	 * header layout differ.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View v;
		String groupName = groupNames.get(groupPosition);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (groupName.isEmpty()) { //if the group name is empty.
			v = new FrameLayout(context); //create a placeholder view to not display anything.
			((ExpandableListView) parent).expandGroup(groupPosition); //force the expand of the list.
		} else {
			v = inflater.inflate(R.layout.item_group, parent, false);
			TextView groupNameTextView = v.findViewById(R.id.center_text);
			groupNameTextView.setText(groupName);
		}

		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		Item item = getChild(groupPosition, childPosition);

		// Child rows are recycled, so the label and image are set on every call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_row, parent, false);
		}

		TextView labelTextView = convertView.findViewById(R.id.item_label);
		labelTextView.setText(item.getLabel());

		Bitmap icon = ImageLoader.loadBitmap(context, item.getImageId());
		ImageView iconImageView = convertView.findViewById(R.id.item_image);
		iconImageView.setImageBitmap(icon);

		// Only a loaded bitmap makes the image view visible; otherwise it keeps the visibility it
		// already has.
		if (icon != null) {
			iconImageView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private boolean hasChildren(Item item) {
		return (item.getItems() != null && item.getItems().getChildren() != null && !item.getItems().getChildren().isEmpty());
	}

}
