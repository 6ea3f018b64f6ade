// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public interface BastionOfferListener {
    void onRedeemOffer(Offer offer);
}
