/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): the newsletter sign-up, which is the publisher's service; the stand-in takes the
 * sign-up at once and logs it.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash
{
	private static final String TAG = "bfgSplash";

	private static boolean sNewsletterSent;

	public static void displayNewsletter(Activity activity)
	{
		Log.d(TAG, "displayNewsletter: sign-up sent");
		sNewsletterSent = true;
	}

	public static boolean getNewsletterSent()
	{
		return sNewsletterSent;
	}
}
