// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): an interstitial
// that, as the real SDK does offline, never loads, so isLoaded() stays false and show() does
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    /**
     * The listener is dropped here, so nothing is notified; the SDK keeps it and calls it.
     */
    public void setAdListener(AdListener listener)
    {
    }

    public void loadAd(AdRequest request)
    {
    }

    public boolean isLoaded()
    {
        return false;
    }

    public void show()
    {
    }
}
