/*
 * Robolectric tests of a connection's life from the app's side: answered and unanswered pings,
 * disconnect messages, a lost socket, and server info, language, indicator and sounds sent by the
 * server. They also cover compass readings, the process monitor service and a Wi-Fi change. Six of
 * the seven tests open navigation through a StandIn, drive it with text commands through send, and
 * check either the screens or the text standIn awaits. After each test the screens are closed, and
 * so is the connection of the shared TalismanServer.INSTANCE.
 */
package com.zalvalor.talisman.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.activity.NavigationActivity;
import com.zalvalor.talisman.activity.ProjectsListActivity;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ProjectListUpdateEvent;
import com.zalvalor.talisman.service.ProcessMonitorService;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLifeTest {

    private final Screens screens = new Screens();
    /**
     * The Robolectric application serves as the context for strings, preferences, system services
     * and stored files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    @Test
    public void pingsAreAnsweredAndUnansweredOnesEndInTheDisconnectionAlert() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            // The first ping must reach standIn before answers are turned off. The unanswered
            // pings that follow must end in the ErrorString_5 alert, and OK must lead to the
            // projects list with the server disconnected.
            standIn.await(screens, "ping");
            standIn.send("ping off");
            screens.await("the disconnection alert", () -> screens.texts().contains(context.getString(R.string.ErrorString_5)));
            screens.tap("OK");
            screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
            assertFalse(TalismanServer.INSTANCE.isConnected());
        }
    }

    @Test
    public void aDisconnectionShowsItsTextOrGoesStraightToTheProjectsList() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            // A disconnect that carries text shows that text in an alert, which OK dismisses.
            standIn.send("disconnect The project was closed");
            screens.await("the message", () -> screens.texts().contains("The project was closed"));
            screens.tap("OK");
            screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);

            standIn.openNavigation(screens);
            // A disconnect without text, sent after navigation is opened again, must reach the
            // projects list with no alert to tap.
            standIn.send("disconnect");
            screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
        }
    }

    @Test
    public void aLostConnectionShowsItsMessageAndLeadsToTheProjectsList() throws Exception {
        // This is not a try-with-resources block, because closing standIn partway through is the
        // event under test, and the app must answer it with ErrorString_4.
        StandIn standIn = new StandIn();
        standIn.openNavigation(screens);
        standIn.close();
        screens.await("the message", () -> screens.texts().contains(context.getString(R.string.ErrorString_4)));
        screens.tap("OK");
        screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
    }

    @Test
    public void serverInfoLanguageIndicatorAndSoundsFromTheServerTakeEffect() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            // server-info takes name|workspace|extra. The extra part is awaited on screen, and the
            // name must be stored as the name of the last connected project.
            standIn.send("server-info Blade v2|Workspace B|Second line");
            screens.await("the new header", () -> screens.texts().contains("Second line"));
            TalismanSharedPreferences preferences = new TalismanSharedPreferences(context);
            assertEquals("Blade v2", preferences.getLastConnectedProject().getName());

            standIn.send("language 1");
            // Language id 1 must end up saved as the language fr.
            screens.await("the saved language", () -> preferences.getLanguage(Locale.ENGLISH).getLanguage().equals("fr"));
            // The settings are opened through the options handler to show that the saved language
            // took effect. A French label is awaited, and then the page is finished to return to
            // navigation.
            screens.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            screens.await("the settings in French", () -> screens.texts().contains("Haute résolution"));
            screens.front().finish();
            screens.await("the navigation screen", () -> screens.front() instanceof NavigationActivity);

            standIn.send("indicator on");
            screens.await("the activity indicator", () ->
                    ((android.view.ViewGroup) screens.front().findViewById(R.id.progressBar)).getChildAt(0).getVisibility() == View.VISIBLE);

            // Robolectric's MediaPlayer shadow needs media info registered for a data source. This
            // registers a 300 ms duration, with no preparation delay, for sound_7.wav in the app's
            // files folder, where sound 7 is expected to be saved.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(context.getFileStreamPath("sound_7.wav"))),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
            List<MediaPlayer> players = new ArrayList<>();
            // Every MediaPlayer created from here on is collected, so the test can check whether
            // the first one is playing.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            standIn.send("sound 7");
            // A WAV header alone is 44 bytes, so a longer file shows that sample data was written
            // as well.
            screens.await("the saved sound", () -> context.getFileStreamPath("sound_7.wav").length() > 44);
            standIn.send("play 7");
            screens.await("the sound to play", () -> !players.isEmpty() && players.get(0).isPlaying());
        }
    }

    @Test
    public void compassReadingsReachTheServer() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        // Sensors are added to the shadow SensorManager so that getDefaultSensor finds an
        // accelerometer and a magnetometer, for both the app and the test.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            // Gravity straight along the z axis is sent first, then a field reading, to every
            // registered listener. Together they must produce a compass magnetic message.
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0f, 0f, 9.81f}).build());
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0f, 30f, -20f}).build());
            standIn.await(screens, "compass magnetic");
        }
    }

    @Test
    public void theMonitorStartsWithTheAppAndClosesAConnectionLeftInTheBackground() throws Exception {
        // Starting the application must already have started ProcessMonitorService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProcessMonitorService.class.getName(), started.getComponent().getClassName());
        // A monitor that ran and stopped before leaves the next one watching.
        Robolectric.buildService(ProcessMonitorService.class, started).create().destroy();
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            assertTrue(TalismanServer.INSTANCE.isConnected());

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A single process entry for this package, marked IMPORTANCE_CACHED, makes the app
            // appear to run in the background.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    context.getPackageName(), 1, new String[0]);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf(activityManager).setProcesses(List.of(process));
            // startCommand, with flags 0 and start id 1, runs the monitor's onStartCommand against
            // that process list.
            ServiceController<ProcessMonitorService> monitor = Robolectric.buildService(ProcessMonitorService.class, started)
                    .create().startCommand(0, 1);
            screens.run(500);
            // With the looper run for 500 ms and the clock moved 16 s ahead, the monitor must
            // close the connection that was left in the background.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
            screens.await("the connection to close", () -> !TalismanServer.INSTANCE.isConnected());
            monitor.destroy();
        }
    }

    @Test
    public void aWifiChangeRestartsBrowsing() {
        // An anonymous Otto subscriber counts ProjectListUpdateEvents. toString exposes the count
        // because the variable's type is Object, so the field cannot be read through it.
        Object listener = new Object() {
            int updates;

            @Subscribe
            public void handleProjectListUpdateEvent(ProjectListUpdateEvent event) {
                updates++;
            }

            @Override
            public String toString() {
                return String.valueOf(updates);
            }
        };
        // The browser is initialised with the context before the NETWORK_STATE_CHANGED_ACTION
        // broadcast is sent.
        ProjectServersBrowser.INSTANCE.init(context);
        TalismanBusProvider.INSTANCE.BUS.register(listener);
        try {
            context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            screens.run(100);
            // After the clock moves 6 s ahead, at least one list update must follow, and browsing
            // must be on again.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            screens.await("the browser to stop and start again", () -> !listener.toString().equals("0"));
            assertTrue(ProjectServersBrowser.INSTANCE.isBrowsing());
        } finally {
            // Unregistering in finally keeps this listener off the shared bus for later tests,
            // even when an assertion fails.
            TalismanBusProvider.INSTANCE.BUS.unregister(listener);
        }
    }
}
