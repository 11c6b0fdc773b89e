/*
 * Runs the app's main screen: a navigation drawer whose rows either swap a fragment into the
 * content frame or start another activity, plus a set of startup checks. onCreate first picks the
 * opening screen from the launch intent: the share-location flag, then a child id for that child's
 * tracks, then home. It then wires each drawer row to selectDrawerItem and chooses between the SOS
 * contact dialog and the two-step help tour. Public static fields such as selectedChild,
 * activityContext, addParentDialog, mainMenu and punchCurrentLocation carry state between this
 * screen and other classes. A deleted child sends the user home and reloads the child and parent
 * lists from the server.
 */
package com.tornerex.kidharhai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.fragments.AddParentDialog;
import com.tornerex.kidharhai.fragments.ChildLocationsFragment;
import com.tornerex.kidharhai.fragments.KidharHaiFragment;
import com.tornerex.kidharhai.fragments.ManageMembersFragment;
import com.tornerex.kidharhai.fragments.ShareLocationFragment;
import com.tornerex.kidharhai.receivers.LocationReceiver;
import com.tornerex.kidharhai.utils.ConnectionDetector;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiConstants;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidharHaiActivity extends BaseActivity{

	/**
	 * Set to this activity in onCreate; used for dialogs, toasts, database access and starting
	 * activities.
	 */
	Context context;

	private DrawerLayout drawerLayout;
	/**
	 * Current screen title; the drawer-closed callback puts it back on the action bar.
	 */
	private CharSequence title;
	/**
	 * Activity title captured at creation; shown on the action bar while the drawer is open.
	 */
	private CharSequence drawerTitle;
	/**
	 * Created in onCreate, which must run before onPostCreate and onConfigurationChanged use it.
	 */
	public static ActionBarDrawerToggle drawerToggle;
	private ScrollView drawerList;
	private TableRow menuItemKidharHai;
	private TableRow menuItemMembers;
	private TableRow menuItemSettings;
	private TableRow menuItemHelp;
	private TableRow menuItemAbout;

	private TableRow menuItemShareApp;
	private TableRow menuItemSOSRequests;

	private TableRow menuItemShareLocation;

	/**
	 * Static, so it outlives an instance; onCreate resets it and the toggle callbacks flip it
	 * before the menu is invalidated, so it is current when the menu is rebuilt.
	 */
	public static boolean drawerOpened = false;

	/**
	 * Child whose tracks are on screen; set before ChildLocationsFragment is switched in.
	 */
	public static Child selectedChild = null;

	/**
	 * Replaced with an empty list on every onCreate; nothing in this class adds to it.
	 */
	public static List<Integer> lstChildrenUpdated;

	/**
	 * Most recently created instance; the help tour, the SOS dialog and the login-error logout all
	 * go through it.
	 */
	public static ActionBarActivity activityContext;

	/**
	 * Set when login status 3 is seen and cleared again when no connection is found.
	 */
	public static boolean punchCurrentLocation = false;

	/**
	 * When non-null, the hardware menu key opens its action_more_options item.
	 */
	public static Menu mainMenu = null;

	/**
	 * Dialog that receives the contact picked with request code 8881.
	 */
	public static AddParentDialog addParentDialog;

	/**
	 * Drawer positions for selectDrawerItem; only their distinctness matters.
	 */
	private static final int MENU_ITEM_KIDHAR_HAI = 0;
	private static final int MENU_ITEM_MEMBERS = 1;
	private static final int MENU_ITEM_SHARE_LOCATION = 2;
	private static final int MENU_ITEM_SOS_REQEUSTS = 3;
	private static final int MENU_ITEM_SETTINGS = 4;
	private static final int MENU_ITEM_HELP = 5;
	private static final int MENU_ITEM_ABOUT = 6;
	private static final int MENU_ITEM_SHARE_APP = 7;

	public interface OnShowHelpOverlayListener {
		public void onShowHelpOverlay();
	}
	public static OnShowHelpOverlayListener mOnShowHelpOverlayListener;
	/**
	 * Help tour step: 0 means not started, 1 means the title step is showing, 2 means the members
	 * step has been built.
	 */
	private int overlayStatus = 0;
	private ShowcaseView showcaseHome;
	private ShowcaseView showcaseLocations;

	/**
	 * Intent extra keys; a launch carrying KEY_CHILD_ID opens that child's tracks.
	 */
	public static String KEY_CHILD_ID = "childId";
	public static String KEY_ADDRESS = "address";
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_ACCURACY = "accuracy";
	public static String KEY_TIMESTAMP = "timestamp";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		context = this;
		activityContext = this;

		Intent launchIntent = getIntent();
		// A launch with this flag opens the share-location screen, which takes priority over a
		// child id.
		boolean notifyShareLocation = launchIntent.getBooleanExtra("Share Location", false); 

		// Both titles start as the activity label.
		title = drawerTitle = getTitle();
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerList = (ScrollView)findViewById(R.id.left_drawer);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);


		// Static field, so it is reset here in case a previous instance left it true.
		drawerOpened = false;
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(title);
				drawerOpened = false;
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(drawerTitle);
				drawerOpened = true;
				supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// A fresh empty list for each created activity.
		lstChildrenUpdated = new ArrayList<Integer>();

		boolean locationClicked = false;
		List<Child> childList;
		Bundle bundle = getIntent().getExtras();
		// Only a launch carrying KEY_CHILD_ID is a child-location tap; other extras, such as the
		// widget's SOS flag, open home as usual.
		if (bundle != null && bundle.containsKey(KEY_CHILD_ID)) {
			locationClicked = true;
		} 

		if (notifyShareLocation) {
			selectDrawerItem(MENU_ITEM_SHARE_LOCATION);
		} else if (locationClicked) {
			DatabaseManager db = DatabaseManager.getInstance(context);
			childList = db.getChilds();
			// Linear search of the stored children by id; for example an id of 7 matches only a
			// child whose getId() is 7.
			int childId = bundle.getInt(KEY_CHILD_ID);
			Child foundChild = null;
			for (Child child : childList) {
				if (child.getId() == childId) {
					foundChild = child;
					break;
				}
			}

			// Only show the tracks when the requested child is known, else home
			if (foundChild != null) {
				selectedChild = foundChild;
				setTitle(selectedChild.getChildName() + "'s tracks");
				switchFragment(new ChildLocationsFragment(), getResources().getString(R.string.tag_fragment_child_locations));
				drawerLayout.closeDrawer(drawerList);
			} else if (savedInstanceState == null) {
				selectDrawerItem(MENU_ITEM_KIDHAR_HAI);
			}
		} else if (savedInstanceState == null) {
			selectDrawerItem(MENU_ITEM_KIDHAR_HAI);
		}

		menuItemKidharHai = (TableRow)findViewById(R.id.menu_item_kidhar_hai);
		menuItemKidharHai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_KIDHAR_HAI);
			}
		});

		menuItemMembers = (TableRow)findViewById(R.id.menu_item_members);
		menuItemMembers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_MEMBERS);
			}
		});

		menuItemShareLocation = (TableRow)findViewById(R.id.menu_item_share_location);
		menuItemShareLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_SHARE_LOCATION);
			}
		});

		menuItemSOSRequests = (TableRow)findViewById(R.id.menu_item_sos_requests);
		menuItemSOSRequests.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_SOS_REQEUSTS);
			}
		});

		menuItemSettings = (TableRow)findViewById(R.id.menu_item_settings);
		menuItemSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_SETTINGS);
			}
		});

		menuItemHelp = (TableRow)findViewById(R.id.menu_item_help);
		menuItemHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_HELP);
			}
		});

		menuItemAbout = (TableRow)findViewById(R.id.menu_item_about);
		menuItemAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_ABOUT);
			}
		});

		menuItemShareApp = (TableRow)findViewById(R.id.menu_item_share_app);
		menuItemShareApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDrawerItem(MENU_ITEM_SHARE_APP);
			}
		});

		// Registered before the branch below, so each listener check there finds it set; starting
		// from step 0 lets the tour begin anew.
		setOnShowHelpOverlayListener(new OnShowHelpOverlayListener() {

			@Override
			public void onShowHelpOverlay() {
				overlayStatus = 0;
				callHelpOverlay();
			}
		});

		// A widget SOS launch opens the contact dialog and skips the tour. Login status 3 is moved
		// to 4 and turns on punchCurrentLocation, so that branch runs only once per login.
		if (launchIntent.getBooleanExtra(WidgetSOS.WIDGET_SOS, false)) {
			addParentDialog = new AddParentDialog(activityContext, true);
			addParentDialog.show();
		} else if (SharedPrefs.getLoginStatus(context) == 3) {
			punchCurrentLocation = true;
			SharedPrefs.setLoginStatus(context, 4);
			if (mOnShowHelpOverlayListener != null) {
				mOnShowHelpOverlayListener.onShowHelpOverlay();
			}
		} else {
			if (mOnShowHelpOverlayListener != null) {
				mOnShowHelpOverlayListener.onShowHelpOverlay();
			}
		}

		// Static listener, so the most recently created activity handles deletions.
		ChildLocationsFragment.setOnChildDeletedListener(new ChildLocationsFragment.OnChildDeletedListener() {

			@Override
			public void onChildDeleted() {
				selectDrawerItem(MENU_ITEM_KIDHAR_HAI);
				refreshChildrenAndParents();
			}
		});

		// Runs after the screen is chosen; the internet check can clear punchCurrentLocation that
		// was set just above.
		checkForFusedLocationReadStatus();
		checkLocationServices();
		checkInternetAvailability();
	}

	private void checkForFusedLocationReadStatus() {
		// The receiver is started only while no successful location read has been recorded.
		if (!SharedPrefs.getLocationReadSuccess(context)) {
			LocationReceiver locationReciever = new LocationReceiver();
			locationReciever.startBroadcast(activityContext);
		} 
	}

	private void checkLocationServices() {
		LocationManager lm = null;
		boolean gps_enabled = false;
		boolean network_enabled = false;
		if(lm==null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A provider that throws is treated as disabled; the dialog appears only when GPS and
		// network are both off.
		try{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		}
		catch(Exception ex){}
		try{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception ex){}
		if(!gps_enabled && !network_enabled){
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(getResources().getString(R.string.dialog_location_services_text));
			dialog.setPositiveButton(getResources().getString(R.string.dialog_location_services_open), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
	}

	private void checkInternetAvailability() {
		boolean result = new ConnectionDetector(context).isConnectionAvaliable();
		// Without a connection no current-location punch is requested, and only an informational
		// OK dialog is shown.
		if(!result) {
			punchCurrentLocation = false;
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(getResources().getString(R.string.dialog_internet_enable_message));
			dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home or drawer icon before normal item handling.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// The menu key is remapped only once mainMenu has been stored; otherwise default key
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_MENU && mainMenu != null) {
			mainMenu.performIdentifierAction(R.id.action_more_options, 0);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void selectDrawerItem(int position) {
		// Positions 0 to 2 replace the fragment, 3 to 6 start activities, and 7 opens the share
		// chooser; any other value does nothing.
		switch (position) {
		case MENU_ITEM_KIDHAR_HAI:
			selectedFragment(new KidharHaiFragment(), getResources().getString(R.string.tag_fragment_kidhar_hai));
			break;
		case MENU_ITEM_MEMBERS:
			selectedFragment(new ManageMembersFragment(), getResources().getString(R.string.tag_fragment_manage_members));
			break;
		case MENU_ITEM_SHARE_LOCATION:
			selectedFragment(new ShareLocationFragment(), getResources().getString(R.string.tag_fragment_share_location));
			break;
		case MENU_ITEM_SOS_REQEUSTS:
			openActivity(SOSRequestListActivity.class);
			break;
		case MENU_ITEM_SETTINGS:
			openActivity(SettingsActivity.class);
			break;
		case MENU_ITEM_HELP:
			openActivity(HelpActivity.class);
			break;
		case MENU_ITEM_ABOUT:
			openActivity(AboutActivity.class);
			break;
		case MENU_ITEM_SHARE_APP:
			shareWithFriends();
			break;

		default:
			break;
		}
	}

	public void selectedFragment(Fragment fragment, String fragmentName) {
		// The same string is both the action bar title and the fragment tag.
		setTitle(fragmentName);
		switchFragment(fragment, fragmentName);
		drawerLayout.closeDrawer(drawerList);
	}

	private void switchFragment(Fragment fragment, String fragmentName) {
		FragmentManager fm = getSupportFragmentManager();
		// commitAllowingStateLoss lets the switch go through even after state has been saved (for
		// example from an API callback), at the cost of the change not surviving a recreate.
		fm.beginTransaction()
		.replace(R.id.content_frame, fragment, fragmentName)
		.commitAllowingStateLoss();
	}

	private void openActivity(Class<?> classActivity) {
		drawerLayout.closeDrawer(drawerList);
		Intent i = new Intent(context, classActivity);
		// NEW_TASK is added because the start goes through the stored context rather than this
		// call directly.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private void shareWithFriends() {
		drawerLayout.closeDrawer(drawerList);
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kidhar Hai?");
		// Text is the share_app string, a space, then app_link with the package name appended.
		String shareBody = getResources().getString(R.string.share_app) + " " + getResources().getString(R.string.app_link) + getPackageName();
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	/**
	 * Reloads children and parents from the server and saves both lists locally.
	 */
	private void refreshChildrenAndParents() {
		KidharHaiAPI.OnGetChildsAndParentsCallback callback;
		callback= new KidharHaiAPI.OnGetChildsAndParentsCallback() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A response missing either array throws JSONException, so only a partial save
					// may happen before the error toast.
					JSONArray childListArr = response.getJSONArray("children");
					Child child = new Child();
					child.saveChildList(context, childListArr);

					JSONArray parentList = response.getJSONArray("parents");
					Parent parent = new Parent();
					parent.saveParentList(context, parentList);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(CustomException ex) {
				// The message is lowercased before the contains check, so the api_login_error
				// string must be lowercase to match; a match finishes this screen and logs the
				// user out.
				String errorMsg = ex.getMessage().toLowerCase(Locale.getDefault());
				if (errorMsg.contains(getResources().getString(R.string.api_login_error))) {
					activityContext.finish();
					KidharHaiApplication.ClearDataAndStartFresh();
				} else {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		KidharHaiAPI.getChildsAndParents(context, callback);
	}

	/**
	 * Two-step tour driven by overlayStatus. At 0 it shows the title showcase and moves to 1. A
	 * click at 1 hides it, moves to 2 and shows the members showcase. The SHOWCASE_VIEW_IDS
	 * make ShowcaseView show each step only once per install.
	 */
	private void callHelpOverlay() {
		// Any failure while building the tour is only logged, so it cannot stop the screen from
		// opening.
		try {
			if (overlayStatus == 0) {
				overlayStatus++;

				showcaseHome = new ShowcaseView.Builder(activityContext)
				.setTarget(new ActionViewTarget(activityContext, ActionViewTarget.Type.TITLE))
				.setContentTitle(activityContext.getResources().getString(R.string.showcase_kidharhai_title))
				.setContentText(activityContext.getResources().getString(R.string.showcase_kidharhai_text))
				.singleShot(KidharHaiConstants.SHOWCASE_VIEW_IDS[0])
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Gating on step 1 builds the members step only once, even if the
							// first showcase receives more clicks.
							if (overlayStatus == 1) {
								overlayStatus++;
								showcaseHome.hide();

								ViewTarget target = new ViewTarget(R.id.action_members_list, activityContext);
								showcaseLocations = new ShowcaseView.Builder(activityContext)
								.setTarget(target)
								.setContentTitle(activityContext.getResources().getString(R.string.showcase_members_title))
								.setContentText(activityContext.getResources().getString(R.string.showcase_members_text))
								.setStyle(R.style.CustomShowcaseThemeKidharHai)
								.singleShot(KidharHaiConstants.SHOWCASE_VIEW_IDS[1])
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										showcaseLocations.hide();
									}
								}).build();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setStyle(R.style.CustomShowcaseThemeKidharHai)
				.build();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	public static void setOnShowHelpOverlayListener(OnShowHelpOverlayListener eventListener) {
		mOnShowHelpOverlayListener = eventListener;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so the drawer-closed callback restores this title rather than the drawer title.
		this.title = title;
		getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after restore so the drawer indicator matches whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 8881 is the contact-pick request; only a RESULT_OK result is read.
		if (requestCode == 8881) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c;
				try {
					c = getContentResolver().query(contactData, null, null, null, null);
					// Only the first row is used; if either column is missing, the lookup throws
					// and the pick-error toast is shown.
					if (c.moveToFirst()) {
						String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

						String phoneNumberString = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// The country code is derived from the raw number string and handed to the
						// dialog together with the number and the name.
						int countryCode = KidharHaiUtils.extractCountryCode(phoneNumberString);
						addParentDialog.setContactValues(countryCode, phoneNumberString, name);
					}
					c.close();
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.error_pick_contact), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
