/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): the
 * client's requests, sent to the download service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderServiceMarshaller
{
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			public void requestPauseDownload()
			{
				send(Message.obtain(null, DownloaderService.MSG_PAUSE));
			}

			public void requestContinueDownload()
			{
				send(Message.obtain(null, DownloaderService.MSG_CONTINUE));
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				send(Message.obtain(null, DownloaderService.MSG_CLIENT_UPDATED, clientMessenger));
			}

			private void send(Message msg)
			{
				try
				{
					service.send(msg);
				}
				catch (RemoteException ex)
				{
					throw new IllegalStateException(ex);
				}
			}
		};
	}
}
