/*
 * Decides which screen the app opens at launch. When Play Services are available, it shows the
 * splash layout and runs CheckLoginStatus off the main thread. That task waits about a second,
 * reads the stored login status from SharedPrefs, and passes the matching activity to openApp,
 * which starts it and closes the splash. For status 4 it also registers for GCM and starts
 * GetUpdatedData, which fetches children and parents from the server and saves them through the
 * Child and Parent models. Without Play Services it shows an install screen whose button opens the
 * store page.
 */
package com.tornerex.kidharhai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.tornerex.kidharhai.core.GCMHandler;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Milliseconds the background task sleeps before navigating, so the splash stays up for about
	 * one second.
	 */
	private static int SPLASH_TIME_OUT = 1000;
	Context context;
	Activity activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removes the window background so only the inflated layout is drawn.
		getWindow().setBackgroundDrawable(null);
		Crashlytics.start(this);
		// Kept for the click listener below, where this refers to the listener rather than the
		// activity.
		activityContext = this;
		// Show Splash Screen And Remove From Stack
        if (KidharHaiApplication.playServicesAvailable) {
			setContentView(R.layout.activity_splash);

            // Both background tasks read this for SharedPrefs, intents and database saves. It is
            // set only in this branch, which is the only branch that starts them.
            context = this;

            new CheckLoginStatus().execute();
        } else {
			/* Give user install or update Play Services option */
            setContentView(R.layout.activity_install_play_services);

            Button btnInstallPlayServices = (Button)findViewById(R.id.btn_install_play_services);
            btnInstallPlayServices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If no app handles the market link, startActivity throws and the catch
                        // shows a dialog instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                        startActivity(intent);
                    } catch (Exception  e) {
                        KidharHaiDialogs.showMessageDialog(activityContext, getApplicationContext().getResources().getString(R.string.dialog_play_services_download_issue_title), getApplicationContext().getResources().getString(R.string.dialog_play_services_download_issue_message));
                    }
                }
            });
        }
	}

	private class CheckLoginStatus extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Check Login Status;
			int status = SharedPrefs.getLoginStatus(context);

			try {
				Thread.sleep(SPLASH_TIME_OUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Each status opens one screen. A value outside 0 to 4 matches no case, so nothing is
			// opened and the splash stays on screen.
			switch (status) {
			case 0 :
				// A non-empty stored device id is kept; otherwise a new one is generated and saved
				// before the same screen opens.
				if(!SharedPrefs.getDeviceId(context).equals("")){
					// Initial Menu
					openApp(new Intent(context, AcceptUserNumberActivity.class));
				}else{
					String deviceId = KidharHaiUtils.generateDeviceId(context);
					SharedPrefs.setDeviceId(context, deviceId);

					// Initial Menu with no device_id
					openApp(new Intent(context, AcceptUserNumberActivity.class));
				}
				break;
			case 1 :
				// Verify Passkey
				openApp(new Intent(
						context,
						AcceptPasskeyActivity.class));
				break;
			case 2 :
				// Add Password
				openApp(new Intent(context,
						AcceptUserPasswordActivity.class));
				break;
			case 3 :
				// Choose a Fetch Location option
				openApp(new Intent(context, KidharHaiActivity.class));
				break;
			case 4 :
                // Set on KidharHaiActivity before that activity is started, and only for status 4.
                KidharHaiActivity.punchCurrentLocation = true;
				// Fetch all data from server
				openApp(new Intent(context, KidharHaiActivity.class));
				new GCMHandler(getApplicationContext()).registerForGCM();
				// openApp above has already finished the splash, while this task keeps running and
				// saves into the database afterwards.
				new GetUpdatedData().execute();
				break;
			}

			return status;
		}
	};

	/**
	 * Makes the server request from a background thread. The result arrives through the callback,
	 * which either saves both lists or clears the app data on a login error.
	 */
	private class GetUpdatedData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			KidharHaiAPI.getChildsAndParents(context, new KidharHaiAPI.OnGetChildsAndParentsCallback(){

				@Override
				public void onSuccess(JSONObject response) {
					try {
						// Add All Childs to DB
						JSONArray childList = response.getJSONArray("children");
						new Child().saveChildList(context, childList);

						// Add All Parents to DB
						JSONArray parentList = response.getJSONArray("parents");
						new Parent().saveParentList(context, parentList);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(CustomException exception) {
					// The message is lowercased in the default locale before the check, so only a
					// lowercase api_login_error string can match. On a match the splash closes and
					// the app data is cleared.
					if(exception.getMessage().toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.api_login_error))){
						finish();
						KidharHaiApplication.ClearDataAndStartFresh();
					}
				}
			});

			return null;
		}
	};

	/**
	 * Starts the target with the enter and exit animations and finishes the splash so Back does
	 * not return to it. overridePendingTransition must follow startActivity to apply to this
	 * transition.
	 */
	private void openApp(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	};

}
