// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public interface BastionCodeListener {
    void onRedeemCodeSuccess(String code, Offer offer);

    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo infos);
}
