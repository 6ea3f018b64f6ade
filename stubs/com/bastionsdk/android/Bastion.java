// Stand-in for the Bastion SDK, which redeems promo codes and grants offers through its own server.
// Only what the plug-in calls; the server's side is kept in memory and filled by the caller with
// addCode and grantOffer. In a game, the real SDK takes its place.
package com.bastionsdk.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bastion {
    private static final Map<String, Offer> codes = new HashMap<String, Offer>();
    private static final List<Offer> grantedOffers = new ArrayList<Offer>();
    private static final List<Offer> redeemedOffers = new ArrayList<Offer>();

    private static Activity activity;
    private static BastionOfferListener offerListener;
    private static BastionURLListener urlListener;

    /** The server's side: a code that redeems the offer once. */
    public static void addCode(String code, Offer offer) {
        codes.put(code, offer);
    }

    /** The server's side: an offer granted without a code, delivered while started. */
    public static void grantOffer(Offer offer) {
        grantedOffers.add(offer);
        deliverGrantedOffers();
    }

    public static void onStart(Activity startedActivity, BastionOfferListener offers, BastionURLListener urls) {
        activity = startedActivity;
        offerListener = offers;
        urlListener = urls;
        deliverGrantedOffers();
    }

    public static void onStop(Activity stoppedActivity) {
        forget(stoppedActivity);
    }

    public static void onDestroy(Activity destroyedActivity) {
        forget(destroyedActivity);
    }

    public static void onNewIntent(Activity target, Intent intent) {
        Uri data = intent.getData();
        String code = data == null ? null : data.getQueryParameter("code");
        final BastionURLListener listener = urlListener;
        if (code == null || listener == null) {
            return;
        }
        listener.onURLWithCodeFound(code);
        redeemCode(code, new BastionCodeListener() {
            @Override
            public void onRedeemCodeSuccess(String code, Offer offer) {
                listener.onURLCodeSuccess(code, offer);
            }

            @Override
            public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo infos) {
                listener.onURLCodeFailed(code, reason, infos);
            }
        });
    }

    public static void redeemCode(String code, BastionCodeListener listener) {
        Offer offer = codes.remove(code);
        if (offer == null) {
            listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, new CodeErrorInfo(CodeErrorInfoType.UNKNOWN_CODE));
            return;
        }
        redeemedOffers.add(offer);
        listener.onRedeemCodeSuccess(code, offer);
    }

    /** Gives the features and resources of every offer redeemed or granted so far. */
    public static void restore(BastionRestoreListener listener) {
        if (activity == null) {
            listener.onRestoreFailed(FailReason.NOT_STARTED);
            return;
        }
        List<Feature> features = new ArrayList<Feature>();
        List<Resource> resources = new ArrayList<Resource>();
        for (Offer offer : redeemedOffers) {
            features.addAll(offer.getFeatures());
            resources.addAll(offer.getResources());
        }
        listener.onRestoreSucceed(features, resources);
    }

    private static void deliverGrantedOffers() {
        if (offerListener == null) {
            return;
        }
        for (Offer offer : grantedOffers) {
            redeemedOffers.add(offer);
            offerListener.onRedeemOffer(offer);
        }
        grantedOffers.clear();
    }

    private static void forget(Activity target) {
        if (target == activity) {
            activity = null;
            offerListener = null;
            urlListener = null;
        }
    }
}
