package com.zalvalor.talisman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.ProjectServersBrowser;
import com.zalvalor.talisman.network.TalismanServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: starts the activities the app asks for, moves the screen in
 * front to the resumed state, lets the main looper run while the app's threads work, reads what a
 * screen shows and taps a view by its text.
 */
public class Screens {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<? extends Activity> front;

    /**
     * The device's Wi-Fi address is this machine's loopback, so discovery stays on it, and the
     * app starts with no connection, as a new process does.
     */
    public Screens() {
        TalismanServer.INSTANCE.init(RuntimeEnvironment.getApplication());
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
    }

    public Activity start(Intent intent) {
        startActivity(intent);
        return front.get();
    }

    public Activity front() {
        return front.get();
    }

    /** Runs the main looper for about the given time, starting each activity the app starts. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; the screen shows " + texts());
            }
            step();
        }
    }

    /**
     * Advances the clock by 50 ms and runs the main looper's due tasks one by one, starting each
     * activity as soon as it is asked for, as the system would between two messages: an event
     * that waits for a screen's subscriber goes round the looper until that screen exists.
     */
    private void step() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            startNextActivity();
        }
        startNextActivity();
        closeFinishedFront();
        ShadowLog.clear();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startNextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            startActivity(next);
        }
    }

    /**
     * The activity asked for is created and resumed before the one in front pauses, so an event
     * that the screens pass on from one to the next always finds a subscriber here. The flags
     * clear the task or the activities above one of the same class, as the system does.
     */
    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                moveTo(stack.pop(), Lifecycle.State.DESTROYED);
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(controller -> controller.get().getClass() == type)) {
            while (stack.peek().get().getClass() != type) {
                moveTo(stack.pop(), Lifecycle.State.DESTROYED);
            }
            moveTo(stack.pop(), Lifecycle.State.DESTROYED);
        } else if (!stack.isEmpty()) {
            moveTo(stack.peek(), stack.peek().get().isFinishing() ? Lifecycle.State.DESTROYED : Lifecycle.State.CREATED);
            if (stack.peek().get().isFinishing()) {
                stack.pop();
            }
        }
        stack.push(next);
        front = next;
    }

    /**
     * Closes every screen, so that none stays on the bus for the next test, and forgets the
     * project servers the app has met, which the process keeps.
     */
    public void close() {
        while (!stack.isEmpty()) {
            moveTo(stack.pop(), Lifecycle.State.DESTROYED);
        }
        for (ProjectServer server : ProjectServersBrowser.INSTANCE.getProjectServers()) {
            ProjectServersBrowser.INSTANCE.onProjectServerDisconnected(server);
        }
    }

    /** A finished screen goes, and the one below it comes back to the front. */
    private void closeFinishedFront() {
        if (stack.size() > 1 && front.get().isFinishing()) {
            moveTo(stack.pop(), Lifecycle.State.DESTROYED);
            front = stack.peek();
            front.restart().resume();
        }
    }

    private static void moveTo(ActivityController<? extends Activity> controller, Lifecycle.State state) {
        Lifecycle.State current = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
        if (current == Lifecycle.State.RESUMED) {
            controller.pause();
        }
        if (current.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        if (state == Lifecycle.State.DESTROYED && current != Lifecycle.State.DESTROYED) {
            controller.destroy();
        }
    }

    /** The title and the texts of the visible text views of the screen in front and its dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity activity = front.get();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            texts.add(String.valueOf(title));
        }
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first text entry in the view. */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the view that shows the text: a row of a list is clicked as the list's item, unless the
     * row takes its own clicks.
     */
    public void tap(String text) {
        await("\"" + text + "\" on the screen", () -> find(text) != null);
        View view = find(text);
        View child = view;
        for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
            if (parent instanceof AdapterView && child.hasOnClickListeners()) {
                child.performClick();
                return;
            } else if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!view.isClickable() && parentOf(view) != null) {
            view = parentOf(view);
        }
        view.performClick();
    }

    /** The view showing the text, in the latest dialog while it shows, else on the screen. */
    private View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(front.get().getWindow().getDecorView(), text);
    }

    private static View parentOf(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
