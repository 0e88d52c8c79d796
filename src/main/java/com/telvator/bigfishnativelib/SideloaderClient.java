/*
 * Drives the expansion-file download and caches what the downloader reports. beginDownload starts
 * the service or resumes it, and connects a client stub. Once the service binds,
 * onServiceConnected builds a proxy and registers the stub's messenger. From then on, state and
 * progress arrive through the two callbacks; each is stored and then followed by the status
 * callback. The getters turn the cached values into the ints the rest of the extension reads.
 */
package com.telvator.bigfishnativelib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Download client of the sideloader: starts the expansion file download through
 * GoogleDownloaderService and keeps the last state and progress that the downloader reported.
 */
public class SideloaderClient implements IDownloaderClient
{
	private static final String TAG = "BigfishNativeLibSideloaderClient";

	/**
	 * Created once, on the first download that actually needs the service, and reconnected when
	 * the activity resumes.
	 */
	private IStub m_downloaderClientStub;
	/**
	 * Null until the service binds, so a pause requested before then only sets the flag.
	 */
	private IDownloaderService m_remoteService;
	private Runnable m_statusChangeCallback;
	private boolean m_bPaused;
	/**
	 * An IDownloaderClient STATE_ constant; it starts at 0.
	 */
	private int m_state;
	/**
	 * All zeros, so every progress getter returns 0 before the first report arrives.
	 */
	private DownloadProgressInfo m_progress = new DownloadProgressInfo(0, 0, 0, 0);

	/**
	 * Must be set before any state or progress arrives, because both callbacks run it
	 * unconditionally.
	 */
	public void setDownloadStatusChangeCallback(Runnable callback)
	{
		m_statusChangeCallback = callback;
	}

	/**
	 * Asks a paused download to continue, or starts the download if the expansion file is still
	 * needed; when it is already in place the download counts as completed.
	 */
	public void beginDownload(Activity activity)
	{
		// A paused download whose service is bound is resumed through the proxy rather than
		// started again.
		if (m_bPaused && m_remoteService != null)
		{
			m_bPaused = false;
			m_remoteService.requestContinueDownload();
			return;
		}
		// Without a bound proxy a paused download takes the start path below, and the flag is
		// cleared either way.
		m_bPaused = false;
		try
		{
			Intent intent = new Intent(activity, activity.getClass());
			// The pending intent points back at this activity's own class.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, GoogleDownloaderService.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The file is already in place, so the client reports completion itself and no
				// service is started.
				onDownloadStateChanged(STATE_COMPLETED);
			}
			else if (m_downloaderClientStub == null)
			{
				// Created only once; a later start while the stub exists keeps the existing
				// connection.
				m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
				m_downloaderClientStub.connect(activity);
			}
		}
		catch (Exception ex)
		{
			// Any failure to start counts as a generic failure, so getDownloadStatus then returns
			// 2.
			Log.e(TAG, "exception starting the download: " + ex.toString(), ex);
			onDownloadStateChanged(STATE_FAILED);
		}
	}

	public void pauseDownload()
	{
		m_bPaused = true;
		// If the service is not bound yet, only the flag changes.
		if (m_remoteService != null)
			m_remoteService.requestPauseDownload();
	}

	public void onSuspendActivity(Activity activity)
	{
		if (m_downloaderClientStub != null)
			m_downloaderClientStub.disconnect(activity);
	}

	public void onResumeActivity(Activity activity)
	{
		if (m_downloaderClientStub != null)
			m_downloaderClientStub.connect(activity);
	}

	/** 1 once the download has completed, 2 once it has failed, else 0. */
	public int getDownloadStatus()
	{
		switch (m_state)
		{
		case STATE_COMPLETED:
			return 1;
		case STATE_FAILED_UNLICENSED:
		case STATE_FAILED_FETCHING_URL:
		case STATE_FAILED_SDCARD_FULL:
		case STATE_FAILED_CANCELED:
		case STATE_FAILED:
			return 2;
		default:
			return 0;
		}
	}

	public int getDownloadCurrentBytes()
	{
		return (int)m_progress.mOverallProgress;
	}

	public int getDownloadTotalBytes()
	{
		return (int)m_progress.mOverallTotal;
	}

	/** In KB/s, as the downloader reports it. */
	public int getCurrentDownloadSpeed()
	{
		// The cast drops the fraction: 12.7 gives 12.
		return (int)m_progress.mCurrentSpeed;
	}

	/** In seconds; the downloader reports milliseconds. */
	public int getDownloadTimeRemaining()
	{
		// Integer division truncates: 5999 ms gives 5 seconds and 65000 ms gives 65.
		return (int)(m_progress.mTimeRemaining / 1000);
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Tells the service where to send its state and progress messages; this needs the stub
		// created in beginDownload.
		m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		Log.d(TAG, "download state: " + newState);
		// Stored before the callback runs, so the callback already reads the new status.
		m_state = newState;
		m_statusChangeCallback.run();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Replaces the whole snapshot, so all four progress getters read from this one report.
		m_progress = progress;
		m_statusChangeCallback.run();
	}
}
