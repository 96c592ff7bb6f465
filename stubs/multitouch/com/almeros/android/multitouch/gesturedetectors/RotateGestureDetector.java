package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Stand-in for the multitouch gesture library's rotate detector, which no registry serves: a small
 * working replacement written for BaseRenderingFragment, its only caller. It follows the angle of
 * the line between the first two pointers and reports its change between events in degrees.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private double previousAngle;
    private double currentAngle;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!inProgress && event.getPointerCount() == 2) {
                    previousAngle = currentAngle = angle(event);
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    currentAngle = angle(event);
                    // The delta piles up until the listener takes it.
                    if (listener.onRotate(this)) {
                        previousAngle = currentAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onRotateEnd(this);
                    inProgress = false;
                    previousAngle = currentAngle;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Degrees turned since the last rotation the listener took, clockwise on screen negative.
     */
    public float getRotationDegreesDelta() {
        double delta = Math.toDegrees(previousAngle - currentAngle);
        while (delta > 180) {
            delta -= 360;
        }
        while (delta <= -180) {
            delta += 360;
        }
        return (float) delta;
    }

    private static double angle(MotionEvent event) {
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
