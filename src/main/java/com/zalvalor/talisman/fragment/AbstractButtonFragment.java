package com.zalvalor.talisman.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.UpdateToolBarEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Button;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the fragments that show a row of server buttons: each button shows its image and label,
 * and a touch is sent to the server.
 */
public abstract class AbstractButtonFragment extends Fragment {

    private final Map<Integer, ImageButton> buttonImages = new HashMap<>();
    private final EventBusSubscriber subscriber = new EventBusSubscriber();
    private LinearLayout buttonsLayout;
    private List<Button> buttons = new ArrayList<>();
    private boolean isToolBar;

    @Override
    public void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(subscriber);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(subscriber);
    }

    /**
     * Replaces the layout's views by one view per button, sharing the row's width. Toolbar buttons
     * fill the toolbar's height; the others are spaced apart.
     */
    protected void populateButtonsLayout(LinearLayout layout, List<Button> buttons, boolean isToolBar) {
        this.buttonsLayout = layout;
        this.buttons = buttons;
        this.isToolBar = isToolBar;
        layout.removeAllViews();
        buttonImages.clear();
        for (final Button button : buttons) {
            View buttonView = getLayoutInflater().inflate(R.layout.item_button_row, layout, false);
            ((TextView) buttonView.findViewById(R.id.textView)).setText(button.getLabel());
            final ImageButton imageButton = buttonView.findViewById(R.id.imageButton);
            imageButton.setImageBitmap(ImageLoader.loadBitmap(getActivity(), button.getImageId()));
            buttonImages.put(button.getId(), imageButton);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    isToolBar ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (!isToolBar && layout.getChildCount() > 0) {
                params.setMargins((int) getResources().getDimension(R.dimen.popover_item_margin), 0, 0, 0);
            }
            buttonView.setLayoutParams(params);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonSelected(button, v);
                }
            });
            layout.addView(buttonView);
        }
    }

    protected void updateButtonImage(int buttonId, int imageId) {
        ImageButton imageButton = buttonImages.get(buttonId);
        if (imageButton != null) {
            imageButton.setImageBitmap(ImageLoader.loadBitmap(getActivity(), imageId));
        }
    }

    protected void buttonSelected(Button button, View selectedButtonImage) {
        TalismanServer.INSTANCE.sendButtonTouchEvent(button.getId());
    }

    /**
     * The horizontal centre of the view in the window's coordinates.
     */
    protected int getCenterXPosition(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0] + view.getWidth() / 2;
    }

    private class EventBusSubscriber {
        /**
         * The connection has already changed the label on the page's buttons, which are the
         * objects shown here, so the row is built again from them.
         */
        @Subscribe
        public void handleUpdateToolBarEvent(UpdateToolBarEvent event) {
            if (buttonsLayout != null) {
                populateButtonsLayout(buttonsLayout, buttons, isToolBar);
            }
        }
    }
}
