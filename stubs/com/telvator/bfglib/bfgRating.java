/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): the rating prompts, which are the publisher's service and are logged. The main menu's
 * rate button shows until the player has rated.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgRating
{
	private static final String TAG = "bfgRating";

	private static bfgRating sInstance;

	private boolean m_rated;

	public static bfgRating sharedInstance()
	{
		if (sInstance == null)
			sInstance = new bfgRating();
		return sInstance;
	}

	public boolean canShowMainMenuRateButton()
	{
		return !m_rated;
	}

	public void mainMenuRateApp()
	{
		Log.d(TAG, "mainMenuRateApp");
		m_rated = true;
	}

	public void mainMenuGiveFeedback(Activity activity)
	{
		Log.d(TAG, "mainMenuGiveFeedback");
	}

	public void userDidSignificantEvent(Activity activity)
	{
		Log.d(TAG, "userDidSignificantEvent");
	}
}
