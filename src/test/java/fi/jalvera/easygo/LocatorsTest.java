package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class LocatorsTest extends EasyGOTestCase {

	static final String MESSAGE = "!LOC_01/01_357000000000001_85%_0_0_N60.10.12,0_E024.56.24,0_17.12.2026_14:07:30_5_45DEG";

	/* an incoming SMS as the phone delivers it: an SMS-DELIVER PDU in the GSM 7-bit alphabet */
	static Intent smsReceived(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		pdu.write(0);
		pdu.write(0);
		for (int octet : new int[] { 0x62, 0x21, 0x71, 0x41, 0x70, 0x03, 0x00 })
			pdu.write(octet);
		pdu.write(text.length());
		int bits = 0;
		int septets = 0;
		for (char c : text.toCharArray()) {
			septets |= (c == '_' ? 0x11 : c) << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>= 8)
				pdu.write(septets & 0xFF);
		}
		if (bits > 0)
			pdu.write(septets);
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	void receiveSMS(String from, String text) {
		activity.sendBroadcast(smsReceived(from, text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowSmsManager.TextSmsParams lastSMS() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static long addLocator(Context context, String name, String telnum, String imei, int type, int conntype, int isadmin) {
		LocatorSQLHelper helper = new LocatorSQLHelper(context);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("telnum", telnum);
		values.put("imei", imei);
		values.put("type", type);
		values.put("conntype", conntype);
		values.put("isadmin", isadmin);
		values.put("trcstate", 0);
		long id = helper.getWritableDatabase().insert("locators", null, values);
		helper.close();
		return id;
	}

	int trcstate(long id) {
		LocatorSQLHelper helper = new LocatorSQLHelper(activity);
		Cursor cursor = helper.getReadableDatabase().query("locators", new String[] { "trcstate" }, "_id=" + id, null, null, null, null);
		cursor.moveToFirst();
		int state = cursor.getInt(0);
		cursor.close();
		helper.close();
		return state;
	}

	/* chooses an item of a locator's context menu in LocatorList and hands the result to EasyGO */
	void locatorAction(int position, int itemId) {
		clickMenu(R.id.menu_locate_device);
		LocatorList list = startedForResult(LocatorList.class);
		MapObjectsTest.chooseItem(list, position, itemId);
		returnResult(list);
	}

	@Test
	public void devicesAreAddedFromTheRegistryConfiguredAndDeleted() throws Exception {
		startEasyGO();
		clickMenu(R.id.menu_locate_device);
		LocatorList list = startedForResult(LocatorList.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;

		LocatorEdit edit = Robolectric.buildActivity(LocatorEdit.class, add).setup().get();
		((TextView) edit.findViewById(R.id.locatoredit_telnum)).setText("0400000000");
		edit.onSaveClick(null);
		assertEquals("Virhe: laitetta ei löydy", ShadowToast.getTextOfLatestToast());

		edit = Robolectric.buildActivity(LocatorEdit.class, add).setup().get();
		((TextView) edit.findViewById(R.id.locatoredit_name2)).setText("Rekku");
		((TextView) edit.findViewById(R.id.locatoredit_telnum)).setText("0442223334");
		((Spinner) edit.findViewById(R.id.locatoredit_conntype)).setSelection(1);
		edit.onSaveClick(null);
		assertEquals("?RST", lastSMS().getText());
		assertEquals("0442223334", lastSMS().getDestinationAddress());
		LocatorSQLHelper helper = new LocatorSQLHelper(activity);
		Cursor cursor = helper.getReadableDatabase().query("locators", new String[] { "_id", "name", "imei", "isadmin", "conntype" }, null, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Rekku 352099001761481 2 1", cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getInt(3) + " " + cursor.getInt(4));
		int id = cursor.getInt(0);
		cursor.close();

		LocatorAdminSettings settings = Robolectric.buildActivity(LocatorAdminSettings.class, new Intent().putExtra("DB_ID", id)).setup().get();
		((TextView) settings.findViewById(R.id.locatoradminsettings_interval_min)).setText("5");
		((Spinner) settings.findViewById(R.id.locatoradminsettings_gps_settings)).setSelection(2);
		settings.onSaveClick(null);
		assertEquals("?CNF_01/01_0060_3", lastSMS().getText());
		cursor = helper.getReadableDatabase().query("locators", new String[] { "intervalmin" }, null, null, null, null, null);
		cursor.moveToFirst();
		assertEquals(5, cursor.getInt(0));
		cursor.close();
		settings = Robolectric.buildActivity(LocatorAdminSettings.class, new Intent().putExtra("DB_ID", id)).setup().get();
		((TextView) settings.findViewById(R.id.locatoradminsettings_interval_min)).setText("");
		settings.onSaveClick(null);
		assertEquals("Virhe: anna minuutit numeroina", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		list = Robolectric.buildActivity(LocatorList.class).setup().get();
		MapObjectsTest.chooseItem(list, 0, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		cursor = helper.getReadableDatabase().query("locators", null, null, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		helper.close();

		// a G400 on GPRS opens for editing as it is
		id = (int) addLocator(activity, "Musti", "0501112223", "490154203237518", 2, 1, 2);
		edit = Robolectric.buildActivity(LocatorEdit.class, new Intent().putExtra("DB_ID", id)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, ((Spinner) edit.findViewById(R.id.locatoredit_type)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) edit.findViewById(R.id.locatoredit_conntype)).getSelectedItemPosition());
	}

	@Test
	public void gprsLocationsShowTheLocatorAndAreKeptAsMessages() throws Exception {
		startEasyGO();
		long id = addLocator(activity, "Rekku", "0501112223", "490154203237518", 0, 1, 2);
		waitFor(() -> activity.locatorConnGPRS.connected);
		// saved and located in one visit to the list: Android hands the result on before onResume
		LocatorConnGPRS.needsReconnect = true;
		controller.pause();
		locatorAction(0, 1);
		controller.resume();
		waitFor(() -> map.checkLocatorMapOverlaysOpen());
		assertEquals("Rekku", map.getMapOverlayInfos(1).get("LOCATOR490154203237518"));

		LocationMessageView message = Robolectric.buildActivity(LocationMessageView.class).setup().get();
		String text = ((TextView) message.findViewById(R.id.locationmessageview_textview1)).getText().toString();
		assertTrue(text, text.startsWith("Laitteen nimi: Rekku\nLaitteen puhelinnumero: 0501112223\nPaikannustapa: GPRS\n"));
		assertTrue(text, text.contains("WGS84 Lat.: N60.18.18,0\n"));

		locatorAction(0, 3);
		assertEquals(2, trcstate(id));
		waitFor(() -> messages() >= 3);
		assertEquals(3, messages());
		locatorAction(0, 7);
		assertEquals(0, trcstate(id));
	}

	int messages() {
		LocationMessageSQLHelper helper = new LocationMessageSQLHelper(activity);
		Cursor cursor = helper.getReadableDatabase().query("locationmsg", null, "tyyppi=1", null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		helper.close();
		return count;
	}

	@Test
	public void smsActionsReachTheLocatorAndKeepItsTrackingState() throws Exception {
		startEasyGO();
		long id = addLocator(activity, "Musti", "0401234567", "", 0, 0, 1);
		locatorAction(0, 1);
		assertEquals("0401234567", lastSMS().getDestinationAddress());
		assertEquals("?LOC", lastSMS().getText());

		locatorAction(0, 2);
		assertEquals("?TRC_0_1_300", lastSMS().getText());
		assertEquals(1, trcstate(id));
		locatorAction(0, 6);
		assertEquals("?TRCSTOP_0", lastSMS().getText());
		assertEquals(0, trcstate(id));

		// a Tracker/Pointer G400 by SMS: continuous receiving sets the state at which LocatorList
		// offers the stop
		long g400 = addLocator(activity, "Hertta", "0407654321", "", 2, 0, 2);
		locatorAction(1, 10);
		assertEquals("?TRC_0_1_0", lastSMS().getText());
		assertEquals(1, trcstate(g400));
		locatorAction(1, 11);
		assertEquals("0407654321", lastSMS().getDestinationAddress());
		assertEquals("?TRCSTOP_0", lastSMS().getText());
		assertEquals(0, trcstate(g400));

		locatorAction(0, 8);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0401234567", call.getDataString());
	}

	@Test
	public void locatorSmsIsKeptAndShownOnTheMap() throws Exception {
		startEasyGO();
		addLocator(activity, "Musti", "0401234567", "357000000000001", 0, 0, 0);
		receiveSMS("+358401234567", "Tervehdys");
		receiveSMS("+358401234567", MESSAGE);

		LocationMessageSQLHelper helper = new LocationMessageSQLHelper(activity);
		Cursor cursor = helper.getReadableDatabase().query("locationmsg", new String[] { "tyyppi", "viesti", "telnum", "imei" }, null, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(0, cursor.getInt(0));
		assertEquals(MESSAGE, cursor.getString(1));
		assertEquals("357000000000001", cursor.getString(3));
		cursor.close();
		helper.close();
		assertEquals("Musti", map.getMapOverlayInfos(1).get("LOCATOR357000000000001"));
	}

	@Test
	public void locationRequestIsAnsweredWithTheOwnFixOnly() throws Exception {
		startEasyGO();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		receiveSMS("+358409999999", "?LOC");
		assertNull(lastSMS());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.17);
		fix.setLongitude(24.94);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		receiveSMS("+358409999999", "?LOC");
		assertEquals("+358409999999", lastSMS().getDestinationAddress());
		assertEquals(60.17, LocatorParser.getLat(lastSMS().getText()), 0.0001);
		assertEquals(24.94, LocatorParser.getLon(lastSMS().getText()), 0.0001);
	}

	@Test
	public void locationMessagesAreViewedShownOnTheMapAndDeleted() throws Exception {
		startEasyGO();
		addLocator(activity, "Musti", "0401234567", "357000000000001", 0, 0, 0);
		receiveSMS("+358401234567", MESSAGE);
		map.closeLocatorMapOverlay("kaikki");

		clickMenu(R.id.menu_show_location_data);
		LocationMessageView view = Robolectric.buildActivity(LocationMessageView.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) view.findViewById(R.id.locationmessageview_textview1)).getText().toString().startsWith("Laitteen nimi: Musti\n"));

		clickMenu(R.id.menu_locating_show_locatings);
		LocationMessageList list = startedForResult(LocationMessageList.class);
		MapObjectsTest.chooseItem(list, 0, 2);
		returnResult(list);
		int[] ykj = CoordCalc.WGS84toYKJ(LocatorParser.getLat(MESSAGE), LocatorParser.getLon(MESSAGE));
		assertEquals(CoordCalc.YKJtoTM35FIN(ykj[0], ykj[1])[0], map.getPositionCoord()[0]);

		clickMenu(R.id.menu_locating_show_locatings);
		list = startedForResult(LocationMessageList.class);
		MapObjectsTest.chooseItem(list, 0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void openLocatorsAreShownAndClosedFromTheList() throws Exception {
		startEasyGO();
		activity.findViewById(R.id.DOGImageButton).performClick();
		assertEquals("Paikanninta ei ole valittu", ShadowToast.getTextOfLatestToast());
		addLocator(activity, "Musti", "0401234567", "357000000000001", 0, 0, 0);
		receiveSMS("+358401234567", MESSAGE);
		int[] ykj = CoordCalc.WGS84toYKJ(LocatorParser.getLat(MESSAGE), LocatorParser.getLon(MESSAGE));
		int[] locator = CoordCalc.YKJtoTM35FIN(ykj[0], ykj[1]);

		activity.findViewById(R.id.DOGImageButton).performClick();
		assertEquals(locator[1], map.getPositionCoord()[1]);

		activity.setZoomLevel(0);
		clickMenu(R.id.menu_locating_close);
		MapObjectClose close = startedForResult(MapObjectClose.class);
		MapObjectsTest.chooseItem(close, 0, 1);
		returnResult(close);
		assertEquals(locator[1], map.getPositionCoord()[1]);

		clickMenu(R.id.menu_locating_close);
		close = startedForResult(MapObjectClose.class);
		MapObjectsTest.chooseItem(close, 0, 3);
		returnResult(close);
		assertTrue(map.getMapOverlayInfos(1).isEmpty());
	}
}
