// Stand-in for the Google Mobile Ads SDK's AdSize: ads can't be served here.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
