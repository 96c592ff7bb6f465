/*
 * Shows a toolbar popover whose rows are built from a server-provided Page. Bus events drive it: a
 * toolbar click records the x position to anchor on, a show event builds the page and positions
 * the popover, and several events close it. Items become toggle rows, button rows, or parent rows.
 * Tapping a parent row replaces the popover content with its choices in place. A pre-draw listener
 * keeps resizing the scroll area to fit the content, within limits. Toggles, choices and button
 * taps are reported to TalismanServer, along with shown and hidden events for the page.
 */
package com.zalvalor.talisman.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.adapter.PopOverItemsAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.HideToolbarPopoverEvent;
import com.zalvalor.talisman.bus.event.ModeButtonClickedEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.bus.event.ShowPopOverPageEvent;
import com.zalvalor.talisman.bus.event.ToolBarButtonClickedEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Button;
import com.zalvalor.talisman.network.model.Buttons;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.ImageLoader;
import com.zalvalor.talisman.util.LaunchArguments;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class PopOverFragment extends Fragment {

    /**
     * This is the fraction of the available height, in dp, that the popover may fill before its
     * content has to scroll.
     */
    private static final float POPOVER_MAX_DP_HEIGHT_PERCENT = 0.75f;
    /**
     * Short content is still given at least this many dp, so a nearly empty popover stays
     * tappable.
     */
    private static final float POPOVER_MIN_DP_HEIGHT = 50f;
    LaunchArguments launchArguments;
    /**
     * This holds the x coordinate of the last toolbar button clicked. showPopoverFromCenterX
     * centres the arrow on it.
     */
    private int position;
    /**
     * This is the id of the page currently shown. It is used for the shown and hidden events and
     * to pick matching pages out of NewPagesEvent. It defaults to 0 before any show event.
     */
    private int popoverPageId;
    private FrameLayout rootLayout;
    private LinearLayout popover;
    private LinearLayout popoverContent;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.popover_layout, null);
        popover = rootLayout.findViewById(R.id.popover);
        popoverContent = popover.findViewById(R.id.popover_content);

        // The listener stays registered until the view goes and runs before every frame. When
        // the content height changes, the next pre-draw resizes the scroll view, returns false to
        // cancel that frame, and a later pass draws with the new size. When no resize is needed it
        // returns true and drawing proceeds.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Skip drawing this frame while the popover is being resized
                boolean proceedWithDrawing = true;
                try {
                    tryResizePopoverToFitContent();
                    proceedWithDrawing = false;
                } catch (PopoverNotResizedException e) {
                }
                return proceedWithDrawing;
            }
        };
        popoverContent.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Taps on the area outside the popover dismiss it.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeToolbarPopoverIfOpen();
            }
        });
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // The listener sits on the window's observer, which outlives this view.
        popoverContent.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // setUiAutomatorContentValue reads this field, so rows must not be built before onStart
        // has run.
        launchArguments = new LaunchArguments(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing before unregistering makes sure the hidden event is sent when the popover was
        // visible at pause.
        closeToolbarPopoverIfOpen();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    private void setUiAutomatorContentValue(View inflatedView, String name) {
        if (launchArguments.isInAutomatedTestingMode()) {
            inflatedView.setContentDescription(name);
        }
    }

    private void showPopoverFromCenterX(int centerX) {
        if (rootLayout != null) {
            View arrowView = rootLayout.findViewById(R.id.popoverArrow);
            // The popover is centred on centerX, then clamped to the view. For example, with a
            // view width of 1000 and a popover width of 300, centerX 100 gives left -50, which is
            // clamped to 0. centerX 950 gives left 800 and right 1100, which is shifted left by
            // 100 to 700.
            int popoverLeftX = centerX - popover.getWidth() / 2;
            int popoverRightX = popoverLeftX + popover.getWidth();
            if (popoverLeftX < 0) {
                popoverLeftX = 0;
            } else if (popoverRightX > getView().getWidth()) {
                popoverLeftX -= popoverRightX - getView().getWidth();
            }

            popover.setX(popoverLeftX);
            // The arrow is not clamped. It always stays centred on centerX, even when the popover
            // body was shifted.
            arrowView.setX(centerX - arrowView.getWidth() / 2);
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.bringToFront();

            TalismanServer.INSTANCE.sendPageShownEvent(popoverPageId);
        }
    }

    private void tryResizePopoverToFitContent() throws PopoverNotResizedException {

        View popoverScrollView = rootLayout.findViewById(R.id.popover_scrollview);
        ViewGroup.LayoutParams params = popoverScrollView.getLayoutParams();

        View arrowView = rootLayout.findViewById(R.id.popoverArrow);
        // All height math is done in dp. The space available is the fragment view's height minus
        // the scroll view's padding and the arrow's height.
        float availableHeight = convertPixelToDp(getView().getHeight() - popoverScrollView.getPaddingBottom() - popoverScrollView.getPaddingTop() - arrowView.getHeight());

        float availablePopoverHeight = availableHeight * POPOVER_MAX_DP_HEIGHT_PERCENT;

        int contentHeightPixels = popoverContent.getHeight();
        float contentHeight = convertPixelToDp(contentHeightPixels);

        float maxHeight;
        // Worked example at density 2: a 1000px view with 20px padding on each side and a 40px
        // arrow leaves 920px, which is 460dp. 75% of that gives a cap of 345dp. Content of 800px
        // (400dp) is capped to 345dp. Content of 60px (30dp) is raised to 50dp.
        if (contentHeight > availablePopoverHeight) {
            maxHeight = availablePopoverHeight;
        } else {
            maxHeight = contentHeight < POPOVER_MIN_DP_HEIGHT ? POPOVER_MIN_DP_HEIGHT : contentHeight;
        }

        // Padding is added back in pixels. In the example above, 345dp becomes 690px + 40 = 730px.
        int newHeight = Math.round(convertDpToPixel(maxHeight)) + popoverScrollView.getPaddingBottom() + popoverScrollView.getPaddingTop();
        if (newHeight == params.height) {
            // Signalling "already the right size" stops the pre-draw listener from cancelling
            // frames endlessly. Throwing here is the only way the listener lets a frame draw.
            throw new PopoverNotResizedException();
        } else {
            params.height = newHeight;
            popoverScrollView.setLayoutParams(params);
        }

    }

    private float convertPixelToDp(float pixel) {
        // This uses the system display density rather than the fragment's resources. The result is
        // not rounded.
        return pixel / Resources.getSystem().getDisplayMetrics().density;
    }

    private float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    private void closeToolbarPopoverIfOpen() {
        // Does nothing before the view exists or when the popover is already hidden. Repeated
        // close calls therefore send only one hidden event per showing.
        if (popover != null && rootLayout.getVisibility() == View.VISIBLE) {

            // INVISIBLE keeps the popover's layout, so its width is still measured for the next
            // positioning.
            rootLayout.setVisibility(View.INVISIBLE);

            TalismanServer.INSTANCE.sendPageHiddenEvent(popoverPageId);
        }
    }

    @Subscribe
    public void handleToolBarButtonClickedEvent(ToolBarButtonClickedEvent toolBarButtonClickedEvent) {
        // Only the position is recorded here. The popover appears on a later ShowPopOverPageEvent,
        // which uses whichever position was stored last.
        position = toolBarButtonClickedEvent.positionX;
        closeToolbarPopoverIfOpen();
    }

    @Subscribe
    public void handleModeButtonClickedEvent(ModeButtonClickedEvent modeButtonClicked) {
        closeToolbarPopoverIfOpen();
    }

    @Subscribe
    public void handleHideToolbarPopoverEvent(HideToolbarPopoverEvent hideToolbarPopoverEvent) {
        closeToolbarPopoverIfOpen();
    }

    @Subscribe
    public void handleShowPopOverEvent(ShowPopOverPageEvent pageEvent) {
        popoverPageId = pageEvent.getPageId();
        generatePopoverLayout(TalismanServer.INSTANCE.getPage(popoverPageId));
        // The content is rebuilt before positioning, but the width used for centring is the
        // popover's current measured width.
        showPopoverFromCenterX(position);
    }

    @Subscribe
    public void handleNewPagesEvent(NewPagesEvent newPagesEvent) {
        for (Page page : newPagesEvent.getPages()) {
            // Only the page on display is rebuilt, and only its content. The popover is not shown
            // or moved, and no shown event is sent.
            if (popoverPageId == page.getId()) {
                generatePopoverLayout(page);
            }
        }
    }

    private void generatePopoverLayout(Page page) {
        // A null page leaves the previous rows in place.
        if (page != null) {
            List<Item> items = page.getItems().getChildren();
            popoverContent.removeAllViewsInLayout();
            for (Item item : items) {
                addItemRowView(item);
            }
        }
    }

    private void addItemRowView(Item item) {
        View view;
        // An item with no type is treated as a row of buttons. Any other item is built by its
        // type.
        if (item.getType() == null) {
            view = getButtonsLayout(item);
        } else {
            view = createViewFromItem(item);
            setUiAutomatorContentValue(view, item.getAutomatedTestingName());
        }

        popoverContent.addView(view);
    }

    private View getButtonsLayout(Item item) {
        Buttons buttons = item.getButtons();
        // Missing buttons yield an empty row rather than a null list.
        List<Button> buttonsList = buttons != null ? buttons.getButtons() : new ArrayList<Button>();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_buttons_row, popoverContent, false);

        for (final Button button : buttonsList) {

            View row;
            // A plain button is used when it auto-closes or carries no nested item. Otherwise the
            // nested item is rendered in its slot.
            if (button.getType() == Button.Type.AUTOCLOSE || button.getItem() == null) {
                row = createButtonRow(button);
            } else {
                row = createViewFromItem(button.getItem());
            }

            // Must run before addView, since the margin depends on how many buttons are already in
            // the row.
            setButtonLayoutParams(linearLayout, row);
            setUiAutomatorContentValue(row, button.getAutomatedTestingName());

            linearLayout.addView(row);
        }

        return linearLayout;
    }

    private void setButtonLayoutParams(LinearLayout linearLayout, View row) {
        // Zero width with weight 1 splits the row equally among the buttons. Every button after
        // the first gets a left margin.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        if (linearLayout.getChildCount() > 0)
            buttonParams.setMargins((int) getResources().getDimension(R.dimen.popover_item_margin), 0, 0, 0);
        row.setLayoutParams(buttonParams);
    }

    private View createButtonRow(final Button button) {
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.item_button_row, popoverContent, false);

        TextView textView = convertView.findViewById(R.id.textView);
        textView.setText(button.getLabel());

        ImageButton imageButton = convertView.findViewById(R.id.imageButton);

        Bitmap bitmap = ImageLoader.loadBitmap(getActivity(), button.getImageId());
        imageButton.setImageBitmap(bitmap);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The touch is reported before any auto-close, so the server receives the button
                // event ahead of the page-hidden event.
                TalismanServer.INSTANCE.sendButtonTouchEvent(button.getId());

                if (button.getType() != null && button.getType().equals(Button.Type.AUTOCLOSE)) {
                    closeToolbarPopoverIfOpen();
                }

            }
        });

        return convertView;
    }

    private RelativeLayout setupParentLayout(Item item) {
        // Builds the title and image row that parent items use. Tapping it opens their children.
        RelativeLayout convertView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_parent, popoverContent, false);

        TextView title = convertView.findViewById(R.id.item_parent_title);
        title.setText(item.getLabel());

        ImageView image = convertView.findViewById(R.id.item_parent_image);

        Bitmap bitmap = ImageLoader.loadBitmap(getActivity(), item.getImageId());
        image.setImageBitmap(bitmap);

        return convertView;
    }

    /**
     * The switch requires a non-null type. addItemRowView only passes typed items here.
     */
    private View createViewFromItem(final Item currentItem) {
        View convertView;

        final Item.Type type = currentItem.getType();

        switch (type) {
            case TOGGLE:
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_toggle_row, popoverContent, false);

                TextView textView = convertView.findViewById(R.id.label);
                textView.setText(currentItem.getLabel());

                final CheckBox checkBox = convertView.findViewById(R.id.checkbox);

                // The initial state comes from the item's string value via BooleanUtils.toBoolean,
                // so values such as "true", "on" or "yes" show as checked.
                checkBox.setChecked(BooleanUtils.toBoolean(currentItem.getValue()));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole row toggles the box, and the new state is sent as "on" or
                        // "off".
                        checkBox.setChecked(!checkBox.isChecked());
                        TalismanServer.INSTANCE.sendNewSettingValue(currentItem.getId(), BooleanUtils.toStringOnOff(checkBox.isChecked()));
                    }
                });
                break;
            case LIST_AUTOCLOSE:
            case LIST:
                RelativeLayout listLayout = setupParentLayout(currentItem);

                // Tapping the row replaces the popover's content with an expandable list of the
                // item's children. The pre-draw listener then refits the height.
                listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<Item> items = currentItem.getItems().getChildren();

                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        ExpandableListView list = (ExpandableListView) layoutInflater.inflate(R.layout.item_list_row, popover, false);

                        list.setAdapter(new PopOverItemsAdapter(getActivity().getApplicationContext(), items));
                        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int child, long id) {
                                Item item = (Item) expandableListView.getExpandableListAdapter().getChild(group, child);
                                TalismanServer.INSTANCE.sendButtonTouchEvent(item.getId());
                                if (type == Item.Type.LIST_AUTOCLOSE) {
                                    closeToolbarPopoverIfOpen();
                                }
                                return true;
                            }
                        });

                        int groupCount = list.getExpandableListAdapter().getGroupCount();
                        // All groups are expanded up front, so every child is visible without a
                        // second tap.
                        for (int i = 0; i < groupCount; i++) {
                            list.expandGroup(i);
                        }

                        popoverContent.removeAllViewsInLayout();
                        popoverContent.addView(list);
                    }
                });

                convertView = listLayout;
                break;
            case MULTIPLE_AUTOCLOSE:
            case MULTIPLE:
                RelativeLayout multipleLayout = setupParentLayout(currentItem);

                multipleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<Item> choices = currentItem.getItems().getChildren();

                        final LinearLayout choicesLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        choicesLayout.setOrientation(LinearLayout.VERTICAL);
                        choicesLayout.setLayoutParams(params);

                        for (final Item item : choices) {
                            RelativeLayout relativeLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_multiple, popoverContent, false);
                            final CheckedTextView checkedTextView = relativeLayout.findViewById(R.id.choice);
                            checkedTextView.setText(item.getLabel());
                            // The view id is set to the choice's item id.
                            checkedTextView.setId(item.getId());
                            checkedTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Single choice is enforced by unchecking every row first. The
                                    // CheckedTextView is read as child index 1 of each row layout,
                                    // so the item_multiple layout must keep it there.
                                    for (int i = 0; i < choicesLayout.getChildCount(); i++) {
                                        RelativeLayout child = (RelativeLayout) choicesLayout.getChildAt(i);
                                        CheckedTextView checkedTextView = (CheckedTextView) child.getChildAt(1);
                                        checkedTextView.setChecked(false);
                                    }
                                    checkedTextView.setChecked(true);
                                    // The chosen id is stored on the parent item, so rebuilding
                                    // the choices later checks the same row again.
                                    currentItem.setValue(String.valueOf(item.getId()));

                                    if (type == Item.Type.MULTIPLE_AUTOCLOSE) {
                                        closeToolbarPopoverIfOpen();
                                    }

                                    TalismanServer.INSTANCE.sendNewSettingValue(currentItem.getId(), String.valueOf(item.getId()));
                                }
                            });

                            // The initial check matches the parent's stored value against the
                            // choice id as a string. With no match, nothing is checked.
                            if (String.valueOf(item.getId()).equals(currentItem.getValue())) {
                                checkedTextView.setChecked(true);
                            }

                            ImageView choiceImage = relativeLayout.findViewById(R.id.choiceImage);
                            Bitmap bitmap = ImageLoader.loadBitmap(getActivity(), item.getImageId());
                            choiceImage.setImageBitmap(bitmap);

                            choicesLayout.addView(relativeLayout);
                        }

                        popoverContent.removeAllViewsInLayout();
                        popoverContent.addView(choicesLayout);
                    }
                });

                convertView = multipleLayout;
                break;
            default:
                // Types without a layout show a text placeholder instead of failing.
                TextView unknownTextView = new TextView(getActivity());
                unknownTextView.setText("Item of type " + type + " not implemented");
                convertView = unknownTextView;
        }

        return convertView;
    }

    /**
     * This is thrown by tryResizePopoverToFitContent when the height is already correct, and
     * caught in the pre-draw listener.
     */
    private class PopoverNotResizedException extends Exception {
    }

}
