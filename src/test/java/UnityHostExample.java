/*
 * Runs the store plug-in and then the Bastion plug-in from one JUnit method. It calls them as a
 * game's scripts would and feeds back the answers a device would give. store() builds the store
 * activity, binds a BillingServiceStandIn holding two products, then requests data, buys and
 * restores. waitFor polls the "Unity" log between those steps, because the answers come on other
 * threads. bastion() loads Bastion with a code and a granted offer before the activity starts,
 * then redeems, follows a deep link and restores.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.bastionsdk.android.Bastion;
import com.bastionsdk.android.Feature;
import com.bastionsdk.android.Offer;
import com.bastionsdk.android.Resource;
import com.bribetia.android.iap.Cons;
import com.bribetia.android.iap.Store;
import com.bribetia.android.iap.StoreUnityPlayerNativeActivity;
import com.velneria.bastionsdk.unity.BTNativeActivity;
import com.velneria.bastionsdk.unity.BTPlugin;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part for both plug-ins, as a game's scripts and the device would, under
 * Robolectric with the stand-ins of stubs/. It prints every message that Unity receives and asserts
 * nothing. Left out of the test run; started with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Set before anything runs, so every later log line, the Unity messages among them, is
        // also echoed to standard output.
        ShadowLog.stream = System.out;
        store();
        bastion();
    }

    private static void store() throws Exception {
        // setup() takes the activity through create, start and resume before any Store call is
        // made.
        StoreUnityPlayerNativeActivity activity =
                Robolectric.buildActivity(StoreUnityPlayerNativeActivity.class).setup().get();
        BillingServiceStandIn billing = new BillingServiceStandIn(activity);
        billing.addProduct("coins_100", "100 coins", "A bag of coins", "0.99");
        billing.addProduct("remove_ads", "Remove ads", "No more ads", "2.99");
        // Robolectric hands this billing object to any bindService call whose intent has this
        // action and package.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Cons.IAP_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);

        Store.setDebug(true);
        Store.requestProductsData("coins_100", "remove_ads", "StoreListener", "OnProductsData", "OnError");
        // Runs what is queued on the main looper, such as the service-connected callback that
        // Robolectric posts after a bind.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("StoreListener.OnProductsData");

        // coins_100 was never passed to billing.pay, so purchaseScreenAnswer gives response code 1
        // and the run waits for OnError.
        Store.payTheProduct("coins_100", "StoreListener", "OnPurchased");
        // getNextStartedActivity takes the oldest started intent, here the purchase screen that
        // the buy intent opened.
        Intent purchaseScreen = shadowOf(activity.getApplication()).getNextStartedActivity();
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK,
                billing.purchaseScreenAnswer(purchaseScreen));
        waitFor("StoreListener.OnError");

        // Nothing was paid, so the billing object owns nothing and the restore ends in the error
        // waited for below.
        Store.restore("StoreListener", "OnPurchased");
        waitFor("StoreListener.OnError: There is no purchase to restore");
        Store.close();
    }

    private static void bastion() {
        // Both are loaded before the activity starts: the code stays in Bastion until redeemed,
        // and the granted offer is held until Bastion has an offer listener.
        Bastion.addCode("WELCOME", new Offer("welcome_pack", Collections.singletonList(new Feature("vip", "true")),
                Collections.singletonList(new Resource("gems", 100)), Collections.singletonMap("campaign", "launch")));
        Bastion.grantOffer(new Offer("daily_gift", Collections.singletonList(new Feature("skin", "gold")),
                Collections.singletonList(new Resource("coins", 20)), Collections.<String, String>emptyMap()));

        ActivityController<BTNativeActivity> controller = Robolectric.buildActivity(BTNativeActivity.class).setup();
        // Bastion removes a code once it is redeemed, so the deep link below carries a code that
        // is already used.
        BTPlugin.RedeemCode("WELCOME");
        // Delivered as a new intent to the running activity, the way an opened link reaches it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://bastion?code=WELCOME")));
        BTPlugin.Restore();
        controller.pause().stop();
    }

    /** Store answers on its own threads: waits, at most five seconds, for Unity to receive the message. */
    private static void waitFor(String messageStart) throws InterruptedException {
        // It returns on the first message that starts with messageStart. After five seconds it
        // returns without failing, so the run goes on.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith(messageStart)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }
}
