package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the maker's locator device registry (www2.tracking.example,
 * /mobile/android/gpsdevice.php), not part of EasyGO. It looks the asked telephone number up in
 * devices.txt, "+358401234567" and "0401234567" being the same number, and answers "level:IMEI",
 * or "0:0" (level 0, no IMEI) for a number it does not know. The TrackingServer simulates the
 * same devices.
 */
public class DeviceRegistry implements HttpHandler {

	/* the fields of a line of devices.txt */
	static final int TELNUM = 0, LEVEL = 1, IMEI = 2, LAT = 3, LON = 4, SPEED = 5, HEADING = 6, BATTERY = 7;

	public void handle(HttpExchange exchange) throws IOException {
		String[] device = find(TELNUM, national(StandIns.query(exchange).get("telnum")));
		StandIns.answer(exchange, device == null ? "0:0" : device[LEVEL] + ":" + device[IMEI]);
	}

	/* the device whose field (TELNUM or IMEI) is the value, or null */
	static String[] find(int field, String value) throws IOException {
		for (String[] device : StandIns.table("devices.txt", ";")) {
			String own = field == TELNUM ? national(device[TELNUM]) : device[field];
			if (own.length() > 0 && own.equals(value))
				return device;
		}
		return null;
	}

	/* the number without its +358 or leading 0 */
	static String national(String telnum) {
		if (telnum == null)
			return "";
		if (telnum.startsWith("+358"))
			return telnum.substring(4);
		if (telnum.startsWith("0"))
			return telnum.substring(1);
		return telnum;
	}
}
