/* Stand-in for Crashlytics: start() reports nothing anywhere. */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
