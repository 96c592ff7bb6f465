package com.zalvalor.talisman;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.zalvalor.talisman.network.WifiStateChangeReceiver;
import com.zalvalor.talisman.service.ProcessMonitorService;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

/**
 * The application object; gives code without a Context the application's one, and starts what
 * runs for the whole app: the device info the about screen shows, the discovery restart on Wi-Fi
 * changes and the monitor that closes a connection left in the background.
 */
public class TalismanApplication extends Application {

    private static TalismanApplication instance;

    public static TalismanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TalismanSharedPreferences.initializeClientInfo(this);
        registerReceiver(new WifiStateChangeReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ContextCompat.startForegroundService(this, new Intent(this, ProcessMonitorService.class));
    }
}
