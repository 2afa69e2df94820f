// Stand-in for the Google Mobile Ads SDK's MobileAds: ads can't be served here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
