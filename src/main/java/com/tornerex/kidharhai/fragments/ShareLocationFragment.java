package com.tornerex.kidharhai.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornerex.kidharhai.KidharHaiActivity;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.core.LocationHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;
import com.tornerex.kidharhai.utils.KidharHaiUtils;


/**
 * This class contains functionality which lets users to share their current or
 * a selected location to anyone via any messaging service
 */
public class ShareLocationFragment extends Fragment {

	private GoogleMap googleMap;
	/**
	 * The inflated view. It is detached from its old parent before being reused or replaced,
	 * since a view can have only one parent.
	 */
	private View rootView;
	private Context context;
	private RelativeLayout rlMapContainer;
	private Button btnLocateMe;
	private ProgressDialog dialog;
	private Location locationToShare = null;
	private LocationHandler locationHandler;
	private MenuItem miShareLocation;
	private boolean tapped = false;

	public ShareLocationFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		// If inflation throws, this fragment's earlier view is kept and returned.
		try {
			rootView = inflater.inflate(R.layout.fragment_share_location,
					container, false);
		} catch (InflateException e) {

		}

		try {
			context = getActivity().getApplicationContext();
			rlMapContainer = (RelativeLayout) rootView
					.findViewById(R.id.rl_share_location_map_container);
			btnLocateMe = (Button) rootView.findViewById(R.id.btn_locate_me);
			btnLocateMe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					readCurrentLocation();
				}
			});

			// getMap() may return null. In that case no taps are handled and no last location is
			// shown.
			initilizeMap(context);

			if (googleMap != null) {
				readLastLocation();
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(final LatLng point) {
						if (point != null) {
							// Once set, it stays true for this fragment. From then on, camera
							// moves are animated and new markers bounce.
							tapped = true;
							Location location = buildLocation(point);
							locationToShare = location;
							placeDataOnMap(location);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setHasOptionsMenu(true);
		
		//Showing help dialog for the first time.
		if(!SharedPrefs.shareLocationHelpShown(context)){
			KidharHaiDialogs.showPopup(context, getResources().getString(R.string.lbl_popup_tap_to_locate), rlMapContainer);
			SharedPrefs.setShareLocationHelpShown(context, true);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_share_location, menu);
		KidharHaiActivity.mainMenu = menu;
		miShareLocation = menu.findItem(R.id.action_share_location);
		// The share action is hidden while the navigation drawer is open.
		if (KidharHaiActivity.drawerOpened) {
			miShareLocation.setVisible(false);
		} else {
			miShareLocation.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_share_location:

				// locationToShare is set by the saved last location, "Locate me" or a map tap. It
				// stays null until one of them succeeds.
				if (locationToShare != null) {
					shareLocation();
				} else {
					Toast.makeText(context,
							getResources().getString(R.string.error_location_not_selected),
							Toast.LENGTH_LONG).show();
				}
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * This function initialises the google map if it has not been created yet
	 * 
	 * @param context
	 */
	private void initilizeMap(final Context context) {
		if (googleMap == null) {
			// The map in this fragment's layout belongs to its child FragmentManager.
			googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(
							R.id.map_share_location)).getMap();

			if (googleMap == null) {
				Toast.makeText(context,
						"Sorry! unable to create map. Please try again later.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This function reads last location of the user from SharedPreferences
	 */
	private void readLastLocation() {
		// Runs on this thread's looper after 2000 ms. Camera updates built from bounds with
		// padding only work once the map has been laid out. If no location was ever saved
		// (timestamp 0), or one was already read or tapped meanwhile, nothing is shown.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// Retrieving location address from SharedPreferences and
					// converting it to LatLng as it is necessary for location
					// placing on google map
					UserLocation userLocation = SharedPrefs
							.getLastLocationAddress(context);
					if (userLocation.getTimestamp() == 0 || locationToShare != null) {
						return;
					}
					locationToShare = buildLocation(new LatLng(userLocation
							.getLatitude(), userLocation.getLongitude()));
					placeDataOnMap(locationToShare);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}

	/**
	 * This functions' purpose is to read users' current location when he clicks
	 * on "Locate me" button
	 */
	private void readCurrentLocation() {
		// The progress dialog needs an activity window, hence activityContext.
		dialog = new ProgressDialog(KidharHaiActivity.activityContext);
		dialog.setMessage(context.getResources().getString(
				R.string.message_getting_location));
		dialog.setCancelable(false);
		dialog.show();

		locationHandler = new LocationHandler(context);
		locationHandler.getCurrentLocation(new LocationHandler.OnLocationChangeCallback() {

			@Override
			public void onLocationRecieved(final Location location) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (location != null) {
					locationToShare = location;
					placeDataOnMap(location);
				} else {
					// The toast is posted to the UI thread because the callback is not assumed to
					// arrive on it.
					KidharHaiActivity.activityContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getResources()
											.getString(
													R.string.message_location_read_unsuccessful),
									Toast.LENGTH_LONG).show();
						}
					});
					Log.i("LocationReadReceiver", "Location retrieved as null");
				}
			}
		});
	}

	/**
	 * This function places the given location on the google map with a marker
	 * and moves the camera to it
	 * 
	 * @param location location to be placed on the map
	 */
	private void placeDataOnMap(final Location location) {
		// All map calls are posted to the UI thread because this is also called from the location
		// callback.
		KidharHaiActivity.activityContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Clearing first keeps exactly one marker on the map.
					googleMap.clear();
					LatLngBounds.Builder bc = new LatLngBounds.Builder();

					setMarker(location.getLatitude(), location.getLongitude());

					bc.include(new LatLng(location.getLatitude(), location
							.getLongitude()));

					LatLngBounds bounds = KidharHaiUtils
							.adjustBoundsForMaxZoomLevel(bc.build());
					// A tap animates the camera, while the initial or "Locate me" placement jumps
					// straight there. Padding is 30 px on each side.
					if (tapped) {
						try {
							googleMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(bounds, 30));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							googleMap.moveCamera(CameraUpdateFactory
									.newLatLngBounds(bounds, 30));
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

	/**
	 * This functions helps in placing marker to google map
	 * 
	 * @param lat Latitude
	 * @param lng Longitude
	 */
	private void setMarker(final double lat, final double lng) {
		if (googleMap != null) {
			try {
				MarkerOptions marker = new MarkerOptions()
						.position(new LatLng(lat, lng));
				marker.icon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				Marker createdMarker = googleMap.addMarker(marker);
				if (tapped) {
					bounceMarker(createdMarker, new LatLng(lat, lng));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This functions' purpose is to make any marker bounce on the google map
	 * 
	 * @param marker Any google marker object
	 * @param latLng Marker placing for which we are going to bounce on the map
	 */
	private void bounceMarker(final Marker marker, final LatLng latLng) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Projection proj = googleMap.getProjection();
		final Point startPoint = proj.toScreenLocation(latLng);
		// The drop starts 100 px above the marker's screen position.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final Interpolator interpolator = new BounceInterpolator();

		handler.post(new Runnable() {

			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// The animation lasts 1500 ms. For example, at 750 ms the interpolator gets 0.5.
				// Position blends from startLatLng (t = 0) to latLng (t = 1), and a frame is
				// posted every 16 ms until t reaches 1.
				float t = interpolator.getInterpolation(elapsed / 1500f);
				double lng = t * latLng.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) { // Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * This functions' purpose is to build location object from the LatLng
	 * 
	 * @param latLng Latitude Longitude pair
	 * @return location object
	 */
	private Location buildLocation(final LatLng latLng) {
		// Tapped or saved points carry no fix data, so accuracy is set to 0 and the time to now.
		Location location = new Location("");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		location.setAccuracy(0f);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * This functions' purpose is to share read / selected location through any
	 * messaging service
	 */
	private void shareLocation() {
		User user = DatabaseManager.getInstance(context).getUserDetails();
		String lat = KidharHaiUtils.formatCoordinate(locationToShare.getLatitude());
		String lon = KidharHaiUtils.formatCoordinate(locationToShare.getLongitude());

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, user
				.getUserName() + " has shared a location with you");
		String messageText = getResources().getString(
				R.string.share_a_location)
				+ lat
				+ ","
				+ lon
				+ getResources().getString(R.string.share_a_location_note);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
		// The chooser lets the user pick any app that accepts plain text.
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
}
