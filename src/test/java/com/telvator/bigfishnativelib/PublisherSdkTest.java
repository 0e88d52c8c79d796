/*
 * Tests the publisher SDK functions: initialization events, purchase and restore through
 * bfgPurchase with the manifest's product, and purchase notifications. It also covers lifecycle
 * forwarding, pages, game-event reporting, ads, the newsletter, rating and network reachability.
 * Most tests initialize first and then clear the events, so only the events of the steps under
 * test are compared.
 */
package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PublisherSdkTest extends ExtensionTestBase
{
	/**
	 * The product the tests mark as owned; notifications for any other product are ignored.
	 */
	private static final String SKU = "com.telvator.game.fullversion";

	/**
	 * Runs initialize and drops its events, such as onColdStart, so later assertions see only
	 * their own.
	 */
	private void initialize()
	{
		call("initialize");
		events.clear();
	}

	@Test
	public void initializeEndsInColdStartAndTheAutomaticRestore()
	{
		call("initialize");
		// Initialize ends with the cold-start event and then the automatic restore, which fails
		// because nothing is owned yet.
		assertEquals(Arrays.asList("onColdStart", "onRestoreFailed"), events);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// Exactly one screen-off receiver is registered on the application.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
	}

	@Test
	public void purchaseFailsUnpaidAndSucceedsOnceOwned()
	{
		initialize();
		call("startPurchase");
		// Only once the product counts as owned does the second purchase succeed.
		bfgPurchase.sharedInstance().setProductOwnedForTest(SKU);
		call("startPurchase");
		assertEquals(Arrays.asList("onPurchaseFailed", "onPurchaseSucceeded"), events);
	}

	@Test
	public void withoutAProductPurchaseAndRestoreFailAtOnce()
	{
		// Without the "iap" entry the game is not freemium. Purchase and restore then fail at once
		// without reaching bfgPurchase, so nothing is logged under its tag.
		metaData().remove("iap");
		call("initialize");
		assertEquals("false", result("isFreemiumVersion"));
		call("startPurchase");
		call("restorePurchases");
		assertEquals(Arrays.asList("onColdStart", "onPurchaseFailed", "onRestoreFailed"), events);
		assertTrue(logs("bfgPurchase").isEmpty());
	}

	@Test
	public void purchaseNotificationsReachActionScriptOnlyForTheProductAndWhenAsked()
	{
		initialize();
		NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_FAILED", SKU);
		// A success for another product must not reach ActionScript.
		NSNotificationCenter.defaultCenter().postNotification("NOTIFICATION_PURCHASE_SUCCEEDED", "another.product");
		idle();
		assertEquals(Arrays.asList("onPurchaseFailed"), events);
	}

	@Test
	public void promotionBuysTheProductAsStartPurchaseDoes()
	{
		initialize();
		bfgPurchase.sharedInstance().setProductOwnedForTest(SKU);
		// The promotion notification starts the same purchase as startPurchase, so with the
		// product owned it succeeds.
		NSNotificationCenter.defaultCenter().postNotification("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
		idle();
		assertEquals(Arrays.asList("onPurchaseSucceeded"), events);
	}

	@Test
	public void restorePurchasesReportsTheOwnedProductOrFailure()
	{
		initialize();
		call("restorePurchases");
		bfgPurchase.sharedInstance().setProductOwnedForTest(SKU);
		call("restorePurchases");
		// A successful restore reports the owned product as a purchase first, then the restore
		// itself.
		assertEquals(Arrays.asList("onRestoreFailed", "onPurchaseSucceeded", "onRestoreSucceeded"), events);
	}

	@Test
	public void lifecycleReachesTheSdkAndThePurchaseService()
	{
		initialize();
		ShadowLog.clear();
		// restart logs nothing: only pause, stop and resume reach bfgManager. The purchase service
		// logs stop, start and resume twice each.
		controller.pause().stop().restart().resume();
		idle();
		assertEquals(Arrays.asList("pause", "stop", "resume"), logs("bfgManager"));
		assertEquals(Arrays.asList("stopUsingService", "stopUsingService", "startUsingService", "startUsingService", "resumeUsingService", "resumeUsingService"), logs("bfgPurchase"));
	}

	@Test
	public void pagesReachTheSdk()
	{
		assertEquals("true", result("canShowForum"));
		for (String page : new String[] { "showSupport", "showTerms", "showPrivacy", "showMoreGames", "showForum", "launchStrategyGuide" })
			call(page);
		assertEquals(Arrays.asList("showSupport", "showTerms", "showPrivacy", "showMoreGames", "showForum", "launchStrategyGuide"), logs("bfgManager"));
	}

	@Test
	public void reportGameEventCallsTheReportingServiceForKnownNames()
	{
		call("reportGameEvent", "logLevelStart", "level 3");
		call("reportGameEvent", "logMainMenuShown");
		// For the paywall event, the reporting call gets "paywall" as its argument.
		call("reportGameEvent", "logPurchasePayWallShown");
		// An unknown name is only logged under the context's tag, and logAchievementEarned also
		// produces no reporting call.
		call("reportGameEvent", "noSuchEvent");
		call("reportGameEvent", "logAchievementEarned");
		assertEquals(Arrays.asList("logLevelStart level 3", "logMainMenuShown", "logPurchasePayWallShown paywall"), logs("bfgGameReporting"));
		assertTrue(logs(BigfishNativeLibContext.TAG).contains("unknown game event: noSuchEvent"));
	}

	@Test
	public void adsStartOnceAndStopOnlyWhileStarted()
	{
		// A stop before any start, a second start and a second stop are all ignored, leaving one
		// start and one stop.
		call("stopAds");
		call("startAds");
		call("startAds");
		call("stopAds");
		call("stopAds");
		assertEquals(Arrays.asList("startAds 2", "stopAds"), logs("bfgManager"));
	}

	@Test
	public void newsletterIsSentOnceShown()
	{
		assertEquals("false", result("isNewsletterSent"));
		// Showing the newsletter marks it as sent.
		call("showNewsletter");
		assertEquals("true", result("isNewsletterSent"));
	}

	@Test
	public void rateButtonHidesOnceRated()
	{
		assertEquals("true", result("canShowMainMenuRateButton"));
		call("mainMenuGiveFeedback");
		call("userDidSignificantEvent");
		// Rating the app hides the button; feedback and significant events are passed on to
		// bfgRating as well.
		call("mainMenuRateApp");
		assertEquals("false", result("canShowMainMenuRateButton"));
		assertEquals(Arrays.asList("mainMenuGiveFeedback", "userDidSignificantEvent", "mainMenuRateApp"), logs("bfgRating"));
	}

	@Test
	public void networkIsReachableOnlyThroughWifi()
	{
		initialize();
		// With no Wi-Fi network info, the network counts as unreachable.
		assertEquals("false", result("isNetworkReachable"));
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes it reachable.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("true", result("isNetworkReachable"));
	}
}
