/* Stand-in for Google Play services' GooglePlayServicesUtil: answers what a test sets in availability. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** What isGooglePlayServicesAvailable answers; a test may set another code. */
	public static int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}
}
