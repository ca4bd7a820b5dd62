/*
 * Sends text messages through the default SmsManager and reports their progress as Toast messages.
 * register builds, once, two broadcast PendingIntents and two receivers listening for their
 * actions; the PendingIntents are handed to each send so the system broadcasts the sent and
 * delivered outcomes back to those receivers. All of it lives in static fields shared across
 * callers, and unregister removes the receivers and clears every field so a later register
 * rebuilds them.
 */
package fi.jalvera.easygo.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SMSSender {
    static final String SENT = "SMS_SENT";
    static final String DELIVERED = "SMS_DELIVERED";
    static PendingIntent sentPI = null;
    static PendingIntent deliveredPI = null;

    static BroadcastReceiver sentReceiver = null;
    static BroadcastReceiver deliveredReceiver = null;
    
    public static void register( final Context context ) 
    {
    	// The null checks make repeated register calls harmless: objects and registrations from
    	// the first call are reused.
    	if( sentPI == null )
    		sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);
    	if( deliveredPI == null )
    	    deliveredPI = PendingIntent.getBroadcast(context, 0,
    	        new Intent(DELIVERED), 0);
    	if( sentReceiver == null )
    	{
    		// Toasts use the context given to register, not the one passed to onReceive; result
    		// codes not listed show nothing.
    		sentReceiver = new BroadcastReceiver(){
    	        @Override
    	        public void onReceive(Context arg0, Intent arg1) {
    	            switch (getResultCode())
    	            {
    	                case Activity.RESULT_OK:
    	                    Toast.makeText(context, "Viestiä lähetetään", Toast.LENGTH_SHORT).show();
    	                    break;
    	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    	                	Toast.makeText(context, "VIRHE: Geneerinen virhe", Toast.LENGTH_LONG).show();
    	                    break;
    	                case SmsManager.RESULT_ERROR_NO_SERVICE:
    	                	Toast.makeText(context, "VIRHE: Ei palvelua", Toast.LENGTH_LONG).show();
    	                    break;
    	                case SmsManager.RESULT_ERROR_NULL_PDU:
    	                	Toast.makeText(context, "VIRHE: Tyhjä PDU", Toast.LENGTH_LONG).show();
    	                    break;
    	                case SmsManager.RESULT_ERROR_RADIO_OFF:
    	                	Toast.makeText(context, "VIRHE: Radio pois päältä", Toast.LENGTH_LONG).show();
    	                    break;
    	            }
    	        }
        	};
        	context.registerReceiver(sentReceiver, new IntentFilter(SENT));
    	}
    	if( deliveredReceiver == null )
    	{
    		deliveredReceiver = new BroadcastReceiver(){
    	        @Override
    	        public void onReceive(Context arg0, Intent arg1) {
    	            // Only RESULT_OK and RESULT_CANCELED produce a Toast here.
    	            switch (getResultCode())
    	            {
    	                case Activity.RESULT_OK:
    	                    Toast.makeText(context, "Viestin lähetys onnistui", Toast.LENGTH_SHORT).show();
    	                    break;
    	                case Activity.RESULT_CANCELED:
    	                    Toast.makeText(context, "Viestin lähetys EPÄONNISTUI", Toast.LENGTH_LONG).show();
    	                    break;
    	            }
    	        }
        	};
        	context.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
    	}
    }
    
    public static void unregister( final Context context ) 
    {
    	// Each unregister is wrapped separately so a failure on the first, such as a receiver
    	// never registered, still lets the second run and the fields be cleared.
    	try {
			context.unregisterReceiver(sentReceiver);
		} catch (Exception e) {}
    	try {
			context.unregisterReceiver(deliveredReceiver);
		} catch (Exception e) {}
    	sentReceiver = null;
    	deliveredReceiver = null;
    	sentPI = null;
    	deliveredPI = null;
    }
    
    public static void sendSMS(String phoneNumber, String message) 
    {
    	if( sentPI != null || deliveredPI != null || 
    		sentReceiver == null || deliveredReceiver == null ) 
    	{
    		// Passing null as the service center address uses the default one.
    		SmsManager sms = SmsManager.getDefault();
	        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	    }
    }
}
