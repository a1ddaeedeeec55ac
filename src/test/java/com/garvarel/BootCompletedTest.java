/*
 * Checks that the boot broadcast starts the guard service only when the phone has a proximity
 * sensor and the start_dog setting is on. The one test flips each condition in turn and calls
 * boot() after each change.
 */
package com.garvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the boot broadcast and idles the main looper so the receiver runs. It then takes at
	 * most one queued start request, or null if none was queued, so each call sees only what its
	 * own broadcast asked for.
	 */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheGuardOnlyWithASensorAndStartDogOn() {
		// No sensor has been added yet, so a boot with default settings starts nothing.
		assertNull(boot());

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		Tools.setStartDog(app, false);
		assertNull(boot());

		Tools.setStartDog(app, true);
		Intent started = boot();
		// The started intent is resolved through the package manager, so the check holds whether
		// the receiver names the class or only an action.
		assertEquals(new ComponentName(app, DogService.class), app.getPackageManager()
				.resolveService(started, 0).getComponentInfo().getComponentName());
	}
}
