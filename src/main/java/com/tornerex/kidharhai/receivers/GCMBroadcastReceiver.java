/*
 * Handles Google Cloud Messaging pushes by reading the "type" extra and taking exactly one branch.
 * A locate asks LocationHandler for a fix and, once it arrives, stores it and syncs stored
 * locations to the server. A buzz starts the siren and brings up StopBuzzActivity. A child
 * location builds a notification for that child. Any other type, or a message that is not an
 * ordinary one, is ignored.
 */
package com.tornerex.kidharhai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornerex.kidharhai.KidharHaiActivity;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.StopBuzzActivity;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

/**
 * Push messages. Their "type" is a locate request (read and send this phone's location), a buzz
 * (siren and StopBuzzActivity) or a child's new location (a notification that opens the child's
 * tracks); a child location carries the KidharHaiActivity.KEY_ values as text.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	public static final String KEY_TYPE = "type";
	public static final String TYPE_LOCATE = "locate";
	public static final String TYPE_BUZZ = "buzz";
	public static final String TYPE_CHILD_LOCATION = "child_location";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		// Other GCM message types, such as deletion or send-error notices, carry no type extra and
		// stop here.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(appContext).getMessageType(intent))) {
			return;
		}

		Bundle extras = intent.getExtras();
		String type = extras.getString(KEY_TYPE);
		if (TYPE_LOCATE.equals(type)) {
			// A tracking status of 2 also makes LocationReceiver skip its read, and here it skips
			// the locate request.
			if (SharedPrefs.getTrackingStatus(appContext) != 2) {
				final LocationHandler locationHandler = new LocationHandler(appContext);
				locationHandler.getCurrentLocation(new LocationHandler.OnLocationChangeCallback() {
					@Override
					public void onLocationRecieved(Location location) {
						if (location != null) {
							// The fix arrives asynchronously. A null fix leaves the read time and
							// the stored locations untouched.
							SharedPrefs.setLocationReadTime(appContext, location.getTime());
							locationHandler.saveLocation(location);
							locationHandler.checkAndUpdateLocationsOnServer();
						}
					}
				});
			}
		} else if (TYPE_BUZZ.equals(type)) {
			KidharHaiUtils.playSiren(appContext);
			Intent stopBuzz = new Intent(appContext, StopBuzzActivity.class);
			stopBuzz.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(stopBuzz);
		} else if (TYPE_CHILD_LOCATION.equals(type)) {
			// The id travels as text. A missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			int childId = Integer.parseInt(extras.getString(KidharHaiActivity.KEY_CHILD_ID));
			String address = extras.getString(KidharHaiActivity.KEY_ADDRESS);
			String latitude = extras.getString(KidharHaiActivity.KEY_LATITUDE);
			String longitude = extras.getString(KidharHaiActivity.KEY_LONGITUDE);

			Intent tracks = new Intent(appContext, KidharHaiActivity.class);
			// CLEAR_TOP clears any activities above an existing KidharHaiActivity in the task, so
			// the tracks screen comes to the front.
			tracks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tracks.putExtra(KidharHaiActivity.KEY_CHILD_ID, childId);

			Child child = DatabaseManager.getInstance(appContext).getChild(childId);
			// An empty or missing address falls back to the raw coordinates. For example, latitude
			// "28.6" and longitude "77.2" give "28.6, 77.2".
			String where = (address != null && !address.equals("")) ? address : latitude + ", " + longitude;
			// When the child is not in the local database, the text starts with ": ".
			String text = (child != null ? child.getChildName() : "") + ": " + where;
			// The child id is the notification id, so a newer location for the same child replaces
			// that child's earlier notification.
			KidharHaiUtils.showNotification(appContext, childId, appContext.getResources().getString(R.string.notification_child_location_title),
					text, tracks);
		}
	}
}
