/*
 * Each test signs in a user, then drives the app's screens under Robolectric: it clicks views, and
 * for each click it checks the fragment placed in content_frame, the intent the app starts, the
 * overlay views added to the window, or the state saved in SharedPrefs, DatabaseManager and on the
 * server through KidharHaiAPI. Started intents are read one at a time from the application
 * shadow's queue, so tests drain it with forgetStarted before a click to make the next read belong
 * to that click. Tasks posted to the main looper run only when idle() is called, so assertions on
 * posted work come after it.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.fragments.KidharHaiFragment;
import com.tornerex.kidharhai.fragments.ManageMembersFragment;
import com.tornerex.kidharhai.fragments.ShareLocationFragment;
import com.tornerex.kidharhai.utils.CustomException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer, help overlay, Help, About, Settings and logout. */
public class SettingsInfoTest extends AppTestBase {

	private static final String NUMBER = "+919800000001";

	/**
	 * Resolves app strings so the assertions follow the resource text instead of copying it.
	 */
	private String string(int id) {
		return app.getString(id);
	}

	/**
	 * Runs every task already queued on the main looper; fragment transactions and overlays posted
	 * during launch exist only after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Launches with no intent and idles, so the overlay and fragment work posted from creation has
	 * already run when the test looks.
	 */
	private KidharHaiActivity home() {
		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		idle();
		return home;
	}

	/**
	 * Removes and returns the oldest intent the app started, or null when none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The empty body is intended: each nextStarted call consumes one intent, so the loop ends once
	 * the queue is empty.
	 */
	private void forgetStarted() {
		while (nextStarted() != null) {
		}
	}

