/*
 * Stand-in for Adobe AIR's activity result listener (the AIR runtime is the host and is served by
 * no registry): it receives the game activity's onActivityResult.
 */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
