/*
 * Bridges Bastion results to Unity. Each SDK callback, from the activity or from the listeners
 * built by RedeemCode and Restore, becomes a UnityMessage that is serialized to JSON and delivered
 * by UnitySendMessage to one fixed game object and method. The constructor fills all eight keys
 * with defaults, and sendInfoToUnity or sendErrorToUnity then overwrite the keys for which data
 * exists. Unity calls RedeemCode and Restore to start these flows, and their outcomes come back in
 * the same message format.
 */
package com.velneria.bastionsdk.unity;

import static com.velneria.bastionsdk.unity.Definition.CODE_DEFAULT;
import static com.velneria.bastionsdk.unity.Definition.CODE_RESTORE;
import static com.velneria.bastionsdk.unity.Definition.REFRENCE_ERROR;
import static com.velneria.bastionsdk.unity.Definition.REFRENCE_RESTORE;
import static com.velneria.bastionsdk.unity.Definition.UNITY_GAME_OBJECT_NAME;
import static com.velneria.bastionsdk.unity.Definition.UNITY_METHOD_NAME;

import android.util.Log;

import com.bastionsdk.android.Bastion;
import com.bastionsdk.android.BastionCodeListener;
import com.bastionsdk.android.BastionRestoreListener;
import com.bastionsdk.android.CodeErrorInfo;
import com.bastionsdk.android.CodeErrorInfoType;
import com.bastionsdk.android.FailReason;
import com.bastionsdk.android.Feature;
import com.bastionsdk.android.Offer;
import com.bastionsdk.android.Resource;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BTPlugin {
    private static final String TAG = "BastionUnityPlugin";

    /**
     * Returns JSON text, so features, resources and parameters end up as nested strings inside the
     * outer message rather than as nested objects.
     */
    private static String MapJsonize(Map map) {
        return new JSONObject(map).toString();
    }

    private static class UnityMessage {
        /**
         * Keyed by JsonKey names, so a later put on the same key replaces the default set in the
         * constructor.
         */
        private Map<String, Serializable> params = new HashMap<String, Serializable>();

        public UnityMessage(Method method, String code, String refrence) {
            // The method is sent as its ordinal; for example, OnURLCodeFailed becomes 3.
            put(JsonKey.method, method.ordinal());
            put(JsonKey.code, code);
            put(JsonKey.refrence, refrence);

            // These defaults keep every key present, so Unity receives the same shape whether or
            // not data or an error is attached.
            put(JsonKey.features, "{}");
            put(JsonKey.resources, "{}");
            put(JsonKey.additionalParameters, "{}");

            put(JsonKey.failReason, "");
            put(JsonKey.errorType, "");
        }

        public UnityMessage put(JsonKey key, Serializable value) {
            params.put(key.name(), value);
            return this;
        }

        public void send() {
            String message = new JSONObject(params).toString();
            Log.v(TAG, "Sending to Unity [" + message + "]");
            // Calls the named method on the named Unity game object, with the JSON string as its
            // one argument.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_METHOD_NAME, message);
        }
    }

    private static void sendInfoToUnity(Method method, String code, String refrence, List<Feature> features, List<Resource> resources, Map<String, String> additionalParameters) {
        UnityMessage response = new UnityMessage(method, code, refrence);

        // A null list keeps the "{}" default, and an empty list also yields "{}".
        if (features != null) {
            Map<String, String> mapFeatures = new HashMap<String, String>();
            for (Feature feature : features) {
                // Features that share a reference collapse to the last value seen.
                mapFeatures.put(feature.getReference(), feature.getValue());
            }
            response.put(JsonKey.features, MapJsonize(mapFeatures));
        }
        if (resources != null) {
            Map<String, Integer> mapResources = new HashMap<String, Integer>();
            for (Resource resource : resources) {
                // For example, resources gold with quantity 5 and gems with quantity 1 give the
                // nested string of an object mapping gold to 5 and gems to 1.
                mapResources.put(resource.getReference(), resource.getQuantity());
            }
            response.put(JsonKey.resources, MapJsonize(mapResources));
        }
        if (additionalParameters != null) {
            Map<String, String> mapAdditionalParameters = new HashMap<String, String>();
            mapAdditionalParameters.putAll(additionalParameters);
            response.put(JsonKey.additionalParameters, MapJsonize(mapAdditionalParameters));
        }
        response.send();
    }

    private static void sendErrorToUnity(Method method, String code, FailReason reason, CodeErrorInfo infos) {
        // Error messages always carry REFRENCE_ERROR and keep the empty defaults for features,
        // resources and parameters.
        UnityMessage response = new UnityMessage(method, code, REFRENCE_ERROR);

        if (reason != null) {
            response.put(JsonKey.failReason, reason.name());
        }
        if (infos != null) {
            // Only the enum name of the error type is sent, not the rest of infos.
            response.put(JsonKey.errorType, infos.getType().name());
        }
        response.send();
    }

    public static void onRedeemOffer(Offer offer) {
        // Offers that arrive with no code are tagged with CODE_DEFAULT.
        sendInfoToUnity(Method.OnRedeemOffer, CODE_DEFAULT, offer.getOfferReference(),
                offer.getFeatures(), offer.getResources(), offer.getOfferAdditionalParameters());
    }

    public static void onURLWithCodeFound(String code) {
        // Only the code is known here, so the collections keep their defaults.
        sendInfoToUnity(Method.OnURLWithCodeFound, code, null, null, null, null);
    }

    public static void onURLCodeSuccess(String code, Offer offer) {
        sendInfoToUnity(Method.OnURLCodeSuccess, code, offer.getOfferReference(),
                offer.getFeatures(), offer.getResources(), offer.getOfferAdditionalParameters());
    }

    public static void onURLCodeFailed(String code, FailReason reason, CodeErrorInfo infos) {
        sendErrorToUnity(Method.OnURLCodeFailed, code, reason, infos);
    }

    private static void onCodeEntered(String code) {
        // The result reaches Unity only through one of the two listener methods below, never as a
        // return value.
        Bastion.redeemCode(code, new BastionCodeListener() {

            @Override
            public void onRedeemCodeSuccess(String code, Offer offer) {
                sendInfoToUnity(Method.OnRedeemCodeSuccess, code, offer.getOfferReference(),
                        offer.getFeatures(), offer.getResources(), offer.getOfferAdditionalParameters());
            }

            @Override
            public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo infos) {
                sendErrorToUnity(Method.OnRedeemCodeFailed, code, reason, infos);
            }
        });
    }

    private static void onRestoreButtonPressed() {

        Bastion.restore(new BastionRestoreListener() {

            @Override
            public void onRestoreSucceed(List<Feature> features, List<Resource> resources) {
                // Restore has neither a code nor an offer reference, so the fixed restore markers
                // fill those keys.
                sendInfoToUnity(Method.OnRestoreSucceed, CODE_RESTORE, REFRENCE_RESTORE,
                        features, resources, null);
            }

            @Override
            public void onRestoreFailed(FailReason reason) {
                // The restore failure gives no error info, so a CodeErrorInfo of type UNKNOWN_CODE
                // is built to fill errorType.
                sendErrorToUnity(Method.OnRestoreFailed, CODE_RESTORE, reason, new CodeErrorInfo(CodeErrorInfoType.UNKNOWN_CODE));
            }
        });
    }


    /**
     * Called from Unity by name; the outcome arrives as an OnRedeemCodeSuccess or
     * OnRedeemCodeFailed message.
     */
    public static void RedeemCode(String code) {
        onCodeEntered(code);
    }

    public static void Restore() {
        onRestoreButtonPressed();
    }
}
