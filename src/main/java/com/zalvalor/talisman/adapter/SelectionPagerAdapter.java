package com.zalvalor.talisman.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalvalor.talisman.fragment.SelectionListFragment;
import com.zalvalor.talisman.network.TalismanServer;

import java.util.List;

/**
 * Every page is one filter of the server page pageId, and its title is that filter's name.
 */
public class SelectionPagerAdapter extends FragmentStatePagerAdapter {

    private final int pageId;
    /**
     * The filters of the page as it was when the adapter was built: the connection replaces the
     * page before the screen hears of it, and the pager must not see its count change meanwhile.
     * A new page gets a new adapter.
     */
    private final List<String> filters;

    public SelectionPagerAdapter(FragmentManager fragmentManager, int pageId) {
        super(fragmentManager);
        this.pageId = pageId;
        this.filters = TalismanServer.INSTANCE.getPage(pageId).getFilters();
    }

    @Override
    public Fragment getItem(int position) {
        return SelectionListFragment.newInstance(filters.get(position), pageId);
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return filters.get(position);
    }

    // Forces pages to be recreated on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
