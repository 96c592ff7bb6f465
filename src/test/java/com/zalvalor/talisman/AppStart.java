package com.zalvalor.talisman;

import android.content.Intent;

import com.zalvalor.talisman.activity.TalismanLauncherActivity;
import com.zalvalor.talisman.util.LaunchArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start: runs the app from its launcher under Robolectric against the project server
 * named by -Dserver (host:port of the running desktop stand-in), taps the texts of -Dtap in turn
 * and prints each screen the app shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        Screens screens = new Screens();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalismanLauncherActivity.class)
                .putExtra(LaunchArguments.POLYWORKS_SERVER_KEY, System.getProperty("server", "127.0.0.1:28081"));
        screens.start(intent);
        String shown = "";
        String taps = System.getProperty("tap", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            shown = print(screens, shown, 3000);
            System.out.println("tap: " + tap);
            screens.tap(tap);
        }
        print(screens, shown, Long.getLong("seconds", 10) * 1000);
    }

    private static String print(Screens screens, String shown, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            screens.run(200);
            List<String> texts = screens.texts();
            String screen = screens.front().getClass().getSimpleName() + ": " + texts;
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
        }
        return shown;
    }
}
