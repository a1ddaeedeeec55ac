/*
 * Stand-in for the analytics and feedback SDK's MobclickAgent. There is no analytics or feedback
 * server here: the analytics calls do nothing, and opening the feedback tells the listener that no
 * connection could be made.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	/** The result for a feedback that could not reach its server. */
	private static final int NO_CONNECTION = 2;

	private static UmengFeedbackListener feedbackListener;

	public static void onError(Context context) {
	}

	public static void update(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setFeedbackListener(UmengFeedbackListener listener) {
		feedbackListener = listener;
	}

	public static void openFeedbackActivity(Context context) {
		if (feedbackListener != null) {
			feedbackListener.onFeedbackReturned(NO_CONNECTION);
		}
	}
}
