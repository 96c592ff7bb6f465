package com.zalvalor.talisman.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Class used to handle WiFi status changes, so we can stop and then restart the ProjectServerBrowser if WiFi has been toggled.<br>
 * After all WiFi bouncing ends, the application waits for #DELAY_MS.
 *
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {
    /**
     * A single shared Handler lets every broadcast cancel the restart queued by the previous one;
     * it is bound to the looper of the thread that loads the class.
     */
    private static final Handler handler = new Handler();
    private static final long DELAY_MS = 5000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any WiFi event within DELAY_MS of the previous one pushes the restart back, so a run of
        // toggles leads to one restart 5000 ms after the last event.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Stop, init and start run in this order so browsing restarts with state built
                // against the current network.
                ProjectServersBrowser.INSTANCE.stopBrowsing();
                ProjectServersBrowser.INSTANCE.init(context);
                ProjectServersBrowser.INSTANCE.startBrowsing();
            }
        }, DELAY_MS);
    }
}
