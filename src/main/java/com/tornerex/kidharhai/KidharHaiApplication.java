/*
 * Sets up process-wide state at startup: it stores the application context and checks for Google
 * Play services. Only when the services are available does it initialise the database and API
 * helpers, and it starts full location tracking while the tracking status is 0.
 * ClearDataAndStartFresh logs the user out from anywhere by wiping the token, tables and login
 * state, then sends the user to number entry.
 */
package com.tornerex.kidharhai;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.utils.TempUserCreds;

public class KidharHaiApplication extends Application {
	/**
	 * Static so static helpers such as ClearDataAndStartFresh can work without an instance.
	 */
	public static Context applicationContext;
	public static LocationHandler locationHandler;
	public static boolean playServicesAvailable = false;
	static final String TAG = "KidharHaiApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		applicationContext = getApplicationContext();
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
		// Without Play services, neither tracking nor the database or API helpers are initialised
		// here.
		if (resultCode == ConnectionResult.SUCCESS) {
			playServicesAvailable = true;
			
			// Start complete location tracking when tracking status is 0
			if (SharedPrefs.getTrackingStatus(applicationContext) == 0) {
				locationHandler = new LocationHandler(applicationContext);
				locationHandler.initCompleteTracking();
			}
			
			DatabaseManager.init(applicationContext);
			
			KidharHaiAPI.init(applicationContext);
		} else {
			playServicesAvailable = false;
		}
	}
	
	/**
	 * Clears the stored auth token and passes the change to the API, then keeps the current number
	 * as the previous one. The tables are cleared, login status returns to 0 and the timers are
	 * zeroed. A local event_logout broadcast is sent before the number-entry screen opens.
	 */
	public static void ClearDataAndStartFresh() {
		SharedPrefs.setAuthToken(applicationContext, "");
		KidharHaiAPI.setAuthToken(applicationContext);
		
		TempUserCreds userCredentials = SharedPrefs.getKidharHaiCredentials(applicationContext);
		SharedPrefs.setPrevUserNumber(applicationContext, userCredentials.getUserNumber());
		
		DatabaseManager.getInstance(applicationContext).clearTables(false);
		SharedPrefs.setLoginStatus(applicationContext, 0);
		SharedPrefs.setLocationReadTime(applicationContext, 0L);
		SharedPrefs.setPunchRequestTime(applicationContext, 0L);
		SharedPrefs.setSendNumberOnSOS(applicationContext, false);
		Intent sIntent = new Intent("event_logout");
		LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(sIntent);
		openAcceptNumberActivity();
	}
	
	private static void openAcceptNumberActivity() {
		Intent i = new Intent(applicationContext, AcceptUserNumberActivity.class);
		// NEW_TASK is required when starting an activity from the application context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		applicationContext.startActivity(i);
		Toast.makeText(applicationContext, applicationContext.getResources().getString(R.string.session_expired), Toast.LENGTH_SHORT).show();
	}
}
