/*
 * Stand-in for Google Play's APK expansion downloader library (served by no registry here): the
 * download service's base class. A download starts with a licence check against the game's public
 * key; that check stands in for Google Play's licensing server and always refuses, so the
 * connected client is told STATE_FAILED_UNLICENSED. Nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private static final String TAG = "DownloaderService";

	/** To the client: obj is the service's messenger; or arg1 is the new state. */
	public static final int MSG_SERVICE_CONNECTED = 1;
	public static final int MSG_STATE_CHANGED = 2;
	/** To the service: obj is the client's messenger; or a pause or continue request. */
	public static final int MSG_CLIENT_UPDATED = 3;
	public static final int MSG_PAUSE = 4;
	public static final int MSG_CONTINUE = 5;

	private static DownloaderService sService;
	private static Messenger sClient;
	private static int sState;

	private static final Messenger sMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_CLIENT_UPDATED)
			{
				sClient = (Messenger)msg.obj;
				report(sState);
			}
			else if (msg.what == MSG_PAUSE)
				report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
			else if (msg.what == MSG_CONTINUE && sService != null)
				sService.checkLicence();
		}
	});

	public abstract String getPublicKey();

	@Override
	public IBinder onBind(Intent intent)
	{
		return sMessenger.getBinder();
	}

	public static void start(Class<?> serviceClass)
	{
		try
		{
			// The service is built by reflection and is never started or bound by Android, unlike
			// the library, which starts it through the context, so the subclass's onCreate does
			// not run.
			sService = (DownloaderService)serviceClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalArgumentException(ex);
		}
		sService.checkLicence();
	}

	public static void connect(Messenger client)
	{
		send(client, Message.obtain(null, MSG_SERVICE_CONNECTED, sMessenger));
	}

	public static void disconnect(Messenger client)
	{
		if (client == sClient)
			sClient = null;
	}

	private void checkLicence()
	{
		Log.d(TAG, "licence check (" + (getPublicKey() == null ? "no public key" : "public key given") + "): refused");
		report(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private static void report(int state)
	{
		sState = state;
		if (sClient != null && state != 0)
			send(sClient, Message.obtain(null, MSG_STATE_CHANGED, state, 0));
	}

	public static void send(Messenger messenger, Message msg)
	{
		try
		{
			messenger.send(msg);
		}
		catch (RemoteException ex)
		{
			Log.e(TAG, "messenger gone: " + ex.toString(), ex);
		}
	}
}
