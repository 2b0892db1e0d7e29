/*
 * Draws the given skin bitmap over its bounds exactly as DrawOnTopView does, adding no behaviour
 * of its own.
 */
package com.cyririx.customComponents;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The skin drawn over the photo on the photo screen.
 */
public class DrawOnTopPhotoView extends DrawOnTopView
{
	public DrawOnTopPhotoView(Context context, Bitmap bitmap)
	{
		super(context, bitmap);
	}
}
