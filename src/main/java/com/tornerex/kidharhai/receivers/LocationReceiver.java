/*
 * Reads one location fix per broadcast. startBroadcast sends a broadcast to this receiver, and
 * onReceive asks LocationHandler for a fix asynchronously. Each callback appends a trace line to
 * the stored location-read status. LocationHandler.punchLocation then decides what happens: 1
 * syncs stored locations to the server, 0 records the read time and saves the fix, and any other
 * result does nothing more.
 */
package com.tornerex.kidharhai.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.SharedPrefs;

/**
 * Reads the current location when asked: once from the home screen until a read succeeds, and
 * periodically while tracking is complete. Nothing is read while tracking is off.
 */
public class LocationReceiver extends BroadcastReceiver {

	public static final String ACTION_READ_LOCATION = "com.tornerex.kidharhai.action.READ_LOCATION";

	/**
	 * The explicit component means only this receiver gets the broadcast.
	 */
	public void startBroadcast(Activity activity) {
		Intent intent = new Intent(activity, LocationReceiver.class);
		intent.setAction(ACTION_READ_LOCATION);
		activity.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		if (SharedPrefs.getTrackingStatus(appContext) == 2) {
			return;
		}

		final LocationHandler locationHandler = new LocationHandler(appContext);
		locationHandler.getCurrentLocation(new LocationHandler.OnLocationChangeCallback() {

			@Override
			public void onLocationRecieved(Location location) {
				// The status is a growing log, with one "BRNull-" or "BRLoc-" line appended per
				// callback.
				String stat = SharedPrefs.getLocationReadStatus(appContext);
				if (location == null) {
					SharedPrefs.setLocationReadStatus(appContext, stat + "\n" + "BRNull-");
					return;
				}
				SharedPrefs.setLocationReadStatus(appContext, stat + "\n" + "BRLoc-");

				// Only results 0 and 1 act. Any other result still reaches the success flag below.
				switch (LocationHandler.punchLocation(appContext, location)) {
				case 1:
					locationHandler.checkAndUpdateLocationsOnServer();
					break;
				case 0:
					SharedPrefs.setLocationReadTime(appContext, location.getTime());
					locationHandler.saveLocation(location);
					break;
				default:
					break;
				}
				// This is reached only for a non-null fix, so a null fix never marks the read as
				// successful.
				SharedPrefs.setLocationReadSuccess(true);
			}
		});
	}
}
