/*
 * Tests Store against a BillingServiceStandIn bound where the billing service would be, and reads
 * each result as a message logged under "Unity". Every test starts from bindTheStandIn, which
 * builds the activity, lists coins and noads, and asks for their data. buy() plays the purchase
 * screen, and await() polls, because Store answers on other threads. Whether a purchase goes
 * through is set beforehand by billing.pay; an unpaid screen answers with response code 1.
 */
package com.bribetia.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StoreUnityPlayerNativeActivity activity;
    private BillingServiceStandIn billing;

    @Before
    public void bindTheStandIn() throws Exception {
        activity = Robolectric.buildActivity(StoreUnityPlayerNativeActivity.class).setup().get();
        billing = new BillingServiceStandIn(activity);
        billing.addProduct("coins", "Coins", "A bag of coins", "0.99");
        billing.addProduct("noads", "No ads", "Removes the ads", "1.99");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Cons.IAP_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        // Requested during setup, so every test runs after the product request; idling the main
        // looper then runs the queued service connection.
        Store.requestProductsData("coins", "noads", "Shop", "OnInfo", "OnError");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestProductsDataSendsOneLinePerProduct() throws Exception {
        // Each id is followed by its title, description and price, each field ending in a
        // semicolon and each product in a newline, in the order the ids were passed.
        await("Shop.OnInfo: coins;Coins;A bag of coins;0.99;\nnoads;No ads;Removes the ads;1.99;\n", 1);
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        // No pay() call, so purchaseScreenAnswer gives response code 1 and the test expects a
        // cancel.
        buy("coins");
        await("Shop.OnError: The purchase was canceled", 1);
    }

    @Test
    public void paidConsumableIsConsumedThenReported() throws Exception {
        billing.pay("coins");
        buy("coins");
        await("Shop.OnBought: coins", 1);
        // coins is expected to have been consumed after the buy, which empties owned and leaves
        // restore nothing to report.
        Store.restore("Shop", "OnRestored");
        await("Shop.OnError: There is no purchase to restore", 1);
    }

    @Test
    public void paidNonConsumableStaysOwnedAndBuyingItAgainRestoresIt() throws Exception {
        billing.pay("noads");
        buy("noads");
        await("Shop.OnBought: noads", 1);
        // noads stays owned, so getBuyIntent answers 7; the test expects Store to report it as
        // bought again, giving a second OnBought.
        Store.payTheProduct("noads", "Shop", "OnBought");
        await("Shop.OnBought: noads", 2);
    }

    @Test
    public void productMissingFromTheCatalogIsAnError() throws Exception {
        Store.payTheProduct("gems", "Shop", "OnBought");
        // gems is not in the catalog, so getBuyIntent answers 4, and the message is expected to
        // carry that code.
        await("Shop.OnError: Invalid response code: 4", 1);
    }

    @Test
    public void restoreReportsEachOwnedProductAndConsumesConsumables() throws Exception {
        billing.pay("coins");
        Store.payTheProduct("coins", "Shop", "OnBought");
        // Paid, but the answer never reaches the activity: coins stays owned and unconsumed.
        billing.purchaseScreenAnswer(purchaseScreen());
        billing.pay("noads");
        buy("noads");
        // Both tokens are in owned here: coins from the answer the activity never got, and noads
        // from the full buy.
        Store.restore("Shop", "OnRestored");
        await("Shop.OnRestored: coins", 1);
        await("Shop.OnRestored: noads", 1);
        // The first restore is expected to consume coins, so this one reports only noads and coins
        // is counted once.
        Store.restore("Shop", "OnRestored");
        await("Shop.OnRestored: noads", 2);
        assertEquals(1, count("Shop.OnRestored: coins"));
    }

    @Test
    public void closeUnbindsTheService() {
        Store.close();
        // Passes only if Store.get() is the connection that was unbound on the application.
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(Store.get()));
    }

    /** Buys through the purchase screen and hands its answer back to the activity, as the device would. */
    private void buy(String sku) {
        Store.payTheProduct(sku, "Shop", "OnBought");
        // Must be read right after payTheProduct, since getNextStartedActivity removes the oldest
        // started intent from the queue.
        Intent screen = purchaseScreen();
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, billing.purchaseScreenAnswer(screen));
    }

    private Intent purchaseScreen() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static int count(String message) {
        // Counts exact matches only, while UnityHostExample.waitFor matches a prefix.
        return Collections.frequency(unity(), message);
    }

    /** Store answers on its own threads: waits a bounded time for the message to have arrived this often. */
    private static void await(String message, int times) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (count(message) < times && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The message list is the failure text, so a timeout shows what did arrive; reaching times
        // is enough, and extra copies still pass.
        assertTrue(unity().toString(), count(message) >= times);
    }
}
