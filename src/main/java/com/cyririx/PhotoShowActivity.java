/*
 * Shows a photo from the camera (by file path) or the gallery (by content URI) with a drawable
 * "skin" overlay on top, which the user cycles with next/prev buttons, and hands the composed
 * layout to ShareActivity or ShareMaster as a bitmap. onCreate reads the skin list and intent
 * mode, onResume re-adds the overlay, and the first onWindowFocusChanged loads the photo and
 * positions it with a static Matrix. Skin index, matrix and saved/discarded flags are static, so
 * they are shared across instances of this activity. Interstitial ads may run before the done and
 * back actions; the ad listener then finishes whichever action was pending.
 */
package com.cyririx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyririx.customComponents.DrawOnTopPhotoView;
import com.cyririx.helpers.Constants;
import com.cyririx.helpers.ExifUtil;
import com.cyririx.helpers.OnImageTouchListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class PhotoShowActivity extends ShareMaster implements View.OnClickListener
{

	public Display display;
	public Bitmap photoSkin = null;
	public ImageView photographyImageView;
	public RelativeLayout imageSkinRelLayout;
	public RelativeLayout skinSelectorRelativeLayout;
	boolean saveFromCamera = false;
	private boolean isDonePressed = false;
	private boolean isBackPressed = false;

	/* Skins starts */
	DrawOnTopPhotoView skinDrawOnTopView;

	public ArrayList<Integer> resources;
	public ArrayList<String> names;

	File photoFile;
	String filePath, path;
	boolean firstIN = true;

	/**
	 * Number of drawable fields whose names start with "skin", as counted by listRaw in onCreate;
	 * upper bound of the 1-based skin index.
	 */
	static int NumOfSkins;
	/**
	 * Static, so it outlives this instance; a new one is built on each photo load in camera or
	 * gallery mode.
	 */
	public static Matrix matrix;
	/**
	 * 1-based index of the shown skin, kept in 1..NumOfSkins by the next/prev wrap-around.
	 */
	static int currentIdSkin = 1;

	private ImageView nextImageView, prevImageView;

	// case 1 : activity called from gallery, image uri
	// case 2 : activity called from camera, image path
	public String activityName;
	Intent intent;

	public Uri photoUri;
	public Activity activity;

	/**
	 * Static flags shared with any other code reading PhotoShowActivity; onStop and
	 * doOnBackPressed reset photoSaved.
	 */
	public static boolean photoSaved, discarded, skinSelectedFromGallery;
	LinearLayout shareLayout;
	ImageView nextBtn;

	/**
	 * One interstitial is reused for the done, back and skin-change triggers; its listener tells
	 * them apart through isDonePressed and isBackPressed.
	 */
	private InterstitialAd interstitialAd;

	private void findViews()
	{
		photographyImageView = (ImageView) findViewById(R.id.photographyImageView);
		imageSkinRelLayout = (RelativeLayout) findViewById(R.id.imageContentRelativeLayout);
		nextImageView = (ImageView) findViewById(R.id.NextImageView);
		prevImageView = (ImageView) findViewById(R.id.PrevImageView);
		skinSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.skinSelectorRelativeLayout);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		nextBtn = (ImageView) findViewById(R.id.nextBtn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_show_activity);
		activity = this;
		// Clears the static lockedClick flag on CameraActivity each time this screen is created.
		CameraActivity.lockedClick = false;

		display = getWindowManager().getDefaultDisplay();

		// Must run before NumOfSkins is read, since listRaw is what fills resources.
		listRaw("skin");
		NumOfSkins = resources.size();
		// The starting skin comes from the shared Constants instance, not from the static field's
		// previous value.
		currentIdSkin = Constants.getInstance().currSkin;

		intent = getIntent();
		activityName = intent.getStringExtra("activity");

		// for now if it is not from the camera set the activityName to gallery
		if (activityName == null)
			activityName = "gallery";

		findViews();

		nextImageView.setOnClickListener(this);
		prevImageView.setOnClickListener(this);

		skinSelectorRelativeLayout.setVisibility(View.GONE);

		photographyImageView.setImageBitmap(null);

		// With a finish screen, the share row is hidden and nextBtn becomes a done button that
		// leads to ShareActivity.
		if (getResources().getBoolean(R.bool.hasFinishScreen))
		{
			shareLayout.setVisibility(View.GONE);
			nextBtn.setImageResource(getResources().getIdentifier("done_btn", "drawable", getPackageName()));
			nextBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// nextInt(100) draws 0..99, so a frequency of 30 shows the ad on draws 0..29,
					// about 30 times in 100. If it shows, the done action waits for onAdClosed.
					if (getResources().getInteger(R.integer.doneInterstitialFrequency) > new Random().nextInt(100) && interstitialAd.isLoaded())
					{
						isDonePressed = true;
						interstitialAd.show();
					}
					else
					{
						onDoneButtonPressed();
					}
				}
			});
		}

		RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
		UIApplication.initAdMobBanner(this, adView, getString(R.string.adMobBannerPhotoShowActivity));

		initInterstitialAd();
	}

	/**
	 * Loads the first ad at once; later loads happen in onAdClosed, so an ad is ready for the next
	 * trigger.
	 */
	private void initInterstitialAd()
	{
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitialId));
		interstitialAd.loadAd(new AdRequest.Builder().build());

		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// A done press reloads an ad and then opens the share screen; any other close
				// without a pending back press just reloads.
				if (isDonePressed)
				{
					isDonePressed = false;
					interstitialAd.loadAd(new AdRequest.Builder().build());
					onDoneButtonPressed();
				}
				else if (isBackPressed)
				{
					isBackPressed = false;
					// No reload here, because doOnBackPressed finishes the activity.
					doOnBackPressed();
				}
				else
				{
					interstitialAd.loadAd(new AdRequest.Builder().build());
				}
			}
		});
	}

	private void onDoneButtonPressed()
	{
		// Passes the drawing-cache bitmap through the Constants singleton, where
		// ShareActivity.onCreate reads it.
		Constants.getInstance().shareBitmap = getShareBitmap();
		Intent i=new Intent(this,ShareActivity.class);
        startActivity(i);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

		// Runs only on the first focus change, so later focus changes, such as coming back from
		// ShareActivity, do not reload the photo or reset the matrix.
		if (firstIN)
		{
			if (activityName.equals("camera"))
			{
				// get the photo path from the parameter
				filePath = intent.getStringExtra("photoPath");
				setActivityForCameraMode();
				skinSelectorRelativeLayout.setVisibility(View.VISIBLE);
			}
			else
			// activity called from gallery, photoUri is sent
			{
				photoUri = Uri.parse(intent.getExtras().getString("photoUri"));
				setActivityForGalleryMode();
				skinSelectorRelativeLayout.setVisibility(View.VISIBLE);
			}

			firstIN = false;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	private void setActivityForCameraMode()
	{
		// Falls back to the path kept from a previous load when the intent has no "photoPath".
		if (filePath == null)
			filePath = path;

		Bitmap bitmp = loadPhotoFromFile(filePath);

		if (bitmp == null)
		{
			// Something went wrong, leave this activity
			finish();
			return;
		}

		path = filePath;

		photographyImageView.setScaleType(ImageView.ScaleType.MATRIX);
		photographyImageView.setImageBitmap(bitmp);

		matrix = new Matrix();

		// The image is centred only when it fits in both dimensions. For example, an 800x600
		// bitmap on a 1080x1920 display is moved by (140, 660); a larger bitmap stays at the
		// origin.
		if (bitmp.getWidth() <= display.getWidth() && bitmp.getHeight() <= display.getHeight())
			// move only if it is smaller
			matrix.postTranslate((display.getWidth() - bitmp.getWidth()) / 2, (display.getHeight() - bitmp.getHeight()) / 2);

		photographyImageView.setImageMatrix(matrix);
		photographyImageView.setOnTouchListener(new OnImageTouchListener());
		photographyImageView.requestFocus();

		addOverlaySkin(currentIdSkin);
	}

	private void setActivityForGalleryMode()
	{
		// The URI loader already scales the image to fit the screen, so the translation below is
		// always applied. For example, a 4000x3000 photo on 1080x1920 becomes 1080x810 and is
		// moved by (0, 555).
		photoSkin = loadPhotoFromUri(photoUri, PhotoShowActivity.this);
		if (photoSkin == null)
		{
			// Something went wrong, leave this activity
			finish();
			return;
		}
		photographyImageView.setScaleType(ImageView.ScaleType.MATRIX);
		photographyImageView.setImageBitmap(photoSkin);
		matrix = new Matrix();
		matrix.postTranslate((display.getWidth() - photoSkin.getWidth()) / 2, (display.getHeight() - photoSkin.getHeight()) / 2);
		photographyImageView.setImageMatrix(matrix);
		photographyImageView.setOnTouchListener(new OnImageTouchListener());

		addOverlaySkin(currentIdSkin);
	}

	private void addOverlaySkin(int posit)
	{
		// Removing the previous overlay first keeps exactly one overlay, even though onResume and
		// both load modes call this method.
		imageSkinRelLayout.removeView(skinDrawOnTopView);

		// Drops a reference that onStop has recycled, so the stale bitmap is not used again.
		if (photoSkin != null && photoSkin.isRecycled())
			photoSkin = null;

		int id = getResources().getIdentifier("skin" + String.valueOf(posit), "drawable", getPackageName());
		// getIdentifier returns 0 for an unknown name, so when "skin3" is missing the
		// "skin3_locked" drawable is used instead.
		if (id == 0)
			id = getResources().getIdentifier("skin" + String.valueOf(posit) + "_locked", "drawable", getPackageName());

		photoSkin = BitmapFactory.decodeResource(getResources(), id);
		skinDrawOnTopView = new DrawOnTopPhotoView(getApplicationContext(), photoSkin);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		skinDrawOnTopView.setLayoutParams(params);
		imageSkinRelLayout.addView(skinDrawOnTopView);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.NextImageView:
				// Changing the skin clears the saved state, so onStop treats the new composition
				// as unsaved.
				if (photoSaved)
					photoSaved = false;
				photoFile = null;
				displayNextSkin();
				// Same percentage roll as the done button, but the skin changes first and the ad
				// has no pending action.
				if (getResources().getInteger(R.integer.clickToChangeStickerInterstitialFrequency) > new Random().nextInt(100)
						&& interstitialAd.isLoaded())
				{
					interstitialAd.show();
				}
				break;

			case R.id.PrevImageView:
				if (photoSaved)
					photoSaved = false;
				photoFile = null;
				displayPrevSkin();
				if (getResources().getInteger(R.integer.clickToChangeStickerInterstitialFrequency) > new Random().nextInt(100)
						&& interstitialAd.isLoaded())
				{
					interstitialAd.show();
				}
				break;
		}
	}

	/**
	 * Wraps from the first skin to the last: with NumOfSkins 5, prev from 1 gives 5, and from 3
	 * gives 2. An index below 1 is left unchanged.
	 */
	private void displayPrevSkin()
	{
		if (currentIdSkin < 1)
			return;

		if (currentIdSkin == 1)
		{
			currentIdSkin = NumOfSkins;
		}
		else
		{
			currentIdSkin = currentIdSkin - 1;
		}
		addOverlaySkin(currentIdSkin);

	}

	/**
	 * Wraps from the last skin to the first: with NumOfSkins 5, next from 5 gives 1. An index
	 * above the count is left unchanged.
	 */
	private void displayNextSkin()
	{
		if (currentIdSkin > NumOfSkins)
			return;

		if (currentIdSkin == NumOfSkins)
		{
			currentIdSkin = 1;
		}
		else
		{
			currentIdSkin = currentIdSkin + 1;
		}
		addOverlaySkin(currentIdSkin);

	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}

	@Override
	protected Bitmap getShareBitmap()
	{
		// The cache bitmap belongs to the layout; onResume turns the cache off so the next call
		// rebuilds it with the current skin and image.
		imageSkinRelLayout.setDrawingCacheEnabled(true);
		return imageSkinRelLayout.getDrawingCache();
	}

	/**
	 * Decodes the file at full size as ARGB_8888 with no scaling. Returns null when decoding fails
	 * or an exception is caught.
	 */
	public Bitmap loadPhotoFromFile(String path)
	{
		Bitmap bitmp = null;

		try
		{
			File f = new File(path);

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

			return bitmp;
		}
		catch (Exception e)
		{
			Log.e("loadPhotoFromFile", "Error while loading photo..." + e.toString());
		}

		return bitmp;
	}

	/**
	 * Decodes the whole stream, applies the EXIF rotation and scales the result to fit the screen.
	 * Any exception, including a failed decode, gives null, which makes the caller finish the
	 * activity.
	 */
	private Bitmap loadPhotoFromUri(Uri photoUri, Context mContext)
	{
		try
		{
			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = false;

			InputStream input = mContext.getApplicationContext().getContentResolver().openInputStream(photoUri);

			Bitmap bitmap = BitmapFactory.decodeStream(input, null, o2);
			input.close();
			// Rotating before scaling makes the fit ratio use the displayed orientation's width
			// and height.
			bitmap = ExifUtil.rotateBitmap(mContext, photoUri, bitmap);

			float scaleWidth = ((float) screenWidth) / bitmap.getWidth();
			float scaleHeight = ((float) screenHeight) / bitmap.getHeight();

			// Taking the smaller ratio keeps the aspect ratio and fits both dimensions. This also
			// enlarges images smaller than the screen.
			scaleWidth = Math.min(scaleWidth, scaleHeight);
			bitmap = scaleImage(bitmap, scaleWidth);

			return bitmap;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private Bitmap scaleImage(Bitmap bitmap, float scaleWidth)
	{
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		// The filter flag smooths the resampled pixels. The scale applies equally on both axes.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Only camera-mode photos are deleted, and only when the file exists and write permission is
	 * granted. The MediaStore row is removed before the file itself.
	 */
	public void discardPhoto()
	{
		if (activityName.equals("camera"))
		{
			if (filePath != null)
			{
				File file = new File(filePath);
				if (file.exists())
				{
					if (ContextCompat.checkSelfPermission(PhotoShowActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{
						deleteFileFromMediaStore(file);
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Deletes the media row whose DATA column matches the canonical path. If none matched, it
	 * retries with the absolute path, which can differ when the path goes through a symbolic link.
	 */
	public void deleteFileFromMediaStore(final File file)
	{
		String canonicalPath = null;
		try
		{
			canonicalPath = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			canonicalPath = file.getAbsolutePath();
		}
		final Uri uri;
		// Above API 10 the generic Files table is used; older versions only have the Images table.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			uri = MediaStore.Files.getContentUri("external");
		}
		else
		{
			uri = MediaStore.Images.Media.getContentUri("external");
		}

		int result = getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{canonicalPath});
		if (result == 0)
		{
			final String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath))
			{
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]
						{ absolutePath });
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void exitWithoutSaving()
	{
		discardPhoto();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// we are being terminated, so recycle the bitmap
		if (isFinishing() && !photoSaved)
		{
			if (!saveFromCamera)
			{
				discardPhoto();
			}
			if (photoSkin != null)
			{
				photoSkin.recycle();
				photoSkin = null;
			}

			Log.d("ON STOP", "Cleaning...");
		}
		// Reset on every stop, so a save counts only for the stop that follows it.
		photoSaved = false;
	}

	/**
	 * Re-reads the intent on each resume and finishes when it has neither a path nor a URI.
	 * Otherwise it drops the stale drawing cache and redraws the overlay.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		intent = getIntent();
		filePath = intent.getStringExtra("photoPath");
		try
		{
			// An intent with no extras throws here, and the catch leaves photoUri at its previous
			// value.
			photoUri = Uri.parse(this.intent.getExtras().getString("photoUri"));
		}
		catch (Exception e)
		{
		}

		if (filePath == null && photoUri == null)
		{
			finish();
		}
		else
		{
			imageSkinRelLayout.setDrawingCacheEnabled(false);
			addOverlaySkin(currentIdSkin);
			skinSelectedFromGallery = false;
		}

	}

	private void doOnBackPressed()
	{
		// Clears the shared flags before leaving; an unsaved camera photo is deleted unless
		// saveFromCamera is set.
		discarded = false;
		photoSaved = false;
		if (!saveFromCamera)
		{
			exitWithoutSaving();
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// When the ad shows, leaving waits for onAdClosed; otherwise the activity leaves at once.
		if (getResources().getInteger(R.integer.backInterstitialFrequency) > new Random().nextInt(100) && interstitialAd.isLoaded())
		{
			isBackPressed = true;
			interstitialAd.show();
		}
		else
		{
			doOnBackPressed();
		}
	}

	// Skins Changes

	public void listRaw(String prefix)
	{
		// Uses reflection over the generated R.drawable class; every field whose name starts with
		// the prefix is listed, in the order that getFields returns them.
		Field[] fields = R.drawable.class.getFields();
		resources = new ArrayList<Integer>();
		names = new ArrayList<String>();

		for (Field field : fields)
		{
			if (field.getName().startsWith(prefix))
			{
				int id = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
				names.add(field.getName());
				resources.add(id);
			}
		}
	}
}
