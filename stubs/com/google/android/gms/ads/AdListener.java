// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the listener that
// the app's interstitials are given. It is never called, as no ad is ever filled.
package com.google.android.gms.ads;

public abstract class AdListener
{
    /**
     * Only onAdClosed is declared, unlike the SDK's AdListener, which has more callbacks.
     */
    public void onAdClosed()
    {
    }
}
