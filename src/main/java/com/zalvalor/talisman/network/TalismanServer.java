/*
 * Fronts one shared ConnectAndListenThread for the rest of the app. Reads of pages, server data
 * and connection state are passed to it, with fallback values while it does not exist. Outgoing
 * events are queued onto one background looper that calls the matching send on it. init must run
 * first: it stores the context, registers this object on the bus, creates the listener and starts
 * the handler thread, and before that every send returns without doing anything. openConnection
 * runs the listener on its own thread, and closeConnection closes it and interrupts that thread.
 * Because all sends share one looper, they run one at a time in the order they were posted.
 */
package com.zalvalor.talisman.network;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.WindowManager;

import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.network.enums.TalismanClientSettingType;
import com.zalvalor.talisman.network.enums.TalismanXMLDataMessageType;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.network.model.ServerData;
import com.zalvalor.talisman.network.thread.ConnectAndListenThread;
import com.zalvalor.talisman.network.thread.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Used through the INSTANCE singleton; the listener field is static, while the handler, context
 * and thread fields belong to the instance.
 */
public class TalismanServer {

    // ----------------------------------------------------------------
    // PRIVATE MEMBERS
    // ----------------------------------------------------------------

    private static final String TAG = "TalismanServer";
    /**
     * Static, so it is shared by all instances; it is null until init, and each init replaces it
     * with a new listener.
     */
    private static ConnectAndListenThread connectAndListenThread;
    /**
     * Bound to the looper of the thread started in init; it is null before init, and every send
     * method checks it first.
     */
    private Handler handler;
    private Context context;
    /**
     * Holds the thread started by the latest openConnection; closeConnection interrupts only this
     * one.
     */
    private Thread runningThread;
    /**
     * Written on the handler thread in sendPageHiddenEvent and read by callers on other threads,
     * hence volatile; it is 0 until a navigation page has been hidden.
     */
    private volatile int lastNavigationPageHiddenId;

    // ----------------------------------------------------------------
    // PUBLIC MEMBERS
    // ----------------------------------------------------------------

    public static TalismanServer INSTANCE = new TalismanServer();

    // ----------------------------------------------------------------
    // INIT
    // ----------------------------------------------------------------

