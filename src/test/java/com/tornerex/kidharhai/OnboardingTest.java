/*
 * Walks the onboarding screens under Robolectric against the stub server. It covers the launcher
 * reaching number entry, the missing-Play-Services screen, number validation and the passkey SMS,
 * the passkey check, registration, login with a reset password, and push re-registration. Several
 * tests seed SharedPrefs directly so that a screen opens at the stage it checks. The asserted
 * login status goes 1 after a number is accepted, 2 after the right passkey, 3 after registering
 * and 4 once home opens. The user-type flag reads 1 on the register path, 0 for an existing
 * account and 2 after the forgot-password link.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tornerex.kidharhai.core.GCMHandler;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.KidharHaiServer;

/**
 * Start, number entry, passkey, register, login, forgot password and push registration.
 */
public class OnboardingTest extends AppTestBase {

	private static final String NUMBER = "+919876543210";

	/**
	 * Looks up the launcher activity from the manifest rather than naming a class, so the test
	 * follows whatever activity the manifest declares. It then waits for that activity to start
	 * its successor and returns the successor.
	 */
	private Activity launchFromManifest() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		launch(Class.forName(launcher).asSubclass(Activity.class), main);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return followStartedActivity();
	}

	@Test
	public void firstLaunchOpensNumberEntryWithIndiaChosen() throws Exception {
		Activity screen = launchFromManifest();

		assertTrue(screen instanceof AcceptUserNumberActivity);
		assertEquals(app.getString(R.string.title_verify_number), ((AcceptUserNumberActivity) screen).getSupportActionBar().getTitle());
		Spinner countries = (Spinner) screen.findViewById(R.id.spn_country_name);
		assertEquals("India", countries.getSelectedItem());
		assertEquals("Other", countries.getItemAtPosition(countries.getCount() - 1));
		assertEquals("91", text(screen, R.id.txt_country_code));
		// A first launch must already have stored a non-empty device id.
		assertFalse(SharedPrefs.getDeviceId(app).equals(""));
	}

	@Test
	public void withoutPlayServicesTheInstallScreenOpensTheStore() throws Exception {
		// The static availability value is restored in the finally block, so later tests see
		// services as available even if an assertion here fails.
		GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
		try {
			// Application setup runs again so that it reads the missing-services value set just
			// above.
			app.onCreate();
			Activity splash = launch(SplashActivity.class, null);
			splash.findViewById(R.id.btn_install_play_services).performClick();
			assertEquals("market://details?id=com.google.android.gms", shadowOf(app).getNextStartedActivity().getData().toString());

			// With activity checking on, starting an intent that no activity resolves fails. The
			// second click therefore shows the download-issue dialog instead of opening the store.
			shadowOf(app).checkActivities(true);
			splash.findViewById(R.id.btn_install_play_services).performClick();
			assertEquals(app.getString(R.string.dialog_play_services_download_issue_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
		}
	}

	@Test
	public void numberEntryValidatesConfirmsAndAsksTheServer() throws Exception {
		AcceptUserNumberActivity screen = launch(AcceptUserNumberActivity.class, null);
		setText(screen, R.id.txt_country_code, "");
		setText(screen, R.id.txt_user_mobile_number, "123");
		// An empty country code and a three-digit number must both be reported in one dialog,
		// which is dismissed before the next try.
		screen.findViewById(R.id.btn_accept_number_next).performClick();
		AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(errors).getMessage().toString();
		assertTrue(message.contains(app.getString(R.string.error_country_code)));
		assertTrue(message.contains(app.getString(R.string.error_mobile_number)));
		errors.dismiss();

		setText(screen, R.id.txt_country_code, "91");
		// The space is dropped and the code is prefixed: "91" with "98765 43210" gives
		// +919876543210, which is NUMBER.
		setText(screen, R.id.txt_user_mobile_number, "98765 43210");
		screen.findViewById(R.id.btn_accept_number_next).performClick();
		assertEquals(NUMBER, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_confirm_number));
		confirm();

		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof AcceptPasskeyActivity);
		// The passkey the app stored must have four characters and must be the one the stub server
		// texted to this number.
		String passkey = SharedPrefs.getKidharHaiCredentials(app).getPasskey();
		assertEquals(4, passkey.length());
		assertEquals("Your Kidhar Hai verification code is " + passkey, KidharHaiServer.lastSms(NUMBER));
		assertEquals(1, SharedPrefs.getLoginStatus(app));
		assertEquals(1, SharedPrefs.getFlagUserType(app));
	}

	@Test
	public void passkeySmsFillsTheBoxAndOnlyTheRightCodeGoesOn() throws Exception {
		// The stored credentials hold an empty name, the number and passkey 4821; login status 1
		// puts the app at the passkey stage.
		SharedPrefs.addKidharHaiCredentials(app, "", NUMBER, "4821");
		SharedPrefs.setLoginStatus(app, 1);
		AcceptPasskeyActivity screen = launch(AcceptPasskeyActivity.class, null);

		// A text without the expected wording must leave the box empty, while the matching text
		// fills in its four digits.
		deliverSms("+911234500000", "Your code is 1111");
		assertEquals("", text(screen, R.id.txt_passkey_text));
		deliverSms("+911234500000", "Your Kidhar Hai verification code is 4821");
		assertEquals("4821", text(screen, R.id.txt_passkey_text));

		// A wrong code shows a toast and leaves the status at 1; only 4821 moves it to 2 and opens
		// the password screen.
		setText(screen, R.id.txt_passkey_text, "4822");
		screen.findViewById(R.id.btn_enter_passkey).performClick();
		assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SharedPrefs.getLoginStatus(app));

		setText(screen, R.id.txt_passkey_text, "4821");
		screen.findViewById(R.id.btn_enter_passkey).performClick();
		assertEquals(2, SharedPrefs.getLoginStatus(app));
		assertTrue(followStartedActivity() instanceof AcceptUserPasswordActivity);
	}

	@Test
	public void registeringStoresTheSessionAndOpensHome() throws Exception {
		SharedPrefs.addKidharHaiCredentials(app, "", NUMBER, "4821");
		SharedPrefs.setFlagUserType(app, 1);
		AcceptUserPasswordActivity screen = launch(AcceptUserPasswordActivity.class, null);
		assertEquals(app.getString(R.string.title_register), screen.getSupportActionBar().getTitle());

		// "Ab" is rejected with the user-name error, while "Asha" passes that check and only then
		// meets the terms check.
		setText(screen, R.id.txt_user_name, "Ab");
		setText(screen, R.id.txt_new_user_password, "secret1");
		screen.findViewById(R.id.btn_accept_password_register).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(app.getString(R.string.error_user_name)));

		setText(screen, R.id.txt_user_name, "Asha");
		screen.findViewById(R.id.btn_accept_password_register).performClick();
		assertEquals(app.getString(R.string.check_terms_and_conditions), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.chk_terms_and_conditons).performClick();
		screen.findViewById(R.id.btn_accept_password_register).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Status 3 with a stored name, a token and a server-side user id must all hold before home
		// opens; opening home moves the status to 4.
		assertEquals(3, SharedPrefs.getLoginStatus(app));
		assertEquals("Asha", DatabaseManager.getInstance(app).getUserDetails().getUserName());
		assertFalse(SharedPrefs.getAuthToken(app).equals(""));
		assertTrue(KidharHaiServer.userId(NUMBER) > 0);

		assertTrue(followStartedActivity() instanceof KidharHaiActivity);
		assertEquals(4, SharedPrefs.getLoginStatus(app));
		waitFor(() -> SharedPrefs.getGCMRegistrationIdStatus(app) == 0);
	}

	@Test
	public void anExistingNumberLogsInAndCanResetItsPassword() throws Exception {
		signIn("Ravi", NUMBER);
		// The account exists on the stub server, but the empty token makes this device log in
		// again through the screen.
		useToken("");

		SharedPrefs.addKidharHaiCredentials(app, "Ravi", NUMBER, "4821");
		SharedPrefs.setFlagUserType(app, 0);
		AcceptUserPasswordActivity screen = launch(AcceptUserPasswordActivity.class, null);
		assertEquals("Welcome back Ravi", text(screen, R.id.lbl_welcome_user));

		// The forgot-password link is driven by a raw ACTION_UP touch event rather than
		// performClick; afterwards the flag must read 2.
		screen.findViewById(R.id.lnk_forgot_password).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(2, SharedPrefs.getFlagUserType(app));
		setText(screen, R.id.txt_registered_user_password, "newsecret");
		screen.findViewById(R.id.btn_accept_password_login).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof KidharHaiActivity);

		// A login with the new password must return a session object, which shows the reset
		// reached the server.
		assertTrue(await(KidharHaiAPI.OnLoginCallback.class,
				callback -> KidharHaiAPI.login(app, "Ravi", NUMBER, "newsecret", "device", callback)) instanceof org.json.JSONObject);
	}

	@Test
	public void pushRegistrationIsRedoneWhenTheAppVersionChanges() throws Exception {
		signIn("Ravi", NUMBER);
		new GCMHandler(app).registerForGCM();
		waitFor(() -> SharedPrefs.getGCMRegistrationIdStatus(app) == 0);
		String first = SharedPrefs.getGCMRegistrationId(app);
		assertTrue(first.length() > 0);

		// With the stored app version unchanged, registering again must keep the same push id.
		new GCMHandler(app).registerForGCM();
		waitForTasks();
		assertEquals(first, SharedPrefs.getGCMRegistrationId(app));

		// A stored version that differs from the running app forces a new registration. The wait
		// ends once the version has been overwritten and the status is back to 0, and the new id
		// must differ from the first.
		SharedPrefs.setAppVersion(app, 999);
		new GCMHandler(app).registerForGCM();
		waitFor(() -> SharedPrefs.getAppVersion(app) != 999 && SharedPrefs.getGCMRegistrationIdStatus(app) == 0);
		assertNotEquals(first, SharedPrefs.getGCMRegistrationId(app));
	}

	private static void setText(Activity activity, int id, String value) {
		((android.widget.EditText) activity.findViewById(id)).setText(value);
	}
}
