/*
 * Base for the app's screens: each instance listens for the local "event_logout" broadcast while
 * it exists and finishes itself when it arrives, so one broadcast closes every open screen built
 * on it.
 */
package com.tornerex.kidharhai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity {

	Activity activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event_logout"));
	}
	
	@Override
	protected void onDestroy() {
		// Pairs the registration in onCreate so a destroyed screen no longer receives the
		// broadcast.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Kill the activity
			activityContext.finish();
		}
	};

}