    public void init(final Context context) {
        this.context = context;
        TalismanBusProvider.INSTANCE.BUS.register(this);

        connectAndListenThread = new ConnectAndListenThread();
        // getLooper only hands back a looper once the thread is running, so start must come before
        // the Handler is built on it.
        final HandlerThread handlerThread = new HandlerThread(TAG + "HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // ----------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------

    public List<Page> getPages() {
        // Before init this returns a fresh empty list rather than null.
        if (connectAndListenThread != null) {
            return connectAndListenThread.getPages();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks the page up by id in the listener; before init it falls back to Page.emptyPage built
     * with the stored context.
     */
    public Page getPage(final int pageId) {
        if (connectAndListenThread != null) {
            return connectAndListenThread.getPage(pageId);
        } else {
            return Page.emptyPage(context);
        }
    }

    /**
     * Returns null before init, so callers must handle a null result.
     */
    public ServerData getServerData() {
        if (connectAndListenThread != null) {
            return connectAndListenThread.getServerData();
        } else {
            return null;
        }
    }

    public boolean isActivityIndicatorDisplayed() {
        if (connectAndListenThread != null) {
            return connectAndListenThread.isActivityIndicatorDisplayed();
        } else {
            return false;
        }
    }

    /**
     * Configures the listener with the address and the context from init, then runs it on a new
     * thread; each call starts another thread over the same listener object.
     */
    public void openConnection(final String ip, final int port) {
        if (connectAndListenThread != null) {
            connectAndListenThread.setupConnection(ip, port, context);
        }
        runningThread = new Thread(connectAndListenThread);
        runningThread.start();
    }

    /**
     * Asks the listener to close first, then interrupts the thread from the latest openConnection;
     * each step is skipped when its target is null.
     */
    public void closeConnection() {
        if (connectAndListenThread != null) {
            connectAndListenThread.closeConnection();
        }
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    public boolean isConnected() {
        if (connectAndListenThread != null) {
            return connectAndListenThread.isConnected();
        } else {
            return false;
        }
    }

    // ----------------------------------------------------------------
    // SEND EVENTS METHODS
    // ----------------------------------------------------------------

    public void sendAccelerometerEvent(final double x,
                                       final double y,
                                       final double z) {
        // Sends are dropped silently before init; otherwise the work runs later on the handler
        // thread, so the call returns at once.
        if (handler == null) return;
        handler.post(() -> {
            try {
                // The static field is read when the task runs, not when it was posted, so the null
                // check belongs inside the task.
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendAccelerometerEvent(x, y, z);
                }
            } catch (Exception e) {
                // The catch keeps a failed send from escaping into the looper thread, where an
                // uncaught exception would end that thread and every send queued behind it.
                e.printStackTrace();
            }
        });
    }


    /**
     * Same queued pattern as the accelerometer event; both headings are forwarded unchanged.
     */
    public void sendCompassEvent(final double magneticHeading,
                                 final double trueHeading) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendCompassEvent(magneticHeading, trueHeading);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendTapGesture(final int pageId,
                               final short x,
                               final short y) {
        // x and y are shorts here but ints in sendPanGesture, so values outside the short range
        // cannot reach this call.
        if (handler == null) return;
        handler.post(() -> {
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendTapGesture(pageId, x, y);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Unlike the tap, the pan takes int coordinates and forwards the gesture state with them.
     */
    public void sendPanGesture(final int pageId,
                               final int x,
                               final int y,
                               final Struct.GestureState gestureState) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendPanGesture(pageId, x, y, gestureState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The scale and rotation factors are forwarded as floats with no range checks here.
     */
    public void sendPinchAndRotateGesture(final int pageId,
                                          final float scaleFactor,
                                          final float rotationFactor,
                                          final Struct.GestureState gestureState) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendPinchAndRotateGesture(pageId, scaleFactor, rotationFactor, gestureState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Logs at info level; every caller calls it inside a posted task, so it runs on the handler
     * thread.
     */
    private void logMessageSent(final String message) {
        Log.i(TAG, "Message sent, message type: " + message);
    }

    public void sendButtonTouchEvent(final int buttonId) {
        if (handler == null) return;
        handler.post(() -> {
            // The log line is written before the try, so it appears even when the send then
            // throws.
            logMessageSent("sendButtonTouchEvent, value: " + buttonId);
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendButtonTouchEvent(buttonId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendAlertButtonTouchEvent(final int buttonIndex, final int alertId) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                // Here the log line is inside the try, so a failure while building the message is
                // caught as well.
                logMessageSent("sendAlertButtonTouchEvent, buttonIndex: " + buttonIndex + " alertId:" + alertId);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendAlertButtonTouchEvent(buttonIndex, alertId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts one task that carries the orientation the caller supplies; the four-argument overload
     * supplies the current one.
     */
    public void sendViewSizeEvent(final int pageId,
                                  final int width,
                                  final int height,
                                  final Struct.Orientation orientation,
                                  final boolean forceUpdate) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                logMessageSent("sendViewSizeEvent, pageId: " + pageId + " width:" + width + " height:" + height + " orientation" + orientation + " forceUpdate" + forceUpdate);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendViewSizeEvent(pageId, width, height, orientation, forceUpdate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Fills in the current display rotation and then calls the five-argument overload, which posts
     * once, so this event keeps its place among the calls around it.
     */
    public void sendViewSizeEvent(final int pageId,
                                  final int width,
                                  final int height,
                                  final boolean forceUpdate) {
        // The orientation is read at call time; it is null before init.
        sendViewSizeEvent(pageId, width, height, getOrientation(), forceUpdate);
    }

    public void sendNewSettingValue(final int pageId,
                                    final int groupId,
                                    final int parameterId,
                                    final String value) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                logMessageSent("sendNewSettingValue, pageId: " + pageId + " groupId:" + groupId + " parameterId:" + parameterId + " settingValue" + value);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendNewSettingValue(pageId, groupId, parameterId, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shorter form for settings that are not tied to a page; it sends 0 as both pageId and
     * groupId.
     */
    public void sendNewSettingValue(final int parameterId, final String value) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                logMessageSent("sendNewSettingValue, parameterId: " + parameterId + " settingValue:" + value);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendNewSettingValue(0, 0, parameterId, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendPageHiddenEvent(final int pageId) {
        if (handler == null) return;
        handler.post(() -> {
            // -1 marks no page; such calls are still posted but do nothing when they run.
            if (pageId != -1) {
                try {
                    // The page is looked up on the handler thread at run time. A navigation page
                    // is recorded before the event is sent, and if the lookup or getType throws,
                    // the catch skips the send as well.
                    if (getPage(pageId).getType().equals(Page.Type.NAVIGATION)) {
                        lastNavigationPageHiddenId = pageId;
                    }
                    if (connectAndListenThread != null) {
                        connectAndListenThread.sendPageHiddenEvent(pageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Unlike sendPageHiddenEvent, this does no page lookup and records nothing.
     */
    public void sendPageShownEvent(final int pageId) {
        if (handler == null) return;
        handler.post(() -> {
            if (pageId != -1) {
                try {
                    if (connectAndListenThread != null) {
                        connectAndListenThread.sendPageShownEvent(pageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The xml string and its type go to the listener as given; no building or escaping happens
     * here.
     */
    public void sendXmlData(final String xml, final TalismanXMLDataMessageType type) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                if (connectAndListenThread != null) {
                    connectAndListenThread.sendXmlData(xml, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendBackToPage(final int pageId) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                logMessageSent("sendBackToPage, value: " + pageId);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendBackToPage(pageId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendItemTouchEvent(final int itemId) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                logMessageSent("sendItemTouchEvent, value: " + itemId);

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendItemTouchEvent(itemId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void sendClientSettingsChangedEvent(final TalismanClientSettingType type) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                // type.getValue() is read inside the try, so a null type is caught and nothing is
                // sent.
                logMessageSent("sendClientSettingsChangedEvent, value: " + type.getValue());

                if (connectAndListenThread != null) {
                    connectAndListenThread.sendClientSettingsChangedEvent(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the id recorded for the last hidden navigation page, or 0 if none yet; since it is
     * set on the handler thread, a hide that was only just posted may not show here yet.
     */
    public int getLastNavigationPageHiddenId() {
        return lastNavigationPageHiddenId;
    }

    // ----------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------

    private Struct.Orientation getOrientation() {
        // Returns null before init; otherwise it maps the default display's rotation, one of the
        // Surface.ROTATION constants, through Struct.Orientation.valueOf.
        if (context == null) return null;
        return Struct.Orientation.valueOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
    }
}
