/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib.bfgpurchase, the publisher's own code,
 * served by no registry): the purchase service in front of the Google store. It answers unpaid:
 * a product is owned only after a test's own call to setProductOwnedForTest. Its answers are
 * notifications, posted later on the main thread.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotificationCenter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class bfgPurchase
{
	private static final String TAG = "bfgPurchase";

	private static bfgPurchase sInstance;

	private final Set<String> m_ownedProducts = new HashSet<String>();

	public static bfgPurchase sharedInstance()
	{
		if (sInstance == null)
			sInstance = new bfgPurchase();
		return sInstance;
	}

	/** For tests alone: the store reports the product as bought by this user. */
	public void setProductOwnedForTest(String productId)
	{
		m_ownedProducts.add(productId);
	}

	public void setupService(Activity activity)
	{
		Log.d(TAG, "setupService");
		post("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
	}

	public void startUsingService()
	{
		Log.d(TAG, "startUsingService");
	}

	public void resumeUsingService()
	{
		Log.d(TAG, "resumeUsingService");
	}

	public void stopUsingService()
	{
		Log.d(TAG, "stopUsingService");
	}

	public void cleanupService()
	{
		Log.d(TAG, "cleanupService");
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "handleActivityResult " + requestCode);
	}

	public void acquireProductInformation(List<String> productIds)
	{
		Log.d(TAG, "acquireProductInformation " + productIds);
		post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
	}

	public String getAppstoreName()
	{
		return "Google";
	}

	public boolean beginPurchase(String productId)
	{
		Log.d(TAG, "beginPurchase " + productId);
		post("NOTIFICATION_PURCHASE_ASKUSER", productId);
		return true;
	}

	public void completePurchase(String productId)
	{
		Log.d(TAG, "completePurchase " + productId);
		post(m_ownedProducts.contains(productId) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId);
	}

	public void restorePurchase(String productId)
	{
		Log.d(TAG, "restorePurchase " + productId);
		if (m_ownedProducts.contains(productId))
			post("NOTIFICATION_RESTORE_SUCCEEDED", productId);
		post("NOTIFICATION_RESTORE_COMPLETED", null);
	}

	private void post(String name, Object object)
	{
		NSNotificationCenter.defaultCenter().postNotificationLater(name, object);
	}
}
