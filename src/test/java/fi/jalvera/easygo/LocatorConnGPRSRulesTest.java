package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocatorConnGPRSRulesTest {

	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final List<String> calls = new ArrayList<>();
	LocatorConnGPRS conn;

	/* a connection that never dials: its thread is stopped at once and it writes to out */
	void connect() throws Exception {
		conn = new LocatorConnGPRS() {
			@Override
			public void connect() {
			}
		};
		Thread runner = (Thread) field("runner").get(conn);
		conn.stopThread();
		runner.join(10000);
		field("out").set(conn, out);
		field("connected").set(conn, true);
		LocatorConnGPRS.setListener(new LocatorConnGPRSListener() {
			public void dogStatusChanged(int status) {
			}

			public void dogLocationChanged(int locOrTrc, double lat, double lon, double speed, double heading,
					String imei, String battery, String date, String time) {
				calls.add(locOrTrc + " " + lat + " " + lon + " " + speed + " " + heading + " " + imei + " " + battery
						+ " " + date + " " + time);
			}
		});
	}

	static Field field(String name) throws Exception {
		Field f = LocatorConnGPRS.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	String reply(String line) {
		out.reset();
		conn.handleMessage(line);
		return out.toString();
	}

	@After
	public void clearListener() {
		LocatorConnGPRS.setListener(null);
	}

	@Test
	public void serverLinesGetOkOrError() throws Exception {
		connect();
		assertEquals("!OK\n", reply("!H"));
		assertEquals("!OK\n", reply("!ADDDEVICERESP*1*OK"));
		assertEquals("!ERROR\n", reply("!ADDDEVICERESP*1"));
		assertEquals("!ERROR\n", reply("!ADDDEVICERESP*1*OK*2"));
		assertEquals("", reply("!TUNTEMATON"));
		assertEquals(0, calls.size());
	}

	@Test
	public void locationResponsesReachTheListenerOnlyWhenWhole() throws Exception {
		connect();
		String fields = "*3512*60.25*24.5*12.5*45*85%*05.03.2012*14:07:30";
		assertEquals("!OK\n", reply("!LOCRESP" + fields));
		assertEquals("!OK\n", reply("!TRCRESP" + fields));
		assertEquals("[0 60.25 24.5 12.5 45.0 3512 85% 05.03.2012 14:07:30,"
				+ " 1 60.25 24.5 12.5 45.0 3512 85% 05.03.2012 14:07:30]", calls.toString());

		calls.clear();
		for (String type : new String[] { "!LOCRESP", "!TRCRESP" }) {
			assertEquals("!ERROR\n", reply(type + "*3512*60.25*24.5"));
			assertEquals("!ERROR\n", reply(type + "*3512*60.25*24.5*12.5*45*85%"));
			assertEquals("!ERROR\n", reply(type + fields.replace("24.5", "E24")));
			assertEquals("!ERROR\n", reply(type + fields.replace("12.5", "-")));
		}
		assertEquals(0, calls.size());
	}
}
