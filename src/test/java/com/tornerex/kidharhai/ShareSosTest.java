/*
 * Covers sharing a picked location, the SOS widget and its countdown screen, and the list of
 * received SOS requests. Location fixes are fed through giveFix, GPS is switched with gps, and
 * incoming texts are delivered with deliverSms; outgoing texts are read from ShadowSmsService's
 * static to and texts lists, in send order. Maps are checked through the markers kept by the
 * GoogleMap class, and timers are driven by advancing the main looper's clock with idleFor rather
 * than by waiting.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.core.SMSHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.fragments.KidharHaiFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import stubserver.KidharHaiServer;

/** Share location, the SOS widget and countdown, SOS requests. */
public class ShareSosTest extends AppTestBase {

	/**
	 * The signed-in user and two parents; SMS recipients and message texts are compared with these
	 * numbers.
	 */
	static final String ASHA = "+919800000010", PAPA = "+919800000001", MAMA = "+919800000002";

	/**
	 * Advances the main looper clock and runs every task that falls due within that time, delayed
	 * ones included.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	KidharHaiActivity shareScreen() {
		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		home.findViewById(R.id.menu_item_share_location).performClick();
		// Advances 2.5 s so that tasks the share screen posts with a delay up to that time have
		// run before the map is read.
		idle(2500);
		return home;
	}

	static void assertOnlyMarker(double latitude, double longitude, GoogleMap map) {
		// Exactly one marker: each new point must replace the previous one rather than add to it.
		assertEquals(1, map.getMarkers().size());
		// 1e-4: a tapped marker bounces into place and may come to rest a few metres off.
		assertEquals(latitude, map.getMarkers().get(0).getPosition().latitude, 1e-4);
		assertEquals(longitude, map.getMarkers().get(0).getPosition().longitude, 1e-4);
	}

	Activity pressSosWidget() throws Exception {
		// The widget's SOS action is broadcast; after idling, the receiver has started the screen
		// that followStartedActivity returns.
		app.sendBroadcast(new Intent(app, WidgetSOS.class).setAction(WidgetSOS.ACTION_SOS));
		shadowOf(Looper.getMainLooper()).idle();
		return followStartedActivity();
	}

	@Test
	public void shareLocationShowsSavedPointLocateMeAndTapAndSharesMapLink() throws Exception {
		signIn("Asha", ASHA);
		gps(true);
		// A fix saved before the screen opens must appear as its first marker.
		new LocationHandler(app).saveLocation(giveFix(28.5, 77.1));
		waitForTasks();
		KidharHaiActivity home = shareScreen();
		GoogleMap map = HomeTrackingTest.map(home, R.id.map_share_location);
		assertOnlyMarker(28.5, 77.1, map);

		home.findViewById(R.id.btn_locate_me).performClick();
		giveFix(28.6139391, 77.2090212);
		idle(100);
		assertOnlyMarker(28.6139391, 77.2090212, map);

		// The listener is called directly, because this map draws nothing that could be tapped.
		map.getOnMapClickListener().onMapClick(new LatLng(19.0760123, 72.8777456));
		idle(2000);
		assertOnlyMarker(19.0760123, 72.8777456, map);

		// A locale with a decimal comma still shares a readable link.
		Locale locale = Locale.getDefault();
		// German formatting writes decimals with a comma; the default is reset right after the
		// click so later code is unaffected.
		Locale.setDefault(Locale.GERMANY);
		shadowOf(home).clickMenuItem(R.id.action_share_location);
		Locale.setDefault(locale);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Asha has shared a location with you", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Coordinates are rounded to five decimals: 19.0760123 becomes 19.07601 and 72.8777456
		// becomes 72.87775, with dots despite the locale.
		assertEquals("I am here: http://maps.google.com/maps?q=19.07601,72.87775\nShared via Kidhar Hai", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNothingPickedToastsAndSharesNothing() throws Exception {
		signIn("Asha", ASHA);
		gps(true);
		KidharHaiActivity home = shareScreen();
		home.findViewById(R.id.btn_locate_me).performClick();
		// No fix is given; after 31 s of looper time the app has stopped waiting and shows the
		// failure toast.
		idle(31000);
		assertEquals(app.getString(R.string.message_location_read_unsuccessful), ShadowToast.getTextOfLatestToast());

		shadowOf(home).clickMenuItem(R.id.action_share_location);
		assertEquals(app.getString(R.string.error_location_not_selected), ShadowToast.getTextOfLatestToast());
		// Nothing is picked, so no chooser is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void sosWidgetOpensHomeWithSosNoteWithoutParentsElseTheCountdown() throws Exception {
		signIn("Asha", ASHA);
		gps(true);
		// With no parents stored, the widget opens home on the Kidhar Hai fragment with the
		// add-parent dialog.
		KidharHaiActivity home = (KidharHaiActivity) pressSosWidget();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof KidharHaiFragment);
		Dialog addParent = ShadowDialog.getLatestDialog();
		assertTrue(addParent.isShowing());
		((EditText) addParent.findViewById(R.id.txt_dialog_parent_name)).setText("Papa");
		((EditText) addParent.findViewById(R.id.txt_country_code)).setText("91");
		((EditText) addParent.findViewById(R.id.txt_parent_number)).setText("9800000001");
		addParent.findViewById(R.id.btn_add_parent).performClick();
		// After adding a parent, the latest dialog is the SOS confirmation, whose note starts with
		// the SOS text.
		String note = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirmation_note)).getText().toString();
		assertTrue(note, note.startsWith(app.getString(R.string.dialog_sms_sos_note)));
		// The SOS goes to this parent even when the server can't be reached to store them.
		KidharHaiServer.stop();
		confirm();
		giveFix(28.6139391, 77.2090212);
		waitFor(() -> ShadowSmsService.texts.stream().anyMatch(text -> text.startsWith("Kidhar Hai SOS")));
		// Code 91 and 9800000001 are joined into +919800000001, which is PAPA.
		assertEquals(PAPA, ShadowSmsService.to.get(0));

		DatabaseManager.getInstance(app).addParent(new Parent("Papa", PAPA));
		// Once a parent is stored, the widget goes straight to the countdown screen.
		assertTrue(pressSosWidget() instanceof SOSActivity);
	}

	@Test
	public void sosCountdownTextsLocationToEveryParentUnlessCancelledOrBack() throws Exception {
		signIn("Asha", ASHA);
		DatabaseManager.getInstance(app).addParent(new Parent("Papa", PAPA));
		DatabaseManager.getInstance(app).addParent(new Parent("Mama", MAMA));
		// With this on, the SOS text ends with the sender's own number.
		SharedPrefs.setSendNumberOnSOS(app, true);
		gps(false);
		// Cancelling and going back both stop the countdown; the exact list checked later shows
		// that these two runs sent nothing.
		pressSosWidget().findViewById(R.id.btn_sos_cancel).performClick();
		idle(11000);
		pressSosWidget().onBackPressed();
		idle(11000);

		gps(true);
		SOSActivity sos = (SOSActivity) pressSosWidget();
		// After 5 s the timer reads 4, and by 10 s the screen has finished and sending has
		// started.
		idle(5000);
		assertEquals("4", text(sos, R.id.txt_timer));
		idle(5000);
		assertTrue(sos.isFinishing());
		giveFix(28.6139391, 77.2090212);
		waitFor(() -> ShadowSmsService.to.size() >= 2);
		assertEquals(Arrays.asList(PAPA, MAMA), ShadowSmsService.to);
		// Index 1 is the text to MAMA; coordinates appear at five decimals, 28.6139391 as
		// 28.61394.
		assertEquals("Kidhar Hai SOS: Asha needs help!\nhttp://maps.google.com/maps?q=28.61394,77.20902\nAccuracy: ~12 meters\n"
				+ "Address: Near 28.61394, 77.20902\nNumber: " + ASHA, ShadowSmsService.texts.get(1));

		// A screen recreated mid-countdown (rotated) still texts each parent once.
		ShadowSmsService.to.clear();
		// The first screen keeps counting while a second is built and recreated, so after 11 s two
		// countdowns have expired.
		Robolectric.buildActivity(SOSActivity.class).setup().recreate();
		idle(11000);
		giveFix(28.6139391, 77.2090212);
		waitFor(() -> ShadowSmsService.to.size() >= 2);
		// A real one-second pause, then idling, gives any duplicate send time to arrive before the
		// count is checked exactly.
		Thread.sleep(1000);
		idle(100);
		assertEquals(Arrays.asList(PAPA, MAMA), ShadowSmsService.to);
	}

	@Test
	public void sosSmsBecomesRequestThatOpensItsLocation() throws Exception {
		signIn("Asha", ASHA);
		DatabaseManager.getInstance(app).addParent(new Parent("Papa", PAPA));
		gps(true);
		// The SOS is sent directly, and its own text is then delivered back as an incoming SMS
		// from ASHA to create a request.
		new SMSHandler(app, SMSHandler.TYPE_SOS).sendDeviceLocation();
		giveFix(28.6139391, 77.2090212);
		waitFor(() -> ShadowSmsService.texts.size() == 1);
		deliverSms(ASHA, ShadowSmsService.texts.get(0));

		SOSRequestListActivity list = launch(SOSRequestListActivity.class, null);
		ListView rows = (ListView) list.findViewById(R.id.lst_sos_request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SOS from Asha (" + ASHA + ")", text(list, R.id.txt_sos_request_title));
		rows.getChildAt(0).performClick();
		SOSUserLocationActivity location = (SOSUserLocationActivity) followStartedActivity();
		assertEquals("SOS from Asha (" + ASHA + ")", text(location, R.id.txt_sos_title));
		String message = text(location, R.id.txt_sos_message);
		// Only the start and end are fixed; the text between the brackets is not checked.
		assertTrue(message, message.startsWith("Near 28.61394, 77.20902\n(") && message.endsWith(")\nAccuracy: ~12 meters"));
		assertOnlyMarker(28.61394, 77.20902, ((SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map_sos_user_location)).getMap());

		location.findViewById(R.id.lnk_follow_on_map).performClick();
		Intent follow = shadowOf(app).getNextStartedActivity();
		// The point comes from the SMS at five decimals, so the geo URI shows 28.613940 with six.
		assertEquals("geo:28.613940,77.209020", follow.getDataString());

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		shadowOf(location).clickMenuItem(R.id.action_share_location);
		Locale.setDefault(locale);
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text must keep dots under the comma-decimal locale as well.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nSee on map: http://maps.google.com/maps?q=28.61394,77.20902\n"));
	}

	@Test
	public void sosRequestsDeleteOneClearAllAndToastWhenNone() throws Exception {
		// Requests are made from incoming texts alone, with no user signed in.
		deliverSms(PAPA, "Kidhar Hai SOS: Papa needs help!\nhttp://maps.google.com/maps?q=19.07601,72.87775\nAccuracy: ~20 meters");
		deliverSms(MAMA, "Kidhar Hai SOS: Mama needs help!\nhttp://maps.google.com/maps?q=19.1,72.9\nAccuracy: ~30 meters");
		SOSRequestListActivity list = launch(SOSRequestListActivity.class, null);
		ListView rows = (ListView) list.findViewById(R.id.lst_sos_request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows.getCount());

		// The second row's title is kept so the test can check that deleting the first leaves this
		// one.
		CharSequence kept = ((TextView) rows.getChildAt(1).findViewById(R.id.txt_sos_request_title)).getText();
		rows.getChildAt(0).findViewById(R.id.img_remove_sos_request).performClick();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		assertEquals(kept, text(list, R.id.txt_sos_request_title));

		// Clearing all asks for confirmation, then the list shows the no-data label.
		list.findViewById(R.id.btn_delete_sos_requests).performClick();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.lbl_sos_request_not_found), text(list, R.id.txt_no_data_found));

		list.findViewById(R.id.btn_delete_sos_requests).performClick();
		// With no requests left, the button only toasts the same label instead of asking again.
		assertEquals(app.getString(R.string.lbl_sos_request_not_found), ShadowToast.getTextOfLatestToast());
	}
}
