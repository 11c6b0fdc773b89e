/*
 * Provides the ORMLite open helper for the SQLite file kidharhai.sqlite. On first open, onCreate
 * builds tables for the seven model classes, and opening a file with a lower version calls
 * onUpgrade. Each model has a DAO field that its getter creates on first use and then reuses.
 * close drops all seven cached DAOs, so the next getter call builds them again.
 */
package com.tornerex.kidharhai.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tornerex.kidharhai.db.model.Child;
import com.tornerex.kidharhai.db.model.ChildLocation;
import com.tornerex.kidharhai.db.model.ChildLocationHistory;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.db.model.SOSRequest;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.db.model.UserLocation;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * The log tag uses the fully qualified class name.
	 */
	private static final String TAG = DatabaseHelper.class.getName();

	/**
	 * Name of the database file.
	 */
	private static final String DATABASE_NAME = "kidharhai.sqlite";
	/**
	 * Version of the database, so we can perform upgrades based on the version number.
	 * Any DB schema change in the future reflects DATABASE_VERSION change
	 */
	private static final int DATABASE_VERSION = 2;

	private Dao<User, Integer> userDao = null;
	private Dao<UserLocation, Integer> locationDao = null;
	private Dao<Child, Integer> childDao = null;
	private Dao<Parent, Integer> parentDao = null;
	private Dao<SOSRequest, Integer> sosRequestDao = null;
	private Dao<ChildLocation, Integer> childLocationDao = null;
	private Dao<ChildLocationHistory, Integer> childLocationHistoryDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// All tables are created in one try block, so a failure on one table skips every table
		// created after it.
		try {
			Log.v(TAG, "Creating Tables..");
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, UserLocation.class);
			TableUtils.createTable(connectionSource, Child.class);
			TableUtils.createTable(connectionSource, Parent.class);
			TableUtils.createTable(connectionSource, SOSRequest.class);
			TableUtils.createTable(connectionSource, ChildLocation.class);
			TableUtils.createTable(connectionSource, ChildLocationHistory.class);

		} catch (SQLException ex) {
			Log.e(TAG, "Can't create database\n" + ex.getMessage());
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.v(TAG, "Old Version: " + oldVersion + ", New Version: " + newVersion);

			// A database at version 1 matches the empty case and runs no statements, so its tables
			// and rows are kept unchanged at version 2. Any other old version matches no case at
			// all.
			switch(oldVersion) {
			case 1:
				// Do Nothing (Fill Up When Required)
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Creates the DAO on first call and caches it. If getDao throws, the field stays null, null is
	 * returned, and the next call tries again. The six getters below follow the same pattern.
	 */
	public Dao<User, Integer> getUserDao() {
		if(userDao == null) {
			try {
				userDao = getDao(User.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return userDao;
	}

	public Dao<UserLocation, Integer> getLocationDao() {
		if(locationDao == null) {
			try {
				locationDao = getDao(UserLocation.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return locationDao;
	}

	public Dao<Child, Integer> getChildDao() {
		if(childDao == null) {
			try {
				childDao = getDao(Child.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return childDao;
	}

	public Dao<Parent, Integer> getParentDao() {
		if(parentDao == null) {
			try {
				parentDao = getDao(Parent.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return parentDao;
	}

	public Dao<SOSRequest, Integer> getSOSRequestDao() {
		if(sosRequestDao == null) {
			try {
				sosRequestDao = getDao(SOSRequest.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return sosRequestDao;
	}

	public Dao<ChildLocation, Integer> getChildLocationDao() {
		if(childLocationDao == null) {
			try {
				childLocationDao = getDao(ChildLocation.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return childLocationDao;
	}

	public Dao<ChildLocationHistory, Integer> getChildLocationHistoryDao() {
		if(childLocationHistoryDao == null) {
			try {
				childLocationHistoryDao = getDao(ChildLocationHistory.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return childLocationHistoryDao;
	}

	@Override
	public void close() {
		// Closes the connection first, then forgets the cached DAOs so none is reused after the
		// close.
		super.close();

		userDao = null;
		locationDao = null;
		childDao = null;
		parentDao = null;
		sosRequestDao = null;
		childLocationDao = null;
		childLocationHistoryDao = null;
	}
}
