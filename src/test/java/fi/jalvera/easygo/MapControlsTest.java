/*
 * Drives the started map activity through touch, key, menu, dialog, location and sensor input,
 * then checks the map's pixel and coordinate position, zoom level, tile cache, GPS and compass
 * state and drawn pixels. Every test begins with startEasyGO and then works on the activity,
 * controller, view and map fields it shares with EasyGOTestCase. Tile loading, brightness and the
 * compass needle are seen only through cachedTiles and the bitmaps returned by draw or
 * drawWhenLoaded, so several tests draw both before and after their input.
 */
package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class MapControlsTest extends EasyGOTestCase {

	/**
	 * sends one motion event at view pixel (x, y) to the map view; a drag is a DOWN, any MOVEs and
	 * an UP sent through this in order.
	 */
	void touch(int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void dragMovesTheViewAndAddsNoTilesWhileTheFingerIsDown() throws Exception {
		startEasyGO();
		drawWhenLoaded();
		int tiles = cachedTiles();
		int[] start = map.getPositionPix();

		// the finger goes from y 300 to -700, 1000 pixels up in total, so the map's pixel y grows
		// by 1000; the cache is counted before UP because it must not grow while the finger is
		// down.
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 100, -700);
		draw();
		settle();
		assertEquals(tiles, cachedTiles());
		assertEquals(start[1] + 1000, map.getPositionPix()[1]);

		// only after the finger lifts does drawing load the newly uncovered tiles, so the cache
		// count rises.
		touch(MotionEvent.ACTION_UP, 100, -700);
		drawWhenLoaded();
		assertTrue(cachedTiles() > tiles);

		// one right key press shifts the pixel position by 10 in x.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(start[0] + 10, map.getPositionPix()[0]);
	}

	@Test
	public void zoomKeepsTheCentreCoordinate() throws Exception {
		startEasyGO();
		int[] centre = map.getPositionCoord();
		// picking item 2 of the zoom dialog selects zoom level 2.
		activity.findViewById(R.id.ZOOMImageButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals(2, map.getZoomLevel());
		assertEquals(centre[0], map.getPositionCoord()[0]);
		// at level 2 one pixel spans 50 coordinate units, x counted from MAPCOORDX1 and y
		// downwards from MAPCOORDY1, so the pixel position follows from the kept centre, within
		// one pixel of rounding.
		assertEquals((centre[0] - EasyGO.MAPCOORDX1) / 50, map.getPositionPix()[0], 1);
		assertEquals((EasyGO.MAPCOORDY1 - centre[1]) / 50, map.getPositionPix()[1], 1);
	}

	@Test
	public void offlineModeShowsMaptilefailForTilesNotCachedUntilOnlineAgain() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_tools_offlinemode);
		// zoom 3 is set after going offline, so the drawn view needs tiles that nothing has cached
		// and its centre pixel matches the maptilefail image.
		activity.setZoomLevel(3);
		Bitmap screen = drawWhenLoaded();

		assertEquals(0, cachedTiles());
		Bitmap fail = BitmapFactory.decodeResource(activity.getResources(), R.drawable.maptilefail);
		assertEquals(fail.getPixel(10, 10), centrePixel(screen));

		// the same menu item turns offline mode off again, after which tiles are fetched and
		// cached.
		clickMenu(R.id.menu_tools_offlinemode);
		screen = drawWhenLoaded();
		assertTrue(cachedTiles() > 0);
		assertNotEquals(fail.getPixel(10, 10), centrePixel(screen));
	}

	@Test
	public void removeTilesDeletesTheCacheAfterYes() throws Exception {
		startEasyGO();
		drawWhenLoaded();
		assertTrue(cachedTiles() > 0);

		clickMenu(R.id.menu_tools_removetiles);
		// idling the main looper lets the work started by the Yes button finish before the cache
		// is counted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cachedTiles());
	}

	@Test
	public void gpsFixCentresTheMapUntilTheUserMovesIt() throws Exception {
		startEasyGO();
		// before any fix the GPS button only shows this toast.
		activity.findViewById(R.id.GPSImageButton).performClick();
		assertEquals("GPS-sijaintia ei ole vielä saatu", ShadowToast.getTextOfLatestToast());

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.17);
		fix.setLongitude(24.94);
		fix.setSpeed(5);
		// the fix is converted with WGS84toTM35FIN and becomes the map centre, and the map then
		// reports GPS status 2.
		shadowOf(locationManager).simulateLocation(fix);
		settle();
		int[] gps = CoordCalc.WGS84toTM35FIN(60.17, 24.94);
		assertEquals(gps[0], map.getPositionCoord()[0]);
		assertEquals(2, map.getGPSStatus());

		// a hand drag stops the following, so a repeated fix leaves y where the drag put it.
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		int[] moved = map.getPositionCoord();
		shadowOf(locationManager).simulateLocation(fix);
		settle();
		assertEquals(moved[1], map.getPositionCoord()[1]);

		// the GPS button centres on the last fix again.
		activity.findViewById(R.id.GPSImageButton).performClick();
		assertEquals(gps[1], map.getPositionCoord()[1]);

		clickMenu(R.id.menu_gps_toggle);
		assertEquals(0, map.getGPSStatus());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void compassTurnsWithTheSensorAndTheDisplay() throws Exception {
		startEasyGO();
		drawWhenLoaded();
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// the orientation sensor is added before pause and resume so the activity registers its
		// listener with it on resume.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller.pause().resume();
		// (x, y) is the compass centre near the top right corner; the needle is red 10 pixels from
		// it in the direction it points.
		int x = view.getWidth() - 24;
		int y = 60;

		Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// azimuth 0 puts the needle straight up.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 0, 0 }).build());
		assertEquals(Color.RED, draw().getPixel(x, y - 10));

		SensorEventBuilder east = SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 });
		// azimuth 90 turns it to the right.
		shadowOf(sensorManager).sendSensorEventToListeners(east.build());
		assertEquals(Color.RED, draw().getPixel(x + 10, y));

		// with the display turned 90 degrees the same reading of 90 points up again: 90 minus the
		// display's 90 gives 0.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.pause().resume();
		shadowOf(sensorManager).sendSensorEventToListeners(east.build());
		assertEquals(Color.RED, draw().getPixel(x, y - 10));

		// turning the compass off unregisters the activity as listener, and the needle is no
		// longer drawn red at the top.
		clickMenu(R.id.menu_gps_compass);
		assertFalse(shadowOf(sensorManager).hasListener(activity));
		assertFalse(Color.RED == draw().getPixel(x, y - 10));
	}

	@Test
	public void pointerModeMovesThePointerWithTheKeys() throws Exception {
		startEasyGO();
		int[] centre = map.getPositionCoord();
		clickMenu(R.id.menu_pointer);
		assertTrue(map.getPointerState());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// one key press moves the pointer 10 pixels of ZOOMLEVELS[1] coordinate units each,
		// allowing one pixel of 250 units.
		assertEquals(centre[0] + 10 * EasyGO.ZOOMLEVELS[1], map.getPositionCoord()[0], 250);
	}

	@Test
	public void mapBrightnessFromTheSettingsReachesTheMap() throws Exception {
		startEasyGO();
		int normal = centrePixel(drawWhenLoaded());
		clickMenu(R.id.menu_tools_settings);
		// the settings menu only starts the Preferences activity, so the test builds that activity
		// from the started intent itself.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

		Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		((ListPreference) preferences.findPreference("mapbrightness")).setValue("40");
		// after pause and resume the value 40 set on the list preference adds 40 to the red and
		// blue channels of the centre pixel.
		controller.pause().resume();
		int brighter = centrePixel(draw());
		assertEquals(Color.red(normal) + 40, Color.red(brighter));
		assertEquals(Color.blue(normal) + 40, Color.blue(brighter));
	}
}
