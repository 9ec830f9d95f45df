/*
 * A broadcast receiver holding an Audio103503 reference; onReceive only copies that field into a
 * local and changes nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103503$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio103503 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio103503 activity = this.activity;
	}
}
