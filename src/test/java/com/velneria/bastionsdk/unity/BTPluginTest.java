/*
 * Tests BTPlugin and BTNativeActivity against the in-memory Bastion. Each message sent to
 * UnityBastionSDKPlugin's OnBastionCallback is read as a JSON object. A started activity is built
 * before each test, and each test puts its own codes and granted offers into Bastion. Most checks
 * compare the sequence of "method" numbers. By these tests, 0 is a granted offer, 1 a code found
 * in a link, 2 and 3 that code's success and failure, 4 and 5 a redeemed or failed code, and 6 and
 * 7 a restore's success and failure.
 */
package com.velneria.bastionsdk.unity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.bastionsdk.android.Bastion;
import com.bastionsdk.android.Feature;
import com.bastionsdk.android.Offer;
import com.bastionsdk.android.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BTPluginTest {
    private ActivityController<BTNativeActivity> controller;

    @Before
    public void startTheActivity() {
        controller = Robolectric.buildActivity(BTNativeActivity.class).setup();
    }

    @Test
    public void redeemCodeSendsTheOfferOnceThenFails() throws Exception {
        Bastion.addCode("SPRING", offer("spring", "skin"));
        // Bastion removes a code once redeemed, so the second call fails with INVALID_CODE and
        // UNKNOWN_CODE.
        BTPlugin.RedeemCode("SPRING");
        BTPlugin.RedeemCode("SPRING");

        List<JSONObject> messages = unity();
        assertEquals(2, messages.size());
        JSONObject success = messages.get(0);
        assertEquals(4, success.getInt("method"));
        assertEquals("SPRING", success.getString("code"));
        assertEquals("spring", success.getString("refrence"));
        // Offer fields arrive as nested JSON strings and are parsed again: features map reference
        // to value, and resources map reference to quantity.
        assertEquals("gold", new JSONObject(success.getString("features")).getString("skin"));
        assertEquals(50, new JSONObject(success.getString("resources")).getInt("gems"));
        assertEquals("spring", new JSONObject(success.getString("additionalParameters")).getString("campaign"));
        JSONObject failure = messages.get(1);
        assertEquals(5, failure.getInt("method"));
        assertEquals("BASTION_REFRENCE_ERROR", failure.getString("refrence"));
        assertEquals("INVALID_CODE", failure.getString("failReason"));
        assertEquals("UNKNOWN_CODE", failure.getString("errorType"));
    }

    @Test
    public void deepLinkWithACodeIsFoundThenRedeemed() throws Exception {
        Bastion.addCode("LINK", offer("link", "hat"));
        // Bastion reads the code query parameter, reports it as found, then redeems it; this needs
        // the URL listener, which Bastion holds only between onStart and onStop.
        controller.newIntent(deepLink("LINK"));
        assertEquals("[1, 2]", methods());
        // get(0) is the found notice and get(1) the success that carries the offer.
        assertEquals("link", unity().get(1).getString("refrence"));
    }

    @Test
    public void deepLinkWithAnUnknownCodeIsFoundThenFails() throws Exception {
        controller.newIntent(deepLink("NOPE"));
        assertEquals("[1, 3]", methods());
    }

    @Test
    public void grantedOfferArrivesOnTheNextStart() throws Exception {
        // The test expects Bastion to lose its listeners once stopped, so the granted offer waits
        // and nothing is sent.
        controller.pause().stop();
        Bastion.grantOffer(offer("gift", "cape"));
        assertEquals("[]", methods());
        // Starting again sets the offer listener, and Bastion delivers the waiting offer at once.
        controller.start();
        assertEquals("[0]", methods());
        // A granted offer has no code, so the code field is expected to hold a fixed marker.
        assertEquals("bastion_code_default", unity().get(0).getString("code"));
    }

    @Test
    public void restoreSendsWhatWasRedeemedWhileStartedAndFailsOnceStopped() throws Exception {
        Bastion.addCode("RESTORE", offer("restored", "crown"));
        BTPlugin.RedeemCode("RESTORE");
        // Restore gathers the features and resources of the offers redeemed so far, so crown is
        // sent. After stop, Bastion has no activity and fails with NOT_STARTED.
        BTPlugin.Restore();
        controller.pause().stop();
        BTPlugin.Restore();

        List<JSONObject> messages = unity();
        assertEquals("[4, 6, 7]", methods());
        assertEquals("bastion_code_restore", messages.get(1).getString("code"));
        assertEquals("gold", new JSONObject(messages.get(1).getString("features")).getString("crown"));
        assertEquals("NOT_STARTED", messages.get(2).getString("failReason"));
        assertEquals("UNKNOWN_CODE", messages.get(2).getString("errorType"));
    }

    private static Offer offer(String reference, String feature) {
        return new Offer(reference, Collections.singletonList(new Feature(feature, "gold")),
                Collections.singletonList(new Resource("gems", 50)),
                Collections.singletonMap("campaign", reference));
    }

    private static Intent deepLink(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://bastion?code=" + code));
    }

    private static List<JSONObject> unity() throws Exception {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        // Only messages to this object and method are kept; what follows the prefix is the JSON
        // payload.
        String prefix = "UnityBastionSDKPlugin.OnBastionCallback: ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(new JSONObject(item.msg.substring(prefix.length())));
            }
        }
        return messages;
    }

    private static String methods() throws Exception {
        List<Integer> methods = new ArrayList<Integer>();
        for (JSONObject message : unity()) {
            methods.add(message.getInt("method"));
        }
        // Gives the list as text, such as "[1, 3]", for a one-line comparison.
        return methods.toString();
    }
}
