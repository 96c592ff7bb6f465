/*
 * Draws a green outline over a barcode symbol found in a camera picture, scaled to this view's
 * size. A caller stores the detected symbol and the camera picture size through the two setters.
 * On each draw, the inner NormalizedRect reads the symbol's bounds and turns them into fractions
 * of the picture, chosen by the current display rotation. onDraw then multiplies those fractions
 * by the view's width and height. Nothing is drawn while no symbol is set.
 */
package com.zalvalor.talisman.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.yanzhenjie.zbar.Symbol;

public class RectView extends View {
    private final Paint paint = new Paint();
    /**
     * Last symbol to outline; null leaves the view empty. The setters only store values, so a new
     * outline appears on the next draw pass.
     */
    private Symbol symbol;
    /**
     * Camera picture dimensions that the symbol bounds are measured in. It must be set before a
     * draw with a non-null symbol, because invoke divides by its width and height.
     */
    private Camera.Size pictureSize;

    public RectView(Context context) {
        super(context);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (symbol != null) {
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(6f);
            paint.setStyle(Paint.Style.STROKE);
            // invoke must run before the getters are read, since until then they return zeros.
            NormalizedRect normalizedRect = new NormalizedRect(symbol.getBounds()).invoke();
            // Fractions times the view size give pixels; for example, a left fraction of 0.25 on a
            // 1080-pixel-wide view puts the left edge at 270.
            canvas.drawRect(
                    normalizedRect.getLeftNormalized() * getWidth(),
                    normalizedRect.getTopNormalized() * getHeight(),
                    normalizedRect.getRightNormalized() * getWidth(),
                    normalizedRect.getBottomNormalized() * getHeight(),
                    paint);
        }
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public void setPictureSize(Camera.Size pictureSize) {
        this.pictureSize = pictureSize;
    }

    /**
     * Inner class, so invoke can reach the enclosing view's context and read the current display
     * rotation.
     */
    private class NormalizedRect {
        private final int[] bounds;
        private float leftNormalized;
        private float topNormalized;
        private float bottomNormalized;
        private float rightNormalized;

        public NormalizedRect(final int... bounds) {
            this.bounds = bounds;
        }

        public float getBottomNormalized() {
            return bottomNormalized;
        }

        public float getTopNormalized() {
            return topNormalized;
        }

        public float getRightNormalized() {
            return rightNormalized;
        }

        public float getLeftNormalized() {
            return leftNormalized;
        }

        /**
         * Treats bounds[0] and bounds[1] as the picture-space start and bounds[2] and bounds[3] as
         * the extents added to them, then swaps or mirrors axes per rotation. Example for
         * ROTATION_0 with a 640x480 picture and bounds {100, 50, 200, 80}: left is 480-50-80=350,
         * right 430, top 100 and bottom 300. That gives fractions of about 0.729, 0.896, 0.156 and
         * 0.469.
         */
        public NormalizedRect invoke() {
            WindowManager wm = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            int screenRotation = wm.getDefaultDisplay().getRotation();
            switch (screenRotation) {
                case Surface.ROTATION_0:
                    // Axes are swapped here: the view's horizontal edges come from the picture's
                    // second coordinate, mirrored against its height, and the vertical edges from
                    // its first coordinate.
                    float left = pictureSize.height - bounds[1] - bounds[3];
                    float right = pictureSize.height - bounds[1];
                    float top = bounds[0];
                    float bottom = bounds[0] + bounds[2];

                    bottomNormalized = bottom / pictureSize.width;
                    topNormalized = top / pictureSize.width;

                    rightNormalized = right / pictureSize.height;
                    leftNormalized = left / pictureSize.height;
                    break;
                case Surface.ROTATION_90:
                    left = bounds[0];
                    right = bounds[0] + bounds[2];
                    top = bounds[1];
                    bottom = bounds[1] + bounds[3];

                    bottomNormalized = bottom / pictureSize.height;
                    topNormalized = top / pictureSize.height;

                    rightNormalized = right / pictureSize.width;
                    leftNormalized = left / pictureSize.width;
                    break;
                case Surface.ROTATION_180:
                    left = bounds[1];
                    right = bounds[1] + bounds[3];
                    top = pictureSize.width - bounds[0] - bounds[2];
                    bottom = pictureSize.width - bounds[0];

                    bottomNormalized = bottom / pictureSize.width;
                    topNormalized = top / pictureSize.width;

                    rightNormalized = right / pictureSize.height;
                    leftNormalized = left / pictureSize.height;
                    break;
                case Surface.ROTATION_270:

                    left = pictureSize.width - bounds[0] - bounds[2];
                    right = pictureSize.width - bounds[0];
                    top = pictureSize.height - bounds[1] - bounds[3];
                    bottom = pictureSize.height - bounds[1];

                    bottomNormalized = bottom / pictureSize.height;
                    topNormalized = top / pictureSize.height;
                    rightNormalized = right / pictureSize.width;
                    leftNormalized = left / pictureSize.width;
                    break;
                // Any other rotation value collapses the rectangle to a point at the view's
                // top-left corner.
                default:
                    bottomNormalized = 0f;
                    topNormalized = 0f;
                    rightNormalized = 0f;
                    leftNormalized = 0f;
                    break;
            }
            return this;
        }
    }
}
