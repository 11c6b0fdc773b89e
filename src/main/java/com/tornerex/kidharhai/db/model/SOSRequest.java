/*
 * Persists SOS messages as rows of the SOSRequest table through ORMLite. Each column is a private
 * field with a getter and setter. SMSReaderService fills one object from an incoming SOS SMS and
 * hands it to the database manager.
 */
package com.tornerex.kidharhai.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An SOS message received from a member: who sent it and where they were.
 */
@DatabaseTable(tableName = "SOSRequest")
public class SOSRequest {

    /**
     * Marked generatedId, so the database assigns the value when the row is inserted. A newly
     * built object holds 0 until then.
     */
    @DatabaseField(generatedId=true)
    private int Id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String address;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private int accuracy;
    @DatabaseField
    private long timestamp;

    /**
     * ORMLite needs a no-argument constructor to build objects for rows it reads back.
     */
    public SOSRequest() {

    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
