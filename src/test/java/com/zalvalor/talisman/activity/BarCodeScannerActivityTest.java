package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.network.TalismanServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerActivityTest {

    private final Screens screens = new Screens();

    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    @Test
    public void aFoundCodeIsThePagesReplyAndBackLeavesThePage() throws Exception {
        // Granted first, so opening the scanner shows no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (StandIn standIn = new StandIn()) {
            standIn.openNavigation(screens);
            screens.tap("Scan part code");
            screens.await("the scanner", () -> screens.front() instanceof BarCodeScannerActivity);
            assertNotNull(screens.front().findViewById(R.id.rect));
            standIn.await(screens, "page shown 9");

            ((BarCodeScannerActivity) screens.front()).onCodeFound("PART-123");
            standIn.await(screens, "dialog xml <page><id>9</id><items><item><id>91</id><type>text</type><value>PART-123</value>");
            screens.await("the page to close", () -> screens.front() instanceof NavigationActivity);

            screens.tap("Scan part code");
            screens.await("the scanner", () -> screens.front() instanceof BarCodeScannerActivity);
            screens.front().onBackPressed();
            screens.await("the page to close", () -> screens.front() instanceof NavigationActivity);
            // One hide comes from the close after the code and one from Back, which makes the
            // count 2.
            screens.await("the second page hidden", () -> standIn.count("page hidden 9") == 2);
        }
    }
}
