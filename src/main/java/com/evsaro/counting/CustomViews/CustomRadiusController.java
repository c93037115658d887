/*
 * View that draws rings for a radius range around its centre. It draws a thin white ring just
 * inside the maximum radius and one at the minimum radius. Over these it lays two radial-gradient
 * fills: a hard band of the stroke colour that fades out toward the maximum radius, and a glow
 * that rises to the stroke colour at the minimum ring. The radii and the photo scale factor are
 * static and shared by every instance. They must be set before an instance is inflated from XML,
 * because that constructor scales them in place and builds the rings.
 */
package com.evsaro.counting.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.evsaro.counting.AppAttributes;
import com.evsaro.countpipes.R;

import java.util.HashSet;

/**
 * Custom view drawing concentric circles with radial glows for the minimum and maximum radius values.
 */
public class CustomRadiusController extends View {

    /**
     * Static and shared by every instance; the AttributeSet constructor multiplies them by
     * photoScaleFactor in place.
     */
    public static int maxValueRadius, minValueRadius, optimalValueRadius;
    /**
     * Multiplier applied to the radii and the stroke width by the AttributeSet constructor, so it
     * must be set before inflation.
     */
    public static float photoScaleFactor;

    private Circle mainCircle;
    private Circle innerCircle;
    private Circle outerCircle;
    private Paint outerGlowPaint, innerGlowPaint;

    /**
     * Defaults used when the styled attributes supply no value.
     */
    private int circleRadius = 300;
    private int strokeColor = Color.WHITE;
    private int strokeWidth = 70;
    /**
     * Alpha 0, so this fill colour draws nothing unless it is replaced.
     */
    private int fillColor = 0x00FFFFFF;
    private int circleGap = 10;

    /**
     * Holds the three rings built by the AttributeSet constructor; Circle keeps Object equality,
     * so each ring is stored by identity.
     */
    private HashSet<Circle> circles = new HashSet<Circle>(3);

    /**
     * A ring's radius, stroke and colours; originX and originY stay 0 and appear only in toString,
     * because onDraw centres every ring on the view.
     */
    private static final class Circle {
        int originX = 0;
        int originY = 0;
        int radius;
        int color;
        int strokeWidth;
        int fillColor;
        int gap;

        Circle(int radius, int color, int strokeWidth, int fillColor, int gap) {
            this.radius = radius;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.fillColor = fillColor;
            this.gap = gap;
        }

        @Override
        public final String toString() {
            return "Circle[" + originX + ", " + originY + ", " + radius + "]";
        }
    }

    public static float getPhotoScaleFactor() {
        return photoScaleFactor;
    }

    public static void setPhotoScaleFactor(float photoScaleFactor) {
        CustomRadiusController.photoScaleFactor = photoScaleFactor;
    }

    public CustomRadiusController(Context context) {
        super(context);
    }

    public CustomRadiusController(Context context, int strokeColor, int strokeWidth, int fillColor, int circleRadius, int circleGap) {
        super(context);
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.circleRadius = circleRadius;
        this.circleGap = circleGap;
    }

    public CustomRadiusController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Replaces the stroke colour and width just read from XML by the three-argument
        // constructor with the primary colour and a width taken from the radius span.
        strokeColor = ContextCompat.getColor(context, R.color.primary_color);
        // The span is taken before the radii are scaled; for example, max 200, min 100 and scale 2
        // give (200 - 100) * 0.25 * 2 = 50 px.
        strokeWidth = (int) ((maxValueRadius - minValueRadius) * 0.25 * photoScaleFactor);
        // The radius values are stored unscaled and converted to photo scale here
        maxValueRadius *= photoScaleFactor;
        optimalValueRadius *= photoScaleFactor;
        minValueRadius *= photoScaleFactor;

        // Continuing the example, max becomes 400 and min 200. The main ring gets 50 - 10 = 40 px
        // of stroke, and the inner ring sits half a stroke inside at 400 - 25 = 375 with a 10 px
        // white stroke. The min ring uses the stroke colour as its fill and no gap.
        mainCircle = new Circle(maxValueRadius, strokeColor, strokeWidth - strokeWidth / 5, fillColor, circleGap);
        innerCircle = new Circle(maxValueRadius - (strokeWidth) / 2, Color.WHITE, strokeWidth / 5, fillColor, circleGap);
        outerCircle = new Circle(minValueRadius, Color.WHITE, strokeWidth / 5, strokeColor, 0);
        circles.add(mainCircle);
        circles.add(innerCircle);
        circles.add(outerCircle);

