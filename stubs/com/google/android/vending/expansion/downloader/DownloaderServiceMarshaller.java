/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): the
 * client's requests, sent to the download service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderServiceMarshaller
{
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			public void requestPauseDownload()
			{
				DownloaderService.send(service, Message.obtain(null, DownloaderService.MSG_PAUSE));
			}

			public void requestContinueDownload()
			{
				DownloaderService.send(service, Message.obtain(null, DownloaderService.MSG_CONTINUE));
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				DownloaderService.send(service, Message.obtain(null, DownloaderService.MSG_CLIENT_UPDATED, clientMessenger));
			}
		};
	}
}
