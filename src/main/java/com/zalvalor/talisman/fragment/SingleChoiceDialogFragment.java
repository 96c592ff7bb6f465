/*
 * Builds a vertical, radio-style list of an item's child options, each row with a label and an
 * image, and sends the chosen option to the server. The item arrives serialized in the arguments,
 * and the row whose id matches the item's current value starts out checked. Tapping a row unchecks
 * every row, checks the tapped one, stores the child id as the item's value, sends it as the
 * setting value and posts a SingleChoiceSelectedEvent. It is a plain platform Fragment whose view
 * is built in code inside onCreateView.
 */
package com.zalvalor.talisman.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.SingleChoiceSelectedEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.util.ImageLoader;

import java.util.List;

public class SingleChoiceDialogFragment extends Fragment {

    public static final String ITEM_KEY = "ITEM_KEY";

    public static Fragment newInstance(Item item) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM_KEY, item);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // setValue below updates this instance; the server is told separately through
        // sendNewSettingValue.
        Item item = (Item) getArguments().getSerializable(ITEM_KEY);
        List<Item> children = item.getItems().getChildren();
        final LinearLayout parent = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(params);
        parent.setBackgroundColor(Color.WHITE);

        for (final Item child : children) {
            // Inflated with attachToRoot false, then added to parent at the end of the loop.
            RelativeLayout itemView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_multiple, container, false);
            final CheckedTextView check = itemView.findViewById(R.id.choice);
            check.setText(child.getLabel());
            // The view id is replaced by the child's id, so R.id.choice can no longer find this
            // view; the click handler reaches it by position instead.
            check.setId(child.getId());
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        RelativeLayout itemView = (RelativeLayout) parent.getChildAt(i);
                        // Expects the CheckedTextView to be the second child of every
                        // item_multiple row; a different row layout breaks this cast.
                        CheckedTextView check = (CheckedTextView) itemView.getChildAt(1);
                        check.setChecked(false);
                    }
                    check.setChecked(true);
                    // The value is stored as the decimal string of the child id, e.g. id 7 becomes
                    // "7", the same form compared at setup.
                    item.setValue(String.valueOf(child.getId()));
                    TalismanServer.INSTANCE.sendNewSettingValue(item.getId(), String.valueOf(child.getId()));
                    TalismanBusProvider.INSTANCE.BUS.post(new SingleChoiceSelectedEvent(child.getId()));
                }
            });
            // E.g. a child with id 3 starts checked when the item's value is "3"; if no child
            // matches, no row is checked.
            if (String.valueOf(child.getId()).equals(item.getValue())){
                check.setChecked(true);
            }
            ImageView imageView = itemView.findViewById(R.id.choiceImage);
            // Each row's image comes from the child's image id.
            imageView.setImageBitmap(ImageLoader.loadBitmap(getActivity(), child.getImageId()));
            parent.addView(itemView);
        }
        return parent;
    }

}
