/*
 * Holds one location fix of this device as a row of the ORMLite table "UserLocation", with flags
 * for broadcast and sync state. buildLocation turns an Android Location into a row and marks it as
 * latest-broadcast and unsynced. It then calls setAddressDetails, which tries a reverse lookup
 * through KidharHaiUtils when no address is stored. The remaining methods format the stored
 * millisecond timestamp and the coordinates for display.
 */
package com.tornerex.kidharhai.db.model;

import android.content.Context;
import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

@DatabaseTable(tableName = "UserLocation")
public class UserLocation {

    /**
     * The database generates this key and there is no setter, so only ORMLite fills in Id.
     */
    @DatabaseField(generatedId=true)
    private int Id;
    /**
     * Milliseconds since the epoch, as given by Location.getTime.
     */
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    /**
     * Whole metres: buildLocation truncates the float accuracy, so 12.9 becomes 12.
     */
    @DatabaseField
    private int accuracy;
    @DatabaseField
    private String address;
    @DatabaseField
    private String provider;
    @DatabaseField
    private boolean hasLatestDataBeingBroadcast;
    @DatabaseField
    private boolean synced;

    public UserLocation() {

    }

    public int getId() {
        return Id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean hasLatestDataBeingBroadcast() {
        return hasLatestDataBeingBroadcast;
    }

    public void setHasLatestDataBeingBroadcast(boolean hasLatestDataBeingBroadcast) {
        this.hasLatestDataBeingBroadcast = hasLatestDataBeingBroadcast;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getMyReadableTimeStamp() {
        // Uses the device's default time zone and locale; "hh" with "a" gives a 12-hour clock with
        // an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    public String getMyReadableDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    public String getReadableLatitude() {
        // Rounds to at most five decimals and drops trailing zeros, so 12.3456789 becomes
        // "12.34568" and 12.5 becomes "12.5".
        DecimalFormat df = new DecimalFormat("##.#####");
        return df.format(latitude);
    }

    public String getReadableLongitude() {
        DecimalFormat df = new DecimalFormat("##.#####");
        return df.format(longitude);
    }

    public long getLocalTimestamp() {
        // Adds only the raw offset and ignores daylight saving. In a zone at +5:30 the raw offset
        // is 19800000 ms, so a timestamp of 0 becomes 19800000.
        int gmtOffset = TimeZone.getDefault().getRawOffset();
        return timestamp + gmtOffset;
    }

    public static UserLocation buildLocation(Context context, Location location) {
        UserLocation locationData = new UserLocation();
        locationData.setLatitude(location.getLatitude());
        locationData.setLongitude(location.getLongitude());
        locationData.setAccuracy((int)location.getAccuracy());
        locationData.setProvider(location.getProvider());
        locationData.setTimestamp(location.getTime());
        // A new fix starts as the latest one to broadcast and is not yet synced.
        locationData.setHasLatestDataBeingBroadcast(true);
        locationData.setSynced(false);

        // The address lookup runs inside this call, so buildLocation does not return until the
        // lookup finishes or fails.
        locationData.setAddressDetails(context);

        return locationData;
    }

    public void setAddressDetails(Context context) {
        // The lookup runs only when there is no address yet, so calling this again on a row that
        // has one does nothing.
        if (getAddress() == null || getAddress().equals("")) {
            try {
                String address = KidharHaiUtils.getAddressFromLocation(getLatitude(), getLongitude());
                // An empty result leaves address unset, so a later call will try again. Any
                // exception is printed and likewise leaves it unset.
                if (!address.equals("")) {
                    setAddress(address);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Returns null when no address was ever found.
        return address;
    }

}
