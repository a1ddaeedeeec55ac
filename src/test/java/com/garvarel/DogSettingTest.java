/*
 * Tests the settings activity as the launcher opens it. open() clears the first-run flag and adds
 * a proximity sensor before launching. launch() also checks that the manifest's launcher entry is
 * DogSetting. choose and click copy what the list dialog and the preference screen do, and player
 * reads the activity's private preview player by reflection. The tests cover the help and sensor
 * dialogs, starting and stopping the service, the ring preview, the values that Tools reads back,
 * and the feedback and ad bar.
 */
package com.garvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.youmi.android.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DogSettingTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every media source reports a 1000 ms duration and no preparation delay, so the preview
		// player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private void addProximitySensor() {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	/** Starts the activity that the manifest names for the launcher intent. */
	private ActivityController<DogSetting> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// Fails here, with a clear message, if the manifest's launcher entry names another class.
		assertEquals(DogSetting.class.getName(), name);
		return Robolectric.buildActivity(DogSetting.class, launcher).setup();
	}

	/** The first-run help is dismissed beforehand, for tests of other jobs. */
	private ActivityController<DogSetting> open() {
		// With the help dialog off, it cannot become the latest dialog and hide the one a test
		// looks for.
		Tools.setFirstRun(app, false);
		addProximitySensor();
		return launch();
	}

	/** Chooses a list value as its dialog does. */
	private static void choose(DogSetting activity, String key, String value) {
		ListPreference list = (ListPreference) activity.findPreference(key);
		// The value is stored only when no listener is set or the listener returns true, so a
		// rejected choice changes nothing.
		if (list.getOnPreferenceChangeListener() == null
				|| list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}

	private static void click(DogSetting activity, String key) {
		// Passing the preference screen copies a tap on the list item; for start_dog this toggles
		// the check box and runs its listeners.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	private static String dialogText(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private MediaPlayer player(DogSetting activity) {
		// The field is read by name at run time, so renaming it in DogSetting breaks this test at
		// run time, not at compile time.
		return ReflectionHelpers.getField(activity, "player");
	}

	@Test
	public void launcherOpensSettingsWithEveryKeyAndTheAdBar() {
		DogSetting activity = open().get();

		// Each key must exist with a non-empty title and summary; a null summary throws
		// NullPointerException instead of failing the assertion.
		String[] keys = { "start_dog", "alerm_ring", "alerm_restart", "alerm_restart_notice",
				"alerm_time", "alerm_delay", "alerm_cancel", "alerm_cancle_limit", "help",
				"feedback", "about" };
		for (String key : keys) {
			Preference preference = activity.findPreference(key);
			assertNotNull(key, preference);
			assertFalse(key, preference.getTitle().toString().isEmpty());
			assertFalse(key, preference.getSummary().toString().isEmpty());
		}
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The ad bar must be the last child of the content frame, placed at the bottom.
		View bar = content.getChildAt(content.getChildCount() - 1);
		assertTrue(bar instanceof AdView);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
		// Opening the activity must create the folder for the own ring file.
		assertTrue(new File(Tools.getFileName()).getParentFile().isDirectory());
	}

	@Test
	public void helpShowsOnTheFirstStartOnly() {
		addProximitySensor();
		launch();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(app.getString(R.string.usage_method_titile), dialogText(help, R.id.TextView01));
		assertEquals(app.getString(R.string.usage_method_content), dialogText(help, R.id.TextView02));
		assertEquals(app.getString(R.string.usage_considerations_titile),
				dialogText(help, R.id.TextView03));
		assertEquals(app.getString(R.string.usage_considerations_content),
				dialogText(help, R.id.TextView04));

		// A second launch shows no new dialog: the total stays at one, because the first launch
		// cleared the first-run flag.
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutProximitySensorTheDialogEndsTheProcess() {
		Tools.setFirstRun(app, false);
		launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exist_sensor_titile),
				shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.exist_sensor_summary),
				shadowOf(dialog).getMessage().toString());
		// Without a sensor, no service start is requested.
		assertNull(shadowOf(app).getNextStartedService());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle runs whatever the button click posts to the main looper; the test then checks that
		// killProcess was called for this process.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void startDogStartsAndStopsTheManifestsService() {
		DogSetting activity = open().get();
		ComponentName service = new ComponentName(app, DogService.class);

		// The launch itself requests the service, so start_dog is on by default.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service, app.getPackageManager().resolveService(started, 0)
				.getComponentInfo().getComponentName());

		click(activity, "start_dog");
		assertFalse(Tools.getStartDog(app));
		// Turning start_dog off stops the same manifest service; turning it on again starts it
		// with the same action.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(service, app.getPackageManager().resolveService(stopped, 0)
				.getComponentInfo().getComponentName());

		click(activity, "start_dog");
		assertTrue(Tools.getStartDog(app));
		assertEquals(started.getAction(), shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void bundledRingPlaysAndStopsWhenTheScreenIsLeft() {
		ActivityController<DogSetting> controller = open();
		DogSetting activity = controller.get();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 0 makes choosing a ring show the novolume toast as well as play the preview.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		// Ring value 2 plays R.raw.dog_1, one below the value; 3 plays dog_2 in DogServiceTest.
		choose(activity, "alerm_ring", "2");
		MediaPlayer player = player(activity);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.garvarel/"
				+ R.raw.dog_1)), shadowOf(player).getDataSource());
		assertEquals(app.getString(R.string.novolume), ShadowToast.getTextOfLatestToast());
		assertEquals("2", Tools.getAlerm_Ring(app));

		// Pausing the activity stops the preview.
		controller.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void ringZeroPlaysTheOwnFileOrTheDefaultRingtone() throws Exception {
		DogSetting activity = open().get();

		// With no own file, ring 0 shows the no_ringfile toast and plays the default ringtone.
		choose(activity, "alerm_ring", "0");
		assertEquals(app.getString(R.string.no_ringfile), ShadowToast.getTextOfLatestToast());
		assertEquals(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				shadowOf(player(activity)).getDataSource());
		assertTrue(player(activity).isPlaying());

		File own = new File(Tools.getFileName());
		assertTrue(own.createNewFile());
		try {
			choose(activity, "alerm_ring", "0");
			assertEquals(DataSource.toDataSource(Tools.getFileName()),
					shadowOf(player(activity)).getDataSource());
			// With the file present, no second toast is shown.
			assertEquals(1, ShadowToast.shownToastCount());

			// When the own file cannot be set as the source, nothing plays.
			ShadowMediaPlayer.addException(DataSource.toDataSource(own.getPath()),
					new IOException());
			choose(activity, "alerm_ring", "0");
			assertFalse(player(activity).isPlaying());
		} finally {
			own.delete();
		}
	}

	@Test
	public void otherOptionsStartAtToolsDefaultsAndAreStoredWhereToolsReadsThem() {
		DogSetting activity = open().get();
		// Defaults before any choice: restart 2000, notice 0, time 0, delay 2500, cancel 0, limit
		// 800, ring 0.
		assertStored(2000, "0", 0, 2500, "0", 800);
		assertEquals("0", Tools.getAlerm_Ring(app));

		choose(activity, "alerm_restart", "5000");
		choose(activity, "alerm_restart_notice", "3");
		choose(activity, "alerm_time", "30000");
		choose(activity, "alerm_delay", "1000");
		choose(activity, "alerm_cancel", "1");
		choose(activity, "alerm_cancle_limit", "1500");

		assertStored(5000, "3", 30000, 1000, "1", 1500);
	}

	/** What the guard reads through Tools, in the order of the screen. */
	private void assertStored(long restart, String notice, long time, long delay, String cancel,
			long limit) {
		// Restart, time, delay and limit are read back as long millisecond values; notice and
		// cancel stay strings.
		assertEquals(restart, Tools.getAlerm_Restart_Time(app));
		assertEquals(notice, Tools.getAlerm_Restart_Notice(app));
		assertEquals(time, Tools.getAlerm_Time(app));
		assertEquals(delay, Tools.getAlerm_Delay(app));
		assertEquals(cancel, Tools.getAlerm_Cancel(app));
		assertEquals(limit, Tools.getAlerm_Cancel_Limit(app));
	}

	@Test
	public void helpAndAboutOpenTheirDialogs() {
		DogSetting activity = open().get();

		click(activity, "help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.usage_method_titile), dialogText(help, R.id.TextView01));

		click(activity, "about");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.about_message), shadowOf(about).getMessage().toString());
	}

	@Test
	public void feedbackResultIsShownAsAToast() {
		DogSetting activity = open().get();

		// The feedback listener is called back before the click returns, so the toast is already
		// shown and counted here.
		click(activity, "feedback");
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
	}
}
