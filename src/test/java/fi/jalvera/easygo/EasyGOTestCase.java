package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/* starts the stand-ins and, when asked, the main screen as the app joins it */
@RunWith(RobolectricTestRunner.class)
public abstract class EasyGOTestCase {

	ActivityController<EasyGO> controller;
	EasyGO activity;
	EasyGOView view;
	Map map;

	/* one external storage for all tests, as the app's classes keep its paths; emptied for each */
	@Before
	public void startStandIns() throws Exception {
		StandIns.start();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external").toAbsolutePath());
		for (File folder : new File[] { MapTileCache.MAPTILE_PATH_BASE, NewRouteMapOverlay.FEATURE_PATH_BASE }) {
			File[] files = folder.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
	}

	/* tile loads still running would reach the next test's map and cache */
	@After
	public void stopEasyGO() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		Field field = MapTileProvider.class.getDeclaredField("executor");
		field.setAccessible(true);
		final ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
		waitFor(() -> executor == null || executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
	}

	/* and lets the start-up licence check show what it shows, a dialog or a message */
	void startEasyGO() throws Exception {
		controller = Robolectric.buildActivity(EasyGO.class).setup();
		activity = controller.get();
		view = (EasyGOView) activity.findViewById(R.id.easygo);
		map = view.getMap();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getTextOfLatestToast() != null);
	}

	/* lets background threads and the main looper run until the condition holds, 5 s at most */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void settle() throws Exception {
		waitFor(() -> false);
	}

	Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* draws, lets the tiles arrive and draws again */
	Bitmap drawWhenLoaded() throws Exception {
		draw();
		settle();
		return draw();
	}

	int centrePixel(Bitmap screen) {
		return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	int cachedTiles() {
		String[] files = MapTileCache.MAPTILE_PATH_BASE.list();
		return files == null ? 0 : files.length;
	}

	/* chooses an item of the main screen's options menu, as a user does */
	void clickMenu(int id) {
		Menu menu = new PopupMenu(activity, view).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(id));
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/* starts the activity that EasyGO asked for, returnResult hands its result back */
	<T extends Activity> T startedForResult(Class<T> type) {
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	void returnResult(Activity started) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

}
