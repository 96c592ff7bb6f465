/*
 * Tests pages the server shows as dialogs, overlays and alerts. It covers the values a dialog page
 * sends with its button and the page closing on a server request or with Cancel. It also covers an
 * overlay drawn over the navigation screen and alerts whose buttons are reported back or that the
 * server dismisses. latestDialog fetches the newest AlertDialog, which serves both the choice
 * prompt and the text prompt.
 */
package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.network.TalismanServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogPagesTest {

    private final Screens screens = new Screens();

    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aDialogPageSendsItsValuesWithTheButtonAndClosesOnRequestOrWithItsAutocloseButton() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            screens.tap("New feature");
            screens.await("the dialog page", () -> screens.front() instanceof DialogActivity
                    && screens.texts().contains("Plane 1"));
            assertTrue(screens.texts().containsAll(List.of("Use probe", "Type", "Plane", "Tolerance", "Create")));

            screens.tap("Use probe");
            screens.tap("Type");
            // Picks the second choice, at index 1, which the reply carries as 432.
            ListView choices = latestDialog().getListView();
            choices.performItemClick(choices.getChildAt(1), 1, 1);
            screens.tap("Name");
            Screens.editText(latestDialog().getWindow().getDecorView()).setText("Plane 9");
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screens.await("the new name", () -> !latestDialog().isShowing() && screens.texts().contains("Plane 9"));
            screens.tap("Create");
            // Each item is sent as id, type and value: the typed name, the probe switch turned off
            // and the chosen option.
            standIn.await(screens, "dialog xml <page><id>4</id><items>"
                    + "<item><id>41</id><type>text</type><value>Plane 9</value></item>"
                    + "<item><id>42</id><type>toggle</type><value>off</value></item>"
                    + "<item><id>43</id><type>multiple</type><value>432</value></item>");

            standIn.send("close 4");
            screens.await("the dialog page to close", () -> screens.front() instanceof NavigationActivity);

            // The count is taken first because the earlier close already logged one hide; Cancel
            // must add another.
            long hidden = standIn.count("page hidden 4");
            screens.tap("New feature");
            screens.await("the dialog page", () -> screens.texts().contains("Cancel"));
            screens.tap("Cancel");
            screens.await("the page to leave", () -> screens.front() instanceof NavigationActivity
                    && standIn.count("page hidden 4") > hidden);
        }
    }

    @Test
    public void anOverlayOpensOverTheNavigationScreenAndAlertsAnswerTheServer() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            screens.tap("Quick comment");
            screens.await("the overlay", () -> screens.texts().contains("Comment"));
            // The overlay stays inside the navigation activity instead of opening a new one.
            assertTrue(screens.front() instanceof NavigationActivity);
            screens.tap("Close");
            standIn.await(screens, "page hidden 8");
            screens.await("the overlay to close", () -> !screens.texts().contains("Comment"));

            // The message comes first and the buttons follow, split at "|"; Discard is button 1,
            // counting from 0.
            standIn.send("alert 5 Keep the changes?|Keep|Discard");
            screens.tap("Discard");
            standIn.await(screens, "alert button 1 of alert 5");

            standIn.send("alert 6 Measuring|Stop");
            screens.await("the second alert", () -> screens.texts().contains("Measuring"));
            standIn.send("dismiss 6");
            // Dismissed by the server, not by a tap.
            screens.await("the alert to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
