/*
 * Handles incoming SMS broadcasts. The parts are joined into one text, which is checked in a fixed
 * order: verification passkey, then SOS prefix, then buzz code. Only the first match acts. A
 * passkey goes to the single static listener. An SOS is parsed line by line into an SOSRequest,
 * stored, and announced by a notification that opens the SOS list. A buzz code starts the siren
 * and StopBuzzActivity.
 */
package com.tornerex.kidharhai.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.SOSRequestListActivity;
import com.tornerex.kidharhai.StopBuzzActivity;
import com.tornerex.kidharhai.core.SMSHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.SOSRequest;
import com.tornerex.kidharhai.db.model.User;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS: the server's verification SMS hands its passkey to the listener, an SOS
 * built by SMSHandler becomes an SOS request, and an SMS holding this phone's buzz code plays the
 * siren.
 */
public class SMSReaderService extends BroadcastReceiver {

	public static final String PASSKEY_PREFIX = "Your Kidhar Hai verification code is ";

	/**
	 * The prefix is quoted so its characters match literally, and it must be followed by exactly
	 * four digits. find() lets other text surround the match, and group 1 holds the digits.
	 */
	private static final Pattern PASSKEY_PATTERN = Pattern.compile(Pattern.quote(PASSKEY_PREFIX) + "(\\d{4})");

	/**
	 * Static, so a fresh receiver instance per broadcast still reaches it. While it is null, a
	 * received passkey is dropped.
	 */
	private static OnVerifyUserSMSRecievedEventListener onVerifyUserSMSRecievedEventListener;

	public interface OnVerifyUserSMSRecievedEventListener {
		void onVerifyUserSMSRecieved(String passkey);
	}

	/**
	 * Passing null clears the listener.
	 */
	public static void setOnVerifyUserSMSRecievedEventListener(OnVerifyUserSMSRecievedEventListener listener) {
		onVerifyUserSMSRecievedEventListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}

		// The parts of one long SMS arrive together.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		String text = body.toString();
		// The sender and the time are both taken from the first part.
		String sender = messages[0].getOriginatingAddress();
		Context appContext = context.getApplicationContext();

		Matcher passkey = PASSKEY_PATTERN.matcher(text);
		// Checked first, so a text that also holds the SOS prefix or a buzz code is treated only
		// as a verification SMS.
		if (passkey.find()) {
			if (onVerifyUserSMSRecievedEventListener != null) {
				onVerifyUserSMSRecievedEventListener.onVerifyUserSMSRecieved(passkey.group(1));
			}
		} else if (text.startsWith(SMSHandler.SOS_PREFIX)) {
			SOSRequest sosRequest = parseSOSRequest(appContext, text, sender, messages[0].getTimestampMillis());
			DatabaseManager.getInstance(appContext).addSOSRequest(sosRequest);

			Intent sosRequests = new Intent(appContext, SOSRequestListActivity.class);
			sosRequests.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The SOS request's id, read after it is stored, serves as the notification id.
			KidharHaiUtils.showNotification(appContext, sosRequest.getId(), appContext.getResources().getString(R.string.notification_sos_title),
					sosRequest.getTitle(), sosRequests);
		} else if (holdsBuzzCode(appContext, text)) {
			KidharHaiUtils.playSiren(appContext);
			Intent stopBuzz = new Intent(appContext, StopBuzzActivity.class);
			stopBuzz.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(stopBuzz);
		}
	}

	/**
	 * Reads the lines SMSHandler writes; the time is the SMS's own.
	 */
	static SOSRequest parseSOSRequest(Context context, String text, String sender, long timestamp) {
		SOSRequest sosRequest = new SOSRequest();
		// The first line carries the prefix, the sender's name and the header end. Stripping the
		// prefix and header end and trimming leaves the name, which the title pairs with the
		// sender number.
		String[] lines = text.split("\n");
		String name = lines[0].substring(SMSHandler.SOS_PREFIX.length()).replace(SMSHandler.SOS_HEADER_END, "").trim();
		sosRequest.setTitle(context.getResources().getString(R.string.sos_request_title, name, sender));
		sosRequest.setTimestamp(timestamp);

		// Every line is checked, including the first. Lines matching no prefix are ignored, a
		// repeated prefix overwrites the earlier value, and fields without a line keep their
		// defaults (0 or null).
		for (String line : lines) {
			if (line.startsWith(SMSHandler.MAP_LINK)) {
				// For example, "28.61394,77.20902" after the link gives latitude 28.61394 and
				// longitude 77.20902. This split is why coordinates are written with '.' as the
				// decimal separator.
				String[] latLon = line.substring(SMSHandler.MAP_LINK.length()).split(",");
				sosRequest.setLatitude(Double.parseDouble(latLon[0]));
				sosRequest.setLongitude(Double.parseDouble(latLon[1]));
			} else if (line.startsWith(SMSHandler.ACCURACY_PREFIX)) {
				// Every non-digit is dropped before parsing, so "12 m" gives 12.
				sosRequest.setAccuracy(Integer.parseInt(line.substring(SMSHandler.ACCURACY_PREFIX.length()).replaceAll("\\D", "")));
			} else if (line.startsWith(SMSHandler.ADDRESS_PREFIX)) {
				sosRequest.setAddress(line.substring(SMSHandler.ADDRESS_PREFIX.length()));
			}
		}
		return sosRequest;
	}

	/**
	 * True when the text holds the user's buzz code as a word of its own.
	 */
	private static boolean holdsBuzzCode(Context context, String text) {
		User user = DatabaseManager.getInstance(context).getUserDetails();
		// The word boundaries on both sides let a code of 4821 match "buzz 4821" but not "148210".
		// Without saved user details, no text counts as a buzz.
		return user != null && Pattern.compile("\\b" + user.getBuzzCode() + "\\b").matcher(text).find();
	}
}
