/*
 * Base activity that shows a custom action-bar view and a popover listing the modes of the current
 * page. The action-bar view holds a title, four status texts and a mode button. onCreate builds
 * both views, then wires the button and fills the mode list; the custom bar is attached only in
 * onCreateOptionsMenu, and the popover is never added to a layout here, so subclasses reach it
 * through getPopover. While resumed, a private subscriber listens on the shared bus: status-bar
 * events fill the texts, and page-update events close both popovers and rebuild the button, the
 * mode list and the title. Picking a mode posts a ModeSelectedEvent for its target page unless
 * that page is already current.
 */
package com.zalvalor.talisman.activity;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.HideToolbarPopoverEvent;
import com.zalvalor.talisman.bus.event.ModeButtonClickedEvent;
import com.zalvalor.talisman.bus.event.ModeSelectedEvent;
import com.zalvalor.talisman.bus.event.UpdateStatusBarEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Mode;
import com.zalvalor.talisman.network.model.StatusBar;
import com.zalvalor.talisman.util.ImageLoader;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.squareup.otto.Subscribe;

public abstract class PopoverActivity extends TalismanActivity {
    private LinearLayout modesLayout;
    private ImageButton actionBarButton;
    private TextView title, leftText, topText, centerText, rightText;
    private View popover, actionbar;

    private final EventBusSubscriber subscriber = new EventBusSubscriber();

    protected View getPopover() {
        return popover;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Order matters: initPopover sets modesLayout and initActionBar sets actionBarButton and
        // the texts, which the two setup calls below read; swapping them would throw a
        // NullPointerException.
        initPopover();
        initActionBar();
        setupActionBarButton();
        setupPopoverModes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(subscriber);
        // Runs after registering so the title reflects any texts already set before the pause.
        updateStatusBar();
        startLauncherActivityIfDisconnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(subscriber);
    }

    private void updateStatusBar() {
        // Sums the character counts of the four status texts; for example all empty gives 0, so
        // the title shows the current page title, while any single character hides it.
        int textsLength = leftText.length() + topText.length() + centerText.length() + rightText.length();

        // Only display the title if there is no text
        if (textsLength > 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(getCurrentPage().getTitle());
            title.setVisibility(View.VISIBLE);
        }
    }

    private void initActionBar() {
        // Inflated with no parent; it is attached as the action bar's custom view in
        // onCreateOptionsMenu.
        actionbar = getLayoutInflater().inflate(R.layout.popover_activity, null);
        actionBarButton = actionbar.findViewById(R.id.button);
        title = actionbar.findViewById(R.id.title);
        title.setText(getCurrentPage().getTitle());
        leftText = actionbar.findViewById(R.id.left_text);
        topText = actionbar.findViewById(R.id.top_text);
        centerText = actionbar.findViewById(R.id.center_text);
        rightText = actionbar.findViewById(R.id.right_text);
    }

