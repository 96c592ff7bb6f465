/*
 * Shows a full-screen busy overlay and blocks touch input to the host window while the server's
 * activity indicator is on. Visibility comes from three sources in order: the saved instance
 * state, then the server's current indicator flag in onCreateView, then
 * ActivityIndicatorUpdateEvent posts received over the Otto bus while the fragment is resumed.
 * Whenever the overlay is made visible the window gets FLAG_NOT_TOUCHABLE, and the hide event and
 * onDestroyView clear it, so showing and clearing must stay paired.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ActivityIndicatorUpdateEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.squareup.otto.Subscribe;

public class ProgressBarFragment extends Fragment {

    /**
     * Root of the inflated overlay. It is null until onCreateView runs, and the event handler and
     * onSaveInstanceState dereference it.
     */
    private FrameLayout layout;
    private static final String PROGRESS_BAR_KEY = "PROGRESS_BAR_KEY";

    public static Fragment newInstance() {
        return new ProgressBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (FrameLayout) inflater.inflate(R.layout.progress_dialog, null);
        if (savedInstanceState != null) {
            // Defaults to GONE when the key is missing, so a bundle without the key leaves the
            // overlay hidden.
            int visibility = savedInstanceState.getInt(PROGRESS_BAR_KEY, View.GONE);
            layout.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // Touch blocking belongs to the window, not the view, so it is applied again when
                // a restored overlay comes back visible.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
        // Checked after the saved state so the live indicator wins: a saved GONE becomes VISIBLE
        // if the server still reports the indicator on.
        if (TalismanServer.INSTANCE.isActivityIndicatorDisplayed()) {
            layout.setVisibility(View.VISIBLE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the touch block whenever the view goes away; without this the activity would stay
        // unresponsive after the overlay is removed.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Subscribe
    public void handleActivityIndicatorUpdateEvent(ActivityIndicatorUpdateEvent event) {
        // true shows the overlay, disables the action bar home button and blocks touches; false
        // reverses all three.
        if (event.value) {
            layout.setVisibility(View.VISIBLE);
            setHomeButtonEnabled(false);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Raises the overlay above its siblings in the parent so it covers them.
            layout.bringToFront();

        } else {
            layout.setVisibility(View.GONE);
            setHomeButtonEnabled(true);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Does nothing when the host is not an AppCompatActivity or has no support action bar.
     */
    private void setHomeButtonEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(enabled);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw visibility int (VISIBLE, INVISIBLE or GONE), which onCreateView restores.
        outState.putInt(PROGRESS_BAR_KEY, layout.getVisibility());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so indicator events posted
        // while it is paused never reach this handler.
        TalismanBusProvider.INSTANCE.BUS.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }
}
