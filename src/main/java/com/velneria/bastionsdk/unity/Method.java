/*
 * Callback kinds sent to Unity as ordinals, so reordering them changes the numbers Unity receives.
 */
package com.velneria.bastionsdk.unity;

public enum Method {
    OnRedeemOffer,
    OnURLWithCodeFound,
    OnURLCodeSuccess,
    OnURLCodeFailed,

    OnRedeemCodeSuccess,
    OnRedeemCodeFailed,

    OnRestoreSucceed,
    OnRestoreFailed
}
