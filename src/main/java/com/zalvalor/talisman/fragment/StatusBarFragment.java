/*
 * Shows a top status line whose text and colors arrive as UpdateTopStatusBarEvent posts on the
 * Otto bus, handled only while the fragment is resumed. The view starts hidden; a null text hides
 * it and any other text shows it.
 */
package com.zalvalor.talisman.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.UpdateTopStatusBarEvent;
import com.zalvalor.talisman.network.model.Text;
import com.squareup.otto.Subscribe;

public class StatusBarFragment extends Fragment {

    private TextView topStatusBar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        topStatusBar = (TextView) inflater.inflate(R.layout.status_bar_fragment, null);
        // Hidden until the first event with text arrives.
        topStatusBar.setVisibility(View.GONE);
        return topStatusBar;
    }

    @Subscribe
    public void handleUpdateStatusBarEvent(UpdateTopStatusBarEvent event) {
        Text textObject = event.getText();
        String text = textObject.getText();
        if(text == null){
            topStatusBar.setVisibility(View.GONE);
        }
        else{
            topStatusBar.setVisibility(View.VISIBLE);
        }

        // Visibility changes on every event, but text and colors change only when hasNewData is
        // true, so an event without new data can reveal the previous text again.
        if(textObject.hasNewData()){
            topStatusBar.setText(text);
            topStatusBar.setBackgroundColor(textObject.getARGBBackGroundColor());
            topStatusBar.setTextColor(textObject.getARGBTextColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }
}
