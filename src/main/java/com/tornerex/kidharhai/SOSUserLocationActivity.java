/*
 * Shows one person's reported location, which arrives as intent extras: a title, a message made of
 * the address, time and accuracy, and a single marker on a map fragment. The screen can send that
 * location as plain text or open it in another map app through a geo URI. onCreate gets the map
 * first, then reads the extras, stores the title, message and locationToShare, and adds the marker
 * if the map exists. The share menu item and the follow link both read that stored state later, so
 * they have something to act on only when the extras were present.
 */
package com.tornerex.kidharhai;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.Locale;

public class SOSUserLocationActivity extends ActionBarActivity {

	/**
	 * Callers put these keys into the launching intent, and onCreate reads each one with a
	 * matching typed getter: the coordinates as double, accuracy as int and timestamp as long.
	 */
	public static String KEY_TITLE = "title";
	public static String KEY_ADDRESS = "address";
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_ACCURACY = "accuracy";
	public static String KEY_TIMESTAMP = "timestamp";

	public static String ACTION_REQUEST_LIST = "request list";

	Context context;
	TextView txtTitle;
	TextView txtMessage;
	TextView lnkFollowMap;
	LinearLayout llSOSMapContainer;
	GoogleMap googleMap;
	LatLngBounds center;
	/**
	 * title and message are kept as fields because shareLocation reuses them in the text it sends.
	 */
	String title;
	String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos_user_location);

		context = this;
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		// The action bar title is upper-cased with the device's default locale.
		ab.setTitle(context.getResources().getString(R.string.title_help).toUpperCase(Locale.getDefault()));

		txtTitle = (TextView) findViewById(R.id.txt_sos_title);
		txtMessage = (TextView) findViewById(R.id.txt_sos_message);
		lnkFollowMap = (TextView) findViewById(R.id.lnk_follow_on_map);
		llSOSMapContainer = (LinearLayout)findViewById(R.id.ll_sos_map_container);

		// The map is fetched before the extras are read, so googleMap is already set when onCreate
		// decides whether to add the marker.
		initilizeMap(context);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString(KEY_TITLE);
			String address = bundle.getString(KEY_ADDRESS);
			// Bundle.getDouble returns 0.0 for an absent key, so a missing coordinate puts the
			// marker at 0,0.
			double latitude = bundle.getDouble(KEY_LATITUDE);
			double longitude = bundle.getDouble(KEY_LONGITUDE);
			int accuracy = bundle.getInt(KEY_ACCURACY);
			long timestamp = bundle.getLong(KEY_TIMESTAMP);
			String finalTimestamp = KidharHaiUtils.getMyReadableTimeStamp(timestamp, false);

			// Null, empty and the literal text "null" are treated alike. For example, address "MG
			// Road", readable time T and accuracy 20 give "MG Road\n(T)\nAccuracy: ~20 meters",
			// and with no address only the last two lines remain.
			if (address != null && !address.equals("null") && !address.equals("")) {
				message = address 
						+ "\n"+"(" + finalTimestamp + ")\n"+"Accuracy: ~"+accuracy+" meters";
			} else {
				message = "(" + finalTimestamp + ")\n"+"Accuracy: ~"+accuracy+" meters";
			}

			txtTitle.setText(title);
			txtMessage.setText(message);
			lnkFollowMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					followLocationOnGoogleMap();
				}
			});
			// Only the coordinates go into locationToShare; its accuracy and time come from
			// buildLocation, not from the extras.
			locationToShare = buildLocation(new LatLng(latitude, longitude));
			// The marker gets an empty title, and the accuracy is passed to it as text.
			if(googleMap!=null)
				setMarker(latitude,longitude,"",""+accuracy);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_share_location, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home closes the screen, the share item sends the location, and any other item is left to
		// the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share_location:
			shareLocation();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * function to load map If map is not created it will create it for you
	 */
	private void initilizeMap(Context context) {
		// The map is looked up only once. When getMap returns null, a toast is shown and googleMap
		// stays null, so setMarker later does nothing.
		if (googleMap == null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_sos_user_location)).getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(context,
						"Sorry! unable to create map. Please try again later.", 
						Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Adds one marker with a custom icon and the snippet "Accuracy: ~<acc> meters", then frames
	 * the camera on bounds built from that single point.
	 */
	private void setMarker(double lat,double lon,String time,String acc){
		if(googleMap!=null){
			try{
				LatLng latLng = new LatLng(lat,lon);
				String snippet = "Accuracy: ~"+acc+" meters";

				MarkerOptions markerOptions = new MarkerOptions()
				.position(latLng)
				.title(time)
				.snippet(snippet);

				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.marker4));

				googleMap.addMarker(markerOptions);
				// Bounds built from a single point have zero span, so the result goes through
				// KidharHaiUtils.adjustBoundsForMaxZoomLevel before the camera uses it.
				LatLngBounds.Builder bc=new LatLngBounds.Builder();

				bc.include(latLng);

				final LatLngBounds bounds= KidharHaiUtils.adjustBoundsForMaxZoomLevel(bc.build());
				final ViewTreeObserver vto=llSOSMapContainer.getViewTreeObserver();

				// newLatLngBounds needs the map view to have a size, so the camera moves only
				// after layout, with 50 px of padding. The listener removes itself after the first
				// move, so later layouts keep the user's panning and zoom.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						llSOSMapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						try {
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,50));
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}
				});


			}catch (Exception e) {
				// Any failure is only printed, which leaves the map without a marker or camera
				// move.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Assigned from the extras in onCreate. shareLocation and followLocationOnGoogleMap read it;
	 * without extras there is nothing to share.
	 */
	Location locationToShare;

	/**
	 * The provider name is empty, accuracy is 0 and the time is now; callers read only the
	 * latitude and longitude.
	 */
	private Location buildLocation(LatLng newLocation) 
	{
		Location location = new Location("");
		location.setLatitude(newLocation.latitude);
		location.setLongitude(newLocation.longitude);
		location.setAccuracy(0.0f);
		location.setTime(System.currentTimeMillis());
		return location;
	}


	private void shareLocation(){

		// Without extras locationToShare was never assigned, so the menu item does nothing.
		if (locationToShare == null) {
			return;
		}
		// The subject line uses the name of the user stored in the local database.
		User user = DatabaseManager.getInstance(context).getUserDetails();
		String lat = KidharHaiUtils.formatCoordinate(locationToShare.getLatitude());
		String lon = KidharHaiUtils.formatCoordinate(locationToShare.getLongitude());

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, user.getUserName() + " has shared a location with you");
		// The body is a blank line, then the title, then the message, then the map_location_sos
		// string followed by "lat,lon" and the share_a_location_note string.
		String message = "\n"+title+"\n"+this.message+"\n"
				+getResources().getString(R.string.map_location_sos) + lat + ","
				+lon + getResources().getString(R.string.share_a_location_note);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
		// The chooser lets the user choose which app sends the plain text.
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}


	/**
	 * Locale.ENGLISH keeps the decimal separator as a dot, and %f gives six decimals: 12.97, 77.59
	 * becomes "geo:12.970000,77.590000".
	 */
	private void followLocationOnGoogleMap() {
		String uri = String.format(Locale.ENGLISH, "geo:%f,%f", locationToShare.getLatitude(),
				locationToShare.getLongitude());
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse(uri));
		context.startActivity(intent);
	}




}
