package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientSettingsActivityTest {

    private final Screens screens = new Screens();

    @After
    public void disconnect() {
        // The connection lives on the shared TalismanServer.INSTANCE, so it is closed after each
        // test to keep it from carrying over into the next one.
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    /**
     * Opens the name dialog from the list footer, fills its text field found through
     * Screens.editText, confirms, and waits for the dialog to go, so the caller reads the value
     * already stored.
     */
    private void typeServerName(String name) {
        screens.tap("Other server...");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.await("the name dialog to close", () -> !dialog.isShowing());
    }

    /**
     * Settings are opened from the menu of a freshly started projects list, and the "Automatic
     * discovery" row shows that they are on screen.
     */
    private void openSettings() {
        screens.start(ProjectsListActivity.getIntent(RuntimeEnvironment.getApplication()));
        screens.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        screens.await("the settings", () -> screens.texts().contains("Automatic discovery"));
    }

    @Test
    public void aTypedServerReplacesDiscoveryAndResetRestoresIt() throws Exception {
        try (StandIn standIn = new StandIn()) {
            openSettings();
            screens.tap("Automatic discovery");
            screens.tap("Project server");
            // Leaving the list and coming back keeps one "Other server..." row.
            screens.front().startActivity(new Intent(screens.front(), HelpActivity.class));
            screens.await("help", () -> screens.front() instanceof HelpActivity);
            screens.front().finish();
            screens.await("the project servers", () -> screens.front() instanceof ClientSettingsActivity);
            assertEquals(1, ((ListView) screens.front().findViewById(android.R.id.list)).getFooterViewsCount());
            TalismanSharedPreferences preferences = new TalismanSharedPreferences(screens.front());
            // An empty name is accepted and stored as empty.
            typeServerName("");
            assertEquals("", preferences.getProjectServerValue().getName());
            // A real address turns automatic discovery off.
            typeServerName("127.0.0.1");
            assertFalse(preferences.getAutomaticDiscoveryValue());

            screens.start(ProjectsListActivity.getIntent(RuntimeEnvironment.getApplication()));
            screens.await("the typed server's projects", () -> screens.texts().contains("Engine block"));

            openSettings();
            screens.tap("Reset settings");
            // The first tap opens the confirmation; the second confirms it and returns to the
            // projects list.
            screens.tap("Reset");
            screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
            // Reset brings discovery back and clears the typed name.
            assertTrue(preferences.getAutomaticDiscoveryValue());
            assertEquals("", preferences.getProjectServerValue().getName());
        }
    }

    @Test
    public void aboutLegalLicencesHelpAndTheDemoVideoOpen() {
        openSettings();
        screens.tap("About");
        screens.await("about", () -> screens.texts().contains("Device ID"));
        assertTrue(screens.texts().contains("Talisman 1.0 (build 1)"));
        // The device ID shows as 32 lowercase hex digits.
        assertTrue(screens.texts().stream().anyMatch(text -> text.matches("[0-9a-f]{32}")));
        screens.tap("Legal information");
        screens.tap("Open source licenses");
        screens.await("the licences", () -> screens.texts().stream().anyMatch(text -> text.contains("Apache License")));

        screens.start(ProjectsListActivity.getIntent(RuntimeEnvironment.getApplication()));
        screens.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        screens.await("help", () -> screens.front() instanceof HelpActivity);
        screens.front().finish();
        screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);

        screens.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_demo_video));
        // The video opens outside the app, so the test checks the intent the menu started rather
        // than a screen.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
    }

    @Test
    public void changingADisplaySettingWhileConnectedReachesTheServer() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            // Waits for the settings sent at connect time, with high definition on, before
            // toggling it.
            standIn.await(screens, "<highdefinition>on</highdefinition>");
            screens.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            screens.tap("High resolution");
            standIn.await(screens, "client settings (changed) <clientsettings><highdefinition>off</highdefinition></clientsettings>");
            // The view size goes first, as the settings screen sends it.
            int viewSize = standIn.indexOf("view size page -1");
            // Both positions come from the log: a view size that was never logged gives -1 and
            // fails the first half, and it must come before the settings message.
            assertTrue(viewSize >= 0 && viewSize < standIn.indexOf("client settings (changed)"));
        }
    }
}
