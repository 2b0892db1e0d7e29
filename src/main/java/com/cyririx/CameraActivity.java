/*
 * Builds a portrait camera screen that stacks the camera preview, an empty mask layout and a
 * "skin" overlay image, with an inflated layer of buttons on top. Skins are drawables named "skin"
 * plus a number, or that name plus "_locked", and the next and previous buttons cycle a 1-based
 * index through them, rebuilding the overlay each time. Capture first requires write-storage
 * permission, then asks the preview to take a picture, and onPhotoSaved opens the photo screen
 * with the stored path. The single camera handle lives in the static preview's camera field:
 * onPause releases it, while onResume, capture and swapCamera reopen it through safeCameraOpen.
 * Most state is static, so the chosen skin and camera id outlive one instance until the activity
 * finishes.
 */
package com.cyririx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyririx.customComponents.CameraPreview;
import com.cyririx.customComponents.DrawOnTopView;
import com.cyririx.helpers.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

/**
 * 
 * Implements the Activity that launches the camera  
 *
 */
public class CameraActivity extends Activity implements View.OnClickListener, PhotoHandler.PhotoSavedListener {
	
	/**
	 * Set true once a picture is requested, so further capture clicks are ignored; cleared when
	 * the camera is reopened and after permission or settings results.
	 */
	public static boolean lockedClick;

	private ImageView swapCameraImageView;
	private ImageView prevImageView;
	private ImageView nextImageView;
	/**
	 * Its camera field is the one handle that every open, release and parameter change in this
	 * class goes through; null means closed.
	 */
	public static CameraPreview cameraPreview;
	LinearLayout buttonsLayer; 
	public static RelativeLayout cameraPreviewLayout;
	RelativeLayout adView;
	ImageView captureImageView;
	LayoutInflater inflater = null;
	Bitmap bitmap;
	
