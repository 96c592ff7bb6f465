/*
 * Renders one page, looked up by page id from TalismanServer, as a column of rows inside a
 * LinearLayout, and sends the user's edits and presses back to the server. onCreate reads the id,
 * registers on the Otto bus and reports the page as shown. onCreateView waits for the first layout
 * pass before it builds rows and reports the display size. The rows are rebuilt when a
 * NewPagesEvent carries a page with the same id, and the fragment removes itself on a matching
 * ClosePageEvent. Editable rows write the new value into the Item model before sending it, so
 * later rebuilds and lookups see it.
 */
package com.zalvalor.talisman.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.adapter.PopOverItemsAdapter;
import com.zalvalor.talisman.adapter.RadioButtonAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ClosePageEvent;
import com.zalvalor.talisman.bus.event.DialogAutoCloseButtonPressedEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.TalismanXMLBuilder;
import com.zalvalor.talisman.network.enums.TalismanXMLDataMessageType;
import com.zalvalor.talisman.network.model.Buttons;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Items;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.ImageLoader;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.zalvalor.talisman.util.UiAutomatorHelper;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class TalismanDialogFragment extends Fragment {

    /**
     * Holds every generated row; generateDialogLayout clears and refills it, and a clicked list
     * row swaps all of its children for one expandable list.
     */
    private LinearLayout content;
    private LinearLayout dialogLabel;
    /**
     * Root of the inflated layout, which carries the page background; several methods declare a
     * local or parameter named view that shadows it.
     */
    private View view;
    /**
     * Created in onCreateView, so the automated-testing helpers that read it depend on the view
     * having been created.
     */
    private LaunchArguments launchArguments;
    /**
     * Key for every server lookup and the value that bus events are matched against.
     */
    private int pageId;
    private TalismanSharedPreferences sharedPreferences;

    private static final String PAGE_ID_KEY = "PAGE_ID_KEY";

    /**
     * The id goes into the arguments bundle rather than a field so that onCreate can read it back
     * whenever the fragment is created.
     */
    public static TalismanDialogFragment newInstance(int pageId) {
        TalismanDialogFragment fragment = new TalismanDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(PAGE_ID_KEY, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is kept across configuration changes, so onCreate and onDestroy, and
        // with them the shown and hidden events and the bus registration, run once per fragment
        // lifetime and not once per rotation.
        setRetainInstance(true);
        pageId = getArguments().getInt(PAGE_ID_KEY);
        sharedPreferences = new TalismanSharedPreferences(TalismanApplication.getInstance().getApplicationContext());
        // Otto delivers events to the @Subscribe methods only while the fragment is registered;
        // onDestroy undoes this.
        TalismanBusProvider.INSTANCE.BUS.register(this);
        TalismanServer.INSTANCE.sendPageShownEvent(pageId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TalismanServer.INSTANCE.sendPageHiddenEvent(pageId);
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.talisman_fragment_dialog, container, false);
        content = view.findViewById(R.id.dialog_overlay_content);
        dialogLabel = view.findViewById(R.id.dialogLabel);
        launchArguments = new LaunchArguments(getActivity());

        // Rows are built after the first layout pass so that setButtonsWidth can read a real
        // measured width from the root view. The listener removes itself, so later layout passes
        // don't rebuild. If the page lookup returns null, no rows are built, but the size is still
        // sent.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Page page = TalismanServer.INSTANCE.getPage(pageId);
                generateDialogLayout(page);
                sendViewSizeToServer();
            }
        });

        return view;
    }

    /**
     * Only the size is re-reported here; the rows are not rebuilt on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sendViewSizeToServer();
    }

    /**
     * Reports the size of the whole default display in pixels, not the size of this fragment's
     * view.
     */
    private void sendViewSizeToServer() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        TalismanServer.INSTANCE.sendViewSizeEvent(pageId, width, height, true);
    }

    /**
     * A null page is ignored and the previous rows stay. Otherwise the title and background are
     * applied first, and then one row group is added per item in list order; getItems() must not
     * be null.
     */
    private void generateDialogLayout(Page page) {
        if (page != null) {
            List<Item> items = page.getItems().getChildren();
            content.removeAllViewsInLayout();
            setDialogTitle(page);
            setViewBackgroundColor(page);
            for (Item item : items) {
                addItemRowView(item);
            }
        }
    }

    /**
     * For DIALOG pages the page title replaces the action bar title and the label is left alone.
     * For other pages the label is hidden when the title repeats the action bar title or is empty:
     * for example, action bar "Settings" and page "settings" hides it, and "Audio" shows it.
     */
    private void setDialogTitle(Page page) {
        String pageTitle = page.getTitle();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        String actionBarTitle = actionBar != null && actionBar.getTitle() != null ? actionBar.getTitle().toString() : null;
        // With no action bar or either title null nothing changes, so the label keeps whatever
        // visibility it had.
        if (pageTitle != null && actionBarTitle != null) {
            if (page.getType() == Page.Type.DIALOG) {
                actionBar.setTitle(pageTitle);
            } else if (pageTitle.equalsIgnoreCase(actionBarTitle) || pageTitle.isEmpty()) {
                dialogLabel.setVisibility(View.GONE);
            } else {
                TextView dialogTitleTextView = dialogLabel.findViewById(R.id.label);
                dialogTitleTextView.setText(pageTitle);
                dialogLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null spacing means no header or footer at all, even when the item has a header label.
     */
    private void addItemRowView(Item item) {
        String header = item.getHeaderLabel();
        Item.Spacing spacing = item.getSpacing();

        if (hasSpacing(spacing)) {
            addHeaderToContent(spacing.getTop(), header);
        }

        addViewToContent(item);

        if (hasSpacing(spacing)) {
            addFooterToContent(spacing.getBottom());
        }
    }

    private void addHeaderToContent(int topSpacing, String header) {
        // The header needs both a label and a positive top spacing; otherwise the row follows the
        // previous one directly.
        if (header != null && topSpacing > 0) {
            // The divider of the row above is hidden so that the header is not drawn under a line.
            removeLastChildDivider();
            LinearLayout headerView = getEmptyLine(topSpacing);

            TextView headerTextView = headerView.findViewById(R.id.header_label);
            headerTextView.setText(header);

            content.addView(headerView);
        }
    }

    private void removeLastChildDivider() {
        // Requires at least two existing children, so a single first row keeps its divider.
        // INVISIBLE keeps the space the divider takes up.
        if (content.getChildCount() > 1) {
            View lastChild = content.getChildAt(content.getChildCount() - 1);
            View dividerView = lastChild.findViewById(R.id.divider);
            if (dividerView != null) {
                dividerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void addViewToContent(Item item) {
        View view;
        // A null type marks a row of buttons. Those buttons set their own content descriptions, so
        // only typed items get one here.
        if (item.getType() == null) {
            view = getButtonsLayout(item);
        } else {
            view = createViewFromItem(item);
            setUiAutomatorContentValue(view, item.getAutomatedTestingName());
        }

        setViewHeight(item, view);
        content.addView(view);
    }

    /**
     * Applies only to items with a frame. For example, a 100 dp frame at density 2 gives 200 px,
     * and a VIEW item on a screen without the high-resolution flag doubles that to 400 px. The new
     * params are built from the ViewGroup.LayoutParams overload, which copies only width and
     * height, so any weight or margins from inflation are dropped.
     */
    private void setViewHeight(Item item, View view) {
        if (item.hasFrame()) {
            boolean isHighResolutionScreen = sharedPreferences.getHighResolutionBooleanValue();
            int height = retrieveHeight(item);
            if (item.getType() == Item.Type.VIEW && !isHighResolutionScreen) {
                height = height * 2;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Paints a black-to-page-colour top-to-bottom gradient. Any exception while building it leaves
     * the background from the layout in place. Opacity is then applied to whichever background the
     * root has, with or without a page colour.
     */
    private void setViewBackgroundColor(Page page) {
        if (page.getBackgroundColor() != null) {
            try {
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLACK, page.getARGBBackGroundColor()});
                shape.setCornerRadius(0);
                view.setBackground(shape);
            } catch (Exception ignored) {}
        }
        int opacity = convertTo255Alpha(page.getOpacity());
        view.getBackground().setAlpha(opacity);
    }

    /**
     * The footer is an empty inflated line whose only effect is its top margin; zero or negative
     * spacing adds nothing.
     */
    private void addFooterToContent(int bottomSpacing) {
        if (bottomSpacing > 0) {
            LinearLayout emptyLine = getEmptyLine(bottomSpacing);
            content.addView(emptyLine);
        }
    }

    /**
     * Inflating with content as parent but not attached makes getLayoutParams return
     * LinearLayout.LayoutParams, which the cast relies on. The spacing becomes a top margin in raw
     * pixels, with no dp conversion.
     */
    private LinearLayout getEmptyLine(int spacing) {
        LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_header_footer_layout, content, false);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        linearLayoutParams.setMargins(0, spacing, 0, 0);
        return view;
    }

    /**
     * For example, 48 dp at a density of 3 gives 144 px.
     */
    private float convertDPToPixel(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds one horizontal row. Every child gets weight 1, so the children share the width
     * equally. A button with no type becomes a label button, an image button or an embedded item
     * view, and an AUTOCLOSE button becomes a plain button that posts a bus event. Buttons of any
     * other type add nothing.
     */
    private View getButtonsLayout(Item item) {
        Buttons buttons = item.getButtons();
        LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_buttons_row, content, false);

        setButtonsWidth(buttons, view);

        // This one params object is shared by the first button and by every embedded item view.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (final com.zalvalor.talisman.network.model.Button button : buttons.getButtons()) {
            View viewButton;

            com.zalvalor.talisman.network.model.Button.Type type = button.getType();
            if (type == null) {
                if (button.getItem() == null) {
                    if (button.getLabel() != null && !button.getLabel().isEmpty()) {
                        viewButton = createButtonRow(button, v -> {
                            // The page is fetched at click time, so the XML reflects the current
                            // server state, not the page this row was built from.
                            StringBuilder xml = TalismanXMLBuilder.buildDialogButtonPressedInfo(TalismanServer.INSTANCE.getPage(pageId));
                            TalismanServer.INSTANCE.sendXmlData(xml.toString(), TalismanXMLDataMessageType.rfbDialogEvent);
                        });
                    } else {
                        // Without a label the button is shown as an image and reports its own id
                        // instead of the dialog XML.
                        viewButton = createImageButtonRow(button, v -> TalismanServer.INSTANCE.sendButtonTouchEvent(button.getId()));
                    }

                    // Only the first child has no gap; each later one gets a left margin. With
                    // three buttons and margin m, the offsets are 0, m and m.
                    if (view.getChildCount() == 0) {
                        viewButton.setLayoutParams(layoutParams);
                    } else {
                        LinearLayout.LayoutParams marginsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        marginsLayoutParams.setMargins((int) getResources().getDimension(R.dimen.popover_item_margin), 0, 0, 0);
                        viewButton.setLayoutParams(marginsLayoutParams);
                    }

                    setUiAutomatorContentValue(viewButton, button.getAutomatedTestingName());
                    view.addView(viewButton);
                } else {
                    // An embedded item never gets the left margin, even when it isn't first.
                    viewButton = createViewFromItem(button.getItem());
                    viewButton.setLayoutParams(layoutParams);
                    setUiAutomatorContentValue(viewButton, button.getItem().getAutomatedTestingName());
                    view.addView(viewButton);
                }
            } else if (type == com.zalvalor.talisman.network.model.Button.Type.AUTOCLOSE) {
                // The press stays inside the app and goes out as a bus event; nothing is sent to
                // the server here.
                Button plainButton = createButtonRow(button, v -> TalismanBusProvider.INSTANCE.BUS.post(new DialogAutoCloseButtonPressedEvent()));

                if (view.getChildCount() == 0) {
                    plainButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams marginsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    marginsLayoutParams.setMargins((int) getResources().getDimension(R.dimen.popover_item_margin), 0, 0, 0);
                    plainButton.setLayoutParams(marginsLayoutParams);
                }

                // Replaces any colour set by setButtonBackground in createButtonRow, so AUTOCLOSE
                // buttons always use the selector and black text.
                plainButton.setBackground(getResources().getDrawable(R.drawable.button_selector));
                plainButton.setTextColor(Color.BLACK);
                view.addView(plainButton);
            }
        }
        return view;
    }

    /**
     * A width below 1 is read as a fraction of the root view's measured width; for example, 0.5
     * with 1080 px measured gives 540 px. A width of 1 or more leaves the inflated width.
     * this.view is needed because the parameter shadows the field.
     */
    private void setButtonsWidth(Buttons buttons, LinearLayout view) {
        double width = buttons.getWidth();
        if (width < 1) {
            // Fraction of the dialog's root view width
            int measuredWidth = this.view.getMeasuredWidth();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) (measuredWidth * width);
            view.setLayoutParams(params);
        }
    }

    /**
     * The bitmap is looked up from the button's image id when the button is created.
     */
    private View createImageButtonRow(com.zalvalor.talisman.network.model.Button button, View.OnClickListener onClickListener) {
        ImageButton viewButton = (ImageButton) getActivity().getLayoutInflater().inflate(R.layout.item_dialog_image_button_row, content, false);
        viewButton.setImageBitmap(ImageLoader.loadBitmap(getActivity(), button.getImageId()));
        viewButton.setOnClickListener(onClickListener);
        setUiAutomatorContentValue(viewButton, button.getAutomatedTestingName());
        return viewButton;
    }

    private Button createButtonRow(com.zalvalor.talisman.network.model.Button button, View.OnClickListener onClickListener) {
        Button viewButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.item_dialog_button_row, content, false);
        viewButton.setText(button.getLabel());
        viewButton.setOnClickListener(onClickListener);
        setButtonBackground(button, viewButton);
        setUiAutomatorContentValue(viewButton, button.getAutomatedTestingName());
        return viewButton;
    }

    /**
     * A colour replaces the layout background with a flat ColorDrawable and adds its own press
     * feedback: alpha 128 of 255 while pressed, back to 255 on release or cancel. Returning false
     * lets the click listener still fire.
     */
    private void setButtonBackground(com.zalvalor.talisman.network.model.Button button, Button viewButton) {
        if (button.getBackgroundColor() != null) {
            viewButton.setBackground(null);
            int backgroundColor = button.getARGBBackGroundColor();
            viewButton.setBackground(new ColorDrawable(backgroundColor));
            viewButton.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewButton.getBackground().setAlpha(128);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        viewButton.getBackground().setAlpha(255);
                        break;
                }
                return false;
            });
        }
    }

    /**
     * Maps each item type to a row view. Editable rows update the Item model, the row text and the
     * server from their click handlers, and any unhandled type gets a placeholder text row.
     */
    private View createViewFromItem(final Item item) {
        final Item.Type type = item.getType();
        View viewItem;
        switch (type) {
            case VIEW:
                LinearLayout viewContainerLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_view_layout, content, false);
                // The fragment transaction runs asynchronously, after the container has been added
                // to content, which the replace by id needs. Allowing state loss lets it commit
                // even after state has been saved.
                getFragmentManager().beginTransaction().replace(R.id.item_view_layout_content, BaseRenderingFragment.newInstance(pageId)).commitAllowingStateLoss();
                return viewContainerLayout;
            case PROGRESS: {
                String itemValue = item.getValue();
                // The value is a fraction: "0.42" shows 42 percent, and null or empty shows 0.
                // Non-numeric text makes Float.valueOf throw.
                int percentageValue = itemValue == null || itemValue.isEmpty() ? 0 : convertProgressValueToPercentageValue(itemValue);
                RelativeLayout viewRow = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_progress_row, content, false);
                ProgressBar progressBar = viewRow.findViewById(R.id.progressBar);
                progressBar.setProgress(percentageValue);

                TextView labelView = viewRow.findViewById(R.id.progressBarLabel);
                labelView.setText(item.getLabel());

                return viewRow;
            }
            case DECIMAL:
            case UNSIGNED_DECIMAL:
            case INTEGER:
            case UNSIGNED_INTEGER:
            case TEXT:
                RelativeLayout textViewRow = setupParentLayout(item);
                // Each click opens a new edit dialog seeded with the current value, with a
                // keyboard chosen by the item type. OK stores the text, updates the subtitle,
                // sends it and hides the keyboard; Cancel only hides the keyboard. Beyond the
                // input type, the text is sent as typed.
                textViewRow.setOnClickListener(v -> {
                    final EditText textEntry = new EditText(getActivity());
                    textEntry.setText(item.getValue());

                    if (type == Item.Type.TEXT) {
                        textEntry.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else if (type == Item.Type.DECIMAL) {
                        textEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else if (type == Item.Type.UNSIGNED_DECIMAL) {
                        textEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else if (type == Item.Type.INTEGER) {
                        textEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else if (type == Item.Type.UNSIGNED_INTEGER) {
                        textEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    new AlertDialog.Builder(getActivity()).setTitle(item.getLabel()).setView(textEntry).setPositiveButton(R.string.UIString_9, (dialog, id) -> {
                        TextView newTextValue = textViewRow.findViewById(R.id.item_parent_subtitle);
                        item.setValue(textEntry.getText().toString());
                        newTextValue.setText(item.getValue());
                        TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), item.getValue());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
                    }).setNegativeButton(R.string.UIString_14, (dialog, id) -> {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
                    }).show();

                    // The entry is focused first so that the toggled soft keyboard attaches to it;
                    // toggling opens the keyboard when it is hidden.
                    textEntry.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                });

                return textViewRow;
            case READONLY:
                return setupParentLayout(item);
            case TOGGLE:
                viewItem = getActivity().getLayoutInflater().inflate(R.layout.item_toggle_dialog_row, content, false);
                // Read-only items disable the row, the label and the checkbox together.
                viewItem.setEnabled(!item.isReadonly());

                final TextView label = viewItem.findViewById(R.id.label);
                label.setText(item.getLabel());
                label.setEnabled(!item.isReadonly());

                final CheckBox checkbox = viewItem.findViewById(R.id.checkbox);
                // Looks up a framework drawable by name at run time. A result of 0 means it wasn't
                // found, and the checkbox keeps its default look.
                final int checkDrawableId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
                if (checkDrawableId != 0)
                    checkbox.setButtonDrawable(checkDrawableId);
                // BooleanUtils reads values such as "true", "on" or "yes" as checked; null or
                // anything unrecognised is unchecked.
                checkbox.setChecked(BooleanUtils.toBoolean(item.getValue()));
                checkbox.setEnabled(!item.isReadonly());

                viewItem.setOnClickListener(v -> {
                    checkbox.setChecked(!checkbox.isChecked());
                    // The value is stored back as "on" or "off", whatever form it arrived in.
                    item.setValue(BooleanUtils.toStringOnOff(checkbox.isChecked()));
                    TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), item.getValue());
                });
                return viewItem;
            case LIST:
            case LIST_AUTOCLOSE:
                final RelativeLayout listRow = setupParentLayout(item);
                // On click, every row in content is replaced by an expandable list of the children
                // with all groups expanded. The rows come back only when generateDialogLayout runs
                // again. A child click sends that child's id and is consumed.
                listRow.setOnClickListener(v -> {
                    List<Item> items = item.getItems().getChildren();

                    ExpandableListView expandableListView = (ExpandableListView) getActivity().getLayoutInflater().inflate(R.layout.item_list_row, content, false);
                    expandableListView.setAdapter(new PopOverItemsAdapter(getActivity().getApplicationContext(), items));
                    expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, childId) -> {
                        Item childItem = (Item) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                        TalismanServer.INSTANCE.sendButtonTouchEvent(childItem.getId());
                        return true;
                    });

                    int groupCount = expandableListView.getExpandableListAdapter().getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        expandableListView.expandGroup(i);
                    }

                    content.removeAllViewsInLayout();
                    content.addView(expandableListView);
                });
                return listRow;
            case RADIO_BUTTON:
            case MULTIPLE:
            case MULTIPLE_AUTOCLOSE:
                final RelativeLayout buttonLayout = setupParentLayout(item);
                buttonLayout.setOnClickListener(v -> {
                    // The selected index is the child whose id, as a string, equals the item's
                    // value. When ids repeat, the last match wins; -1 means nothing is
                    // preselected.
                    List<Item> items = item.getItems().getChildren();
                    int selectedIndex = -1;
                    for (int i = 0; i < items.size(); i++) {
                        Item child = items.get(i);
                        if (item.getValue() != null && item.getValue().equals(String.valueOf(child.getId()))) {
                            selectedIndex = i;
                        }
                    }

                    RadioButtonAdapter adapter = new RadioButtonAdapter(getActivity(), items, selectedIndex);
                    // The dialog is created before the adapter listener is set because that
                    // listener dismisses it. Both the single-choice callback and the adapter
                    // listener perform the same store, send, subtitle update and dismiss.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(item.getLabel())
                            .setSingleChoiceItems(adapter, selectedIndex, (dialogInterface, which) -> {
                                Item chosenItem = items.get(which);
                                item.setValue(String.valueOf(chosenItem.getId()));
                                TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), item.getValue());
                                TextView subTitleTextView = buttonLayout.findViewById(R.id.item_parent_subtitle);
                                subTitleTextView.setText(chosenItem.getLabel());
                                dialogInterface.dismiss();
                            })
                            .setNegativeButton(R.string.UIString_14, (dialogInterface, which) -> dialogInterface.cancel()).create();

                    adapter.setOnItemSelectedListener(position -> {
                        Item chosenItem = items.get(position);
                        item.setValue(String.valueOf(chosenItem.getId()));
                        TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), item.getValue());
                        TextView subTitleTextView = buttonLayout.findViewById(R.id.item_parent_subtitle);
                        subTitleTextView.setText(chosenItem.getLabel());
                        dialog.dismiss();
                    });

                    dialog.show();

                    // In automated testing mode this runs after show(), so the page element names
                    // the opened selection.
                    appendUiAutomatorPageItemElement(TalismanServer.INSTANCE.getPage(pageId), item);
                });
                return buttonLayout;
            default:
                TextView defaultView = new TextView(getActivity());
                defaultView.setText("Item of type " + type + " not implemented");
                return defaultView;
        }
    }

    /**
     * Truncates toward zero: "0.755" gives 75.
     */
    private int convertProgressValueToPercentageValue(String itemValue) {
        return (int) (Float.valueOf(itemValue) * 100);
    }

    /**
     * A dp frame takes precedence and is converted to pixels; otherwise the pixel frame is used as
     * it is and must be present.
     */
    private int retrieveHeight(Item item) {
        Item.Frame frame = item.getFrame();
        return frame == null ? item.getPixelFrame().getHeight() : (int) convertDPToPixel(frame.getHeight());
    }

    /**
     * Inflates the shared title and subtitle row. The subtitle shows the current value or the
     * chosen child's label. Both image views load the same image id, and each is hidden when the
     * bitmap is null.
     */
    private RelativeLayout setupParentLayout(Item item) {
        RelativeLayout view;
        view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_dialog_parent, content, false);
        TextView titleView = view.findViewById(R.id.item_parent_title);
        titleView.setText(item.getLabel());

        String subtitle = retrieveCurrentValue(item);
        TextView subTitleView = view.findViewById(R.id.item_parent_subtitle);
        subTitleView.setText(subtitle);

        ImageView imageView = view.findViewById(R.id.item_parent_image);
        Bitmap image = ImageLoader.loadBitmap(getActivity(), item.getImageId());
        imageView.setImageBitmap(image);
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);

        ImageView subImageView = view.findViewById(R.id.item_parent_image_subtitle);
        Bitmap subImage = ImageLoader.loadBitmap(getActivity(), item.getImageId());
        subImageView.setImageBitmap(subImage);
        subImageView.setVisibility(subImage == null ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * With children, returns the label of the child whose id string equals the value, or "" when
     * none matches. Without children, returns the raw value, which may be null.
     */
    private String retrieveCurrentValue(Item item) {
        Items children = item.getItems();
        if (children != null) {
            for (Item childItem : children.getChildren()) {
                if (String.valueOf(childItem.getId()).equals(item.getValue())) {
                    return childItem.getLabel();
                }
            }
            return "";
        } else {
            return item.getValue();
        }
    }

    private void updateUiAutomatorPageElement(Page page) {
        if (launchArguments.isInAutomatedTestingMode()) {
            UiAutomatorHelper.updateUiAutomatorPageElementValue(getActivity(), page.getUiAutomationElementName());
        }
    }

    private void appendUiAutomatorPageItemElement(Page page, Item item) {
        if (launchArguments.isInAutomatedTestingMode() && page != null && item != null) {
            // The element value becomes the page's element name followed by the item label in
            // parentheses, for example "Name (Volume)".
            UiAutomatorHelper.updateUiAutomatorPageElementValue(getActivity(), page.getUiAutomationElementName() + " (" + item.getLabel() + ")");
        }
    }

    /**
     * Content descriptions are set only in automated testing mode, so they are left untouched in
     * normal runs.
     */
    private void setUiAutomatorContentValue(View view, String name) {
        if (launchArguments.isInAutomatedTestingMode()) {
            view.setContentDescription(name);
        }
    }

    @Subscribe
    public void handleNewPagesEvent(NewPagesEvent event) {
        List<Page> pages = event.getPages();
        for (Page page : pages) {
            if (pageId == page.getId()) {
                generateDialogLayout(page);
                updateUiAutomatorPageElement(page);
            }
        }
    }

    @Subscribe
    public void handleClosePageEvent(ClosePageEvent event) {
        int closedPageId = event.getPageId();
        if (pageId == closedPageId) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Opacity runs from 0 to 1 and is truncated: 1.0 gives 255 and 0.5 gives 127.
     */
    private int convertTo255Alpha(float alpha) {
        return (int) (alpha * 255);
    }

    private boolean hasSpacing(Item.Spacing spacing) {
        return spacing != null;
    }
}
