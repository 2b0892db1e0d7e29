/*
 * Tests PhotoShowActivity under Robolectric with real image files written by ImageIO into a
 * temporary folder. show builds the activity from an intent and gives it window focus. Camera
 * photos arrive by file path with activity set to camera, and gallery photos by a file URI under
 * photoUri. Checks read the image view's matrix, the skin canvas description, the shared Constants
 * instance, started activities and content resolver deletes; one test shadows InterstitialAd to
 * keep its listener.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyririx.helpers.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoShowActivityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An image of the given size and format, written as a file. */
	private File image(String name, String format, int width, int height) throws Exception
	{
		// TemporaryFolder removes these files after each test.
		File file = folder.newFile(name);
		// A blank RGB image is enough, since only its size and format matter.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	private static PhotoShowActivity show(Intent intent)
	{
		ActivityController<PhotoShowActivity> controller = Robolectric.buildActivity(PhotoShowActivity.class, intent).setup();
		// Every test sees the activity after it has gained window focus, not only after setup.
		controller.windowFocusChanged(true);
		return controller.get();
	}

	private static PhotoShowActivity showCameraPhoto(File photo)
	{
		return show(new Intent().putExtra("photoPath", photo.getAbsolutePath()).putExtra("activity", "camera"));
	}

	private static String drawnSkin(PhotoShowActivity activity)
	{
		Canvas canvas = new Canvas();
		activity.skinDrawOnTopView.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private static float[] values(ImageView view)
	{
		// A 3x3 matrix has nine values, and the tests index them with the Matrix constants.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private static MotionEvent touch(int action, float... xy)
	{
		// Each pair of coordinates makes one pointer, with ids 0, 1 and so on in order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Fixed extras (pressure and size 1, no flags) are enough for the touch listener, which
		// reads only the action and the positions.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void cameraPhotoIsCentredUnderTheSkinWithABannerAndMovesAndZooms() throws Exception
	{
		// currSkin lives in the shared singleton, so it is set before the activity starts.
		Constants.getInstance().currSkin = 2;
		PhotoShowActivity activity = showCameraPhoto(image("photo.png", "png", 100, 50));
		ImageView photo = activity.photographyImageView;

		assertEquals(100, photo.getDrawable().getIntrinsicWidth());
		int screenWidth = activity.display.getWidth(), screenHeight = activity.display.getHeight();
		// The 100x50 photo is centred: for a screen of width W the x offset is (W - 100) / 2 in
		// integer division, so an odd gap rounds down.
		assertEquals((screenWidth - 100) / 2, values(photo)[Matrix.MTRANS_X], 0.01);
		assertEquals((screenHeight - 50) / 2, values(photo)[Matrix.MTRANS_Y], 0.01);
		assertTrue(drawnSkin(activity).contains("drawable/skin2"));
		assertTrue(((RelativeLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// Dragging from (10,10) to (30,40) moves the image by 20 and 30 on top of the centring
		// offset.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
		assertEquals((screenWidth - 100) / 2 + 20, values(photo)[Matrix.MTRANS_X], 0.01);
		assertEquals((screenHeight - 50) / 2 + 30, values(photo)[Matrix.MTRANS_Y], 0.01);

		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger's index goes into the action's pointer-index bits. The fingers start
		// 100 apart, so the move to 200 apart below gives a scale of 2.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		assertEquals(2, values(photo)[Matrix.MSCALE_X], 0.01);
	}

	@Test
	public void pathWithoutAnImageFinishes() throws Exception
	{
		// Robolectric's BitmapFactory decodes anything unless told to refuse what is no image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// An empty file with a jpg name cannot be decoded, and the activity then finishes instead
		// of showing nothing.
		File notAnImage = folder.newFile("photo.jpg");
		assertTrue(showCameraPhoto(notAnImage).isFinishing());
	}

	@Test
	public void galleryPhotoIsTurnedByItsExifAndScaledToFit() throws Exception
	{
		File jpeg = image("gallery.jpg", "jpg", 200, 100);
		ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
		// The saved tag marks the 200x100 JPEG as turned 90 degrees, so it is expected to show as
		// 100x200.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		PhotoShowActivity activity = show(new Intent().putExtra("photoUri", Uri.fromFile(jpeg).toString()));

		Drawable shown = activity.photographyImageView.getDrawable();
		// The image fits the screen with its aspect kept: a 1080x1920 screen gives min(10.8, 9.6)
		// = 9.6, so 960x1920, within 1 pixel for rounding.
		float scale = Math.min(activity.display.getWidth() / 100f, activity.display.getHeight() / 200f);
		assertEquals(Math.round(100 * scale), shown.getIntrinsicWidth(), 1);
		assertEquals(Math.round(200 * scale), shown.getIntrinsicHeight(), 1);
	}

	@Test
	public void nextAndPrevStepThroughTheSkinsAndWrap() throws Exception
	{
		// Starting on the last skin, next wraps to the first and prev wraps back to the last.
		Constants.getInstance().currSkin = 3;
		PhotoShowActivity activity = showCameraPhoto(image("photo.png", "png", 10, 10));

		activity.findViewById(R.id.NextImageView).performClick();
		assertTrue(drawnSkin(activity).contains("drawable/skin1"));
		activity.findViewById(R.id.PrevImageView).performClick();
		assertTrue(drawnSkin(activity).contains("drawable/skin3_locked"));
	}

	/** The ad service: it keeps the listener, so that a test can close an ad. */
	@Implements(InterstitialAd.class)
	public static class ListenedInterstitialAd
	{
		/**
		 * Static, so the test can reach the listener the activity registered; the last
		 * setAdListener call wins.
		 */
		static AdListener listener;

		@Implementation
		protected void setAdListener(AdListener adListener)
		{
			listener = adListener;
		}
	}

	@Test
	@Config(shadows = ListenedInterstitialAd.class)
	public void doneStoresTheCompositeAndOpensTheShareScreen() throws Exception
	{
		PhotoShowActivity activity = showCameraPhoto(image("photo.png", "png", 10, 10));

		activity.findViewById(R.id.nextBtn).performClick();

		// The stored share bitmap is the skin layout's drawing cache itself, the same object, so
		// its width is the layout's width.
		assertEquals(activity.imageSkinRelLayout.getWidth(), Constants.getInstance().shareBitmap.getWidth());
		assertSame(Constants.getInstance().shareBitmap, activity.imageSkinRelLayout.getDrawingCache());
		assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Closing an ad that a later skin change showed shares nothing.
		ListenedInterstitialAd.listener.onAdClosed();
		// The one start from the Done click was already taken above, so any new start here would
		// come from the close.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backDiscardsACameraPhotoButNotAGalleryOne() throws Exception
	{
		// With write permission, the back press can delete the camera photo.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric's media provider deletes by id only: without it the delete is just recorded.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		File photo = image("photo.png", "png", 10, 10);
		PhotoShowActivity activity = showCameraPhoto(photo);

		// Back on a camera photo finishes the activity, deletes the file and asks the media store
		// to delete its row.
		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertFalse(photo.exists());
		String[] deleted = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs();
		// The media store delete is keyed by the photo's canonical path, given as the first
		// selection argument.
		assertEquals(photo.getCanonicalPath(), deleted[0]);

		File picked = image("picked.png", "png", 10, 10);
		// A gallery photo arrives by URI, not by path, and back leaves its file in place.
		show(new Intent().putExtra("photoUri", Uri.fromFile(picked).toString())).onBackPressed();
		assertTrue(picked.exists());
	}
}
