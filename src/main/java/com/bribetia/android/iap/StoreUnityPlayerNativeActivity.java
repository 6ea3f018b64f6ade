/*
 * Hosting Unity activity that hands every activity result to the shared Store, so purchase results
 * reach it.
 */
package com.bribetia.android.iap;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

public class StoreUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Store.get().onActivityResult(requestCode, resultCode, data);
	}
}
