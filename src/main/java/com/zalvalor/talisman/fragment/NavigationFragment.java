/*
 * Shows the child list of an Items object as an expandable list with every group expanded, under
 * two header lines taken from the server info. Instances come from newInstance or newRootInstance;
 * the root flag only stops the home arrow from popping the fragment. While resumed, the fragment
 * is registered on the Otto bus: it refreshes its header on server info updates, swaps its adapter
 * on reload events for the current page, and posts a NavigationSelectedEvent when a child is
 * tapped. The scroll position is kept in static fields when paused and restored on resume only if
 * the items id and child count still match.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.activity.NavigationActivity;
import com.zalvalor.talisman.adapter.ItemsAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.NavigationSelectedEvent;
import com.zalvalor.talisman.bus.event.ReloadDataEvent;
import com.zalvalor.talisman.bus.event.UpdateServerInfoEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Items;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.network.model.ServerData;
import com.zalvalor.talisman.network.model.ServerInfo;
import com.squareup.otto.Subscribe;

import java.util.List;

public class NavigationFragment extends Fragment {

    private static final String TAG = "NavigationFragment";

    private static final String IS_ROOT_KEY = "is_root_key";
    private static final String ITEM_KEY    = "item_key";

    private ExpandableListView expandableListView;
    private TextView           headerTextView;
    private TextView           secondHeaderTextView;

    private Items   items;
    private boolean isRoot;

    /**
     * These fields are static, so all instances share one saved position; a later instance showing
     * items with the same id and child count restores it too.
     */
    private static int savedListPositionIndex;
    private static int savedListTopPosition;
    private static int itemsId;
    private static int childrenItemCount;

    /**
     * IS_ROOT_KEY is not set here, so getBoolean reads false for these instances.
     */
    public static Fragment newInstance(Items items) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle             bundle   = new Bundle();
        bundle.putSerializable(ITEM_KEY, items);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newRootInstance(Items items) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle             bundle   = new Bundle();
        bundle.putSerializable(ITEM_KEY, items);
        bundle.putBoolean(IS_ROOT_KEY, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    //===================== BUS SUBSCRIPTIONS ====================
    @Subscribe
    public void handleUpdateServerInfoEvent(UpdateServerInfoEvent event) {
        // Only called while registered, between onResume and onPause, when the header views
        // already exist.
        updateHeaderTextViews(event.getServerInfo());
    }

    /**
     * This method handles a bus event providing a page id and a sub page id and refreshes the item
     * list for the given pageId based on the given subPageId.
     */
    @Subscribe
    public void handleReloadDataEvent(ReloadDataEvent event) {
        // Requires a NavigationActivity host; events for any page other than the current one are
        // ignored.
        NavigationActivity activity    = (NavigationActivity) getActivity();
        Page               currentPage = activity.getCurrentPage();
        if (event.getPageId() == currentPage.getId()) {
            Items           items      = currentPage.getItems();
            int             subPageId  = event.getSubPageId();
            ItemsAdapter    adapter;
            List<Item> itemList;
            // -1 means no sub page was given
            if (subPageId != -1) {
                // With a sub page id, the list shows that sub page's items rather than the page's
                // top-level children.
                itemList = currentPage.getItemListWithId(subPageId);
                adapter = new ItemsAdapter(getActivity().getApplicationContext(), itemList);
            } else {
                adapter = new ItemsAdapter(getActivity().getApplicationContext(), items.getChildren());
            }
            // A new adapter starts with its groups collapsed, so they are expanded again right
            // after.
            expandableListView.setAdapter(adapter);
            expandAllListViewGroups();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (isRoot) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Notes: Show up-arrow in action bar always for consistency.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events arrive only while the
        // view exists and is visible.
        TalismanBusProvider.INSTANCE.BUS.register(this);
        restoreScreenPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
        // Saved after unregistering, so no reload event can swap the adapter before the position
        // is read.
        saveScreenPosition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home press is consumed even for the root, so it never reaches the activity there.
        if (item.getItemId() == android.R.id.home) {
            // Notes: Always show up-arrow in action bar for consistency. Avoid popping the fragment if it is the root.
            if (!isRoot) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation, the values saved in onSaveInstanceState take precedence over the
        // original arguments.
        if (savedInstanceState == null) {
            isRoot = getArguments().getBoolean(IS_ROOT_KEY);
            items = (Items) getArguments().getSerializable(ITEM_KEY);
        } else {
            isRoot = savedInstanceState.getBoolean(IS_ROOT_KEY);
            items = (Items) savedInstanceState.getSerializable(ITEM_KEY);
        }

        // Read here and passed straight to the adapter below.
        List<Item> itemList = items.getChildren();

        View view = inflater.inflate(R.layout.navigation_list, null);
        headerTextView = view.findViewById(R.id.headerTextView);
        secondHeaderTextView = view.findViewById(R.id.secondHeaderTextView);

        expandableListView = view.findViewById(R.id.list);
        expandableListView.setAdapter(new ItemsAdapter(getActivity().getApplicationContext(), itemList));

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                onItemClicked(groupPosition, childPosition);
                // Returning true marks the click as handled.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notes: The adapter is set in onCreateView, the groups are expanded here.
        expandAllListViewGroups();

        // set header info
        ServerData talismanServerData = TalismanServer.INSTANCE.getServerData();
        // Without server data yet, the headers keep their layout text until an
        // UpdateServerInfoEvent arrives.
        if (talismanServerData != null) {
            updateHeaderTextViews(talismanServerData.getServerInfo());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_ROOT_KEY, isRoot);
        outState.putSerializable(ITEM_KEY, items);
    }

    private void onItemClicked(int groupPosition, int childPosition) {
        // The adapter's child objects are Item instances, so the cast matches what ItemsAdapter
        // was built with.
        Item item = (Item) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
        TalismanBusProvider.INSTANCE.BUS.post(new NavigationSelectedEvent(item));
    }

    private void expandAllListViewGroups() {
        final int groupCount = expandableListView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            // False turns off animation, so the list opens fully expanded.
            expandableListView.expandGroup(i, false);
        }
    }

    private void updateHeaderTextViews(ServerInfo talismanServerInfo) {
        String productName = talismanServerInfo.getName();
        String contentLabel = talismanServerInfo.getExtra2();

        // An empty name or label hides its line completely instead of leaving a blank row.
        headerTextView.setVisibility(productName.isEmpty() ? View.GONE : View.VISIBLE);
        headerTextView.setText(productName);

        secondHeaderTextView.setVisibility(contentLabel.isEmpty() ? View.GONE : View.VISIBLE);
        secondHeaderTextView.setText(contentLabel);
    }

    private void saveItemsInfo() {
        // Notes: Remember which items the saved screen position belongs to.
        itemsId = items.getId();
        // With null children the previous count is kept, but isAdapterDataIdentical still refuses
        // to restore in that case.
        if (items.getChildren() != null) {
            childrenItemCount = items.getChildren().size();
        }
    }

    private boolean isAdapterDataIdentical() {
        // For example, saved id 7 with 5 children: items with id 7 and 5 children restore the
        // position, while id 7 with 6 children, or id 8, do not.
        boolean isIdentical = itemsId == items.getId();
        // Notes: If the navigation items have no children the screen position is not restored.
        isIdentical = isIdentical && (items.getChildren() != null);
        // Short-circuiting ensures size is not called when children is null.
        isIdentical = isIdentical && (childrenItemCount == items.getChildren().size());
        return isIdentical;
    }

    private void saveScreenPosition() {
        if (expandableListView != null) {
            saveItemsInfo();
            // Stores the first visible row and the pixel offset of its top edge; for example, row
            // 12 with top -30 restores row 12 shifted 30 pixels up.
            savedListPositionIndex = expandableListView.getFirstVisiblePosition();
            View v = expandableListView.getChildAt(0);
            // An empty list has no child view, so the offset is 0.
            savedListTopPosition = (v == null) ? 0 : v.getTop();
        }
    }

    private void restoreScreenPosition() {
        if (expandableListView != null) {
            if (isAdapterDataIdentical()) {
                // Applied only to matching data, so a position from different items is never used.
                expandableListView.setSelectionFromTop(savedListPositionIndex, savedListTopPosition);
            }
        }
    }

}
