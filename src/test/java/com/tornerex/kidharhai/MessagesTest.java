/*
 * Drives the app's receivers under Robolectric with simulated push broadcasts, SMS and phone-state
 * changes, then checks the siren, the notification, server uploads and outgoing texts. The helpers
 * `push` and `call` build the broadcasts and idle the main looper, so each receiver has run before
 * the test asserts anything. `sounding` reads the static `siren` field of `KidharHaiUtils` by
 * reflection, and `quiet` stops the siren before every test, since that static state would
 * otherwise carry from one test into the next. Each test signs in before sending anything.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.fragments.ChildLocationsFragment;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.KidharHaiServer;

/** Push messages, including a parent's locate on the child's phone, buzz-code SMS and missed calls. */
public class MessagesTest extends AppTestBase {

	/**
	 * RAVI is the signed-in child phone in these tests, and PAPA is the parent that sends codes,
	 * calls, or receives the texted location.
	 */
	static final String RAVI = "+919800000020", PAPA = "+919800000001";

	/** Whether the siren is sounding: played and not yet stopped. */
	static boolean sounding() {
		// The field is read by name, so renaming it in KidharHaiUtils breaks this check at run
		// time and not at compile time.
		return ReflectionHelpers.getStaticField(KidharHaiUtils.class, "siren") != null;
	}

	@Before
	public void quiet() {
		// A siren left playing by an earlier test in the same JVM would make sounding() true
		// before anything is pushed.
		KidharHaiUtils.stopSiren();
	}

	/**
	 * The extras alternate key then value, so push("type", "locate") adds one extra; an odd count
	 * throws ArrayIndexOutOfBoundsException at extras[i + 1].
	 */
	void push(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		// Idling runs the receiver now, so the assertions that follow already see what it did.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locatePushSendsLocationToServerUnlessTrackingOff() throws Exception {
		signIn("Ravi", RAVI);
		gps(true);
		// With tracking status 2, the fix given after the push must leave the local location table
		// empty; with status 0, the same push must upload one location.
		SharedPrefs.setTrackingStatus(app, 2);
		push("type", "locate");
		giveFix(28.5, 77.1);
		// Lets any work posted while the fix was handled run before the table is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DatabaseManager.getInstance(app).getLocations().isEmpty());

		SharedPrefs.setTrackingStatus(app, 0);
		push("type", "locate");
		giveFix(28.6139391, 77.2090212);
		// Polls, because the upload finishes off the test thread; exactly one location must be
		// recorded for this number.
		waitFor(() -> KidharHaiServer.locations(RAVI) == 1);
	}

	@Test
	public void buzzPushPlaysSirenUntilStopBuzzButton() throws Exception {
		signIn("Ravi", RAVI);
		push("type", "buzz");
		assertTrue(sounding());
		StopBuzzActivity stop = (StopBuzzActivity) followStartedActivity();
		stop.findViewById(R.id.btn_stop_buzz).performClick();
		assertFalse(sounding());
		assertTrue(stop.isFinishing());

		// The second round checks that leaving the stop screen with Back also silences the siren.
		push("type", "buzz");
		followStartedActivity().onBackPressed();
		assertFalse(sounding());
	}

	@Test
	public void childLocationPushNotifiesAndOpensThatChildsTracks() throws Exception {
		signIn("Ravi", RAVI);
		// The child adds the parent on the server before the parent signs in on this device.
		await(KidharHaiAPI.OnAddParentCallback.class, callback -> KidharHaiAPI.addParent(app, PAPA, "Papa", callback));
		signIn("Papa", PAPA);

		// The id is turned into a string because every push extra is passed as a string.
		String ravi = String.valueOf(KidharHaiServer.userId(RAVI));
		push("type", "child_location", KidharHaiActivity.KEY_CHILD_ID, ravi, KidharHaiActivity.KEY_ADDRESS, "Near the school",
				KidharHaiActivity.KEY_LATITUDE, "28.61394", KidharHaiActivity.KEY_LONGITUDE, "77.20902",
				KidharHaiActivity.KEY_ACCURACY, "12", KidharHaiActivity.KEY_TIMESTAMP, "" + System.currentTimeMillis());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Ravi: Near the school", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The saved intent is what the notification's PendingIntent would fire, so building the
		// activity from it stands in for a tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		KidharHaiActivity tracks = Robolectric.buildActivity(KidharHaiActivity.class, tap).setup().get();
		assertEquals("Ravi's tracks", tracks.getSupportActionBar().getTitle().toString());
		assertTrue(tracks.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChildLocationsFragment);
	}

	@Test
	public void smsWithBuzzCodePlaysSirenOtherCodeDoesNot() throws Exception {
		signIn("Ravi", RAVI);
		// Of the two bodies, only the second may sound the siren; the first must start no activity
		// at all.
		deliverSms(PAPA, "Buzz 1234");
		assertFalse(sounding());
		assertNull(shadowOf(app).getNextStartedActivity());

		deliverSms(PAPA, "Buzz 4321");
		assertTrue(sounding());
		assertTrue(followStartedActivity() instanceof StopBuzzActivity);
	}

	/**
	 * Each state is broadcast in turn with the same number, idling after each one, so the receiver
	 * sees the sequence a real call produces; RINGING then IDLE with no OFFHOOK is a missed call.
	 */
	void call(String number, String... states) {
		for (String state : states) {
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void missedCallFromParentWithToggleOnTextsLocation() throws Exception {
		signIn("Ravi", RAVI);
		DatabaseManager.getInstance(app).addParent(new Parent("Papa", PAPA));
		String ringing = TelephonyManager.EXTRA_STATE_RINGING, idle = TelephonyManager.EXTRA_STATE_IDLE;
		gps(false);
		SharedPrefs.setSendLocationOnMissCall(app, true);
		// The next three calls must send nothing: an unknown caller, an answered call (OFFHOOK),
		// and a missed call made while the toggle is off.
		call("+919811111111", ringing, idle);
		call(PAPA, ringing, TelephonyManager.EXTRA_STATE_OFFHOOK, idle);
		SharedPrefs.setSendLocationOnMissCall(app, false);
		call(PAPA, ringing, idle);

		gps(true);
		SharedPrefs.setSendLocationOnMissCall(app, true);
		call(PAPA, ringing, idle);
		giveFix(28.6139391, 77.2090212);
		// The text goes out only after the fix arrives, so the test waits for ShadowSmsService to
		// record a recipient.
		waitFor(() -> ShadowSmsService.to.size() > 0);
		assertEquals(Arrays.asList(PAPA), ShadowSmsService.to);
		String text = ShadowSmsService.texts.get(0);
		// The coordinates are rounded to five decimals: 28.6139391 becomes 28.61394 and 77.2090212
		// becomes 77.20902.
		assertTrue(text, text.startsWith("Kidhar Hai location: Ravi is here.\nhttp://maps.google.com/maps?q=28.61394,77.20902\n"));
	}
}
