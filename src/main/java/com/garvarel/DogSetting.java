/*
 * Shows the app's preference screen from R.xml.dogsetting with an ad banner, starts or stops the
 * alarm service and previews alarm sounds. onCreate sets up the analytics agent and banner, wires
 * the change listeners, then either shows a no-sensor dialog whose button kills the process or
 * starts the service when Tools.getStartDog is true; a help dialog appears on first run.
 * onPreferenceChange starts or stops the service for start_dog and plays a preview for alerm_ring.
 * The preview lives in player; onPause and clicks on other preferences stop it, and onCompletion
 * releases it when it ends.
 */
package com.garvarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengFeedbackListener;

import java.io.IOException;
import java.util.HashMap;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class DogSetting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener,
		MediaPlayer.OnCompletionListener, AdListener, UmengFeedbackListener {

	/** 开启防盗环境侦测复选框 */
	private CheckBoxPreference start_dog;

	/** 选择提示音列表 */
	private ListPreference alerm_ring;

	/** 提示音时长 */
	private ListPreference alerm_time;

	/** 提示音延时 */
	private ListPreference alerm_delay;

	/** 自动取消闹铃 */
	private ListPreference alerm_cancel;

	/** 有米广告ID */
	static {
		// Runs once when the class loads, before any onCreate, to configure the ad library.
		AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 31, false,
				1.2);
	}

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hands this activity to the analytics agent for error reporting and updates, and routes
		// feedback results to onFeedbackReturned.
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setFeedbackListener(this);

		// Same keys as DogService uses for the four bundled sounds, so a ring value previews the
		// resource the alarm would play.
		soundmap = new HashMap<String, Integer>();

		soundmap.put("1", R.raw.dog_0);
		soundmap.put("2", R.raw.dog_1);
		soundmap.put("3", R.raw.dog_2);
		soundmap.put("4", R.raw.dog_3);

		Tools.CreatePath();

		addPreferencesFromResource(R.xml.dogsetting);

		// 广告条实例
		AdView adView = new AdView(this, Color.GRAY, Color.WHITE, 100);
		adView.setAdListener(this);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// 设置广告条的悬浮位置为底部
		layoutParams.bottomMargin = 0;
		layoutParams.gravity = Gravity.BOTTOM;

		// Adds the banner over the existing preference list, anchored to the bottom edge.
		this.addContentView(adView, layoutParams);

		// Each key must exist in R.xml.dogsetting with the matching preference type, or the cast
		// or the listener call throws.
		start_dog = (CheckBoxPreference) findPreference("start_dog");
		start_dog.setOnPreferenceChangeListener(this);

		alerm_ring = (ListPreference) findPreference("alerm_ring");
		alerm_ring.setOnPreferenceChangeListener(this);

		alerm_time = (ListPreference) findPreference("alerm_time");
		alerm_time.setOnPreferenceChangeListener(this);

		alerm_delay = (ListPreference) findPreference("alerm_delay");
		alerm_delay.setOnPreferenceChangeListener(this);

		alerm_cancel = (ListPreference) findPreference("alerm_cancel");
		alerm_cancel.setOnPreferenceChangeListener(this);

		// Without a sensor the service is not started, and the dialog's button ends this app's
		// process.
		if (!Tools.CheckSensor(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.exist_sensor_titile)
					.setMessage(R.string.exist_sensor_summary)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							});
			builder.show();
		} else {
			// Starting a service that is already running does not create a second instance.
			if (Tools.getStartDog(this)) {
				Intent serviceintent = new Intent(
						"com.garvarel.DogService");
				serviceintent.setPackage(getPackageName());
				startService(serviceintent);
			}
		}

		// The flag is cleared right after showing, so this help layout appears once here; the help
		// entry below shows the same layout on demand.
		if (Tools.isFirstRun(this)) {

			LayoutInflater factory = LayoutInflater.from(this);
			final View dialog = factory.inflate(R.layout.main, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(dialog)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});

			AlertDialog alert = builder.create();
			alert.show();

			Tools.setFirstRun(this, false);
		}
	}

	/** 恢复 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** 暂停 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StopPlay();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// About and help show dialogs, feedback opens the feedback screen, and a click on any
		// other preference first stops a running preview.
		if ("about".equals(preference.getKey())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.about_message)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else if ("help".equals(preference.getKey())) {

			LayoutInflater factory = LayoutInflater.from(this);
			final View dialog = factory.inflate(R.layout.main, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(dialog)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if ("feedback".equals(preference.getKey())) {
			MobclickAgent.openFeedbackActivity(this);
		}

		else {
			StopPlay();
		}

		// Super keeps the default handling, such as opening list dialogs.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/** 选择变化触发 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// newValue is the checkbox's new Boolean. Enabling starts the service only when a sensor
		// exists; disabling stops it without that check.
		if ("start_dog".equals(preference.getKey())) {
			Intent serviceintent = new Intent(
					"com.garvarel.DogService");
			serviceintent.setPackage(getPackageName());
			if ((Boolean) newValue) {
				if (Tools.CheckSensor(this))
					startService(serviceintent);
			} else {
				stopService(serviceintent);
			}
		} else if ("alerm_ring".equals(preference.getKey())) {
			// Value "0" previews the custom file or default ringtone; other values must be
			// soundmap keys, since a missing one yields null, which cannot unbox to PlaySound's
			// int.
			if ("0".equals(newValue))
				PlayRingtone();
			else
				PlaySound(soundmap.get(newValue));
		}

		// Returning true lets every change be saved, including enabling start_dog without a
		// sensor.
		return true;
	}

	private HashMap<String, Integer> soundmap;

	private MediaPlayer player;

	/** 播放声音 */
	private void PlaySound(int resid) {

		AudioManager audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Zero music volume only adds a warning; the preview still plays.
		if (audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0)
			Toast.makeText(this, R.string.novolume, Toast.LENGTH_LONG).show();

		// Plays once without looping; onCompletion releases it at the end.
		player = MediaPlayer.create(this, resid);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		player.start();
	}

	/** 播放自定义铃声 */
	private void PlayRingtone() {
		Uri ring = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		try {
			player = new MediaPlayer();

			// With no custom file, a toast is shown and the default ringtone plays instead; errors
			// from setDataSource or prepare skip the start and are logged.
			if (Tools.IsExistFile())
				player.setDataSource(Tools.getFileName());
			else {
				Toast.makeText(this, R.string.no_ringfile, Toast.LENGTH_LONG)
						.show();
				player.setDataSource(this, ring);
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(this);
			player.setLooping(false);
			player.prepare();
			// Started only once prepared, so a file that cannot be played stays silent.
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 停止闹铃 */
	private void StopPlay() {

		try {
			// Stops only a preview still playing; exceptions are logged so the release below still
			// runs.
			if (player != null && player.isPlaying())
				player.stop();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// A stopped preview never completes, so it is released here.
		if (player != null)
			player.release();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Releases the preview player once it finishes.
		mediaPlayer.release();
	}

	/**
	 * Ad load results need no handling here.
	 */
	@Override
	public void onConnectFailed(AdView adView) {
	}

	@Override
	public void onReceiveAd(AdView adView) {
	}

	/** 反馈结果提示 */
	@Override
	public void onFeedbackReturned(int result) {
		// Results 0, 1 and 2 each show a long toast with its own fixed message; any other result
		// shows nothing.
		switch (result) {
		case 0:
			Toast.makeText(
					this,
					"\u611f\u8c22\u60a8\u5bf9\u6211\u4eec\u7684\u53cd\u9988\uff0c\u6211\u4eec\u671f\u5f85\u5728\u4e0b\u4e2a\u7248\u672c\u63d0\u4f9b\u66f4\u597d\u7684\u529f\u80fd!",
					Toast.LENGTH_LONG).show();
			break;

		case 1:
			Toast.makeText(this, "\u53cd\u9988\u4fe1\u606f\u53d1\u9001\u5931\u8d25!",
					Toast.LENGTH_LONG).show();
			break;

		case 2:
			Toast.makeText(
					this,
					"\u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5\uff0c\u53cd\u9988\u5931\u8d25!",
					Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}
	}
}
