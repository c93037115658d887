/*
 * An immutable bundle of a bitmap, the path to write it to and the fromAutoMode flag passed along
 * with them.
 */
package com.evsaro.counting.files;

import android.graphics.Bitmap;

/**
 * The annotated picture that MainActivity.SaveImageTask writes as a JPEG to path.
 */
public final class SaveImageRequest {
    public final Bitmap bitmap;
    public final String path;
    public final boolean fromAutoMode;

    public SaveImageRequest(Bitmap bitmap, String path, boolean fromAutoMode) {
        this.bitmap = bitmap;
        this.path = path;
        this.fromAutoMode = fromAutoMode;
    }
}
