/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): the SDK's manager. It keeps the activity it was given, tells of the end of its
 * start-up screen and of pauses and resumes through the notification centre, and logs the pages
 * and ads asked of the publisher's services.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class bfgManager
{
	private static final String TAG = "bfgManager";

	private static bfgManager sInstance;
	private static Activity sActivity;
	private static boolean sStartupScreenShowing;

	public static bfgManager sharedInstance()
	{
		if (sInstance == null)
			sInstance = new bfgManager();
		return sInstance;
	}

	public static void activityCreated(Activity activity)
	{
		Log.d(TAG, "activityCreated");
		sActivity = activity;
	}

	/** Starts the SDK; its start-up screen is done at the next resume. */
	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
	{
		Log.d(TAG, "initializeWithActivity");
		sActivity = activity;
		sStartupScreenShowing = true;
	}

	public static Activity getParentViewController()
	{
		return sActivity;
	}

	public static void resume(Activity activity)
	{
		Log.d(TAG, "resume");
		if (sStartupScreenShowing)
		{
			sStartupScreenShowing = false;
			NSNotificationCenter.defaultCenter().postNotificationLater("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
		}
		NSNotificationCenter.defaultCenter().postNotificationLater("bfg_app_resume", null);
	}

	public static void pause(Activity activity)
	{
		Log.d(TAG, "pause");
		NSNotificationCenter.defaultCenter().postNotificationLater("bfg_app_pause", null);
	}

	public static void stop(Activity activity)
	{
		Log.d(TAG, "stop");
	}

	public static void activityFinished(Activity activity)
	{
		Log.d(TAG, "activityFinished");
	}

	public static void destroy()
	{
		Log.d(TAG, "destroy");
	}

	public static void startAds(int placement)
	{
		Log.d(TAG, "startAds " + placement);
	}

	public static void stopAds()
	{
		Log.d(TAG, "stopAds");
	}

	public void showSupport()
	{
		Log.d(TAG, "showSupport");
	}

	public void showTerms()
	{
		Log.d(TAG, "showTerms");
	}

	public void showPrivacy()
	{
		Log.d(TAG, "showPrivacy");
	}

	public void showMoreGames()
	{
		Log.d(TAG, "showMoreGames");
	}

	public void showForum()
	{
		Log.d(TAG, "showForum");
	}

	public void launchStrategyGuide()
	{
		Log.d(TAG, "launchStrategyGuide");
	}
}
