/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): the
 * download client, which the service tells of its states and progress on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	int STATE_COMPLETED = 5;
	int STATE_PAUSED_BY_REQUEST = 7;
	int STATE_FAILED_UNLICENSED = 15;
	int STATE_FAILED_FETCHING_URL = 16;
	int STATE_FAILED_SDCARD_FULL = 17;
	int STATE_FAILED_CANCELED = 18;
	int STATE_FAILED = 19;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
