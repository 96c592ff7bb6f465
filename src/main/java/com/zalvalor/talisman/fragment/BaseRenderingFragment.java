/*
 * Displays rendered images for one page id in a RenderImageView and forwards the touch gestures
 * made on that view to TalismanServer, each tagged with that page id. onCreateView reads the page
 * id, inflates the view, routes its touches into handleOnTouch and adds a layout listener that
 * reports the view's size when it changes. Touches go first to a GestureDetector for taps and
 * one-finger pans. Two-pointer events go to the scale and rotate detectors, whose listeners share
 * scaleFactor and rotationRadians, so every pinch-and-rotate message carries both values. While
 * the fragment is resumed, a bus subscriber draws incoming bitmaps, lines and dots on the view.
 */
package com.zalvalor.talisman.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.DrawDotsEvent;
import com.zalvalor.talisman.bus.event.DrawLinesEvent;
import com.zalvalor.talisman.bus.event.RenderingEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.thread.Struct;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.zalvalor.talisman.view.RenderImageView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BaseRenderingFragment extends Fragment implements GestureDetector.OnGestureListener {

    /**
     * Bundle key under which newInstance stores the page id and onCreateView reads it back.
     */
    private static final String PAGE_ID = "page_id";
    protected int currentPageId;
    private RenderImageView renderImageView;
    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Product of the scale steps in the current pinch; it is reset to 1 after onScaleEnd has sent
     * it.
     */
    private float scaleFactor = 1.0f;

    private RotateGestureDetector rotateGestureDetector;
    /**
     * Rotation in radians since the last onRotateBegin; it is also sent with every pinch message.
     */
    private float rotationRadians = 0.0f;

    /**
     * Set by the first onScroll of a pan so later scrolls are sent as changed; cleared when the
     * pan ends on ACTION_UP.
     */
    private boolean isScrolling;
    /**
     * Last pan offset from the gesture's start point, kept so the ended message can repeat it.
     */
    private int scrollingPosX = 0;
    private int scrollingPosY = 0;

    //need to keep a reference to the subscriber object to unsubscribe from event bus (have to pass to unregister method the same object used with register, so can't pass the anonymous subscriber).
    private final EventBusSubscriber subscriber = new EventBusSubscriber();


    /**
     * Last size sent to the server; the layout listener sends again only when the computed size
     * differs, so repeated layouts at one size send nothing.
     */
    private int previousRenderViewHeight = 0;
    private int previousRenderViewWidth = 0;

    /**
     * The page id travels in the arguments Bundle, so a fragment recreated by the system keeps it.
     */
    public static BaseRenderingFragment newInstance(int pageId) {
        BaseRenderingFragment fragment = new BaseRenderingFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, currentPageId keeps its default of 0.
        if (getArguments() != null) {
            currentPageId = getArguments().getInt(PAGE_ID);
        }
        // The root of this layout must be a RenderImageView, or the cast throws.
        renderImageView = (RenderImageView) inflater.inflate(R.layout.main_content_fragment, null);
        renderImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleOnTouch(view, event);
            }
        });

        // A transparent placeholder is shown until the first matching RenderingEvent supplies a
        // bitmap.
        renderImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The listener fires on later layout passes, once the view has a real size.
        sendScreenDimensionToServer();
        gestureDetector = new GestureDetector(getActivity().getApplicationContext(), this);
        scaleGestureDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());
        rotateGestureDetector = new RotateGestureDetector(getActivity().getApplicationContext(), new RotateListener());

        return renderImageView;
    }

    private void sendScreenDimensionToServer() {
        //This is called in order to get renderImageView height and width dimensions properly.
        ViewTreeObserver viewTreeObserver = renderImageView.getViewTreeObserver();
        // The size is computed on each layout pass. With high resolution off, a 1080x1920 view
        // reports 540x960; integer division drops odd pixels, so 1081 becomes 540.
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(TalismanApplication.getInstance().getApplicationContext());
                    boolean highResolutionBooleanValue = talismanSharedPreferences.getHighResolutionBooleanValue();

                    int width = renderImageView.getWidth();
                    int height = renderImageView.getHeight();
                    if (!highResolutionBooleanValue) {
                        width = width / 2;
                        height = height / 2;
                    }

                    // Before the first measure the size is 0, and that case is skipped without
                    // touching the previous-size fields, so the first real size is still sent.
                    if (height != 0 && width != 0) {
                        if (previousRenderViewHeight != height || previousRenderViewWidth != width) {
                            previousRenderViewWidth = width;
                            previousRenderViewHeight = height;
                            TalismanServer.INSTANCE.sendViewSizeEvent(currentPageId, width, height, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adds a layout listener again so the size after the rotation or other change is reported.
        sendScreenDimensionToServer();

    }

    /**
     * Nothing is written here; the page id comes back from the arguments set in newInstance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscriber is registered here and unregistered in onPause, so bitmaps, lines and
        // dots reach the view only while the fragment is resumed.
        TalismanBusProvider.INSTANCE.BUS.register(subscriber);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(subscriber);
    }

    private boolean handleOnTouch(View view, MotionEvent motionEvent) {
        boolean handled = true;

        // Two-pointer events skip the gesture detector so that a pinch or rotate is not also sent
        // as a pan or tap; events it consumes return at once.
        if(motionEvent.getPointerCount() != 2) {
            if(gestureDetector.onTouchEvent(motionEvent)) {
                return handled;
            }
        }

        // An up event that the gesture detector did not consume ends a running pan with a
        // GestureEnded message.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP && isScrolling) {
            terminateScrollGesture();
        }

        // Both detectors always see the event; |= is used instead of || so the rotate detector
        // still runs when the scale detector handled it.
        handled = scaleGestureDetector.onTouchEvent(motionEvent);
        handled |= rotateGestureDetector.onTouchEvent(motionEvent);

        return handled;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // View pixel coordinates are cast to short, which drops any fraction.
        TalismanServer.INSTANCE.sendTapGesture(currentPageId, (short)event.getX(), (short)event.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        // The offset is measured from the gesture's down event, not from the per-call distances:
        // down at (100,200) and now at (130,180) gives (30,-20).
        scrollingPosX = Math.round(event2.getX() - event1.getX());
        scrollingPosY = Math.round(event2.getY() - event1.getY());
        // The first scroll of a pan sends GestureBegan and later ones send GestureChanged, because
        // isScrolling is set only after the send.
        TalismanServer.INSTANCE.sendPanGesture(currentPageId, scrollingPosX, scrollingPosY, isScrolling ? Struct.GestureState.GestureChanged : Struct.GestureState.GestureBegan);
        isScrolling = true;
        return true;
    }

    /**
     * Repeats the last sent offset with GestureEnded and clears the flag, so the next pan starts
     * with GestureBegan.
     */
    private void terminateScrollGesture() {
        isScrolling = false;
        TalismanServer.INSTANCE.sendPanGesture(currentPageId, scrollingPosX, scrollingPosY, Struct.GestureState.GestureEnded);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * onScaleBegin sends the current values, then each onScale multiplies scaleFactor by the step
     * ratio; steps of 1.1 and then 1.2 give 1.32.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureChanged);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d("ScaleListener", "onScaleBegin");
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureBegan);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // One last step is applied and sent, and then the scale is reset to 1 so the next
            // pinch starts from unit scale. rotationRadians is left as it is.
            scaleFactor *= detector.getScaleFactor();
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureEnded);
            scaleFactor = 1.0f;
        }
    }

    /**
     * Degrees are converted to radians and subtracted, so the sign is inverted: a delta of 90
     * degrees lowers rotationRadians by about 1.571.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            Log.d("RotateListener", "delta" + detector.getRotationDegreesDelta());
            rotationRadians -= Math.toRadians(detector.getRotationDegreesDelta());
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureChanged);
            return true;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            // Each rotation starts from 0 while keeping the current scaleFactor, so a pinch that
            // is under way continues.
            rotationRadians = 0.0f;
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureBegan);
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            rotationRadians -= Math.toRadians(detector.getRotationDegreesDelta());
            TalismanServer.INSTANCE.sendPinchAndRotateGesture(currentPageId, scaleFactor, rotationRadians, Struct.GestureState.GestureEnded);
        }
    }

    private class EventBusSubscriber {
        @Subscribe
        public void handleUpdateRenderingEvent(RenderingEvent event) {
            int eventPageId = event.getPageId();
            Bitmap bitmap = event.getBitmap();
            // A page id of -1 applies the bitmap to every page's fragment.
            if(eventPageId == currentPageId || eventPageId == -1) {
                renderImageView.setRenderImage(bitmap);
            }
        }

        @Subscribe
        public void handleDrawLineEvent(DrawLinesEvent event) {
            // Lines and dots carry no page check, so they are drawn on any resumed fragment's
            // view.
            List<Struct.Line> linesArray = event.getLinesArray();
            renderImageView.drawLines(linesArray);
        }

        @Subscribe
        public void handleDrawDotsEvent(DrawDotsEvent event) {
            List<Struct.Dot> dots = event.getDots();
            renderImageView.drawDots(dots);
        }
    }
}
