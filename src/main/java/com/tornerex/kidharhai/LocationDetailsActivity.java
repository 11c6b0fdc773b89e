/*
 * Shows the selected child's location history as a swipeable pager, with one page for each
 * calendar day. onCreate groups ChildLocationsFragment.childLocations by day without looking up
 * addresses and attaches the pager. Once the options menu exists, it shows a spinner and starts a
 * background task that rebuilds the groups with address details. When that task finishes, the
 * pager is refreshed and the spinner is hidden. The static lists lstDate and clLocationDetails are
 * shared with the static pager adapter, so fillLists must fill them before the adapter is set.
 */
package com.tornerex.kidharhai;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.fragments.ChildLocationsFragment;
import com.tornerex.kidharhai.fragments.LocationDetailsFragment;
import com.tornerex.kidharhai.utils.KidharHaiUtils;
import com.tornerex.kidharhai.utils.LocationDetails;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailsActivity extends BaseActivity {

	/**
	 * Holds one page title per day group. The adapter's page count and titles come from here.
	 */
	private static List<String> lstDate;
	/**
	 * Holds one list of rows per day, in the same order as lstDate.
	 */
	public static List<List<LocationDetails>> clLocationDetails;

	private ViewPager viewPager;
	private LocationDetailsPagerAdapter locationDetailsPagerAdapter;
	/**
	 * Kept static so code outside this instance can be told to refresh the pager. It is cleared in
	 * onDestroy so it stops pointing at a finished screen.
	 */
	public static OnDataChangedListener mOnDataChangedListener;

	private Context context;

	private MenuItem menuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_details_pager);

		context = this;

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		ab.setTitle(KidharHaiActivity.selectedChild.getChildName() + "'s location details");

		lstDate = new ArrayList<String>();
		clLocationDetails = new ArrayList<List<LocationDetails>>();
		// The first pass skips address lookups so the pager can appear at once. The slower address
		// pass runs later from ReadLocationWithAddressDetails.
		fillLists(true);

		locationDetailsPagerAdapter = new LocationDetailsPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(locationDetailsPagerAdapter);

		setOnDataChangedListener(new OnDataChangedListener(){
			@Override
			public void onDataChanged(){
				// Refreshes through runOnUiThread because the pager may only be touched on the
				// main thread, whichever thread raises the change.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						locationDetailsPagerAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		setOnDataChangedListener(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_loader, menu);
		menuItem = menu.findItem(R.id.action_loading);
		MenuItemCompat.setActionView(menuItem, R.layout.loading_spinner);

		// The address pass starts here, after the spinner item exists, so onPostExecute can hide
		// it. Each time the menu is created, a new task starts.
		new ReadLocationWithAddressDetails().execute();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			LocationDetailsActivity.this.finish();
			overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
	}

	private class ReadLocationWithAddressDetails extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread because it calls getAddressDetails for every entry.
			fillLists(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			try {
				if(viewPager != null)
					viewPager.getAdapter().notifyDataSetChanged();
				if(menuItem != null) {
					menuItem.setVisible(false);
				}
				// Besides the direct refresh above, the listener posts one more refresh onto the
				// main thread.
				if(mOnDataChangedListener != null)
					mOnDataChangedListener.onDataChanged();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the history in order and starts a new day group whenever the readable date changes.
	 * For dates A, A, B: entry 0 opens header A; entry 2 opens B and flushes [A0, A1]; after the
	 * loop [B2] is flushed. The result is titles [A, B] and rows [[A0, A1], [B2]]. The shared
	 * fields are swapped in only after both temporary lists are complete.
	 */
	private void fillLists(boolean firstLoad){
		List<List<LocationDetails>> clTempLocationDetails = new ArrayList<List<LocationDetails>>();
		List<String> lstTempDate = new ArrayList<String>();

		if (ChildLocationsFragment.childLocations != null) {
			String prevDate = "";
			List<ChildLocationHistory> tempChildLocations = new ArrayList<ChildLocationHistory>();
			List<LocationDetails> lstLocationDetails = new ArrayList<LocationDetails>();
			for(int i=0; i<ChildLocationsFragment.childLocations.size(); i++){
				ChildLocationHistory childLocation = ChildLocationsFragment.childLocations.get(i);

				// Address details are fetched only on the background pass, never on the first load
				// from onCreate.
				if(!firstLoad){
					childLocation.getAddressDetails(context);
				}

				if(!prevDate.equals(childLocation.getMyReadableDate())){

					String header = "";

					// Today's date gets the "today" label and a one-day difference gets
					// "yesterday". Any other day uses its readable date as the title.
					if(childLocation.getMyReadableDate().equals(KidharHaiUtils.getTodaysDate())) {
						header = getResources().getString(R.string.lbl_today);
					} else if(KidharHaiUtils.getDateDiff(childLocation.getTimestamp(), false) == 1) {
						header = getResources().getString(R.string.lbl_yesterday);
					} else {
						header = childLocation.getMyReadableDate();
					}

					prevDate = childLocation.getMyReadableDate();

					LocationDetails locationDetails = new LocationDetails();
					locationDetails.setTime(header);

					lstTempDate.add(header);

					// At entry 0 the current group is still empty, so nothing is flushed.
					if(i != 0){
						clTempLocationDetails.add(lstLocationDetails);
						lstLocationDetails = new ArrayList<LocationDetails>();
					}
				}

				LocationDetails locationDetails = new LocationDetails();
				locationDetails.setTime(childLocation.getMyReadableTimeStamp());
				locationDetails.setAccuracy("Accuracy around: " + childLocation.getAccuracy() + " meters");


				// A null, empty or literal "null" address falls back to showing the raw latitude
				// and longitude.
				if(childLocation.getAddress() == null || childLocation.getAddress().equals("") || childLocation.getAddress().equals("null")){
					locationDetails.setLocation("Lat: " + childLocation.getLatitude() + ", Lon: " + childLocation.getLongitude());
				}else{
					locationDetails.setLocation(childLocation.getAddress());
				}

				lstLocationDetails.add(locationDetails);
				tempChildLocations.add(childLocation);
			}

			// Flushes the last day's group. With a non-null but empty history, this adds one empty
			// group that matches the "No data available" title.
			clTempLocationDetails.add(lstLocationDetails);
			// Replaces the shared history with a new list of the same entries in the same order.
			ChildLocationsFragment.childLocations = tempChildLocations;
		}

		// Guarantees at least one page, so the pager always has a title to show.
		if(lstTempDate.size() == 0){
			lstTempDate.add("No data available");
		}

		lstDate = lstTempDate;
		clLocationDetails = clTempLocationDetails;
	}

	public static class LocationDetailsPagerAdapter extends FragmentStatePagerAdapter {

		public LocationDetailsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new LocationDetailsFragment();
			Bundle args = new Bundle();
			// Each page fragment receives its position under the "collection index" key.
			args.putInt("collection index", i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return lstDate.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return lstDate.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so
			// pages pick up the rebuilt lists.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}

	public static interface OnDataChangedListener {
		public void onDataChanged();
	}

	public static void setOnDataChangedListener(OnDataChangedListener eventListener){
		mOnDataChangedListener = eventListener;
	}
}
