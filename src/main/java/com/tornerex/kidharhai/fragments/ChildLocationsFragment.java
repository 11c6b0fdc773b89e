/*
 * Shows the saved children as a horizontal strip of items above a Google map and draws the
 * selected child's locations there as markers. The selection and the set of children already
 * fetched from the server live in static fields of KidharHaiActivity, which this fragment both
 * reads and changes. Locations come first from the local database and then from the server through
 * KidharHaiAPI. A plain refresh replaces the stored history, while a date-range query only draws
 * its result. The options menu leads to the remaining server actions, and a Timer bounces one
 * marker every five seconds until the view is destroyed.
 */
package com.tornerex.kidharhai.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tornerex.kidharhai.LocationDetailsActivity;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiSMSBuilder;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the state here is static (childLocations, the date-dialog views, selectedDateType and
 * the delete listener), so it is shared by every instance of this fragment and outlives any one
 * view.
 */
public class ChildLocationsFragment extends Fragment {
    
    /*
     * Used for showing progress while getting data from server
     */
    private ProgressDialog dialog;
    /* 
     * Context used for accessing other components in application
     */
    private Context context;
    /*
     * A View inflated from inflater, used to access views of this fragment
     */
    private View rootView;
    /*
     * Container to add Children 
     */
    private LinearLayout llChildItems;
    /*
     * Container to add Children in a horizontal order
     */
    private HorizontalScrollView hScrollChilds;
    /*
     * a GoogleMap reference, used to access GoogleMap methods
     */
    private GoogleMap googleMap;
    /*
     * ActionItem, to show progress while getting latest data from server
     */
    private MenuItem miLoading;
    /**
     * Reference to a View which is used to highlight selected child view.
     */
    private View lastSelectedChildView;
    /**
     * The locations of the selected child currently marked on the map.
     */
    public static List<ChildLocationHistory> childLocations = null;
    /**
     * Marker for the first location in the last rendered list (order 1 in setMarkers); each render
     * that draws markers replaces it.
     */
    private Marker currentMarker;
    /**
     * Bounces currentMarker while this fragment's view exists; cancelled in onDestroyView.
     */
    private Timer timer;

	/**
	 * The two values of selectedDateType; DatePickerFragment treats any value other than FROM_DATE
	 * as the to-date.
	 */
	private static final int FROM_DATE = 0;
	private static final int TO_DATE = 1;
	/**
	 * Static because DatePickerFragment is a static nested class with no reference to this
	 * fragment; it is set just before a picker is shown and read in onCreateDialog and onDateSet.
	 */
	private static int selectedDateType;
	/**
	 * Last date chosen in the picker, after its time of day has been set to the start or end of
	 * the day.
	 */
	private static Date selectedDate;
	/**
	 * Views of the date dialog, reassigned each time showSelectDateBox builds it; the two layouts'
	 * tags hold the chosen times in milliseconds, with 0 meaning not chosen.
	 */
	private static TextView txtFromDate;
	private static RelativeLayout rlFromDate;
	private static TextView txtToDate;
	private static RelativeLayout rlToDate;
	/**
	 * One listener for all instances; it is called only after the server confirms a removal and
	 * the local rows are deleted.
	 */
	private static OnChildDeletedListener onChildDeletedListener;
	
