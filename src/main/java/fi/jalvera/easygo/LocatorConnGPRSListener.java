/*
 * Callbacks for the GPRS connection; fixes arrive with locOrTrc 0 for !LOCRESP, 1 for !TRCRESP.
 */
package fi.jalvera.easygo;

public interface LocatorConnGPRSListener {
	public void dogStatusChanged(int status);
	public void dogLocationChanged(int locOrTrc, double lat, double lon, double speed, double heading, String imei, String battery_str, String date_str, String time_str);
}
