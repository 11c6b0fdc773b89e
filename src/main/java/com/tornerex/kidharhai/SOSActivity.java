/*
 * Runs a ten-second SOS countdown on a screen with no title bar, showing the seconds left and
 * vibrating every other second. When the countdown ends, SMSHandler sends the device location as
 * an SOS message and the screen closes. Cancel or back stops the timer and closes the screen
 * without sending anything.
 */
package com.tornerex.kidharhai;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tornerex.kidharhai.core.SMSHandler;

public class SOSActivity extends Activity {

	Context context;

	TextView txtTimer;

	CountDownTimer timer;
	Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_sos);

		txtTimer = (TextView) findViewById(R.id.txt_timer);
		btnCancel = (Button) findViewById(R.id.btn_sos_cancel);

		// Counts down 10000 ms with a tick about every 1000 ms.
		timer = new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {
				// Vibrates only when the whole seconds left are odd, such as 9, 7 and 5, which
				// gives a pulse every other second.
				if( ((millisUntilFinished/1000)%2) != 0){
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrate for 500 milliseconds
					v.vibrate(500);
				}
				txtTimer.setText("" + millisUntilFinished / 1000);
			}

			public void onFinish() {
				SMSHandler sms = new SMSHandler(context, SMSHandler.TYPE_SOS);
				sms.sendDeviceLocation();	
				finish();
			}
		};

		timer.start();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.cancel();
				finish();
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Stops the countdown before closing so that no SMS is sent.
		timer.cancel();
		finish();
	}

	/**
	 * A screen recreated mid-countdown (e.g. rotated) starts its own timer, so the old one stops
	 * here and only one SMS goes out.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

}
