/*
 * Exercises the home screen's map, the Locate me button, the tracking modes in SettingsActivity,
 * and how LocationHandler saves and syncs locations. Each test signs members in against
 * KidharHaiServer and drives the activity or LocationHandler. It then waits until the map markers,
 * the local DatabaseManager rows and the server's location counts agree. The small helpers reach
 * into the shadowed LocationManager and into the map fragment nested in content_frame.
 */
package com.tornerex.kidharhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.fragments.ChildLocationsFragment;
import com.tornerex.kidharhai.fragments.KidharHaiFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.KidharHaiServer;

/** The home map, Locate me, tracking modes and the first location read. */
public class HomeTrackingTest extends AppTestBase {

	/**
	 * Reuses MembersTest's phone numbers, so childOfBina links A to B as parent.
	 */
	private static final String A = MembersTest.A, B = MembersTest.B;

	private LocationManager lm() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Both providers change together, so a locate with them off has no source at all.
	 */
	private void providers(boolean enabled) {
		shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/**
	 * The map fragment sits in the child fragment manager of whatever fragment fills
	 * content_frame; mapId selects between the home map and the child-tracks map.
	 */
	static GoogleMap map(FragmentActivity activity, int mapId) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getChildFragmentManager().findFragmentById(mapId)).getMap();
	}

	/**
	 * The first marker that has an icon is treated as the child's; null is returned while none has
	 * one.
	 */
	private Marker childMarker(GoogleMap map) {
		for (Marker m : map.getMarkers()) {
			if (m.getIcon() != null) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void homeShowsUserAndChildMarkersAndChildInfoWindowOpensTracks() throws Exception {
		// Asha's one location is at latitude 28.61, timed 1000 ms after the epoch, with no
		// address; Bina then saves her own location at 19.07.
		MembersTest.childOfBina(this, "Asha", A, MembersTest.at(28.61, 1000, ""));
		signIn("Bina", B);
		new LocationHandler(app).saveLocation(fix(19.07, 72.87, System.currentTimeMillis()));
		waitForTasks();

		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		GoogleMap map = map(home, R.id.map_my_tracks);
		// Two markers, Bina's own and Asha's; the user's marker is whichever one is not the
		// child's.
		waitFor(() -> map.getMarkers().size() == 2 && childMarker(map) != null);
		Marker child = childMarker(map);
		Marker user = map.getMarkers().get(map.getMarkers().get(0) == child ? 1 : 0);
		assertEquals(28.61, child.getPosition().latitude, 1e-9);
		assertEquals(19.07, user.getPosition().latitude, 1e-9);
		// The snippet carries the accuracy of 20 metres that MembersTest.at sets.
		assertEquals("Accuracy: ~20 meters", child.getSnippet());
		// The initial drawn on it cannot be read back under Robolectric's legacy graphics.
		assertNotNull(child.getIcon().bitmap);

		TextView name = (TextView) map.getInfoWindowAdapter().getInfoContents(child).findViewById(R.id.child_name);
		assertEquals("Asha", name.getText().toString());
		// Only the child's marker gets custom info contents; the user's returns null.
		assertNull(map.getInfoWindowAdapter().getInfoContents(user));
		// Clicking the child's info window swaps content_frame to her tracks.
		map.getOnInfoWindowClickListener().onInfoWindowClick(child);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChildLocationsFragment);
		assertEquals("Asha's tracks", home.getSupportActionBar().getTitle());

		// Tracks of a child this phone doesn't know open home instead of an empty screen.
		home = launch(KidharHaiActivity.class, new Intent(app, KidharHaiActivity.class).putExtra(KidharHaiActivity.KEY_CHILD_ID, 999));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof KidharHaiFragment);

		// A locate-me redraw moves the camera to everyone at the next layout; later ones keep a pan.
		GoogleMap again = map(home, R.id.map_my_tracks);
		waitFor(() -> childMarker(again) != null);
		// Locate me needs the providers on; otherwise it only toasts, as the next test shows.
		providers(true);
		home.findViewById(R.id.btn_locate_me).performClick();
		giveFix(19.08, 72.88);
		// The redraw waits for Bina's marker at the new latitude and for the child's marker again.
		waitFor(() -> again.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == 19.08) && childMarker(again) != null);
		ViewTreeObserver layouts = home.findViewById(R.id.rl_my_tracks_map_container).getViewTreeObserver();
		// The first layout after the redraw fits the camera to everyone; the second, after a
		// manual pan to the 1..2 bounds, must leave that pan in place.
		layouts.dispatchOnGlobalLayout();
		LatLngBounds panned = new LatLngBounds(new LatLng(1, 1), new LatLng(2, 2));
		again.moveCamera(CameraUpdateFactory.newLatLngBounds(panned, 0));
		layouts.dispatchOnGlobalLayout();
		assertEquals(panned, again.getCameraBounds());
	}

	@Test
	public void locateMeToastsWithoutFixElseSavesAndSendsWhenDue() throws Exception {
		signIn("Bina", B);
		// With both providers off, Locate me shows the unsuccessful-read toast at once.
		providers(false);
		KidharHaiActivity home = launch(KidharHaiActivity.class, null);
		home.findViewById(R.id.btn_locate_me).performClick();
		assertEquals(app.getString(R.string.message_location_read_unsuccessful), ShadowToast.getTextOfLatestToast());

		DatabaseManager dm = DatabaseManager.getInstance(app);
		providers(true);
		home.findViewById(R.id.btn_locate_me).performClick();
		giveFix(12.97, 77.59);
		GoogleMap map = map(home, R.id.map_my_tracks);
		// A first location is due: it is saved, sent (server count 1), marked synced and drawn as
		// the only marker.
		waitFor(() -> KidharHaiServer.locations(B) == 1 && dm.getUnsyncedLocations().isEmpty() && map.getMarkers().size() == 1
				&& map.getMarkers().get(0).getPosition().latitude == 12.97);
		assertEquals(12.97, dm.getLastLocation().getLatitude(), 1e-9);

		// A second fix within fifteen minutes is only saved.
		home.findViewById(R.id.btn_locate_me).performClick();
		giveFix(12.98, 77.6);
		// It is saved locally as the second row, stays unsynced, and the server count stays at 1.
		waitFor(() -> dm.getLocations().size() == 2);
		assertEquals(1, dm.getUnsyncedLocations().size());
		assertEquals(1, KidharHaiServer.locations(B));
	}

	@Test
	public void trackingModesScheduleOrCancelReadsAndOffPostsTheNotification() throws Exception {
		signIn("Bina", B);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		SettingsActivity settings = launch(SettingsActivity.class, null);
		// Limited mode leaves no alarm; complete mode schedules a repeating one every fifteen
		// minutes.
		settings.findViewById(R.id.btn_tracking_limited).performClick();
		assertNull(shadowOf(am).getNextScheduledAlarm());
		settings.findViewById(R.id.btn_tracking_complete).performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

		// Sending the alarm's PendingIntent starts a read, and the location given next reaches the
		// server.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		giveFix(12.97, 77.59);
		waitFor(() -> KidharHaiServer.locations(B) == 1);

		// Off cancels the alarm. The old PendingIntent is then sent again and home launched with
		// punchCurrentLocation set, yet no location listener may be registered.
		settings.findViewById(R.id.btn_tracking_off).performClick();
		assertNull(shadowOf(am).getNextScheduledAlarm());
		alarm.operation.send();
		KidharHaiActivity.punchCurrentLocation = true;
		launch(KidharHaiActivity.class, null);
		assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
		// Off also posts a notification whose tap opens SettingsActivity.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.lbl_popup_tacking_off_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SettingsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void homeAsksForAFirstReadUntilOneSucceedsAndChecksServices() throws Exception {
		signIn("Bina", B);
		providers(false);
		// With no active network and no providers, launch opens two dialogs: location services
		// first, with internet shown on top of it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(KidharHaiActivity.class, null);
		AlertDialog location = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.dialog_location_services_text), shadowOf(location).getMessage());
		assertEquals(app.getString(R.string.dialog_internet_enable_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The positive button sends the user to the system location settings; no read has
		// succeeded yet.
		location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(SharedPrefs.getLocationReadSuccess(app));

		providers(true);
		launch(KidharHaiActivity.class, null);
		giveFix(12.97, 77.59);
		// Once a location is read and sent, the success flag is set, so a later launch registers
		// no location listener.
		waitFor(() -> SharedPrefs.getLocationReadSuccess(app) && KidharHaiServer.locations(B) == 1);
		launch(KidharHaiActivity.class, null);
		assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void punchLocationSendsAtMostEveryFifteenMinutesAndIgnoresOldFixes() throws Exception {
		// No one is signed in; punchLocation still saves.
		DatabaseManager dm = DatabaseManager.getInstance(app);
		long now = System.currentTimeMillis();
		// Trace with now = T: a location at T-60000 returns 1, records T-60000 as the read time
		// and saves one unsynced row. The same location again returns -1. A newer one at T returns
		// 0 and saves nothing until the punch request time is moved fifteen minutes back; then it
		// returns 1 and saves a second row.
		assertEquals(1, LocationHandler.punchLocation(app, fix(1, 2, now - 60000)));
		waitForTasks();
		assertEquals(now - 60000, SharedPrefs.getLocationReadTime(app));
		assertEquals(1, dm.getUnsyncedLocations().size());
		assertEquals(-1, LocationHandler.punchLocation(app, fix(1, 2, now - 60000)));
		assertEquals(0, LocationHandler.punchLocation(app, fix(3, 4, now)));
		assertEquals(1, dm.getLocations().size());
		SharedPrefs.setPunchRequestTime(app, now - AlarmManager.INTERVAL_FIFTEEN_MINUTES);
		assertEquals(1, LocationHandler.punchLocation(app, fix(3, 4, now)));
		waitForTasks();
		assertEquals(2, dm.getUnsyncedLocations().size());
	}

	@Test
	public void syncKeepsLocationsUnsyncedWhenRefusedElseMarksAndTrimsThem() throws Exception {
		signIn("Bina", B);
		LocationHandler handler = new LocationHandler(app);
		DatabaseManager dm = DatabaseManager.getInstance(app);
		long now = System.currentTimeMillis();
		// Twelve locations one minute apart, from 12 minutes ago to 1 minute ago, with latitudes
		// 10 to 21, so the newest is at 21.
		for (int i = 0; i < 12; i++) {
			handler.saveLocation(fix(10 + i, 20, now - 60000 * (12 - i)));
		}
		// With a token the server refuses, the sync fails, login status drops to 0 and all twelve
		// rows stay unsynced.
		expireToken();
		handler.checkAndUpdateLocationsOnServer();
		waitFor(() -> SharedPrefs.getLoginStatus(app) == 0);
		assertEquals(12, dm.getUnsyncedLocations().size());
		assertEquals(0, KidharHaiServer.locations(B));

		signIn("Bina", B);
		handler.checkAndUpdateLocationsOnServer();
		waitFor(() -> dm.getUnsyncedLocations().isEmpty());
		// After signing in again, all twelve reach the server, but only ten rows stay locally, the
		// newest among them.
		assertEquals(12, KidharHaiServer.locations(B));
		assertEquals(10, dm.getLocations().size());
		assertEquals(21, dm.getLastLocation().getLatitude(), 1e-9);
	}
}
