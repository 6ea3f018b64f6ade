/*
 * Connects a Unity game to the store's in-app billing service. Callers give product id lists, the
 * name of a Unity game object and callback method names, and every result goes back as a Unity
 * message through sendMessage. requestProductsData binds to the billing service; when the
 * connection arrives, onServiceConnected checks billing support and queries product details on a
 * daemon thread. A purchase starts a store activity whose result comes back through the hosting
 * activity into onActivityResult, and any bought id not listed as non-consumable is consumed
 * before success is reported. All state sits on one lazily created shared instance, and purchase
 * and restore use its service field directly, so the service must be connected first.
 */
package com.bribetia.android.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class Store implements ServiceConnection
{
	private static final String TAG = "Store";

	/**
	 * Shared by all methods; when true, progress is written to the Android log.
	 */
	private static boolean debug = false;

	/**
	 * Created on first use by get(); every static method reads and writes this one object.
	 */
	private static Store instance;

	/**
	 * Set when the billing service connects and cleared on disconnect; any call made while it is
	 * null throws, and the catch blocks report that through onError.
	 */
	private IInAppBillingService service;

	/**
	 * Only used to build the product details query; any bought id outside nonConsumableSKUs is
	 * consumed whether or not it appears here.
	 */
	private HashSet<String> consumableSKUs = new HashSet<String>();

	/**
	 * Ids that are reported as owned and never consumed, after a purchase and during restore.
	 */
	private HashSet<String> nonConsumableSKUs = new HashSet<String>();

	/**
	 * Name of the Unity game object that receives every callback; sendMessage drops messages while
	 * this is null.
	 */
	private String listener;

	/**
	 * Unity method names called on the listener; each is set by the public entry point that starts
	 * the matching flow.
	 */
	private String onError;

	private String onPurchaseSuccess;

	private String onRequestInfoSuccess;

	public static Store get()
	{
		if (instance == null)
		{
			instance = new Store();
		}
		return instance;
	}

	public static void setDebug(boolean enabled)
	{
		debug = enabled;
		if (debug)
		{
			Log.d(TAG, "Debug enabled");
		}
	}

	/**
	 * Gets info about the prodcuds specified
	 * 
	 * @param consumableProductIdentifiers
	 *            List of product ids delimited by ';'
	 * @param nonConsumableProductIdentifiers
	 *            List of product ids delimited by ';'
	 * @param gameObjectName
	 *            The game object name to receive the call back messages
	 * @param onRequestInfoSuccess
	 *            The method name to call when the request finishes
	 * @param onError
	 *            The method name to call when an error is generated
	 */
	public static void requestProductsData(String consumableProductIdentifiers, String nonConsumableProductIdentifiers,
			String gameObjectName, String onRequestInfoSuccess, String onError)
	{
		if (debug)
		{
			Log.d(TAG, "initialize start");
			Log.d(TAG, "listener: " + gameObjectName);
		}

		Store store = Store.get();

		store.listener = gameObjectName;
		store.onRequestInfoSuccess = onRequestInfoSuccess;
		store.onError = onError;

		// An empty string is skipped because splitting it would add one empty id; "coins;gems"
		// adds two ids.
		if (!consumableProductIdentifiers.isEmpty())
		{
			String[] skus = consumableProductIdentifiers.split(";");

			if (debug)
			{
				for (String sku : skus)
				{
					Log.d(TAG, "Comsumable SKU:" + sku);
				}
			}

			// Ids go into a set, so repeated calls add to earlier ids and duplicates collapse.
			store.consumableSKUs.addAll(Arrays.asList(skus));
		}

		if (!nonConsumableProductIdentifiers.isEmpty())
		{
			String[] skus = nonConsumableProductIdentifiers.split(";");

			if (debug)
			{
				for (String sku : skus)
				{
					Log.d(TAG, "Non-Comsumable SKU:" + sku);
				}
			}

			store.nonConsumableSKUs.addAll(Arrays.asList(skus));
		}

		// Binding is asynchronous; product data is requested later from onServiceConnected, not
		// here.
		UnityPlayer.currentActivity.bindService(new Intent(Cons.IAP_BIND).setPackage(Cons.IAP_PACKAGE), store, Context.BIND_AUTO_CREATE);

		if (debug)
		{
			Log.d(TAG, "initialize finished Start Requesting products Data");
		}

	}

	/**
	 * Logs only when debugging is on, but always forwards the message to the listener's OnDebug
	 * method.
	 */
	private static void debug(String msg)
	{
		if (debug)
		{
			Log.d(TAG, msg);
		}

		sendMessage("OnDebug", msg);
	}

	public static void close()
	{
		if (debug)
		{
			Log.d(TAG, "close");
		}

		// Unbinds the same shared instance that requestProductsData bound.
		UnityPlayer.currentActivity.unbindService(Store.get());
	}

	private static void run(Runnable runnable)
	{
		// Daemon threads do not keep the process alive; getInfo and restore do their service calls
		// on such threads.
		Thread t = new Thread(runnable);
		t.setDaemon(true);
		t.start();
	}

	private static void getInfo()
	{
		run(new Runnable()
		{
			@Override
			public void run()
			{

				try
				{
					if (debug)
					{
						Log.d(TAG, "getInfo thread started");
					}

					// Both sets are sent in one query under the inapp type.
					ArrayList<String> skus = new ArrayList<String>();
					skus.addAll(get().consumableSKUs);
					skus.addAll(get().nonConsumableSKUs);

					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skus);

					// Billing API version 3 is passed to every service call in this class.
					Bundle skuDetails = instance.service.getSkuDetails(3, UnityPlayer.currentActivity.getPackageName(),
							Cons.INAPP, querySkus);

					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == Cons.RESULT_OK)
					{
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						// Each product becomes one record of id, title, description and price,
						// each followed by ';', then a newline, such as "gold;Gold;A bag of
						// gold;0.99;" and a line break.
						StringBuilder sb = new StringBuilder();

						for (String thisResponse : responseList)
						{
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							String title = object.getString("title");
							String description = object.getString("description");

							sb.append(sku);
							sb.append(';');
							sb.append(title);
							sb.append(';');
							sb.append(description);
							sb.append(';');
							sb.append(price);
							sb.append(";\n");
						}

						// The whole list is sent in one message after every product has been
						// parsed.
						sendMessage(get().onRequestInfoSuccess, sb.toString());

						if (debug)
						{
							Log.d(TAG, "getInfo thread finished");
						}
					}
					else
					{
						Log.w(TAG, "Get info failed with response code " + response);
						sendMessage(get().onError, "Invalid response code: " + response);
					}

				}
				catch (Exception e)
				{
					// Any failure, including a missing service or a missing JSON field, is
					// reported with the exception message.
					e.printStackTrace();
					sendMessage(get().onError, e.getMessage());
				}
			}
		});
	}

	/**
	 * Runs purchase on the calling thread; the error callback stays whatever requestProductsData
	 * last set.
	 */
	public static void payTheProduct(String consumable, String gameObjectName, String buyProductSuccessMethodName)
	{
		get().listener = gameObjectName;
		get().onPurchaseSuccess = buyProductSuccessMethodName;
		purchase(consumable);
	}

	private static void purchase(String sku)
	{

		if (debug)
		{
			Log.d(TAG, "purchase started for '" + sku + "'");
		}

		try
		{

			// The last argument is an empty developer payload.
			Bundle buyIntentBundle = get().service.getBuyIntent(3, UnityPlayer.currentActivity.getPackageName(), sku,
					Cons.INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == Cons.RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

				// The store's result comes back to the hosting activity, which forwards it to
				// onActivityResult under REQUEST_CODE_PURCHASE.
				UnityPlayer.currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						Cons.REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
			}
			else if (response == Cons.RESULT_OWNED)
			{
				// An owned item is treated as a restore of that one id, so a leftover consumable
				// is consumed and a non-consumable is reported as success.
				if (debug)
				{
					Log.d(TAG, "purchase thread product already owned, restoring");
				}

				restore(sku);
			}
			else
			{
				Log.w(TAG, "Purchase of " + sku + " failed with response code " + response);
				sendMessage(get().onError, "Invalid response code: " + response);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendMessage(get().onError, e.getMessage());
		}

		if (debug)
		{
			Log.d(TAG, "purchase finished");
		}
	}

	/**
	 * Allows to consume an a given product id
	 * 
	 * @param productId
	 *            The product id to consume
	 * @param token
	 *            The token
	 */
	private static void consume(String productId, String token)
	{
		try
		{
			if (debug)
			{
				Log.d(TAG, "consume thread started for '" + token + "' for productId '" + productId + "'");
			}

			// Runs on the caller's thread; success is reported only after the store confirms
			// consumption, with the product id as the message.
			int response = get().service.consumePurchase(3, UnityPlayer.currentActivity.getPackageName(), token);
			if (response == Cons.RESULT_OK)
			{
				sendMessage(get().onPurchaseSuccess, productId);
			}
			else
			{
				Log.w(TAG, "Consume of sku " + productId + " with token " + token + " return an invalid response code "
						+ response);
				sendMessage(get().onError, "Invalid response code: " + response);
			}

			if (debug)
			{
				Log.d(TAG, "consume thread finish");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendMessage(get().onError, e.getMessage());
		}

	}

	public static void restore(String gameObjectName, String onPurchaseSuccess)
	{
		Store store = get();

		store.listener = gameObjectName;
		store.onPurchaseSuccess = onPurchaseSuccess;

		// A null id makes restore handle every owned purchase.
		restore(null);
	}

	private static void restore(final String skuToRestore)
	{
		run(new Runnable()
		{
			@Override
			public void run()
			{

				try
				{
					if (debug)
					{
						Log.d(TAG, "restore thread started");
					}

					// The continuation token is null and no further call is made, so only the
					// items in this one response are handled.
					Bundle ownedItems = get().service.getPurchases(3, UnityPlayer.currentActivity.getPackageName(),
							Cons.INAPP, null);

					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == Cons.RESULT_OK)
					{
						ArrayList<String> data = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						for (int i = 0; i < data.size(); i++)
						{
							JSONObject jo = new JSONObject(data.get(i));

							String joSKU = jo.getString("productId");

							// Without a target id, each owned non-consumable gets its own success
							// message and each other item is consumed.
							if (skuToRestore == null)
							{
								if (get().nonConsumableSKUs.contains(joSKU))
								{
									sendMessage(get().onPurchaseSuccess, joSKU);
								}
								else
								{
									String token = jo.getString("purchaseToken");
									consume(joSKU, token);
								}
							}
							else
							{
								// With a target id, only the first matching purchase is handled,
								// then the loop stops.
								if (skuToRestore.equals(joSKU))
								{
									if (get().nonConsumableSKUs.contains(joSKU))
									{
										sendMessage(get().onPurchaseSuccess, joSKU);
										break;
									}
									else
									{
										String token = jo.getString("purchaseToken");
										consume(joSKU, token);
										break;
									}
								}
							}
						}
						// An error is sent only when nothing is owned; a target id missing from a
						// non-empty list produces no callback at all.
						if (data.size() == 0)
						{
							sendMessage(get().onError, "There is no purchase to restore");
						}
					}
					else
					{
						sendMessage(get().onError, "Invalid response: " + response);
					}

					if (debug)
					{
						Log.d(TAG, "restore thread finished");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendMessage(get().onError, e.getMessage());
				}
			}
		});

	}

	private void checkAvailability()
	{
		if (debug)
		{
			Log.d(TAG, "checkAvailability started");
		}

		try
		{
			boolean supported = service.isBillingSupported(3, UnityPlayer.currentActivity.getPackageName(), Cons.INAPP) == Cons.RESULT_OK;
			// An unsupported result sends an error, but getInfo still runs afterwards.
			if (!supported)
			{
				sendMessage(get().onError, "not available");
			}
			getInfo();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendMessage(get().onError, "Exception " + e.getMessage());
		}

		if (debug)
		{
			Log.d(TAG, "checkAvailability finished");
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Wraps the binder in the service interface, then checks support and starts the product
		// query.
		this.service = IInAppBillingService.Stub.asInterface(service);
		checkAvailability();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Later service calls fail through their catch blocks until a new connection sets the
		// field again.
		this.service = null;
		sendMessage(get().onError, "On service disconnected");
	}

	private static void sendMessage(String method, String message)
	{
		try
		{
			// Messages sent before any entry point sets the listener are dropped, and logged only
			// in debug mode.
			if (get().listener == null)
			{
				if (debug)
				{
					Log.d(TAG, "Could not send message to unity because the listener was not initialized");
				}
			}
			else
			{
				UnityPlayer.UnitySendMessage(get().listener, method, message);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Receives every activity result forwarded by StoreUnityPlayerNativeActivity, not only
	 * purchase results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (debug)
		{
			Log.d(TAG, "onActivityResult start request code " + requestCode + " result code " + resultCode);
		}

		try
		{
			if (requestCode == Cons.REQUEST_CODE_PURCHASE)
			{
				// Activity.RESULT_OK is -1 and only says the store activity finished normally; the
				// billing outcome is the separate RESPONSE_CODE extra, where 0 means success.
				if (resultCode == Activity.RESULT_OK)
				{
					// A missing extra gives -1, which matches neither known code and ends in the
					// unknown branch.
					int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					if (responseCode == Cons.RESULT_OK)
					{
						if (purchaseData == null)
						{
							// With no purchase data, nothing is sent to Unity, so the game gets
							// neither success nor error.
							Log.w(TAG, "onActivityResult purchase is ok but data is null!");
						}
						else
						{
							if (debug)
							{
								Log.d(TAG, "onActivityResult purchase ok");
							}

							JSONObject json = new JSONObject(purchaseData);
							String sku = json.getString("productId");

							// Same split as restore: non-consumables are reported at once, all
							// other ids are consumed first.
							if (get().nonConsumableSKUs.contains(sku))
							{
								sendMessage(get().onPurchaseSuccess, sku);
							}
							else
							{
								String token = json.getString("purchaseToken");

								if (debug)
								{
									Log.d(TAG, "onActivityResult purchase is marked to consume for sku " + sku
											+ " and token " + token);
								}

								consume(sku, token);
							}
						}
					}
					else if (responseCode == Cons.RESULT_CANCELED)
					{
						if (debug)
						{
							Log.d(TAG, "onActivityResult purchase activity canceled");
						}

						// A canceled purchase arrives as the billing code 1 inside a normal
						// activity result.
						sendMessage(get().onError, "The purchase was canceled");
					}
					else
					{
						Log.w(TAG, "onActivityResult purchase unknown " + responseCode);
						sendMessage(get().onError, "Invalid response code " + responseCode);
					}
				}
				else
				{
					Log.w(TAG, "onActivityResult invalid activity result code " + resultCode);
					sendMessage(get().onError, "onActivityResult invalid activity result code " + resultCode);
				}
			}
			else
			{
				// Results for other request codes are only logged and sent to OnDebug.
				debug("onActivityResult invalid code");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The exception message goes both to OnDebug and to the error callback.
			debug(e.getMessage());
			sendMessage(get().onError, "Exception: " + e.getMessage());
		}
	}
}
