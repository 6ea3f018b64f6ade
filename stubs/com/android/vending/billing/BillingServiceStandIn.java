// Stand-in for the app store's billing service, which can't be had here: it keeps a product catalog
// that its caller fills and the purchases owned, and answers IInAppBillingService from them. Its
// purchase screen answers unpaid (canceled) unless a test's own call to pay() has paid for the product.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_PRODUCT_ID = "productId";

    private final Context context;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    /** Purchase token by product id. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private final Set<String> paid = new HashSet<String>();
    private int purchases;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String productId, String title, String description, String price) throws JSONException {
        catalog.put(productId, new JSONObject().put("productId", productId).put("title", title)
                .put("description", description).put("price", price));
    }

    /** For tests alone: the next purchase screen for this product is paid. */
    public synchronized void pay(String productId) {
        paid.add(productId);
    }

    /** What the purchase screen started by a buy intent gives back to the activity. */
    public synchronized Intent purchaseScreenAnswer(Intent purchaseScreen) {
        String productId = purchaseScreen.getStringExtra(EXTRA_PRODUCT_ID);
        if (!paid.remove(productId)) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String token = "token-" + productId + "-" + (++purchases);
        owned.put(productId, token);
        // The answer's purchase data holds only productId and purchaseToken, with no signature
        // extra, whereas the store's billing service also sends a signature and more purchase
        // fields.
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData(productId, token));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(productId)) {
                details.add(catalog.get(productId).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else if (!catalog.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
        } else {
            Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra(EXTRA_PRODUCT_ID, sku);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // This ignores the continuation token and sends only the data list, whereas the billing
        // service also gives item and signature lists.
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            data.add(purchaseData(purchase.getKey(), purchase.getValue()));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }

    private static String purchaseData(String productId, String token) {
        try {
            return new JSONObject().put("productId", productId).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
