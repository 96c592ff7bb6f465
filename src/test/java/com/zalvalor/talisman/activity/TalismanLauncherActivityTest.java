package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalvalor.talisman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TalismanLauncherActivityTest {

    @Test
    public void withNoLastProjectTheLauncherOpensTheProjectsList() {
        TalismanLauncherActivity activity = Robolectric.buildActivity(TalismanLauncherActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectsListActivity.class.getName(), next.getComponent().getClassName());
    }
}
