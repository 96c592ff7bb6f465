package com.zalvalor.talisman.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalvalor.talisman.fragment.SelectionListFragment;
import com.zalvalor.talisman.network.TalismanServer;

/**
 * Every page is one filter of the server page pageId, and its title is that filter's name.
 */
public class SelectionPagerAdapter extends FragmentStatePagerAdapter {

    private final int pageId;

    public SelectionPagerAdapter(FragmentManager fragmentManager, int pageId) {
        super(fragmentManager);
        this.pageId = pageId;
    }

    @Override
    public Fragment getItem(int position) {
        // The filter list is read again on each call, so a changed page shows up after
        // notifyDataSetChanged.
        return SelectionListFragment.newInstance(TalismanServer.INSTANCE.getPage(pageId).getFilters().get(position), pageId);
    }

    @Override
    public int getCount() {
        // The count must match the same filter list that getItem and getPageTitle index, or a
        // position can go out of range.
        return TalismanServer.INSTANCE.getPage(pageId).getFilters().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TalismanServer.INSTANCE.getPage(pageId).getFilters().get(position);
    }

    // Forces pages to be recreated on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