	/** The topmost help overlay on the activity's window, or null. */
	private static ShowcaseView overlay(Activity activity) {
		// Later addView calls append children, so the last ShowcaseView found is the one drawn on
		// top; with no match the result stays null.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ShowcaseView found = null;
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof ShowcaseView) {
				found = (ShowcaseView) decor.getChildAt(i);
			}
		}
		return found;
	}

	private static void tap(Activity activity, int id) {
		// Only an ACTION_UP event at 0,0 is sent, with down and event times of 0; the About links
		// are driven this way rather than with performClick.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void everyDrawerItemOpensItsScreen() throws Exception {
		// Each row pairs a drawer item id with the fragment class expected in content_frame after
		// clicking it.
		signIn("Asha", NUMBER);
		KidharHaiActivity home = home();
		Object[][] fragments = { { R.id.menu_item_members, ManageMembersFragment.class },
				{ R.id.menu_item_share_location, ShareLocationFragment.class }, { R.id.menu_item_kidhar_hai, KidharHaiFragment.class } };
		for (Object[] item : fragments) {
			home.findViewById((Integer) item[0]).performClick();
			// The fragment swap is committed asynchronously, so the frame is read only after
			// idling.
			idle();
			assertEquals(item[1], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
		Object[][] screens = { { R.id.menu_item_sos_requests, SOSRequestListActivity.class },
				{ R.id.menu_item_settings, SettingsActivity.class }, { R.id.menu_item_help, HelpActivity.class },
				{ R.id.menu_item_about, AboutActivity.class } };
		for (Object[] item : screens) {
			// Draining before each click keeps an earlier screen's intent from being taken for
			// this one.
			forgetStarted();
			home.findViewById((Integer) item[0]).performClick();
			assertEquals(item[1], followStartedActivity().getClass());
		}

		forgetStarted();
		home.findViewById(R.id.menu_item_share_app).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Expected text: share_app, one space, app_link, then the package name.
		assertEquals(string(R.string.share_app) + " " + string(R.string.app_link) + "com.tornerex.kidharhai",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpOverlayShowsOnceAfterFirstLoginUntilHelpShowsItAgain() throws Exception {
		signIn("Asha", NUMBER);
		// Status 3 before launch; opening home moves it to 4 and shows the first help overlay.
		SharedPrefs.setLoginStatus(app, 3);
		KidharHaiActivity home = home();
		assertEquals(4, SharedPrefs.getLoginStatus(app));
		ShowcaseView title = overlay(home);
		assertEquals(string(R.string.showcase_kidharhai_title), title.getContentTitle().toString());
		assertEquals(string(R.string.showcase_kidharhai_text), title.getContentText().toString());

		// Clicking the first overlay hides it and brings up the members overlay; clicking that one
		// leaves no overlay.
		title.performClick();
		assertFalse(title.isShowing());
		ShowcaseView members = overlay(home);
		assertEquals(string(R.string.showcase_members_title), members.getContentTitle().toString());
		members.performClick();
		assertNull(overlay(home));

		// The overlays are single-shot, so their ids are stored and a second launch shows none.
		assertNull("the overlay came back on the next launch", overlay(home()));

		HelpActivity help = launch(HelpActivity.class, null);
		forgetStarted();
		// The help button finishes HelpActivity and starts an activity that shows the overlay
		// chain again from its first step.
		help.findViewById(R.id.btn_show_help_overlay).performClick();
		idle();
		assertTrue(help.isFinishing());
		Activity again = followStartedActivity();
		idle();
		assertEquals(string(R.string.showcase_kidharhai_title), overlay(again).getContentTitle().toString());
	}

	@Test
	public void helpAndAboutOpenTheirPagesAndLinks() throws Exception {
		signIn("Asha", NUMBER);
		HelpActivity help = launch(HelpActivity.class, null);
		assertEquals("file:///android_asset/KidharHaiHelp.html", shadowOf((WebView) help.findViewById(R.id.wb_help)).getLastLoadedUrl());
		// The asset is read back to check that the page the WebView loads is actually bundled.
		assertTrue(new String(app.getAssets().open("KidharHaiHelp.html").readAllBytes(), "UTF-8").contains("Kidhar Hai"));

		AboutActivity about = launch(AboutActivity.class, null);
		forgetStarted();
		about.findViewById(R.id.btn_rate_app).performClick();
		// Rating first asks for the store app through a market: URI for the package.
		assertEquals(Uri.parse("market://details?id=com.tornerex.kidharhai"), nextStarted().getData());
		tap(about, R.id.txt_term_of_services);
		assertEquals(TermsOfServicesActivity.class, followStartedActivity().getClass());
		tap(about, R.id.txt_privacy_policy);
		assertEquals(PrivacyPolicyActivity.class, followStartedActivity().getClass());
		tap(about, R.id.txt_company_website);
		assertEquals(Uri.parse(string(R.string.link_company_website)), nextStarted().getData());
		tap(about, R.id.txt_company_email);
		// The email intent is wrapped in a chooser, so the mail intent is read from its
		// EXTRA_INTENT.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string(R.string.link_company_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(string(R.string.subject_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With no store app on the phone, rating opens the store's web page.
		String web = string(R.string.app_link) + "com.tornerex.kidharhai";
		// With checkActivities on, starting an intent that no activity resolves throws; only the
		// web URL is registered, so the market intent fails and the app falls back to the web
		// link.
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		about.findViewById(R.id.btn_rate_app).performClick();
		assertEquals(Uri.parse(web), nextStarted().getData());
	}

	@Test
	public void trackingButtonsHighlightAndStoreTheMode() throws Exception {
		signIn("Asha", NUMBER);
		SettingsActivity settings = launch(SettingsActivity.class, null);
		// Stored mode equals the index into both arrays: complete 0, limited 1, off 2.
		int[] buttons = { R.id.btn_tracking_complete, R.id.btn_tracking_limited, R.id.btn_tracking_off };
		int[] texts = { R.string.lbl_tracking_complete_text, R.string.lbl_tracking_limited_text, R.string.lbl_tracking_off_text };
		// Order 1, 2, 0 makes every click a change, so no check can pass just because of a default
		// value; mode 2 clicks the off button, stores 2 and shows the off text.
		for (int mode : new int[] { 1, 2, 0 }) {
			settings.findViewById(buttons[mode]).performClick();
			assertEquals(mode, SharedPrefs.getTrackingStatus(app));
			assertEquals(string(texts[mode]), text(settings, R.id.txt_tracking_text));
			for (int i = 0; i < 3; i++) {
				// Only the button of the current mode should carry the highlight colour, and the
				// other two the plain one.
				int color = ((ColorDrawable) settings.findViewById(buttons[i]).getBackground()).getColor();
				assertEquals(app.getResources().getColor(i == mode ? R.color.button_highlight_background : R.color.button_background), color);
			}
		}
	}

	@Test
	public void togglesKeepTheirStateAcrossARelaunch() throws Exception {
		signIn("Asha", NUMBER);
		int[] toggles = { R.id.tb_send_location_on_miss_call, R.id.tb_send_number_on_sos };
		// Two rounds flip each toggle away from whatever state it started in and then back, so
		// both directions are saved and restored.
		for (int round = 0; round < 2; round++) {
			SettingsActivity settings = launch(SettingsActivity.class, null);
			// Holds the state each toggle should have after its click, computed from the state
			// read just before.
			boolean[] flipped = new boolean[2];
			for (int i = 0; i < 2; i++) {
				ToggleButton toggle = (ToggleButton) settings.findViewById(toggles[i]);
				flipped[i] = !toggle.isChecked();
				toggle.performClick();
			}
			assertEquals(flipped[0], SharedPrefs.sendLocationOnMissCall(app));
			assertEquals(flipped[1], SharedPrefs.sendNumberOnSOS(app));
			// A fresh instance must read the saved values, not keep the views of the earlier one.
			SettingsActivity relaunched = launch(SettingsActivity.class, null);
			for (int i = 0; i < 2; i++) {
				assertEquals(flipped[i], ((ToggleButton) relaunched.findViewById(toggles[i])).isChecked());
			}
		}
	}

	/** Types the text into the open dialog's field and presses its button. */
	private static Dialog submit(int field, String value, int button) {
		// The latest dialog is the one opened by the click just before; returning it lets callers
		// check whether bad input kept it open.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(value);
		dialog.findViewById(button).performClick();
		return dialog;
	}

	@Test
	public void nameGoesToTheServerAndBuzzCodeTakesFourDigits() throws Exception {
		signIn("Asha", NUMBER);
		SettingsActivity settings = launch(SettingsActivity.class, null);
		assertEquals("Name: Asha", text(settings, R.id.btn_change_name));

		settings.findViewById(R.id.btn_change_name).performClick();
		// A two-letter name is rejected: the dialog stays open and the error toast shows.
		assertTrue(submit(R.id.txt_dialog_change_name, "Al", R.id.btn_update_new_name).isShowing());
		assertEquals(string(R.string.error_user_name), ShadowToast.getTextOfLatestToast());
		submit(R.id.txt_dialog_change_name, "Asha Rani", R.id.btn_update_new_name);
		// The rename goes through the server, so the test waits for the button label to change.
		waitFor(() -> text(settings, R.id.btn_change_name).equals("Name: Asha Rani"));
		assertEquals("Asha Rani", DatabaseManager.getInstance(app).getUserDetails().getUserName());
		// The server is asked for the user's record so the new name is checked on the server side
		// too.
		JSONObject server = (JSONObject) await(KidharHaiAPI.OnVerifyNumberCallback.class,
				callback -> KidharHaiAPI.verifyNumber(app, NUMBER, "1111", callback));
		assertEquals("Asha Rani", server.getString("name"));

		assertEquals("Buzz code: 4321", text(settings, R.id.btn_change_buzz_code));
		settings.findViewById(R.id.btn_change_buzz_code).performClick();
		// Three digits and a leading zero are both rejected and the stored code stays 4321; only
		// 5678 closes the dialog and is saved.
		assertTrue(submit(R.id.txt_dialog_buzz_code, "123", R.id.btn_save_buzz_code).isShowing());
		assertTrue(submit(R.id.txt_dialog_buzz_code, "0123", R.id.btn_save_buzz_code).isShowing());
		assertEquals(4321, DatabaseManager.getInstance(app).getUserDetails().getBuzzCode());
		assertFalse(submit(R.id.txt_dialog_buzz_code, "5678", R.id.btn_save_buzz_code).isShowing());
		assertEquals(5678, DatabaseManager.getInstance(app).getUserDetails().getBuzzCode());
		assertEquals("Buzz code: 5678", text(settings, R.id.btn_change_buzz_code));
	}

	@Test
	public void logoutEndsTheSessionClearsTheDataAndOpensNumberEntry() throws Exception {
		signIn("Asha", NUMBER);
		// Kept so the server can be asked about the old session after logout clears it locally.
		String token = SharedPrefs.getAuthToken(app);
		DatabaseManager.getInstance(app).addParent(new Parent("Ravi", "+919800000002"));
		SettingsActivity settings = launch(SettingsActivity.class, null);
		forgetStarted();
		settings.findViewById(R.id.btn_logout).performClick();
		// Logout finishes the screen only after its work is done, so the test waits for that.
		waitFor(settings::isFinishing);

		assertEquals(AcceptUserNumberActivity.class, followStartedActivity().getClass());
		assertEquals(0, SharedPrefs.getLoginStatus(app));
		// The token is cleared to an empty string rather than removed.
		assertEquals("", SharedPrefs.getAuthToken(app));
		assertNull(DatabaseManager.getInstance(app).getUserDetails());
		assertTrue(DatabaseManager.getInstance(app).getParents().isEmpty());

		// The old token is put back only to ask the server; an error answer shows that the session
		// ended there as well.
		useToken(token);
		Object answer = await(KidharHaiAPI.OnGetChildsAndParentsCallback.class,
				callback -> KidharHaiAPI.getChildsAndParents(app, callback));
		assertTrue("the server kept the session", answer instanceof CustomException);
	}
}
