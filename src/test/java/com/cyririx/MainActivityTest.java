/*
 * Tests the launcher screen under Robolectric, finding it through the manifest's MAIN/LAUNCHER
 * entry instead of naming the class. The camera test answers the permission request the button
 * made, first with a denial and then with a grant. The gallery test feeds a cancelled pick and
 * then a successful one. Each time it checks which activity, if any, was started next.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Activity activity;

	/** Starts the activity that the manifest names as the launcher, as the host does. */
	@Before
	public void launch() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.cyririx");
		// Takes the first match, so the manifest is expected to declare one launcher activity in
		// this package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// The launcher intent is passed in, so the activity gets the intent the home screen would
		// give it.
		activity = Robolectric.buildActivity(launcherClass, main).setup().get();
	}

	@Test
	public void cameraAsksForThePermissionAndOpensTheCameraScreenOnlyOnceGranted()
	{
		activity.findViewById(R.id.cameraButton).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// Drops anything started so far, so the checks below see only starts caused by the
		// permission answers.
		shadowOf(activity).clearNextStartedActivities();

		// Uses the request code and permissions the activity itself sent, so the test does not
		// depend on their values.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryOpensThePhotoScreenWithThePickedImageAndACancelOpensNothing()
	{
		activity.findViewById(R.id.galleryButton).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A cancelled pick carries no data and must start nothing.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked URI goes in as the result's data and must come out unchanged in the photoUri
		// extra.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(picked.toString(), started.getStringExtra("photoUri"));
	}
}
