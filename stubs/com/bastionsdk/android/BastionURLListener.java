// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public interface BastionURLListener {
    void onURLWithCodeFound(String code);

    void onURLCodeSuccess(String code, Offer offer);

    void onURLCodeFailed(String code, FailReason reason, CodeErrorInfo infos);
}
