/*
 * Custom view that records finger strokes into an off-screen bitmap. A touch down starts a path,
 * moves extend it with curves once the finger has moved far enough, and lifting the finger draws
 * the path onto the bitmap's canvas and empties it. onDraw paints white, then the bitmap, then the
 * stroke still in progress. The bitmap and its canvas are made in onSizeChanged, so drawing and
 * touch handling rely on that having run first.
 */
package com.obtanor.atworkseries.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	/**
	 * Moves under 4 pixels on both axes are ignored, which drops jitter and keeps the path short.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	
	private Path path;
	private Paint bitmapPaint;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint strokePaint;
	private float lastTouchX;
	private float lastTouchY;

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		initPaints();
	}
	
	public SignatureView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initPaints();
	}

	private void initPaints() {
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		strokePaint = new Paint();
	    strokePaint.setAntiAlias(true);
	    strokePaint.setDither(true);
	    strokePaint.setColor(0xFF000000);
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    strokePaint.setStrokeWidth(2f);
	    
	    // Lets FingerPaintDialog read the rendered view with getDrawingCache.
	    setDrawingCacheEnabled(true);
	}
	
	private void touchMove(float x, float y) {
		float dx = Math.abs(x - lastTouchX);
		float dy = Math.abs(y - lastTouchY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint with the previous point as control: last (10,10) and new
			// (20,14) end the segment at (15,12), which smooths corners.
			path.quadTo(lastTouchX, lastTouchY, (x + lastTouchX) / 2, (y + lastTouchY) / 2);
			lastTouchX = x;
			lastTouchY = y;
		}
	}

	private void touchDown(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastTouchX = x;
		lastTouchY = y;
	}

	private void touchUp() {
		// Extends to the last accepted point so the tail of the stroke is not lost before
		// committing.
		path.lineTo(lastTouchX, lastTouchY);
		// commit the path to our offscreen
		canvas.drawPath(path, strokePaint);
		// kill this so we don't double draw
		path.reset();
	}

	
	public void clear() {
		// A fresh ARGB_8888 bitmap starts fully transparent, so only onDraw's white fill shows
		// after clearing.
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		invalidate();
	}
	
	
	
	protected void createBuffer(int width, int height) {
		bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(0xFFFFFFFF);

		c.drawBitmap(bitmap, 0, 0, bitmapPaint);
		c.drawPath(path, strokePaint);

	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		createBuffer(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			touchUp();
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove(touchX, touchY);
			break;
		default:
			// Other actions, such as cancel, return without a redraw.
			return true;
		}
		invalidate();
		return true;
	}
}