        // Minimum size is the max diameter plus one stroke; in the example that is 2 * 400 + 50 =
        // 850 px on each side.
        this.setMinimumHeight(maxValueRadius * 2 + strokeWidth);
        this.setMinimumWidth(maxValueRadius * 2 + strokeWidth);
        setSaveEnabled(true);
    }

    public CustomRadiusController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index: 0 is stroke width, 1 stroke colour, 2 fill colour, 3
        // radius and 4 gap; any that are missing keep the field defaults.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AppAttributes.CircleAttributes.CircleView, defStyle, 0);

        strokeColor = styledAttrs.getColor(1, strokeColor);
        strokeWidth = styledAttrs.getDimensionPixelSize(0, strokeWidth);
        fillColor = styledAttrs.getColor(2, fillColor);
        circleRadius = styledAttrs.getDimensionPixelSize(3, circleRadius);
        circleGap = styledAttrs.getDimensionPixelSize(4, circleGap);
        // The TypedArray goes back to its pool here and must not be read afterwards.
        styledAttrs.recycle();
    }

    /**
     * A new Paint is built for every call, so each ring drawn in onDraw allocates one.
     */
    private static Paint createStrokePaint(Circle c) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setStrokeWidth(c.strokeWidth);
        p.setColor(c.color);
        p.setStyle(Paint.Style.STROKE);

        return p;
    }

    private Paint getFill() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(fillColor);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    private Paint getStroke() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(strokeWidth);
        p.setColor(strokeColor);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    public int getCircleGap() {
        return circleGap;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Returns the shared static value, which has already been scaled if an instance was inflated
     * from XML.
     */
    public int getMaxValueRadius() {
        return maxValueRadius;
    }

    public int getMinValueRadius() {
        return minValueRadius;
    }

    public int getOptimalValueRadius() {
        return optimalValueRadius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Every ring is centred here, whatever the Circle origin fields hold.
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        // Only the AttributeSet constructor makes the rings; a controller made otherwise gets them
        // here from the radii and stroke set before its first draw.
        if (mainCircle == null) {
            mainCircle = new Circle(maxValueRadius, strokeColor, strokeWidth - strokeWidth / 5, fillColor, circleGap);
            innerCircle = new Circle(maxValueRadius - (strokeWidth) / 2, Color.WHITE, strokeWidth / 5, fillColor, circleGap);
            outerCircle = new Circle(minValueRadius, Color.WHITE, strokeWidth / 5, strokeColor, 0);
        }

        // Nothing is drawn while all three radii are 0.
        boolean showShadow = (outerCircle.radius != 0 || innerCircle.radius != 0 || mainCircle.radius != 0);
        if (showShadow) {
            // The gradient paints are built once and cached, so they keep the centre and radii of
            // the first draw even if the view is later resized.
            if (innerGlowPaint == null) {
                // stops is the inner ring's outer edge as a fraction of the main radius; in the
                // example (375 + 10 / 2) / 400 = 0.95. Below 0.95 the gradient is clear, the 0.001
                // offset makes the step a hard edge, and the colour then fades out to the max
                // radius.
                float stops = (float) (innerCircle.radius + innerCircle.strokeWidth / 2) / mainCircle.radius;
                innerGlowPaint = new Paint();

                innerGlowPaint.setStyle(Paint.Style.FILL);
                innerGlowPaint.setShader(new RadialGradient(cx, cy, mainCircle.radius, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, strokeColor, Color.TRANSPARENT}, new float[]{0, stops - 0.001f, stops, 1}, Shader.TileMode.CLAMP));
            }

            if (outerGlowPaint == null) {
                outerGlowPaint = new Paint();

                outerGlowPaint.setStyle(Paint.Style.FILL);
                // Clear up to 70% of the minimum radius, then rising to the full stroke colour at
                // that ring.
                outerGlowPaint.setShader(new RadialGradient(cx, cy, outerCircle.radius, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, strokeColor}, new float[]{0, 0.4f, 0.7f, 1}, Shader.TileMode.CLAMP));
            }

            // Both strokes are drawn first, and the two glows are painted over them.
            canvas.drawCircle(cx, cy, innerCircle.radius, createStrokePaint(innerCircle));
            canvas.drawCircle(cx, cy, outerCircle.radius, createStrokePaint(outerCircle));
            canvas.drawCircle(cx, cy, outerCircle.radius, outerGlowPaint);
            canvas.drawCircle(cx, cy, mainCircle.radius, innerGlowPaint);
        }
    }

    public void setCircleGap(int circleGap) {
        this.circleGap = circleGap;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Changes the static value for every instance; onDraw picks it up only for rings not yet
     * built.
     */
    public void setMaxValueRadius(int maxValue) {
        maxValueRadius = maxValue;
    }

    public void setMinValueRadius(int minValue) {
        minValueRadius = minValue;
    }

    public void setOptimalValueRadius(int optimalValue) {
        optimalValueRadius = optimalValue;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
