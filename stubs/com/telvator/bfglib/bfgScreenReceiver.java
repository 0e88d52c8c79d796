/*
 * Stand-in for the publisher's SDK (com.telvator.bfglib, the publisher's own code, served by no
 * registry): the receiver of the screen on and off broadcasts, which it logs.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class bfgScreenReceiver extends BroadcastReceiver
{
	private static final String TAG = "bfgScreenReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, intent.getAction());
	}
}
