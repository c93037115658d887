// Stand-in for the photo-zoom library's attacher (pinch and drag zoom of an ImageView): only the members the app calls.
package image.zoom.touch.helper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zooms and pans an ImageView through its image matrix. The image is first fitted whole and
 * centred in the view; displayMatrix holds the zoom and pan on top of that fit, in view
 * coordinates, so scale 1 with no translation is the fitted image.
 */
public class ZoomHelper implements View.OnTouchListener, View.OnLayoutChangeListener {

    /** Told of every change of the display; rect is the image's area in the view. */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    /**
     * Sees every touch first, with x and y as fractions (0..1) of the displayed image. Returning
     * true keeps the touch from zooming or panning the image.
     */
    public interface OnImageTouchListener {
        boolean onImageTouch(MotionEvent event);
    }

    public final Matrix displayMatrix = new Matrix();
    public OnMatrixChangedListener matrixChangeListener;
    public OnImageTouchListener imageTouchListener;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxScale = 3.0f;
    private float lastFocusX, lastFocusY;

    public ZoomHelper(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = (float) getScale();
                        float target = Math.max(1.0f, Math.min(maxScale, scale * detector.getScaleFactor()));
                        displayMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
        refresh();
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /** Fits the current image to the view again and drops any zoom and pan. */
    public void refresh() {
        displayMatrix.reset();
        updateBaseMatrix();
        apply();
    }

    /** The zoom on top of the fitted image: 1 is the whole image. */
    public double getScale() {
        float[] values = new float[9];
        displayMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The displayed image's area in view coordinates (the view's area when there is no image). */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        RectF rect = d == null ? new RectF(0, 0, imageView.getWidth(), imageView.getHeight())
                : new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageTouchListener != null) {
            RectF rect = getDisplayRect();
            MotionEvent imageEvent = MotionEvent.obtain(event);
            imageEvent.setLocation((event.getX() - rect.left) / rect.width(), (event.getY() - rect.top) / rect.height());
            boolean consumed = imageTouchListener.onImageTouch(imageEvent);
            imageEvent.recycle();
            if (consumed)
                return true;
        }
        scaleDetector.onTouchEvent(event);

        // The mean of the pointers drags the image. A pointer going up is left out, so the mean
        // does not jump when a finger is lifted.
        int action = event.getActionMasked();
        int upIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != upIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                n++;
            }
        }
        float focusX = sumX / n, focusY = sumY / n;
        if (action == MotionEvent.ACTION_MOVE) {
            displayMatrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
            apply();
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
            apply();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        int w = imageView.getWidth(), h = imageView.getHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && w > 0 && h > 0)
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
    }

    /** Keeps the image in the view, shows it and tells the listener. */
    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(displayMatrix);
        RectF rect = getDisplayRect();
        displayMatrix.postTranslate(offset(rect.left, rect.right, imageView.getWidth()),
                offset(rect.top, rect.bottom, imageView.getHeight()));
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(displayMatrix);
        imageView.setImageMatrix(drawMatrix);
        if (matrixChangeListener != null)
            matrixChangeListener.onMatrixChanged(getDisplayRect());
    }

    /** The shift that centres a side shorter than the view, or closes a gap at an edge of a longer one. */
    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
