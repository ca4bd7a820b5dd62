package fi.jalvera.easygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* reference values: WGS84 points through EPSG:3067 and EPSG:2393 (KKJ to WGS 84 (2), 1-2 m) */
@RunWith(RobolectricTestRunner.class)
public class CoordRulesTest {

	/* the shadow's own setSelection would call the listener a second time */
	@Before
	public void realSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinner() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static double[] d(int[] v) {
		return new double[] { v[0], v[1] };
	}

	@Test
	public void gridsAndDegreesConvertBothWays() {
		double[][] wgs = { { 60, 27 }, { 60.1699, 24.9384 }, { 65.0121, 25.4651 } };
		double[][] tm = { { 500000.000, 6651411.190 }, { 385611.317, 6672118.380 }, { 427657.548, 7210681.467 } };
		double[][] ykj = { { 3500169.416, 6654204.279 }, { 3385734.804, 6674920.372 }, { 3427800.109, 7213699.850 } };
		for (int i = 0; i < wgs.length; i++) {
			assertArrayEquals(tm[i], d(CoordCalc.WGS84toTM35FIN(wgs[i][0], wgs[i][1])), 1);
			assertArrayEquals(ykj[i], d(CoordCalc.WGS84toYKJ(wgs[i][0], wgs[i][1])), 3);
			assertArrayEquals(wgs[i], CoordCalc.TM35FINtoWGS84(tm[i][0], tm[i][1]), 0.00001);
			assertArrayEquals(wgs[i], CoordCalc.YKJtoWGS84(ykj[i][0], ykj[i][1]), 0.00005);
			assertArrayEquals(tm[i], d(CoordCalc.YKJtoTM35FIN((int) ykj[i][0], (int) ykj[i][1])), 4);
			assertArrayEquals(ykj[i], d(CoordCalc.TM35FINtoYKJ((int) tm[i][0], (int) tm[i][1])), 4);
		}
		// the 3 000 000 easting tells the grids apart: the other grid passes through
		assertArrayEquals(new int[] { 385611, 6672118 }, CoordCalc.YKJtoTM35FIN(385611, 6672118));
		assertArrayEquals(new int[] { 3385734, 6674920 }, CoordCalc.TM35FINtoYKJ(3385734, 6674920));
		assertArrayEquals(wgs[1], CoordCalc.YKJtoWGS84(385611.317, 6672118.380), 0.00001);

		assertEquals("60.30.00,0", CoordCalc.getWGSString(60.5));
		assertEquals("24.56.18,2", CoordCalc.getWGSString(24.938394));
		assertEquals("05.03.36,0", CoordCalc.getWGSString(5.06));
	}

	@Test
	public void theCoordinateFormsConvertIntoEachOtherAndReturnAsGridValues() {
		// the start (385611, 6672118) is 60.10.11.63 N 24.56.18.22 E; each form is read from the
		// text of the one before, so truncation drifts a few metres (x is the longitude)
		CoordActivity activity = start();
		String[][] expected = {
				{ "3385732", "6674918" },
				{ "24.56.18.1", "60.10.11.5" },
				{ "24.56.3016", "60.10.1916" },
				{ "24.93836", "60.16986" },
				{ "385608", "6672113" } };
		for (int type = 1; type <= 5; type++) {
			select(activity, type % 5);
			assertEquals(expected[type - 1][0], text(activity, R.id.coordactivity_coordx));
			assertEquals(expected[type - 1][1], text(activity, R.id.coordactivity_coordy));
		}
		select(activity, 3);
		activity.onViewClick(null);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(3385734, result.getIntExtra("COORDX", 0), 6);
		assertEquals(6674920, result.getIntExtra("COORDY", 0), 6);

		activity = start();
		select(activity, 1);
		((EditText) activity.findViewById(R.id.coordactivity_coordx)).setText("3385700");
		activity.onViewClick(null);
		result = shadowOf(activity).getResultIntent();
		assertEquals(3385700, result.getIntExtra("COORDX", 0));
		assertEquals(text(activity, R.id.coordactivity_coordy), "" + result.getIntExtra("COORDY", 0));
	}

	@Test
	public void typedGridValuesWholeSecondsAndEmptyFieldsAreHandled() {
		// opened without extras, a grid value typed in is returned as typed
		CoordActivity activity = Robolectric.buildActivity(CoordActivity.class).setup().get();
		type(activity, "385611", "6672118");
		activity.onViewClick(null);
		assertEquals(385611, shadowOf(activity).getResultIntent().getIntExtra("COORDX", 0));

		// typing whole seconds leaves "24.56.18."
		activity = start();
		select(activity, 2);
		type(activity, "24.56.18", "60.10.11");
		assertEquals("24.56.18.", text(activity, R.id.coordactivity_coordx));
		select(activity, 4);
		assertEquals("24.93833", text(activity, R.id.coordactivity_coordx));
		assertEquals("60.16972", text(activity, R.id.coordactivity_coordy));

		// an emptied field keeps its type and the screen open
		select(activity, 0);
		type(activity, "", text(activity, R.id.coordactivity_coordy));
		select(activity, 1);
		assertEquals("Virhe: tarkista koordinaatit", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Spinner) activity.findViewById(R.id.coordactivity_coordsys)).getSelectedItemPosition());
		activity.onViewClick(null);
		assertFalse(activity.isFinishing());
	}

	static void type(CoordActivity activity, String x, String y) {
		((EditText) activity.findViewById(R.id.coordactivity_coordx)).setText(x);
		((EditText) activity.findViewById(R.id.coordactivity_coordy)).setText(y);
	}

	CoordActivity start() {
		Intent intent = new Intent().putExtra("COORDX", 385611).putExtra("COORDY", 6672118);
		return Robolectric.buildActivity(CoordActivity.class, intent).setup().get();
	}

	static void select(CoordActivity activity, int type) {
		((Spinner) activity.findViewById(R.id.coordactivity_coordsys)).setSelection(type);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(CoordActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
