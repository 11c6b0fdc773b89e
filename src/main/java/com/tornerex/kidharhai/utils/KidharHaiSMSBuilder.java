package com.tornerex.kidharhai.utils;

import android.content.Context;
import android.telephony.SmsManager;

import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.User;

/**
 * SMS that tell a member about a change made to the family links.
 */
public class KidharHaiSMSBuilder {

	public static void sendParentAddedSMS(Context context, String number) {
		sendSMS(context, number, R.string.sms_parent_added);
	}

	public static void sendParentRemovedSMS(Context context, String number) {
		sendSMS(context, number, R.string.sms_parent_removed);
	}

	public static void sendChildRemovedSMS(Context context, String number) {
		sendSMS(context, number, R.string.sms_child_removed);
	}

	/**
	 * The text resource is a format whose %s is the user's name.
	 */
	private static void sendSMS(Context context, String number, int textId) {
		User user = DatabaseManager.getInstance(context).getUserDetails();
		String name = user != null ? user.getUserName() : "";
		String text = context.getResources().getString(textId, name);
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
	}
}
