/*
 * Shows the terms of service layout under an action bar titled from resources. The home button is
 * enabled as an up arrow that simply finishes the activity.
 */
package com.tornerex.kidharhai;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class TermsOfServicesActivity extends BaseActivity {
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_services);

		this.context = this;

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		ab.setTitle(this.context.getResources().getString(R.string.title_terms_of_services));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// The up arrow closes this screen and returns to whatever is below it in the stack,
		// instead of starting a parent activity.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

}
