/*
 * Stores a copy of a ChildLocation as its own row. buildObject copies the latitude, longitude,
 * accuracy, timestamp, address and child reference field by field into a new instance. The
 * annotation names no table, so ORMLite derives the table name from the class.
 */
package com.tornerex.kidharhai.db.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable()
public class ChildLocationHistory extends ChildLocation {

    public static ChildLocationHistory buildObject(ChildLocation location) {
        ChildLocationHistory locationHistory = new ChildLocationHistory();
        locationHistory.setLatitude(location.getLatitude());
        locationHistory.setLongitude(location.getLongitude());
        locationHistory.setAccuracy(location.getAccuracy());
        locationHistory.setTimestamp(location.getTimestamp());
        locationHistory.setAddress(location.getAddress());
        locationHistory.setChild(location.getChild());
        return locationHistory;
    }

}
