/*
 * Drives CameraActivity under Robolectric with a shadow camera: JpegCamera wraps Camera.open, so
 * that opening can be made to fail, and takePicture, so that a capture hands over fixed bytes at
 * once. Each test calls start to register camera infos, grant permissions and create the activity;
 * the @After method clears the camera hold and tears the activity down. Checks read the static
 * state CameraActivity exposes (cameraPreview, skinDrawOnTopView, photoPath, lockedClick) and what
 * the shadows record: opened camera ids, drawn bitmaps, toasts, started intents and permission
 * requests.
 */
package com.cyririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyririx.helpers.Constants;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest
{
	/** The camera device: its capture hands over the JPEG bytes that the test makes. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera
	{
		static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		/** Set while another app holds the camera, so opening it fails. */
		static boolean held;

		/**
		 * Wraps ShadowCamera.open so that a test can make opening throw a RuntimeException, as
		 * Camera.open does when the camera cannot be reached.
		 */
		@Implementation
		protected static Camera open(int cameraId)
		{
			if (held)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			// Calls the JPEG callback at once, on the calling thread, so the save and everything
			// after it are done when performClick returns. The camera argument is null. A clone is
			// passed so that the array later compared against stays unchanged.
			jpeg.onPictureTaken(JPEG.clone(), null);
		}
	}

	private ActivityController<CameraActivity> controller;

	private CameraActivity start(int cameras, String... permissions)
	{
		// Camera 0 faces back and every other id faces front; the swap tests rely on this.
		for (int id = 0; id < cameras; id++)
		{
			CameraInfo info = new CameraInfo();
			info.facing = id == 0 ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		// Permissions are granted before setup, so that creating and resuming the activity already
		// sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		return controller.get();
	}

	@After
	public void finish()
	{
		// held is static, so it is cleared here; otherwise a test that set it would make the next
		// test's camera fail to open.
		JpegCamera.held = false;
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	private static String drawnSkin()
	{
		Canvas canvas = new Canvas();
		// The skin view is static on CameraActivity. The shadow canvas records a text description
		// of each drawn bitmap that names its drawable resource, and the tests search that text
		// for a skin's name.
		CameraActivity.skinDrawOnTopView.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private static void clickDialogsPositiveButton()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button click arrives as a posted message, so the main looper runs until
		// idle before the test asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensThePreviewUnderTheFirstSkinWithABanner()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA);

		// With one camera and the permission, the preview runs, skin 1 is drawn, the banner is the
		// first child of the adView container, and the swap button is hidden because there is no
		// second camera.
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());
		assertTrue(drawnSkin().contains("drawable/skin1"));
		assertTrue(((RelativeLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.swapCameraImageView).getVisibility());
	}

	@Test
	public void nextAndPrevStepThroughTheSkinsAndWrap()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA);
		View next = activity.findViewById(R.id.NextImageView);
		View prev = activity.findViewById(R.id.PrevImageView);

		// Prev from the first skin wraps round to the last one, drawn with its locked drawable;
		// next then returns to skin 1.
		prev.performClick();
		assertTrue(drawnSkin().contains("drawable/skin3_locked"));
		next.performClick();
		assertTrue(drawnSkin().contains("drawable/skin1"));
		next.performClick();
		assertTrue(drawnSkin().contains("drawable/skin2"));
	}

	@Test
	public void swapOpensTheFrontCameraThenTheBackOne()
	{
		CameraActivity activity = start(2, Manifest.permission.CAMERA);
		View swap = activity.findViewById(R.id.swapCameraImageView);

		assertEquals(View.VISIBLE, swap.getVisibility());
		swap.performClick();
		// With two cameras, the first swap opens id 1 (front) and previews it, and the second swap
		// goes back to id 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());
		swap.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void swapWithoutAFrontCameraOrWhenTheOpenFailsKeepsRunning()
	{
		// Both registered cameras face back and start adds none, so a swap finds no front camera
		// and reopens id 0.
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, back);
		CameraActivity activity = start(0, Manifest.permission.CAMERA);
		View swap = activity.findViewById(R.id.swapCameraImageView);

		swap.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());

		// Once opening fails, a swap shows the failedToOpenCamera toast instead of crashing.
		JpegCamera.held = true;
		swap.performClick();
		assertEquals(activity.getString(R.string.failedToOpenCamera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureWritesTheJpegAndOpensThePhotoScreenWithTheSkin() throws Exception
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Next moves to skin 2 before the capture, so the currSkin check at the end expects 2.
		activity.findViewById(R.id.NextImageView).performClick();

		activity.findViewById(R.id.captureButton).performClick();

		// The file read back must hold exactly the shadow's bytes, and the started
		// PhotoShowActivity gets the same path, with activity set to camera.
		assertArrayEquals(JpegCamera.JPEG, Files.readAllBytes(new File(CameraActivity.photoPath).toPath()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(CameraActivity.photoPath, started.getStringExtra("photoPath"));
		assertEquals("camera", started.getStringExtra("activity"));
		assertEquals(2, Constants.getInstance().currSkin);
	}

	@Test
	public void aFailedWriteIsToldAndOpensNoPhotoScreen() throws Exception
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A file where the app's folder of pictures belongs makes the write fail.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// The plain file makes mkdirs in PhotoHandler do nothing, so opening the output stream
		// throws.
		new File(pictures, activity.getString(R.string.app_name)).createNewFile();

		activity.findViewById(R.id.captureButton).performClick();

		// No activity is started, and the last toast is the save failure.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.failedToSavePhoto), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureWhenTheCameraCannotBeOpenedIsToldAndStaysUnlocked()
	{
		// held is set before start, so opening the camera already fails during setup.
		JpegCamera.held = true;
		CameraActivity activity = start(1, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// photoPath is static and may still hold a path from an earlier test, so it is cleared
		// before checking that it stays null.
		CameraActivity.photoPath = null;

		activity.findViewById(R.id.captureButton).performClick();

		assertNull(CameraActivity.photoPath);
		// lockedClick must be false again after the failed capture, so the capture button keeps
		// responding.
		assertFalse(CameraActivity.lockedClick);
		assertEquals(activity.getString(R.string.failedToOpenCamera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureWithoutStorageAsksForItAndTakesNothing()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA);
		CameraActivity.photoPath = null;

		activity.findViewById(R.id.captureButton).performClick();

		// Without write permission, the capture asks for it under REQUEST_EXTERNAL_STORAGE_CODE
		// and writes no photo.
		assertEquals(CameraActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(CameraActivity.photoPath);
	}

	@Test
	public void storageDeniedWithRationaleAsksAgainFromTheDialog()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA);
		// With a rationale to show, the denial opens a dialog whose positive button requests the
		// permission again.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

		activity.onRequestPermissionsResult(CameraActivity.REQUEST_EXTERNAL_STORAGE_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		clickDialogsPositiveButton();

		assertEquals(CameraActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void storageDeniedForGoodGoesToSettingsAndCapturesOnReturnWithIt()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA);
		CameraActivity.photoPath = null;

		// With no rationale, the denial opens a dialog whose positive button starts the app's
		// details settings for a result.
		activity.onRequestPermissionsResult(CameraActivity.REQUEST_EXTERNAL_STORAGE_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		clickDialogsPositiveButton();
		// peek leaves the intent queued; it is fed back through receiveResult below.
		Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.cyririx", settings.getDataString());

		// Granting before the result comes back makes the return from settings run the capture, so
		// photoPath gets set even though the result code is CANCELED.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

		assertNotNull(CameraActivity.photoPath);
	}

	@Test
	public void cameraDeniedForGoodOffersSettingsReturningTakesNoPhotoAndResumingWithoutItFinishes()
	{
		CameraActivity activity = start(1, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CameraActivity.photoPath = null;
		// A camera denial without rationale also leads to settings, and coming back without a
		// grant takes no photo.
		activity.onRequestPermissionsResult(CameraActivity.REQUEST_CAMERA_CODE,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		clickDialogsPositiveButton();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(CameraActivity.photoPath);

		// Taking the camera permission away and resuming makes the activity finish.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		controller.pause().resume();

		assertTrue(activity.isFinishing());
	}
}
