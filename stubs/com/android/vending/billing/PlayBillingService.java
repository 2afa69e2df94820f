// Stand-in for Google Play's in-app billing service (IInAppBillingService, version 3), which can't be had here.
// It answers unpaid: billing is supported, nothing was ever bought, each asked product has details,
// and a purchase is never made. It holds no signing key. A run binds it in place of the Play Store's service.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Every requested product gets details with a fixed $0.99 USD price, whatever is
            // asked, unlike Play, which returns prices set in its console.
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$0.99\","
                    + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"" + sku
                    + "\",\"description\":\"" + sku + "\"}");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Play answers a buy request with code 0 and a BUY_INTENT; this gives USER_CANCELED with
        // no intent, so each purchase ends as if the user backed out.
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The owned lists are always empty, where Play lists the user's purchases.
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
