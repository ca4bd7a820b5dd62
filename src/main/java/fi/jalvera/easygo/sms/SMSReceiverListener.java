/*
 * Callbacks for incoming location messages and location requests, keyed by sender number.
 */
package fi.jalvera.easygo.sms;

public interface SMSReceiverListener {
	
	public void locationReceived(String phonenumber, String message);
	
	public void locationRequestReceived(String phonenumber);
	
}
