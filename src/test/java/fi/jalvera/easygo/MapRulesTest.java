package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapRulesTest extends EasyGOTestCase {

	@Test
	public void movePointerScrollsTheMapPastTheEdges() throws Exception {
		startEasyGO();
		int w = view.getWidth();
		int h = view.getHeight();
		map.setPointerState(true);
		int[] start = map.getPositionPix();

		// kept 30 px from the right, 10 px from the left and 100 px from the bottom
		map.movePointer(w, 0);
		assertEquals(start[0] + w / 2 + 30, map.getPositionPix()[0]);
		map.movePointer(-2 * w, 0);
		assertEquals(start[0] + w / 2 + 30 - (w + 40), map.getPositionPix()[0]);
		map.movePointer(0, h);
		assertEquals(start[1] + h / 2 + 100, map.getPositionPix()[1]);

		// the coordinate under the pointer, now at (10, h - 100)
		int[] pix = map.getPositionPix();
		assertEquals(EasyGO.MAPCOORDX1 + (pix[0] + 10 - w / 2) * 250, map.getPositionCoord()[0]);
		assertEquals(EasyGO.MAPCOORDY1 - (pix[1] + h - 100 - h / 2) * 250, map.getPositionCoord()[1]);
	}

	@Test
	public void aLocatorReportOtherThanALocationRemovesTheLocator() throws Exception {
		startEasyGO();
		map.addLocatorLocation(1, "Rekku", "352099001761481", 3385734, 6674920, 90);
		assertEquals(1, map.locatorMapOverlays.size());
		map.addLocatorLocation(0, "Rekku", "352099001761481", 3385734, 6674920, 90);
		assertEquals(0, map.locatorMapOverlays.size());
	}

	@Test
	public void lengthsAndAreasAreFormattedByTheirSize() throws Exception {
		startEasyGO();
		assertEquals("", map.formatRouteLength(0));
		assertEquals("999m", map.formatRouteLength(999));
		assertEquals("1 500m", map.formatRouteLength(1500));
		assertEquals("12.3km", map.formatRouteLength(12345));
		assertEquals("1 234km", map.formatRouteLength(1234567));
		assertEquals("999m²", map.formatArea(999));
		assertEquals("5 000m²", map.formatArea(5000));
		assertEquals("2.5ha", map.formatArea(25000));
		assertEquals("2 000ha", map.formatArea(20000000));
	}
}
