/*
 * Stand-in for the ad SDK's AdListener: what an AdView reports to its host.
 */
package net.youmi.android;

public interface AdListener {

	void onConnectFailed(AdView adView);

	void onReceiveAd(AdView adView);
}
