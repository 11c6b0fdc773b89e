/*
 * Settings screen for a signed-in user. Three buttons choose a tracking mode coded 0, 1 or 2,
 * which is applied to the shared LocationHandler and stored in SharedPrefs; the highlight is then
 * redrawn from the stored value. Two toggles write their states straight to SharedPrefs. Dialogs
 * edit the buzz code, which is saved only to the local database, and the name, which is sent to
 * the server first. The User object loaded in onCreate is changed in place and saved again after
 * each edit. Logout calls the server, then clears the local token, tables and times whatever the
 * call returns.
 */
package com.tornerex.kidharhai;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

	/**
	 * One progress dialog is shared by logout and the name update. Each callback dismisses
	 * whichever dialog was shown last.
	 */
	private ProgressDialog dialog;
	
	private Button btnTrackingComplete; 
	private Button btnTrackingLimited; 
	private Button btnTrackingOff;
	
	/**
	 * Holds the button that is currently highlighted, so setTrackingStatusView can reset its
	 * colour before highlighting the new one; it is null on the first call.
	 */
	private Button btnPrevTrackStatus;
	
	private ToggleButton tbSendLocationOnMissCall;
	private ToggleButton tbSendNumberOnSOS;
	
	private Button btnLogout;
	private Button btnChangeName;
	private Button btnChangeBuzzCode;
	
	private Context context;
	private User user;
	private TextView txtTrackingText;
	private LinearLayout lltest;
	private Button btnGetLoc,btnClearLoc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		context = this;
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setTitle(context.getResources().getString(R.string.title_settings));

		btnTrackingComplete = (Button)findViewById(R.id.btn_tracking_complete);
		btnTrackingComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons map to codes 0 (complete), 1 (limited) and 2 (off), the same codes
				// setTrackingStatusView switches on.
				updateTrackingStatus(0);
			}
		});
		
		btnTrackingLimited = (Button)findViewById(R.id.btn_tracking_limited);
		btnTrackingLimited.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTrackingStatus(1);
			}
		});
		
		btnTrackingOff = (Button)findViewById(R.id.btn_tracking_off);
		btnTrackingOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTrackingStatus(2);
			}
		});
		
		txtTrackingText = (TextView)findViewById(R.id.txt_tracking_text);
		
		tbSendLocationOnMissCall = (ToggleButton)findViewById(R.id.tb_send_location_on_miss_call);
		// Each toggle's state is set before its listener is attached, so loading the saved value
		// does not fire a write back to prefs.
		tbSendLocationOnMissCall.setChecked(SharedPrefs.sendLocationOnMissCall(context));
		tbSendLocationOnMissCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPrefs.setSendLocationOnMissCall(context, isChecked);
			}
		});
		
		tbSendNumberOnSOS = (ToggleButton)findViewById(R.id.tb_send_number_on_sos);
		tbSendNumberOnSOS.setChecked(SharedPrefs.sendNumberOnSOS(context));
		tbSendNumberOnSOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPrefs.setSendNumberOnSOS(context, isChecked);
			}
		});
		
		btnLogout = (Button)findViewById(R.id.btn_logout);
		
		btnChangeBuzzCode = (Button)findViewById(R.id.btn_change_buzz_code);
		btnChangeName = (Button)findViewById(R.id.btn_change_name);
		
		// This single User instance is what both edit dialogs change and pass to addUser.
		user = DatabaseManager.getInstance(context).getUserDetails();
		btnChangeBuzzCode.setText("Buzz code: "+user.getBuzzCode());
		btnChangeName.setText("Name: "+user.getUserName());
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new progress dialog replaces the shared field. It cannot be cancelled, so
				// the screen stays blocked until a callback dismisses it.
				dialog = new ProgressDialog(context);
				dialog.setMessage("Logging out...");
				dialog.setCancelable(false);
				dialog.show();
				
				// Both outcomes end in logoutUser, so a failed server call still signs the user
				// out on this device.
				KidharHaiAPI.LogoutUser(context, new KidharHaiAPI.OnLogoutCallback() {
					
					@Override
					public void onSuccess(String message) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						logoutUser();
					}
					
					@Override
					public void onFailure(CustomException ex) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						logoutUser();
					}
				});
			}
		});
		
		btnChangeBuzzCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeBuzzCodeDialog(context);
			}
		});
		
		btnChangeName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeNameDialog(context);
			}
		});

		// The panel is hidden. Its buttons show the location-read status stored in SharedPrefs, or
		// clear it by writing an empty string.
		lltest = (LinearLayout)findViewById(R.id.ll_test);
		btnGetLoc = (Button)findViewById(R.id.btn_get_Loc);
		btnClearLoc = (Button)findViewById(R.id.btn_clean_loc);
		lltest.setVisibility(View.GONE);
		btnGetLoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KidharHaiDialogs.showMessageDialog(activityContext, "Loc status", SharedPrefs.getLocationReadStatus(context));
			}
		});
		btnClearLoc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPrefs.setLocationReadStatus(activityContext, "");
				Toast.makeText(activityContext, "Data cleaned", Toast.LENGTH_SHORT).show();
			}
		});

		// Runs after every button is bound, because it highlights one of them from the stored
		// status.
		setTrackingStatusView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * The application-wide LocationHandler is created here if it is missing, using the application
	 * context rather than this activity. The mode is applied to it before the status is stored and
	 * the view is redrawn.
	 */
	private void updateTrackingStatus(int trackingStatus) {
		if (KidharHaiApplication.locationHandler == null) {
			KidharHaiApplication.locationHandler = new LocationHandler(getApplicationContext());
		}
		
		// 0 = complete, 1 = limited, 2 = off
		switch (trackingStatus) {
		case 0:
			KidharHaiApplication.locationHandler.initCompleteTracking();
			break;
		case 1:
			KidharHaiApplication.locationHandler.turnOffTracking();
			break;
		case 2:
			KidharHaiApplication.locationHandler.turnOffTracking();
			break;
		}
		// The view below reads the status back from prefs, so this write has to come first.
		SharedPrefs.setTrackingStatus(activityContext, trackingStatus);
		
		setTrackingStatusView();
	}
	
	/**
	 * The status is read from prefs rather than taken as an argument. A stored value outside 0–2
	 * leaves every button unhighlighted and the text unchanged.
	 */
	private void setTrackingStatusView() {
		if (btnPrevTrackStatus != null) {
			btnPrevTrackStatus.setBackgroundColor(getResources().getColor(R.color.button_background));
		}
		int trackingStatus = SharedPrefs.getTrackingStatus(activityContext);
		switch (trackingStatus) {
		case 0:
			btnTrackingComplete.setBackgroundColor(getResources().getColor(R.color.button_highlight_background));
			btnPrevTrackStatus = btnTrackingComplete;
			txtTrackingText.setText(getResources().getString(R.string.lbl_tracking_complete_text));
			break;
		case 1:
			btnTrackingLimited.setBackgroundColor(getResources().getColor(R.color.button_highlight_background));
			btnPrevTrackStatus = btnTrackingLimited;
			txtTrackingText.setText(getResources().getString(R.string.lbl_tracking_limited_text));
			break;
		case 2:
			btnTrackingOff.setBackgroundColor(getResources().getColor(R.color.button_highlight_background));
			btnPrevTrackStatus = btnTrackingOff;
			txtTrackingText.setText(getResources().getString(R.string.lbl_tracking_off_text));
			break;
		}
	}
	
	// Log out user from the application. Erase all the user's data
	private void logoutUser() {
		// clear auth token from shared prefs and clear database
		SharedPrefs.setAuthToken(context, "");
		KidharHaiAPI.setAuthToken(context);

		// The tables are cleared right after the auth token, before the login status and the
		// stored times are reset.
		DatabaseManager.getInstance(context).clearTables(true);
		// set logged in status as false
		SharedPrefs.setLoginStatus(context, 0);

		// reset location read time and punch request time
		SharedPrefs.setLocationReadTime(context, 0L);
		// The location read time and the punch request time both go back to 0.
		SharedPrefs.setPunchRequestTime(context, 0L);

		// close this activity
		finish();
		// notify other activities of the logout
		Intent intent = new Intent("event_logout");
		// LocalBroadcastManager delivers the "event_logout" intent only to receivers in this app's
		// process that registered for that action.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		// open AcceptUserNumberActivity
		openAcceptNumberActivity();
	}

	// opens AcceptUserNumberActivity in a new task
	private void openAcceptNumberActivity() {
		// create intent to start the activity.
		Intent acceptNumberActivity = new Intent(context, AcceptUserNumberActivity.class);
		// The activity is started after finish(); finish() only schedules this activity's end, so
		// its context can still start the new one.
		acceptNumberActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(acceptNumberActivity);
	}

	
	/**
	 * Opens a full-width, untitled dialog with the current buzz code filled in. Saving changes the
	 * shared user only when the input passes the check.
	 */
	private void changeBuzzCodeDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_buzz_code);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		final EditText txtBuzzCode = (EditText) dialog.findViewById(R.id.txt_dialog_buzz_code);
		txtBuzzCode.setText(user.getBuzzCode()+"");
		Button btnSave = (Button) dialog.findViewById(R.id.btn_save_buzz_code);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String buzzCode = txtBuzzCode.getText().toString();
				// Four digits without a leading zero, as a generated code has: "0123" would be
				// stored as 123, which an SMS with "0123" never matches.
				if (buzzCode.matches("[1-9]\\d{3}")) {
					// The pattern allows only four digits starting with 1–9, so parseInt cannot
					// throw and gives a value from 1000 to 9999.
					user.setBuzzCode(Integer.parseInt(buzzCode));
					
					// The buzz code is stored only in the local database; no server call is made.
					DatabaseManager.getInstance(context).addUser(user);
					
					btnChangeBuzzCode.setText("Buzz code: "+buzzCode);
					dialog.dismiss();
				} else {
					Toast.makeText(context, "Please enter valid 4 digit buzz code", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * The length check counts characters without trimming, so spaces count: "Al" is rejected,
	 * "Ali" and " Al" are accepted, and 16 characters are rejected.
	 */
	private void changeNameDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_change_name);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		final EditText txtName = (EditText) dialog.findViewById(R.id.txt_dialog_change_name);
		txtName.setText(user.getUserName());
		Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update_new_name);
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = txtName.getText().toString();
				int len = name.length();
			
				if (len >=3 && len <= 15) {
					changeName(context, name);
					dialog.dismiss();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.error_user_name), Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}

	/**
	 * The server is updated first. The local user, the database row and the button label change
	 * only in onSuccess.
	 */
	private void changeName(final Context context, final String newName) {
		dialog = new ProgressDialog(context);
		dialog.setMessage("Updating name...");
		dialog.setCancelable(false);
		dialog.show();
		
		KidharHaiAPI.updateUsersName(context, newName, new KidharHaiAPI.OnUpdateUsersNameCallback() {
			
			@Override
			public void onSuccess(boolean status) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				user.setUserName(newName);
				DatabaseManager.getInstance(context).addUser(user);

				btnChangeName.setText("Name: "+newName);
			}
			
			@Override
			public void onFailure(CustomException ex) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Only the exception message is lower-cased, so the api_login_error resource must
				// be lower-case to match. A match clears all data through KidharHaiApplication,
				// and any other failure shows its message in a toast.
				if (ex.getMessage().toLowerCase(Locale.getDefault()).contains(activityContext.getResources()
						.getString(R.string.api_login_error))) {
					KidharHaiApplication.ClearDataAndStartFresh();
				} else {
					Toast.makeText(activityContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
}
