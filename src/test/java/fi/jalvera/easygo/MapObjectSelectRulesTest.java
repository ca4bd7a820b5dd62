/*
 * Checks which row MapObjectSelect returns for a context menu choice and what its delete removes.
 * Before each test fillDatabase writes own points, routes and areas plus recent entries, whose
 * guid is VIIMEKSI: followed by the object's and whose group name ends its prefix with a data
 * location digit. choose then builds the activity for data location 0 and hands it a menu item
 * pointing at one child row, and the tests read the result intent and the table.
 */
package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import fi.jalvera.easygo.licensing.LicensingManager;

@RunWith(RobolectricTestRunner.class)
public class MapObjectSelectRulesTest {

	@Before
	public void fillDatabase() {
		LicensingManager.setContext(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = new MapObjectSQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// each row is guid, group name and timestamp; VIIMEKSI:r9 is in group viimeksiavatut1, so
		// it must stay out of the list opened for data location 0.
		String[][] rows = {
				{ "k1", "Omat kohteet", "0" }, { "r1", "Omat reitit", "0" }, { "k2", "Omat kohteet", "0" },
				{ "a1", "Omat alueet", "0" }, { "VIIMEKSI:k2", "viimeksiavatut0:Omat kohteet", "100" },
				{ "VIIMEKSI:a1", "viimeksiavatut0:Omat alueet", "300" }, { "VIIMEKSI:r9", "viimeksiavatut1:Reitit", "900" },
				{ "VIIMEKSI:r1", "viimeksiavatut0:Omat reitit", "200" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("guid", row[0]);
			values.put("name", "nimi " + row[0]);
			values.put("groupname", row[1]);
			values.put("timestamp", Long.parseLong(row[2]));
			db.insert("mapobjects", null, values);
		}
		db.close();
	}

	/**
	 * the anonymous RoboMenuItem returns a packed group and child position as its menu info, which
	 * is how the activity learns which row the menu was opened on.
	 */
	MapObjectSelect choose(int itemId, int group, int child) {
		MapObjectSelect activity = Robolectric.buildActivity(MapObjectSelect.class,
				new Intent().putExtra("DATALOCATION", 0)).setup().get();
		ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group, child), 0);
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		return activity;
	}

	@Test
	public void showOnMapReturnsTheChosenObjectOfEachGroup() {
		// group 0 lists the recently opened of this data location, newest first
		String[][] guids = { { "VIIMEKSI:a1", "VIIMEKSI:r1", "VIIMEKSI:k2" }, { "k1", "k2" }, { "r1" }, { "a1" } };
		// timestamps 300, 200 and 100 give the order a1, r1, k2 in group 0, and groups 1 to 3 hold
		// the own points, routes and areas; item 1 must return each guid with ACTIONTYPE 1 and
		// LOCATION 1.
		for (int group = 0; group < guids.length; group++)
			for (int child = 0; child < guids[group].length; child++) {
				Intent result = shadowOf(choose(1, group, child)).getResultIntent();
				assertEquals(guids[group][child], result.getStringExtra("GUID"));
				assertEquals(1, result.getIntExtra("ACTIONTYPE", 0));
				assertEquals(1, result.getIntExtra("LOCATION", 0));
			}
	}

	@Test
	public void deleteAsksAndRemovesTheObjectAndItsRecentEntry() {
		// item 3 on group 1 child 1 is k2; it opens a confirmation naming the object, and idling
		// the looper after Yes lets the deletion run.
		MapObjectSelect activity = choose(3, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Haluatko varmasti poistaa kohteen: nimi k2", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(3, result.getIntExtra("ACTIONTYPE", 0));
		assertEquals("k2", result.getStringExtra("GUID"));
		SQLiteDatabase db = new MapObjectSQLHelper(activity).getReadableDatabase();
		Cursor cursor = db.query("mapobjects", new String[] { "guid" }, null, null, null, null, "_id");
		StringBuilder left = new StringBuilder();
		while (cursor.moveToNext())
			left.append(cursor.getString(0)).append(' ');
		cursor.close();
		// in _id order both k2 and VIIMEKSI:k2 are gone, while every other row stays, including r9
		// of the other data location.
		assertEquals("k1 r1 a1 VIIMEKSI:a1 VIIMEKSI:r9 VIIMEKSI:r1 ", left.toString());
	}
}
