/*
 * Tests the member screens: the children and parents lists, adding and removing a parent, and a
 * child's tracks map with its strip of children. It also covers the history date range, locate,
 * buzz and call, removing a child, and the per-day location details pager. Data is set up through
 * the real API calls: childOfBina signs a member in, adds B as parent and uploads locations, and
 * the test then signs in as Bina so the session lists that child. Assertions read list rows built
 * straight from adapters, map markers, toasts, SMS recorded by ShadowSmsService and counters on
 * KidharHaiServer.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.fragments.ChildLocationsFragment;
import com.tornerex.kidharhai.fragments.KidharHaiFragment;
import com.tornerex.kidharhai.fragments.LocationDetailsFragment;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import stubserver.KidharHaiServer;

/** Members, parents, a child's tracks, history, locate/buzz/call, removal, details. */
public class MembersTest extends AppTestBase {

	/**
	 * A, Asha, is the child in most tests and B, Bina, the parent; both numbers carry the +91
	 * prefix.
	 */
	static final String A = "+911111111111", B = "+912222222222";

	/** Noon of the day that many days ago. */
	private static long noon(int daysAgo) {
		// Only the hour is set, so minutes and seconds stay those of now: noon(1) called at
		// 09:30:15 gives 12:30:15 yesterday.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, 12);
		return c.getTimeInMillis();
	}

	/**
	 * Longitude is always 77.2 and accuracy always 20, so the tests tell places apart by latitude
	 * alone.
	 */
	static UserLocation at(double lat, long time, String address) {
		UserLocation l = new UserLocation();
		l.setLatitude(lat);
		l.setLongitude(77.2);
		l.setAccuracy(20);
		l.setTimestamp(time);
		l.setAddress(address);
		return l;
	}

	/** The member signs up on the server, adds Bina (B) as parent and sends the locations. */
	static void childOfBina(AppTestBase t, String name, String number, UserLocation... locations) throws Exception {
		// Signing in registers the member and leaves the session as that member, so callers sign
		// in as someone else afterwards.
		t.signIn(name, number);
		await(KidharHaiAPI.OnAddParentCallback.class, callback -> KidharHaiAPI.addParent(t.app, B, "Bina", callback));
		// Adding B must have given B an account on the server.
		assertTrue(KidharHaiServer.userId(B) > 0);
		await(KidharHaiAPI.OnSendLocationsCallback.class, callback -> KidharHaiAPI.sendLocations(t.app, Arrays.asList(locations), callback));
		// The server count includes every location sent, repeated places included.
		assertEquals(locations.length, KidharHaiServer.locations(number));
	}

	/**
	 * Opens home, clicks the members item in its menu view, then idles so the fragment change
	 * runs.
	 */
	private KidharHaiActivity members() {
		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		home.findViewById(R.id.menu_item_members).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * Builds the first row straight from the adapter, so no layout is needed; an empty list still
	 * yields the not-found row.
	 */
	private static View row(KidharHaiActivity home, int listId) {
		ListView list = (ListView) home.findViewById(listId);
		return list.getAdapter().getView(0, null, list);
	}

	/** Bina's view of child Asha's tracks; Asha sent the locations. */
	private KidharHaiActivity tracksOfAsha(int markers, UserLocation... locations) throws Exception {
		// markers counts distinct places, which can be fewer than the locations sent.
		childOfBina(this, "Asha", A, locations);
		signIn("Bina", B);
		// The intent's child id is the server's id for A.
		KidharHaiActivity home = launch(KidharHaiActivity.class,
				new Intent(app, KidharHaiActivity.class).putExtra(KidharHaiActivity.KEY_CHILD_ID, KidharHaiServer.userId(A)));
		GoogleMap map = HomeTrackingTest.map(home, R.id.map_kidhar_hai);
		waitFor(() -> map.getMarkers().size() == markers);
		return home;
	}

	private static void assertSms(String to, String body) {
		// Only the last recorded SMS is checked.
		assertEquals(to, ShadowSmsService.to.get(ShadowSmsService.to.size() - 1));
		assertEquals(body, ShadowSmsService.texts.get(ShadowSmsService.texts.size() - 1));
	}

	@Test
	public void membersListChildrenAndParentsOrNotFoundAndAChildRowOpensItsTracks() throws Exception {
		// On her own, Asha has no children or parents, so each list shows a single not-found row.
		signIn("Asha", A);
		KidharHaiActivity home = members();
		assertEquals(app.getString(R.string.lbl_child_not_found), text(row(home, R.id.lst_children), R.id.txt_no_data_found));
		assertEquals(app.getString(R.string.lbl_parent_not_found), text(row(home, R.id.lst_parents), R.id.txt_no_data_found));

		// After Asha adds Bina, signing in again reloads the parents from the server.
		childOfBina(this, "Asha", A);
		signIn("Asha", A);
		assertEquals(B, text(row(members(), R.id.lst_parents), R.id.txt_parent_number));

		signIn("Bina", B);
		home = members();
		View child = row(home, R.id.lst_children);
		assertEquals("Asha", text(child, R.id.txt_child_name));
		// Clicking the child row selects her and opens her tracks.
		child.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChildLocationsFragment);
		assertEquals("Asha", KidharHaiActivity.selectedChild.getChildName());
	}

