/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): it
 * starts the download service when the main expansion file is missing, and makes the client's end
 * of the connection, which hands the service's messages to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException
	{
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File mainFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
		// Only the main file at this path is checked, and LVL_CHECK_REQUIRED is the only other
		// answer, unlike the library, which can also return DOWNLOAD_REQUIRED.
		if (mainFile.exists())
			return NO_DOWNLOAD_REQUIRED;
		DownloaderService.start(serviceClass);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass)
	{
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Every other message is read as a state change, so onDownloadProgress is never
				// called in this stub, unlike the library, which passes progress reports on.
				if (msg.what == DownloaderService.MSG_SERVICE_CONNECTED)
					client.onServiceConnected((Messenger)msg.obj);
				else
					client.onDownloadStateChanged(msg.arg1);
			}
		});
		return new IStub()
		{
			public Messenger getMessenger()
			{
				return messenger;
			}

			// The context is ignored here, while the library binds to the service with it.
			public void connect(Context context)
			{
				DownloaderService.connect(messenger);
			}

			public void disconnect(Context context)
			{
				DownloaderService.disconnect(messenger);
			}
		};
	}
}
