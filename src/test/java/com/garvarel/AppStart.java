/*
 * Runs the app once through a simulated start and prints what the user would see. start() adds a
 * proximity sensor and builds the launcher activity. It then sends the boot broadcast and prints
 * the preference tree and any open dialog. After each of those two steps, startServices drains the
 * queued service requests. The running map keeps one controller per service class, so a second
 * request for the same class reaches the existing instance through onStartCommand and does not
 * create a new one. startId is shared by all services and counts every start in order.
 */
package com.garvarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app's start in its host, not a test: `mvn -q test -Dtest=AppStart`. A phone with a proximity
 * sensor opens the launcher activity, the system creates the service that it starts, and the boot
 * broadcast reaches the manifest's receiver; then what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Keyed by the service class name from the manifest; each entry holds the controller made on
	 * that class's first start request.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	/**
	 * Incremented before each use, so the first start gets id 1 and ids never repeat within the
	 * run, even across different services.
	 */
	private int startId;

	@Test
	public void start() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor must exist before the activity is built: DogSettingTest shows that without
		// one the launcher shows a dialog and requests no service.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The class name comes from the manifest's launcher entry, not from code; if no activity
		// matches, resolveActivity gives null and this line throws NullPointerException.
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// setup runs create, start, postCreate, resume and visible, so any service start asked for
		// in those callbacks is already queued when startServices runs.
		Activity activity = Robolectric
				.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup()
				.get();
		startServices("started by " + name);

		// Delivery is posted to the main looper, so the looper must idle before the receiver has
		// run and its start requests can be drained.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		startServices("started after boot");

		System.out.println("Screen: " + activity.getTitle());
		// Assumes the launcher activity is a PreferenceActivity; any other type throws
		// ClassCastException here.
		print(((PreferenceActivity) activity).getPreferenceScreen(), "  ");
		// The latest dialog can be null when none was made, or one already dismissed, so both
		// checks are needed before printing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			if (!TextUtils.isEmpty(shadowOf(dialog).getMessage())) {
				System.out.println("  " + shadowOf(dialog).getMessage());
			}
			print(shadowOf(dialog).getView());
		}
	}

	/** Creates each service that was asked for and is not running yet, as the system would. */
	private void startServices(String how) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			// A repeat request for a class already running skips create, so onCreate runs once per
			// service as on a device, while each request still gets its own startCommand.
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService(
						Class.forName(name).asSubclass(Service.class), intent).create());
			}
			running.get(name).withIntent(intent).startCommand(0, ++startId);
			System.out.println("Service " + name + " " + how);
		}
	}

	/**
	 * Prints one line per preference, its title, then ": summary" if any, then "[on]"/"[off]" for
	 * a check box or "[entry]" for a list, and recurses into nested groups with two more spaces.
	 * For example, a checked box titled A with summary B at indent "  " prints "  A: B [on]". A
	 * list whose value matches no entry prints "[null]".
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			String line = indent + preference.getTitle();
			if (preference.getSummary() != null) {
				line += ": " + preference.getSummary();
			}
			if (preference instanceof CheckBoxPreference) {
				line += " [" + (((CheckBoxPreference) preference).isChecked() ? "on" : "off") + "]";
			} else if (preference instanceof ListPreference) {
				line += " [" + ((ListPreference) preference).getEntry() + "]";
			}
			System.out.println(line);
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}

	/**
	 * Walks the view tree depth first and prints only TextView text, each indented two spaces;
	 * other leaf views print nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
