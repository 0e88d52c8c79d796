/*
 * Tests loading: the function table's full set of names, and how activity lifecycle reaches the
 * SDK before and after dispose. It also checks the language code, the app version and logMessage.
 */
package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Test;

public class LoadingTest extends ExtensionTestBase
{
	@Test
	public void contextNamesAllFunctionsAndDisposeUnregistersFromTheWrapper()
	{
		assertEquals(new TreeSet<String>(Arrays.asList("initialize", "logMessage", "getDeviceLanguage", "getAppVersion",
				"showSupport", "showTerms", "showPrivacy", "showMoreGames", "reportGameEvent", "startAds", "stopAds",
				"isNewsletterSent", "showNewsletter", "canShowMainMenuRateButton", "mainMenuRateApp", "mainMenuGiveFeedback",
				"userDidSignificantEvent", "isFreemiumVersion", "canStartPurchase", "startPurchase", "restorePurchases",
				"launchStrategyGuide", "logMemoryUse", "isExpansionFileNeeded", "isNetworkReachable",
				"getMainObbExpansionFilePath", "getExternalStoragePath", "getExternalStorageFreeSpace", "showSideloader",
				"saveImageToPhotoRoll", "canShowForum", "showForum", "getVideoVolume", "setVideoVolume",
				"hasExternalVideoPlayer", "setExternalVideoViewport", "playExternalVideo", "getExternalVideoTime",
				"seekExternalVideo", "pauseExternalVideo", "resumeExternalVideo", "stopExternalVideo",
				"isExternalVideoCompleted")), new TreeSet<String>(context.getFunctions().keySet()));
		// With the name sets equal, the size check confirms the table holds exactly these 43
		// entries.
		assertEquals(43, context.getFunctions().size());

		call("initialize");
		// After initialize, pausing the activity reaches bfgManager exactly once.
		controller.pause();
		assertEquals(1, logs("bfgManager").stream().filter("pause"::equals).count());
		// Once disposed, the context no longer passes lifecycle calls on, so stop logs nothing.
		context.dispose();
		controller.stop();
		assertTrue(logs("bfgManager").stream().noneMatch("stop"::equals));
	}

	@Test
	public void deviceLanguageIsEnglishUnlessGermanFrenchOrJapanese()
	{
		// Pairs of locale language and expected result. Two- and three-letter codes work for
		// German and French, and any other language, such as Spanish, gives EN.
		String[][] cases = { { "en", "EN" }, { "de", "DE" }, { "ger", "DE" }, { "fr", "FR" }, { "fre", "FR" }, { "ja", "JP" }, { "es", "EN" } };
		for (String[] c : cases)
		{
			activity.getResources().getConfiguration().setLocale(new Locale(c[0]));
			assertEquals(c[0], c[1], result("getDeviceLanguage"));
		}
	}

	@Test
	public void appVersionIsTheManifestsVersionName()
	{
		assertEquals("1.0", result("getAppVersion"));
	}

	@Test
	public void logMessageLogsItsArgumentAndBearsItsAbsence()
	{
		call("logMessage", "hello from ActionScript");
		// Called without an argument, logMessage must not throw.
		call("logMessage");
		assertTrue(logs(BigfishNativeLibContext.TAG).contains("hello from ActionScript"));
	}
}
