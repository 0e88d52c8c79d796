/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): reachability of the local Wi-Fi network, as the device's ConnectivityManager reports
 * it for the activity the SDK was given.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability
{
	public static bfgReachability reachabilityForLocalWiFi()
	{
		return new bfgReachability();
	}

	/** 0: not reachable, 1: reachable through Wi-Fi. */
	public int currentReachabilityStatus()
	{
		ConnectivityManager cm = (ConnectivityManager)bfgManager.getParentViewController().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifi != null && wifi.isConnected()) ? 1 : 0;
	}
}
