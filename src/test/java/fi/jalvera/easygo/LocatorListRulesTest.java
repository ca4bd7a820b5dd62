package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;

import java.util.Arrays;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocatorListRulesTest {

	/* type, isadmin, trcstate, conntype of each row, and the item ids its context menu offers */
	static final int[][] ROWS = {
			{ 0, 0, 0, 1 }, { 1, 10, 8, 4, 5 },
			{ 0, 0, 0, 0 }, { 1, 8, 4, 5 },
			{ 0, 0, 3, 1 }, { 11, 8 },
			{ 0, 1, 0, 1 }, { 1, 2, 8, 4, 9, 5 },
			{ 0, 2, 0, 1 }, { 1, 3, 8, 4, 9, 12, 5 },
			{ 0, 2, 0, 0 }, { 1, 2, 8, 4, 9, 12, 5 },
			{ 0, 2, 1, 1 }, { 6, 3, 8 },
			{ 0, 1, 1, 1 }, { 6, 8 },
			{ 0, 1, 2, 0 }, { 7, 2, 8 },
			{ 2, 0, 0, 1 }, { 10, 1, 8, 4, 5 },
			{ 2, 0, 3, 1 }, { 11, 1, 8 },
			{ 2, 1, 1, 1 }, { 6, 3, 8 },
			{ 2, 2, 2, 1 }, { 7, 2, 8 },
			{ 2, 1, 0, 1 }, { 1, 3, 9, 8, 4, 5 },
			{ 2, 2, 0, 0 }, { 1, 10, 8, 4, 5 },
			{ 2, 2, 1, 0 }, { 11, 8 },
			{ 2, 0, 0, 0 }, { 1, 8, 4, 5 },
			{ 1, 2, 1, 1 }, { 1, 8, 4, 5 } };

	@Test
	public void contextMenuFollowsTheRowAndItsActionIsReturned() throws Exception {
		LocatorSQLHelper helper = new LocatorSQLHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < ROWS.length; i += 2) {
			ContentValues values = new ContentValues();
			values.put("type", ROWS[i][0]);
			values.put("isadmin", ROWS[i][1]);
			values.put("trcstate", ROWS[i][2]);
			values.put("conntype", ROWS[i][3]);
			values.put("name", "L" + i);
			values.put("telnum", "040" + i);
			values.put("imei", "" + i);
			db.insert("locators", null, values);
		}
		helper.close();
		LocatorList list = Robolectric.buildActivity(LocatorList.class).setup().get();

		ContextMenuBuilder[] menus = new ContextMenuBuilder[ROWS.length / 2];
		for (int row = 0; row < menus.length; row++) {
			ContextMenuBuilder menu = new ContextMenuBuilder(list);
			AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
			menu.setCurrentMenuInfo(info);
			list.onCreateContextMenu(menu, list.getListView(), info);
			int[] ids = new int[menu.size()];
			for (int k = 0; k < ids.length; k++)
				ids[k] = menu.getItem(k).getItemId();
			assertEquals("rivi " + row, Arrays.toString(ROWS[2 * row + 1]), Arrays.toString(ids));
			menus[row] = menu;
		}

		// item id on a row -> ACTIONTYPE
		int[][] choices = { { 0, 1, 1 }, { 3, 2, 2 }, { 4, 3, 3 }, { 6, 6, 4 }, { 8, 7, 5 }, { 1, 8, 8 },
				{ 0, 10, 10 }, { 10, 11, 11 }, { 5, 12, 12 } };
		for (int[] c : choices) {
			assertTrue(list.onContextItemSelected(menus[c[0]].findItem(c[1])));
			Intent result = shadowOf(list).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
			assertEquals(c[2], result.getIntExtra("ACTIONTYPE", -1));
			assertEquals(ROWS[2 * c[0]][3], result.getIntExtra("CONNTYPE", -1));
			assertEquals(c[0] + 1, result.getIntExtra("LOCATORDBID", -1));
			assertEquals("040" + 2 * c[0], result.getStringExtra("LOCATORDTELNUM"));
			assertTrue(list.isFinishing());
		}

		// typed "L1": the rows L10 to L18 are left, the first of them is row 5
		MapObjectsTest.chooseFilteredItem(list, "L1", 1);
		assertEquals(6, shadowOf(list).getResultIntent().getIntExtra("LOCATORDBID", -1));
	}
}
