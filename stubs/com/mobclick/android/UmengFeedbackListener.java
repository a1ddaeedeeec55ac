/*
 * Stand-in for the analytics SDK's feedback listener: told the result of a feedback.
 */
package com.mobclick.android;

public interface UmengFeedbackListener {

	void onFeedbackReturned(int result);
}
