package fi.jalvera.easygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOverlayRulesTest {

	static final Bitmap SCREEN = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

	/* a 10 km square seen at 10 m a pixel: (400000, 7000000) is pixel (0, 0) */
	static MapOverlay drawn(String data) {
		MapOverlay overlay = new MapOverlay(data, "G", "tiedosto", null);
		Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(SCREEN), 0, 0, 1000, 1000, 400000, 7000000, 410000, 6990000, 1000, 1000, icon, icon, 1f);
		return overlay;
	}

	@Test
	public void theDataLineGivesTypeCoordinatesNameAndInfo() {
		MapOverlay point = drawn("0:#0000FF:1:405000:6995000:0:Kohde;1:Tieto;x");
		assertEquals(0, point.getType());
		assertArrayEquals(new String[] { "G", "tiedosto", "Kohde:1", "Tieto:x" }, point.getInfo());
		assertArrayEquals(new int[] { 405000, 6995000 }, point.getCoords());
		assertArrayEquals(new int[] { 500, 500 }, point.getPixCoords());
		// the same view 1 km further north
		Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		point.draw(new Canvas(SCREEN), 0, 0, 1000, 1000, 400000, 7001000, 410000, 6991000, 1000, 1000, icon, icon, 1f);
		assertArrayEquals(new int[] { 500, 600 }, point.getPixCoords());
		LocatorMapOverlay locator = new LocatorMapOverlay("490154203237518", "Rekku");
		locator.addPoint(405000, 6995000, 0);
		locator.draw(new Canvas(SCREEN), 0, 0, 1000, 1000, 400000, 7000000, 410000, 6990000, 1000, 1000, icon, icon);
		locator.draw(new Canvas(SCREEN), 0, 0, 1000, 1000, 400000, 7001000, 410000, 6991000, 1000, 1000, icon, icon);
		assertArrayEquals(new int[] { 500, 600 }, locator.getLastPixCoords());
		// a YKJ line is kept in TM35FIN
		MapOverlay ykj = new MapOverlay("1:#FF0000:2:3500169:6654204:3500169:6655204:0:Reitti:.", "G", "t", null);
		assertArrayEquals(CoordCalc.YKJtoTM35FIN(3500169, 6654204), ykj.getCoords());
		assertEquals("Reitti", ykj.getInfo()[2]);
	}

	@Test
	public void routesHaveALengthAndAreasAnArea() {
		String route = "1:#FF0000#FF00FF#FFFF00#FFFFFF:3:401000:6999000:401300:6999400:401300:6998400:0:Reitti:.";
		String area = "3:#0000FF:3:402000:6997000:402200:6997000:402000:6996600:0:Alue:.";
		assertEquals(1500, drawn(route).getLength());
		assertEquals(0, drawn(route).getArea());
		assertEquals(40000, drawn(area).getArea());
		assertEquals(0, drawn(area).getLength());
		assertEquals(0, drawn("0:#0000FF:1:405000:6995000:0:Kohde:.").getLength());
	}

	@Test
	public void aPointALineAndAnAreaContainWhatIsNearOrInside() {
		MapOverlay point = drawn("0:#0000FF:1:405000:6995000:0:Kohde:.");
		assertTrue(point.contains(405010, 6994990));
		assertFalse(point.contains(405020, 6995000));
		assertTrue(point.containsPix(505, 495, 10));
		assertFalse(point.containsPix(510, 500, 10));

		// segment (401000, 6999000)-(401300, 6999400), pixels (100, 100)-(130, 60); its middle
		// is (401150, 6999200), pixel (115, 80)
		MapOverlay line = drawn("1:#FF0000:3:401000:6999000:401300:6999400:401300:6998400:0:Reitti:.");
		assertTrue(line.contains(401142, 6999206));
		assertFalse(line.contains(401134, 6999212));
		assertTrue(line.containsPix(111, 77, 10));
		assertTrue(line.containsPix(115, 80, 10));
		assertTrue(line.contains(401000, 6999000));
		assertFalse(line.containsPix(103, 71, 10));

		// triangle, pixels (200, 300), (220, 300), (200, 340)
		MapOverlay area = drawn("3:#0000FF:3:402000:6997000:402200:6997000:402000:6996600:0:Alue:.");
		assertTrue(area.contains(402050, 6996900));
		assertFalse(area.contains(402150, 6996700));
		assertTrue(area.containsPix(205, 310, 10));
		assertFalse(area.containsPix(215, 330, 10));
	}

	@Test
	public void aPointGivenInYKJContainsItsOwnCoordinate() {
		MapOverlay point = new MapOverlay(0, 3385734, 6674920, "G", "Piste;1", null);
		int[] coord = point.getCoords();
		assertArrayEquals(CoordCalc.YKJtoTM35FIN(3385734, 6674920), coord);
		assertTrue(point.contains(coord[0], coord[1]));
		assertArrayEquals(new String[] { "G", "Piste:1", "Piste:1", "." }, point.getInfo());
	}
}
