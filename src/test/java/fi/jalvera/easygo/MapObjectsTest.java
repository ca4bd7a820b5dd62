/*
 * Tests the map object features end to end through the activity: creating points, recording routes
 * and marking areas at the pointer, opening, renaming and deleting saved objects through
 * MapObjectSelect, showing and closing open ones through MapObjectClose, place-name search,
 * service objects, tap selection and the measuring and coordinate tools. The static helpers stand
 * in for user input: they answer text dialogs, build context menu items carrying a row position
 * and run the main looper so posted work completes. Results are read from getMapObjectRow, the
 * mapobjects table, overlay infos keyed by guid, the activity title and saved .dat files. At the
 * starting zoom a key press moves 10 pixels of 250 units, so four presses give 10 000 units.
 */
package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapObjectsTest extends EasyGOTestCase {

	/* answers the latest dialog's text field and presses its OK */
	static void answer(String text) {
		// the latest dialog's view is taken to be a single EditText; the cast fails for any other
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/* a context menu item chosen on a list row */
	static MenuItem contextItem(int itemId, final ContextMenu.ContextMenuInfo info) {
		// the activity reads the chosen row from getMenuInfo, so the override hands it the given
		// info.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	static void chooseChild(MapObjectSelect select, int group, int child, int itemId) {
		// group and child are packed into one long position, as an expandable list's context menu
		// gives it; the idle lets dialogs or results posted by the choice appear.
		select.onContextItemSelected(contextItem(itemId, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(group, child), 0)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void chooseItem(Activity list, int position, int itemId) {
		// the position doubles as the row id here.
		list.onContextItemSelected(contextItem(itemId, new AdapterView.AdapterContextMenuInfo(null, position, position)));
	}

	/* types the start of a name into the list's filter and chooses an item of the first row left */
	static void chooseFilteredItem(ListActivity list, String typed, int itemId) throws Exception {
		// filtering runs asynchronously, and the wait ends only once the count falls below its
		// starting value, so the typed prefix must leave out at least one item; row 0 is then the
		// first match.
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) list.getListAdapter();
		int all = adapter.getCount();
		adapter.getFilter().filter(typed);
		waitFor(() -> adapter.getCount() < all);
		list.onContextItemSelected(contextItem(itemId, new AdapterView.AdapterContextMenuInfo(null, 0, adapter.getItemId(0))));
	}

	String[] row(String group) {
		return activity.getMapObjectRow(findGUID(group));
	}

	String findGUID(String group) {
		MapObjectSQLHelper helper = new MapObjectSQLHelper(activity);
		// the first matching guid is taken, in no set order, and null comes back when the group
		// has no row.
		Cursor cursor = helper.getReadableDatabase().query("mapobjects", new String[] { "guid" }, "groupname=?", new String[] { group }, null, null, null);
		String GUID = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		helper.close();
		return GUID;
	}

	@Test
	public void newPointIsSavedAtThePointerAndShown() throws Exception {
		startEasyGO();
		// a point is named first and placed afterwards; cancelling hides the save button and
		// leaves pointer mode.
		clickMenu(R.id.menu_targets_create_point);
		answer("Mökki");
		assertTrue(shown(R.id.save_button1));
		click(R.id.cancel_button1);
		assertFalse(shown(R.id.save_button1));
		assertFalse(map.getPointerState());

		int[] centre = map.getPositionCoord();
		clickMenu(R.id.menu_targets_create_point);
		answer("Mökki");
		// four presses move the pointer 40 pixels, 10 000 units east, which must show in row[2]
		// within one pixel.
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		click(R.id.save_button1);

		String[] row = row("Omat kohteet");
		assertEquals("Mökki", row[0]);
		// row[1] is the object type: 0 for a point, while a route below gives 1 and an area 3.
		assertEquals("0", row[1]);
		assertEquals(centre[0] + 40 * 250, Integer.parseInt(row[2]), 250);
		// overlay infos map each open object's guid to its name.
		assertEquals("Mökki", map.getMapOverlayInfos(0).get(findGUID("Omat kohteet")));
		assertFalse(shown(R.id.save_button1));
	}

	@Test
	public void recordedRouteIsSavedFromGpsFixes() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_targets_record_route);
		answer("Lenkki");
		// saving before any fix shows a toast and stores nothing.
		click(R.id.newroute_save_button);
		assertEquals("Reitillä ei ole pisteitä, reittiä ei tallennettu", ShadowToast.getTextOfLatestToast());
		assertNull(findGUID("Omat reitit"));

		clickMenu(R.id.menu_targets_record_route);
		answer("Lenkki");
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(60.17 + i * 0.01);
			fix.setLongitude(24.94);
			// each fix is stamped with the current elapsed time, and two seconds pass before the
			// next one.
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		click(R.id.newroute_save_button);

		String GUID = findGUID("Omat reitit");
		assertTrue(new File(NewRouteMapOverlay.FEATURE_PATH_BASE, GUID + ".dat").exists());
		assertEquals("1", activity.getMapObjectRow(GUID)[1]);
		assertTrue(map.getMapOverlayInfos(0).containsKey(GUID));
		// fixes 0.01 degrees of latitude apart give two legs of about 1 114 m, 2 228 m in all,
		// shown after the name.
		assertEquals("Lenkki, 2 228m", activity.getTitle().toString());
	}

	@Test
	public void newAreaIsSavedFromMarkedPointsWithItsArea() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_targets_create_area);
		answer("Pelto");
		// points are marked at the start, 10 000 units east and then 10 000 south, a right
		// triangle whose getArea is 10 000 × 10 000 / 2 = 50 000 000.
		click(R.id.newarea_mark_button);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		click(R.id.newarea_mark_button);
		key(KeyEvent.KEYCODE_DPAD_DOWN, 4);
		click(R.id.newarea_mark_button);
		assertEquals(50000000, map.newAreaMapOverlay.getArea());
		click(R.id.newarea_save_button);

		String GUID = findGUID("Omat alueet");
		// row[1] is 3 for an area.
		assertEquals("3", activity.getMapObjectRow(GUID)[1]);
		assertTrue(new File(NewRouteMapOverlay.FEATURE_PATH_BASE, GUID + ".dat").exists());
		// a right triangle of 10 km sides: 50 km², 5 000 ha
		assertEquals("Pelto, 5 000ha", activity.getTitle().toString());
		assertFalse(shown(R.id.newarea_save_button));
	}

	@Test
	public void ownObjectsAreShownRenamedAndDeletedFromTheList() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_targets_create_point);
		answer("Laituri");
		click(R.id.save_button1);
		String GUID = findGUID("Omat kohteet");
		// all overlays are closed first, so it is the choice from the list that brings the point
		// back.
		map.closeMapOverlay("kaikki");

		clickMenu(R.id.menu_targets_open);
		MapObjectSelect select = startedForResult(MapObjectSelect.class);
		// group 1 child 0 is the new point; item 1 shows it and writes a recent entry, guid
		// VIIMEKSI: plus the object's, whose row[4] group name carries data location 0.
		chooseChild(select, 1, 0, 1);
		returnResult(select);
		assertEquals("Laituri", map.getMapOverlayInfos(0).get(GUID));
		assertEquals("viimeksiavatut0:Omat kohteet", activity.getMapObjectRow("VIIMEKSI:" + GUID)[4]);

		clickMenu(R.id.menu_targets_open);
		select = startedForResult(MapObjectSelect.class);
		// item 4 renames, but its dialog appears in the map activity once the result is returned,
		// which is why answer comes after returnResult.
		chooseChild(select, 1, 0, 4);
		returnResult(select);
		answer("Venelaituri");
		assertEquals("Venelaituri", activity.getMapObjectRow(GUID)[0]);

		clickMenu(R.id.menu_targets_open);
		select = startedForResult(MapObjectSelect.class);
		// item 3 deletes after Yes; the row is then gone and its overlay closed, leaving none
		// open.
		chooseChild(select, 1, 0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(select);
		assertNull(activity.getMapObjectRow(GUID));
		assertFalse(map.checkMapOverlaysOpen());
	}

	@Test
	public void openObjectsAreShownAndClosedFromTheList() throws Exception {
		startEasyGO();
		activity.showPlace("Helsinki", "3385700", "6672000");
		activity.showPlace("Tampere", "3327500", "6825000");

		clickMenu(R.id.menu_targets_close);
		MapObjectClose close = startedForResult(MapObjectClose.class);
		// Helsinki's row is found by its name rather than by an assumed position.
		int helsinki = java.util.Arrays.asList(close.mapObjects).indexOf("Helsinki");
		// item 1 centres the map on the chosen object and puts its name in the title; showPlace
		// took YKJ coordinates, so the check converts them to TM35FIN.
		chooseItem(close, helsinki, 1);
		returnResult(close);
		assertEquals(CoordCalc.YKJtoTM35FIN(3385700, 6672000)[0], map.getPositionCoord()[0]);
		assertEquals("Helsinki", activity.getTitle().toString());

		clickMenu(R.id.menu_targets_close);
		close = startedForResult(MapObjectClose.class);
		String second = close.mapObjects[1];
		// the first three letters of the second entry filter the list, and its first remaining row
		// is chosen.
		chooseFilteredItem(close, second.substring(0, 3), 1);
		returnResult(close);
		assertEquals(second, activity.getTitle().toString());

		clickMenu(R.id.menu_targets_close);
		close = startedForResult(MapObjectClose.class);
		// item 2 closes only the chosen object.
		chooseItem(close, helsinki, 2);
		returnResult(close);
		assertFalse(map.getMapOverlayInfos(0).containsValue("Helsinki"));
		assertTrue(map.getMapOverlayInfos(0).containsValue("Tampere"));

		clickMenu(R.id.menu_targets_close);
		close = startedForResult(MapObjectClose.class);
		// item 3 closes every open object, here chosen on row 0.
		chooseItem(close, 0, 3);
		returnResult(close);
		assertFalse(map.checkMapOverlaysOpen());
	}

	@Test
	public void placeNamesAreSuggestedAndTheChosenPlaceShown() throws Exception {
		startEasyGO();
		// the suggestion provider returns intent data of the form name:x:y, split on colons below.
		Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://paikannimet/search_suggest_query/TAMP"), null, null, null, null);
		assertTrue(suggestions.moveToFirst());
		String data = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		suggestions.close();
		String[] tampere = data.split(":");
		assertEquals("Tampere", tampere[0]);

		// a VIEW intent with that data centres the map on the converted coordinates and opens an
		// overlay keyed PAIKANNIMI followed by x, an underscore and y.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
		assertEquals(CoordCalc.YKJtoTM35FIN(Integer.parseInt(tampere[1]), Integer.parseInt(tampere[2]))[1], map.getPositionCoord()[1]);
		assertEquals("Tampere", map.getMapOverlayInfos(0).get("PAIKANNIMI" + tampere[1] + "_" + tampere[2]));

		// the dialog already showing is kept so the wait can tell when the search has shown its
		// own list of matches.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hel"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != licence);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Helsinki", activity.getTitle().toString());
		// the chosen match opens beside the earlier place, making two overlays.
		assertEquals(2, map.getMapOverlayInfos(0).size());
	}

	@Test
	public void serviceObjectsNearTheViewAreFetchedKeptAndShown() throws Exception {
		startEasyGO();
		activity.showPlace("Helsinki", "3385000", "6672000");
		clickMenu(R.id.menu_targets_open2);
		MapObjectSelect select = startedForResult(MapObjectSelect.class);
		// after the recent ones, the service's groups: Laavut, Luonnonsuojelualueet, Retkeilyreitit
		chooseChild(select, 3, 0, 1);
		// the guid is read from the result before it is returned; fetching runs in the background,
		// so the test waits for the overlay with that guid.
		String GUID = shadowOf(select).getResultIntent().getStringExtra("GUID");
		returnResult(select);
		waitFor(() -> map.getMapOverlayInfos(0).containsKey(GUID));

		// the fetched data is stored as a .dat file and recorded as a recent entry of data
		// location 1.
		assertTrue(new File(NewRouteMapOverlay.FEATURE_PATH_BASE, GUID + ".dat").exists());
		assertEquals("viimeksiavatut1:Retkeilyreitit", activity.getMapObjectRow("VIIMEKSI:" + GUID)[4]);
		// the title is the name, a comma and a length in m or km.
		assertTrue(activity.getTitle().toString().matches(".+, [\\d ,.]+k?m"));
	}

	@Test
	public void tapSelectsAnObjectWhoseInfoTextOpensWithItsLinks() throws Exception {
		startEasyGO();
		// the test waits for the object to open and keeps its title, the object's name, for the
		// checks after the taps.
		activity.showMapObject(0, "MO0002", 1);
		waitFor(() -> map.checkMapOverlaysOpen());
		String name = activity.getTitle().toString();
		draw();
		// a tap near the bottom-left corner misses the object, which resets the title to the app
		// name and hides the info button.
		tap(view, 10, view.getHeight() - 10);
		assertEquals("EasyGO Android", activity.getTitle().toString());
		assertFalse(shown(R.id.InfoImageButton));

		// a tap at the centre, where the opened object lies, selects it again.
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
		assertEquals(name, activity.getTitle().toString());
		click(R.id.InfoImageButton);
		// the info dialog's view is a TextView whose text holds exactly one URL span.
		TextView info = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(1, ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class).length);
	}

	static void tap(View view, int x, int y) {
		// down and up share one time and point, so the view gets a tap with no movement.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void measureToolShowsTheDistanceBetweenMarkedPoints() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_tools_measuretool);
		// with fewer than two points the distance reads --- m.
		assertEquals("Etäisyydenmittaus: --- m", activity.getTitle().toString());
		click(R.id.mark_measure_button);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		click(R.id.mark_measure_button);
		// four key presses, 40 pixels of 250 units, put the second point 10 000 m away.
		assertEquals("Etäisyydenmittaus: 10.0km", activity.getTitle().toString());

		// ending the tool hides its buttons and leaves pointer mode.
		click(R.id.end_measure_button);
		assertFalse(shown(R.id.mark_measure_button));
		assertFalse(map.getPointerState());
	}

	@Test
	public void coordinateToolMovesTheMapToTheGivenCoordinate() throws Exception {
		startEasyGO();
		int[] centre = map.getPositionCoord();
		clickMenu(R.id.menu_tools_coordinatetool);
		CoordActivity coordinates = startedForResult(CoordActivity.class);
		// the x field starts filled with the current centre.
		assertEquals(Integer.toString(centre[0]), ((EditText) coordinates.findViewById(R.id.coordactivity_coordx)).getText().toString());

		((Spinner) coordinates.findViewById(R.id.coordactivity_coordsys)).setSelection(1);
		// the check below converts the entered values from YKJ, so system 1 is the YKJ grid;
		// idling lets the spinner's selection reach the activity before the fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) coordinates.findViewById(R.id.coordactivity_coordx)).setText("3385700");
		((EditText) coordinates.findViewById(R.id.coordactivity_coordy)).setText("6672000");
		// onViewClick submits the entered coordinates, and the returned result moves the map to
		// their TM35FIN conversion.
		coordinates.onViewClick(null);
		returnResult(coordinates);

		int[] helsinki = CoordCalc.YKJtoTM35FIN(3385700, 6672000);
		assertEquals(helsinki[0], map.getPositionCoord()[0]);
		assertEquals(helsinki[1], map.getPositionCoord()[1]);
	}
}
