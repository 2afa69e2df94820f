/*
 * Main intercom screen whose call and reset buttons send a short data SMS to the phone number
 * saved in preferences, with delivery reports driving a bounded retry. Sent and delivered
 * broadcasts come back through two PendingIntents to receivers registered in onCreate and
 * unregistered in onDestroy. Ads and a remove-ads in-app purchase share the buy_remove_ads
 * preference: the inventory load and purchase listener write it, and update_ui, run on each resume
 * and after a purchase, shows or removes the banner and the purchase button. Reset sets
 * pick_contact back to true and opens CombineScreen to choose a new number.
 */
package com.quarador.intercomapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class MainActivity extends AppCompatActivity {

    ImageView callmeBtn;
    ImageView shareBtn;
    ImageView resetBtn;
    Button mRemoveAds;
    FrameLayout mFrameLayout;
    AdView mAdView;
    /**
     * Target number for every data SMS; read once in onCreate, and an empty string when none is
     * saved.
     */
    String phone_number= "";
    SharedPreferences prefsy;
    InterstitialAd mInterstitialAd;
    /**
     * Billing checkout for this activity; started in onCreate, and onActivityResult forwards
     * results to it so the purchase flow can complete.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    private Inventory mInventory;

    /**
     * Broadcast actions shared by the PendingIntents and the receivers' IntentFilters; the two
     * must match for reports to arrive.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    PendingIntent sentPI, deliveredPI;
    private BroadcastReceiver sentReceiver, deliveredReceiver;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Counts resends after failed delivery reports; reset to 0 on delivery or when the limit in
     * send_data_sms is reached.
     */
    int resend_counter = 0;
    /**
     * Payload of the most recent send, kept so a resend repeats the same message.
     */
    String last_message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        getSupportActionBar().hide();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both use request code 0 and no flags; their different actions keep the two
        // PendingIntents separate.
        sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
        // saved preferences
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        phone_number = prefsy.getString("phone_number", "");

        mFrameLayout = (FrameLayout)findViewById(R.id.FrameContainer);
        callmeBtn = (ImageView) findViewById(R.id.call_me);
        mRemoveAds = (Button) findViewById(R.id.removeAds);
        shareBtn = (ImageView) findViewById(R.id.invite);
        resetBtn = (ImageView) findViewById(R.id.reset);

        // billing: purchase flow and inventory for the remove-ads product
        mCheckout.start();
        // The purchase flow is created once here and later fetched by getPurchaseFlow in the
        // remove-ads click handler.
        mCheckout.createPurchaseFlow(new PurchaseListener());
        mInventory = mCheckout.makeInventory();
        // Loads owned purchases and the package-scoped remove_ads SKU; InventoryCallback stores
        // the result in buy_remove_ads.
        mInventory.load(Inventory.Request.create()
                        .loadAllPurchases()
                        .loadSkus(ProductTypes.IN_APP, getApplicationContext().getPackageName()+".remove_ads"),
                new InventoryCallback());


        callmeBtn.setImageDrawable(new IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_phone).color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white)).sizeDp(96));
        shareBtn.setImageDrawable(new IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_share_variant).color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white)).sizeDp(36));
        resetBtn.setImageDrawable(new IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_restart).color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white)).sizeDp(36));

        callmeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putBoolean("call_me_button", true);
                mFirebaseAnalytics.logEvent("call_me_button", params);
                // Set before sending so that a resend triggered by a failed delivery report
                // repeats call_me.
                last_message ="call_me";
                // false marks a fresh send, which leaves resend_counter unchanged.
                send_data_sms(false);
                Toast.makeText(MainActivity.this, "Intercom call will start shortly!", Toast.LENGTH_LONG).show();
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putBoolean("reset_button", true);
                mFirebaseAnalytics.logEvent("reset_button", params);
                show_reset_dialog();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this, "Share the app on a click", Toast.LENGTH_LONG).show();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "Check Out Intercom App");
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quarador.intercomapp");
                startActivity(Intent.createChooser(i, "Share via"));

                Bundle params = new Bundle();
                params.putBoolean("invite", true);
                mFirebaseAnalytics.logEvent("invite_button", params);
            }
        });

        // The purchase button starts detached; showRemoveAdsButton adds it back, with an
        // animation, only while buy_remove_ads is false.
        mFrameLayout.removeView(mRemoveAds);
        mAdView = (AdView) findViewById(R.id.adView);
        reloadAds();
        // Receivers are registered after sentPI and deliveredPI exist and before any send can
        // happen; onDestroy unregisters them.
        register_sms_receivers();
    }

    /**
     * Does nothing when ads were bought. Otherwise it reattaches the banner if it was removed, and
     * on the first call loads the banner and creates and loads the interstitial; later calls only
     * request a new interstitial when none is loaded.
     */
    private void reloadAds(){
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        if (!buy_remove_ads) {
            if (mAdView.getParent() == null) {
                mFrameLayout.addView(mAdView);
            }
            if (mInterstitialAd==null){
                MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000001");
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);

                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
                mInterstitialAd.loadAd(adRequest);
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // After a reset, pick_contact is true and CombineScreen was started, so
                        // closing the ad finishes this screen; the default false keeps it open
                        // otherwise.
                        boolean pick_contact = prefsy.getBoolean("pick_contact", false);
                        if(pick_contact){
                            finish();
                        }
                        // A new interstitial is requested after each close so the next displayAd
                        // can show one.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }
                });
            } else {
                if (!mInterstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }
            }
        }
    }

    /**
     * Builds the two report receivers and registers them for the SENT and DELIVERED actions; it
     * runs once per instance from onCreate, matching the single unregister of each in onDestroy.
     */
    private void register_sms_receivers(){
        //---when the SMS has been sent---
        sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Maps send errors to toasts; a successful send or any other code shows nothing.
                // GENERIC_FAILURE and NULL_PDU share one text, while NO_SERVICE and RADIO_OFF show
                // the no-signal wording.
                switch (getResultCode())
                {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(MainActivity.this, "Signal level is too low",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(MainActivity.this, "No Signal",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(MainActivity.this, "Signal level is too low",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(MainActivity.this, "NO Signal",
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // A delivered report clears the retry count; a cancelled one resends last_message
                // through send_data_sms(true), which applies the retry limit.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        // message was delivered
                        resend_counter = 0;
                        break;
                    case Activity.RESULT_CANCELED:
                        send_data_sms(true);
                        break;
                }
            }
        };

        //---when the SMS has been sent---
        registerReceiver(sentReceiver, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
    }

    /**
     * Sends last_message as a data SMS to phone_number on port 8901 with the sent and delivered
     * PendingIntents attached. For a resend the counter is raised first: starting from 0, failed
     * reports give counts 1, 2 and 3, each of which sends again, and count 4 resets to 0 without
     * sending, so one message gets at most three resends.
     */
    private void send_data_sms(boolean resend) {
        if (resend){
            resend_counter++;
        }
        if (resend && resend_counter>=4){
            resend_counter = 0;
        } else {
            short SMS_PORT = 8901;
            SmsManager smsManager = SmsManager.getDefault();
            // A null service center address uses the default one; getBytes() encodes with the
            // platform default charset, and the receiving side has to listen on the same port.
            smsManager.sendDataMessage(phone_number, null, SMS_PORT, last_message.getBytes(), sentPI, deliveredPI);
        }
    }

    /**
     * Brings the ad UI in line with buy_remove_ads: when ads were bought, the banner and purchase
     * button are detached, otherwise ads are reloaded and the button is shown. Runs from onResume
     * and after a successful purchase, and the null checks let it skip views that are not set.
     */
    private void update_ui() {
        if (prefsy != null) {
            boolean  buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
            if (mFrameLayout==null){
                mFrameLayout = (FrameLayout)findViewById(R.id.FrameContainer);
            }
            if (buy_remove_ads) {
                if (mAdView != null){
                    mFrameLayout.removeView(mAdView);
                }
                if (mRemoveAds != null) {
                    mFrameLayout.removeView(mRemoveAds);
                }
            } else {
                if (mAdView != null){
                    reloadAds();
                }
                if (mRemoveAds != null) {
                    showRemoveAdsButton();
                }
            }
        }
    }

    /**
     * Adds the button only when it is detached, so repeated resumes neither re-add it nor restart
     * the slide animation; the click handler waits for the billing service through whenReady
     * before starting the purchase.
     */
    private void showRemoveAdsButton(){
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        if (!buy_remove_ads) {
            if (mRemoveAds.getParent() == null) {
                mFrameLayout.addView(mRemoveAds);
                Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide);
                mRemoveAds.startAnimation(slideUp);
                mRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCheckout.whenReady(new Checkout.EmptyListener() {
                            @Override
                            public void onReady(@Nonnull BillingRequests requests) {
                                // The payload is null; the result arrives in PurchaseListener
                                // through the flow created in onCreate.
                                requests.purchase(ProductTypes.IN_APP, getApplicationContext().getPackageName() + ".remove_ads", null, mCheckout.getPurchaseFlow());
                            }
                        });
                        Bundle params = new Bundle();
                        params.putBoolean("remove_ads_button", true);
                        mFirebaseAnalytics.logEvent("remove_ads_button", params);
                    }
                });
            }
        }
    }

    /**
     * Confirms a reset. OK sends reset_call_me_app to the current number, sets pick_contact so
     * CombineScreen shows its picker, opens CombineScreen and shows an interstitial if one is
     * loaded, whose onAdClosed then finishes this screen.
     */
    private void show_reset_dialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this,R.style.PromoteDialogStyle).
                setMessage(R.string.reset_app_dialog).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                last_message = "reset_call_me_app";
                send_data_sms(false);
                SharedPreferences.Editor Edit = prefsy.edit();
                Edit.putBoolean("pick_contact", true);
                // Written synchronously before CombineScreen starts, since its onCreate reads
                // pick_contact to choose between showing the picker and redirecting.
                Edit.commit();
                Intent combine_screen = new Intent(MainActivity.this, CombineScreen.class);
                startActivity(combine_screen);
                displayAd();
                dialog.dismiss();
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands billing results to the checkout; without this the purchase flow would not reach
        // PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sets buy_remove_ads from whether the SKU whose id ends in remove_ads after the last dot is
     * owned, and leaves it unchanged if in-app billing is unsupported. It does not call update_ui,
     * so the new flag takes effect on the next resume.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            SharedPreferences.Editor Edit = prefsy.edit();
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
                for (Sku sku : product.getSkus()) {
                    String unique_id = sku.id.toString();
                    String product_id = unique_id.substring(unique_id.lastIndexOf('.') + 1);
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (product_id.equals("remove_ads")) {
                        if (purchase == null) {
                            Edit.putBoolean("buy_remove_ads", false);
                        }else {
                            Edit.putBoolean("buy_remove_ads", true);
                        }
                    }
                    Edit.commit();
                }
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        /**
         * The flag is set only for a SKU whose id contains remove_ads, then update_ui removes the
         * ads; the toast appears for any successful purchase.
         */
        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            String unique_id = purchase.sku;
            SharedPreferences.Editor Edit = prefsy.edit();
            if (unique_id.contains("remove_ads")) {
                Edit.putBoolean("buy_remove_ads", true);
                Edit.commit();
            }
            update_ui();
            Toast.makeText(MainActivity.this, "Ads Disabled", Toast.LENGTH_LONG).show();
        }

        /**
         * On a failed or cancelled purchase, an interstitial is shown if one has loaded.
         */
        @Override
        public void onError(int response, @Nonnull Exception e) {
            displayAd();
            Toast.makeText(MainActivity.this, "Ads Enabled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the interstitial only when ads were not bought and one has loaded; otherwise it
     * returns without navigating, unlike the CombineScreen version.
     */
    private void displayAd() {
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        if (!buy_remove_ads) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Refreshes the ad UI on each return, which picks up a flag written by the inventory load or a
     * purchase.
     */
    @Override
    public void onResume() {
        super.onResume();
        update_ui();
    }

    /**
     * Pairs with register_sms_receivers; after this no delivery report reaches the activity, so
     * pending resends stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(sentReceiver);
        unregisterReceiver(deliveredReceiver);
    }
}
