// Stand-in for the cover-flow library's builder, under the name the app uses: its fields become a page transformer of the pager.
package me.crosswall.lib.coverflow.a_2;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Set the fields, then a() gives the pager a page margin and a transformer that shrinks and
 * turns the pages beside the current one.
 */
public class a_3 {
    /** The pager to transform. */
    public ViewPager a;
    /** How much a page one step away shrinks (0.2 shows it at 80 %). */
    public float c;
    /** Margin between pages, in pixels. */
    public float d;
    /** Rotation about the y axis of a page one step away, in degrees. */
    public float e;

    public void a() {
        final float shrink = c, rotation = e;
        a.setPageMargin((int) d);
        a.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float steps = Math.max(-1.0f, Math.min(1.0f, position));
                float scale = 1.0f - shrink * Math.abs(steps);
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setRotationY(-rotation * steps);
            }
        });
    }
}
