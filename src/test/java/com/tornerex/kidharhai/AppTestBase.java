/*
 * Base for the Robolectric tests. Before each test it starts and resets KidharHaiServer on port
 * 8765, clears the recorded SMS lists and takes the application; after each test it waits out
 * queued AsyncTasks and clears static state. The helpers wait on background work: waitForTasks
 * drains the serial AsyncTask queue, waitFor polls a condition, and await turns an API callback
 * into a return value. Other helpers sign a member in through the real login call and feed the app
 * GPS locations and incoming SMS as the platform would deliver them. Each waiting helper idles the
 * main looper so posted results run.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.utils.CustomException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.KidharHaiServer;

/**
 * Runs each test against the app as the manifest starts it and the stub server on this machine,
 * with a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Set in startServer, so it holds a value only while a test runs.
	 */
	protected android.app.Application app;

	@Before
	public void startServer() {
		// start is called for every test; reset then clears whatever the previous test stored on
		// the server.
		KidharHaiServer.start(8765);
		KidharHaiServer.reset();
		ShadowSmsService.to.clear();
		ShadowSmsService.texts.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void forgetStaticState() throws Exception {
		// Tasks still queued could write into the next test's database, so they finish before the
		// singleton is dropped.
		waitForTasks();
		// Clearing the static instance field by reflection drops the DatabaseManager singleton
		// that this test used.
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Static fields of the activity outlive each test's application, so they are reset by
		// hand.
		KidharHaiActivity.selectedChild = null;
		KidharHaiActivity.punchCurrentLocation = false;
	}

	/** Waits for the AsyncTasks started so far, which the serial executor runs in order. */
	protected static void waitForTasks() throws Exception {
		// The serial executor runs tasks one after another, so this countdown runs only after
		// every task queued before it; idling the main looper afterwards runs the results those
		// tasks posted back.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The test fails if the queue does not drain within ten seconds.
		assertTrue("tasks not done in time", done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, waiting for background work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, about every 20 ms, and the test fails once ten
		// seconds pass without it holding.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Makes a server call and waits for its callback's answer: what onSuccess or onFailure got. */
	protected static <T> Object await(Class<T> callbackType, Consumer<T> call) throws Exception {
		// The one-element array lets the proxy's lambda write the answer that the waiting thread
		// reads.
		final Object[] answer = new Object[1];
		call.accept(callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] { callbackType },
				(proxy, method, args) -> {
					// Any method whose name starts with "on" counts, so both onSuccess and
					// onFailure end the wait; a null first argument leaves the answer unset, and
					// the wait then runs into its ten-second limit.
					if (method.getName().startsWith("on")) {
						answer[0] = args[0];
					}
					return null;
				})));
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Registers the member on the stub server and stores the session as a login does; children
	 * and parents come from the server.
	 */
	protected void signIn(final String name, final String number) throws Exception {
		Object answer = await(KidharHaiAPI.OnLoginCallback.class,
				callback -> KidharHaiAPI.login(app, name, number, "secret1", "device-" + number, callback));
		// A failed login arrives as a CustomException and fails the test with its message;
		// otherwise the answer is the session JSON with token, children and parents.
		if (answer instanceof CustomException) {
			throw new AssertionError(((CustomException) answer).getMessage());
		}
		JSONObject session = (JSONObject) answer;
		useToken(session.getString("token"));
		// The session is stored in this order: local credentials, then the user row, then the
		// server's children and parents, and finally login status 4.
		SharedPrefs.addKidharHaiCredentials(app, name, number, "1234");
		DatabaseManager.getInstance(app).addUser(new User(0, name, number, 4321, "device-" + number));
		new Child().saveChildList(app, session.getJSONArray("children"));
		new Parent().saveParentList(app, session.getJSONArray("parents"));
		SharedPrefs.setLoginStatus(app, 4);
	}

	/** Logs out of the stub server's point of view by forgetting the app's token. */
	protected void expireToken() {
		// KidharHaiServer never issued this token, so authenticated calls are refused.
		useToken("no-such-token");
	}

	protected void useToken(String token) {
		// The token is saved before setAuthToken is called, because setAuthToken is given only the
		// context.
		SharedPrefs.setAuthToken(app, token);
		KidharHaiAPI.setAuthToken(app);
	}

	protected void gps(boolean on) {
		// Only the GPS provider changes; the network provider keeps its state.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Taps the positive button of the confirmation dialog on screen. */
	protected static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_positive).performClick();
	}

	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// setup takes the activity through create, start and resume, and makes it visible.
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(activityClass) : Robolectric.buildActivity(activityClass, intent);
		return controller.setup().get();
	}

	/** The next activity that the app started, launched as the system would. */
	protected Activity followStartedActivity() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		// The intent must name a component, whose class is then built as the activity.
		assertTrue("no activity was started", next != null);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, next).setup().get();
	}

	/** A GPS fix of that time, 20 metres accurate. */
	protected static Location fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(time);
		return location;
	}

	/** Gives the location providers a fix, as the device would. */
	protected static Location giveFix(double latitude, double longitude) {
		// The location is stamped with both wall-clock time and elapsed realtime, and its accuracy
		// becomes 12 metres instead of the 20 that fix sets.
		Location location = fix(latitude, longitude, System.currentTimeMillis());
		location.setAccuracy(12);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The shadow hands the location to the listeners registered for its provider.
		shadowOf(lm).simulateLocation(location);
		return location;
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Delivers an SMS to the phone as the radio would: SMS-DELIVER PDUs in UCS-2, one per 70
	 * characters, broadcast as SMS_RECEIVED.
	 */
	protected static void deliverSms(String from, String body) throws Exception {
		// The sender's digits become swapped semi-octets, padded with F when their count is odd:
		// "+912222222222" gives twelve digits, a length of 0C and "192222222222".
		String digits = from.replaceAll("\\D", "");
		String numberOctets = swapSemiOctets(digits.length() % 2 == 1 ? digits + "F" : digits);
		java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		// Year, month, day, hour, minute and second, each as two digits, then a zero time zone,
		// all swapped pairwise like the number.
		String time = swapSemiOctets(String.format(java.util.Locale.US, "%02d%02d%02d%02d%02d%02d00", now.get(java.util.Calendar.YEAR) % 100,
				now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DATE), now.get(java.util.Calendar.HOUR_OF_DAY),
				now.get(java.util.Calendar.MINUTE), now.get(java.util.Calendar.SECOND)));
		java.util.List<Object> pdus = new java.util.ArrayList<Object>();
		// UCS-2 uses two bytes per character, so 70 characters fill the 140-byte user data. A
		// 150-character body gives PDUs of 70, 70 and 10 characters, and an empty body gives none.
		for (int start = 0; start < body.length(); start += 70) {
			byte[] text = body.substring(start, Math.min(body.length(), start + 70)).getBytes("UTF-16BE");
			// The PDU is laid out as: no service-centre address, the SMS-DELIVER first octet, the
			// sender's digit count and type (91 with "+", else 81), its digits, then protocol id
			// 00 and data coding 08 for UCS-2, the time stamp, the user-data length in bytes and
			// the text.
			StringBuilder hex = new StringBuilder("0004");
			hex.append(String.format("%02X", digits.length())).append(from.startsWith("+") ? "91" : "81").append(numberOctets);
			hex.append("0008").append(time).append(String.format("%02X", text.length));
			for (byte b : text) {
				hex.append(String.format("%02X", b));
			}
			pdus.add(hexToBytes(hex.toString()));
		}
		Intent intent = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", pdus.toArray());
		// "3gpp" tells the receiver which PDU format to parse.
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling runs the receivers that the broadcast reached.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String swapSemiOctets(String digits) {
		StringBuilder swapped = new StringBuilder();
		// Swaps each pair of characters, so "123456" becomes "214365"; the input must have even
		// length, which the F padding ensures.
		for (int i = 0; i < digits.length(); i += 2) {
			swapped.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		return swapped.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
