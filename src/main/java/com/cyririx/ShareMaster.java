/*
 * Gives a share screen two actions on the bitmap a subclass returns from getShareBitmap: saving it
 * into the media store, and saving it there and then offering its content URI to a chooser of apps
 * that take image/jpeg. Both actions go through insertIntoGallery, so sharing also leaves a copy
 * in the gallery. Subclasses can override onShareTaskFinished and showInterstitialAfterSave to
 * react after each action; here they show a toast and do nothing.
 */
package com.cyririx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

/**
 * Saves the screen's share bitmap into the gallery or offers it to other apps; the Save and Share
 * buttons of activity_share call onSaveClicked and onShareClicked.
 */
public abstract class ShareMaster extends Activity
{
	/**
	 * Called anew on every click, so each save uses whatever bitmap the subclass holds at that
	 * moment.
	 */
	protected abstract Bitmap getShareBitmap();

	/**
	 * Stores the share bitmap in the gallery and returns its content URI, or null when it failed.
	 */
	private String insertIntoGallery()
	{
		return MediaStore.Images.Media.insertImage(getContentResolver(), getShareBitmap(), getString(R.string.app_name), null);
	}

	public void onSaveClicked(View view)
	{
		// A null URI from the media store is the only sign of failure; the interstitial hook runs
		// only after a save that worked.
		boolean saved = insertIntoGallery() != null;
		Toast.makeText(this, getString(saved ? R.string.saved : R.string.saveFailed), Toast.LENGTH_SHORT).show();
		if (saved)
			showInterstitialAfterSave();
	}

	public void onShareClicked(View view)
	{
		String url = insertIntoGallery();
		// The chooser opens only when the insert worked, but onShareTaskFinished is called either
		// way, with the matching message.
		if (url != null)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// The media store returns the content URI as a string, so it is parsed back into a Uri
			// for EXTRA_STREAM.
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		}
		onShareTaskFinished(url != null, getString(url != null ? R.string.shareReady : R.string.saveFailed));
	}

	/**
	 * Tells the user the result of a share, resTitle being its text.
	 */
	public void onShareTaskFinished(boolean success, String resTitle)
	{
		Toast.makeText(this, resTitle, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs after a successful save; subclasses show their interstitial here.
	 */
	public void showInterstitialAfterSave()
	{
	}
}
