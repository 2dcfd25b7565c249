/*
 * Feeds NMEA sentences through Robolectric's location manager and checks what the app makes of
 * them. It covers the sentence list, and the dashboard values once the advanced preferences take
 * position, speed and bearing from NMEA. It also covers the parser's field handling. The parser
 * keeps its last sentences in the static CurrentRMC and CurrentGGA, so tests replace them before
 * parsing.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_NmeaStrings;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.Nmea;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J10 NMEA strings, J43's NMEA sources, and the NMEA field rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NmeaTest {

	static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
	static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";

	static void Nmea(String s) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Stamps each sentence with the current clock, then idles the main looper, so listeners
		// posted on it have run before the test reads the result.
		shadowOf(lm).simulateNmeaMessage(s, System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void nmeaStringsNewestFirst() {
		Act_Main m = App.Main();
		// The GPS restarted once (as after a provider change): still one row per sentence.
		GpsInformation.Current.Stop(m);
		GpsInformation.Current.Start(m);
		Act_NmeaStrings n = App.Tap(App.Tab(m, 1), 15);
		Nmea(GGA);
		Nmea(RMC);
		ListView lv = (ListView) n.findViewById(android.R.id.list);
		// Two rows after the restart means the listener is registered once, not once per Start;
		// the RMC, sent last, is row 0.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(RMC, ((MyListItem) lv.getAdapter().getItem(0)).n1);
		assertEquals(GGA, ((MyListItem) lv.getAdapter().getItem(1)).n1);
	}

	/** Chooses value v of list preference key, as the user does. */
	static void Pick(PreferenceActivity a, String key, String v) {
		Preference p = a.findPreference(key);
		// Only calls the change listener: unlike PreferencesTest.Pick, it neither checks the
		// answer nor stores the value.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, v);
	}

	@Test
	public void positionSpeedBearingFromNmea() {
		Act_Main m = App.Main();
		Activity pr = App.Tap(App.Tab(m, 1), 17);
		Preference adv = ((PreferenceActivity) pr).findPreference("pr_cat5_adv");
		adv.getOnPreferenceClickListener().onPreferenceClick(adv);
		PreferenceActivity a = App.Next(pr);
		Pick(a, "apr_cat1_xyz", "GGA");
		Pick(a, "apr_cat1_spd", "VTG");
		Pick(a, "apr_cat1_bea", "RMC");
		Nmea(GGA);
		Nmea(RMC);
		Nmea("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
		// The asserted values all come from the sentences, not from the 1, 2 and 3 of this update.
		App.Fix(1, 2, 3);
		List<String> t = App.Texts(m.findViewById(Settings.XYZ_ID));
		// 01131.000 E is 11 + 31/60 = 11.516667 and 4807.038 N is 48 + 7.038/60 = 48.117300.
		assertTrue(t.toString(), t.contains("X: 11.516667") && t.contains("Y: 48.117300"));
		assertEquals(545.4, GpsInformation.Current.p.z, 1e-9);
		// 5.5 is the VTG field before N, not the 010.2 before K.
		assertEquals(5.5, GpsInformation.Current.p.speed.SpK, 1e-6);
		assertEquals(84.4, GpsInformation.Current.p.Bearing, 1e-4);
	}

	@Test
	public void fieldsKeepTheirPlaces() {
		// Fractions of minutes shorter than four digits.
		assertEquals(48.1173, Nmea.NMEAStringToCoord("4807.038"), 1e-9);
		assertEquals(11.525, Nmea.NMEAStringToCoord("01131.5"), 1e-9);
		assertEquals(8.5, Nmea.NMEAStringToCoord("830.0"), 1e-9);
		// RMC with empty speed and course: the date and variation do not slide into them.
		Nmea.CurrentRMC = new Nmea.GPS_RMC();
		assertTrue(Nmea.ParseSentence("$GPRMC,123519,A,4807.038,S,01131.000,W,,,230394,003.1,W*6A"));
		assertEquals(0, Nmea.CurrentRMC.SpeedKN, 0);
		assertEquals(0, Nmea.CurrentRMC.Bearing, 0);
		assertEquals(3.1, Nmea.CurrentRMC.MagVar, 1e-9);
		// S and W make the latitude and longitude negative.
		assertEquals(-48.1173, Nmea.CurrentRMC.y, 1e-9);
		assertEquals(-11.516667, Nmea.CurrentRMC.x, 1e-6);
		// GGA with satellite count and HDOP empty: the altitude stays the altitude.
		Nmea.CurrentGGA = new Nmea.GPS_GGA();
		assertTrue(Nmea.ParseSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,,,545.4,M,46.9,M,,*47"));
		assertEquals(545.4, Nmea.CurrentGGA.z, 1e-9);
		assertEquals(0, Nmea.CurrentGGA.HDOP, 0);
		assertTrue(Nmea.CurrentGGA.Validity);
	}

	@Test
	public void geoidSeparationFromItsOwnField() {
		Nmea.CurrentGGA = new Nmea.GPS_GGA();
		assertTrue(Nmea.ParseSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
		// 46.9 is read from the field after the altitude's unit, apart from the altitude 545.4.
		assertEquals(46.9, Nmea.CurrentGGA.MSL, 1e-9);
	}
}
