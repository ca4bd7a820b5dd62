package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

	EasyGO activity;
	EasyGOView view;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		File[] cached = MapTileCache.MAPTILE_PATH_BASE.listFiles();
		if (cached != null)
			for (File f : cached)
				f.delete();
		activity = Robolectric.buildActivity(EasyGO.class).setup().get();
		view = (EasyGOView) activity.findViewById(R.id.easygo);
	}

	/* draws the view, lets the tile threads finish and draws it again */
	Bitmap drawWhenLoaded() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* the number and offset of the tile under the view's centre */
	int[] centreTile() {
		int[] pix = view.getMap().getPositionPix();
		int palojaX = (EasyGO.MAPCOORDX2 - EasyGO.MAPCOORDX1) / EasyGO.ZOOMLEVELS[1] / 240;
		return new int[] { pix[0] / 240 + palojaX * (pix[1] / 240), pix[0] % 240, pix[1] % 240 };
	}

	@Test
	public void startFetchesCachesAndDrawsTiles() throws Exception {
		Bitmap screen = drawWhenLoaded();

		int[] tile = centreTile();
		File cached = new File(MapTileCache.MAPTILE_PATH_BASE, "tm35fin_tile5_1_" + tile[0] + ".dat");
		assertTrue(cached.exists());
		Bitmap tileImage = BitmapFactory.decodeFile(cached.getPath());
		assertEquals(tileImage.getPixel(tile[1], tile[2]), screen.getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	@Test
	public void offlineWithoutCacheDrawsMaptilefail() throws Exception {
		view.getMap().setOffLineMode(true);
		Bitmap screen = drawWhenLoaded();

		assertEquals(0, MapTileCache.MAPTILE_PATH_BASE.list() == null ? 0 : MapTileCache.MAPTILE_PATH_BASE.list().length);
		Bitmap fail = BitmapFactory.decodeResource(activity.getResources(), R.drawable.maptilefail);
		assertEquals(fail.getPixel(10, 10), screen.getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}
}
