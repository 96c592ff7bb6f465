package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Subscribe;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.ModeSelectedEvent;
import com.zalvalor.talisman.fragment.ButtonFragment;
import com.zalvalor.talisman.fragment.PopOverFragment;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.fragment.RenderingFragment;
import com.zalvalor.talisman.fragment.StatusBarFragment;
import com.zalvalor.talisman.fragment.ToolBarFragment;
import com.zalvalor.talisman.network.model.Page;

/**
 * Shows a RENDER or BUTTON page: the top status bar, the rendering of a RENDER page, the page's
 * buttons and toolbar, and the popovers, under the action bar of {@link PopoverActivity}.
 */
public class ContentActivity extends PopoverActivity {

    public static Intent newIntent(Context context, Page page) {
        Intent intent = new Intent(context, ContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_KEY, page);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_activity);
        // The modes popover opens over the page, below the action bar.
        ((ViewGroup) findViewById(R.id.content_layout)).addView(getPopover());
        if (savedInstanceState == null) {
            loadPageFragments();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.progressBar, ProgressBarFragment.newInstance())
                    .commit();
            // The status bar and the toolbar popover are platform fragments, and serve every page.
            getFragmentManager().beginTransaction()
                    .replace(R.id.status_bar, new StatusBarFragment())
                    .replace(R.id.popover_container, new PopOverFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    @Override
    protected int getDialogId() {
        return R.id.dialog;
    }

    /** The rendering of a RENDER page, and the page's buttons and toolbar. */
    private void loadPageFragments() {
        Page page = getCurrentPage();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment rendering = getSupportFragmentManager().findFragmentById(R.id.rendering);
        if (page.getType() == Page.Type.RENDER) {
            transaction.replace(R.id.rendering, RenderingFragment.newInstance(page.getId()));
        } else if (rendering != null) {
            transaction.remove(rendering);
        }
        transaction.replace(R.id.buttons_container, ButtonFragment.newInstance(page.getId()));
        transaction.replace(R.id.toolbar_container, ToolBarFragment.newInstance(page.getId()));
        transaction.commit();
    }

    /**
     * A mode opens its page in place of this one; it is remembered as the last mode page of this
     * kind of server.
     */
    @Subscribe
    public void handleModeSelectedEvent(ModeSelectedEvent event) {
        int pageId = event.getPageIdTarget();
        saveModePageId(pageId);
        updateCurrentPage(pageId);
        loadPageFragments();
        TalismanBusProvider.INSTANCE.BUS.post(new CurrentPageUpdatedEvent(pageId));
    }
}
