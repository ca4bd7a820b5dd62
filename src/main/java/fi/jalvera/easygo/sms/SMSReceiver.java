package fi.jalvera.easygo.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS messages and hands them to the listener the main screen sets: a request
 * for this phone's location ("?LOC") to locationRequestReceived, every other message to
 * locationReceived, which keeps the locator messages.
 */
public class SMSReceiver extends BroadcastReceiver {

	static SMSReceiverListener listener = null;

	public static void setListener(SMSReceiverListener _listener) {
		listener = _listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null)
			return;
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		for (int i = 0; i < messages.length; i++) {
			String message = messages[i].getMessageBody();
			if (message.trim().equalsIgnoreCase("?LOC"))
				listener.locationRequestReceived(messages[i].getOriginatingAddress());
			else
				listener.locationReceived(messages[i].getOriginatingAddress(), message);
		}
	}
}
