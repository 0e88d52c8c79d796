/*
 * Stand-in for Adobe AIR's activity state listener (the AIR runtime is the host and is served by
 * no registry): it receives the game activity's lifecycle states and configuration changes.
 */
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback
{
	void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

	void onConfigurationChanged(Configuration config);
}
