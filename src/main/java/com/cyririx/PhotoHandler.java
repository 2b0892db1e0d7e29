/*
 * Receives the JPEG bytes of a camera capture and writes them to a new file named by the current
 * time, in a subfolder of the public Pictures directory named by the app_name string. After a
 * successful write it records the file's absolute path in CameraActivity.photoPath and calls the
 * listener. A failed write logs, shows a toast and returns, leaving photoPath unchanged and the
 * listener uncalled.
 */
package com.cyririx;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the JPEG of a capture into the public Pictures folder, in a folder named after the app,
 * and tells the listener once it is saved.
 */
public class PhotoHandler implements Camera.PictureCallback
{
	public interface PhotoSavedListener
	{
		void onPhotoSaved();
	}

	private final Context context;
	private final PhotoSavedListener listener;

	public PhotoHandler(Context context, PhotoSavedListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
		// The name carries the current time in milliseconds, so successive captures get new files.
		File photo = new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
		// The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
		// below throws and the catch reports it.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			Log.e("PhotoHandler", "Error while saving photo " + photo, e);
			Toast.makeText(context, context.getString(R.string.failedToSavePhoto), Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before the listener is called, so code run from the listener already sees the new
		// path.
		CameraActivity.photoPath = photo.getAbsolutePath();
		listener.onPhotoSaved();
	}
}
