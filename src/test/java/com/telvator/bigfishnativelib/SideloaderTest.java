/*
 * Tests the sideloader screen: the start popup with sizes and free space, the error popups that
 * lead back to it, and the download progress drawn on the view, including pausing. It also covers
 * completion when the expansion file is already present, lifecycle reconnection, French strings,
 * and SideloaderClient's mapping of states and progress. Each test starts with 100 MB free and
 * initialize done. Popups are read and pressed through the latest AlertDialog, and drawn text is
 * captured by a Canvas that records drawText calls.
 */
package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 1024 by 768 dp screen, against which the pixel checks below are scaled.
 */
@Config(qualifiers = "w1024dp-h768dp")
public class SideloaderTest extends ExtensionTestBase
{
	/**
	 * 1 MB is the expansion size and 100 MB the free space that the setup registers.
	 */
	private static final String START = "The game needs to download 1 MB of additional data. You have 100 MB free. A Wi-Fi connection is recommended.";
	private static final String NETWORK_ERROR = "The game data could not be downloaded. Please check your network connection and try again.";

	private final List<String> drawnText = new ArrayList<String>();

	@Before
	public void initialize()
	{
		// Free space must be registered before initialize so the start popup reports 100 MB.
		freeMegabytes(100);
		call("initialize");
		events.clear();
	}

	private static void freeMegabytes(int megabytes)
	{
		// Robolectric's StatFs blocks are 4096 bytes, so 256 blocks make one megabyte and 100 MB
		// is 25,600 free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 65536, megabytes * 256, megabytes * 256);
	}

	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void press(int button)
	{
		// Idles afterwards, so the work the button posts has run before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Only SideloaderView children of the content view are collected, so an empty list means the
	 * sideloader is gone.
	 */
	private List<SideloaderView> views()
	{
		List<SideloaderView> views = new ArrayList<SideloaderView>();
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof SideloaderView)
				views.add((SideloaderView)content.getChildAt(i));
		return views;
	}

