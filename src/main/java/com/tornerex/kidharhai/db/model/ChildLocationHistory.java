package com.tornerex.kidharhai.db.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable()
public class ChildLocationHistory extends ChildLocation {

    /**
     * Copies only the listed location fields and the child link into a new, unsaved history row.
     * The source's id is not copied.
     */
    public static ChildLocationHistory buildObject(ChildLocation object) {
        ChildLocationHistory locationHistory = new ChildLocationHistory();
        locationHistory.setLatitude(object.getLatitude());
        locationHistory.setLongitude(object.getLongitude());
        locationHistory.setAccuracy(object.getAccuracy());
        locationHistory.setTimestamp(object.getTimestamp());
        locationHistory.setAddress(object.getAddress());
        locationHistory.setChild(object.getChild());
        return locationHistory;
    }

}
