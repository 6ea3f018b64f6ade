package com.bribetia.android.iap;

public class Cons
{
	public static final String IAP_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/**
	 * The store's package, which serves the billing service
	 */
	public static final String IAP_PACKAGE = "com.android.vending";

	/**
	 * Identifier for the in-app billing category of products.
	 */
	public static final String INAPP = "inapp";

	/**
	 * The request code used to start the purchase flow
	 */
	public static final int REQUEST_CODE_PURCHASE = 666;

	/**
	 * Success
	 */
	public static final int RESULT_OK = 0;

	/**
	 * Cancelled
	 */
	public static final int RESULT_CANCELED = 1;

	/**
	 * Item already owned
	 */
	protected static final int RESULT_OWNED = 7;
}
