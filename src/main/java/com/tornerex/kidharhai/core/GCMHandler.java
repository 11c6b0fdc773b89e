package com.tornerex.kidharhai.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.utils.CustomException;

import java.io.IOException;

/**
 * Push registration. The registration id is kept with the app version it was made for and is
 * made again when the version changes. Status 0 means the server has the id, 1 that it still has
 * to be sent.
 */
public class GCMHandler {

	private Context context;

	public GCMHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerForGCM() {
		new RegisterTask().execute();
	}

	private int getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers when needed off the main thread, then sends an id the server does not have yet.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String registrationId = SharedPrefs.getGCMRegistrationId(context);
			int appVersion = getAppVersion();

			if (registrationId.equals("") || SharedPrefs.getAppVersion(context) != appVersion) {
				try {
					registrationId = GoogleCloudMessaging.getInstance(context).register(context.getResources().getString(R.string.gcm_sender_id));
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				SharedPrefs.setGCMRegistrationIdStatus(context, 1);
				SharedPrefs.setGCMRegistrationId(context, registrationId);
				SharedPrefs.setAppVersion(context, appVersion);
			} else if (SharedPrefs.getGCMRegistrationIdStatus(context) == 0) {
				return null;
			}
			return registrationId;
		}

		@Override
		protected void onPostExecute(String registrationId) {
			if (registrationId == null) {
				return;
			}
			KidharHaiAPI.registerGCMId(context, registrationId, new KidharHaiAPI.OnRegisterGCMIdCallback() {

				@Override
				public void onSuccess(boolean result) {
					SharedPrefs.setGCMRegistrationIdStatus(context, 0);
				}

				@Override
				public void onFailure(CustomException e) {
					SharedPrefs.setGCMRegistrationIdStatus(context, 1);
				}
			});
		}
	}
}
