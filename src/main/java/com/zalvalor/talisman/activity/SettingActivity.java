/*
 * Hosts one settings page. On first creation it places two fragments in one transaction: a
 * TalismanPreferenceFragment for the page id, put in the content container under a fixed tag, and
 * a progress bar fragment. While resumed it is registered on the bus. A settings update whose page
 * id matches this page is routed to the tagged fragment, which dismisses dialogs for the changed
 * parameter and reloads its preferences. The home button behaves like Back, which also closes any
 * dialog overlay.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.SettingsUpdatedEvent;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.fragment.TalismanPreferenceFragment;
import com.zalvalor.talisman.network.model.Page;
import com.squareup.otto.Subscribe;

public class SettingActivity extends TalismanActivity {

    /**
     * This tag links the fragment added in loadFragment to the lookup in
     * handleSettingsUpdatedEvent. Changing one without the other means updates are silently
     * dropped.
     */
    private static final String TALISMAN_PREFERENCE_FRAGMENT_TAG = "TALISMAN_PREFERENCE_FRAGMENT_TAG";

    public static Intent newIntent(Context context, Page page) {
        Intent intent = new Intent(context, SettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_KEY, page);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_layout);
        getSupportActionBar().setTitle(getCurrentPage().getTitle());
        // After recreation the fragment manager restores the earlier fragments itself. Loading
        // again would replace them with fresh instances.
        if (savedInstanceState == null) {
            loadFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
        startLauncherActivityIfDisconnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void handleSettingsUpdatedEvent(SettingsUpdatedEvent event) {
        int pageId = getCurrentPage().getId();
        // Updates for other pages are ignored, so each settings screen refreshes only for its own
        // page id.
        if (pageId == event.getSetting().getPageId()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // This is null when the tagged fragment is not attached, and in that case the update
            // is skipped.
            TalismanPreferenceFragment fragment = (TalismanPreferenceFragment) fragmentManager.findFragmentByTag(TALISMAN_PREFERENCE_FRAGMENT_TAG);
            if (fragment != null) {
                fragment.dismissDisplayedDialogsIfRequired(event.getSetting().getParamId());
                fragment.refreshPreferences();
            }
        }
    }

    @Override
    protected int getDialogId() {
        return R.id.dialog;
    }

    private void loadFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        int pageId = getCurrentPage().getId();
        fragmentTransaction.replace(R.id.setting_content, TalismanPreferenceFragment.newInstance(pageId), TALISMAN_PREFERENCE_FRAGMENT_TAG);
        fragmentTransaction.replace(R.id.progressBar, ProgressBarFragment.newInstance());
        fragmentTransaction.commit();
    }
}
