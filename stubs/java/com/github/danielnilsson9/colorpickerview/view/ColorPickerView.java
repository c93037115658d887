// Stand-in for the colour-picker library's picker view (HSV picking by touch): only the members the app calls.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation/value square with a hue bar on its right. Touching either one picks the colour and
 * tells the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final float[] hsv = {0f, 1f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private OnColorChangedListener listener;
    private boolean trackingHue;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        // Always opaque here, since the alpha of a colour given to setColor is dropped; the
        // library's view keeps an alpha value and returns it.
        return Color.HSVToColor(hsv);
    }

    /** Shows color; callback tells the listener as a touch would. */
    public void setColor(int color, boolean callback) {
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null)
            listener.onColorChanged(getColor());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout is fixed: the hue bar takes an eighth of the width, with a gap of a quarter
        // of that, and there is no alpha slider, which the library's view can show.
        float hueWidth = w / 8f;
        squareRect.set(0, 0, w - hueWidth * 1.25f, h);
        hueRect.set(w - hueWidth, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saturation grows to the right and value falls downwards.
        Shader saturation = new LinearGradient(squareRect.left, 0, squareRect.right, 0,
                Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(0, squareRect.top, 0, squareRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(squareRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // Markers of the picked colour: a ring on the square and a line across the hue bar.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(squareRect.left + hsv[1] * squareRect.width(),
                squareRect.top + (1f - hsv[2]) * squareRect.height(), squareRect.width() / 40f + 3, paint);
        paint.setColor(Color.BLACK);
        float y = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawLine(hueRect.left, y, hueRect.right, y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackingHue = event.getX() > (squareRect.right + hueRect.left) / 2;
                // fall through: the touch picks where it lands
            case MotionEvent.ACTION_MOVE:
                if (trackingHue) {
                    hsv[0] = Math.min(fraction(event.getY(), hueRect.top, hueRect.height()) * 360f, 359.9f);
                } else {
                    hsv[1] = fraction(event.getX(), squareRect.left, squareRect.width());
                    hsv[2] = 1f - fraction(event.getY(), squareRect.top, squareRect.height());
                }
                invalidate();
                if (listener != null)
                    listener.onColorChanged(getColor());
                return true;
            default:
                return true;
        }
    }

    private static float fraction(float at, float start, float length) {
        return Math.max(0f, Math.min(1f, (at - start) / length));
    }
}
