package com.tornerex.kidharhai.db.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A location of a child as the server reports it. This table holds each child's last location;
 * ChildLocationHistory keeps the child's tracks in the same columns.
 */
@DatabaseTable(tableName = "ChildLocation")
public class ChildLocation {

    @DatabaseField(generatedId=true)
    private int Id;
    @DatabaseField(foreign=true, foreignAutoRefresh=true, columnName="child_id")
    private Child child;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private int accuracy;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private String address;

    public ChildLocation() {

    }

    public int getId() {
        return Id;
    }

    public Child getChild() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMyReadableTimeStamp() {
        return KidharHaiUtils.getMyReadableTimeStamp(timestamp, false);
    }

    public String getMyReadableDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Looks the address up when none is set and keeps it; returns the address, or null when the
     * lookup fails. It blocks on the network, so call it off the main thread.
     */
    public String getAddressDetails(Context context) {
        if (address == null || address.equals("") || address.equals("null")) {
            try {
                String lookedUp = KidharHaiUtils.getAddressFromLocation(latitude, longitude);
                if (!lookedUp.equals("")) {
                    address = lookedUp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return address;
    }
}
