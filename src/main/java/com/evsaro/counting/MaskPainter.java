/*
 * Holds a 1024x1024 alpha-only mask bitmap and a canvas onto it, and lets strokes erase parts of
 * the mask. The mask is loaded from an image file with loadMask or cleared with reset. Touch
 * points collected in points are then turned into an erasing stroke by flushStroke. Replacing the
 * bitmap always goes through setBitmap so that the canvas follows the new bitmap.
 */
package com.evsaro.counting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MaskPainter {
    public boolean fresh = true;
    public List<Point> points;
    public Paint clearPaint;
    public Bitmap bitmap = null;
    public Canvas canvas;
    public double aspectRatio = 1.0d;
    public Paint maskPaint;
    public boolean active = false;
    public float lastX = -1.0f;
    public float lastY = -1.0f;

    public MaskPainter() {
        setBitmap(Bitmap.createBitmap(1024, 1024, Bitmap.Config.ALPHA_8));
        this.clearPaint = new Paint();
        this.clearPaint.setStrokeCap(Paint.Cap.ROUND);
        this.clearPaint.setStrokeWidth(100.0f);
        // Color 0 with SRC mode writes fully transparent pixels, so this paint erases the mask
        // rather than blending over it.
        this.clearPaint.setColor(0);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.maskPaint = new Paint();
        this.maskPaint.setStrokeCap(Paint.Cap.ROUND);
        this.maskPaint.setStrokeWidth(100.0f);
        // Alpha 96, the same 0x60 value that loadMask writes for masked pixels.
        this.maskPaint.setColor(Color.argb(96, 0, 0, 0));
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.canvas = new Canvas(this.bitmap);
    }

    public final void reset() {
        this.canvas.drawColor(0, PorterDuff.Mode.SRC);
        this.active = false;
        this.points = new ArrayList<>();
        this.fresh = true;
    }

    public final void loadMask(File file) {
        Bitmap bitmap = null;
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }

        int[] colors = null;
        if (bitmap != null) {
            try {
                colors = new int[1024*1024];
                IntBuffer buffer = IntBuffer.wrap(colors);
                bitmap.copyPixelsToBuffer(buffer);
            } catch (OutOfMemoryError oom) {
                // If memory runs out, the current mask and canvas are kept unchanged.
                return;
            }
        }

        byte[] alphas = new byte[1024*1024];

        for (int i = 0; i < 1024*1024; i++) {
            // Any non-zero source pixel becomes alpha 0x60 and the rest become 0. If the file is
            // missing or cannot be decoded, colors is null and the whole mask ends up clear.
            alphas[i] = (byte)((colors != null && ((colors[i] != 0))) ? 0x60 : 0);
        }

        Bitmap maskBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ALPHA_8);
        maskBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(alphas));
        setBitmap(maskBitmap);
        this.canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, this.maskPaint);
    }

    public final void flushStroke() {
        // points must already hold a list, as set by reset, before this is called.
        Path path = new Path();
        Iterator<Point> it = this.points.iterator();
        if (it.hasNext()) {
            Point start = it.next();
            Point last = null;
            path.moveTo((float) start.x, (float) start.y);
            while (it.hasNext()) {
                last = it.next();
                path.lineTo((float) last.x, (float) last.y);
            }
            // With FILL_AND_STROKE the path is stroked 100 px wide with round caps and also
            // filled, so the area it encloses is erased too.
            this.canvas.drawPath(path, this.clearPaint);
            this.points.clear();
            if (last != null) {
                // The closing line from the first point to the last is drawn only when at least
                // two points were collected.
                this.canvas.drawLine((float) start.x, (float) start.y, (float) last.x, (float) last.y, this.clearPaint);
            }
        }
    }
}
