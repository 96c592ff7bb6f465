/*
 * List adapter for pages that always keeps a projects entry at the top. Both the constructor and
 * clear insert Page.projectsPage at index 0. getView gives row 0 the folder drawable, while other
 * rows load the page's own image. Rows reuse a ViewHolder stored in the view's tag.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.List;

public class PagesArrayAdapter extends ArrayAdapter<Page> {

	private final LayoutInflater inflater;

	public PagesArrayAdapter(Context context, List<Page> pages) {
		super(context, R.layout.page_row, pages);
		// Inserted ahead of the supplied pages, so the caller's page at index i is shown at row i
		// + 1.
		insert(Page.projectsPage(getContext()), 0);
		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Page page = getItem(position);

		View v = convertView;
		ViewHolder viewHolder;

		if (v == null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.page_row, parent, false);
			viewHolder.textView = v.findViewById(R.id.page_title);
			viewHolder.imageView = v.findViewById(R.id.page_image);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		viewHolder.textView.setText(page.getTitle());

		Bitmap pageIcon = getPageIcon(position, page);
		viewHolder.imageView.setImageBitmap(pageIcon);

		return v;
	}

	/**
	 * Picks the icon by position rather than by page, so it depends on the projects entry staying
	 * at index 0.
	 */
	private Bitmap getPageIcon(int position, Page page) {
		if (position == 0) {
			return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.folder);
		} else {
			return ImageLoader.loadBitmap(getContext(), page.getImageId());
		}
	}

	@Override
	public void clear() {
		super.clear();
		insert(Page.projectsPage(getContext()), 0);
	}

	private class ViewHolder {
		TextView textView;
		ImageView imageView;
	}
}
