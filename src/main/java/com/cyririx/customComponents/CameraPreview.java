/*
 * Shows the camera preview on a SurfaceView. CameraActivity opens a Camera into the public camera
 * field. startPreview then binds it to this view's surface, sets a portrait display orientation
 * and a JPEG rotation chosen by CameraActivity.currentCameraId, starts the preview and sets
 * CameraActivity.inPreview. If the camera is set before the surface exists, surfaceCreated starts
 * the preview once it does. takePicture hands the JPEG to a PhotoHandler whose listener is the
 * activity.
 */
package com.cyririx.customComponents;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyririx.CameraActivity;
import com.cyririx.PhotoHandler;

import java.io.IOException;

/**
 * Shows the preview of the camera that CameraActivity opens into {@link #camera}.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Set from outside. Every method here except surfaceCreated expects it to be non-null.
	 */
	public Camera camera;
	private final CameraActivity activity;

	public CameraPreview(Context context, CameraActivity activity)
	{
		super(context);
		this.activity = activity;
		// Registers this view for its own surface events, so that surfaceCreated below runs once
		// the surface is ready.
		getHolder().addCallback(this);
	}

	public void startPreview()
	{
		// CameraActivity treats camera id 0 as the back camera and any other id as the front one.
		if (CameraActivity.currentCameraId == 0)
			setBackCameraParams();
		else
			setFrontCameraParams();
		camera.startPreview();
		CameraActivity.inPreview = true;
	}

	/**
	 * The back camera's JPEG is turned 90 degrees and the front one's, below, 270. The display
	 * orientation is the same for both.
	 */
	public void setBackCameraParams()
	{
		setParams(90);
	}

	public void setFrontCameraParams()
	{
		setParams(270);
	}

	/**
	 * Binds the preview to this surface in portrait and turns the JPEG by pictureRotation degrees.
	 */
	private void setParams(int pictureRotation)
	{
		try
		{
			// A failed bind is only logged, and the rest of the setup still runs.
			camera.setPreviewDisplay(getHolder());
		}
		catch (IOException e)
		{
			Log.e("CameraPreview", "Error setting the preview display", e);
		}
		// The preview is always turned 90 degrees for portrait, whichever camera is open; only the
		// picture rotation differs.
		camera.setDisplayOrientation(90);
		Camera.Parameters params = camera.getParameters();
		params.setRotation(pictureRotation);
		// getParameters returns a copy, so the new rotation takes effect only once it is written
		// back here.
		camera.setParameters(params);
	}

	public void takePicture()
	{
		// Only the JPEG callback is given; shutter and raw are null. Passing the activity as the
		// listener requires CameraActivity to implement PhotoHandler.PhotoSavedListener.
		camera.takePicture(null, null, new PhotoHandler(getContext(), activity));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A camera opened before the surface existed gets its preview started here.
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
