/*
 * Shows a preview of the composed photo that PhotoShowActivity left in Constants, and serves that
 * preview as the bitmap that ShareMaster shares or saves. The back, share-finished and save events
 * each may show an interstitial at its own percentage frequency; closing the ad after a back press
 * finishes the activity, and any other close reloads the ad.
 */
package com.cyririx;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyririx.helpers.Constants;

import java.util.Random;

public class ShareActivity extends ShareMaster

{
    private ImageView imagePreview;
    private InterstitialAd interstitialAd;

    private boolean isBackPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        findViews();
        // A mutable copy is kept, so the preview does not depend on the source activity's
        // drawing-cache bitmap.
        imagePreview.setImageBitmap(Constants.getInstance().shareBitmap.copy(Constants.getInstance().shareBitmap.getConfig(), true));

        RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
        UIApplication.initAdMobBanner(this, adView, getString(R.string.adMobBannerShareActivity));

        initInterstitialAd();
    }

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
                // No reload is needed after a back press, because the activity is finishing.
                if (isBackPressed)
                {
                    finish();
                }
                else
                {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });
    }

    private void findViews()
    {
        imagePreview = (ImageView) findViewById(R.id.imagePreview);
        nativeAdContainer = (RelativeLayout) findViewById(R.id.nativeAd);
    }

    private RelativeLayout nativeAdContainer;

    boolean firstInit = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (firstInit)
        {
            firstInit = false;
        }
    }

    @Override
    protected Bitmap getShareBitmap()
    {
        // Shares the preview's own copy, which stays valid after PhotoShowActivity drops its
        // drawing cache and with it the bitmap in Constants.
        return ((BitmapDrawable) imagePreview.getDrawable()).getBitmap();
    }

    @Override
    public void onBackPressed()
    {
        // With a frequency of 20, draws 0..19 out of 0..99 show the ad, and leaving waits for it
        // to close.
        if (getResources().getInteger(R.integer.backInterstitialFrequency) > new Random().nextInt(100) && interstitialAd.isLoaded())
        {
            isBackPressed = true;
            interstitialAd.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onShareTaskFinished(boolean success, String resTitle)
    {
        // The parent's share handling runs first; the ad may then show on top of its result.
        super.onShareTaskFinished(success, resTitle);
        if (getResources().getInteger(R.integer.shareInterstitialFrequency) > new Random().nextInt(100) && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    @Override
    public void showInterstitialAfterSave()
    {
        super.showInterstitialAfterSave();
        // Uses its own frequency, separate from sharing, after the parent's save handling.
        if (getResources().getInteger(R.integer.saveInterstitialFrequency) > new Random().nextInt(100) && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }
}
