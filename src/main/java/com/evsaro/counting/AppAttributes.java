/*
 * Gathers the generated styleable index arrays under small nested holders, so the custom views
 * read their XML attributes through this class; each field refers to the same array as its
 * R.styleable counterpart.
 */
package com.evsaro.counting;

import com.evsaro.countpipes.R;

/**
 * The styleable attribute arrays read by the custom views, as declared in res/values/attrs.xml.
 */
public final class AppAttributes {

    public static final class Styleable {
        /**
         * Index 0 is the text style, index 1 the font file name.
         */
        public static final int[] Fonts = R.styleable.Fonts;
    }

    public static final class CircleAttributes {
        /**
         * Indices: 0 stroke width, 1 stroke colour, 2 fill colour, 3 radius, 4 gap.
         */
        public static final int[] CircleView = R.styleable.CircleView;
    }
}
