/*
 * Stand-in for Adobe AIR's AndroidActivityWrapper (the AIR runtime is the host and is served by no
 * registry): it holds the game's activity (AppEntry) and hands that activity's lifecycle states and
 * results to the registered listeners.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper
{
	public enum ActivityState
	{
		STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
	}

	private static AndroidActivityWrapper sWrapper;

	private Activity m_activity;
	private final List<ActivityResultCallback> m_resultListeners = new ArrayList<ActivityResultCallback>();
	private final List<StateChangeCallback> m_stateListeners = new ArrayList<StateChangeCallback>();

	public static AndroidActivityWrapper GetAndroidActivityWrapper()
	{
		if (sWrapper == null)
			sWrapper = new AndroidActivityWrapper();
		return sWrapper;
	}

	public Activity getActivity()
	{
		return m_activity;
	}

	public void addActivityResultListener(ActivityResultCallback listener)
	{
		m_resultListeners.add(listener);
	}

	public void removeActivityResultListener(ActivityResultCallback listener)
	{
		m_resultListeners.remove(listener);
	}

	public void addActivityStateChangeListner(StateChangeCallback listener)
	{
		m_stateListeners.add(listener);
	}

	public void removeActivityStateChangeListner(StateChangeCallback listener)
	{
		m_stateListeners.remove(listener);
	}

	void onCreate(Activity activity)
	{
		m_activity = activity;
	}

	/**
	 * No configuration change reaches listeners in this stub, since nothing calls
	 * onConfigurationChanged, while AIR's wrapper passes configuration changes on.
	 */
	void onStateChanged(ActivityState state)
	{
		for (StateChangeCallback listener : new ArrayList<StateChangeCallback>(m_stateListeners))
			listener.onActivityStateChanged(state);
	}

	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (ActivityResultCallback listener : new ArrayList<ActivityResultCallback>(m_resultListeners))
			listener.onActivityResult(requestCode, resultCode, data);
	}
}
