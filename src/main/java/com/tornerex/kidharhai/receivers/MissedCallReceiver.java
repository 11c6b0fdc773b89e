package com.tornerex.kidharhai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.tornerex.kidharhai.core.SMSHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.db.model.Parent;

/**
 * A call from a parent that rings and ends unanswered is answered with this phone's location by
 * SMS, while "send location on missed call" is on.
 */
public class MissedCallReceiver extends BroadcastReceiver {

	/**
	 * The number of the call ringing now; null when none rings or it was answered. Static because
	 * every phone state change reaches a new receiver.
	 */
	private static String ringingNumber = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			ringingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			ringingNumber = null;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && ringingNumber != null) {
			String number = ringingNumber;
			ringingNumber = null;

			Context appContext = context.getApplicationContext();
			if (SharedPrefs.sendLocationOnMissCall(appContext) && isParent(appContext, number)) {
				new SMSHandler(appContext, SMSHandler.TYPE_LOCATION).sendDeviceLocation(number);
			}
		}
	}

	private static boolean isParent(Context context, String number) {
		for (Parent parent : DatabaseManager.getInstance(context).getParents()) {
			if (PhoneNumberUtils.compare(parent.getParentNumber(), number)) {
				return true;
			}
		}
		return false;
	}
}
