/*
 * Keeps the app's settings and last known location in Android SharedPreferences through static
 * setter and getter pairs, each of which reopens its file from the Context it is given. Most keys
 * go to a main file named by the shared_pref_title resource. The location fields go to a second
 * file named by shared_pref_location_title. Every setter writes with commit(), so the value is on
 * disk before the call returns, and a getter called later reads it back. Getters return a fixed
 * default when a key was never written, so no call order is required.
 */
package com.tornerex.kidharhai.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.utils.TempUserCreds;

/**
 * Holds no instance state: all members are static, and each one resolves its file name and key
 * names from string resources on every call, so a resource rename changes which stored entries are
 * found.
 */
public class SharedPrefs {
    /**
     * Reassigned by every method on the main file, so it holds only whichever was opened last.
     * Nothing reads it without first reopening. The location file uses a local of its own.
     */
    static SharedPreferences sharedPreferences;

    /**
     * Puts the name, number and passkey into one editor so that the single commit below writes all
     * three together; getKidharHaiCredentials reads the same three resource keys back.
     */
    public static void addKidharHaiCredentials(Context context, String userName, String number, String passKey) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_user_name), userName);
        editor.putString(context.getResources().getString(R.string.shared_pref_number), number);
        editor.putString(context.getResources().getString(R.string.shared_pref_passkey), passKey);

        // commit() writes synchronously on the calling thread and returns a success flag; the flag
        // is not passed on to the caller.
        editor.commit();
    }

    /**
     * Replaces only the passkey entry and leaves the stored user name and number as they were.
     */
    public static void addPasskey(Context context, String passKey) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_passkey), passKey);
        editor.commit();
    }

    public static void setLoginStatus(Context context, int status) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_login_status), status);
        editor.commit();
    }

    /**
     * Returns 0 when no status has been stored yet, so a fresh install reads status 0 until
     * setLoginStatus runs.
     */
    public static int getLoginStatus(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_login_status), 0);
    }

    public static void setDeviceId(Context context, String deviceId) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_device_id), deviceId);
        editor.commit();
    }

    /**
     * Returns an empty string until setDeviceId has stored a value.
     */
    public static String getDeviceId(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_device_id), "");
    }

    public static void setFlagUserType(Context context, int userType) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_flag_user_type), userType);
        editor.commit();
    }

    /**
     * Defaults to 0 when no user type has been stored.
     */
    public static int getFlagUserType(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_flag_user_type), 0);
    }

    /**
     * Builds a new TempUserCreds on each call from the main file. A missing name or number comes
     * back as "". A missing passkey comes back as Integer.toString(0), which is the string "0",
     * not an empty string.
     */
    public static TempUserCreds getKidharHaiCredentials(Context context) {
        TempUserCreds tempCredentials = new TempUserCreds();
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        tempCredentials.setUserName(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_user_name), ""));
        tempCredentials.setUserNumber(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_number), ""));
        tempCredentials.setPasskey(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_passkey), Integer.toString(0)));

        return tempCredentials;
    }

    /**
     * Fills only the passkey field, read under the literal key shown with default "0". The other
     * fields keep whatever the TempUserCreds constructor gives them.
     */
    public static TempUserCreds getPasskey(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        TempUserCreds tempCredentials = new TempUserCreds();
        tempCredentials.setPasskey(sharedPreferences.getString("yello", "0"));

        return tempCredentials;
    }

    /**
     * Writes to the separate location file through a local variable that shadows the static field,
     * so the static field keeps pointing at the main file. Latitude and longitude are stored as
     * strings by concatenating with "", which uses Double.toString. For example, 28.6139 is stored
     * as "28.6139".
     */
    public static void addLastLocationAddress(Context context, UserLocation location) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_location_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The timestamp is stored as a long and the accuracy as an int, so getLastLocationAddress
        // must read them with getLong and getInt for the same keys.
        editor.putLong(context.getResources().getString(R.string.shared_pref_location_time), location.getTimestamp());
        editor.putString(context.getResources().getString(R.string.shared_pref_location_locality), location.getAddress());
        editor.putString(context.getResources().getString(R.string.shared_pref_location_latitude), ""+location.getLatitude());
        editor.putString(context.getResources().getString(R.string.shared_pref_location_longitude), ""+location.getLongitude());
        editor.putInt(context.getResources().getString(R.string.shared_pref_location_accuracy), location.getAccuracy());
        editor.commit();
    }

    /**
     * Rebuilds a UserLocation from the location file. When nothing was stored, each field gets its
     * default: timestamp 0, address "", latitude and longitude 0.0 (parsed from "0.0"), and
     * accuracy 0.
     */
    public static UserLocation getLastLocationAddress(Context context) {
        UserLocation location = new UserLocation();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_location_title), Context.MODE_PRIVATE);
        location.setTimestamp(sharedPreferences.getLong(context.getResources().getString(R.string.shared_pref_location_time), 0));
        location.setAddress(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_location_locality), ""));
        // Double.parseDouble reverses the string storage done in addLastLocationAddress.
        // Double.toString output always parses back to the same double, so "28.6139" returns
        // 28.6139. Any other text stored under this key would make parseDouble throw
        // NumberFormatException.
        location.setLatitude(Double.parseDouble(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_location_latitude), "0.0")));
        location.setLongitude(Double.parseDouble(sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_location_longitude), "0.0")));
        location.setAccuracy(sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_location_accuracy), 0));

        return location;
    }

    /**
     * The read time goes into the main file, not the location file, so it is kept apart from the
     * fields written by addLastLocationAddress.
     */
    public static void setLocationReadTime(Context context, long time) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(context.getResources().getString(R.string.shared_pref_location_read_time), time);
        editor.commit();
    }

    /**
     * Returns 0 when no read time has been stored.
     */
    public static long getLocationReadTime(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getLong(context.getResources().getString(R.string.shared_pref_location_read_time), 0);
    }

    /**
     * Takes no Context argument and uses the static KidharHaiApplication.applicationContext
     * instead. That field must already hold a Context when this runs, or the getResources() call
     * throws a NullPointerException.
     */
    public static void setLocationReadSuccess(boolean isSuccess) {
        Context context = KidharHaiApplication.applicationContext;
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_location_read_success), isSuccess);
        editor.commit();
    }

    /**
     * Reads with whatever Context the caller passes. The preferences file comes from the same name
     * and mode, so it sees what setLocationReadSuccess stored. Defaults to false.
     */
    public static boolean getLocationReadSuccess(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_location_read_success), false);
    }

    public static void setSendLocationOnMissCall(Context context, boolean send) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_send_location_on_miss_call), send);
        editor.commit();
    }

    /**
     * Unlike the other boolean getters, this one defaults to true, so sending the location on a
     * missed call counts as on until setSendLocationOnMissCall(context, false) is stored.
     */
    public static boolean sendLocationOnMissCall(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_send_location_on_miss_call), true);
    }

    public static void setSendNumberOnSOS(Context context, boolean send) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_send_number_on_sos), send);
        editor.commit();
    }

    /**
     * Defaults to false, so the number is sent on SOS only after setSendNumberOnSOS(context,
     * true).
     */
    public static boolean sendNumberOnSOS(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_send_number_on_sos), false);
    }

    public static void setGCMRegistrationId(Context context, String registrationId) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_gcm_registration_id), registrationId);
        editor.commit();
    }

    /**
     * Returns "" when no registration id has been stored.
     */
    public static String getGCMRegistrationId(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_gcm_registration_id), "");
    }

    public static void setAppVersion(Context context, int version) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_app_version), version);
        editor.commit();
    }

    /**
     * Defaults to Integer.MIN_VALUE when no version has been stored. That is lower than any int a
     * caller could store, so it never equals a stored version.
     */
    public static int getAppVersion(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_app_version), Integer.MIN_VALUE);
    }

    public static void setGCMRegistrationIdStatus(Context context, int status) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_gcm_registration_id_status), status);
        editor.commit();
    }

    /**
     * Defaults to 1, unlike the login status and tracking status getters, which default to 0.
     */
    public static int getGCMRegistrationIdStatus(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_gcm_registration_id_status), 1);
    }

    public static void setShareLocationHelpShown(Context context, boolean status) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_share_location_help_shown), status);
        editor.commit();
    }

    /**
     * Stays false until setShareLocationHelpShown stores true.
     */
    public static boolean shareLocationHelpShown(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_share_location_help_shown), false);
    }

    public static void setPrevUserNumber(Context context, String number) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_prev_user_number), number);
        editor.commit();
    }

    /**
     * Returns "" when no previous number has been stored.
     */
    public static String getPrevUserNumber(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_prev_user_number), "");
    }

    public static void setPunchRequestTime(Context context, long time) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(context.getResources().getString(R.string.shared_pref_punch_request_time), time);
        editor.commit();
    }

    /**
     * Reads the same resource key that setPunchRequestTime writes, even though the method names
     * differ, and returns 0L when none was stored.
     */
    public static long getLastPunchRequestTime(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getLong(context.getResources().getString(R.string.shared_pref_punch_request_time), 0L);
    }

    public static void setTrackingStatus(Context context, int status) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key resource is spelled shared_pref_trackin_status here and in getTrackingStatus.
        // Both must use the same spelling, or a read would miss the stored value.
        editor.putInt(context.getResources().getString(R.string.shared_pref_trackin_status), status);
        editor.commit();
    }

    /**
     * Returns 0 when no tracking status has been stored.
     */
    public static int getTrackingStatus(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_trackin_status), 0);
    }

    public static void setAuthToken(Context context, String authToken) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_auth_token), authToken);
        editor.commit();
    }

    /**
     * Returns "" when no auth token has been stored.
     */
    public static String getAuthToken(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources().getString(R.string.shared_pref_auth_token), "");
    }

    public static void setLocationReadStatus(Context context, String status) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Uses the literal key "LOC_STATUS" in the main file instead of a string resource.
        // getLocationReadStatus must use exactly the same text to find the value.
        editor.putString("LOC_STATUS", status);
        editor.commit();
    }

    /**
     * Returns "" when setLocationReadStatus has never stored a status.
     */
    public static String getLocationReadStatus(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_pref_title), Context.MODE_PRIVATE);
        return sharedPreferences.getString("LOC_STATUS", "");
    }
}
