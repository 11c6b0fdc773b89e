package com.tornerex.kidharhai.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.receivers.LocationReceiver;
import com.tornerex.kidharhai.utils.CustomException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads this device's location, keeps the fixes in the database and sends them to the server.
 * Complete tracking reads periodically through LocationReceiver.
 */
public class LocationHandler {

	/**
	 * How long getCurrentLocation waits for a fix before it answers null.
	 */
	private static final long LOCATION_TIMEOUT = 30000;

	/**
	 * Stored locations are sent at most this often; fixes in between are only saved.
	 */
	private static final long PUNCH_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	private Context context;

	public interface OnLocationChangeCallback {
		/**
		 * Called on the main thread with the fix, or with null when none came.
		 */
		void onLocationRecieved(Location location);
	}

	public LocationHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Periodic reads every fifteen minutes, delivered to LocationReceiver.
	 */
	public void initCompleteTracking() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PUNCH_INTERVAL,
				PUNCH_INTERVAL, getTrackingIntent());
	}

	public void turnOffTracking() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getTrackingIntent());
	}

	private PendingIntent getTrackingIntent() {
		Intent intent = new Intent(context, LocationReceiver.class);
		intent.setAction(LocationReceiver.ACTION_READ_LOCATION);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Asks the enabled GPS and network providers for a fresh fix and answers once: with the first
	 * fix, or with null when no provider is enabled or LOCATION_TIMEOUT passes.
	 */
	public void getCurrentLocation(final OnLocationChangeCallback callback) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = new ArrayList<String>();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				providers.add(provider);
			}
		}

		if (providers.size() == 0) {
			callback.onLocationRecieved(null);
			return;
		}

		SingleFix singleFix = new SingleFix(locationManager, callback);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0, singleFix, Looper.getMainLooper());
		}
		singleFix.handler.postDelayed(singleFix, LOCATION_TIMEOUT);
	}

	/**
	 * Listens for the first fix; run() is the timeout.
	 */
	private static class SingleFix implements LocationListener, Runnable {
		private final LocationManager locationManager;
		private final OnLocationChangeCallback callback;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean answered = false;

		SingleFix(LocationManager locationManager, OnLocationChangeCallback callback) {
			this.locationManager = locationManager;
			this.callback = callback;
		}

		private void answer(Location location) {
			if (!answered) {
				answered = true;
				locationManager.removeUpdates(this);
				handler.removeCallbacks(this);
				callback.onLocationRecieved(location);
			}
		}

		@Override
		public void run() {
			answer(null);
		}

		@Override
		public void onLocationChanged(Location location) {
			answer(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * The newest last-known fix of any enabled provider, or null.
	 */
	public void getPassiveLocation(OnLocationChangeCallback callback) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		callback.onLocationRecieved(newest);
	}

	/**
	 * Stores the fix as an unsynced UserLocation, with its address when the lookup answers, and
	 * as the last location. The lookup blocks on the network, so it runs on AsyncTask's serial
	 * executor, which also keeps it ahead of a checkAndUpdateLocationsOnServer called after it.
	 */
	public void saveLocation(final Location location) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				UserLocation userLocation = UserLocation.buildLocation(context, location);
				DatabaseManager.getInstance(context).addLocation(userLocation);
				SharedPrefs.addLastLocationAddress(context, userLocation);
				return null;
			}
		}.execute();
	}

	/**
	 * Decides what a fix is for. A fix no newer than the last recorded read only updates the map
	 * (-1). Otherwise, when PUNCH_INTERVAL has passed since the last send, the read time and the
	 * send time are recorded, the fix is saved and 1 tells the caller to send the stored
	 * locations now; else 0 tells it to record the read time and save the fix.
	 */
	public static int punchLocation(Context context, Location location) {
		if (location.getTime() <= SharedPrefs.getLocationReadTime(context)) {
			return -1;
		}

		long now = System.currentTimeMillis();
		if (now - SharedPrefs.getLastPunchRequestTime(context) >= PUNCH_INTERVAL) {
			SharedPrefs.setLocationReadTime(context, location.getTime());
			SharedPrefs.setPunchRequestTime(context, now);
			new LocationHandler(context).saveLocation(location);
			return 1;
		}
		return 0;
	}

	/**
	 * Sends the unsynced locations. On success they are marked synced and synced rows beyond the
	 * ten newest locations are deleted; on failure they stay unsynced for the next send.
	 */
	public void checkAndUpdateLocationsOnServer() {
		new AsyncTask<Void, Void, List<UserLocation>>() {
			@Override
			protected List<UserLocation> doInBackground(Void... params) {
				return DatabaseManager.getInstance(context).getUnsyncedLocations();
			}

			@Override
			protected void onPostExecute(List<UserLocation> unsyncedLocations) {
				sendLocations(unsyncedLocations);
			}
		}.execute();
	}

	private void sendLocations(final List<UserLocation> unsyncedLocations) {
		if (unsyncedLocations == null || unsyncedLocations.size() == 0) {
			return;
		}

		KidharHaiAPI.sendLocations(context, unsyncedLocations, new KidharHaiAPI.OnSendLocationsCallback() {

			@Override
			public void onSuccess(boolean result) {
				DatabaseManager dm = DatabaseManager.getInstance(context);
				for (UserLocation location : unsyncedLocations) {
					location.setSynced(true);
					dm.addLocation(location);
				}

				// Both queries answer null when they fail; nothing is trimmed then.
				List<UserLocation> newestLocations = dm.getMaxTenLocations();
				List<UserLocation> syncedLocations = dm.getSyncedLocations();
				if (newestLocations == null || syncedLocations == null) {
					return;
				}
				List<Integer> newestIds = new ArrayList<Integer>();
				for (UserLocation location : newestLocations) {
					newestIds.add(location.getId());
				}
				List<UserLocation> oldLocations = new ArrayList<UserLocation>();
				for (UserLocation location : syncedLocations) {
					if (!newestIds.contains(location.getId())) {
						oldLocations.add(location);
					}
				}
				if (oldLocations.size() > 0) {
					dm.deleteLocations(oldLocations);
				}
			}

			@Override
			public void onFailure(CustomException e) {
				if (e.getMessage().toLowerCase(Locale.getDefault()).contains(context.getResources().getString(R.string.api_login_error))) {
					KidharHaiApplication.ClearDataAndStartFresh();
				}
			}
		});
	}
}
