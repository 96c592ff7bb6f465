/*
 * Provides one app-wide Otto bus that delivers events on the main thread. post checks each event.
 * A DeadEvent, which wraps an event with no subscriber, is logged, and the wrapped event is queued
 * again on the main thread if its type is in the allowed set. Any other event is posted at once
 * when already on the main thread. From other threads it goes to a main-looper Handler, whose
 * runnable calls post again and so takes the direct branch.
 */
package com.zalvalor.talisman.bus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvalor.talisman.bus.event.ActivityIndicatorUpdateEvent;
import com.zalvalor.talisman.bus.event.ShowPageEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;

import java.util.HashSet;
import java.util.Set;

public enum TalismanBusProvider {
    INSTANCE;

    public class TalismanBus extends Bus {
        private final String TAG = TalismanBus.class.getSimpleName();
        private final Handler mainThread = new Handler(Looper.getMainLooper());

        // Dead events of these types are posted again on the main thread
        private final Set<String> allowedDeadEvents = new HashSet<>();

        public TalismanBus() {
            allowedDeadEvents.add(ShowPageEvent.class.getSimpleName());
            allowedDeadEvents.add(ActivityIndicatorUpdateEvent.class.getSimpleName());
        }

        @Override
        public void post(final Object event) {
            if (event.getClass().getSimpleName().equals(DeadEvent.class.getSimpleName())) {
                Log.e(TAG, String.format("DeadEvent for %s on the bus", ((DeadEvent) event).event.getClass().getSimpleName()));
                handleDeadEventIfAllowed(event);
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                postEventOnMainThread(event);
            }
        }

        private void postEventOnMainThread(final Object event) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    post(event);
                }
            });
        }

        private void handleDeadEventIfAllowed(Object deadEvent) {

            Object event = ((DeadEvent) deadEvent).event;
            if (allowedDeadEvents.contains(event.getClass().getSimpleName())) {
                // When Otto still finds no subscriber it posts a new DeadEvent back through post,
                // so an allowed event is retried on each later main-loop pass until a subscriber
                // takes it.
                postEventOnMainThread(event);
            }
        }
    }

    public final TalismanBus BUS = new TalismanBus();
}
