// Stand-in for the Google Mobile Ads SDK's InterstitialAd: ads can't be served here.
// A load always succeeds; show() stands for an ad that the user closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Loads at once; the SDK loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            if (mListener != null) {
                mListener.onAdClosed();
            }
        }
    }
}
