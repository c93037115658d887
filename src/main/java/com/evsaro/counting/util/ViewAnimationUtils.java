/*
 * Animates a view opening to its natural height or closing to nothing by rewriting its layout
 * height on each animation frame. Both methods use a duration of six milliseconds per
 * density-independent pixel of height, so taller views take longer.
 */
package com.evsaro.counting.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * View animation utilities
 */
public final class ViewAnimationUtils {

    public static void expand(final View view) {

        // As wide as the parent, and as tall as the content needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // This height also sets the duration, e.g. 300 px at density 2.0 is 150 dp, which gives
        // 900 ms.
        final int height = view.getMeasuredHeight();

        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets WRAP_CONTENT instead of the measured number, so the view
                // can still resize if its content changes later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(height * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        // Duración proporcional a la altura en dp
        animation.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density) * 6);

        // Inicio de la animación de despliegue
        view.startAnimation(animation);
    }


    public static void collapse(final View view) {

        // Uses the height from the last measure pass, normally the height currently shown.
        final int height = view.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden with GONE, and its height keeps the last
                // small value set, which expand overwrites when it runs again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = height - (int)(height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration
        animation.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density) * 6);

        // Start the animation
        view.startAnimation(animation);
    }

}
