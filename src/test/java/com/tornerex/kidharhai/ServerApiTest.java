/*
 * Exercises the server client through the screens and through direct KidharHaiAPI calls against
 * the stub server, including its error answers. The tests cover a known number leading to login, a
 * launch refreshing children and parents, an expired token ending the session, login failure
 * toasts, server errors when managing parents and children, and locations sent by a child being
 * queried by its parent. `failure` turns an answer that must be an error into its message.
 * `onOtherPhone` swaps in another member's token for a few calls and puts this device's token back
 * afterwards, so one emulated phone can act as two members.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocation;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.utils.CustomException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.KidharHaiServer;

/** Issue 3: the server client as the screens use it, against the stub server, and its error paths. */
public class ServerApiTest extends AppTestBase {

	private static final String PARENT = "+919800000001";
	private static final String CHILD = "+919800000002";

	/** The message of an answer that must be a failure. */
	private static String failure(Object answer) {
		// Any answer that is not a CustomException fails the test, and the assertion message shows
		// what came back instead.
		assertTrue("expected a failure, got " + answer, answer instanceof CustomException);
		return ((CustomException) answer).getMessage();
	}

	/** Number entry, as the user does it: number typed, Next, then Proceed in the confirmation. */
	private Activity enterNumber(String digits) {
		AcceptUserNumberActivity screen = launch(AcceptUserNumberActivity.class, null);
		((EditText) screen.findViewById(R.id.txt_user_mobile_number)).setText(digits);
		screen.findViewById(R.id.btn_accept_number_next).performClick();
		confirm();
		return screen;
	}

	@Test
	public void aNumberWithAnAccountGoesToTheLoginWithItsName() throws Exception {
		signIn("Asha", PARENT);
		Activity screen = enterNumber("9800000001");
		// The number screen closes once the server reports an existing account; the flag 0 and the
		// stored name show the app chose the login path.
		waitFor(screen::isFinishing);
		assertEquals(0, SharedPrefs.getFlagUserType(app));
		assertEquals("Asha", SharedPrefs.getKidharHaiCredentials(app).getUserName());
	}

	/** What another member's phone does: logs in as that member and makes the calls with its token. */
	private void onOtherPhone(String name, String number, Callable<?> calls) throws Exception {
		// This device's token is saved first and restored in the finally block even if a call
		// throws, so later steps act as this device's own user.
		String mine = SharedPrefs.getAuthToken(app);
		JSONObject session = (JSONObject) await(KidharHaiAPI.OnLoginCallback.class,
				callback -> KidharHaiAPI.login(app, name, number, "other1", "device-other", callback));
		useToken(session.getString("token"));
		try {
			calls.call();
		} finally {
			useToken(mine);
		}
	}

	@Test
	public void launchRefreshesChildrenAndParentsFromTheServer() throws Exception {
		signIn("Asha", PARENT);
		// The child adds this parent from another phone, so the local database on this device
		// holds no children until something refreshes it.
		onOtherPhone("Ravi", CHILD, () -> await(KidharHaiAPI.OnAddParentCallback.class,
				callback -> KidharHaiAPI.addParent(app, PARENT, "Mom", callback)));
		assertTrue(DatabaseManager.getInstance(app).getChilds().isEmpty());

		launch(SplashActivity.class, null);
		// The splash screen must fetch the member lists before it opens home.
		waitFor(() -> DatabaseManager.getInstance(app).getChilds().size() == 1);
		assertEquals(KidharHaiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Child child = DatabaseManager.getInstance(app).getChilds().get(0);
		assertEquals(KidharHaiServer.userId(CHILD), child.getId());
		assertEquals("Ravi", child.getChildName());
		assertEquals(CHILD, child.getChildNumber());
	}

	@Test
	public void expiredTokenEndsTheSessionAndOpensNumberEntry() throws Exception {
		signIn("Asha", PARENT);
		expireToken();
		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		waitFor(() -> SharedPrefs.getLoginStatus(app) == 0);
		waitFor(home::isFinishing);
		Intent next;
		// Skips any activities started before number entry; if none matches, next becomes null and
		// the loop throws.
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(AcceptUserNumberActivity.class.getName()));
		assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
		assertEquals("", SharedPrefs.getAuthToken(app));
		// Ending the session clears the token and user details but keeps the previous number.
		assertEquals(PARENT, SharedPrefs.getPrevUserNumber(app));
		assertNull(DatabaseManager.getInstance(app).getUserDetails());
	}

