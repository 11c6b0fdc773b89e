/*
 * Collects a password to log in, register or reset a forgotten password, choosing the screen from
 * the user type flag in SharedPrefs. It then calls the KidharHai API and, on success, fills the
 * local database and opens the home screen. onCreate reads the flag and wires one of two layouts,
 * and the login layout can flip the flag between login (0) and forgot password (2) without
 * restarting. Both network paths share the progress dialog field and end in loginUser, which
 * clears old locations when the user changed, saves the response's children and parents, stores
 * the auth token and a user row, then finishes into KidharHaiActivity.
 */
package com.tornerex.kidharhai;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerex.kidharhai.core.GCMHandler;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;
import com.tornerex.kidharhai.utils.KidharHaiUtils;
import com.tornerex.kidharhai.utils.TempUserCreds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptUserPasswordActivity extends BaseActivity {

	// UI Elements
	EditText txtRegisteredUserPassword; 
	TextView lblWelcomeUser;
	TextView lblRegisteredUser;
	TextView lnkForgotPassword;
	Button btnAcceptPasswordLogin;

	EditText txtNewUserPassword;
	Button btnAcceptPasswordRegister;
	EditText txtUserName;
	CheckBox chkTermsAndConditions;
	TextView lnkChkTermsAndConditions;
	TextView lnkTermsAndConditions;

	LinearLayout layoutRegisteredUser;
	LinearLayout layoutNewUser;
	
	Context context;
	/**
	 * Credentials read from SharedPrefs by setLoginProperties, so they are set only on the login
	 * and forgot password paths; the login click sends their stored name and number.
	 */
	TempUserCreds userCredentials;

	// Progress dialog
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accept_user_password);

		context = this;
		// Clears the static activity reference held on AcceptPasskeyActivity once this screen is
		// shown.
		AcceptPasskeyActivity.activityContext = null;

		layoutRegisteredUser = (LinearLayout) findViewById(R.id.layout_registered_user);
		layoutNewUser = (LinearLayout) findViewById(R.id.layout_new_user);

		// User type flag: 0 = login, 1 = register, 2 = forgot password
		switch (SharedPrefs.getFlagUserType(context)) {

		case 0:
			setLoginProperties();
			layoutNewUser.setVisibility(View.GONE);
			setTitle(getResources().getString(R.string.title_login));
			break;

		case 1:
			setRegisterProperties();
			layoutRegisteredUser.setVisibility(View.GONE);
			setTitle(getResources().getString(R.string.title_register));
			break;

		// Flag 2 reuses the login layout and then relabels it; setForgotPasswordView needs the
		// views that setLoginProperties looks up, so these two calls must stay in this order.
		case 2:
			layoutNewUser.setVisibility(View.GONE);
			setLoginProperties();
			setForgotPasswordView();		
			break;

		// Any other flag value hides neither layout and wires no listeners.
		default:
			break;
		}
	}

	/**
	 * Wires the registration form: name and password fields, the register button, the terms
	 * checkbox with its clickable label, and the terms link.
	 */
	private void setRegisterProperties() {

		txtUserName = (EditText) findViewById(R.id.txt_user_name);
		txtNewUserPassword = (EditText) findViewById(R.id.txt_new_user_password);
		btnAcceptPasswordRegister = (Button) findViewById(R.id.btn_accept_password_register);

		btnAcceptPasswordRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String userName = txtUserName.getText().toString();
				String password = txtNewUserPassword.getText().toString();

				// Only the phone number comes from the stored credentials here; the name sent is
				// the one typed in the field.
				TempUserCreds userCredentials = SharedPrefs.getKidharHaiCredentials(context);

				List<String> errors = validateRegisterDetails(userName, password);

				// Validation errors are reported before the terms check, so with a 2-character
				// name the error dialog shows and an unchecked box is not mentioned.
				if(errors.size() > 0) {
					KidharHaiDialogs.showValidationErrorDialog(context, 
							context.getResources().getString(R.string.lbl_error_dialog_header), errors);
				}
				else if(chkTermsAndConditions.isChecked()) {
					// chkTermsAndConditions is looked up further down in this method, which works
					// because a click can only run after setRegisterProperties has returned.
					loginOrSignupUser(userName, userCredentials.getUserNumber(), password);
				}
				else {
					Toast.makeText(context, getResources().getString(R.string.check_terms_and_conditions), Toast.LENGTH_SHORT).show();
				}
			}
		});

		chkTermsAndConditions = (CheckBox) findViewById(R.id.chk_terms_and_conditons);
		lnkChkTermsAndConditions = (TextView) findViewById(R.id.lbl_chk_terms_and_conditons);
		// Touching the label text toggles the checkbox; returning false leaves the event
		// unconsumed.
		lnkChkTermsAndConditions.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chkTermsAndConditions.toggle();
				v.performClick();
				return false;
			}
		});

		lnkTermsAndConditions = (TextView) findViewById(R.id.lbl_terms_and_conditons);
		lnkTermsAndConditions.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				// Returning true consumes the whole gesture: the link darkens on press, on release
				// it restores its colour and opens the terms, and a cancel only restores the colour.
				switch (motionEvent.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((TextView) view).setTextColor(0xFF0076A3);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((TextView) view).setTextColor(0xFF00AEEF);
					if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) break;
					openTermsOfServices();
					view.performClick();
					break;
				}
				return true;
			}
		});

	}

	/**
	 * Wires the login form shared by the login and forgot password modes and loads the stored
	 * credentials that both modes submit.
	 */
	private void setLoginProperties() {
		txtRegisteredUserPassword = (EditText) findViewById(R.id.txt_registered_user_password); 
		lblWelcomeUser = (TextView) findViewById(R.id.lbl_welcome_user);
		lblRegisteredUser = (TextView) findViewById(R.id.lbl_registered_user_text);
		lnkForgotPassword = (TextView) findViewById(R.id.lnk_forgot_password);
		btnAcceptPasswordLogin = (Button) findViewById(R.id.btn_accept_password_login);

		userCredentials = SharedPrefs.getKidharHaiCredentials(context);
		// The greeting uses the stored user name, so credentials are expected in SharedPrefs
		// before this screen opens in login mode.
		lblWelcomeUser.setText("Welcome back " + userCredentials.getUserName());		

		lnkForgotPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch (motionEvent.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((TextView) view).setTextColor(0xFF0076A3);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((TextView) view).setTextColor(0xFF00AEEF);
					if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) break;

					// Toggle between the login and forgot password views
					if(SharedPrefs.getFlagUserType(context) == 2) {
						SharedPrefs.setFlagUserType(context, 0);
						setLoginUserView();
					}
					else {
						SharedPrefs.setFlagUserType(context, 2);
						setForgotPasswordView();
					}

					view.performClick();
					break;
				}
				return true;
			}
		});

		btnAcceptPasswordLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String password = txtRegisteredUserPassword.getText().toString();

				List<String> errors = validateLoginDetails(password);
				if(errors.size() > 0) {
					KidharHaiDialogs.showValidationErrorDialog(context, context.getResources()
							.getString(R.string.lbl_error_dialog_header), errors);
				}
				else {

					// Read at click time rather than once in onCreate, since the forgot password
					// link can change it while the screen is open; 2 sends the typed password as a
					// new one through forgotPassword, anything else logs in.
					int flagType = SharedPrefs.getFlagUserType(context);

					if(flagType == 2) {
						loginWithNewPassword(userCredentials.getUserName(), userCredentials.getUserNumber(), password);
					}
					else {
						loginOrSignupUser(userCredentials.getUserName(), userCredentials.getUserNumber(), password);
					}
				}
			}
		});
	}

	/**
	 * Only changes title, label text, link text and hint on the login layout, so
	 * setLoginProperties must have found these views first.
	 */
	private void setForgotPasswordView() {
		setTitle(getResources().getString(R.string.title_forgot_password));
		lblRegisteredUser.setText(getResources().getString(R.string.lbl_forgot_password_user_text));
		lnkForgotPassword.setText(getResources().getString(R.string.lbl_forgot_password_back));
		txtRegisteredUserPassword.setHint(getResources().getString(R.string.hint_new_password));
	}

	/**
	 * Reverses setForgotPasswordView using the normal login strings.
	 */
	private void setLoginUserView() {
		setTitle(getResources().getString(R.string.title_login));
		lblRegisteredUser.setText(getResources().getString(R.string.lbl_registered_user_text));
		lnkForgotPassword.setText(getResources().getString(R.string.lbl_forgot_password));
		txtRegisteredUserPassword.setHint(getResources().getString(R.string.hint_password));	
	}

	/**
	 * Shows a non-cancelable progress dialog and calls the login API; success hands the response
	 * to loginUser and failure shows the exception message as a toast. Both registration and plain
	 * login come here.
	 */
	private void loginOrSignupUser(final String userName, final String userNumber, String password) {

		// Kept in the field so either callback can dismiss it; a later call replaces the
		// reference.
		dialog = new ProgressDialog(context);
		dialog.setMessage("Please wait while we get your data...");
		dialog.setCancelable(false);
		dialog.show();

		// Read once and captured so the same device id is sent to the server and later stored in
		// the user row.
		final String deviceId = SharedPrefs.getDeviceId(context);

		KidharHaiAPI.login(context, userName, userNumber, password, deviceId, new KidharHaiAPI.OnLoginCallback() {

			@Override
			public void onSuccess(JSONObject jObject) {

				// Hide progress dialog
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				loginUser(jObject, userName, userNumber, deviceId);	
			}

			@Override
			public void onFailure(CustomException e) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Adds one Child row per array element; id, name, mobile and usertype are required, and a
	 * missing key throws JSONException, which ends the loop with the earlier children already
	 * added.
	 */
	private void saveChildList(JSONArray children) {
		try {
			for(int i = 0; i < children.length(); ++i) {
				JSONObject jChild = children.getJSONObject(i);
				Child child = new Child();
				child.setId(jChild.getInt("id"));
				child.setChildName(jChild.getString("name"));
				child.setChildNumber(jChild.getString("mobile"));
				child.setChildType(jChild.getInt("usertype"));

				DatabaseManager.getInstance(context).addChild(child);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like saveChildList for parents, except that the name is optional.
	 */
	private void saveParentList(JSONArray parents) {
		try {
			for(int i = 0; i < parents.length(); ++i) {
				JSONObject jParent = parents.getJSONObject(i);

				Parent parent = new Parent();

				// optString gives an empty string for a missing name, so such a parent is stored
				// with an empty name; mobile is still required.
				if(jParent.optString("name") != null && !jParent.optString("name").equals("")) {
					parent.setParentName(jParent.optString("name"));
				}
				else {
					parent.setParentName("");
				}

				parent.setParentNumber(jParent.getString("mobile"));

				DatabaseManager.getInstance(context).addParent(parent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as loginOrSignupUser but calls forgotPassword with the typed password as the new
	 * one; a successful response goes through loginUser exactly like a login.
	 */
	private void loginWithNewPassword(final String userName, final String mobileNumber, String password) {

		dialog = new ProgressDialog(context);
		dialog.setMessage("Please wait while we update your account.");
		dialog.setCancelable(false);
		dialog.show();

		final String deviceId = SharedPrefs.getDeviceId(context);

		KidharHaiAPI.forgotPassword(context, userName, mobileNumber, password, deviceId, new KidharHaiAPI.OnForgotPasswordCallback() {

			@Override
			public void onSuccess(final JSONObject jObject) {

				// Hide progress dialog
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				loginUser(jObject, userName, mobileNumber, deviceId);	
			}

			@Override
			public void onFailure(CustomException e) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Turns a successful login or reset response into local state, in order: location clean-up,
	 * children, parents, token, user row, then the home screen. Each step writes as it goes, so a
	 * failure partway leaves earlier writes in place and keeps the user on this screen with an
	 * error toast.
	 */
	private void loginUser(JSONObject response, String userName, String userNumber, String deviceId) {
		try {

			// Runs before the new lists are saved so that locations left by a different previous
			// number are dropped first.
			checkAndClearPreviousUserLocations(context, userNumber);
			
			// Load up the children into database
			JSONArray children = response.getJSONArray("children");
			saveChildList(children);

			// Load up the parents into database
			JSONArray parents = response.getJSONArray("parents");
			saveParentList(parents);
			
			// getString throws when the key is absent, so a response without a token ends in the
			// error toast; an empty token is skipped and leaves any stored token as it was.
			String token = response.getString("token");	
			if(token != null && !token.equals("")) {
				SharedPrefs.setAuthToken(context, token);

				// Apply the stored auth token to the API client
				KidharHaiAPI.setAuthToken(context);

			}
			
			// Generate random buzz code
			int buzzCode = KidharHaiUtils.getRandomBuzzCode();

			// Store user info in local database
			DatabaseManager.getInstance(context).addUser(new User(0, userName, userNumber, buzzCode, deviceId));

			// Reached only when every step above completed without an exception.
			showHomeActivity();

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context,  getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
		}

		catch(Exception ex) {
			// Catches anything else thrown while writing the database or starting the home screen,
			// showing the same toast as a parse error.
			ex.printStackTrace();
			Toast.makeText(context,  getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Clears all stored locations only when the number saved for the previous user differs from
	 * the one logging in; the same number keeps them.
	 */
	private void checkAndClearPreviousUserLocations(Context context, String currentUserNumber) {
		String prevUserNumber = SharedPrefs.getPrevUserNumber(context);
		if(!prevUserNumber.equals(currentUserNumber)) {
			DatabaseManager.getInstance(context).clearLocations();
		}
	}

	/**
	 * Returns one message per failing field and an empty list when both pass: the name must be 3
	 * to 15 characters and the password 5 to 30, both inclusive, so a 4-character password adds
	 * only the password error.
	 */
	private List<String> validateRegisterDetails(String userName, String password) {

		List<String> errors = new ArrayList<String>();
		int userNameLength = userName.length();
		int passwordlength = password.length();

		if(userNameLength < 3 || userNameLength > 15) {
			errors.add(context.getResources().getString(R.string.error_user_name));
		}

		if(passwordlength < 5 || passwordlength > 30) {
			errors.add(context.getResources().getString(R.string.error_password));
		}

		return errors;
	}

	/**
	 * Applies only the password rule of validateRegisterDetails, 5 to 30 characters inclusive, for
	 * both a login and a new password.
	 */
	private List<String> validateLoginDetails(String password) {

		List<String> errors = new ArrayList<String>();
		int passwordlength = password.length();

		if(passwordlength < 5 || passwordlength > 30) {
			errors.add(context.getResources().getString(R.string.error_password));
		}

		return errors;
	}

	/**
	 * Flags the home activity to record the current location, starts push registration, stores
	 * login status 3 and replaces this screen with KidharHaiActivity.
	 */
	private void showHomeActivity() {

		KidharHaiActivity.punchCurrentLocation = true;
		GCMHandler gcmHandler = new GCMHandler(context);
		gcmHandler.registerForGCM();
		
		// Set login status in shared preferences
		SharedPrefs.setLoginStatus(context, 3); 

		Intent homeActivity = new Intent(this, KidharHaiActivity.class);
		startActivity(homeActivity);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		// Finishing removes this screen from the back stack, so Back from the home screen does not
		// return to the password form.
		finish();
	}

	/**
	 * Routes every setTitle call in this class, including those in onCreate and the view toggles,
	 * to the support action bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Started from the terms link's ACTION_UP handler.
	 */
	private void openTermsOfServices() {
		Intent termsOfServicesActivity = new Intent(context, TermsOfServicesActivity.class);
		context.startActivity(termsOfServicesActivity);
	}
}
