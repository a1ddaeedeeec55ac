/*
 * Acts as an anti-theft alarm: it watches the proximity sensor, screen on/off and headset plug
 * broadcasts and the call state, and while armed and keyguard-locked plays a looping sound at full
 * music volume. Screen off schedules arming after Tools.getAlerm_Restart_Time; a proximity change
 * or a headset unplug while armed and locked schedules DelayAlerm, which checks the flags again
 * before ringing. Screen on schedules a lock check that disarms, stops the alarm or plays an
 * unlock cue. The flags IsPhoneCall, IsInAlerm and IsStartAlerm are shared by these callbacks and
 * the Runnables posted on mHandler; listeners live from onCreate to onDestroy.
 */
package com.garvarel;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public class DogService extends Service implements SensorEventListener,
		MediaPlayer.OnCompletionListener {

	/**
	 * Its handleMessage is empty, so it serves only to post and cancel the Runnables of this class
	 * with delays.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Built once by AquireUnlock and reused on each later proximity cancel.
	 */
	PowerManager.WakeLock wakelock;

	/** 闹铃时长延时 */
	@SuppressWarnings("deprecation")
	private Runnable DelayCancel = new Runnable() {
		public void run() {
			// Posted by PlaySound when the alarm time is positive, so the alarm stops by itself
			// after that many milliseconds.
			StopPlay();
		}
	};

	/** 移动侦测延时 */
	private Runnable DelayAlerm = new Runnable() {
		public void run() {
			// The flags are read again here because a call, an unlock or a stop may have come
			// during the delay; an alarm already ringing is not restarted.
			if (!IsInAlerm && IsStartAlerm && IsKeyguardLock() && !IsPhoneCall) {
				PlaySound();
			}
		}
	};

	/** 启动闹铃延时 */
	private Runnable DelayStartAlerm = new Runnable() {
		public void run() {
			// Arms only when not yet armed, not ringing and not in a call. The restart notice
			// setting picks the cue: "1" plays the lock sound, "2" vibrates, "3" does both, and
			// any other value gives no cue.
			if (!IsInAlerm && !IsPhoneCall && !IsStartAlerm) {
				IsStartAlerm = true;
				if ("1".equals(Tools.getAlerm_Restart_Notice(DogService.this))
						|| "3".equals(Tools
								.getAlerm_Restart_Notice(DogService.this))) {
					PlayLockSound();
				}
				if ("2".equals(Tools.getAlerm_Restart_Notice(DogService.this))
						|| "3".equals(Tools
								.getAlerm_Restart_Notice(DogService.this))) {
					PlayVibrate();
				}
			}
		}
	};

	/* 亮屏时检查 */
	private Runnable DelayScreenOnCheck = new Runnable() {
		public void run() {
			// Runs 300 ms after screen on, giving the keyguard time to report whether it is still
			// shown.
			if (!IsKeyguardLock()) {
				// Unlocking also drops an arming still pending from the last screen off.
				mHandler.removeCallbacks(DelayStartAlerm);
				// 阿拉姆开启的情况下停止响铃
				if (IsInAlerm
						&& "0".equalsIgnoreCase(Tools
								.getAlerm_Cancel(DogService.this))) {
					StopPlay();
				} else {
					// Also reached while ringing with a cancel setting other than "0"; then no cue
					// plays, the armed flag is cleared and the alarm keeps sounding until a timed
					// or proximity stop.
					if (!IsInAlerm && IsStartAlerm) {
						if ("1".equals(Tools
								.getAlerm_Restart_Notice(DogService.this))
								|| "3".equals(Tools
										.getAlerm_Restart_Notice(DogService.this))) {
							PlayUnLockSound();
						}
						if ("2".equals(Tools
								.getAlerm_Restart_Notice(DogService.this))
								|| "3".equals(Tools
										.getAlerm_Restart_Notice(DogService.this))) {
							PlayVibrate();
						}
					}
					// Disarms, so a later proximity change raises no alarm until arming happens
					// again.
					IsStartAlerm = false;
				}
			} else {
				// Still locked: checks again every 300 ms while under 3000 ms have passed since
				// screen on, so roughly ten checks at most run; an unlock after that window is not
				// seen by this path.
				if (System.currentTimeMillis() - screen_on_time < 3000)
					mHandler.postDelayed(DelayScreenOnCheck, CHECK_LOCK_DELAY);
			}
		}
	};

	/** 靠近次数复位 */
	private Runnable ProximityUnlockResume = new Runnable() {
		@Override
		public void run() {
			// Posted on the first counted change, so the five changes that stop the alarm must all
			// fall within Tools.getAlerm_Cancel_Limit milliseconds.
			proximity_change_count = 0;
		}
	};

	/**
	 * Shared by every Play method and StopPlay; each Play call replaces the reference with a new
	 * player.
	 */
	MediaPlayer player = null;

	private CallStateListener callstatelistener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public void onCreate() {
		super.onCreate();

		// Keys "1" to "4" are the ring setting values looked up in PlaySound; "lock" and "unlock"
		// are the arming and disarming cues.
		soundmap = new HashMap<String, Integer>();

		soundmap.put("1", R.raw.dog_0);
		soundmap.put("2", R.raw.dog_1);
		soundmap.put("3", R.raw.dog_2);
		soundmap.put("4", R.raw.dog_3);
		soundmap.put("lock", R.raw.lock);
		soundmap.put("unlock", R.raw.unlock);

		TelephonyManager TelMgr = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
		callstatelistener = new CallStateListener();
		// Keeps IsPhoneCall current so no alarm starts and no arming happens during a call.
		TelMgr.listen(callstatelistener, PhoneStateListener.LISTEN_CALL_STATE);

		registerSensorAndBroadcast();
	}

	@Override
	public void onDestroy() {
		// Unregisters first so no sensor, screen or call event and no queued task arrives while
		// the player is being stopped.
		unregisterSensorAndBroadcast();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callstatelistener,
				PhoneStateListener.LISTEN_NONE);
		// A null token removes every pending Runnable, so no arming, alarm or timed stop fires
		// after the service is gone.
		mHandler.removeCallbacksAndMessages(null);

		if (IsInAlerm) {
			StopPlay();
		}
		super.onDestroy();
	}

	/** 播放完成的回调 */
	@SuppressWarnings("static-access")
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Puts back the music volume saved by the last Play* call, then releases the player that
		// finished or was stopped.
		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, OldVolume,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		mediaPlayer.release();
	}

	private HashMap<String, Integer> soundmap;
	private int OldVolume;

	/** 播放声音 */
	@SuppressWarnings("static-access")
	private void PlaySound() {

		try {
			// Releases any current playback before the reference is replaced. Errors from it are
			// only logged.
			if (player != null && player.isPlaying())
				player.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saved here and restored by onCompletion once the alarm is stopped.
		OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Unmuted and raised to the stream maximum so the alarm is heard whatever the user's
		// level; the flag keeps the volume change from playing its own feedback.
		audiomgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC,
				audiomgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		// Setting "0" plays Tools.getFileName when Tools.IsExistFile is true, otherwise the
		// default ringtone; a failed setDataSource is only logged and then surfaces as a prepare
		// failure.
		if ("0".equals(Tools.getAlerm_Ring(DogService.this))) {
			Uri ring = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			player = new MediaPlayer();
			try {

				if (Tools.IsExistFile())
					player.setDataSource(Tools.getFileName());
				else
					player.setDataSource(this, ring);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				player.prepare();
			} catch (Exception e) {
				// A file or ringtone that cannot be played falls back to the first bundled sound.
				e.printStackTrace();
				player.release();
				player = MediaPlayer.create(this, soundmap.get("1"));
			}

		} else {
			// Other settings map through soundmap, for example "2" to R.raw.dog_1.
			player = MediaPlayer.create(this, soundmap.get(Tools
					.getAlerm_Ring(this)));
		}

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Looping means playback never ends on its own, so only StopPlay ends it.
		player.setLooping(true);
		player.setOnCompletionListener(this);
		player.start();

		IsInAlerm = true;

		// A zero or negative alarm time schedules no stop, leaving the alarm on until an unlock or
		// a proximity cancel.
		if (Tools.getAlerm_Time(this) > 0) {
			mHandler.postDelayed(DelayCancel, Tools.getAlerm_Time(this));
		}
	}

	/** 播放锁屏声音 */
	@SuppressWarnings("static-access")
	private void PlayLockSound() {
		try {
			// Releases the current player, playing or not, before the cue replaces it.
			if (player != null)
				player.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		audiomgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC,
				audiomgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		player = MediaPlayer.create(this, soundmap.get("lock"));

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Plays once, so onCompletion then restores the volume and releases this player.
		player.setLooping(false);
		player.setOnCompletionListener(this);
		player.start();
	}

	/** 播放开锁声音 */
	@SuppressWarnings("static-access")
	private void PlayUnLockSound() {
		try {
			if (player != null)
				player.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		OldVolume = audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		audiomgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC,
				audiomgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		player = MediaPlayer.create(this, soundmap.get("unlock"));

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setLooping(false);
		player.setOnCompletionListener(this);
		player.start();
	}

	/** 停止闹铃 */
	@SuppressWarnings("deprecation")
	private void StopPlay() {

		// Clearing IsStartAlerm disarms, so a DelayAlerm still pending finds it false and does
		// nothing.
		IsInAlerm = false;
		IsStartAlerm = false;

		mHandler.removeCallbacks(DelayCancel);

		try {
			if (player != null)
				player.stop();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// A looping alarm never completes, so its volume is put back and its player released here.
		if (player != null)
			onCompletion(player);
	}

	/** 播放震动 */
	private void PlayVibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A single 300 ms pulse serves as the arming and disarming cue.
		vibrator.vibrate(300);
	}

	/** 传感器 */
	private SensorManager sensorMgr;

	/** 靠近传感器 */
	private Sensor mProSensor;

	/** 屏幕广播监听器 */
	private ScreenChange receiver;

	/** 注册各类监听器 */
	private void registerSensorAndBroadcast() {

		// Fetched once and kept, so a second registration reuses the same manager and sensor.
		if (sensorMgr == null) {
			sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

		if (mProSensor == null) {
			mProSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		// Delivers proximity changes at the fastest rate; onSensorChanged filters them itself.
		sensorMgr.registerListener(this, mProSensor,
				SensorManager.SENSOR_DELAY_FASTEST);

		IntentFilter filteron = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter filteroff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		IntentFilter filterheadset = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);

		// One receiver instance takes all three actions, so the single unregisterReceiver call in
		// unregisterSensorAndBroadcast removes all of them.
		receiver = new ScreenChange();

		registerReceiver(receiver, filteron);
		registerReceiver(receiver, filteroff);
		registerReceiver(receiver, filterheadset);

	}

	/** 解注册各类监听器 */
	private void unregisterSensorAndBroadcast() {

		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
		}

		unregisterReceiver(receiver);

	}

	/**
	 * Alerm_Type selects the trigger: proximity by default, headset unplug after a plug event has
	 * armed it.
	 */
	private static final int ALERM_TYPE_PROXIMITY = 1;
	private static final int ALERM_TYPE_HEADSET = 16;

	private int Alerm_Type = ALERM_TYPE_PROXIMITY;

	/** 电话状态 */
	private boolean IsPhoneCall = false;

	/** 是否正在响铃 */
	private boolean IsInAlerm = false;

	/** 是否已开始移动侦测 */
	private boolean IsStartAlerm = false;

	/**
	 * Milliseconds from screen on to each keyguard check.
	 */
	private static final int CHECK_LOCK_DELAY = 300;

	/* 靠近次数 */
	private int proximity_change_count = 0;

	/* 上一次靠近/离开触发时间 */
	private long last_change_time;

	/** 屏幕亮屏时间 */
	private long screen_on_time;

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY:
			// While ringing with cancel setting "1", proximity changes count toward a cancel.
			// Example: five changes within the limit take the count through 1, 2, 3, 4, 5; at 5
			// the pending reset is dropped, the alarm stops and the screen is woken.
			if (IsInAlerm
					&& "1".equalsIgnoreCase(Tools
							.getAlerm_Cancel(DogService.this))) {
				if (proximity_change_count == 0) {
					mHandler.postDelayed(ProximityUnlockResume,
							Tools.getAlerm_Cancel_Limit(this));
				}

				proximity_change_count++;
				if (proximity_change_count > 4) {

					mHandler.removeCallbacks(ProximityUnlockResume);
					proximity_change_count = 0;

					StopPlay();
					AquireUnlock();
				}

			} else {
				// Changes less than 1000 ms after the last accepted one are ignored and do not
				// move the timestamp; abs also accepts a clock set backwards.
				if (Math.abs(last_change_time - System.currentTimeMillis()) >= 1000) {
					last_change_time = System.currentTimeMillis();

					// Schedules the alarm only in proximity mode, armed, locked and outside a
					// call; DelayAlerm tests these again when it runs.
					if (Alerm_Type == ALERM_TYPE_PROXIMITY && !IsPhoneCall
							&& IsStartAlerm && IsKeyguardLock())
						mHandler.postDelayed(DelayAlerm,
								Tools.getAlerm_Delay(this));
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 获取唤醒锁 */
	@SuppressWarnings("static-access")
	private void AquireUnlock() {
		if (wakelock == null) {
			PowerManager powermanager = (PowerManager) getSystemService(this.POWER_SERVICE);
			wakelock = powermanager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass()
							.getCanonicalName());
		}

		// The 5000 ms timeout releases the lock on its own, so no release call is needed.
		wakelock.acquire(5000);
	}

	/**
	 * 是否处于锁屏状态
	 * 
	 * @return 是否处于锁屏状态
	 */
	@SuppressWarnings("static-access")
	private boolean IsKeyguardLock() {
		KeyguardManager keyguardmanager = (KeyguardManager) getSystemService(this.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, the state the alarm and disarm paths here test.
		return keyguardmanager.inKeyguardRestrictedInputMode();
	}

	/**
	 * 亮屏事件
	 */
	public void ActionWhenScreenOn() {
		// Marks the start of the three-second window in which DelayScreenOnCheck keeps checking.
		screen_on_time = System.currentTimeMillis();
		mHandler.postDelayed(DelayScreenOnCheck, CHECK_LOCK_DELAY);
	}

	/**
	 * 灭屏事件
	 */
	public void ActionWhenScreenOff() {
		// Drops a pending screen-on check so it cannot disarm after the screen went off, then
		// schedules arming after Tools.getAlerm_Restart_Time.
		mHandler.removeCallbacks(DelayScreenOnCheck);
		mHandler.postDelayed(DelayStartAlerm, Tools.getAlerm_Restart_Time(this));
	}

	/**
	 * 耳机状态改变事件
	 */
	public void ActionWhenHeadset_Plug() {
		// Plugging a headset arms at once, with no lock check or delay, and makes unplugging the
		// trigger instead of proximity.
		Alerm_Type = ALERM_TYPE_HEADSET;
		IsStartAlerm = true;
		if ("1".equals(Tools.getAlerm_Restart_Notice(this))
				|| "3".equals(Tools.getAlerm_Restart_Notice(this))) {
			PlayLockSound();
		}
		if ("2".equals(Tools.getAlerm_Restart_Notice(this))
				|| "3".equals(Tools.getAlerm_Restart_Notice(this))) {
			PlayVibrate();
		}
	}

	/**
	 * 耳机状态改变事件
	 */
	public void ActionWhenHeadset_UnPlug() {

		// Unplugging while locked rings after Tools.getAlerm_Delay if armed in headset mode;
		// unplugging while unlocked disarms with the unlock cue.
		if (IsKeyguardLock()) {
			if (Alerm_Type == ALERM_TYPE_HEADSET && IsStartAlerm
					&& !IsPhoneCall)
				mHandler.postDelayed(DelayAlerm, Tools.getAlerm_Delay(this));
		} else {
			IsStartAlerm = false;
			if ("1".equals(Tools.getAlerm_Restart_Notice(this))
					|| "3".equals(Tools.getAlerm_Restart_Notice(this))) {
				PlayUnLockSound();
			}
			if ("2".equals(Tools.getAlerm_Restart_Notice(this))
					|| "3".equals(Tools.getAlerm_Restart_Notice(this))) {
				PlayVibrate();
			}
		}

		// Either way, later triggers come from the proximity sensor again.
		Alerm_Type = ALERM_TYPE_PROXIMITY;
	}

	private class CallStateListener extends PhoneStateListener {

		/**
		 * Callback invoked when device call state changes.
		 * 
		 * @param state
		 *            call state
		 * @param incomingNumber
		 *            incoming call phone number. If application does not have
		 *            <uses-permission
		 *            android:name="android.permission.READ_PHONE_STATE" />, an
		 *            empty string will be passed as an argument.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Ringing and off-hook both count as a call; only idle clears the flag, and any other
			// state leaves it unchanged.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:// 空闲
				IsPhoneCall = false;
				break;

			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				IsPhoneCall = true;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:// 拨打电话
				IsPhoneCall = true;
				break;

			default:
				break;
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	}
}
