/*
 * Binds a list of items to selectable rows, each showing an image, a label and a check mark.
 * getView recycles row views. A new row is inflated once, and its child views are cached in a
 * ViewHolder stored as the row's tag. Later calls reuse that holder to rebind the row for another
 * position.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.List;

public class SelectionListAdapter extends ArrayAdapter<Item> {

    /**
     * The same list handed to the superclass, read directly by position.
     */
    private final List<Item> items;
    private final LayoutInflater inflater;

    private class ViewHolder {
        ImageView image;
        TextView label;
        ImageView checkMark;
    }

    public SelectionListAdapter(Context context, List<Item> items) {
        super(context, R.layout.selection_filtered_row, items);
        inflater = LayoutInflater.from(getContext());
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        Item item = items.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.selection_filtered_row, null);
            viewHolder.image = convertView.findViewById(R.id.imageView);
            viewHolder.label = convertView.findViewById(R.id.textView);
            viewHolder.checkMark = convertView.findViewById(R.id.checkmark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.image.setImageBitmap(ImageLoader.loadBitmap(getContext(), item.getImageId()));
        viewHolder.label.setText(item.getLabel());
        // Both branches are set because a recycled row keeps the visibility left by its previous
        // item.
        viewHolder.checkMark.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