	/**
	 * Position of the selected child among the children only, so the refresh item at the front of
	 * the strip is not counted.
	 */
	private int selectedChildIndex=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
        // A view left over from this fragment's earlier onCreateView is detached from its old
        // parent before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation throws InflateException, the exception is swallowed and rootView keeps the
        // earlier view that was just detached, so the code below runs against that reused view.
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_kidhar_hai, container, false);
        } catch (InflateException e) {

        }
        
        // The application context serves the database, toasts and API calls; every dialog here is
        // built with KidharHaiActivity.activityContext instead, because a dialog needs an activity
        // window.
        context = getActivity().getApplicationContext();
        
        llChildItems = (LinearLayout)rootView.findViewById(R.id.ll_child_items);
        hScrollChilds = (HorizontalScrollView)rootView.findViewById(R.id.hscroll_childs);
        
        try {
        	
            // Sets googleMap only while it is null, so a later onCreateView on the same instance
            // reuses the map it already has.
            initilizeMap(context);
            if(googleMap!=null) {
            	List<Child> childList = DatabaseManager.getInstance(context).getChilds();
            	
    			// GoogleMap padding keeps the bottom strip of the map clear of controls and is
    			// honoured when the camera fits bounds later.
    			int bottomPadding = KidharHaiUtils.convertToPixels(context, 80);
    			googleMap.setPadding(0, 0, 0, bottomPadding);
    			// Clearing removes markers from an earlier view, and childLocations gets a fresh
    			// list that renderChildLocations can clear and refill.
    			googleMap.clear();
    			childLocations = new ArrayList<ChildLocationHistory>();
    			
            	// Builds the strip and starts loading the selected child's locations, or hands
            	// over to KidharHaiFragment when no child is selected.
            	updateChildList(context, childList);
            	
    			// The first run is after 10 ms and then every 5000 ms, bouncing currentMarker.
    			// BounceMarkerTask must be built here on the UI thread so that its Handler posts to
    			// the main looper.
    			timer = new Timer();
    			timer.scheduleAtFixedRate(new BounceMarkerTask(), 10, 5000);
    			
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        setHasOptionsMenu(true);
        
        // A second scroll to the selected child is posted 1000 ms later, after the one already
        // made inside updateChildList.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	scrollToChildIndex(selectedChildIndex);
            }
        }, 1000);
        
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // timer stays null when the map could not be created, since it is only started inside the
        // googleMap check. Cancelling stops further runs, but a bounce already posted to the main
        // looper plays out.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		try {
			// Inflate the menu, this adds items to the action bar if it is present.
			inflater.inflate(R.menu.menu_member_view, menu);
			
			// The menu is kept in a static field of the activity so code outside this fragment can
			// reach it.
			KidharHaiActivity.mainMenu = menu;
			
			MenuItem itemLocationDetails = menu.findItem(R.id.action_location_details_kidhar_hai);
			MenuItem moreOptions = menu.findItem(R.id.action_more_options);
			MenuItem removeChild = menu.findItem(R.id.action_remove_child);
			// The remove item's title carries the name of the child selected when the menu is
			// built; supportInvalidateOptionsMenu rebuilds it after a selection change.
			removeChild.setTitle("Remove " + KidharHaiActivity.selectedChild.getChildName());
			
			miLoading = menu.findItem(R.id.action_loading);
            // The spinner stays visible until a getLocations callback or the delayed hide in
            // getLatestLocations sets miLoading invisible.
            MenuItemCompat.setActionView(miLoading, R.layout.loading_spinner);
			
			// While the navigation drawer is open, only the more-options and location-details
			// items are hidden; the others keep their state.
			if(KidharHaiActivity.drawerOpened) {
				moreOptions.setVisible(false);
        		itemLocationDetails.setVisible(false);
        	} else {
        		// A non-zero child type (also shown with the car icon in the strip) hides the
        		// buzz, locate and call actions.
        		if(KidharHaiActivity.selectedChild.getChildType() != 0) {
        			menu.findItem(R.id.action_buzz).setVisible(false);
        			menu.findItem(R.id.action_kidhar_hai).setVisible(false);
        			menu.findItem(R.id.action_call).setVisible(false);
        		}
        		moreOptions.setVisible(true);
        		itemLocationDetails.setVisible(true);
        	}
		} catch(Exception e) {
			e.printStackTrace();
		}
	} 
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	int itemId = item.getItemId();
        // Each handled id returns true to consume the click; any other id falls through to the
        // superclass.
        switch (itemId) {
	        case R.id.action_location_details_kidhar_hai:
	        	showLocationDetails();
	            return true;
	        case R.id.action_location_history:
	        	showSelectDateBox();
	            return true;
	        case R.id.action_kidhar_hai:
	        	showGetLocationConfirmation();
	            return true;
	        case R.id.action_buzz:
	        	showBuzzPhoneConfirmation();
	        	
	            return true;
	        case R.id.action_call:
	        	makeCall();
	        	
	            return true;
	        case R.id.action_refresh_locations:
	        	// Both dates 0 mean the latest locations; no progress dialog is shown and a
	        	// successful result replaces the stored history.
	        	getLocations(0, 0);
	            return true;

	        case R.id.action_remove_child:
	        	showRemoveChildConfirmation();
	
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    private void refreshTitle() {
    	// Sets a title made of the selected child's name followed by "'s tracks".
    	getActivity().setTitle(new StringBuilder(String.valueOf(KidharHaiActivity.selectedChild.getChildName())).append("'s tracks").toString());
    }
    
    /**
     * Renders the children as a horizontal list of items with name, phone number and image,
     * highlights the selected child and loads its latest locations.
     * If no child is selected, switches to the KidharHaiFragment.
     *
     *@param context:An interface to global information about an application environment.
     *@param childList:A list of all children saved in local database.
     *@see Child
     */
    private void updateChildList (Context context, List<Child> childList) {
    	if(KidharHaiActivity.selectedChild!=null) {
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// Removing all views first keeps repeated rebuilds from stacking duplicates; the
	    	// refresh item is always added first.
	    	llChildItems.removeAllViews();
	    	
	    	View viewRefresh = inflater.inflate(R.layout.view_child_item_refresh, llChildItems, false);
	    	viewRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refresh item reloads both the children and the parents from the server,
					// then rebuilds this strip.
					getDataAndRefreshList();
				}
			});	    	
	    	llChildItems.addView(viewRefresh);
	    	
	    	// index counts children only, so the first child gets index 0 even though it is the
	    	// second view in the strip.
	    	int index=0;
	        for (Child child : childList) {
	        	View viewChild = inflater.inflate(R.layout.view_child_item, llChildItems, false);
				
	        	TextView txtChild = (TextView) viewChild.findViewById(R.id.txt_menu_item_child);
	        	txtChild.setText(child.getChildName());
	        	
	        	TextView txtChildNumber = (TextView) viewChild.findViewById(R.id.txt_menu_item_child_number);
	        	txtChildNumber.setText(child.getChildNumber());
	        	
	        	ImageView imgChild = (ImageView) viewChild.findViewById(R.id.img_child);
	        	// Type 0 shows the child icon; any other type shows the car icon.
	        	if(child.getChildType()!=0) {
	        		imgChild.setImageResource(R.drawable.car);
	        	} else {
	        		imgChild.setImageResource(R.drawable.child);
	        	}
                // Selection is matched by id, not by object identity, so a Child re-read from the
                // database still matches.
                if(KidharHaiActivity.selectedChild.getId()==child.getId()) {
                	viewChild.setBackgroundResource(R.drawable.rounded_child_item_selected);
                	lastSelectedChildView = viewChild;
                	selectedChildIndex = index;
                }
                index++;
	        	
                // The tag carries the Child so the shared click listener can read which child was
                // tapped.
                viewChild.setTag(child);
	        	viewChild.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    		    	// lastSelectedChildView is set while the list was built only when the selected
	    		    	// child is one of childList (not one opened from the map before a refresh).
	    		    	if (lastSelectedChildView != null)
	    		    		lastSelectedChildView.setBackgroundResource(R.drawable.rounded_child_item);
	    				v.setBackgroundResource(R.drawable.rounded_child_item_selected);
	    				lastSelectedChildView = v;
	    				
	    				// The tapped child becomes the activity-wide selection; the map is cleared
	    				// before the new locations load, and the options menu is rebuilt for that
	    				// child's type.
	    				KidharHaiActivity.selectedChild = (Child)v.getTag();
	    				refreshTitle();
	    				googleMap.clear();
	    				getSelectedChildDetails();
	    			}
	    		});
	        
	        	llChildItems.addView(viewChild);
			}
	        
        	// Loading runs only after the whole strip is built, so lastSelectedChildView is
        	// already set when the first results arrive.
        	getLatestLocations();
        	scrollToChildIndex(selectedChildIndex);
    	} else {
    		// With no child selected there is nothing to show here, so this fragment is replaced.
    		switchFragment(new KidharHaiFragment(), getResources().getString(R.string.tag_fragment_kidhar_hai));
    	}
    }
    
    private void switchFragment(Fragment fragment,String title) {
    	getActivity().setTitle(title);
		// Now update the fragment
        FragmentManager fragmentManager = KidharHaiActivity.activityContext.getSupportFragmentManager();
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, at the risk of that transaction being lost on restore.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, title).commitAllowingStateLoss();
    }
    
	private void scrollToChildIndex(int index) {
        try {
        	// Treats every strip item as 120 dp wide. At a density of 2.0 that is 240 px, so index
        	// 3 scrolls to 720 px. getResources throws once the fragment is detached, which the
        	// catch absorbs for the delayed call.
        	int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        	int scrollpx = pixels * index;
        	hScrollChilds.smoothScrollTo(scrollpx, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Loads the current selection's locations, then asks the activity to rebuild the options menu
	 * so titles and hidden items follow the new child.
	 */
	private void getSelectedChildDetails() {
    	getLatestLocations();
    	
    	getActivity().supportInvalidateOptionsMenu();
	}
	
    private void resetKidharHaiList() {
    	// Runs after a server sync. With children present, the first one becomes the selection
    	// only when its id differs from the current one.
    	List<Child> childList = DatabaseManager.getInstance(context).getChilds();
    	if(childList.size()>0) {
    		Child child = childList.get(0);
    		if(KidharHaiActivity.selectedChild.getId()!=child.getId()) {
	    		KidharHaiActivity.selectedChild = child;
	    		getSelectedChildDetails();
	    		refreshTitle();
    		}
    		getSelectedChildDetails();
	    	updateChildList(context, childList);
    	}else {
    		// With no children left, only the menu is rebuilt, and updateChildList draws just the
    		// refresh item.
    		getActivity().supportInvalidateOptionsMenu();
	    	updateChildList(context, childList);
    	}
    }
	
	private void getDataAndRefreshList() {
		// dialog is a field shared with getLocations and removeChild, and each call
		// replaces the reference held there.
		dialog = new ProgressDialog(KidharHaiActivity.activityContext);
        dialog.setMessage(getResources().getString(R.string.dialog_refresh_members_list));
        // Cancelable means back dismisses the dialog but not the request, so both callbacks check
        // isShowing before dismissing.
        dialog.setCancelable(true);
        dialog.show();
        
	    KidharHaiAPI.getChildsAndParents(context, new KidharHaiAPI.OnGetChildsAndParentsCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                
                try {
                	// The result must hold "children" and "parents" arrays; a missing key throws
                	// JSONException, which ends in the error toast and leaves the strip as it was.
                	JSONArray childList = result.getJSONArray("children");
    	        	Child child = new Child();
    	        	child.saveChildList(context, childList);
    	        	
    	        	JSONArray parentList = result.getJSONArray("parents");
    	        	Parent parent = new Parent();
    	        	parent.saveParentList(context, parentList);
    	        	
    	        	// Emptying lstChildrenUpdated makes getLatestLocations fetch from the server
    	        	// again for each child it next shows.
    	        	KidharHaiActivity.lstChildrenUpdated.clear();
                	resetKidharHaiList();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                	e.printStackTrace();
                	Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(CustomException e) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
 
                    // A lowercased message containing the login-error string finishes the activity
                    // and clears the app data. Any exception while handling this, such as a null
                    // message, also clears the data.
                    if(e.getMessage().toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.api_login_error))) {
                    	KidharHaiActivity.activityContext.finish();
                    	KidharHaiApplication.ClearDataAndStartFresh();
                    } else {
                    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                	ex.printStackTrace();
                	KidharHaiApplication.ClearDataAndStartFresh();
                }
            }
        });	
	}
    
    /*
     * Opens the dialer with the selected child's phone number already entered.
     */
    private void makeCall() {
    	// A tel: URI with ACTION_VIEW opens the dialer without placing the call, so no call
    	// permission is used here.
    	String number = "tel:" + KidharHaiActivity.selectedChild.getChildNumber(); 
    	Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(number));
        startActivity(callIntent);
    }
	
	/**
     * Opens LocationDetailsActivity to show the location details of the selected child.
     */
	private void showLocationDetails() {
        Intent locationDetails = new Intent(context, LocationDetailsActivity.class);
        locationDetails.putExtra("MY_TRACKS_FRAGMENT", false);
        startActivity(locationDetails);
        // Called right after startActivity so the custom enter and exit animations apply to this
        // transition.
        KidharHaiActivity.activityContext.overridePendingTransition(R.anim.enter, R.anim.exit);
    }
	
	/**
     * function to load map. If map is not created it will create it for you 
     */
    private void initilizeMap(Context context) {
        if (googleMap == null) {
        	// getMap() returns null when the map cannot be created. The toast below reports that,
        	// and every later map use checks googleMap for null.
        	// The map in this fragment's layout belongs to its child FragmentManager.
        	googleMap = ((SupportMapFragment) getChildFragmentManager().
                   findFragmentById(R.id.map_kidhar_hai)).getMap();
            if (googleMap == null) {
            	Toast.makeText(context, getResources().getString(R.string.toast_map_not_create), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * The marker title is the readable time and the snippet the accuracy in meters. Only order 1
     * is kept as currentMarker for bouncing; all other orders are added without a reference.
     */
    private void setMarkers(double latitude, double longitude, String time, String accuracy, int order) {
    	if(googleMap!=null) {
	    	try {
	    		MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(time)
	    				.snippet("Accuracy: ~" + accuracy + " meters");
	    		
	            // marker icon
	    		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
	    		if(order==1) {
	    			currentMarker = googleMap.addMarker(marker);
	    		} else {
	    			googleMap.addMarker(marker);
	    		}
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
    	}
    }
    
    private void getLatestLocations() {
		// Stored locations are drawn at once. The server is then asked only if this child's id is
		// not yet in lstChildrenUpdated. Example: a child synced earlier with stored rows is drawn
		// from the database and the spinner is hidden 2000 ms later, while a child never synced is
		// drawn from storage and fetched too.
		boolean dataReadSucess = false;
		List<ChildLocationHistory> lstChildLocations = DatabaseManager.getInstance(context).getChildLocationHistory(KidharHaiActivity.selectedChild);		
				
		if(lstChildLocations.size()>0) {
			renderChildLocations(lstChildLocations, false);
			dataReadSucess = true;
		}
			
	    // lstChildrenUpdated holds the ids of children whose latest locations were saved by
	    // renderChildLocations since the last list refresh.
	    if(KidharHaiActivity.lstChildrenUpdated.contains(KidharHaiActivity.selectedChild.getId())) {
	    	new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		          	if(miLoading!=null) {
		          		miLoading.setVisible(false);
		          	}
		        }
		    }, 2000);
		} else {
			getLocations(0, 0);
			dataReadSucess = true;
		}
	    // Reached only when nothing is stored and the child is already marked updated, so the
	    // server is asked after all.
	    if(!dataReadSucess) {
			getLocations(0, 0);
	    }
    }
    
	/**
	 * Draws one marker per location, fits the camera around them and refills childLocations. With
	 * saveData the list also replaces this child's stored history.
	 */
	private void renderChildLocations(List<ChildLocationHistory> lstChildLocations, boolean saveData) {
		// Without a map (see onCreateView) there is nowhere to draw, and childLocations is unset.
		if (googleMap == null) {
			return;
		}
    	childLocations.clear();
    	DatabaseManager dm = null;
		if(saveData) {
	    	// Marking and deleting happen before the loop, so stored history is replaced rather
	    	// than merged. An empty result still leaves the child marked with no stored rows.
	    	KidharHaiActivity.lstChildrenUpdated.add(KidharHaiActivity.selectedChild.getId());
	    	dm = DatabaseManager.getInstance(context);
	    	dm.deleteChildLocationHistory(KidharHaiActivity.selectedChild);
    	}
    	
    	// The reduced list returned by KidharHaiUtils is the one drawn and stored; the rest of
    	// lstChildLocations is dropped.
    	List<ChildLocationHistory> differentChildLocations = KidharHaiUtils.getDifferentChildLocations(lstChildLocations);
    		
    	if(differentChildLocations.size()>0) {
    		LatLngBounds.Builder bc = new LatLngBounds.Builder();
			googleMap.clear();
	    	
	    	// order starts at 1, so only the first location of the reduced list becomes
	    	// currentMarker.
	    	int order = 1;
			for (final ChildLocationHistory childLocation : differentChildLocations) {
				setMarkers(childLocation.getLatitude(), childLocation.getLongitude(), childLocation.getMyReadableTimeStamp(), childLocation.getAccuracy()+"", order);
				
	    		bc.include(new LatLng(childLocation.getLatitude(), childLocation.getLongitude()));
	    		childLocations.add(childLocation);
	    		
	    		if(saveData) {
	    			dm.addChildLocationHistory(childLocation);
	    		}
				order++;
			}
	        
	    	LatLngBounds bounds = bc.build();
	    	// The bounds are passed through KidharHaiUtils before the camera moves, so the final
	    	// zoom depends on that helper as well as on the points.
	    	bounds = KidharHaiUtils.adjustBoundsForMaxZoomLevel(bounds);
	    	try {
				// newLatLngBounds with padding throws IllegalStateException when the map has no
				// size yet, which is what the catch below handles.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			} catch (final Exception e) {
				final LatLngBounds bounds2 = bounds;
				// Retry once the map has been laid out
				new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	try {
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds2, 50));
						} catch (Exception e) {
							e.printStackTrace();
						}
			        }
			    }, 1000);
				
				e.printStackTrace();
			}
			
		} else {
        	// With nothing to draw, the existing markers stay on the map and childLocations stays
        	// empty.
        	Toast.makeText(context, getResources().getString(R.string.api_no_data), Toast.LENGTH_SHORT).show();
    	}
	}
	
	private void getLocations(final long fromDate, final long toDate) {
		// A dialog is created on every call but shown only for date-range queries; a
		// latest-locations fetch shows progress through miLoading instead.
		dialog = new ProgressDialog(KidharHaiActivity.activityContext);
		
    	if(KidharHaiActivity.selectedChild != null) {
    		
    		// Any non-zero date marks a range query from the history dialog.
    		if(fromDate!=0||toDate!=0) {
    			dialog.setMessage("Getting locations of " + KidharHaiActivity.selectedChild.getChildName());
	    		dialog.show();
    		}
	    	
	    	// The child is captured now so a late answer can be compared with whatever is selected
	    	// when it arrives.
	    	final Child requested = KidharHaiActivity.selectedChild;
	    	KidharHaiAPI.getChildLocations(context,  KidharHaiActivity.selectedChild, fromDate, toDate, new KidharHaiAPI.OnGetChildLocationsCallback() {
	            @Override
	            public void onSuccess(List<ChildLocationHistory> lstChildLocations) {
	            	if (dialog != null && dialog.isShowing()) {
	                    dialog.dismiss();
	                }
	            	if(miLoading!=null) {
	            		miLoading.setVisible(false);
	            	}
	            	// An answer for a child the user has since left is neither drawn nor stored.
	            	if (KidharHaiActivity.selectedChild == null || KidharHaiActivity.selectedChild.getId() != requested.getId()) {
	            		return;
	            	}
	            	
	            	// Only the latest-locations fetch, with both dates 0, is saved; range results
	            	// are drawn but not stored.
	            	if(fromDate==0&&toDate==0) {
	            		renderChildLocations(lstChildLocations, true);
	            	} else {
	            		renderChildLocations(lstChildLocations, false);
	            	}
	            }
	            
	            @Override
	            public void onFailure(CustomException e) {
	                try {
	                	if (dialog != null && dialog.isShowing()) {
	                        dialog.dismiss();
	                    }
	                	if(miLoading!=null) {
	                		miLoading.setVisible(false);
	                	}
	                    // A login error clears the app data here without finishing the activity,
	                    // and any other error is shown as a toast.
	                    if(e.getMessage().toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.api_login_error))) {
	                    	KidharHaiApplication.ClearDataAndStartFresh();
	                    } else {
	                    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
	                    }
	                } catch(Exception ex) {
	                	ex.printStackTrace();
	                }
	                
	            }
	        });
    	}
	}
	
	/**
     * Asks the member to confirm requesting the current location of the selected child.
     */
	private void showGetLocationConfirmation() {
		// This local dialog shadows the ProgressDialog field, so the field's callbacks never touch
		// it.
		final Dialog dialog = new Dialog(KidharHaiActivity.activityContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirmation);
		// The width is set through the window attributes before show so the confirmation box spans
		// the screen.
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		
		// Set Message of confirmation box
        TextView txtMessage = (TextView)dialog.findViewById(R.id.txt_confirmation_message);
        txtMessage.setText(new StringBuilder(getResources().getString(R.string.dialog_sms_location_message)).append(" ").append(KidharHaiActivity.selectedChild.getChildName()).append("?").toString());
		
		TextView txtNote = (TextView)dialog.findViewById(R.id.txt_confirmation_note);
		txtNote.setText(getResources().getString(R.string.dialog_get_child_location_note));
        
		// Set Positive button text and listener
		Button btnPositive = (Button) dialog.findViewById(R.id.btn_confirmation_positive);
		btnPositive.setText(getResources().getString(R.string.btn_yes));
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read when Yes is tapped, so it is the child selected at that moment.
				callKidharHai(KidharHaiActivity.selectedChild.getId());
				
				dialog.dismiss();
			}
		});
		
		// Set Negative button text and listener
		Button btnNegative = (Button) dialog.findViewById(R.id.btn_confirmation_negative);
		btnNegative.setText(getResources().getString(R.string.btn_no));
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
    }
	

	private void showBuzzPhoneConfirmation() {
		final Dialog dialog = new Dialog(KidharHaiActivity.activityContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirmation);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		
		// Set Message of confirmation box
        TextView txtMessage = (TextView)dialog.findViewById(R.id.txt_confirmation_message);
        // The buzz message adds the child's name and "'s phone?", and the note line is hidden
        // because this layout is shared with the locate confirmation.
        txtMessage.setText(new StringBuilder(getResources().getString(R.string.dialog_sms_siren_message)).append(" ").append(KidharHaiActivity.selectedChild.getChildName()).append("'s phone?").toString());
        
        TextView txtNote = (TextView)dialog.findViewById(R.id.txt_confirmation_note);
        txtNote.setVisibility(View.GONE);
        
		// Set Positive button text and listener
		Button btnPositive = (Button) dialog.findViewById(R.id.btn_confirmation_positive);
		btnPositive.setText(getResources().getString(R.string.btn_yes));
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the buzz request for the child selected when Yes is tapped, then closes
				// the box.
				callBuzz(KidharHaiActivity.selectedChild.getId());
				
				dialog.dismiss();
			}
		});
		
		// Set Negative button text and listener
		Button btnNegative = (Button) dialog.findViewById(R.id.btn_confirmation_negative);
		btnNegative.setText(getResources().getString(R.string.btn_no));
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
    }
	
	/**
     * Sends a request to the server to get the current location of a child.
     * On a login error the app data is cleared, otherwise the error message is shown.
     *@param childId:Unique identification of the child to locate.
     */
	private void callKidharHai(int childId) {
        
        // onSuccess only shows a toast; nothing is drawn here, so new locations appear only
        // through a later fetch.
        KidharHaiAPI.callKidharHai(context, childId, new KidharHaiAPI.OnCallKidharHaiCallback() {
            @Override
            public void onSuccess(boolean result) {
            	Toast.makeText(context, "Please wait while we get current location of " + KidharHaiActivity.selectedChild.getChildName(), Toast.LENGTH_SHORT).show();
            	
            }
            
            @Override
            public void onFailure(CustomException e) {
                
                // The login-error check uses context.getResources, not the fragment's, so it still
                // works after the fragment is detached.
                if(e.getMessage().toLowerCase(Locale.getDefault()).contains(context.getResources().getString(R.string.api_login_error))) {
                	KidharHaiApplication.ClearDataAndStartFresh();
                } else {
                	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });	
    }
	
	/**
     * Sends a request to the server to buzz the phone of a child.
     * On a login error the app data is cleared, otherwise the error message is shown.
     *@param childId:Unique identification of the child whose phone should buzz.
     */
	private void callBuzz(int childId) {
        
        KidharHaiAPI.callBuzz(context, childId, new KidharHaiAPI.OnCallBuzzCallback() {
            @Override
            public void onSuccess(boolean result) {
            	Toast.makeText(context, "The buzz request sent to " + KidharHaiActivity.selectedChild.getChildName() + "'s mobile",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(CustomException e) {
                if(e.getMessage().toLowerCase(Locale.getDefault()).contains(context.getResources().getString(R.string.api_login_error))) {
                	KidharHaiApplication.ClearDataAndStartFresh();
                } else {
                	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
    }
	
	private void showSelectDateBox() {
		// Builds the history dialog. Its two date rows store their chosen times in view tags, and
		// the Get locations button reads them back, checks them and starts a range query.
		final Dialog dialog = new Dialog(KidharHaiActivity.activityContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select_date);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		// Stored as a Long through autoboxing so the later (Long) casts of getTag succeed; 0 means
		// no date chosen.
		long initValue = 0;
		
		//From Date touch Listener 
		txtFromDate=(TextView)dialog.findViewById(R.id.txt_from_date);
		rlFromDate=(RelativeLayout)dialog.findViewById(R.id.rl_from_date);
		rlFromDate.setTag(initValue);
		// The listener consumes every event. Down darkens the label, cancel restores the colour,
		// and up also opens the picker, then calls performClick for accessibility.
		rlFromDate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
			    switch(motionEvent.getAction()) {
			        case MotionEvent.ACTION_DOWN: {
			        	txtFromDate.setTextColor(0xFF0076A3);
			          	break;
			        }
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_UP: {
			        	txtFromDate.setTextColor(0xFF00AEEF);
			        	if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) break;
			        	
			        	// Must be set before the picker is shown, because DatePickerFragment reads
			        	// it in onCreateDialog and again in onDateSet.
			        	selectedDateType = FROM_DATE;
				          	
			        	DialogFragment newFragment = new DatePickerFragment();
						// Shown through the host's fragment manager under the tag "datePicker".
						newFragment.show(getFragmentManager(), "datePicker");						
			        	view.performClick();
			          	break;
			        }
			    }
			    return true;
			 }
		});
		
		//To Date touch Listener
		txtToDate=(TextView)dialog.findViewById(R.id.txt_to_date);
		rlToDate=(RelativeLayout)dialog.findViewById(R.id.rl_to_date);
		rlToDate.setTag(initValue);
		// Mirrors the from-date listener, but marks TO_DATE and recolours txtToDate.
		rlToDate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
			    switch(motionEvent.getAction()) {
			        case MotionEvent.ACTION_DOWN: {
			        	txtToDate.setTextColor(0xFF0076A3);
			          	break;
			        }
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_UP: {
			        	txtToDate.setTextColor(0xFF00AEEF);
			        	if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) break;
			        	
			        	selectedDateType = TO_DATE;
				          	
			        	DialogFragment newFragment = new DatePickerFragment();
						newFragment.show(getFragmentManager(), "datePicker");
						
			        	view.performClick();
			          	break;
			        }
			    }
			    return true;
			 }
		});
		
		// Set Get locations button listener
		Button btnGetLocations = (Button) dialog.findViewById(R.id.btn_get_locations_of_child);
		btnGetLocations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are read as Long tags; a row never picked still holds 0.
				long fromDate = (Long)rlFromDate.getTag();
				long toDate = (Long)rlToDate.getTag();
				
				// daysbefore is computed from fromDate alone, so the limit applies to how far back
				// the start is, whatever toDate is.
				long daysbefore = KidharHaiUtils.getDateDiff(fromDate, true);
				// Both dates must be set and from must be before to. Picking the same day for both
				// passes, since from becomes 00:00:00 and to 23:59:00 of that day.
				if(fromDate==0 || toDate==0 || fromDate>=toDate) {
					Toast.makeText(context, getResources().getString(R.string.error_invalid_from_to_dates), Toast.LENGTH_SHORT).show();
				} else if(daysbefore>=7) {
					Toast.makeText(context, getResources().getString(R.string.error_dates_within_limit), Toast.LENGTH_LONG).show();
				} else {
					// The dialog closes only on valid input, so after an error toast the user can
					// correct the dates in the same box.
					getLocations(fromDate, toDate);
			        dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Talks to the dialog only through the static fields, so it must be shown after
	 * showSelectDateBox has set rlFromDate, rlToDate and selectedDateType.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			long selectedDateValue = 0;
			// Reads the tag of the row that opened the picker; any type other than FROM_DATE uses
			// the to-date row.
			if(selectedDateType==FROM_DATE) {
				selectedDateValue = (Long)rlFromDate.getTag();
			} else {
				selectedDateValue = (Long)rlToDate.getTag();
			}
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			
			// A date chosen earlier reopens the picker on that day; 0 leaves the current date.
			if(selectedDateValue > 0) {
				c.setTimeInMillis(selectedDateValue);
			}
			
			int year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, and DatePickerDialog uses the same convention, so
			// the value is passed through unchanged.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
	
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
	
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Labels use the default locale's short month name, such as "From date: " followed by
			// the formatted day.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault()); 
			
			// getInstance starts at the current time, and MILLISECOND is never reset, so the
			// stored time keeps the current millisecond.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DATE, day);
			if(selectedDateType==FROM_DATE) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				selectedDate = cal.getTime();
				txtFromDate.setText("From date: " + sdf.format(selectedDate));
				long fromDate = selectedDate.getTime();
				rlFromDate.setTag(fromDate);
			} else {
				// The to-date is pushed to 23:59:00 so the whole chosen day falls inside the
				// range.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 0);
				selectedDate = cal.getTime();
				txtToDate.setText("To date: " + sdf.format(selectedDate));
				long toDate = selectedDate.getTime();
				// The tag is what the Get locations button and the next picker read back.
				rlToDate.setTag(toDate);
			}
		}
	}
	
	/**
	 * An inner, non-static class, so each run reads the enclosing fragment's currentMarker as it
	 * is at that moment.
	 */
	class BounceMarkerTask extends TimerTask {
		/**
		 * A Handler binds to the looper of the thread that constructs it; onCreateView builds this
		 * task on the UI thread, so posts land on the main looper.
		 */
		private Handler mHandler = new Handler();    
		public BounceMarkerTask() {
	    }
		 
	    @Override
	    public void run() {        
	        // run executes on the Timer thread. Each tick starts a new thread whose only work is
	        // posting to mHandler, so all Marker calls happen on the main thread, where Google
	        // Maps requires them.
	        new Thread(new Runnable() {
	            public void run() {        
	                mHandler.post(new Runnable() {
	                    public void run() {
	                    	// Created on the main thread, so each animation frame is reposted
	                    	// there.
	                    	final Handler handler = new Handler();
	        	    		final long start = SystemClock.uptimeMillis();
	        	    		
	        	    		final Interpolator interpolator = new BounceInterpolator();	        	    		
	        	    		
	        	    		// Bounce the current marker
	        	    		handler.post(new Runnable() {
	        	    		    @Override
	        	    		    public void run() {
	        	    		        // t is 1 minus the bounce value at elapsed/600, never below 0.
	        	    		        // At elapsed 0, t is 1 and the anchor's y is 2.0, lifting the
	        	    		        // icon by its own height. From 600 ms on, t is 0 and the
	        	    		        // marker rests on its point, so the loop stops at the latest
	        	    		        // then.
	        	    		        long elapsed = SystemClock.uptimeMillis() - start;
	        	    		        float t = Math.max(
	        	    		            1 - interpolator.getInterpolation((float) elapsed / 600), 0);
	        	    		        if(currentMarker!=null) {
		        		    	        currentMarker.setAnchor(0.5f, 1.0f + t);
	        	    		        }
	        	    		        // Post again 4ms later.
	        	    		        if (t > 0.0) {
	        	    		            handler.postDelayed(this, 4);
	        	    		        }
	        	    		    }
	        	    		});
	                    }
	                });
	            }
	        }).start();
	    }	
	}
	
	
	/**
	 * The progress dialog is not cancelable, so the screen stays blocked until the server answers.
	 */
	private void removeChild(final boolean sendSMS) {
        dialog = new ProgressDialog(KidharHaiActivity.activityContext);
        dialog.setMessage("Removing member");
        dialog.setCancelable(false);
        dialog.show();
        
        // The id is read now, while the callback later uses whatever child is selected when it
        // runs.
        KidharHaiAPI.removeChild(context, KidharHaiActivity.selectedChild.getId(), new KidharHaiAPI.OnRemoveChildCallback() {
            @Override
            public void onSuccess(String message) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                
                DatabaseManager dm = DatabaseManager.getInstance(context);
                // Location history is deleted before the child row, and both use the child still
                // selected when the answer arrives.
                dm.deleteChildLocationHistory(KidharHaiActivity.selectedChild);
                dm.deleteChild(KidharHaiActivity.selectedChild);
                
                if(sendSMS) {
                	// The SMS is sent only if the box was checked, to the number of the selected
                	// child.
                	KidharHaiSMSBuilder.sendChildRemovedSMS(context, KidharHaiActivity.selectedChild.getChildNumber());
                }
                
                if(onChildDeletedListener != null) {
                    onChildDeletedListener.onChildDeleted();
                }
            }
            
            @Override
            public void onFailure(CustomException e) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                
                if(e.getMessage().toLowerCase(Locale.getDefault()).contains(context.getResources().getString(R.string.api_login_error))) {
                	KidharHaiApplication.ClearDataAndStartFresh();
                } else {
                	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
	}
	
	private void showRemoveChildConfirmation() {
		// Uses the layout with a phone number line and a send-SMS checkbox, unlike the other
		// confirmations.
		final Dialog dialog = new Dialog(KidharHaiActivity.activityContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirmation_for_sms);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		
		// Set Message of confirmation box
        TextView txtMessage = (TextView)dialog.findViewById(R.id.txt_confirmation_message);
        txtMessage.setText("Are you sure to remove " + KidharHaiActivity.selectedChild.getChildName() + " from child list?");

        // Set Child phone number
        TextView txtChildNumber = (TextView)dialog.findViewById(R.id.txt_confirm_number);
        txtChildNumber.setText(KidharHaiActivity.selectedChild.getChildNumber());
        
        final CheckBox chkSendSMS = (CheckBox)dialog.findViewById(R.id.chk_send_sms);
        chkSendSMS.setText("Notify " + KidharHaiActivity.selectedChild.getChildName() + " by an SMS.");
        
        // Set Positive button listener
		Button btnPositive = (Button) dialog.findViewById(R.id.btn_confirmation_positive);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation closes before removeChild so its progress dialog takes its
				// place.
				dialog.dismiss();
				
				// Remove child
				removeChild(chkSendSMS.isChecked());
			}
		});
		
		// Set Negative button listener
		Button btnNegative = (Button) dialog.findViewById(R.id.btn_confirmation_negative);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
     * Register listener for child deleted event.
     * 
     * @param listener - onChildDeletedListener
     */
    public static void setOnChildDeletedListener(OnChildDeletedListener listener) {
    	// Replaces any listener registered earlier, because only one static reference is kept.
    	onChildDeletedListener = listener;
    }
    
    /**
     * Interface to listen child deleted event.
     * 
     */
    public interface OnChildDeletedListener {
        /**
         * Called once per confirmed removal, after the child and its history are gone from the
         * local database.
         */
        void onChildDeleted();
    }
}
