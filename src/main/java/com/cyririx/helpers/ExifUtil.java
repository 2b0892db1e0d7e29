/*
 * Reads the EXIF orientation tag of the image behind a URI and returns a copy of an already
 * decoded bitmap, turned to match. The tag is read from a stream of its own, so the caller must
 * pass the bitmap decoded from that same URI.
 */
package com.cyririx.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtil
{
	/**
	 * Returns the bitmap turned upright by the EXIF orientation of the image at uri, or the same
	 * bitmap when the image is not turned.
	 */
	public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) throws IOException
	{
		int orientation;
		// The stream is closed before the rotation. A failure to open the stream or to read the
		// EXIF data reaches the caller as an IOException.
		try (InputStream input = context.getContentResolver().openInputStream(uri))
		{
			orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}

		int degrees;
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			// Mirrored and transposed orientations, and a missing tag (read as NORMAL), land here,
			// so the input bitmap comes back untouched.
			default:
				return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Turning by 90 or 270 degrees swaps the sides: a 200x100 bitmap becomes 100x200. The
		// filter flag smooths the result.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
