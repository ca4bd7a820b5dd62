package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Test;

public class MapScreenTest extends EasyGOTestCase {

	@Test
	public void startFetchesCachesAndDrawsTiles() throws Exception {
		startEasyGO();
		Bitmap screen = drawWhenLoaded();

		// the tile under the view's centre, numbered row by row
		int[] pix = map.getPositionPix();
		int palojaX = (EasyGO.MAPCOORDX2 - EasyGO.MAPCOORDX1) / EasyGO.ZOOMLEVELS[1] / 240;
		File cached = new File(MapTileCache.MAPTILE_PATH_BASE, "tm35fin_tile5_1_" + (pix[0] / 240 + palojaX * (pix[1] / 240)) + ".dat");
		assertTrue(cached.exists());
		Bitmap tile = BitmapFactory.decodeFile(cached.getPath());
		assertEquals(tile.getPixel(pix[0] % 240, pix[1] % 240), centrePixel(screen));
	}
}
