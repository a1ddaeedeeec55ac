/*
 * Tests DogService directly, apart from the system. setUp stores non-default timings through
 * Tools, locks the keyguard and creates the service. The helpers then stand in for screen,
 * headset, proximity and call events. The pass helper moves the main looper's fake clock, so the
 * service's delayed steps can be timed to the millisecond. plays and ringing read the service's
 * player field and compare its data source with a raw resource, which tells the lock and unlock
 * notices apart from the alarm ring. Some tests also call Thread.sleep, which moves real time;
 * pass does not.
 */
package com.garvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DogServiceTest {

	/** Non-default settings, so that the guard is seen to read them. */
	private static final long RESTART = 5000;
	private static final long DELAY = 1000;

	private Application app;
	private SensorManager sensors;
	/**
	 * Kept so that the last test can destroy the service it created.
	 */
	private ServiceController<DogService> controller;
	private DogService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every media source reports a 1000 ms duration and no preparation delay, so prepare and
		// start succeed for any source. A notice therefore ends after 1000 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		Tools.setAlerm_Restart_Time(app, String.valueOf(RESTART));
		Tools.setAlerm_Delay(app, String.valueOf(DELAY));
		// Ring value 3 selects R.raw.dog_2, which is the sound ringing() looks for.
		Tools.setAlerm_Ring(app, "3");
		// The guard starts locked; tests that need an unlocked phone call setLocked(false).
		setLocked(true);
		controller = Robolectric.buildService(DogService.class,
				new Intent("com.garvarel.DogService").setPackage(app.getPackageName())).create();
		service = controller.get();
	}

	private void setLocked(boolean locked) {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// The shadow's restricted-input-mode flag is what KeyguardManager reports as the lock
		// state; true means locked.
		shadowOf(keyguard).setinRestrictedInputMode(locked);
	}

	/** Delivers as a phone does: to the receivers that the service registered, with the service. */
	private void broadcast(Intent intent) {
		// Matches on action alone and calls onReceive at once, so the effects are done when
		// broadcast returns and no looper idle is needed. The service is passed as the receiver's
		// context.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.intentFilter.matchAction(intent.getAction())) {
				wrapper.broadcastReceiver.onReceive(service, intent);
			}
		}
	}

	private void screen(boolean on) {
		broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	private void headset(int state) {
		// The platform's state extra is 1 for plugged in and 0 for unplugged.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	/**
	 * Every call sends the same reading, value 0 with timestamp 1, to every listener registered on
	 * the proximity sensor.
	 */
	private void move() {
		Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { 0 }).setTimestamp(1).build());
	}

	/**
	 * Moves the main looper's clock forward by millis and runs every task that falls due,
	 * including delayed posts.
	 */
	private static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Screen off, then a wait of the restart time; the first test shows that this sequence arms
	 * the guard.
	 */
	private void arm() {
		screen(false);
		pass(RESTART);
	}

	private void setCallState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(state);
	}

	private boolean plays(int sound) {
		MediaPlayer player = service.player;
		// Builds the android.resource URI from the raw id and compares it with the player's
		// source, so an own file or a ringtone never counts as a match.
		return player != null && player.isPlaying() && DataSource.toDataSource(app,
				Uri.parse("android.resource://com.garvarel/" + sound))
				.equals(shadowOf(player).getDataSource());
	}

	private boolean ringing() {
		// Looping marks the alarm; the one-shot notices use other sources.
		return plays(R.raw.dog_2) && service.player.isLooping();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void screenOffArmsOnceAfterTheRestartTimeWithTheNotice() {
		// Notice value 3 gives both the lock sound and vibration, as the table in
		// eachNoticeValueGivesItsSoundAndVibration shows.
		Tools.setAlerm_Restart_Notice(app, "3");

		screen(false);
		// One millisecond short of the restart time, there is no sound and no vibration yet; the
		// next millisecond brings both.
		pass(RESTART - 1);
		assertFalse(plays(R.raw.lock));
		assertFalse(vibrating());
		pass(1);
		assertTrue(plays(R.raw.lock));
		assertTrue(vibrating());

		// A second arm while already armed makes no new player, so the notice plays only once.
		MediaPlayer notice = service.player;
		arm();
		assertSame(notice, service.player);
	}

	@Test
	public void movementWhileArmedRingsAtFullVolumeAfterTheDelayUntilTheAlarmTime() {
		Tools.setAlerm_Time(app, "10000");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A low volume is set first, so that the restore after the ring can be told apart from the
		// maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		arm();

		move();
		// Movement rings exactly DELAY ms later: not at 999 ms, but at 1000.
		pass(DELAY - 1);
		assertFalse(ringing());
		pass(1);
		assertTrue(ringing());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The ring lasts the 10000 ms alarm time: it still rings at 9999 ms and stops at 10000,
		// when the volume returns to 3 and the player is released.
		pass(9999);
		assertTrue(ringing());
		pass(1);
		assertFalse(ringing());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.player).getState());
	}

	@Test
	public void anOwnFileThatCannotBePlayedRingsABundledSound() throws IOException {
		// Ring value 0 selects the own file at Tools.getFileName(); CreatePath is called first so
		// that the file can be created in its folder.
		Tools.setAlerm_Ring(app, "0");
		Tools.CreatePath();
		File own = new File(Tools.getFileName());
		assertTrue(own.createNewFile());
		// Makes setDataSource throw IOException for that path, so the guard has to fall back to
		// R.raw.dog_0.
		ShadowMediaPlayer.addException(DataSource.toDataSource(own.getPath()), new IOException());
		try {
			arm();
			move();
			pass(DELAY);
			assertTrue(plays(R.raw.dog_0) && service.player.isLooping());
		} finally {
			own.delete();
		}
	}

	@Test
	public void unlockStopsTheRingOnlyInCancelModeZero() {
		arm();
		move();
		pass(DELAY);
		// With cancel mode 1, unlocking with the screen on leaves the ring playing; with mode 0,
		// the same steps stop it.
		Tools.setAlerm_Cancel(app, "1");
		setLocked(false);
		screen(true);
		// 300 ms gives the guard time to check the lock after the screen comes on.
		pass(300);
		assertTrue(ringing());

		Tools.setAlerm_Cancel(app, "0");
		screen(true);
		pass(300);
		assertFalse(ringing());
	}

	@Test
	public void screenOnPollsTheLockForThreeSecondsAndUnlockDisarmsWithTheNotice()
			throws InterruptedException {
		Tools.setAlerm_Restart_Notice(app, "1");
		arm();
		screen(true);
		// With the screen on and the phone still locked, the lock sound plays. After the unlock
		// the unlock sound plays, and later movement no longer rings.
		pass(300);
		assertTrue(plays(R.raw.lock));
		setLocked(false);
		pass(300);
		assertTrue(plays(R.raw.unlock));
		setLocked(true);
		move();
		pass(DELAY);
		assertFalse(ringing());

		arm();
		MediaPlayer notice = service.player;
		screen(true);
		pass(300);
		// Real time is passed as well as looper time, to get past the three-second polling window.
		// An unlock after that gives no notice, since the player stays the same object.
		Thread.sleep(3000);
		pass(300);
		setLocked(false);
		pass(3000);
		assertSame(notice, service.player);
	}

	@Test
	public void fiveChangesWithinTheLimitStopTheRingAndWakeTheScreen() {
		// Cancel mode 1 with a 1500 ms limit: the count of changes is checked against that limit.
		Tools.setAlerm_Cancel(app, "1");
		Tools.setAlerm_Cancel_Limit(app, "1500");
		arm();
		move();
		pass(DELAY);

		for (int i = 0; i < 4; i++) {
			move();
		}
		// Four changes, then the full 1500 ms limit, then one more: the phone still rings, so
		// changes spread past the limit do not add up.
		pass(1500);
		move();
		assertTrue(ringing());
		// Four more changes make five inside the limit; the ring stops and a wake lock is held,
		// which lights the screen.
		for (int i = 0; i < 4; i++) {
			move();
		}
		assertFalse(ringing());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void changesWithinOneSecondAreThrottled() throws InterruptedException {
		arm();
		// The first change comes while unlocked. The second comes straight after, with the phone
		// locked again, and is ignored, so nothing rings.
		setLocked(false);
		move();
		setLocked(true);
		move();
		pass(DELAY);
		assertFalse(ringing());

		// Only after a second of real time does a change ring; pass alone would not move that
		// clock.
		Thread.sleep(1000);
		move();
		pass(DELAY);
		assertTrue(ringing());
	}

	@Test
	public void headsetPlugArmsAtOnceAndUnplugRingsWhenLockedOrDisarmsWhenNot() {
		Tools.setAlerm_Restart_Notice(app, "1");
		// Plugging arms at once, with the lock notice and no wait for the restart time. While
		// plugged, movement does not ring; unplugging while locked rings after the delay.
		headset(1);
		assertTrue(plays(R.raw.lock));
		move();
		pass(DELAY);
		assertFalse(ringing());
		headset(0);
		pass(DELAY);
		assertTrue(ringing());

		// Cancel mode 0 with an unlocked phone and the screen on stops the ring. Then plugging and
		// unplugging while unlocked plays the unlock notice instead of ringing.
		Tools.setAlerm_Cancel(app, "0");
		setLocked(false);
		screen(true);
		pass(300);
		headset(1);
		headset(0);
		assertTrue(plays(R.raw.unlock));
	}

	@Test
	public void callsBlockArmingAndRinging() {
		Tools.setAlerm_Restart_Notice(app, "2");
		// During an incoming call, arming gives no vibration with notice 2 (vibration only); once
		// the call is idle, the same arm vibrates.
		setCallState(TelephonyManager.CALL_STATE_RINGING);
		arm();
		assertFalse(vibrating());

		setCallState(TelephonyManager.CALL_STATE_IDLE);
		arm();
		assertTrue(vibrating());

		move();
		// A call taken between the movement and the end of the delay stops the ring from starting.
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		pass(DELAY);
		assertFalse(ringing());
	}

	@Test
	public void eachNoticeValueGivesItsSoundAndVibration() {
		// The notice value works like two bits: 1 and 3 play the lock sound, 2 and 3 vibrate, and
		// 0 gives neither.
		String[] notices = { "0", "1", "2", "3" };
		boolean[] sound = { false, true, false, true };
		boolean[] vibration = { false, false, true, true };
		for (int i = 0; i < notices.length; i++) {
			Tools.setAlerm_Restart_Notice(app, notices[i]);
			// 1000 ms lets the previous notice's 1000 ms media run out before the next plug.
			pass(1000);
			MediaPlayer before = service.player;
			headset(1);
			// The player must be a new one, so a lock sound left over from the previous iteration
			// cannot pass the check.
			assertEquals(notices[i], sound[i], service.player != before && plays(R.raw.lock));
			assertEquals(notices[i], vibration[i], vibrating());
		}
	}

	@Test
	public void destroyUnregistersAndStopsTheRing() {
		arm();
		move();
		pass(DELAY);
		assertTrue(ringing());

		// Destroy must remove the sensor listener and every ScreenChange receiver, and stop the
		// ring.
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(service));
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(wrapper.broadcastReceiver instanceof ScreenChange);
		}
		assertFalse(ringing());
	}
}
