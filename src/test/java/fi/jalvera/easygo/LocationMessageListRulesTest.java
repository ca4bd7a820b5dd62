package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationMessageListRulesTest {

	/* senders: one locator, none, two locators, one locator without a name */
	static final String[] TELNUMS = { "0401234567", "0409999999", "0501112222", "0451112222" };
	static final long T0 = 1330956000000L;

	@Test
	public void onlyTheNewest25AreKeptAndListedNewestFirst() {
		Context context = RuntimeEnvironment.getApplication();
		LocatorsTest.addLocator(context, "Musti", TELNUMS[0], "1", 0, 0, 0);
		LocatorsTest.addLocator(context, "A", TELNUMS[2], "2", 0, 0, 0);
		LocatorsTest.addLocator(context, "B", TELNUMS[2], "3", 0, 0, 0);
		LocatorsTest.addLocator(context, "", TELNUMS[3], "4", 0, 0, 0);
		LocationMessageSQLHelper helper = new LocationMessageSQLHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// message i arrives i minutes after T0; they are stored out of that order
		for (int k = 0; k < 30; k++) {
			int i = k * 7 % 30;
			ContentValues values = new ContentValues();
			values.put("tyyppi", 0);
			values.put("viesti", "!LOC_" + i);
			values.put("telnum", TELNUMS[i % 4]);
			values.put("imei", "");
			values.put("aika", T0 + i * 60000L);
			db.insert("locationmsg", null, values);
		}
		helper.close();

		ListAdapter list = Robolectric.buildActivity(LocationMessageList.class).setup().get().getListAdapter();

		db = new LocationMessageSQLHelper(context).getReadableDatabase();
		Cursor c = db.query("locationmsg", new String[] { "viesti" }, null, null, null, null, "aika DESC");
		assertEquals(25, c.getCount());
		assertEquals(25, list.getCount());
		for (int n = 0; c.moveToNext(); n++) {
			int i = 29 - n;
			assertEquals("!LOC_" + i, c.getString(0));
			String when = new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(T0 + i * 60000L));
			assertEquals((i % 4 == 0 ? "Musti" : TELNUMS[i % 4]) + "\n" + when, list.getItem(n));
		}
		c.close();
		db.close();
	}
}
