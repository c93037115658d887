/*
 * FrameLayout that draws a mask bitmap stretched over its full area: setAreaMask builds a
 * BitmapShader paint, onSizeChanged records the bounds, and updateShader maps a 1024 x 1024 source
 * square onto them. Either call may come first, since each reapplies the matrix once both exist.
 */
package com.evsaro.counting.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.evsaro.counting.MaskPainter;

public class ROIView extends FrameLayout {
	public Paint	maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint	borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Path	maskPath = new Path();
	
	/**
	 * Null until the first size change with a positive width.
	 */
	private RectF bounds = null;
	
	public ROIView(Context context) {
		super(context);
		// A FrameLayout skips onDraw by default; this lets the mask draw.
		setWillNotDraw(false);
	}

	public ROIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public ROIView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	// Scales the 1024 x 1024 mask shader onto the view bounds
	private void updateShader() {
		RectF maskRect = new RectF(0, 0, 1024.0F, 1024.0F);
		
		if(maskPaint != null) {
			Matrix matrix = new Matrix();
			// FILL scales each axis on its own: in a 512 x 256 view, the square maps with factors
			// 0.5 and 0.25.
			matrix.setRectToRect(maskRect, bounds, Matrix.ScaleToFit.FILL);
			Shader shader = maskPaint.getShader();
			if(shader != null) {
				shader.setLocalMatrix(matrix);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(bounds, maskPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		Log.d("count app", "ROIView size changed to " + w + " * " + h);
		
		// A zero width keeps the earlier bounds.
		if(w > 0) {	
			bounds = new RectF(0, 0, w, h);
			updateShader();
		}
	}

	public void setAreaMask(MaskPainter mask) {
		// A null mask or bitmap keeps the earlier paint, yet the view is still redrawn.
		if(mask != null) {
			Bitmap bmp = mask.bitmap;
			if(bmp != null) {
				BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				
				maskPaint = new Paint();
				maskPaint.setAntiAlias(true);
				maskPaint.setShader(shader);
			}
		}
		
		if(bounds != null) {
			updateShader();
		}
		invalidate();
	}
}
