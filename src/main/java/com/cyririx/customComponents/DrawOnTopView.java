/*
 * Holds one bitmap given at construction and, on every draw, stretches it to fill the whole view,
 * so the skin covers whatever is laid out beneath.
 */
package com.cyririx.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws the skin bitmap stretched over its own bounds, on top of the camera preview.
 */
public class DrawOnTopView extends View
{
	private final Bitmap bitmap;

	public DrawOnTopView(Context context, Bitmap bitmap)
	{
		super(context);
		this.bitmap = bitmap;
	}

	/**
	 * A null source rectangle takes the whole bitmap. The destination is rebuilt from the current
	 * size on each draw, so the skin follows resizes and its aspect ratio is not kept.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The activity recycles the bitmap when it finishes; a recycled one is not drawn.
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
