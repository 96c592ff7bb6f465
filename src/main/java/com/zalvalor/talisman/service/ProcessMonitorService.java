/*
 * Watches from a background service whether the app's own process is in the foreground, and closes
 * the shared TalismanServer connection once the process has stayed in the background too long.
 * onCreate() promotes the service to the foreground with an ongoing notification on API 26 and
 * later. onHandleIntent() polls the process importance every 100 ms on the IntentService worker
 * thread, and onDestroy() closes the connection and clears running to end that loop. The lock
 * state, foreground flag and timer are static, so they persist across service instances in the
 * same process.
 */
package com.zalvalor.talisman.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.activity.TalismanLauncherActivity;
import com.zalvalor.talisman.network.TalismanServer;

import java.util.List;

public class ProcessMonitorService extends IntentService {

    private static final int SERVICE_NOTIFICATION_ID = 1338;

    private static final long BACKGROUND_CONNECTION_TIMEOUT_MS = 15000;

    /**
     * Only logged when the keyguard state changes; nothing else reads it.
     */
    private static boolean isDeviceLocked = false;

    /**
     * Starts true so the first background poll records the timer start rather than comparing
     * against an unset timestamp.
     */
    private static boolean isProcessInForeground = true;

    /**
     * Volatile because onDestroy() clears it on a different thread from the one polling it.
     */
    private static volatile boolean running = true;

    /**
     * elapsedRealtime() at the first background observation.
     */
    private static long timestamp;

    public ProcessMonitorService() {
        super("ProcessMonitorService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started again after onDestroy polls again.
        running = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel();
            startForeground(
                    SERVICE_NOTIFICATION_ID,
                    createPersistentNotification(
                            getBaseContext().getString(R.string.process_monitor_service_title),
                            getBaseContext().getString(R.string.process_monitor_service_message)));
        }
        Log.e("ProcessMonitorService", "Service created");
    }

    @Override
    public void onDestroy() {
        closeServerConnectionIfOpened();
        running = false;
        super.onDestroy();
        Log.e("ProcessMonitorService", "Service stopped");
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupNotificationChannel() {
        String channelId = getBaseContext().getString(R.string.process_monitor_service_channel_id);
        CharSequence channelName = getBaseContext().getString(R.string.process_monitor_service_channel_name);
        // IMPORTANCE_NONE with no lights, vibration or sound keeps the service notification
        // silent.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification createPersistentNotification(String title, String message) {
        String channelId = getBaseContext().getString(R.string.process_monitor_service_channel_id);
        Intent intent = new Intent(this, TalismanLauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification ID doubles as the request code, and FLAG_IMMUTABLE is added from API
        // 23, where it is available.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        ProcessMonitorService.SERVICE_NOTIFICATION_ID,
                        intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setSmallIcon(R.mipmap.ic_notify_launcher)
                .setOngoing(true)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent)
                .build();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final String myPackage = getApplicationContext().getPackageName();

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Each pass reads the lock state, scans the running processes for the one named after this
        // package, then sleeps 100 ms.
        while (running) {
            boolean deviceLocked = km.inKeyguardRestrictedInputMode();
            if(deviceLocked != isDeviceLocked) {
                isDeviceLocked = deviceLocked;
                Log.d("ProcessMonitorService", "deviceLocked " + isDeviceLocked);
            }
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (myPackage.equals(processInfo.processName)) {

                    // Traced: the first background poll at elapsedRealtime 1000 records timestamp
                    // 1000, and later polls close the connection once the clock passes 16000. A
                    // foreground poll sets the flag again, so the next move to the background
                    // restarts the timer. Other importance values leave the state unchanged.
                    switch (processInfo.importance) {
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            ProcessMonitorService.isProcessInForeground = true;
                            break;
                        // Process went to background: start the timeout, then close the connection once it expires
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                            if (ProcessMonitorService.isProcessInForeground) {
                                ProcessMonitorService.isProcessInForeground = false;
                                timestamp = SystemClock.elapsedRealtime();
                            }
                            else if(isConnectionTimeoutReached()) {
                                closeServerConnectionIfOpened();
                            }
                            break;
                        default:
                            break;


                    }
                }
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // An interrupt ends polling, and onHandleIntent returns.
                running = false;
            }
        }
        Log.e("ProcessMonitorService", "Stopping self");
    }

    private boolean isConnectionTimeoutReached() {
        // Strictly greater than the timeout; elapsedRealtime also counts time the device spends
        // asleep.
        return SystemClock.elapsedRealtime() - timestamp > BACKGROUND_CONNECTION_TIMEOUT_MS;
    }

    /**
     * Called from both onDestroy() and the polling loop. A NullPointerException from the
     * connection check or the close is caught and logged, so neither caller fails when the server
     * object is gone.
     */
    private void closeServerConnectionIfOpened() {
        try {
            if (TalismanServer.INSTANCE.isConnected()) {
                TalismanServer.INSTANCE.closeConnection();
            }
        }
        catch (NullPointerException e) {
            Log.e("ProcessMonitorService", "Server instance lost");
        }
    }
}
