package fi.jalvera.easygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocatorParserRulesTest {

	static final String LOC = "!LOC_1_ok_85%_x_y_N60.10.20,5_E024.56.30,1_05.03.2012_14:07:30_12_45DEG";
	static final String TRC = "!TRC_2_3_" + LOC.substring(5);
	static final double LAT = 60 + 10 / 60.0 + 20.5 / 3600, LON = 24 + 56 / 60.0 + 30.1 / 3600;

	@Test
	public void locAndTrcFieldsAreReadFromTheirPositions() {
		for (String m : new String[] { LOC, TRC, "!trc_2_3_" + LOC.substring(5) }) {
			assertEquals("85%", LocatorParser.getBattery(m));
			assertEquals("N60.10.20,5", LocatorParser.getLatStr(m));
			assertEquals("E024.56.30,1", LocatorParser.getLonStr(m));
			assertEquals("05.03.2012", LocatorParser.getDateStr(m));
			assertEquals("14:07:30", LocatorParser.getTimeStr(m));
			assertEquals("12", LocatorParser.getSpeed(m));
			assertEquals(LAT, LocatorParser.getLat(m), 1e-9);
			assertEquals(LON, LocatorParser.getLon(m), 1e-9);
			assertEquals(45.0, LocatorParser.getHeading(m), 0);
		}
		assertEquals("60.10.20,5", CoordCalc.getWGSString(LAT));

		// a heading without DEG or a number, seconds without decimals, or a letter for a digit,
		// give 0
		assertEquals(0.0, LocatorParser.getHeading(LOC.replace("45DEG", "45")), 0);
		assertEquals(0.0, LocatorParser.getHeading(LOC.replace("45DEG", "xDEG")), 0);
		assertEquals(0.0, LocatorParser.getLat(LOC.replace("20,5", "20")), 0);
		assertEquals(0.0, LocatorParser.getLat(LOC.replace("N60", "N6O")), 0);
		assertEquals(0.0, LocatorParser.getLon(LOC.replace("E024", "EO24")), 0);

		// fields past the end of a short message
		for (String m : new String[] { LOC.substring(0, LOC.indexOf("_E0")), TRC.substring(0, TRC.indexOf("_E0")) }) {
			assertEquals("N60.10.20,5", LocatorParser.getLatStr(m));
			assertNull(LocatorParser.getLonStr(m));
			assertEquals(0.0, LocatorParser.getLon(m), 0);
			assertNull(LocatorParser.getDateStr(m));
			assertNull(LocatorParser.getTimeStr(m));
			assertNull(LocatorParser.getSpeed(m));
			assertEquals(-1.0, LocatorParser.getHeading(m), 0);
		}
		assertNull(LocatorParser.getBattery("!TRC_2_3_1_ok"));
	}

	@Test
	public void parseSMSNamesTheSenderFromTheOneMatchingLocator() {
		Context context = RuntimeEnvironment.getApplication();
		LocatorsTest.addLocator(context, "Musti", "0401234567", "351234", 0, 0, 0);
		LocatorsTest.addLocator(context, "A", "0501112222", "1", 0, 0, 0);
		LocatorsTest.addLocator(context, "B", "+358501112222", "2", 0, 0, 0);
		int[] ykj = CoordCalc.WGS84toYKJ(LAT, LON);
		String x = Integer.toString(ykj[0]), y = Integer.toString(ykj[1]);

		assertNull(LocatorParser.parseSMS("0401234567", "Hei, soitan illalla", context));
		assertArrayEquals(new String[] { "0", "Musti", "351234", x, y, "12", "45.0" },
				LocatorParser.parseSMS("+358401234567", LOC, context));
		assertArrayEquals(new String[] { "1", "Musti", "351234", x, y, "12", "45.0" },
				LocatorParser.parseSMS("0401234567", TRC, context));
		// no locator, or two of them, with the number: the number without +358 or 0
		assertArrayEquals(new String[] { "0", "409999999", "", x, y, "12", "45.0" },
				LocatorParser.parseSMS("+358409999999", LOC, context));
		assertArrayEquals(new String[] { "1", "501112222", "", x, y, "12", "45.0" },
				LocatorParser.parseSMS("0501112222", TRC, context));
	}
}
