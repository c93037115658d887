// Stand-in for the cover-flow library's CoverFlow and its Builder: only the members the app calls.
package me.crosswall.lib.coverflow;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Made by its Builder: gives the pager a page margin and a transformer that shrinks and turns the
 * pages beside the current one.
 */
public class CoverFlow {

    private CoverFlow(Builder builder) {
        final ViewPager viewPager = builder.viewPager;
        final float shrink = builder.scale, rotation = builder.rotationY;
        viewPager.setPageMargin((int) builder.pagerMargin);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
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

    public static class Builder {
        /** The pager to transform. */
        private ViewPager viewPager;
        /** How much a page one step away shrinks (0.2 shows it at 80 %). */
        private float scale;
        /** Margin between pages, in pixels. */
        private float pagerMargin;
        /** Rotation about the y axis of a page one step away, in degrees. */
        private float rotationY;

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder rotationY(float rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
