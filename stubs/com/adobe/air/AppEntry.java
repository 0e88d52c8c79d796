/*
 * Stand-in for Adobe AIR's game activity (the AIR runtime is the host and is served by no
 * registry): the activity the game runs in. It hands itself, its lifecycle and its results to
 * AndroidActivityWrapper.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.air.AndroidActivityWrapper.ActivityState;

public class AppEntry extends Activity
{
	private AndroidActivityWrapper wrapper()
	{
		return AndroidActivityWrapper.GetAndroidActivityWrapper();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		wrapper().onCreate(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		wrapper().onStateChanged(ActivityState.STARTED);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		wrapper().onStateChanged(ActivityState.RESTARTED);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		wrapper().onStateChanged(ActivityState.RESUMED);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		wrapper().onStateChanged(ActivityState.PAUSED);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		wrapper().onStateChanged(ActivityState.STOPPED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		wrapper().onStateChanged(ActivityState.DESTROYED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		wrapper().onActivityResult(requestCode, resultCode, data);
	}
}
