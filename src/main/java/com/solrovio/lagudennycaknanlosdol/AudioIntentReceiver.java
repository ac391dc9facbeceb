/*
 * Registered broadcasts arrive here but have no effect, because onReceive has an empty body.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	public AudioIntentReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
