/*
 * Edits the static PhotoShowActivity.matrix from touch events and applies it to the touched
 * ImageView. Each gesture starts from a copy kept in savedMatrix when it begins. Every move resets
 * the matrix to that copy and applies the whole offset or scale since then, so rounding does not
 * build up. mode records which gesture is active, and lifting any finger ends it.
 */
package com.cyririx.helpers;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyririx.PhotoShowActivity;

/**
 * Moves the photo with one finger and zooms it with two, about their midpoint, through
 * PhotoShowActivity.matrix.
 */
public class OnImageTouchListener implements View.OnTouchListener
{
	/**
	 * The values of mode. Under NONE, moves change nothing.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDistance;
	private int mode = NONE;

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		Matrix matrix = PhotoShowActivity.matrix;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = distance(event);
				// Fingers 10 pixels or less apart keep the current mode. This also keeps
				// oldDistance above 10 whenever ZOOM divides by it.
				if (oldDistance > 10f)
				{
					savedMatrix.set(matrix);
					mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, so the finger still down does not drag until a
			// new first touch.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG)
				{
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				}
				else if (mode == ZOOM)
				{
					float newDistance = distance(event);
					if (newDistance > 10f)
					{
						// The scale is measured against the spread at the second finger's touch:
						// fingers going from 100 to 200 pixels apart give 2.
						float scale = newDistance / oldDistance;
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
		}
		((ImageView) view).setImageMatrix(matrix);
		// The view must be an ImageView, as it is cast above. Returning true keeps the rest of the
		// gesture coming to this listener.
		return true;
	}

	/**
	 * Reads only pointers 0 and 1, so it must only run on events with at least two pointers.
	 */
	private static float distance(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
