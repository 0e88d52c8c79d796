/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): the notification centre. Posting a notification calls, on each observer registered
 * for its name, the public method of the registered name that takes one NSNotification.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";

	private static NSNotificationCenter sDefaultCenter;

	private static class Observer
	{
		Object target;
		String methodName;
		String name;
		Object object;
	}

	private final List<Observer> m_observers = new ArrayList<Observer>();

	public static NSNotificationCenter defaultCenter()
	{
		if (sDefaultCenter == null)
			sDefaultCenter = new NSNotificationCenter();
		return sDefaultCenter;
	}

	/**
	 * Registers target's public method methodName(NSNotification) for the notifications named
	 * name; a non-null object limits them to those that carry that object.
	 */
	public void addObserver(Object target, String methodName, String name, Object object)
	{
		Observer observer = new Observer();
		observer.target = target;
		observer.methodName = methodName;
		observer.name = name;
		observer.object = object;
		m_observers.add(observer);
	}

	/** Delivers the notification to its observers now; an observer's exception is logged. */
	public void postNotification(String name, Object object)
	{
		NSNotification notification = new NSNotification(name, object);
		for (Observer observer : new ArrayList<Observer>(m_observers))
		{
			if (!observer.name.equals(name) || (observer.object != null && !observer.object.equals(object)))
				continue;
			try
			{
				observer.target.getClass().getMethod(observer.methodName, NSNotification.class).invoke(observer.target, notification);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception delivering " + name + " to " + observer.methodName + ": " + ex.toString(), ex);
			}
		}
	}

	/** Delivers the notification later on the main thread, as the SDK's services do. */
	public void postNotificationLater(final String name, final Object object)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				postNotification(name, object);
			}
		});
	}
}
