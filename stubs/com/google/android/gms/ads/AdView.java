// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): a banner slot that,
// as the real SDK does offline, never fills: an empty layout that takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    /**
     * The request is ignored here, whereas the SDK's loadAd fetches an ad.
     */
    public void loadAd(AdRequest request)
    {
    }
}
