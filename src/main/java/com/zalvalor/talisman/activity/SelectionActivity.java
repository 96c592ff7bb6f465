/*
 * Shows one selection page as swipeable sections, with one action-bar tab per section. Each
 * section is a fragment that SelectionPagerAdapter supplies for the current page id. Tabs and the
 * ViewPager drive each other: a swipe selects the matching tab, and a tab click moves the pager.
 * Select-all and clear-all change every item on the server-held page, send each new value to the
 * server, and then refresh the adapter. While resumed, the activity listens on the bus for item
 * selections and for page lists that contain this page, and it rebuilds the adapter from the
 * server's copy of the page.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.adapter.SelectionPagerAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.bus.event.SelectionItemSelectedEvent;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Page;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * The current page comes from TalismanActivity through getCurrentPage. The activity is its own tab
 * listener, so tab clicks reach onTabSelected.
 */
public class SelectionActivity extends TalismanActivity implements ActionBar.TabListener {
    SelectionPagerAdapter selectionPagerAdapter;
    ViewPager viewPager;

    /**
     * The page travels as a Serializable extra under PAGE_KEY. The base onCreate reads it back
     * before this class calls getCurrentPage.
     */
    public static Intent newIntent(Context context, Page page) {
        Intent intent = new Intent(context, SelectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_KEY, page);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_page);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.progressBar, ProgressBarFragment.newInstance()).commit();
        }
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getCurrentPage().getTitle());
        }

        // Create the adapter that will return a fragment for each section of the current page.
        selectionPagerAdapter = new SelectionPagerAdapter(getSupportFragmentManager(), getCurrentPage().getId());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(selectionPagerAdapter);
        // Swipes select the tab at the same index. Together with onTabSelected, this keeps the tab
        // and pager positions in step in both directions.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        createTabs(actionBar);
    }

    /**
     * Tabs are added in adapter order, so tab position i always matches pager item i. Tab
     * navigation mode is switched on only after all tabs exist.
     */
    private void createTabs(final ActionBar actionBar) {
        for (int i = 0; i < selectionPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(selectionPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_selection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getDialogId() {
        return R.id.dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
        startLauncherActivityIfDisconnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_all) {
            setAllItemsSelected(true);
            return true;
        } else if (itemId == R.id.action_clear_all) {
            setAllItemsSelected(false);
            return true;
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page is looked up again on TalismanServer by id, and that instance is changed. One
     * setting value is sent per child item, so a page with five items sends five values before the
     * single adapter refresh.
     */
    private void setAllItemsSelected(boolean isSelected) {
        Page page = TalismanServer.INSTANCE.getPage(getCurrentPage().getId());
        for (Item item : page.getItems().getChildren()) {
            item.setSelected(isSelected);
            TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), item.getSelectedValue());
        }
        selectionPagerAdapter.notifyDataSetChanged();
    }

    /**
     * An item was toggled somewhere else, so the adapter is told its data changed and the visible
     * sections can redraw.
     */
    @Subscribe
    public void handleSelectionItemSelectedEvent(SelectionItemSelectedEvent event) {
        selectionPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Only a list that contains this page's id has any effect. In that case the page is refetched
     * and a fresh adapter replaces the old one, with tabs built again, because the set of sections
     * may have changed. The automation label is then reset to the page's element name.
     */
    @Subscribe
    public void handleNewPagesEvent(NewPagesEvent event) {
        List<Page> pages = event.getPages();
        int id = getCurrentPage().getId();
        for (Page page : pages) {
            if (id == page.getId()) {
                updateCurrentPage(id);
                selectionPagerAdapter = new SelectionPagerAdapter(
                        getSupportFragmentManager(),
                        id);
                viewPager.setAdapter(selectionPagerAdapter);
                getSupportActionBar().removeAllTabs();
                createTabs(getSupportActionBar());
                resetUiAutomatorPageElementValue();
            }
        }
    }


}
