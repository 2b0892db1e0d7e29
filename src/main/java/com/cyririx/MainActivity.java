/*
 * Starts one of two flows from the launcher screen. The camera button leads to CameraActivity,
 * asking for the camera permission first when it is not held yet. The gallery button starts the
 * system image picker, and a successful pick is passed to PhotoShowActivity as a "photoUri" string
 * extra. The permission answer returns through onRequestPermissionsResult and the pick through
 * onActivityResult, and each callback reacts only to its own request code.
 */
package com.cyririx;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher: opens the camera screen once the camera permission is granted, or the photo
 * screen with an image picked from the gallery.
 */
public class MainActivity extends Activity
{
	/**
	 * Tags the gallery pick so that onActivityResult can tell its result apart from others.
	 */
	static final int REQUEST_GALLERY_CODE = 104;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	/**
	 * Called from the layout with the tapped view. Without the permission nothing starts here;
	 * CameraActivity is started later, from onRequestPermissionsResult, once the user grants it.
	 */
	public void openCamera(View view)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			startActivity(new Intent(this, CameraActivity.class));
		else
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CameraActivity.REQUEST_CAMERA_CODE);
	}

	public void openGallery(View view)
	{
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array arrives when the request is interrupted, so it is ignored rather
		// than read at index 0.
		if (requestCode != CameraActivity.REQUEST_CAMERA_CODE || grantResults.length == 0)
			return;
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startActivity(new Intent(this, CameraActivity.class));
		else
			Toast.makeText(this, getString(R.string.permission_camera), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a data URI, opens nothing. The URI goes on as a plain
		// string under "photoUri".
		if (requestCode == REQUEST_GALLERY_CODE && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			Intent intent = new Intent(this, PhotoShowActivity.class);
			intent.putExtra("photoUri", data.getData().toString());
			startActivity(intent);
		}
	}
}
