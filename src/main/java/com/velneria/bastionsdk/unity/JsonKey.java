/*
 * Keys of the JSON message sent to Unity, written using name().
 */
package com.velneria.bastionsdk.unity;

public enum JsonKey {
    method,
    code,
    refrence,

    features,
    resources,
    additionalParameters,

    failReason,
    errorType,
}
