/*
 * Offers one static helper that builds a standard-size AdMob banner in code for the given unit id,
 * adds it to a layout and requests an ad.
 */
package com.cyririx;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class UIApplication extends Application
{
	/**
	 * Puts a banner with the given ad unit into the container and loads it.
	 */
	public static void initAdMobBanner(Activity activity, RelativeLayout container, String adUnitId)
	{
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		// The size and unit id must be set before loadAd runs, as the ads library requires.
		adView.setAdUnitId(adUnitId);
		container.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
