/*
 * Shows a map with the parent's own location and the last known location of each child.
 * onCreateView reuses or inflates the view and finds the map. It draws the child locations cached
 * in the local database and places the stored or passive user location. It then asks the server
 * for fresh child locations, which replace the cache and the markers. Child markers are mapped by
 * marker id to Child objects in childMarkers. The info window adapter and the click listener use
 * that map to show the child's name and to open ChildLocationsFragment. New location fixes go
 * through LocationHandler, and an AsyncTask turns each one into a UserLocation and redraws the map
 * on the UI thread.
 */
package com.tornerex.kidharhai.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornerex.kidharhai.KidharHaiActivity;
import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.SettingsActivity;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocation;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class KidharHaiFragment extends Fragment {

	/**
	 * Stays null until initilizeMap gets it from the SupportMapFragment. Setup in onCreateView
	 * skips all drawing and fetching while it is null.
	 */
	private GoogleMap googleMap = null;
	private RelativeLayout rlMapContainer;
	private LocationHandler locationHandler;
	private Context context;
	private UserLocation userLocation = null;
	/**
	 * Holds the child locations currently shown, taken from the cache or the server.
	 * placeUserLocationOnMap clears the map and redraws every child from this list.
	 */
	private List<ChildLocation> childLocations = null;
	/**
	 * Keyed by Marker id. setMarkers fills it, and only child markers are added, so the user's own
	 * marker has no entry.
	 */
	private HashMap<String, Child> childMarkers;
	private Button btnLocateMe;
	private MenuItem miMemberList;
	/**
	 * The inflated view with its map fragment. It must be detached from its old parent before it
	 * is returned again.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused rootView must leave its old container
		// first. Otherwise attaching it again would throw.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		
		// The map fragment in the layout belongs to this fragment's child FragmentManager, so a new
		// instance inflates its own map. Should inflation throw, this fragment's earlier rootView is reused.
		try {
			rootView = inflater.inflate(R.layout.fragment_my_tracks, container, false);
		} catch (InflateException e1) {
			/* map is already there, just return view as it is */
		}

		// Setup shares one try block, so an exception stops the rest of the setup, but the view is
		// still returned.
		try {
			context = getActivity().getApplicationContext();
			// Both collections start empty for each new view, before any markers are drawn.
			childLocations = new ArrayList<ChildLocation>();
			childMarkers = new HashMap<String, Child>();

			rlMapContainer = (RelativeLayout) rootView.findViewById(R.id.rl_my_tracks_map_container);
			btnLocateMe = (Button) rootView.findViewById(R.id.btn_locate_me);
			btnLocateMe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// true lets a read happen even when tracking status is not 0, but status 2
					// still blocks it.
					readCurrentUserLocation(true);
				}
			});

			initilizeMap(context);

			if (googleMap != null) {

				// Read before showPreviousChildLocations, which adds this stored position to its
				// marker set and camera bounds.
				userLocation = DatabaseManager.getInstance(context).getLastLocation();
				googleMap.clear();
				showPreviousChildLocations(context);
				
				googleMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(context));
				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						// Returns null for the user's own marker, so clicking that info window
						// does nothing.
						Child childSelected = childMarkers.get(marker.getId());
						if (childSelected != null) {
							KidharHaiActivity.selectedChild = childSelected;
							String title = childSelected.getChildName() + "'s tracks";
							getActivity().setTitle(title);
							switchFragment(new ChildLocationsFragment(), title);
						}
					}
				});

				// A stored location is drawn with reRenderSpots false, so the camera does not
				// move. With none stored, a passive fix is requested instead.
				if (userLocation != null) {
					placeUserLocationOnMap(userLocation, false);
				} else {
					showPassiveUserLocation();
				}

				getChildrenLocations();

				// A one-shot request: the flag is cleared before it is acted on, so a later
				// re-creation does not repeat it. With tracking status 2, a notification pointing
				// to settings replaces the read.
				if (KidharHaiActivity.punchCurrentLocation) {
					KidharHaiActivity.punchCurrentLocation = false;

					if (SharedPrefs.getTrackingStatus(context) == 2) {
						sendTrackingOffNotification(context);
					} else {
						readCurrentUserLocation(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_kidhar_hai, menu);
		// Stored statically so activity code can reach this menu.
		KidharHaiActivity.mainMenu = menu;

		miMemberList = menu.findItem(R.id.action_members_list);
		// The member list action is hidden while the drawer is open.
		if (KidharHaiActivity.drawerOpened) {
			miMemberList.setVisible(false);
		} else {
			miMemberList.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		if (item.getItemId() == R.id.action_members_list) {
			String title = getResources().getString(R.string.tag_fragment_manage_members);
			switchFragment(new ManageMembersFragment(), title);
			handled = true;

		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void switchFragment(Fragment fragment, String title) {
		try {
			getActivity().setTitle(title);
			FragmentManager fragmentManager = KidharHaiActivity.activityContext.getSupportFragmentManager();
			// The title is the fragment tag, and the commit is allowed after state save. The try
			// block keeps a failure here from reaching the caller.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, title).commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void placeUserLocationOnMap(final UserLocation location, final boolean reRenderSpots) {
		// Called from UpdateUserLocationOnMap.doInBackground, so all map work is posted to the
		// main thread.
		KidharHaiActivity.activityContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try { 
					// clear removes every marker, so the child markers are rebuilt from
					// childLocations below.
					googleMap.clear();
					final LatLngBounds.Builder bc = new LatLngBounds.Builder();
					setMarker(location.getLatitude(), location.getLongitude(), location.getMyReadableTimeStamp(),
							"" + location.getAccuracy(), 1);
					bc.include(new LatLng(location.getLatitude(), location.getLongitude())); 
					
					if(childLocations != null) {
						for (ChildLocation childLocation : childLocations) {
							Child child = childLocation.getChild();
							setMarkers(childLocation.getLatitude(), childLocation.getLongitude(), childLocation.getMyReadableTimeStamp(), ""+ childLocation.getAccuracy(), child);
							bc.include(new LatLng(childLocation.getLatitude(), childLocation.getLongitude()));
						}
					}
					// The bounds cover the user and all children, and the camera moves use 50 px
					// of padding.
					final LatLngBounds bounds = KidharHaiUtils.adjustBoundsForMaxZoomLevel(bc.build());

					if (childLocations != null && childLocations.size() > 0) {
						// newLatLngBounds with padding needs a laid-out map, so the move waits for
						// layout. The listener removes itself after the first move, so later
						// layouts keep the user's pans.
						rlMapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								rlMapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								try {
									googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					// true when a new fix arrives through UpdateUserLocationOnMap, which moves the
					// camera at once. false for the stored location drawn in onCreateView.
					if (reRenderSpots) { 
						try { 
							googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void readCurrentUserLocation(boolean manualRequest) {

		// Reads only when status is 0 or the request is manual, and never at status 2. Status 1
		// with manual false reads nothing, status 1 with manual true reads, and status 2 always
		// skips.
		if ((SharedPrefs.getTrackingStatus(context) == 0 || manualRequest)
				&& SharedPrefs.getTrackingStatus(context) != 2) {
			String stat = SharedPrefs.getLocationReadStatus(context);
			// Appends a marker to a status log kept in SharedPrefs, for example
			// "ManualRead:true-".
			stat = stat + "\n\n" + "ManualRead:" + manualRequest + "-";
			SharedPrefs.setLocationReadStatus(context, stat);
			
			locationHandler = new LocationHandler(context);
			locationHandler.getCurrentLocation(new LocationHandler.OnLocationChangeCallback() {
				
				@Override
				public void onLocationRecieved(Location location) {

					if (location != null) {

						String stat = SharedPrefs.getLocationReadStatus(context);
						stat = stat + "\n" + "MRLoc-";
						SharedPrefs.setLocationReadStatus(context, stat);
						
						// A result of 1 pushes stored locations to the server, and 0 records the
						// fix time and saves the fix locally. Any other value does neither, but
						// the map below is updated in every case.
						switch (LocationHandler.punchLocation(context, location)) {
						case 1:
							locationHandler.checkAndUpdateLocationsOnServer();
							break;

						case 0:
							SharedPrefs.setLocationReadTime(context, location.getTime());
							/* Save Location in local database */
							locationHandler.saveLocation(location);
							break;

						default:
							break;
						}

						// An AsyncTask can run only once, so each fix gets a new instance.
						new UpdateUserLocationOnMap().execute(location);

					} else {
						// Posted through runOnUiThread so the toast is shown from the main thread,
						// whichever thread delivers the callback.
						KidharHaiActivity.activityContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(	context, 
										context.getResources().getString(R.string.message_location_read_unsuccessful),	
										Toast.LENGTH_LONG).show();
							}
						});
						Log.i("LocationReadReceiver", "Location retrieved as null");
					}
				}
			});
		}
	}

	private void showPassiveUserLocation() {

		// The passive fix is skipped at tracking status 2. Otherwise it follows the same AsyncTask
		// path as an active read, without being saved or punched.
		if (SharedPrefs.getTrackingStatus(context) != 2) {

			LocationHandler locationHandler = new LocationHandler(context);
			locationHandler.getPassiveLocation(new LocationHandler.OnLocationChangeCallback() {

				@Override
				public void onLocationRecieved(Location location) {

					if (location != null) {
						new UpdateUserLocationOnMap().execute(location);
					} else {
						Log.i("LocationReadReceiver", "Location retrieved as null");
					}
				}
			});
		}
	}

	private void initilizeMap(Context context) {
		// The map is looked up only once. getMap can return null, and then a toast is shown and
		// later drawing is skipped.
		if (googleMap == null) {
			googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(
					R.id.map_my_tracks)).getMap();

			if (googleMap == null) {
				Toast.makeText(context, "Sorry! unable to create map. Please try again later.", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private void setMarker(double latitude, double longitude, String time, String accuracy, int drawableId) {

		if (googleMap != null) {
			try {

				// The title holds the readable time and the snippet holds the accuracy.
				// InfoWindowAdapterMarker copies both into its popup.
				MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
						.title(time).snippet("Accuracy: " + "~" + accuracy + " meters");

				googleMap.addMarker(markerOptions);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getChildrenLocations() {

		KidharHaiAPI.getChildrenLocations(context, new KidharHaiAPI.OnGetChildrenLocationsCallback() {

			@Override
			public void onSuccess(List<ChildLocation> lstChildLocations) {

				// Replaced even with an empty list. Only a non-empty result clears the map and the
				// cache, so an empty reply leaves the old markers drawn until the next
				// placeUserLocationOnMap removes them.
				childLocations = lstChildLocations;
				if (lstChildLocations.size() > 0) {
					googleMap.clear();
					DatabaseManager dm = DatabaseManager.getInstance(context);
					// The cache is fully replaced: cleared first, then each received location is
					// added in the loop.
					dm.clearChildrenLastLocations();

					LatLngBounds.Builder bc = new LatLngBounds.Builder();
					for (ChildLocation childLocation : lstChildLocations) {

						dm.addChildLastLocation(childLocation);
						// Adds a first history entry only for a child with no history yet.
						checkAndUpdateChildLocationHistory(childLocation);

						Child child = childLocation.getChild();
						setMarkers(	childLocation.getLatitude(), childLocation.getLongitude(), childLocation.getMyReadableTimeStamp(),
								"" + childLocation.getAccuracy(), child);
						bc.include(new LatLng(childLocation.getLatitude(), childLocation.getLongitude()));
					}

					// googleMap.clear removed the user's marker as well, so it is added again and
					// included in the bounds.
					if (userLocation != null) {
						setMarker(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getMyReadableTimeStamp(),
								"" + userLocation.getAccuracy(), 1);
						bc.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
					}

					final LatLngBounds bounds = KidharHaiUtils.adjustBoundsForMaxZoomLevel(bc.build());
					try {
						googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(CustomException e) {
				try {
					// Only a message containing the login-error string, compared in lower case,
					// wipes the data and restarts. Other failures are ignored, and a null message
					// throws, which the catch absorbs.
					if (e.getMessage().toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.api_login_error))) {
						KidharHaiApplication.ClearDataAndStartFresh(); 
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void checkAndUpdateChildLocationHistory(ChildLocation childLocation) {

		List<ChildLocationHistory> lstChildLocationHistory = 
				DatabaseManager.getInstance(context).getChildLocationHistory(childLocation.getChild());
		// An existing history is left unchanged, so this only seeds the first entry.
		if (lstChildLocationHistory.size() == 0) {
			ChildLocationHistory childLocationHistory = ChildLocationHistory.buildObject(childLocation);
			DatabaseManager.getInstance(context).addChildLocationHistory(childLocationHistory);
		}
	}

	private void showPreviousChildLocations(Context context) {

		DatabaseManager dm = DatabaseManager.getInstance(context);
		List<ChildLocation> lstChildLocations = dm.getChildrenLastLocation();
		// With an empty cache, nothing is drawn and the camera stays put, and childLocations keeps
		// the empty list from onCreateView.
		if (lstChildLocations.size() > 0) {
			childLocations = lstChildLocations;
			LatLngBounds.Builder bc = new LatLngBounds.Builder();
			for (ChildLocation childLocation : lstChildLocations) {

				Child child = childLocation.getChild();
				setMarkers(childLocation.getLatitude(), childLocation.getLongitude(), childLocation.getMyReadableTimeStamp(),
						"" + childLocation.getAccuracy(), child);
				bc.include(new LatLng(childLocation.getLatitude(), childLocation.getLongitude()));
			}

			if (userLocation != null) {
				setMarker(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getMyReadableTimeStamp(),
						"" + userLocation.getAccuracy(), 1);
				bc.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
			}

			final LatLngBounds bounds = KidharHaiUtils.adjustBoundsForMaxZoomLevel(bc.build());
			try {
				// Moves the camera instantly with no animation. newLatLngBounds with padding can
				// throw before the map has a size, and the catch then leaves the camera where it
				// is.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setMarkers(double latitude, double longitude, String time, String accuracy, Child child) {
		
		if (googleMap != null) { 
			
			try {

				// The icon shows the first letter of the child's name, so "Ali" gives "A". An
				// empty name throws, and the catch then skips that marker.
				String letter = child.getChildName().substring(0, 1);

				MarkerOptions markerOptions = new MarkerOptions()
						.position(new LatLng(latitude, longitude))
						.title(time)
						.snippet("Accuracy: " + "~" + accuracy + " meters")
						.icon(BitmapDescriptorFactory.fromBitmap(KidharHaiUtils.writeTextOnDrawable(context, R.drawable.marker4, letter)));

				Marker marker = googleMap.addMarker(markerOptions);
				// The marker id links the info window and click handling back to this child.
				childMarkers.put(marker.getId(), child);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Inner and Async Tasks

	private class UpdateUserLocationOnMap extends AsyncTask<Location, Void, String> {

		@Override
		protected String doInBackground(Location... params) {
			try {
				// The UserLocation is built off the main thread, and placeUserLocationOnMap then
				// posts the drawing back to it.
				userLocation = UserLocation.buildLocation(context, params[0]);

				placeUserLocationOnMap(userLocation, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Nothing is returned and there is no onPostExecute; the drawing is already posted.
			return null;
		}
	}

	private void sendTrackingOffNotification(Context context) {

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, SettingsActivity.class);
		// FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0, and
		// FLAG_ONE_SHOT lets it fire only once.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT
				| PendingIntent.FLAG_UPDATE_CURRENT);

		// build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.lbl_popup_tacking_off_title))
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(
								R.string.lbl_popup_tacking_off)))
				.setContentText(context.getResources().getString(R.string.lbl_popup_tacking_off));

		builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
				| NotificationCompat.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);
		builder.setContentIntent(pIntent);

		// The fixed id 1 means repeated calls replace one notification instead of stacking.
		mNotificationManager.notify(1, builder.build());
	}


	/**
	 * Keeps the default info window frame and fills in only its contents. For a marker not in
	 * childMarkers it returns null, so the map falls back to its default title and snippet
	 * display.
	 */
	public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter {
		
		private Context mContext;

		public InfoWindowAdapterMarker(Context context) { 
			mContext = context; 
		}

		@Override
		public View getInfoContents(Marker marker) {

			View popUp = null;
			Child child = childMarkers.get(marker.getId());
			
			if (child != null) {
				popUp = View.inflate(mContext, R.layout.marker_infowindow_kidharhai, null);
				TextView popUpChildName = ((TextView) popUp.findViewById(R.id.child_name));
				TextView popUpTitle = ((TextView) popUp.findViewById(R.id.title));
				TextView popUpSnippet = ((TextView) popUp.findViewById(R.id.snippet));

				popUpChildName.setText(child.getChildName());
				popUpTitle.setText(marker.getTitle());
				popUpSnippet.setText(marker.getSnippet());
			}
			return popUp;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

}
