/*
 * Tests how the screens handle ads and the remove-ads purchase, with Checkout bound to
 * PlayBillingService, which reports that nothing was bought. setUp binds that service and gets the
 * default preferences. openMain writes "pick_contact" and "buy_remove_ads" before it builds
 * MainActivity. Billing answers arrive on Checkout's own thread, so each billing test polls with
 * waitFor until the preference or toast it expects shows up.
 */
package com.quarador.intercomapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBillingService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Google Play's billing service, as the phone's Play Store would answer Checkout's bind
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Checkout answers on its own thread: idles the main looper until done, for at most 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 200 rounds of a 50 ms sleep gives the 10 s limit. Idling the main looper on each round
        // runs any callbacks that Checkout posted back to the main thread.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked again after the loop, so a timeout fails the test instead of
        // ending it quietly.
        assertTrue(done.call());
    }

    private MainActivity openMain(boolean adsRemoved) {
        // commit() writes synchronously, so the activity built on the next line reads these
        // values.
        prefs.edit().putBoolean("pick_contact", false).putBoolean("buy_remove_ads", adsRemoved).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void purchaseCheckWritesNotBoughtOnEitherScreen() throws Exception {
        // The flag starts as true so the test can see the purchase check overwrite it, since the
        // bound service reports no purchases.
        prefs.edit().putBoolean("buy_remove_ads", true).commit();
        StartTest.launch();
        waitFor(() -> !prefs.getBoolean("buy_remove_ads", true));
        // openMain(true) sets the flag back to true, so the second wait shows that MainActivity
        // runs the check too, not only CombineScreen.
        openMain(true);
        waitFor(() -> !prefs.getBoolean("buy_remove_ads", true));
    }

    @Test
    public void unpaidRemoveAdsKeepsAds() throws Exception {
        MainActivity activity = openMain(false);
        assertSame(activity.mFrameLayout, activity.mRemoveAds.getParent());
        // The bound service never completes a purchase, so the click ends with "Ads Enabled", and
        // the ads and the flag stay as they were.
        activity.mRemoveAds.performClick();
        waitFor(() -> "Ads Enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("buy_remove_ads", true));
        assertSame(activity.mFrameLayout, activity.mAdView.getParent());
        assertTrue(activity.mInterstitialAd.isLoaded());
        assertFalse(activity.isFinishing());
        assertTrue(MainActivityTest.logged("remove_ads_button"));
    }

    @Test
    public void adsLoadWhileNotRemoved() {
        // The launch screen loads an interstitial as well, and the ads stub's load always
        // succeeds.
        assertTrue(StartTest.launch().get().mInterstitialAd.isLoaded());
        MainActivity activity = openMain(false);
        assertSame(activity.mFrameLayout, activity.mAdView.getParent());
        // The AdView stub logs under tag "AdView" on each request, so any log line there shows
        // that a banner was requested.
        assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void removedAdsTakeAdViewsOut() {
        MainActivity activity = openMain(true);
        // With the flag true, both views end up detached and no interstitial is created.
        assertNull(activity.mAdView.getParent());
        assertNull(activity.mRemoveAds.getParent());
        assertNull(activity.mInterstitialAd);
    }
}
