/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib.bfgreporting, the publisher's own code,
 * served by no registry): the publisher's game event reporting service; the stand-in logs each
 * event with its argument.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

public class bfgGameReporting
{
	private static final String TAG = "bfgGameReporting";

	private static bfgGameReporting sInstance;

	public static bfgGameReporting sharedInstance()
	{
		if (sInstance == null)
			sInstance = new bfgGameReporting();
		return sInstance;
	}

	private void log(String event, String argument)
	{
		Log.d(TAG, argument == null ? event : event + " " + argument);
	}

	public void logMainMenuShown() { log("logMainMenuShown", null); }
	public void logRateMainMenuCanceled() { log("logRateMainMenuCanceled", null); }
	public void logOptionsShown() { log("logOptionsShown", null); }
	public void logLevelStart(String level) { log("logLevelStart", level); }
	public void logLevelFinished(String level) { log("logLevelFinished", level); }
	public void logMiniGameStart(String miniGame) { log("logMiniGameStart", miniGame); }
	public void logMiniGameSkipped(String miniGame) { log("logMiniGameSkipped", miniGame); }
	public void logMiniGameFinished(String miniGame) { log("logMiniGameFinished", miniGame); }
	public void logPurchaseMainMenuShown() { log("logPurchaseMainMenuShown", null); }
	public void logPurchaseMainMenuClosed() { log("logPurchaseMainMenuClosed", null); }
	public void logPurchasePayWallShown(String payWall) { log("logPurchasePayWallShown", payWall); }
	public void logPurchasePayWallClosed() { log("logPurchasePayWallClosed", null); }
	public void logGameHintRequested() { log("logGameHintRequested", null); }
	public void logGameCompleted() { log("logGameCompleted", null); }
	public void logAchievementEarned(String achievement) { log("logAchievementEarned", achievement); }
}
