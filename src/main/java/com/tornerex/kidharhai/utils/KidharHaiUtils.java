package com.tornerex.kidharhai.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.model.ChildLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidharHaiUtils {

	/**
	 * Smallest span in degrees a camera bounds may have, about 500 metres, so that a single point
	 * is not shown at the map's deepest zoom.
	 */
	private static final double MIN_BOUNDS_SPAN = 0.005;

	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private static final Random random = new Random();

	/**
	 * The siren that a buzz plays; stopSiren ends it.
	 */
	private static ToneGenerator siren;

	public static LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double latSpan = ne.latitude - sw.latitude;
		double lonSpan = ne.longitude - sw.longitude;
		if (latSpan < MIN_BOUNDS_SPAN) {
			double extra = (MIN_BOUNDS_SPAN - latSpan) / 2;
			sw = new LatLng(sw.latitude - extra, sw.longitude);
			ne = new LatLng(ne.latitude + extra, ne.longitude);
		}
		if (lonSpan < MIN_BOUNDS_SPAN) {
			double extra = (MIN_BOUNDS_SPAN - lonSpan) / 2;
			sw = new LatLng(sw.latitude, sw.longitude - extra);
			ne = new LatLng(ne.latitude, ne.longitude + extra);
		}
		return new LatLngBounds(sw, ne);
	}

	public static int convertToPixels(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Country code of a number written as "+CODE...", e.g. 91 for "+91 98765-43210": the longest
	 * code of the country list that the digits start with. 0 when the number has no "+" or no
	 * known code.
	 */
	public static int extractCountryCode(String number) {
		String trimmed = number.trim();
		if (!trimmed.startsWith("+")) {
			return 0;
		}
		String digits = trimmed.replaceAll("\\D", "");
		String found = "";
		for (String code : getCountryListWithISDcodes(KidharHaiApplication.applicationContext).values()) {
			if (digits.startsWith(code) && code.length() > found.length()) {
				found = code;
			}
		}
		return found.length() > 0 ? Integer.parseInt(found) : 0;
	}

	public static String generateDeviceId(Context context) {
		return UUID.randomUUID().toString();
	}

	/**
	 * Asks the reverse geocoding service named by R.string.api_geocode_url for the address of a
	 * point. Returns "" when it knows none. Blocks on the network.
	 */
	public static String getAddressFromLocation(double latitude, double longitude) throws IOException, JSONException {
		Context context = KidharHaiApplication.applicationContext;
		String url = context.getResources().getString(R.string.api_geocode_url) + "?latlng="
				+ String.format(Locale.US, "%f,%f", latitude, longitude);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			JSONArray results = new JSONObject(body.toString()).getJSONArray("results");
			return results.length() > 0 ? results.getJSONObject(0).getString("formatted_address") : "";
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Country name to ISD code, from the "Name:code" items of R.array.country_isd_codes.
	 */
	public static HashMap<String, String> getCountryListWithISDcodes(Context context) {
		HashMap<String, String> countries = new HashMap<String, String>();
		for (String item : context.getResources().getStringArray(R.array.country_isd_codes)) {
			int separator = item.lastIndexOf(':');
			countries.put(item.substring(0, separator), item.substring(separator + 1));
		}
		return countries;
	}

	/**
	 * Days between a time and now. With wholeDays, the complete 24-hour periods elapsed since
	 * the time; otherwise the calendar days between its date and today (1 = yesterday).
	 */
	public static long getDateDiff(long time, boolean wholeDays) {
		if (wholeDays) {
			return (System.currentTimeMillis() - time) / DAY_IN_MILLIS;
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		for (Calendar day : new Calendar[] { then, today }) {
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
		}
		// Rounded, so a day made 23 or 25 hours long by daylight saving still counts as one.
		return Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / (double) DAY_IN_MILLIS);
	}

	/**
	 * The locations newest first, each place once: a later repeat of the same coordinates is
	 * left out.
	 */
	public static <T extends ChildLocation> List<T> getDifferentChildLocations(List<T> locations) {
		List<T> sorted = new ArrayList<T>(locations);
		Collections.sort(sorted, new Comparator<T>() {
			@Override
			public int compare(T first, T second) {
				return Long.valueOf(second.getTimestamp()).compareTo(first.getTimestamp());
			}
		});
		List<T> different = new ArrayList<T>();
		Set<String> places = new HashSet<String>();
		for (T location : sorted) {
			if (places.add(location.getLatitude() + "," + location.getLongitude())) {
				different.add(location);
			}
		}
		return different;
	}

	/**
	 * "+" followed by the digits of the code and of the number, e.g. "+919876543210".
	 */
	public static String getFilteredPhoneNumber(String countryCode, String number) {
		return "+" + countryCode.replaceAll("\\D", "") + number.replaceAll("\\D", "");
	}

	/**
	 * Position of the value in the list, or 0 when it is not there.
	 */
	public static int getIndexForValue(List<String> list, String value) {
		int index = list.indexOf(value);
		return index < 0 ? 0 : index;
	}

	public static String getKeyOfValue(HashMap<String, String> map, String value) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * At most five decimals with half-even rounding, e.g. 28.6139391 gives "28.61394", and '.' as
	 * the separator in any locale, since ',' separates latitude and longitude in a map link.
	 */
	public static String formatCoordinate(double degrees) {
		return new DecimalFormat("##.#####", new DecimalFormatSymbols(Locale.US)).format(degrees);
	}

	/**
	 * Same format as UserLocation.getMyReadableTimeStamp. With addZoneOffset the zone's standard
	 * offset is added first, as UserLocation.getLocalTimestamp does.
	 */
	public static String getMyReadableTimeStamp(long timestamp, boolean addZoneOffset) {
		if (addZoneOffset) {
			timestamp += TimeZone.getDefault().getRawOffset();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
		return sdf.format(new Date(timestamp));
	}

	public static int getRandomBuzzCode() {
		return 1000 + random.nextInt(9000);
	}

	public static String getRandomPasskey() {
		return "" + (1000 + random.nextInt(9000));
	}

	/**
	 * Today in the format of ChildLocation.getMyReadableDate.
	 */
	public static String getTodaysDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Opens this app's store page, or its web page when no store app answers.
	 */
	public static void rateOnPlayStore(Context context) {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.app_link) + packageName)));
		}
	}

	/**
	 * Plays the alarm tone at full alarm volume until stopSiren is called.
	 */
	public static void playSiren(Context context) {
		stopSiren();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		siren = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		siren.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
	}

	public static void stopSiren() {
		if (siren != null) {
			siren.stopTone();
			siren.release();
			siren = null;
		}
	}

	/**
	 * The drawable with the text drawn white and centred on it, e.g. a child's initial on a marker.
	 */
	public static Bitmap writeTextOnDrawable(Context context, int drawableId, String text) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() / 2f);
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() + textBounds.height()) / 2f, paint);
		return bitmap;
	}

	/**
	 * Posts a notification whose tap opens the intent; a later one with the same id replaces it.
	 */
	public static void showNotification(Context context, int id, String title, String text, Intent intent) {
		PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(pIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}
}
