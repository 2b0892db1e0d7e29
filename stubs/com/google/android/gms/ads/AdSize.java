// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the banner's size.
package com.google.android.gms.ads;

public class AdSize
{
    /**
     * BANNER carries no size here, unlike the SDK's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
