/*
 * Single-choice list adapter: each row shows an item's image, its label and a radio button. The
 * button is checked only at the position given to the constructor. A click on a row reports that
 * row's position to the listener, but the adapter does not change its own selection, because
 * selectedPosition is final; showing another choice needs a new adapter. Observer registration is
 * ignored, so the list is never told about data changes.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.List;

public class RadioButtonAdapter implements ListAdapter {

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	private final Context context;
	private final List<Item> items;
	private final LayoutInflater inflater;

	/**
	 * Fixed for the adapter's lifetime; the row at this position is the only one drawn as checked.
	 */
	private final int selectedPosition;
	/**
	 * May stay null, in which case row clicks do nothing.
	 */
	private OnItemSelectedListener listener;

	public RadioButtonAdapter(Context context, List<Item> items, int selectedPosition) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.selectedPosition = selectedPosition;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		this.listener = listener;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	/**
	 * The id comes from the item, so hasStableIds being true relies on item ids being unique and
	 * fixed.
	 */
	@Override
	public long getItemId(int i) {
		return items.get(i).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		Item item = items.get(position);
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.radio_button_row, null);

			// Workaround for one item, calculates by itself the size of an item width otherwise.
			if (items.size() == 1) {
				float desiredHeightDp = 64;
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Converts 64 dp to pixels for the screen's density, truncating: at density 2.0
				// this gives 128 px.
				int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredHeightDp, dm);
				view.setMinimumHeight(pixels);
			}

			viewHolder.image = view.findViewById(R.id.imageView);
			viewHolder.label = view.findViewById(R.id.textView);
			viewHolder.radioButton = view.findViewById(R.id.radio_button);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.image.setImageBitmap(ImageLoader.loadBitmap(context, item.getImageId()));
		viewHolder.label.setText(item.getLabel());
		viewHolder.radioButton.setChecked(selectedPosition == position);

		// The listener is reattached on every bind so that a recycled row reports its current
		// position, not the one it had before. The field is read at click time, so a listener set
		// later still receives clicks.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.onItemSelected(position);
				}
			}
		});

		return view;
	}

	/**
	 * There is one row layout, so any recycled view fits any position.
	 */
	@Override
	public int getItemViewType(int i) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	private class ViewHolder {
		ImageView image;
		TextView label;
		RadioButton radioButton;
	}
}
