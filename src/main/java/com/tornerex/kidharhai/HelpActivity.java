/*
 * Shows the bundled help page in a WebView with an Up button, plus a button that replays the
 * showcase help overlays by resetting their shown-once state and restarting the home screen.
 */
package com.tornerex.kidharhai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.tornerex.kidharhai.utils.KidharHaiConstants;

public class HelpActivity extends BaseActivity {
	
	Context context;
	Button btnShowHelpOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		context = this;

		// Set the action bar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setTitle(context.getResources().getString(R.string.title_help));	
		
		btnShowHelpOverlay = (Button) findViewById(R.id.btn_show_help_overlay);
		btnShowHelpOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restartHelpOverlay();
			}
		});
		
		// Display help page
		WebView webView = (WebView) findViewById(R.id.wb_help);
		// Loads KidharHaiHelp.html from the app's assets folder.
		webView.loadUrl("file:///android_asset/KidharHaiHelp.html");
		webView.setBackgroundColor(getResources().getColor(R.color.activity_background));		
	}
	
	/**
	 * Resets every id in SHOWCASE_VIEW_IDS so each overlay counts as unseen, then closes all
	 * BaseActivity screens, this one included, and opens a fresh KidharHaiActivity where the
	 * overlays can show again.
	 */
	private void restartHelpOverlay() {
		
		for (int i = 0; i < KidharHaiConstants.SHOWCASE_VIEW_IDS.length; ++i) {
			ShowcaseView.resetSingleShot(context, KidharHaiConstants.SHOWCASE_VIEW_IDS[i]);
		}

		// Every BaseActivity listens for this and finishes on receipt.
		Intent intent = new Intent("event_logout");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		
		Intent homeActivity = new Intent(getApplicationContext(), KidharHaiActivity.class);
		// Required because the start goes through the application context, which is not an
		// activity, while the current screens are closing.
		homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(homeActivity);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up just finishes this screen, returning to whichever screen opened it.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

}
