/*
 * Stand-in for the ad SDK's AdManager: no ad server can be reached here, so init keeps nothing.
 */
package net.youmi.android;

public class AdManager {

	public static void init(String appId, String appSecret, int interval,
			boolean testMode, double version) {
	}
}
