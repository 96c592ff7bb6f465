/*
 * Renders dots, lines and a background image into an offscreen bitmap the size of the view, and
 * shows that bitmap as the image. onSizeChanged creates the bitmap and the canvas bound to it.
 * drawDots, drawLines and setRenderImage all paint through that shared canvas, so later drawing
 * covers earlier content. Shapes with the difference blend mode are drawn in white to a temporary
 * bitmap, then replaced in drawInvertedBitmap by the colour-inverted pixels beneath them.
 * Coordinates are doubled unless the high-resolution preference is set.
 */
package com.zalvalor.talisman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.network.thread.Struct;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

import java.util.List;

public class RenderImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Offscreen image holding everything drawn so far. It exists only once the view has a positive
     * size, which the drawing calls need first.
     */
    private Bitmap bitmap;
    private Canvas canvas = new Canvas();

    /**
     * Read once in init, so a later change of the preference does not affect an existing view.
     */
    private boolean highResolution;

    public RenderImageView(Context context) {
        super(context);
        setDrawingCacheEnabled(true);
        init();
    }

    public RenderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
        init();
    }

    public RenderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDrawingCacheEnabled(true);
        init();
    }

    /**
     * Returns the backing bitmap only for a BitmapDrawable, and null for any other drawable type.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            return null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height keeps the previous bitmap, since createBitmap rejects empty
        // sizes. Each real resize starts a fresh blank bitmap and drops what was drawn before.
        if (w > 0 && h > 0) {
            canvas = new Canvas();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }
    }

    /**
     * Each dot is a filled square whose side is its diameter, with the origin as its top-left
     * corner. Example in low resolution: origin (10, 20) and diameter 3 become the square from
     * (20, 40) to (26, 46).
     */
    public void drawDots(List<Struct.Dot> dots) {

        Bitmap tempBitmap = null;
        Canvas tempCanvas = null;
        for (Struct.Dot dot : dots) {
            Struct.Origin origin = dot.getOrigin();
            final Struct.Color color = dot.getColor();
            Canvas currentCanvas = canvas;
            float scale;
            switch (color.getBlendMode()) {
                case ColorBlendModeNormal:
                    paint.setXfermode(null);
                    paint.setColor(color.getColor());
                    break;
                case ColorBlendModeDifference:
                    paint.setXfermode(null);

                    paint.setColor(android.graphics.Color.WHITE);
                    // The temporary bitmap is created on the first difference shape of this call
                    // and reused for the rest, so all such shapes are inverted together at the
                    // end.
                    if (tempCanvas == null) {
                        tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        tempCanvas = new Canvas(tempBitmap);
                    }
                    currentCanvas = tempCanvas;
                    break;
                default:
                    paint.setXfermode(null);

                    paint.setColor(color.getColor());
                    break;
            }

            if (highResolution) {
                scale = 1;
            } else {
                scale = 2;
            }

            float x = origin.getX() * scale;
            float y = origin.getY() * scale;
            float dotSize = (float) dot.getDiameter() * scale;
            currentCanvas.drawRect(x, y, x + dotSize, y + dotSize, paint);
        }

        // Inverting after the loop means difference shapes invert the image as it stands after
        // every normal shape of this call, whatever their order in the list.
        drawInvertedBitmap(tempCanvas, tempBitmap);
        setImageBitmap(bitmap);

    }

    /**
     * Same flow as drawDots, but each entry is a straight stroke whose width is scaled along with
     * its end points.
     */
    public void drawLines(List<Struct.Line> lines) {

        Bitmap tempBitmap = null;
        Canvas tempCanvas = null;
        for (Struct.Line line : lines) {
            Struct.Origin origin = line.getStartPosition();
            Struct.Origin end = line.getEndPosition();
            final Struct.Color color = line.getColor();
            Canvas currentCanvas = canvas;
            float scale;
            switch (color.getBlendMode()) {
                case ColorBlendModeNormal:
                    paint.setXfermode(null);
                    paint.setColor(color.getColor());
                    break;
                case ColorBlendModeDifference:
                    paint.setXfermode(null);
                    paint.setColor(android.graphics.Color.WHITE);
                    if (tempCanvas == null) {
                        tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        tempCanvas = new Canvas(tempBitmap);
                    }
                    currentCanvas = tempCanvas;

                    break;
                default:
                    paint.setXfermode(null);

                    paint.setColor(color.getColor());
                    break;
            }

            if (highResolution) {
                scale = 1;
            } else {
                scale = 2;
            }

            paint.setStrokeWidth(line.getWidth() * scale);

            float x = origin.getX() * scale;
            float y = origin.getY() * scale;
            float x1 = end.getX() * scale;
            float y1 = end.getY() * scale;

            currentCanvas.drawLine(x, y, x1, y1, paint);
        }

        drawInvertedBitmap(tempCanvas, tempBitmap);
        setImageBitmap(bitmap);

    }

    /**
     * Does nothing when no difference shape was drawn. Otherwise the masked copy is composited
     * back onto the main image through the inverting colour filter.
     */
    private void drawInvertedBitmap(Canvas tempCanvas, Bitmap tempBitmap) {
        if (tempCanvas != null) {
            Paint invertPaint = new Paint();
            // Keep only the part of the rendered image covered by the "difference" shapes
            invertPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            tempCanvas.drawBitmap(bitmap, 0, 0, invertPaint);
            invertPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            invertPaint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
            canvas.drawBitmap(tempBitmap, 0, 0, invertPaint);
        }
    }

    /**
     * Maps each colour channel c to 255 - c and keeps alpha unchanged, so a pixel (200, 30, 0)
     * becomes (55, 225, 255).
     */
    private ColorMatrix getColorMatrix() {

        return new ColorMatrix(new float[]
                {
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0
                });
    }

    /**
     * Besides showing bmp directly, stretches it over the view's bounds on the offscreen canvas,
     * so later dots and lines draw on top of it. The null source rectangle uses the whole bitmap.
     */
    public void setRenderImage(final Bitmap bmp) {
        setImageBitmap(bmp);
        Rect dest = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(
                bmp,
                null,
                dest,
                null);
    }

    private void init() {
        TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(TalismanApplication.getInstance().getApplicationContext());
        highResolution = talismanSharedPreferences.getHighResolutionBooleanValue();
    }
}
