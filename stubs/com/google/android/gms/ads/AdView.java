// Stand-in for the Google Mobile Ads SDK's banner AdView: ads can't be served here,
// so the view stays empty and only logs each request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Logs only; the SDK fetches ads.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "banner ad requested");
    }
}