	public static Display display;
	public static boolean inPreview;
	/**
	 * Screen size in pixels, read once in onCreate from the default display.
	 */
	static int width, height;
	/**
	 * Counts every drawable field whose name starts with "skin", "_locked" variants included, and
	 * serves as the top of the 1-based skin index.
	 */
	public static int NumOfSkins;
	/**
	 * 1-based index of the shown skin; wraps in displayNext and displayPrev and is reset to 1 when
	 * the activity finishes.
	 */
	static int currentIdSkin = 1;
	/**
	 * True after a pause that does not finish the activity, which makes cameraResume rebuild the
	 * camera and overlay on return.
	 */
	public static boolean skinSelectedFromGallery;
	static DrawOnTopView skinDrawOnTopView;
	/**
	 * Display density, later multiplied by 2 or 1.5 for large screens.
	 */
	static float Scale;
	public static String photoPath;
	public static RelativeLayout MainRelLay;
	/**
	 * Either 0 or the id returned by findFrontFacingCamera.
	 */
	public static  int currentCameraId = 0;

	
	/**
	 * Each code is reused for the permission request and for the settings screen result, so both
	 * callbacks branch on the same values.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_CAMERA_CODE = 103;
	private InterstitialAd interstitialAd;
	
	public CameraActivity activity;

	public static float scaleFactorX = 1f, scaleFactorY = 1f;
	
	public static ProgressDialog pDialog;

	public ArrayList<String> names;
	public ArrayList<Integer> resources;
	/**
	 * init must run before the view tree is built, because it creates the bitmap, cameraPreview
	 * and buttonsLayer used below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		lockedClick = false;

		Scale = getResources().getDisplayMetrics().density;

		// System metrics, not the activity's, feed the diagonal estimate.
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		


		init();
		
		// screen diagonal in inches
		double x = Math.sqrt(dm.widthPixels * dm.widthPixels
                + dm.heightPixels * dm.heightPixels);
        // Pixels divided by dpi gives inches: 1080x1920 at 480 dpi is about 2203 / 480 = 4.6,
        // leaving Scale unchanged, while 1600x2560 at 320 dpi is about 3019 / 320 = 9.4, so Scale
        // is doubled.
        double y = x / dm.densityDpi;
        
        if(y > 9)
        	CameraActivity.Scale*=2;
        else if(y > 6)
        	CameraActivity.Scale*=1.5;


		MainRelLay = new RelativeLayout(this);
		MainRelLay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		MainRelLay.setOnClickListener(this);

		skinDrawOnTopView = new DrawOnTopView(this, bitmap);
		
		cameraPreviewLayout = new RelativeLayout(this);
		cameraPreviewLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// RelativeLayout draws children in the order they are added, so the preview goes first and
		// stays beneath the mask and the skin overlay.
		cameraPreviewLayout.addView(cameraPreview);

		RelativeLayout cameraMaskLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		cameraMaskLayout.setLayoutParams(params);
		cameraPreviewLayout.addView(cameraMaskLayout);

		RelativeLayout.LayoutParams skinDrawOnTopViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		skinDrawOnTopView.setLayoutParams(skinDrawOnTopViewParams);
		cameraPreviewLayout.addView(skinDrawOnTopView);
		MainRelLay.addView(cameraPreviewLayout);

		skinDrawOnTopView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setContentView(MainRelLay);
		// The buttons become a second content view above MainRelLay, so they are drawn over the
		// preview and overlay.
		addContentView(buttonsLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		initInterstitialAd();
	}

	/**
	 * Loads one interstitial now and requests a new one each time it is closed, so a later click
	 * can find an ad already loaded.
	 */
	private void initInterstitialAd(){
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitialId));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
	}
	
	
	/**
	 * Returns real height minus usable height, e.g. 1920 - 1794 = 126 pixels, and 0 when the
	 * usable height is not smaller.
	 */
	private int getSoftbuttonsbarHeight() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int usableHeight = metrics.heightPixels;
	    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    int realHeight = metrics.heightPixels;
	    if (realHeight > usableHeight)
	        return realHeight - usableHeight;
	    else
	        return 0;
	}
	

	/**
	 * Each focus change resets the overlay to plain wrap-content params, dropping any centering
	 * rule set by displayNext.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		RelativeLayout.LayoutParams skinDrawOnTopViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		skinDrawOnTopView.setLayoutParams(skinDrawOnTopViewParams);
		
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * 
	 * retrieves all drawable images which starts with the [prefix] parameter
	 * 
	 * @param prefix
	 */
	public void listRaw(String prefix) {
		// Fills names and resources as parallel lists, one entry per matching R.drawable field at
		// the same index; both lists are replaced on every call.
		Field[] ID_Fields = R.drawable.class.getFields();
		resources = new ArrayList<Integer>(); 
		names = new ArrayList<String>(); 

		for (int i = 0; i < ID_Fields.length; i++) {
			if (ID_Fields[i].getName().startsWith(prefix)) {
				int resourceId = this.getResources().getIdentifier(
						ID_Fields[i].getName(), "drawable", getPackageName());
				names.add(ID_Fields[i].getName()); 
				resources.add(resourceId); 
			}
		}
	}

	/**
	 * Must run before any skin navigation, since NumOfSkins and the first overlay bitmap come from
	 * here.
	 */
	private void init() {
		listRaw("skin"); // list resources with prefix 'skin'
		NumOfSkins = resources.size(); 
		
		// Tries "skinN" first and falls back to "skinN_locked"; with currentIdSkin 3 and no skin3
		// drawable, skin3_locked is loaded.
		int bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin), "drawable", this.getPackageName()); 
		
		if(bitmapId == 0) 
			bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin)+"_locked", "drawable", this.getPackageName());
		
		bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);

		cameraPreview = new CameraPreview(this, this.activity);
		
		buttonsLayer = new LinearLayout(this);

		this.inflater = LayoutInflater.from(this.getBaseContext());

		View v = this.inflater.inflate(R.layout.overlay_skin, null);


		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		buttonsLayer.addView(v, params);

		
		nextImageView = (ImageView) v.findViewById(R.id.NextImageView);
		nextImageView.setOnClickListener(this);
		prevImageView = (ImageView) v.findViewById(R.id.PrevImageView);
		prevImageView.setOnClickListener(this);
		swapCameraImageView = (ImageView) v.findViewById(R.id.swapCameraImageView);
		swapCameraImageView.setOnClickListener(this);
		
		// Swapping needs at least two cameras, so the button is hidden with one, and the activity
		// is finished with none.
		if(Camera.getNumberOfCameras() == 1)
			swapCameraImageView.setVisibility(View.INVISIBLE);
		else if(Camera.getNumberOfCameras() == 0)
			finish();
		
		adView = (RelativeLayout) v.findViewById(R.id.adView);
		captureImageView = (ImageView) v.findViewById(R.id.captureButton);
		captureImageView.setOnClickListener(this);

		UIApplication.initAdMobBanner(this, adView, this.getString(R.string.adMobBannerCameraActivity));
	}
	/**
	 * Opens the camera if needed, asks the preview for a picture and locks capture; the saved
	 * result arrives later through onPhotoSaved.
	 */
	private void onTakePictureClicked() {
		pDialog = new ProgressDialog(this);
		// The camera is null after onPause, so it is reopened and the preview restarted before
		// taking the picture. When it cannot be opened, nothing is taken and the button stays free.
		if(cameraPreview.camera == null && safeCameraOpen(currentCameraId)) { 
			cameraPreview.startPreview();
			CameraActivity.lockedClick = false;
			this.cameraResume();

		}
		if(cameraPreview.camera == null) {
			Toast.makeText(this, getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
			return;
		}
		this.cameraPreview.takePicture();
		// Locking right after the request keeps a second tap from starting another capture while
		// this one is in progress.
		CameraActivity.lockedClick = true;
		// The skin index is stored in the Constants singleton so later screens can read which skin
		// was used.
		Constants.getInstance().currSkin = currentIdSkin;
	}
	/**
	 * Capture goes through the permission check unless locked; next and previous change the skin
	 * and may show an interstitial.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.captureButton) {
			if(!lockedClick)
				checkPermissionAndRun();
		} else if (v.getId() == swapCameraImageView.getId()) {
			swapCamera();
		} else if (v.getId() == nextImageView.getId()) {
			displayNext(); 
			
			// rand is 0 to 99, so a frequency of 30 shows the ad for the 30 values 0 to 29, about
			// 30 percent of clicks, and only when one is loaded.
			int rand = new Random().nextInt(100);

			if(CameraActivity.this.getResources().getInteger(R.integer.clickToChangeStickerInterstitialFrequency) > rand && interstitialAd.isLoaded()){
				interstitialAd.show();
			}
			
		} else if (v.getId() == prevImageView.getId()) {
			displayPrev();

			int rand = new Random().nextInt(100);

			if(CameraActivity.this.getResources().getInteger(R.integer.clickToChangeStickerInterstitialFrequency) > rand && interstitialAd.isLoaded()){
				interstitialAd.show();
			}
		}
	}

	/**
	 * Only write-storage permission is checked here; camera permission is enforced in onResume and
	 * onActivityResult.
	 */
	public void checkPermissionAndRun()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE_CODE);
		else
			onTakePictureClicked();
	}

	/**
	 * Only the first grant result is examined. A denial that may still be explained gets a dialog
	 * that asks again; otherwise a dialog offers the app settings screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) 
			{
				if(grantResults[0] == PackageManager.PERMISSION_DENIED) 
				{
					if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
					{
						if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_storage_save));
			
							builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(CameraActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE_CODE);
								}
							});
							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_storage_save_settings));

							builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
		    						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  // open inner settings screen
		    						Uri uri = Uri.fromParts("package", getPackageName(), null);
		    						intent.setData(uri);
		    						startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
								}
							});
							
							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						}
					}
					else if(requestCode == REQUEST_CAMERA_CODE) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_camera));

							builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(CameraActivity.this,new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA_CODE);
								}
							});
							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_camera_settings));

							builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  // open inner settings screen
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									// Returns with the camera request code, so onActivityResult
									// takes no photo for it.
									startActivityForResult(intent, REQUEST_CAMERA_CODE);
								}
							});

							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining to grant camera access from settings closes the
									// activity, whereas declining storage only dismisses the
									// dialog.
									finish();
								}
							});
							builder.show();
						}
					}
				}
			}
			else 
			{
				if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE) 
				{
					// A storage grant resumes the capture that triggered the request.
					onTakePictureClicked();
				}
			}
			// Runs for any non-empty result, granted or not.
			CameraActivity.lockedClick = false;
		}
	}

	/**
	 * Called when returning from the settings screen. A storage return retries capture if the
	 * permission is now granted, and for any request code the activity finishes if camera
	 * permission is still missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
			if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				onTakePictureClicked();

		if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			finish();

		CameraActivity.lockedClick = false;
	}
	
	/**
	 * Advances with wraparound: with 5 skins, 5 goes to 1 and 2 goes to 3. The old overlay is
	 * removed before a new view is built from the next bitmap.
	 */
	private void displayNext(){
		
		cameraPreviewLayout.removeView(skinDrawOnTopView);

		if(currentIdSkin <= NumOfSkins)
		{
			
			if(currentIdSkin == NumOfSkins)
				currentIdSkin = 1;
			else
				
				currentIdSkin++;
				
			int bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin), "drawable", this.getPackageName()); 
			
			if(bitmapId == 0) 
				bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin)+"_locked", "drawable", this.getPackageName());
				
			bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
				
			skinDrawOnTopView = new DrawOnTopView(this, bitmap);

			RelativeLayout.LayoutParams skinDrawOnTopViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the forward path centers the overlay horizontally; displayPrev and cameraResume
			// add it without this rule.
			skinDrawOnTopViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			skinDrawOnTopView.setLayoutParams(skinDrawOnTopViewParams);
				
			cameraPreviewLayout.addView(skinDrawOnTopView);
	
			RelativeLayout.LayoutParams swapCameraImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The swap button is re-anchored below the ad view at the right edge each time a skin
			// is advanced.
			swapCameraImageViewParams.addRule(RelativeLayout.BELOW, adView.getId());
			swapCameraImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			swapCameraImageView.setLayoutParams(swapCameraImageViewParams);
		
		}
	}

	/**
	 * Steps back with wraparound: index 1 goes to NumOfSkins, e.g. 5 with 5 skins, otherwise it
	 * decreases by one.
	 */
	private void displayPrev(){
		cameraPreviewLayout.removeView(skinDrawOnTopView);

		if(currentIdSkin >= 1){
			
			if(currentIdSkin == 1)
				currentIdSkin = NumOfSkins;
			else
				currentIdSkin--;

			int bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin), "drawable", this.getPackageName()); 
			
			if(bitmapId == 0) 
				bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin)+"_locked", "drawable", this.getPackageName());
				
			bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
			
            skinDrawOnTopView = new DrawOnTopView(this, bitmap);
            
            
    		RelativeLayout.LayoutParams skinDrawOnTopViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		skinDrawOnTopView.setLayoutParams(skinDrawOnTopViewParams);
    		
    		cameraPreviewLayout.addView(skinDrawOnTopView);
		}
	}
	/**
	 * Hands the static photoPath and a "camera" source marker to PhotoShowActivity.
	 */
	void openPicturePreview(){
		
		Intent intent = new Intent(CameraActivity.this, PhotoShowActivity.class);
		intent.putExtra("photoPath", photoPath);
		intent.putExtra("activity", "camera");
		Constants.getInstance().currSkin = currentIdSkin;
		startActivity(intent);
	}
	/**
	 * Stops and releases any open camera, then opens the other one by id and applies matching
	 * parameters; on failure it shows a toast and returns.
	 */
	private void swapCamera(){
		if(cameraPreview.camera != null){
			System.out.println("flipcamera");
			cameraPreview.camera.stopPreview();
			cameraPreview.camera.release();
		}
		// Toggles between id 0 and the first front-facing id; without a front camera the back one
		// is reopened. New params are applied between stopping and restarting the preview.
		if(currentCameraId == 0 && findFrontFacingCamera() != -1){
			currentCameraId = findFrontFacingCamera();
			if(!safeCameraOpen(currentCameraId)) {
				Toast.makeText(this, getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
				return;
			}
			cameraPreview.camera.stopPreview();
			cameraPreview.setFrontCameraParams();
			cameraPreview.camera.startPreview();
		} else{
			currentCameraId = 0;
			if(!safeCameraOpen(currentCameraId)) {
				Toast.makeText(this, getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
				return;
			}
			cameraPreview.camera.stopPreview();
			cameraPreview.setBackCameraParams();
			cameraPreview.camera.startPreview();
		}
		
		// Set only after a successful reopen, since each failure path returns first.
		CameraActivity.inPreview = true;
	}
	
	/**
	 * Returns the lowest camera id reporting front facing, or -1 when no camera does.
	 */
	private int findFrontFacingCamera() {
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				Log.d("findFrontCamera",  "Camera found");
				break;
			}
		}
		return cameraId;
	}
	/**
	 * The camera is released on every pause; only a finishing pause resets the skin, camera id and
	 * gallery flag to their defaults.
	 */
	public void onPause() {
		
		super.onPause();
		if(isFinishing())
		{
			CameraActivity.skinSelectedFromGallery = false; 
	        currentCameraId = 0;
			CameraActivity.currentIdSkin = 1;
		} else
			CameraActivity.skinSelectedFromGallery = true;

		releaseCamera();
	}

	/**
	 * Without camera permission the activity finishes. With it, a closed camera is reopened and
	 * the preview and overlay are restored, and a failed open only shows a toast.
	 */
	public void onResume() {
		super.onResume();
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
	        {
		  if(cameraPreview.camera == null)
		  {
			   if(safeCameraOpen(currentCameraId))
				   {
				    cameraPreview.startPreview();
				    CameraActivity.lockedClick = false;
				    this.cameraResume();
				   }
			   else
				   Toast.makeText(this, getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
		  }
		 }
    		else
    			 finish();
		  }
	
	 /**
	  * Releases any held camera before opening, so the same id can be reopened. On an exception
	  * the field stays null and false is returned.
	  */
	 private boolean safeCameraOpen(int id) {

	      boolean qOpened = false;

	      try {
	    	    releaseCamera();
	            cameraPreview.camera = Camera.open(id);
	            qOpened = (cameraPreview.camera != null);
	      }
	      catch (Exception e) {
	            Log.e(getString(R.string.app_name), getString(R.string.failedToOpenCamera));
	            e.printStackTrace();
	      }
	      return qOpened;
	}
	 
	 
	 /**
	  * Nulling the field lets every null check elsewhere treat the camera as closed.
	  */
	 private void releaseCamera() {
		 
	      if ( cameraPreview.camera != null) {
	    	   cameraPreview.camera.release();        // release the camera for other applications
	    	   cameraPreview.camera = null;
	      }
	 }

	 /**
	  * Runs only after a non-finishing pause. It reopens camera 0 with back parameters or the
	  * front camera with front parameters, then rebuilds the overlay for currentIdSkin.
	  */
	 private void cameraResume() {
			if(CameraActivity.skinSelectedFromGallery)
	        {
		 		
		 		int bitmapId;
		 		if(cameraPreview.camera != null){
					cameraPreview.camera.stopPreview();
					cameraPreview.camera.release();
				}
				if(currentCameraId == 0){
					currentCameraId = 0;
					cameraPreview.camera = Camera.open(currentCameraId);
					cameraPreview.camera.stopPreview();
					cameraPreview.setBackCameraParams();
					cameraPreview.camera.startPreview();
				} else{
					currentCameraId = findFrontFacingCamera();
					cameraPreview.camera = Camera.open(currentCameraId);
					cameraPreview.camera.stopPreview();
					cameraPreview.setFrontCameraParams();
					cameraPreview.camera.startPreview();
				}
		 		cameraPreviewLayout.removeView(skinDrawOnTopView);

		 		// Uses the same "skinN" then "skinN_locked" fallback as init and the navigation
		 		// methods.
		 		bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin), "drawable", this.getPackageName()); 
				
				if(bitmapId == 0) 
					bitmapId = getResources().getIdentifier("skin"+String.valueOf(currentIdSkin)+"_locked", "drawable", this.getPackageName());
					
				bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
		 		
		 		skinDrawOnTopView = new DrawOnTopView(this, bitmap);
		 		
		 		RelativeLayout.LayoutParams skinDrawOnTopViewParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		skinDrawOnTopView.setLayoutParams(skinDrawOnTopViewParams2);
				
	    		cameraPreviewLayout.addView(skinDrawOnTopView);
			}
	 }
	 /**
	  * Listener callback from PhotoHandler; opens the preview screen for the saved photo.
	  */
	 public void onPhotoSaved() {
			openPicturePreview();
	 }

	/**
	 * Only a finishing stop detaches the overlay and recycles its bitmap, after which that bitmap
	 * must not be drawn again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(isFinishing()){

			cameraPreviewLayout.removeView(skinDrawOnTopView);
			bitmap.recycle();
			bitmap = null;
		}
	}
}
