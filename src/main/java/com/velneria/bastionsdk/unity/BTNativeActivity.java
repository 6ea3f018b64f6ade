/*
 * Unity activity that forwards its lifecycle and new intents to Bastion. It registers itself in
 * onStart as Bastion's offer and URL listener. It then hands each Bastion callback to the static
 * BTPlugin bridge, which turns it into a Unity message.
 */
package com.velneria.bastionsdk.unity;

import android.content.Intent;

import com.bastionsdk.android.Bastion;
import com.bastionsdk.android.BastionOfferListener;
import com.bastionsdk.android.BastionURLListener;
import com.bastionsdk.android.CodeErrorInfo;
import com.bastionsdk.android.FailReason;
import com.bastionsdk.android.Offer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class BTNativeActivity extends UnityPlayerNativeActivity implements BastionOfferListener, BastionURLListener {

    @Override
    protected void onStart() {
        super.onStart();
        // Passes this activity as both listeners, which is how the four callback methods below get
        // reached.
        Bastion.onStart(this,this,this);
    }

    @Override
    protected void onStop() {
        // Bastion is told before the superclass stops or is destroyed, the reverse of onStart,
        // where super runs first.
        Bastion.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Bastion.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bastion.onNewIntent(this,intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRedeemOffer(Offer offer) {
        BTPlugin.onRedeemOffer(offer);
    }

    @Override
    public void onURLWithCodeFound(String code) {
        BTPlugin.onURLWithCodeFound(code);
    }

    @Override
    public void onURLCodeSuccess(String code, Offer offer) {
        BTPlugin.onURLCodeSuccess(code, offer);
    }

    @Override
    public void onURLCodeFailed(String code, FailReason reason, CodeErrorInfo infos) {
        BTPlugin.onURLCodeFailed(code, reason, infos);
    }

}
