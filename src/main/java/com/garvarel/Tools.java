/*
 * Static helpers for a watchdog folder on external storage that holds alarm.mp3, for settings kept
 * in the default shared preferences, and for detecting a proximity sensor. Each getter and setter
 * opens the preferences from the context it is given, so none of them holds state. Numeric
 * settings are stored as strings and parsed to long when read. Setters write with commit, which
 * saves before returning.
 */
package com.garvarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Tools {
	/**
	 * Computed once when the class loads; the folder and alarm file paths are both built from this
	 * root.
	 */
	private static String SDCardRoot = Environment.getExternalStorageDirectory()
			.toString()+File.separatorChar+"watchdog";
	
	public static void CreatePath(){
		File MyPath = new File(SDCardRoot);
		// mkdir creates only the last folder level, and its boolean result is not checked here.
		if(!MyPath.exists()){
		    MyPath.mkdir();
		}
	}
	
	public static boolean IsExistFile(){
		// Builds the same path that getFileName returns, so the two must change together.
		File MyFile = new File(SDCardRoot+File.separatorChar+"alarm.mp3");
		return MyFile.exists();
	}
	
	public static String getFileName(){
		return SDCardRoot+File.separatorChar+"alarm.mp3";
	}

	public static boolean isFirstRun(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Returns true until the key is written, so a fresh install reports a first run until
		// setFirstRun(ctx, false) is called.
		return settings.getBoolean("first_run", true);
	}

	public static void setFirstRun(Context ctx, boolean FirstRun) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// commit writes synchronously and returns a success flag, which is dropped here.
		settings.edit().putBoolean("first_run", FirstRun).commit();
	}

	public static boolean getStartDog(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Defaults to true, so the dog counts as started until it is explicitly set false.
		return settings.getBoolean("start_dog", true);
	}

	public static void setStartDog(Context ctx, boolean StartDog) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("start_dog", StartDog).commit();
	}

	public static String getAlerm_Ring(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getString("alerm_ring", "0");
	}

	public static void setAlerm_Ring(Context ctx, String AlermRing) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_ring", AlermRing).commit();
	}

	public static long getAlerm_Restart_Time(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String Times = settings.getString("alerm_restart", "2000");
		// Reads the stored text, or "2000" when the key is absent, and turns it into 2000L. Stored
		// text that is not a whole number makes parseLong throw NumberFormatException.
		return Long.parseLong(Times);
	}

	public static void setAlerm_Restart_Time(Context ctx, String Times) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_restart", Times).commit();
	}

	public static String getAlerm_Restart_Notice(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// This setting and the ring and cancel settings stay strings and are returned unparsed,
		// with "0" as the default.
		return settings.getString("alerm_restart_notice", "0");
	}

	public static void setAlerm_Restart_Notice(Context ctx,
			String AlermRestartNotice) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit()
				.putString("alerm_restart_notice", AlermRestartNotice).commit();
	}

	public static long getAlerm_Time(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String time = settings.getString("alerm_time", "0");
		// A missing key gives "0" and so 0L. Setters take any string, so callers must store digits
		// only.
		return Long.parseLong(time);
	}

	public static void setAlerm_Time(Context ctx, String time) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_time", time).commit();
	}

	public static long getAlerm_Delay(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// With the key absent this returns 2500L.
		String delay = settings.getString("alerm_delay", "2500");
		return Long.parseLong(delay);
	}

	public static void setAlerm_Delay(Context ctx, String delay) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_delay", delay).commit();
	}

	public static String getAlerm_Cancel(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getString("alerm_cancel", "0");
	}

	public static void setAlerm_Cancel(Context ctx, String AlermCancel) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_cancel", AlermCancel).commit();
	}

	public static long getAlerm_Cancel_Limit(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The getter and the setter both use the key spelled "alerm_cancle_limit". Renaming it in
		// only one place would make reads fall back to 800.
		String times = settings.getString("alerm_cancle_limit", "800");

		return Long.parseLong(times);
	}

	public static void setAlerm_Cancel_Limit(Context ctx, String limit) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("alerm_cancle_limit", limit).commit();
	}

	public static boolean CheckSensor(Context ctx) {
		// Starts false and becomes true only when the sensor service exists and reports a default
		// proximity sensor.
		boolean result = false;
		SensorManager Mgr = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);
		if (Mgr != null) {
			Sensor sensorPro = Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensorPro != null) {
				result = true;
			}
		}
		return result;
	}
}