	@Test
	public void loginFailuresToastAReadableMessage() throws Exception {
		// The account is made through another phone's login; because the token is restored
		// afterwards, this device itself holds none.
		onOtherPhone("Asha", PARENT, () -> null); // the account was made on another phone
		SharedPrefs.addKidharHaiCredentials(app, "Asha", PARENT, "1234");
		SharedPrefs.setFlagUserType(app, 0);
		// Status 2 with flag 0 opens the password screen in login mode for that number.
		SharedPrefs.setLoginStatus(app, 2);
		AcceptUserPasswordActivity screen = launch(AcceptUserPasswordActivity.class, null);
		((EditText) screen.findViewById(R.id.txt_registered_user_password)).setText("wrong1");
		screen.findViewById(R.id.btn_accept_password_login).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals("", SharedPrefs.getAuthToken(app));
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the server stopped, the next login fails to connect; resetting the toasts first
		// means the wait below sees only the new message.
		KidharHaiServer.stop();
		ShadowToast.reset();
		screen.findViewById(R.id.btn_accept_password_login).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to reach the server, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parentsAndChildrenAreManagedOnTheServer() throws Exception {
		signIn("Ravi", CHILD);
		await(KidharHaiAPI.OnAddParentCallback.class, callback -> KidharHaiAPI.addParent(app, PARENT, "Mom", callback));
		// The server rejects adding the same parent twice and removing a number that is not a
		// parent, and each error message is checked word for word.
		assertEquals("This parent is already added", failure(await(KidharHaiAPI.OnAddParentCallback.class,
				callback -> KidharHaiAPI.addParent(app, PARENT, "Mom", callback))));
		assertEquals("This number is not in your parents list", failure(await(KidharHaiAPI.OnRemoveParentCallback.class,
				callback -> KidharHaiAPI.removeParent(app, "+919800000009", callback))));

		signIn("Asha", PARENT);
		Child child = DatabaseManager.getInstance(app).getChilds().get(0);
		// The parent's first child is the one added above, and it is expected to have type 0.
		assertEquals(0, child.getChildType());

		await(KidharHaiAPI.OnRemoveChildCallback.class, callback -> KidharHaiAPI.removeChild(app, child.getId(), callback));
		// Once the child is removed, a buzz to it is refused and the server lists no children.
		assertEquals("This member is not your child", failure(await(KidharHaiAPI.OnCallBuzzCallback.class,
				callback -> KidharHaiAPI.callBuzz(app, child.getId(), callback))));
		JSONObject members = (JSONObject) await(KidharHaiAPI.OnGetChildsAndParentsCallback.class,
				callback -> KidharHaiAPI.getChildsAndParents(app, callback));
		assertEquals(0, members.getJSONArray("children").length());
	}

	@Test
	public void locationsSentByAChildReachItsParent() throws Exception {
		// Taken once, so every offset below compares exactly with the timestamps the server
		// returns.
		long now = System.currentTimeMillis();
		signIn("Ravi", CHILD);
		await(KidharHaiAPI.OnAddParentCallback.class, callback -> KidharHaiAPI.addParent(app, PARENT, "Mom", callback));
		LocationHandler handler = new LocationHandler(app);
		// The fixes are three hours and one hour old, since 3600000 ms is one hour.
		handler.saveLocation(fix(28.6, 77.2, now - 3 * 3600000));
		handler.saveLocation(fix(28.7, 77.3, now - 3600000));
		handler.checkAndUpdateLocationsOnServer();
		waitForTasks();
		// Uploading runs as a task, so the test waits until the local unsynced queue is empty.
		waitFor(() -> DatabaseManager.getInstance(app).getUnsyncedLocations().isEmpty());
		assertEquals(2, KidharHaiServer.locations(CHILD));

		signIn("Asha", PARENT);
		@SuppressWarnings("unchecked")
		List<ChildLocation> last = (List<ChildLocation>) await(KidharHaiAPI.OnGetChildrenLocationsCallback.class,
				callback -> KidharHaiAPI.getChildrenLocations(app, callback));
		// Only the latest fix per child comes back: one entry, at latitude 28.7, with the address
		// the stub server formats to five decimals.
		assertEquals(1, last.size());
		assertEquals(28.7, last.get(0).getLatitude(), 1e-9);
		assertEquals("Ravi", last.get(0).getChild().getChildName());
		assertEquals("Near 28.70000, 77.30000", last.get(0).getAddress());

		Child child = DatabaseManager.getInstance(app).getChilds().get(0);
		@SuppressWarnings("unchecked")
		List<ChildLocationHistory> latest = (List<ChildLocationHistory>) await(KidharHaiAPI.OnGetChildLocationsCallback.class,
				callback -> KidharHaiAPI.getChildLocations(app, child, 0, 0, callback));
		// A range of 0 and 0 returns both stored fixes, newest first, so index 0 carries the
		// one-hour-old timestamp.
		assertEquals(2, latest.size());
		assertEquals(now - 3600000, latest.get(0).getTimestamp());
		assertEquals(child.getId(), latest.get(1).getChild().getId());
		@SuppressWarnings("unchecked")
		List<ChildLocationHistory> range = (List<ChildLocationHistory>) await(KidharHaiAPI.OnGetChildLocationsCallback.class,
				callback -> KidharHaiAPI.getChildLocations(app, child, now - 4 * 3600000, now - 2 * 3600000, callback));
		assertEquals(1, range.size());
		assertEquals(28.6, range.get(0).getLatitude(), 1e-9);
	}
}
