/*
 * Passes screen-on, screen-off and headset plug broadcasts to the DogService that received them,
 * and ignores broadcasts delivered to any other context.
 */
package com.garvarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenChange extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context != null) && (context instanceof DogService)) {
			DogService service = (DogService) context;
			if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(intent.getAction())) {
				service.ActionWhenScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF
					.equalsIgnoreCase(intent.getAction())) {
				service.ActionWhenScreenOff();
			} else if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(intent
					.getAction())) {
				// A state of 1 means plugged in; a missing extra defaults to 0, so it counts as
				// unplugged.
				int State = intent.getIntExtra("state", 0);
				if (State == 1) {
					service.ActionWhenHeadset_Plug();
				} else {
					service.ActionWhenHeadset_UnPlug();
				}
			}
		}
	}
}
