/*
 * Robolectric tests that drive the app's settings and selection pages against a StandIn. Each test
 * opens navigation and taps into a page. It then checks what the page shows and which text standIn
 * receives for each change. After each test the Screens is closed, and so is the connection of the
 * TalismanServer.INSTANCE singleton, so no connection carries over into the next test.
 */
package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.network.TalismanServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndSelectionTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own Screens.
     */
    private final Screens screens = new Screens();

    /**
     * The server is a singleton shared by every test, so its connection is closed here explicitly
     * rather than left to the test instance.
     */
    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    @Test
    public void aSettingsPageSendsEachChangeAndShowsTheServersEcho() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            screens.tap("Probe settings");
            screens.await("the settings page", () -> screens.front() instanceof SettingActivity
                    && screens.texts().contains("Serial number"));
            // These are the labels and starting values the page must show before any change is
            // made.
            assertTrue(screens.texts().containsAll(List.of("Probe", "Enabled", "Point", "2.0", "10", "SN-0042")));

            // The tap must bring standIn the text for parameter 511 of group 51 on page 5 set to
            // off.
            screens.tap("Enabled");
            standIn.await(screens, "setting page 5 group 51 parameter 511 = off");
            // The fragment is found in setting_content. Its preferences are keyed by the parameter
            // id as a string, such as "511".
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingActivity) screens.front())
                    .getSupportFragmentManager().findFragmentById(R.id.setting_content);
            // This waits until the checkbox itself reads unchecked, which is how the echoed value
            // shows up on the page.
            screens.await("the echo", () -> !((CheckBoxPreference) fragment.findPreference("511")).isChecked());

            screens.tap("Mode");
            // Choosing Scan must send the entry value 5122 for parameter 512, not the label.
            screens.tap("Scan");
            standIn.await(screens, "setting page 5 group 51 parameter 512 = 5122");

            screens.tap("Points");
            // ShadowDialog.getLatestDialog gives the last dialog Robolectric saw created, so the
            // wait ensures the number entry is the one showing.
            screens.await("the number entry", () -> ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText entry = dialog.findViewById(android.R.id.edit);
            // The old value is cleared first, so the typed keys alone decide the result.
            entry.setText("");
            // The entry of an unsigned integer takes digits only.
            for (int key : new int[]{KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
                // Each key is sent as a down event and then an up event, as a physical key press
                // would be.
                entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            // Of minus, 2, period and 5, only the two digits remain, which gives "25".
            assertEquals("25", entry.getText().toString());
            // Confirming with the positive button is what sends the value, so parameter 514 must
            // arrive as 25.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            standIn.await(screens, "setting page 5 group 51 parameter 514 = 25");
        }
    }

    @Test
    public void aSelectionPageSendsCheckedItemsAndSelectAll() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            screens.tap("Pick elements");
            screens.await("the selection page", () -> screens.front() instanceof SelectionActivity
                    && screens.texts().contains("Plane 2"));
            // Tapping an unchecked item must report item 62 as selected=true.
            screens.tap("Plane 2");
            standIn.await(screens, "parameter 62 = selected=true");

            // The options handler is called directly with a RoboMenuItem that carries the action
            // id, so no menu has to be opened first.
            screens.front().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_clear_all));
            // After clear all, parameter 63 must be reported as not selected, and after select all
            // as selected.
            standIn.await(screens, "parameter 63 = selected=false");
            screens.front().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_select_all));
            standIn.await(screens, "parameter 63 = selected=true");

            // The page comes again with a third section, which gets its tab.
            standIn.send("pages <pages><page><id>6</id><type>selection</type><title>Pick elements</title>"
                    + "<filter_order>Planes;Circles;Lines</filter_order><items>"
                    + "<item><id>61</id><label>Plane 1</label><filters>Planes</filters></item>"
                    + "<item><id>63</id><label>Circle 1</label><filters>Circles</filters></item>"
                    + "<item><id>64</id><label>Line 1</label><filters>Lines</filters></item></items></page></pages>");
            // The activity is captured once, so the wait keeps checking the action bar of this
            // same page.
            SelectionActivity selection = (SelectionActivity) screens.front();
            // The resent page lists three filters in filter_order, so the action bar must reach
            // three tabs.
            screens.await("the third tab", () -> selection.getSupportActionBar().getTabCount() == 3);
        }
    }
}
