package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.view.RenderImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    private final Screens screens = new Screens();

    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    /**
     * Waits for both the ContentActivity and a child in its rendering container, since the view is
     * added after the activity appears; that first child is taken as the rendering.
     */
    private RenderImageView openRendering(StandIn standIn) {
        standIn.openNavigation(screens);
        screens.tap("3D view");
        screens.await("the rendering page", () -> screens.front() instanceof ContentActivity
                && ((ViewGroup) screens.front().findViewById(R.id.rendering)).getChildCount() > 0);
        return (RenderImageView) ((ViewGroup) screens.front().findViewById(R.id.rendering)).getChildAt(0);
    }

    private static void touch(RenderImageView view, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled after dispatch because
        // obtain takes it from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aRenderingPageShowsItsFrameAndButtonsAndSendsTouchesAndGestures() throws Exception {
        try (StandIn standIn = new StandIn()) {
            RenderImageView rendering = openRendering(standIn);
            // A frame must arrive before the image view can hold a bitmap.
            standIn.await(screens, "frame");
            screens.await("the frame", () -> rendering.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) rendering.getDrawable()).getBitmap() != null);
            assertTrue(screens.texts().containsAll(List.of("Views", "Reset", "Measure", "Stop")));

            screens.tap("Measure");
            standIn.await(screens, "button touch 301");

            // A down and an up at one point make a tap, reported at the same coordinates.
            touch(rendering, MotionEvent.ACTION_DOWN, 40, 50);
            touch(rendering, MotionEvent.ACTION_UP, 40, 50);
            standIn.await(screens, "tap page 3 at 40,50");

            // Dragging from 40,50 to 140,120 is reported as a pan by 140-40=100 and 120-50=70, the
            // distance from the down point to the last position.
            touch(rendering, MotionEvent.ACTION_DOWN, 40, 50);
            touch(rendering, MotionEvent.ACTION_MOVE, 100, 90);
            touch(rendering, MotionEvent.ACTION_MOVE, 140, 120);
            touch(rendering, MotionEvent.ACTION_UP, 140, 120);
            standIn.await(screens, "pan page 3 by 100,70 state 2");
        }
    }

    @Test
    public void aToolbarPopoverOpensAndTheServersStatusBarsAndButtonChangesShow() throws Exception {
        try (StandIn standIn = new StandIn()) {
            openRendering(standIn);
            screens.tap("Views");
            standIn.await(screens, "button touch 311");
            screens.tap("Show grid");
            // "Show grid" inside the Views popover becomes a setting message with parameter 71
            // switched on.
            standIn.await(screens, "setting page 0 group 0 parameter 71 = on");
            // Blank separators split the list into three groups, each kept.
            screens.tap("Saved views");
            // The adapter is reached through the popover fragment: the first child of its content
            // view is the expandable list.
            ExpandableListAdapter savedViews = ((ExpandableListView) ((ViewGroup) screens.front().getFragmentManager()
                    .findFragmentById(R.id.popover_container).getView().findViewById(R.id.popover_content)).getChildAt(0))
                    .getExpandableListAdapter();
            assertEquals(3, savedViews.getGroupCount());
            assertEquals("Iso", ((Item) savedViews.getChild(2, 0)).getLabel());

            // The fields are split at "|" into left, center and right text; only the center one is
            // checked.
            standIn.send("status Left text|Center text|Right text|");
            screens.await("the status bar", () -> screens.texts().contains("Center text"));
            standIn.send("top-status Probe ready");
            screens.await("the top status bar", () -> screens.texts().contains("Probe ready"));

            standIn.send("button-label 302 Halt");
            screens.await("the new label", () -> screens.texts().contains("Halt"));

            // Image 950 is sent ahead of the button-image command that refers to it, and the log
            // line shows the command went out before the screen is checked.
            standIn.send("image 950");
            standIn.send("button-image 301 950");
            standIn.await(screens, "sent button-image");
            screens.await("the new image", () -> {
                ImageButton image = screens.front().findViewById(R.id.buttons_container).findViewById(R.id.imageButton);
                return ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
            });
        }
    }

    @Test
    public void aModeOfThePageOpensItsPageInPlace() throws Exception {
        try (StandIn standIn = new StandIn()) {
            openRendering(standIn);
            // Clicks the first view with id button on the page; its "Commands" entry then loads
            // page 10 into the same screen.
            screens.front().findViewById(R.id.button).performClick();
            screens.tap("Commands");
            screens.await("the mode's page", () -> screens.texts().containsAll(List.of("Start", "Pause")));
            standIn.await(screens, "page shown 10");
        }
    }
}
