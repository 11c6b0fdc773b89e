/*
 * Shows a full-screen control whose only button calls KidharHaiUtils.stopSiren and then closes the
 * activity. Back stops the siren the same way before closing.
 */
package com.tornerex.kidharhai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tornerex.kidharhai.utils.KidharHaiUtils;

public class StopBuzzActivity extends Activity {
	Button btnStopBuzz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stop_siren);

		btnStopBuzz = (Button) findViewById(R.id.btn_stop_buzz);

		btnStopBuzz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The siren is stopped before finishing, so the sound ends together with the
				// screen.
				KidharHaiUtils.stopSiren();

				finish();
			}
		});
	}

	/**
	 * Back closes the only way to stop the siren, so it stops the siren too.
	 */
	@Override
	public void onBackPressed() {
		KidharHaiUtils.stopSiren();
		super.onBackPressed();
	}

}