	@Test
	public void addParentTakesContactValuesAndAddsOnServerAndLocallyAndTexts() throws Exception {
		signIn("Asha", A);
		KidharHaiActivity home = members();
		home.findViewById(R.id.btn_add_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		// A picked number with spaces and a dash gives code 91 and the remaining ten digits; the
		// name field keeps only the first word of the contact name.
		String picked = "+91 98765-43210";
		KidharHaiActivity.addParentDialog.setContactValues(KidharHaiUtils.extractCountryCode(picked), picked, "Bina Kumari Sharma");
		assertEquals("91", text(form, R.id.txt_country_code));
		assertEquals("9876543210", text(form, R.id.txt_parent_number));
		assertEquals("Bina", text(form, R.id.txt_dialog_parent_name));

		// The confirmation shows code and number joined as "+919876543210"; with send SMS ticked,
		// confirming also texts the new parent.
		dialog.findViewById(R.id.btn_add_parent).performClick();
		Dialog sms = ShadowDialog.getLatestDialog();
		assertEquals("+919876543210", text(sms.getWindow().getDecorView(), R.id.txt_confirm_number));
		((CheckBox) sms.findViewById(R.id.chk_send_sms)).setChecked(true);
		confirm();
		waitFor(() -> DatabaseManager.getInstance(app).getParents().size() == 1);
		assertTrue(KidharHaiServer.userId("+919876543210") > 0);
		assertEquals("+919876543210", text(row(home, R.id.lst_parents), R.id.txt_parent_number));
		assertSms("+919876543210", app.getString(R.string.sms_parent_added, "Asha"));
	}

	@Test
	public void addParentRefusesBadNameCodeNumberAndAnExistingParent() throws Exception {
		childOfBina(this, "Asha", A);
		signIn("Asha", A);
		KidharHaiActivity home = members();
		home.findViewById(R.id.btn_add_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each row holds name, code and number. "Bo" with no code and "1234" fails all three
		// checks, listed as bullet lines in that order. "Bina Kumari Shar" fails only the name
		// check. With "22222 22222" only the repeated-parent error appears, since B is already
		// Asha's parent.
		String[][] cases = { { "Bo", "", "1234" }, { "Bina Kumari Shar", "91", "2222222222" }, { "Bina", "91", "22222 22222" } };
		String[] errors = { "\u2022 " + app.getString(R.string.error_parent_name) + "\n\u2022 " + app.getString(R.string.error_country_code)
				+ "\n\u2022 " + app.getString(R.string.error_parent_number), "\u2022 " + app.getString(R.string.error_parent_name),
				"\u2022 " + app.getString(R.string.error_repeated_parent_number) };
		for (int i = 0; i < cases.length; i++) {
			((EditText) dialog.findViewById(R.id.txt_dialog_parent_name)).setText(cases[i][0]);
			((EditText) dialog.findViewById(R.id.txt_country_code)).setText(cases[i][1]);
			((EditText) dialog.findViewById(R.id.txt_parent_number)).setText(cases[i][2]);
			dialog.findViewById(R.id.btn_add_parent).performClick();
			assertEquals(errors[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// None of the refused forms added a parent; B remains the only one.
		assertEquals(1, DatabaseManager.getInstance(app).getParents().size());
	}

	@Test
	public void removeParentDeletesOnServerAndLocallyAndTexts() throws Exception {
		childOfBina(this, "Asha", A);
		signIn("Asha", A);
		KidharHaiActivity home = members();
		// Removal goes through a confirmation. Afterwards B gets a text naming Asha, and a fresh
		// login returns no parents, so the server dropped B as well.
		row(home, R.id.lst_parents).findViewById(R.id.img_remove_parent).performClick();
		confirm();
		waitFor(() -> DatabaseManager.getInstance(app).getParents().isEmpty());
		assertEquals(app.getString(R.string.lbl_parent_not_found), text(row(home, R.id.lst_parents), R.id.txt_no_data_found));
		assertSms(B, app.getString(R.string.sms_parent_removed, "Asha"));
		signIn("Asha", A);
		assertTrue(DatabaseManager.getInstance(app).getParents().isEmpty());
	}

	@Test
	public void childTracksShowDistinctPlacesNewestFirstAndBouncingAndSwitchChild() throws Exception {
		// Chetan is a second child of Bina, with one location at latitude 10; the thread snapshot
		// lets the end of the test find timer threads started since.
		childOfBina(this, "Chetan", "+913333333333", at(10, noon(0), ""));
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Asha's three locations are 28.61 today, 28.62 yesterday and 28.61 two days ago; the
		// repeat of 28.61 is not drawn again, leaving two markers with today's first.
		KidharHaiActivity home = tracksOfAsha(2, at(28.61, noon(0), ""), at(28.62, noon(1), ""), at(28.61, noon(2), ""));
		GoogleMap map = HomeTrackingTest.map(home, R.id.map_kidhar_hai);
		Marker latest = map.getMarkers().get(0);
		assertEquals(28.61, latest.getPosition().latitude, 1e-9);
		assertEquals(KidharHaiUtils.getMyReadableTimeStamp(noon(0), false), latest.getTitle());
		assertEquals(28.62, map.getMarkers().get(1).getPosition().latitude, 1e-9);
		// The newest marker bounces: its vertical anchor goes past 1 once the animation has moved
		// it.
		waitFor(() -> latest.getAnchor()[1] > 1);
		// Only the two distinct places are kept as Asha's history.
		assertEquals(2, DatabaseManager.getInstance(app).getChildLocationHistory(KidharHaiActivity.selectedChild).size());

		LinearLayout strip = (LinearLayout) home.findViewById(R.id.ll_child_items);
		assertEquals(3, strip.getChildCount());
		// Chetan may sit at position 1 or 2, so he is found by his label, and Asha's entry is the
		// other one.
		View chetan = text(strip.getChildAt(1), R.id.txt_menu_item_child).equals("Chetan") ? strip.getChildAt(1) : strip.getChildAt(2);
		// Back to Asha before Chetan's answer comes: it is neither drawn nor stored as hers.
		chetan.performClick();
		// Switches back to Asha at once. After 1.5 s her newest marker is still first and her
		// history still has two rows, so Chetan's late answer changed neither.
		strip.getChildAt(chetan == strip.getChildAt(1) ? 2 : 1).performClick();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(28.61, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(2, DatabaseManager.getInstance(app).getChildLocationHistory(KidharHaiActivity.selectedChild).size());
		chetan.performClick();
		waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 10);
		assertEquals("Chetan's tracks", home.getSupportActionBar().getTitle());

		// Leaving the tracks stops the bounce timer's thread; home then shows both children.
		home.findViewById(R.id.menu_item_kidhar_hai).performClick();
		// Timer threads that already existed before the test are ignored; only ones started since
		// must be gone.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t))
				&& HomeTrackingTest.map(home, R.id.map_my_tracks).getMarkers().size() == 2);
	}

	private static void pick(Dialog dates, int fieldId, int daysAgo) {
		// An ACTION_UP touch on the date field opens its DatePickerDialog; the date is then set
		// daysAgo back and confirmed.
		dates.findViewById(fieldId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyRefusesMissingReversedAndOldRangesAndShowsAGoodOne() throws Exception {
		KidharHaiActivity home = tracksOfAsha(3, at(28.61, noon(0), ""), at(28.62, noon(1), ""), at(28.63, noon(3), ""));
		shadowOf(home).clickMenuItem(R.id.action_location_history);
		Dialog dates = ShadowDialog.getLatestDialog();
		// Three bad ranges: nothing picked, today to yesterday (reversed), and eight days ago to
		// today, which gets the limit message.
		int[][] ranges = { {}, { 0, 1 }, { 8, 0 } };
		int[] errors = { R.string.error_invalid_from_to_dates, R.string.error_invalid_from_to_dates, R.string.error_dates_within_limit };
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i].length > 0) {
				pick(dates, R.id.rl_from_date, ranges[i][0]);
				pick(dates, R.id.rl_to_date, ranges[i][1]);
			}
			dates.findViewById(R.id.btn_get_locations_of_child).performClick();
			assertEquals(app.getString(errors[i]), ShadowToast.getTextOfLatestToast());
		}
		// Only the from date changes; the to date is still today from the last case. The range is
		// therefore yesterday to today, showing 28.61 and 28.62 but not the place from three days
		// ago.
		pick(dates, R.id.rl_from_date, 1);
		dates.findViewById(R.id.btn_get_locations_of_child).performClick();
		GoogleMap map = HomeTrackingTest.map(home, R.id.map_kidhar_hai);
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals(28.62, map.getMarkers().get(1).getPosition().latitude, 1e-9);
	}

	@Test
	public void locateAndBuzzReachTheServerAndCallOpensTheDialer() throws Exception {
		KidharHaiActivity home = tracksOfAsha(1, at(28.61, noon(0), ""));
		int asha = KidharHaiServer.userId(A);
		shadowOf(home).clickMenuItem(R.id.action_kidhar_hai);
		confirm();
		// Each request is confirmed first; the toast names the child, and the server counts one
		// request of each kind.
		waitFor(() -> "Please wait while we get current location of Asha".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, KidharHaiServer.locateRequests(asha));
		shadowOf(home).clickMenuItem(R.id.action_buzz);
		confirm();
		waitFor(() -> "The buzz request sent to Asha's mobile".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, KidharHaiServer.buzzRequests(asha));
		shadowOf(home).clickMenuItem(R.id.action_call);
		// Call starts ACTION_VIEW on a tel: URI with the child's number; it does not place the
		// call itself.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:" + A, call.getDataString());
	}

	@Test
	public void removeChildDeletesItsRowsOnServerTextsItAndGoesHome() throws Exception {
		KidharHaiActivity home = tracksOfAsha(1, at(28.61, noon(0), ""));
		shadowOf(home).clickMenuItem(R.id.action_remove_child);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chk_send_sms)).setChecked(true);
		confirm();
		waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof KidharHaiFragment);
		DatabaseManager dm = DatabaseManager.getInstance(app);
		assertTrue(dm.getChilds().isEmpty());
		// selectedChild still refers to Asha, whose history rows are gone; a fresh sign-in as Bina
		// brings no children back from the server.
		assertTrue(dm.getChildLocationHistory(KidharHaiActivity.selectedChild).isEmpty());
		assertSms(A, app.getString(R.string.sms_child_removed, "Bina"));
		signIn("Bina", B);
		assertTrue(dm.getChilds().isEmpty());
	}

