/*
 * Holds one lazily created instance whose public fields carry state between screens; every caller
 * reads and writes the same object through getInstance.
 */
package com.cyririx.helpers;

import android.graphics.Bitmap;

/**
 * Values handed between the screens: the skin chosen on the camera screen and the composite
 * that the photo screen passes to the share screen.
 */
public class Constants
{
	private static Constants instance;

	/**
	 * Null until the photo screen stores its composite here.
	 */
	public Bitmap shareBitmap;
	/**
	 * 1-based, as the skins are.
	 */
	public int currSkin = 1;

	public static Constants getInstance()
	{
		// Created on first use, so the fields keep their values for as long as the process lives.
		if (instance == null)
			instance = new Constants();
		return instance;
	}
}
