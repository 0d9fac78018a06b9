/*
 * Vibrates the device for 50 milliseconds on every broadcast it receives, whatever the intent
 * carries.
 */
package com.alrelio.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class Vibrate extends BroadcastReceiver {
	private Vibrator vib;
	@Override
	public void onReceive(Context context, Intent intent) {
		vib=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    vib.vibrate(50);
	}

}
