/*
 * Shows the children of a server page that carry a given filter string and toggles their selection
 * when tapped. The page is looked up by id from TalismanServer both when the list is built and on
 * each click. A tap flips the matching child's selected state, sends its new value to the server
 * and posts a SelectionItemSelectedEvent.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zalvalor.talisman.adapter.SelectionListAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.SelectionItemSelectedEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Page;

import java.util.ArrayList;
import java.util.List;

public class SelectionListFragment extends ListFragment {

    private static final String SELECTION_KEY = "selection";
    private static final String PAGE_KEY = "page";
    private SelectionListAdapter adapter;
    private int pageId;
    private String filter;

    public static Fragment newInstance(final String selection, final int page) {
        SelectionListFragment f = new SelectionListFragment();
        Bundle args = new Bundle();
        args.putString(SELECTION_KEY, selection);
        args.putInt(PAGE_KEY, page);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values must come from newInstance; getArguments() returns null for a fragment
        // created any other way.
        filter = getArguments().getString(SELECTION_KEY);
        pageId = getArguments().getInt(PAGE_KEY);
        List<Item> filteredItemsList = createFilteredItemList(filter);
        adapter = new SelectionListAdapter(getActivity().getApplicationContext(), filteredItemsList);
        setListAdapter(adapter);
    }

    /**
     * Keeps, in page order, only the children whose filters list contains this filter; with no
     * match the list is empty and the ListFragment shows its empty state.
     */
    private List<Item> createFilteredItemList(String filter) {
        Page page = TalismanServer.INSTANCE.getPage(pageId);
        List<Item> filteredList = new ArrayList<Item>();
        List<Item> itemList = page.getItems().getChildren();
        for (Item item : itemList) {
            if (item.getFilters().contains(filter)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // The adapter row is used only for its id; the change is applied to the page's own child
        // that has the same id.
        Item item = (Item) getListAdapter().getItem(position);
        Page page = TalismanServer.INSTANCE.getPage(pageId);
        List<Item> children = page.getItems().getChildren();
        // Every child with a matching id is toggled and reported, so duplicate ids each send a
        // value and post an event.
        for (Item child : children) {
            if (child.getId() == item.getId()) {
                child.setSelected(!child.isSelected());
                TalismanServer.INSTANCE.sendNewSettingValue(child.getId(), child.getSelectedValue());
                // The event always carries 0, not the tapped item's id.
                TalismanBusProvider.INSTANCE.BUS.post(new SelectionItemSelectedEvent(0));
                adapter.notifyDataSetChanged();
            }
        }
    }
}
