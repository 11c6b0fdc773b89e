/*
 * Gives one shared access point to the app's SQLite data, wrapping one DatabaseHelper and its
 * cached DAOs. init or getInstance builds the instance on first use. After that, callers add,
 * list, count and delete users, user locations, parents, children, SOS requests, children's last
 * locations and location history. No method lets SQLException escape: each catches it, prints or
 * logs it, and returns a fallback of an empty list, null or 0 depending on the method. The clear
 * methods reset tables by dropping and recreating them, except clearUser, which only deletes rows.
 */
package com.tornerex.kidharhai.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocation;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.db.model.SOSRequest;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.db.model.UserLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
	private static final String TAG = DatabaseManager.class.getSimpleName();

	/**
	 * Whichever of init or getInstance runs first creates this instance. Later calls reuse it, so
	 * the Context passed on any later call is ignored.
	 */
	static private DatabaseManager instance;

	static public void init(Context context){
		if (null==instance){
			instance = new DatabaseManager(context);
		}
	}

	static public DatabaseManager getInstance(Context context){
		if (null==instance){
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	private DatabaseHelper helper = null;

	/**
	 * The Context from the first caller is the one handed to the helper.
	 */
	private DatabaseManager(Context context){
		helper = new DatabaseHelper(context);
	}

	private DatabaseHelper getHelper(){
		return helper;
	}

	public void addUser(User user) {
		if(user != null) {
			try {
				// createOrUpdate inserts the row when its id is not in the table and updates the
				// existing row otherwise. A null argument is skipped without touching the table,
				// and the other add methods work the same way.
				getHelper().getUserDao().createOrUpdate(user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public User getUserDetails() {
		List<User> userData = null;
		try {
			userData = getHelper().getUserDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		// Only the first row of the User table is returned. An empty table or a failed query gives
		// null.
		return (userData == null || userData.size() == 0) ? null : userData.get(0);
	}

	public void addLocation(UserLocation location) {
		if(location != null) {
			try {
				getHelper().getLocationDao().createOrUpdate(location);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<UserLocation> getLocations() {
		// Starts as an empty list so a failed query returns empty rather than null. The same holds
		// for getParents, getChilds, getSOSRequests, getChildrenLastLocation and
		// getChildLocationHistory.
		List<UserLocation> locations = new ArrayList<UserLocation>();
		try {
			locations = getHelper().getLocationDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return locations;
	}

	public List<UserLocation> getUnsyncedLocations() {
		// Unlike getLocations, a failed query here returns null, so callers must check for it.
		// getSyncedLocations and getMaxTenLocations behave the same way.
		List<UserLocation> locations = null;
		try {
			// Filters on the column named synced, so this string must match the column name used
			// by UserLocation.
			locations = getHelper().getLocationDao().queryForEq("synced", false);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return locations;
	}

	public List<UserLocation> getSyncedLocations() {
		List<UserLocation> locations = null;
		try {
			locations = getHelper().getLocationDao().queryForEq("synced", true);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return locations;
	}

	public void deleteLocations(List<UserLocation> locations) {
		try {
			// Deletes, in one call, the rows whose ids match the given objects.
			getHelper().getLocationDao().delete(locations);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public UserLocation getLastLocation() {
		UserLocation location = null;
		try {
			// First finds the greatest timestamp with raw SQL against the table named
			// UserLocation, then loads a row with exactly that timestamp. If several rows share
			// it, only the first row the query returns is given back.
			long maxTime = getHelper().getLocationDao().queryRawValue("select max(timestamp) from UserLocation");
			location = getHelper().getLocationDao().queryBuilder().where().eq("timestamp", maxTime).queryForFirst();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return location;
	}

	public List<UserLocation> getMaxTenLocations() {
		List<UserLocation> locations = null;
		try {
			QueryBuilder<UserLocation, Integer> queryBuilder = getHelper().getLocationDao().queryBuilder();
			// Returns at most ten rows, newest first. With 25 stored locations, this gives the 10
			// with the largest timestamps in descending order.
			queryBuilder.limit(10l);
			queryBuilder.orderBy("timestamp", false);
			PreparedQuery<UserLocation> preparedQuery = queryBuilder.prepare();
			locations = getHelper().getLocationDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return locations;
	}

	public void addParent(Parent parent) {
		if(parent != null) {
			try {
				getHelper().getParentDao().createOrUpdate(parent);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<Parent> getParents() {
		List<Parent> parents = new ArrayList<Parent>();
		try {
			parents = getHelper().getParentDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return parents;
	}

	public void deleteParent(Parent parent) {
		try {
			getHelper().getParentDao().delete(parent);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int countParents(){
		int count = 0;
		try {
			// countOf returns a long that is narrowed to int. On a failed query the count stays 0,
			// the same as for an empty table.
			count = (int) getHelper().getParentDao().countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	public void addChild(Child child) {
		if(child != null) {
			try {
				getHelper().getChildDao().createOrUpdate(child);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<Child> getChilds() {
		List<Child> children = new ArrayList<Child>();
		try {
			children = getHelper().getChildDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return children;
	}
	
	public Child getChild(int childId) {
		Child child = null;
		
		try {
			// queryForId gives null when no child has this id, and a failed query also leaves
			// null.
			child = getHelper().getChildDao().queryForId(childId);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return child;
	}

	public void deleteChild(Child child) {
		try {
			getHelper().getChildDao().delete(child);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int countChilds(){
		int count = 0;
		try {
			count = (int) getHelper().getChildDao().countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	public void addSOSRequest(SOSRequest sosRequest) {
		if(sosRequest != null) {
			try {
				getHelper().getSOSRequestDao().createOrUpdate(sosRequest);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<SOSRequest> getSOSRequests() {
		List<SOSRequest> sosRequests = new ArrayList<SOSRequest>();
		try {
			sosRequests = getHelper().getSOSRequestDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return sosRequests;
	}

	public void deleteSOSRequest(SOSRequest sosRequest) {
		try {
			getHelper().getSOSRequestDao().delete(sosRequest);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int countSOSRequests() {
		int count = 0;
		try {
			count = (int) getHelper().getSOSRequestDao().countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	public void addChildLastLocation(ChildLocation childLocation) {
		if(childLocation != null) {
			try {
				getHelper().getChildLocationDao().createOrUpdate(childLocation);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<ChildLocation> getChildrenLastLocation() {
		List<ChildLocation> childrenLocation = new ArrayList<ChildLocation>();
		try {
			childrenLocation = getHelper().getChildLocationDao().queryForAll();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return childrenLocation;
	}

	public void clearChildrenLastLocations() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			// Dropping with ignoreErrors set and then recreating leaves an empty table with the
			// model's current schema. If the recreate fails, the table stays missing until
			// something creates it again.
			TableUtils.dropTable(connectionSource, ChildLocation.class, true);
			TableUtils.createTable(connectionSource, ChildLocation.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void addChildLocationHistory(ChildLocationHistory childLocationHistory) {
		if(childLocationHistory != null) {
			try {
				getHelper().getChildLocationHistoryDao().createOrUpdate(childLocationHistory);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List<ChildLocationHistory> getChildLocationHistory(Child child) {
		List<ChildLocationHistory> childLocationHistory = new ArrayList<ChildLocationHistory>();
		try {
			QueryBuilder<ChildLocationHistory, Integer> childLocationQB = getHelper().getChildLocationHistoryDao().queryBuilder();
			// Matches the child_id column against child.getId(), so a history row belongs to a
			// child through that column.
			childLocationQB.where().eq("child_id", child.getId());
			childLocationHistory = childLocationQB.query();
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		return childLocationHistory;
	}

	public void  deleteChildLocationHistory(Child child) {
		try {
			Dao<ChildLocationHistory, Integer> childLocationHistoryDao = getHelper().getChildLocationHistoryDao();

			QueryBuilder<ChildLocationHistory, Integer> childLocationHistoryQB = childLocationHistoryDao.queryBuilder();
			childLocationHistoryQB.where().eq("child_id", child.getId());
			// The matching rows are loaded first and then deleted as a list. When there are none,
			// no delete is issued.
			List<ChildLocationHistory> childLocationHistory = childLocationHistoryQB.query();

			if(childLocationHistory != null && childLocationHistory.size() > 0) {
				childLocationHistoryDao.delete(childLocationHistory);
			}
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	public void clearTables(boolean deleteUserData) {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			// All tables are dropped first and then created again in the same order. UserLocation
			// is dropped and recreated only when deleteUserData is true, so a false call keeps the
			// UserLocation rows.
			TableUtils.dropTable(connectionSource, User.class, true);
			if(deleteUserData)
				TableUtils.dropTable(connectionSource, UserLocation.class, true);
			TableUtils.dropTable(connectionSource, Child.class, true);
			TableUtils.dropTable(connectionSource, Parent.class, true);
			TableUtils.dropTable(connectionSource, SOSRequest.class, true);
			TableUtils.dropTable(connectionSource, ChildLocation.class, true);
			TableUtils.dropTable(connectionSource, ChildLocationHistory.class, true);

			// If any drop or create throws, the remaining steps are skipped and the tables not yet
			// recreated stay missing.
			TableUtils.createTable(connectionSource, User.class);
			if(deleteUserData)
				TableUtils.createTable(connectionSource, UserLocation.class);
			TableUtils.createTable(connectionSource, Child.class);
			TableUtils.createTable(connectionSource, Parent.class);
			TableUtils.createTable(connectionSource, SOSRequest.class);
			TableUtils.createTable(connectionSource, ChildLocation.class);
			TableUtils.createTable(connectionSource, ChildLocationHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clearLocations() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			TableUtils.dropTable(connectionSource, UserLocation.class, true);
			TableUtils.createTable(connectionSource, UserLocation.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void clearUser() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			// Unlike the other clear methods, this deletes the rows and keeps the table, so the
			// User schema is not rebuilt.
			TableUtils.clearTable(connectionSource, User.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clearParents() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			// Uses the same drop-and-recreate reset as clearLocations, which also rebuilds the
			// table from the model class's current annotations.
			TableUtils.dropTable(connectionSource, Parent.class, true);
			TableUtils.createTable(connectionSource, Parent.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clearChilds() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			TableUtils.dropTable(connectionSource, Child.class, true);
			TableUtils.createTable(connectionSource, Child.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clearSOSRequests() {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			TableUtils.dropTable(connectionSource, SOSRequest.class, true);
			TableUtils.createTable(connectionSource, SOSRequest.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
