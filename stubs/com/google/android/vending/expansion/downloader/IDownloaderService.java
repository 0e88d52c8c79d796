/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): the
 * client's handle on the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	void requestPauseDownload();

	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
