/*
 * Stand-in for the ad SDK's AdView: a plain bar with a short word on it, in the colours it is
 * given. With no ad server it gets no ad, and tells its listener that it could not connect.
 */
package net.youmi.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, int backgroundColor, int textColor,
			int transparency) {
		super(context);
		setBackgroundColor(backgroundColor);
		setTextColor(textColor);
		setGravity(Gravity.CENTER);
		setPadding(0, 16, 0, 16);
		setText("Ad");
	}

	public void setAdListener(AdListener listener) {
		listener.onConnectFailed(this);
	}
}
