/*
 * Stand-in for Adobe AIR's FREContext (the AIR runtime is the host and is served by no registry):
 * the extension's context. It gives the game's activity, and hands status events to the host's
 * listener later on the main thread, as AIR hands them to ActionScript.
 */
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext
{
	private BiConsumer<String, String> m_statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
	}

	/** The host's side: it receives each status event's code and level. */
	public void setStatusEventListener(BiConsumer<String, String> listener)
	{
		m_statusEventListener = listener;
	}

	public void dispatchStatusEventAsync(final String code, final String level)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (m_statusEventListener != null)
					m_statusEventListener.accept(code, level);
			}
		});
	}
}
