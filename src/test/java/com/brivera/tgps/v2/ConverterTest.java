/*
 * Checks coordinate conversion on the converter screen and in GR87.XYToGR directly. The converter
 * test reads its results from the screen's text views and turns them back into numbers with D and
 * Dms. gridRules runs a table of longitude, latitude and mode cases and compares X, Y and zone for
 * each.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivera.tgps.v2.acts.Act_Converter;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.GR87;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The converter (J11), the dashboard's grid format (J1) and the grid rules, against PROJ's figures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConverterTest {

	static String T(Act_Converter c, int id) {
		return ((TextView) c.findViewById(id)).getText().toString();
	}

	static double D(Act_Converter c, int id) {
		// Replaces a decimal comma so that figures shown in a comma locale still parse.
		return Double.parseDouble(T(c, id).replace(',', '.'));
	}

	/** A DMS text ("23 43' 38.999'' E") in signed degrees. */
	static double Dms(String t) {
		// Drops the minute and second marks and splits on spaces into degrees, minutes, seconds
		// and hemisphere. Example: 38 30' 0.000'' S gives 38 + 30/60 = 38.5, negated to -38.5 for
		// S.
		String[] p = t.replace("''", "").replace("'", "").split(" ");
		double d = Integer.parseInt(p[0]) + Integer.parseInt(p[1]) / 60.0 + Double.parseDouble(p[2]) / 3600.0;
		return p[3].equals("W") || p[3].equals("S") ? -d : d;
	}

	/** J11: Menu 11 on a fix shows its DMS and UTM; typed input on the Greek grid; a saved waypoint fills it. */
	@Test
	public void converter() {
		Settings.UTMMode = 0;
		Act_Main m = App.Main();
		App.Fix(37.9838, 23.7275, 0);
		Act_Converter c = App.Tap(App.Tab(m, 1), 11);
		// Seconds are shown to three decimals, a rounding of at most about 1.4e-7 degrees, which
		// fits inside 5e-7; metres are shown to two decimals, hence 0.051.
		assertEquals(23.7275, Dms(T(c, R.id.tv1)), 5e-7);
		assertEquals(37.9838, Dms(T(c, R.id.tv2)), 5e-7);
		assertEquals(739542.03, D(c, R.id.tv11), 0.051);
		assertEquals(4207528.06, D(c, R.id.tv12), 0.051);

		// Mode 1 is the Greek grid. The views update as soon as the text is set.
		Settings.UTMMode = 1;
		((EditText) c.findViewById(R.id.ced1)).setText("24");
		((EditText) c.findViewById(R.id.ced2)).setText("-38.5");
		assertEquals("38 30' 0.000'' S", T(c, R.id.tv2));
		((EditText) c.findViewById(R.id.ced2)).setText("38");
		// These are the same figures as the mode 1 case for 24, 38 in the gridRules table.
		assertEquals(499850.44, D(c, R.id.tv11), 0.051);
		assertEquals(4205527.11, D(c, R.id.tv12), 0.051);

		Settings.UTMMode = 0;
		Act_Waypoints.AddClickedWaypoint(c, 21, 0);
		c.onOptionsItemSelected(new RoboMenuItem(R.id.mg_waypoints));
		assertTrue(c.onContextItemSelected(new RoboMenuItem(1001)));
		assertEquals("21 0' 0.000'' E", T(c, R.id.tv1));
		// Longitude 21 is the central meridian of zone 34, so the easting is exactly 500000, and
		// the northing is 0 on the equator.
		assertEquals(500000.0, D(c, R.id.tv11), 0.051);
		assertEquals(0.0, D(c, R.id.tv12), 0.051);
	}

	/** Zone and hemisphere, the Norway exception, the Greek grid, other ellipsoids (figures from PROJ). */
	@Test
	public void gridRules() {
		GR87.InitEllipsoids();
		int intl = -1, clarke = -1;
		// The positions found here are passed as the mode in the table below.
		for (int i = 0; i < GR87.ellipsoid.size(); i++) {
			if (GR87.ellipsoid.get(i).ellipsoidName.startsWith("International 1924")) intl = i;
			if (GR87.ellipsoid.get(i).ellipsoidName.equals("Clarke 1866")) clarke = i;
		}
		assertEquals("WGS-84", GR87.ellipsoid.get(0).ellipsoidName);
		// lon, lat, mode, then X, Y, zone
		Object[][] cases = {
			{ 21.0, 0.0, 0, 500000.0, 0.0, "34N" },
			{ 23.7275, 37.9838, 0, 739542.029, 4207528.059, "34S" },
			{ -58.38, -34.6, 0, 373458.607, 6170448.511, "21H" },
			{ 5.32, 60.39, 0, 297230.220, 6700510.175, "32V" },
			{ -58.38, -34.6, intl, 373453.049, 6170388.452, "21H" },
			{ -58.38, -34.6, clarke, 373455.711, 6170644.835, "21H" },
			{ 24.0, 38.0, 1, 499850.441, 4205527.109, null },
			{ 23.7275, 37.9838, 2, 475920.265, 4203764.699, null },
			{ 22.9444, 40.6401, 1, 410590.314, 4499055.403, null },
		};
		for (Object[] k : cases) {
			GR87.UTMResults u = GR87.XYToGR((Double) k[0], (Double) k[1], (Integer) k[2]);
			// The whole case becomes the failure message, so a failing case names itself.
			String w = java.util.Arrays.toString(k);
			assertEquals(w, (Double) k[3], u.X, 0.01);
			assertEquals(w, (Double) k[4], u.Y, 0.01);
			// The letters are UTM latitude bands: N at the equator, S near 38 degrees north, H
			// near 34.6 degrees south. The point at 60.39, 5.32 is zone 32V, not 31, under the
			// Norway exception.
			if (k[5] != null) assertEquals(w, k[5], u.z);
		}
	}
}
