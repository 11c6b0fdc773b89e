package com.tornerex.kidharhai;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's SmsManager lacks the phone's SIM, which divideMessage asks for, and keeps only the
 * last message sent: this one gives a SIM and records every SMS sent, number and text, in order.
 */
@Implements(SmsManager.class)
public class ShadowSmsService extends ShadowSmsManager {

	static final List<String> to = new CopyOnWriteArrayList<String>();
	static final List<String> texts = new CopyOnWriteArrayList<String>();

	@Implementation
	protected int getSubscriptionId() {
		return 1;
	}

	@Override
	@Implementation
	protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts,
			ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
		to.add(destination);
		texts.add(String.join("", parts));
	}
}
