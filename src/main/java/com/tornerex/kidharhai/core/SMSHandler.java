package com.tornerex.kidharhai.core;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.db.model.UserLocation;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends this device's location by SMS: type 1 as an SOS that SMSReaderService on the parent's
 * phone turns into an SOS request, any other type as a plain location message.
 *
 * Message lines: header (prefix, name, "needs help!" or "is here."), the map link with
 * "lat,lon", "Accuracy: ~N meters", then "Address: ..." and "Number: ..." when known.
 */
public class SMSHandler {

	public static final int TYPE_LOCATION = 0;
	public static final int TYPE_SOS = 1;

	public static final String SOS_PREFIX = "Kidhar Hai SOS: ";
	public static final String LOCATION_PREFIX = "Kidhar Hai location: ";
	public static final String SOS_HEADER_END = " needs help!";
	public static final String MAP_LINK = "http://maps.google.com/maps?q=";
	public static final String ACCURACY_PREFIX = "Accuracy: ~";
	public static final String ADDRESS_PREFIX = "Address: ";
	public static final String NUMBER_PREFIX = "Number: ";

	private Context context;
	private int type;

	public SMSHandler(Context context, int type) {
		this.context = context.getApplicationContext();
		this.type = type;
	}

	/**
	 * Sends the location to every stored parent.
	 */
	public void sendDeviceLocation() {
		sendDeviceLocation(null);
	}

	/**
	 * Reads the current location, or takes the last saved one when no fix comes, and sends it to
	 * the number, or to every stored parent when the number is null.
	 */
	public void sendDeviceLocation(final String number) {
		new LocationHandler(context).getCurrentLocation(new LocationHandler.OnLocationChangeCallback() {
			@Override
			public void onLocationRecieved(Location location) {
				new SendLocationTask(number).execute(location);
			}
		});
	}

	private class SendLocationTask extends AsyncTask<Location, Void, Void> {
		private String number;

		SendLocationTask(String number) {
			this.number = number;
		}

		@Override
		protected Void doInBackground(Location... params) {
			UserLocation location = null;
			if (params[0] != null) {
				location = UserLocation.buildLocation(context, params[0]);
			} else {
				UserLocation last = SharedPrefs.getLastLocationAddress(context);
				if (last.getTimestamp() != 0) {
					location = last;
				}
			}

			String message = buildMessage(location);
			List<String> numbers = new ArrayList<String>();
			if (number != null) {
				numbers.add(number);
			} else {
				for (Parent parent : DatabaseManager.getInstance(context).getParents()) {
					numbers.add(parent.getParentNumber());
				}
			}

			SmsManager smsManager = SmsManager.getDefault();
			for (String parentNumber : numbers) {
				smsManager.sendMultipartTextMessage(parentNumber, null, smsManager.divideMessage(message), null, null);
			}
			return null;
		}
	}

	private String buildMessage(UserLocation location) {
		User user = DatabaseManager.getInstance(context).getUserDetails();
		String name = user != null ? user.getUserName() : "";
		StringBuilder message = new StringBuilder();
		if (type == TYPE_SOS) {
			message.append(SOS_PREFIX).append(name).append(SOS_HEADER_END);
		} else {
			message.append(LOCATION_PREFIX).append(name).append(" is here.");
		}

		if (location != null) {
			message.append("\n").append(MAP_LINK).append(KidharHaiUtils.formatCoordinate(location.getLatitude())).append(",")
					.append(KidharHaiUtils.formatCoordinate(location.getLongitude()));
			message.append("\n").append(ACCURACY_PREFIX).append(location.getAccuracy()).append(" meters");
			if (location.getAddress() != null && !location.getAddress().equals("")) {
				message.append("\n").append(ADDRESS_PREFIX).append(location.getAddress());
			}
		}

		if (type == TYPE_SOS && user != null && SharedPrefs.sendNumberOnSOS(context)) {
			message.append("\n").append(NUMBER_PREFIX).append(user.getUserNumber());
		}
		return message.toString();
	}
}
