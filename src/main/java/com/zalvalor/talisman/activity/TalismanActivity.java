/*
 * Base for the page screens. It holds the Page being shown, keeps it across recreation, and reacts
 * to server-driven bus events that open, close or overlay pages and show alerts. While any alert
 * is open, open and close requests wait in nextPageEvent and closePageEvent. They are replayed
 * when an alert's dismissal is reported, so navigation waits behind alerts. Showing a page either
 * starts a screen chosen by the page type or places a dialog fragment in the subclass's dialog
 * container, and the server is told which pages are shown or hidden. In automated testing mode it
 * also publishes the page's UI-automation element name.
 */
package com.zalvalor.talisman.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.AlertDialogDismissedEvent;
import com.zalvalor.talisman.bus.event.ClosePageEvent;
import com.zalvalor.talisman.bus.event.ConnectionLostEvent;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.DialogAutoCloseButtonPressedEvent;
import com.zalvalor.talisman.bus.event.DismissAlertEvent;
import com.zalvalor.talisman.bus.event.ReloadDataEvent;
import com.zalvalor.talisman.bus.event.ShowAlertEvent;
import com.zalvalor.talisman.bus.event.ShowPageEvent;
import com.zalvalor.talisman.bus.event.ShowProjectsListEvent;
import com.zalvalor.talisman.fragment.TalismanAlertDialogFragment;
import com.zalvalor.talisman.fragment.TalismanDialogFragment;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Alert;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.zalvalor.talisman.util.UiAutomatorHelper;
import com.squareup.otto.Subscribe;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TalismanActivity extends BaseActivity {
    protected static final String PAGE_KEY = "page_key";
    protected static final String DIALOG_FRAGMENT_TAG = "dialog";
    private final static String DIALOG_PAGE_ID_KEY = "DIALOG_PAGE_ID_KEY";
    private static final String NEXT_PAGE_EVENT = "next_page";
    /**
     * This is the sub-page this screen shows, and it stays -1 unless a subclass sets it. A
     * NAVIGATION request for the same page and this sub-page reloads in place instead of starting
     * a new activity.
     */
    protected int subPageId = -1;
    /**
     * The base class's handlers live on their own object, so onResume and onPause can register
     * them apart from any subclass that registers itself.
     */
    private EventBusSubscriber subscriber = new EventBusSubscriber();
    /**
     * A pending close request. It is set when the request arrives and cleared once closePage runs,
     * which may happen only after alerts close.
     */
    private ClosePageEvent closePageEvent;
    private ShowPageEvent nextPageEvent;
    /**
     * Open alerts, keyed by alert view id. An empty map is what lets show and close requests run
     * at once. An alert with an id already in the map replaces the earlier entry.
     */
    private final ConcurrentHashMap<Integer, TalismanAlertDialogFragment> alertMaps = new ConcurrentHashMap<>();
    private Page currentPage;
    /**
     * The id of the page last shown as a dialog overlay. It is reported as hidden when the overlay
     * is removed, and it is kept across recreation.
     */
    private int dialogPageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the page comes from the launch intent. After recreation both the page
        // and dialogPageId come from the saved state.
        if (savedInstanceState == null) {
            currentPage = (Page) getIntent().getSerializableExtra(PAGE_KEY);
        } else {
            currentPage = (Page) savedInstanceState.getSerializable(PAGE_KEY);
            dialogPageId = savedInstanceState.getInt(DIALOG_PAGE_ID_KEY);
        }
        addAppIconToActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        addUiAutomatorPageElementValue();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(PAGE_KEY, currentPage);
        outState.putInt(DIALOG_PAGE_ID_KEY, dialogPageId);
        outState.putSerializable(NEXT_PAGE_EVENT, nextPageEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored preferred orientation is applied, and the screen is kept on only while the
        // activity is resumed; onPause clears the flag.
        int orientation = (new TalismanSharedPreferences(this)).getPreferredOrientation();
        setRequestedOrientation(orientation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bus events reach the subscriber only between onResume and onPause, so events posted
        // while paused are never handled here.
        TalismanBusProvider.INSTANCE.BUS.register(subscriber);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TalismanBusProvider.INSTANCE.BUS.unregister(subscriber);
    }

    @Override
    public void onBackPressed() {
        // The overlay is removed first, so the server receives its hidden event before the back
        // navigation proceeds.
        closeDialogOverlay();
        super.onBackPressed();
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    /**
     * This replaces currentPage with the server's Page for the id, so later getCurrentPage calls
     * see the new object.
     */
    protected Page updateCurrentPage(int pageId) {
        this.currentPage = TalismanServer.INSTANCE.getPage(pageId);
        return currentPage;
    }

    /**
     * Does nothing if no fragment has the dialog tag. Otherwise it removes that fragment, resets
     * the automation label to the current page's name, and reports dialogPageId as hidden.
     */
    protected void closeDialogOverlay() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            resetUiAutomatorPageElementValue();
            TalismanServer.INSTANCE.sendPageHiddenEvent(dialogPageId);
        }
    }

    /**
     * The launcher screen is started on top of this one. This activity is not finished, so it
     * stays on the back stack.
     */
    protected void startLauncherActivityIfDisconnected() {
        boolean isConnected = TalismanServer.INSTANCE.isConnected();
        if (!isConnected) {
            Intent i = new Intent(this, TalismanLauncherActivity.class);
            startActivity(i);
        }
    }

    /**
     * The container view id where showDialogOverlay places the dialog fragment. Both subclasses
     * here return R.id.dialog.
     */
    protected abstract int getDialogId();

    protected void updateUiAutomatorPageElementValue(String elementValue) {
        LaunchArguments args = new LaunchArguments(this);
        if (args.isInAutomatedTestingMode()) {
            UiAutomatorHelper.updateUiAutomatorPageElementValue(this, elementValue);
        }
    }

    protected void resetUiAutomatorPageElementValue() {
        updateUiAutomatorPageElementValue(getUiAutomatorElementString());
    }

    /**
     * The suffix is added to the current page's element name. For example, with the name "Main"
     * and the suffix "_list", the published label is "Main_list".
     */
    protected void appendUiAutomatorPageElementValue(String appendingString) {
        String currentUiAutomatorElement = getUiAutomatorElementString();
        currentUiAutomatorElement += appendingString;
        updateUiAutomatorPageElementValue(currentUiAutomatorElement);
    }

    /**
     * A page marked adjust-height-to-items gets a full-width container sized to its content;
     * otherwise the container fills its parent. The new fragment replaces any overlay already in
     * the container, and the server is told the page is shown.
     */
    private void showDialogOverlay(Page page) {
        dialogPageId = page.getId();
        final View dialogParent = findViewById(getDialogId());
        if (page.isAdjustHeightToItems()) {
            dialogParent.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            dialogParent.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(getDialogId(), TalismanDialogFragment.newInstance(page.getId()),
                DIALOG_FRAGMENT_TAG);
        fragmentTransaction.commit();
        updateUiAutomatorPageElementValue(page.getUiAutomationElementName());
        TalismanServer.INSTANCE.sendPageShownEvent(page.getId());
    }

    /**
     * Ids that are not in the map are ignored. Removing the entry here means a later dismissal
     * report for the same alert finds nothing left to remove.
     */
    private void dismissAlertDialog(int alertId) {
        TalismanAlertDialogFragment dialogFragment = alertMaps.remove(alertId);
        if (dialogFragment != null) {
            dialogFragment.dismissAlertDialog();
        }
    }

    /**
     * The activity finishes only when the request targets its own page. Either way the request is
     * consumed and the automation label is reset.
     */
    private void closePage() {
        int pageId = closePageEvent.getPageId();
        if ((getCurrentPage() != null) && getCurrentPage().getId() == pageId) {
            this.finish();
        }
        closePageEvent = null;
        resetUiAutomatorPageElementValue();
    }

    /**
     * The local subPageId shadows the field: the local is the requested sub-page, and
     * this.subPageId is the one shown here. Every type except RENDER and BUTTON opens without an
     * animation, and DIALOG_OVERLAY stays inside this activity.
     */
    private void showPage() {
        int pageId = nextPageEvent.getPageId();
        int subPageId = nextPageEvent.getSubPageId();

        Page page = TalismanServer.INSTANCE.getPage(pageId);
        switch (page.getType()) {
            case SETTINGS:
                startActivity(SettingActivity.newIntent(getApplicationContext(), page));
                overridePendingTransition(0, 0);
                break;
            case SELECTION:
                startActivity(SelectionActivity.newIntent(getApplicationContext(), page));
                overridePendingTransition(0, 0);
                break;
            case DIALOG:
                startActivity(DialogActivity.newIntent(getApplicationContext(), page));
                overridePendingTransition(0, 0);
                break;
            case DIALOG_OVERLAY:
                showDialogOverlay(page);
                overridePendingTransition(0, 0);
                break;
            case BARCODE:
                startActivity(BarCodeScannerActivity.newIntent(getApplicationContext(), page));
                overridePendingTransition(0, 0);
                break;
            case RENDER:
            case BUTTON:
                startActivity(ContentActivity.newIntent(getApplicationContext(), page));
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case NAVIGATION:
                // For a request with the same page and sub-page, the page is refetched and
                // ReloadDataEvent is posted instead of stacking a duplicate screen.
                if ((currentPage.getId() == page.getId()) && (subPageId == this.subPageId)) {
                    updateCurrentPage(pageId);
                    TalismanBusProvider.INSTANCE.BUS.post(new ReloadDataEvent(currentPage.getId(), this.subPageId));
                } else {
                    startActivity(NavigationActivity.getIntent(getApplicationContext(),
                            page, subPageId));
                }
                break;
        }
        nextPageEvent = null;
    }

    /**
     * An inner handler object. Its methods read and write the outer activity's fields, including
     * the pending requests and alertMaps.
     */
    private class EventBusSubscriber {

        @Subscribe
        public void handleCurrentPageUpdated(CurrentPageUpdatedEvent event) {
            int updatedPageId = event.getPageId();
            // Only the stored page is replaced here; nothing on screen is refreshed.
            currentPage = TalismanServer.INSTANCE.getPage(updatedPageId);
        }

        @Subscribe
        public void handleConnectionLostEvent(ConnectionLostEvent event) {
            Throwable connectionFailureCause = event.getCause();
            String cause = connectionFailureCause.getMessage();

            // Manual disconnections show nothing. Any other failure shows its message with one
            // button that opens the projects list.
            if (!event.isManualDisconnection()) {
                new AlertDialog.Builder(TalismanActivity.this)
                        .setMessage(cause)
                        .setPositiveButton(getString(R.string.UIString_9), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(ProjectsListActivity.getIntent(TalismanActivity.this));
                            }
                        }).show();
            }
        }

        @Subscribe
        public void handleShowProjectsListEvent(ShowProjectsListEvent event) {
            startActivity(ProjectsListActivity.getIntent(TalismanActivity.this));
        }

        @Subscribe
        public void handleShowAlertEvent(ShowAlertEvent event) {
            Alert alert = event.getAlert();
            TalismanAlertDialogFragment alertDialogFragment = TalismanAlertDialogFragment.newInstance(alert);
            // The alert is recorded before it is shown, so any show or close request that arrives
            // while it is open is queued.
            alertMaps.put(alert.getAlertViewId(), alertDialogFragment);
            if (!alertDialogFragment.isShowing()) {
                alertDialogFragment.show(getFragmentManager(), "alertDialog");
            }
        }

        @Subscribe
        public void handleAlertDialogDismissedEvent(AlertDialogDismissedEvent event) {
            // A disconnection alert goes straight to the projects list and leaves the queued
            // requests untouched. Otherwise, a queued show request is replayed in preference to a
            // queued close, and the close stays pending.
            if (event.isDisconnectionEvent()) {
                startActivity(ProjectsListActivity.getIntent(TalismanActivity.this));
            } else {
                alertMaps.remove(event.getAlertId());
                if (nextPageEvent != null) {
                    showPage();
                } else if (closePageEvent != null) {
                    closePage();
                }
            }
        }

        @Subscribe
        public void handleDismissAlertEvent(DismissAlertEvent event) {
            dismissAlertDialog(event.getAlertId());
        }

        @Subscribe
        public void handleClosePageEvent(ClosePageEvent event) {
            // The request is always stored, replacing any older pending close. It runs now only
            // when no alert is open; otherwise it waits for an alert dismissal.
            closePageEvent = event;

            if (alertMaps.isEmpty()) {
                closePage();
            }
        }

        @Subscribe
        public void handleDialogAutoCloseButtonPressedEvent(DialogAutoCloseButtonPressedEvent event) {
            closeDialogOverlay();
        }

        @Subscribe
        public void handleShowPageEvent(ShowPageEvent event) {
            // The request is stored the same way as a close request, replacing any older pending
            // show, and it runs at once only when alertMaps is empty.
            nextPageEvent = event;
            if (alertMaps.isEmpty()) {
                showPage();
            }
        }

    }

    /**
     * Returns an empty string when no page is set, so automation updates never read from a null
     * page.
     */
    private String getUiAutomatorElementString() {
        String pageElementValue = "";
        Page currentPage = getCurrentPage();
        if (null != currentPage) {
            pageElementValue = currentPage.getUiAutomationElementName();
        }
        return pageElementValue;
    }

    /**
     * Runs from onStart, so in test mode the element is added and the status bar hidden each time
     * the activity becomes visible.
     */
    private void addUiAutomatorPageElementValue() {
        LaunchArguments args = new LaunchArguments(this);
        if (args.isInAutomatedTestingMode()) {
            UiAutomatorHelper.addUiAutomatorPageElementValue(this, getUiAutomatorElementString());
            UiAutomatorHelper.hideStatusBar(this);
        }
    }

    /**
     * Shows the logo with home-as-up enabled. Both subclasses route android.R.id.home to
     * onBackPressed.
     */
    private void addAppIconToActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_logo);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }
}