	/** Draws the view; drawnText then holds its lines of text. */
	private Bitmap draw(SideloaderView view)
	{
		drawnText.clear();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap)
		{
			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint)
			{
				// Only filled text is recorded, trimmed, so drawnText holds each visible line
				// once.
				if (paint.getStyle() == Paint.Style.FILL)
					drawnText.add(text.subSequence(start, end).toString().trim());
				super.drawText(text, start, end, x, y, paint);
			}
		});
		return bitmap;
	}

	@Test
	public void startPopupTellsSizesOnceAndQuitEndsTheSideloader()
	{
		call("showSideloader");
		// The second call must not add a second view.
		call("showSideloader");
		assertEquals(1, views().size());
		assertEquals("Game data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(START, message());
		// Quit removes the view and sends onSideloaderQuit.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, views().size());
		assertEquals(Arrays.asList("onSideloaderQuit"), events);
	}

	@Test
	public void tooLittleSpaceAndNoNetworkLeadBackToTheStartPopup()
	{
		freeMegabytes(0);
		call("showSideloader");
		// With no free space, OK leads to the space error; once space is back, OK there returns to
		// the start popup.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("There is not enough free space to download the game data. Please free some space and try again.", message());
		freeMegabytes(100);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(START, message());

		// With no active network, OK leads to the network error, and its OK returns to the start
		// popup.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(NETWORK_ERROR, message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(START, message());
	}

	@Test
	public void downloadShowsProgressPausesAndEndsInTheLicenceRefusal()
	{
		call("showSideloader");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the OK alone: the downloader's answers wait in the queue
		shadowOf(Looper.getMainLooper()).runOneTask();
		SideloaderView view = views().get(0);
		// The view's own client is read by reflection so that progress can be fed to it directly.
		SideloaderClient client = ReflectionHelpers.getField(view, "m_sideloaderClient");

		// Total 1,048,576 bytes, 524,288 done, 65,000 ms left, at 120 KB/s. This shows as 0.52 MB
		// of 1.05 MB, counted in millions of bytes, and the 65 seconds as 00:01:05.
		client.onDownloadProgress(new DownloadProgressInfo(1048576, 524288, 65000, 120f));
		Bitmap bitmap = draw(view);
		assertEquals(Arrays.asList("Downloading: 0.52 MB of 1.05 MB (120 KB/s)", "Time remaining: 00:01:05", "Pause"), drawnText);
		// The bar's row sits at 557/768 of the view's height. With half the data done, the pixel
		// at 400/1024 of the width has the filled colour and the one at 600/1024 the unfilled one.
		int barY = view.getHeight() * 557 / 768;
		assertEquals(0xff2e9e48, bitmap.getPixel(view.getWidth() * 400 / 1024, barY));
		assertEquals(0xff4a4a4a, bitmap.getPixel(view.getWidth() * 600 / 1024, barY));

		// A click on the view pauses the download and shows Resume; a second click resumes it.
		view.performClick();
		draw(view);
		assertEquals(Arrays.asList("Download paused", "Time remaining: 00:01:05", "Resume"), drawnText);
		view.performClick();
		draw(view);
		assertEquals("Pause", drawnText.get(2));

		// The downloader's queued answers now run and end in the network error popup.
		idle();
		assertEquals(NETWORK_ERROR, message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(START, message());
	}

	@Test
	public void expansionFileInPlaceCompletesTheSideloader() throws Exception
	{
		File obb = new File(result("getMainObbExpansionFilePath"));
		obb.getParentFile().mkdirs();
		// With the file already at the expansion path no download is needed. OK therefore
		// completes the sideloader at once, removing the view and sending onSideloaderCompleted.
		obb.createNewFile();
		call("showSideloader");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, views().size());
		assertEquals(Arrays.asList("onSideloaderCompleted"), events);
	}

	@Test
	public void lifecycleReconnectsTheDownloadClient()
	{
		call("showSideloader");
		press(DialogInterface.BUTTON_POSITIVE);
		// After a full pause, stop, restart and resume cycle, exactly two messages under the
		// client's tag are expected.
		controller.pause().stop().restart().resume();
		idle();
		assertEquals(2, logs("BigfishNativeLibSideloaderClient").size());
	}

	@Test
	public void frenchDeviceShowsFrenchStrings()
	{
		// The strings follow the device locale, here French.
		activity.getResources().getConfiguration().setLocale(Locale.FRENCH);
		call("showSideloader");
		assertEquals("Données du jeu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(message().startsWith("Le jeu doit télécharger 1 Mo"));
	}

	@Test
	public void clientMapsStatesAndReportsSecondsLeft()
	{
		SideloaderClient client = new SideloaderClient();
		List<Integer> statuses = new ArrayList<Integer>();
		client.setDownloadStatusChangeCallback(() -> statuses.add(client.getDownloadStatus()));
		// A pause maps to 0, completion to 1, and each of the five failure states to 2.
		for (int state : new int[] { IDownloaderClient.STATE_PAUSED_BY_REQUEST, IDownloaderClient.STATE_COMPLETED, IDownloaderClient.STATE_FAILED_UNLICENSED,
				IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED_SDCARD_FULL, IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED })
			client.onDownloadStateChanged(state);
		assertEquals(Arrays.asList(0, 1, 2, 2, 2, 2, 2), statuses);

		// 5999 ms left truncates to 5 seconds, and 12.7 KB/s to 12.
		client.onDownloadProgress(new DownloadProgressInfo(2000000, 500000, 5999, 12.7f));
		assertEquals(5, client.getDownloadTimeRemaining());
		assertEquals(12, client.getCurrentDownloadSpeed());
		assertEquals(500000, client.getDownloadCurrentBytes());
		assertEquals(2000000, client.getDownloadTotalBytes());
	}
}