    protected void setupActionBarButton() {
        // With no modes the button is disabled and shows no image; otherwise it shows the page
        // image, and a tap toggles the popover and posts ModeButtonClickedEvent.
        if (getCurrentPage().getModes().isEmpty()) {
            actionBarButton.setEnabled(false);
            actionBarButton.setImageBitmap(null);
            actionBarButton.setClickable(false);
            actionBarButton.invalidate();
        } else {
            actionBarButton.setEnabled(true);
            actionBarButton.setImageBitmap(ImageLoader.loadBitmap(this, getCurrentPage().getImageId()));
            actionBarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePopOver();
                    TalismanBusProvider.INSTANCE.BUS.post(new ModeButtonClickedEvent());
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Attaches the bar built in initActionBar; no menu items are inflated, and returning true
        // keeps the menu displayed.
        getSupportActionBar().setCustomView(actionbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.content_actionbar)));
        return true;
    }

    private void initPopover() {
        popover = getLayoutInflater().inflate(R.layout.popover_top_right, null);
        // A tap on the empty area around the mode list closes the popover.
        popover.findViewById(R.id.empty_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopover();
            }
        });
        modesLayout = popover.findViewById(R.id.modes_layout);
    }

    private void setupPopoverModes() {
        // Clears views from a previous page so a rebuild after a page change does not stack
        // duplicate rows.
        if (modesLayout.getChildCount() > 0) {
            modesLayout.removeAllViewsInLayout();
        }
        for (final Mode mode : getCurrentPage().getModes()) {
            RelativeLayout layout = new RelativeLayout(this);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every row makes them share modesLayout's extra space equally.
            linearLayoutParams.weight = 1;
            layout.setLayoutParams(linearLayoutParams);

            ImageView modeBtn = new ImageView(this);
            // The id lets the label below be placed BELOW the image; reusing 1 in every row works
            // because each rule resolves inside that row's own RelativeLayout.
            modeBtn.setId(1); // Arbitrary value
            modeBtn.setBackground(getResources().getDrawable(R.drawable.button_selector_background));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            modeBtn.setLayoutParams(layoutParams);

            modeBtn.setImageBitmap(ImageLoader.loadBitmap(this, mode.getImageId()));

            TextView label = new TextView(this);
            label.setText(mode.getLabel());

            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, modeBtn.getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            label.setLayoutParams(layoutParams);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setTypeface(null, Typeface.BOLD);

            layout.addView(modeBtn);
            layout.addView(label);

            // The whole row, image and label, is the click target; the final mode is captured per
            // row.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(mode.getPageIdTarget());
                }
            });

            modesLayout.addView(layout);
        }
    }

    private void showPage(int pageId) {
        // Choosing the page already shown posts nothing and leaves the dialog overlay open; the
        // popover closes in both cases.
        if (pageId != getCurrentPage().getId()) {
            TalismanBusProvider.INSTANCE.BUS.post(new ModeSelectedEvent(pageId));
            closeDialogOverlay();
        }
        closePopover();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow follows the same path as the back key.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the activity is not finished here; the server is asked to return
        // to the last hidden navigation page instead.
        TalismanServer.INSTANCE.sendBackToPage(TalismanServer.INSTANCE.getLastNavigationPageHiddenId());
    }

    private void openPopover() {
        popover.setVisibility(View.VISIBLE);
    }

    private void closePopover() {
        popover.setVisibility(View.GONE);
    }

    private void closeToolbarPopover() {
        TalismanBusProvider.INSTANCE.BUS.post(new HideToolbarPopoverEvent());
    }

    private void togglePopOver() {
        // Only GONE counts as closed; VISIBLE or INVISIBLE both lead to closing.
        if (popover.getVisibility() == View.GONE) {
            openPopover();
        } else {
            closePopover();
        }
    }

    protected void saveModePageId(int pageId) {
        // The saved page is stored together with the type of the current server data.
        new TalismanSharedPreferences(this).saveLastDisplayedModePage(pageId, TalismanServer.INSTANCE.getServerData().getType());
    }

    private class EventBusSubscriber {
        @Subscribe
        public void handleStatusBarUpdatedEvent(UpdateStatusBarEvent event) {
            // The title is hidden as soon as any status update arrives, even when all four values
            // are null.
            title.setVisibility(View.GONE);

            StatusBar statusBar = event.getStatusBar();
            String leftTextValue = statusBar.getLeftText();
            String rightTextValue = statusBar.getRightText();
            String topTextValue = statusBar.getTopText();
            String centerTextValue = statusBar.getCenterText();
            // A null value leaves that text unchanged, so an update can change only some of the
            // four texts.
            if (leftTextValue != null) {
                leftText.setText(leftTextValue);
            }
            if (topTextValue != null) {
                topText.setText(topTextValue);
            }
            if (centerTextValue != null) {
                centerText.setText(centerTextValue);
            }
            if (rightTextValue != null) {
                rightText.setText(rightTextValue);
            }

        }

        @Subscribe
        public void handleCurrentPageUpdated(CurrentPageUpdatedEvent event) {
            // Both popovers close before the button and mode rows are rebuilt for the new page;
            // updateStatusBar runs last so the title reads the new page.
            closePopover();
            closeToolbarPopover();
            setupActionBarButton();
            setupPopoverModes();
            updateStatusBar();
        }
    }
}