	private static String firstRow(FragmentActivity details, int page) {
		for (Fragment f : details.getSupportFragmentManager().getFragments()) {
			// Pages are matched by their collection index among the created fragments. A page
			// whose view is not yet built is passed over, and null is returned when none matches,
			// so waitFor keeps polling.
			if (f != null && f.getArguments().getInt(LocationDetailsFragment.ARG_COLLECTION_INDEX) == page && f.getView() != null) {
				ListView list = (ListView) f.getView().findViewById(R.id.lst_location_details);
				return text(list.getAdapter().getView(0, null, list), R.id.txt_location_detail_address);
			}
		}
		return null;
	}

	@Test
	public void locationDetailsShowOnePagePerDayWithGivenOrLookedUpAddresses() throws Exception {
		KidharHaiActivity home = tracksOfAsha(3, at(28.61, noon(0), ""), at(28.62, noon(1), "MG Road"), at(28.63, noon(3), ""));
		shadowOf(home).clickMenuItem(R.id.action_location_details_kidhar_hai);
		FragmentActivity details = (FragmentActivity) followStartedActivity();
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		// The oldest page's title is its date as dd MMM yyyy in the default locale; the newest two
		// read Today and Yesterday.
		String older = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(noon(3));
		assertEquals(Arrays.asList("Today", "Yesterday", older), Arrays.asList(pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
		// Today's location has no address, so its row shows the coordinates to five decimals after
		// "Near"; yesterday's keeps the given "MG Road".
		waitFor(() -> "Near 28.61000, 77.20000".equals(firstRow(details, 0)));
		assertEquals("MG Road", firstRow(details, 1));
	}
}
