/*
 * Starts the service with action com.garvarel.DogService, limited to this app's package, on each
 * received broadcast where Tools.CheckSensor and Tools.getStartDog both return true.
 */
package com.garvarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Tools.CheckSensor(context) && Tools.getStartDog(context)) {
			Intent serviceintent = new Intent(
					"com.garvarel.DogService");
			serviceintent.setPackage(context.getPackageName());
			context.startService(serviceintent);
		}
	}

}
