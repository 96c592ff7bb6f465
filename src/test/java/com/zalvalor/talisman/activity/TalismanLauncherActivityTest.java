/*
 * Starts TalismanLauncherActivity in the Robolectric application and checks that its progress bar
 * is gone and that ProjectsListActivity then comes to the front.
 */
package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalismanLauncherActivityTest {

    private final Screens screens = new Screens();

    @After
    public void close() {
        screens.close();
    }

    @Test
    public void withNoLastProjectTheLauncherOpensTheProjectsList() {
        Activity launcher = screens.start(new Intent(RuntimeEnvironment.getApplication(), TalismanLauncherActivity.class));
        // The progress bar must already be GONE right after start, before the switch to the
        // projects list.
        assertEquals(View.GONE, launcher.findViewById(R.id.progressBar).getVisibility());

        screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
    }
}
