/*
 * Hosts a DIALOG page full screen: onCreate sets the page's title and adds TalismanDialogFragment
 * and the progress bar, while the bus, registered only between onResume and onPause, delivers the
 * autoclose event that leaves the page. Up in the action bar leaves the same way as back.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.DialogAutoCloseButtonPressedEvent;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.fragment.TalismanDialogFragment;
import com.zalvalor.talisman.network.model.Page;

/**
 * Shows a DIALOG page on its own screen; the page's items and buttons are those of
 * {@link TalismanDialogFragment}.
 */
public class DialogActivity extends TalismanActivity {

    public static Intent newIntent(Context context, Page page) {
        Intent intent = new Intent(context, DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_KEY, page);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        getSupportActionBar().setTitle(getCurrentPage().getTitle());
        // Fragments are added only on first creation; on recreation the fragment manager restores
        // them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dialog_content, TalismanDialogFragment.newInstance(getCurrentPage().getId()))
                    .replace(R.id.progressBar, ProgressBarFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLauncherActivityIfDisconnected();
        // Registered only while this screen is in front, so a dialog screen in the background does
        // not react to an autoclose press.
        TalismanBusProvider.INSTANCE.BUS.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    /** An autoclose button of the page leaves it as back does; one of an overlay closes only the overlay. */
    @Subscribe
    public void handleDialogAutoCloseButtonPressedEvent(DialogAutoCloseButtonPressedEvent event) {
        // A fragment found under DIALOG_FRAGMENT_TAG means the press came from that overlay, and
        // this screen stays.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) == null) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getDialogId() {
        // The id of this layout's dialog view, handed to TalismanActivity.
        return R.id.dialog;
    }
}
