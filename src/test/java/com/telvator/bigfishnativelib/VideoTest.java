/*
 * Tests external video playback: volume, viewport, seeking before play, pause, resume, completion
 * and stop. It also covers stopping from another thread, playing from assets, missing files and
 * recovery after a player error. Every MediaPlayer created is collected in players, and every
 * source reports a 60-second length. play also fires surfaceCreated, as a device does once the
 * view is attached.
 */
package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends ExtensionTestBase
{
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private String videoPath;

	@Before
	public void makeVideo() throws Exception
	{
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every source reports a 60,000 ms duration, so all the positions used here lie within the
		// video.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		File video = new File(activity.getFilesDir(), "intro.mp4");
		video.createNewFile();
		// A file URL to an empty file; the media info above gives it its length.
		videoPath = "file://" + video.getPath();
	}

	/** Plays path; the surface is created as the device creates it once the view is attached. */
	private SurfaceView play(String path)
	{
		call("playExternalVideo", path);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The video's SurfaceView is the last child that the call added to the content view.
		SurfaceView view = (SurfaceView)content.getChildAt(content.getChildCount() - 1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return view;
	}

	private static void playFor(long millis)
	{
		// Advances the main looper's clock, which also advances the shadowed player's position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void videoPlaysInTheViewportUntilCompletedAndStopped()
	{
		call("setVideoVolume", 0.5);
		assertEquals("0.5", result("getVideoVolume"));
		assertEquals("true", result("hasExternalVideoPlayer"));
		// Left 10, top 20, width 640 and height 360, so the right edge is 10 + 640 = 650 and the
		// bottom 20 + 360 = 380.
		call("setExternalVideoViewport", 10, 20, 640, 360);
		// A seek before play sets the starting point: 2.5 s plus 500 ms of play reads as 3.0.
		call("seekExternalVideo", 2.5);
		SurfaceView view = play(videoPath);
		MediaPlayer player = players.get(0);

		assertEquals(10, view.getLeft());
		assertEquals(20, view.getTop());
		assertEquals(650, view.getRight());
		assertEquals(380, view.getBottom());
		assertTrue(player.isPlaying());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		playFor(500);
		assertEquals("3.0", result("getExternalVideoTime"));

		// Playing again while a video is active creates no second player.
		call("playExternalVideo", videoPath);
		assertEquals(1, players.size());

		call("pauseExternalVideo");
		// Pausing hides the view as well as pausing the player.
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertFalse(player.isPlaying());
		call("resumeExternalVideo");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(player.isPlaying());

		assertEquals("false", result("isExternalVideoCompleted"));
		shadowOf(player).invokeCompletionListener();
		assertEquals("true", result("isExternalVideoCompleted"));
		call("stopExternalVideo");
		// Stop releases the player and detaches its view.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(view.getParent());
	}

	@Test
	public void stoppingTwiceBeforeTheUiThreadRunsRemovesTheViewOnce() throws Exception
	{
		SurfaceView view = play(videoPath);
		// Both stops run off the main thread before it idles, so the removal they post must take
		// effect only once.
		Thread caller = new Thread(() -> {
			context.getFunctions().get("stopExternalVideo").call(context, new FREObject[0]);
			context.getFunctions().get("stopExternalVideo").call(context, new FREObject[0]);
		});
		caller.start();
		caller.join();
		idle();
		assertNull(view.getParent());
	}

	@Test
	public void assetVideoPlays()
	{
		// A path without a scheme is loaded from the app's assets.
		play("sideloader/sideloader_background.jpg");
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void videoThatCannotBeLoadedEndsAsCompleted()
	{
		// A missing asset cannot be loaded and counts as completed at once.
		play("video/missing.mp4");
		assertEquals("true", result("isExternalVideoCompleted"));
	}

	@Test
	public void recoverableErrorReturnsToThePausedPosition()
	{
		play(videoPath);
		MediaPlayer player = players.get(0);
		// 3 s of play, then pause and resume, then 2 s more.
		playFor(3000);
		call("pauseExternalVideo");
		call("resumeExternalVideo");
		playFor(2000);
		// as the device reports it: while the player goes on playing
		MediaPlayer.OnErrorListener listener = ReflectionHelpers.getField(shadowOf(player), "errorListener");
		// The listener reports the error as handled, and the player returns to 3.0 s, where it was
		// paused, not to 5.0 s.
		assertTrue(listener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		idle();
		assertEquals("3.0", result("getExternalVideoTime"));
	}
}
