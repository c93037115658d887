/*
 * Draws a row of dots, one per page of a ViewPager, and passes on the pager's page events.
 * setViewPager registers this view as a page listener and reads the starting page. onMeasure and
 * onDraw take the dot count from the pager's adapter, and onPageSelected moves the filled dot and
 * redraws. Each event also goes to the listener given to setOnPageChangeListener, if one is set.
 */
package com.evsaro.counting.Tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of the tutorial pager, the current page's dot filled. The pager's page changes
 * are passed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
    /**
     * Opaque grey used for both the filled dot and the outlined dots.
     */
    private static final int DOT_COLOR = 0xFF646464;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The radius is 4 dp in pixels, e.g. 8 px at density 2, and the stroke is a third of that,
        // about 2.7 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        paint.setColor(DOT_COLOR);
        paint.setStrokeWidth(radius / 3);
    }

    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Read here because no onPageSelected arrives for the page already showing.
        currentPage = viewPager.getCurrentItem();
        // The measured width depends on the page count, so a new pager needs a new measure as well
        // as a redraw.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        this.listener = listener;
    }

    private int pageCount()
    {
        // Zero until both a pager and its adapter are set; then the view measures to its padding
        // alone and draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Dot centres are three radii apart.
        int width = (int) (pageCount() * 3 * radius) + getPaddingLeft() + getPaddingRight();
        // e.g. 5 pages at radius 8 give a width of 120 px plus horizontal padding, and a height of
        // 24 px plus vertical padding.
        int height = (int) (3 * radius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's exact or at-most size override these wanted sizes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int count = pageCount();
        // Centres the row on the full view width, without subtracting padding; e.g. width 200, 5
        // dots, radius 8: (200 - 96) / 2 = 52, so the centres fall at 52, 76, 100, 124 and 148.
        float x = (getWidth() - (count - 1) * 3 * radius) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++)
        {
            // Only the current page's dot is filled; the rest are outlines drawn with the stroke
            // width set in the constructor.
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * 3 * radius, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        currentPage = position;
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
