package com.tornerex.kidharhai;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's SmsManager records sent messages but has no SMS service to divide a long text, as
 * a phone's has: parts of at most 153 characters, as for a concatenated GSM SMS.
 */
@Implements(SmsManager.class)
public class ShadowSmsService extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int start = 0; start < text.length(); start += 153) {
			parts.add(text.substring(start, Math.min(text.length(), start + 153)));
		}
		return parts;
	}
}
