/*
 * Robolectric tests for ShareActivity, which takes its image from the shareBitmap field of the
 * Constants singleton. Before each test a fresh 40 by 30 bitmap is stored there, and only then is
 * the activity built and taken through setup(). Each test then clicks a button or presses back and
 * checks the preview, the single MediaStore insert, the chooser's send intent and the toasts.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyririx.helpers.Constants;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
	private ShareActivity activity;

	@Before
	public void openWithAComposite()
	{
		// This must come before buildActivity, because the preview already holds the image once
		// setup() returns; the width of 40 is checked later.
		Constants.getInstance().shareBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
	}

	@Test
	public void previewShowsACopyOfTheCompositeWithABanner()
	{
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
		// The preview is a different object from the stored composite, so recycling that composite
		// later leaves the preview intact.
		assertNotSame(Constants.getInstance().shareBitmap, shown);
		assertEquals(40, shown.getWidth());
		assertTrue(((RelativeLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void saveInsertsTheImageIntoTheGallery()
	{
		activity.findViewById(R.id.saveButton).performClick();

		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		// The one insert goes to the external images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

		// The photo screen drops its drawing cache, which held the composite, when it resumes.
		Constants.getInstance().shareBitmap.recycle();
		// The activity keeps its own bitmap, so recycling the shared one leaves it usable.
		assertFalse(activity.getShareBitmap().isRecycled());
	}

	@Test
	public void shareOffersTheStoredImageThroughAChooser() throws Exception
	{
		activity.findViewById(R.id.shareButton).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stored = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(MediaStore.AUTHORITY, stored.getAuthority());
		// The shared URI must open through the content resolver, not merely carry the media
		// authority.
		assertNotNull(activity.getContentResolver().openInputStream(stored));
		assertEquals(activity.getString(R.string.shareReady), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backCloses()
	{
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
