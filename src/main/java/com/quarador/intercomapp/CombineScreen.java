/*
 * Lets the user pick one contact phone number as the intercom target, saves it in default shared
 * preferences, and then moves on to MainActivity, showing an interstitial ad first unless the
 * remove-ads purchase flag is set. When the pick_contact flag is already false, onCreate forwards
 * straight to MainActivity. A tap on the button runs the contact picker, whose result comes back
 * through onActivityResult to the picker, which then calls onContactChosen; a contact with several
 * numbers goes through a choice dialog. Both paths store phone_number, clear pick_contact and call
 * displayAd, while an inventory load refreshes the stored buy_remove_ads flag.
 */
package com.quarador.intercomapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.kbeanie.multipicker.api.ContactPicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ContactPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenContact;

import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class CombineScreen extends AppCompatActivity implements ContactPickerCallback{

    private Button contact_picker;
    /**
     * Picker that started the current pick; onActivityResult builds a new one when this is null so
     * the returned data can still reach this activity's callback.
     */
    private ContactPicker picker;
    InterstitialAd mInterstitialAd;
    SharedPreferences prefsy;
    /**
     * Billing checkout bound to this activity; it must be started before makeInventory is used, as
     * onCreate does.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    private Inventory mInventory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine);
        getSupportActionBar().hide();

        // saved preferences
        prefsy = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to true, so a first run with nothing saved shows the picker; it becomes false
        // once a number is stored.
        boolean pick_contact = prefsy.getBoolean("pick_contact", true);

        contact_picker = (Button) findViewById(R.id.contact_pick);

        if (pick_contact){
            contact_picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSingleContact();
                }
            });
        } else {
            // No pick is needed, so go straight to the main screen; finish() does not return from
            // onCreate, so the inventory load and ad setup below still run for this instance.
            Intent main_activity = new Intent(this, MainActivity.class);
            startActivity(main_activity);
            finish();
        }

        // load purchases to see whether ads were removed
        mCheckout.start();
        // Loads all purchases plus the package-scoped remove_ads SKU; InventoryCallback stores
        // whether that SKU is owned.
        mInventory = mCheckout.makeInventory();
        mInventory.load(Inventory.Request.create()
                        .loadAllPurchases()
                        .loadSkus(ProductTypes.IN_APP, getApplicationContext().getPackageName()+".remove_ads"),
                new InventoryCallback());

        //interstitial ad
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        // The flag read here is whatever an earlier inventory load or purchase stored, since the
        // callback of the load above may arrive later; when it is true no interstitial is created
        // and mInterstitialAd stays null.
        if (!buy_remove_ads) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // When an ad is shown, navigation happens here once the user closes it;
                    // displayAd navigates directly only when no ad is shown.
                    Intent main_activity = new Intent(CombineScreen.this, MainActivity.class);
                    // CLEAR_TOP removes activities above an existing MainActivity in the task
                    // instead of stacking another copy over them.
                    main_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main_activity);
                    finish();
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
        }
    }


    /**
     * Creates a fresh picker for each tap and keeps it in the field so onActivityResult can hand
     * the result back to it.
     */
    private void selectSingleContact() {
        picker = getContactPicker();
        picker.pickContact();
    }

    private ContactPicker getContactPicker() {
        ContactPicker picker = new ContactPicker(this);
        // This activity receives onContactChosen or onError from the picker.
        picker.setContactPickerCallback(this);
        return picker;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored and the screen
        // stays as it is.
        if (resultCode == Activity.RESULT_OK) {
            // request code of the contact picker
            if (requestCode == Picker.PICK_CONTACT) {
                // The field is null when this instance did not start the pick, for example after
                // the activity was recreated; a new picker with the same callback processes the
                // returned data.
                if (picker == null) {
                    picker = getContactPicker();
                }
                picker.submit(data);
            }
        }
    }


    @Override
    public void onContactChosen(ChosenContact contact) {
        // Decides by phone count: none shows a hint, one is saved at once, and two or more open a
        // chooser dialog; a contact with numbers A and B leads to the dialog, and tapping B stores
        // B.
        if (contact == null) {
            Toast.makeText(CombineScreen.this, "Pick a valid contact", Toast.LENGTH_LONG).show();
        } else {
            if (contact.getPhones().size() == 0) {
                Toast.makeText(CombineScreen.this, "Pick a contact with a phone number", Toast.LENGTH_LONG).show();
            } else {
                if (contact.getPhones().size() > 1) {
                    createNewDialog(contact.getPhones()).show();
                } else {
                    // commit() writes synchronously, so displayAd and the next screen see the new
                    // number and the cleared pick_contact flag.
                    SharedPreferences.Editor Edit = prefsy.edit();
                    Edit.putString("phone_number", contact.getPhones().get(0));
                    Edit.putBoolean("pick_contact", false);
                    Edit.commit();
                    displayAd();
                }
            }
        }
    }


    /**
     * Builds, but does not show, a list dialog of the given numbers; the caller shows it. Choosing
     * an item saves it the same way as the single-number path, while cancel only dismisses and
     * leaves pick_contact true so the user can pick again.
     */
    public Dialog createNewDialog(List<String> phones) {
        AlertDialog dlg;
        final ArrayAdapter<String> mPhonesArrayAdapter;
        mPhonesArrayAdapter = new ArrayAdapter<>(CombineScreen.this,android.R.layout.simple_list_item_1);
        for(int i=0; i< phones.size(); i++){
            mPhonesArrayAdapter.add(phones.get(i));
        }
        dlg = new AlertDialog.Builder(CombineScreen.this).
                setTitle("Which number?").setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setAdapter(mPhonesArrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        String phone_number = mPhonesArrayAdapter.getItem(which);
                        SharedPreferences.Editor Edit = prefsy.edit();
                        Edit.putString("phone_number", phone_number);
                        Edit.putBoolean("pick_contact", false);
                        Edit.commit();
                        displayAd();
                    }
                }).create();
        return dlg;
    }

    @Override
    public void onError(String message) {
        // Shows the picker's error text unchanged; the screen stays so another pick can be tried.
        Toast.makeText(CombineScreen.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rewrites buy_remove_ads from the owned state of the remove_ads SKU. The product id is the
     * text after the last dot, so com.quarador.intercomapp.remove_ads gives remove_ads; with no
     * dot, lastIndexOf returns -1 and the whole id is kept. If in-app billing is unsupported
     * nothing is written and the stored flag keeps its old value. A commit follows every SKU, but
     * only the remove_ads one changes a value.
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

    /**
     * Ends the picking flow: without the purchase flag and with a loaded interstitial, the ad is
     * shown and its onAdClosed opens MainActivity; in every other case, including an ad still
     * loading or never created, MainActivity opens at once.
     */
    private void displayAd() {
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        if (!buy_remove_ads) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Intent main_activity = new Intent(CombineScreen.this, MainActivity.class);
                main_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main_activity);
                finish();
            }
        } else {
            Intent main_activity = new Intent(CombineScreen.this, MainActivity.class);
            main_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main_activity);
            finish();
        }
    }
}
