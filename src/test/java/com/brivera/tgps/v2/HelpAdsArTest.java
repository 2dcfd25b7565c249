/*
 * Drives the help, ad and augmented-reality screens through the App helpers and checks what they
 * show. `help` opens menu entry 18 and reads the help text and title. `adEntry` taps entry 19 and
 * expects the failure toast. `banners` sets the device id, a saved settings file and the network
 * state, then checks when a list screen carries an AdView. `augmentedReality` writes six waypoints
 * around a fix and sends orientation events at four headings, checking the labels drawn at each.
 * Static state such as Func.TempDisableAds and ArMain.m is set by the tests that depend on it, so
 * their result does not hang on test order.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivera.ar.ArMain;
import com.brivera.tgps.v2.acts.Act_Help;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** Help (J4), the ad entry and banners (J5), augmented reality (J31). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAdsArTest {

	/** J4: Menu 18 shows the help text. */
	@Test
	public void help() {
		Act_Help h = App.Menu(18);
		// The help screen's content root holds a group whose first child is the text view; this
		// cast chain fails if that nesting changes.
		TextView t = (TextView) ((ViewGroup) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(h.getString(R.string.help_text), t.getText().toString());
		assertEquals(h.getString(R.string.help), h.getTitle().toString());
	}

	/** J5: Menu 19 asks for a full-screen ad; none is ever served, so the user is told it failed. */
	@Test
	public void adEntry() {
		// Entry 19 is reached through tab 1 of the main screen, the menu list.
		Activity menu = App.Tab(App.Main(), 1);
		App.Tap(menu, 19);
		// The toast is posted to the main looper, so it exists only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals(menu.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Null when the screen has no view with Settings.ADS_ID under its layout, which is how the
	 * checks below tell "no banner".
	 */
	static View Banner(Activity a) {
		return a.findViewById(R.id.layout).findViewById(Settings.ADS_ID);
	}

	/** J5: a list screen gets one banner with a network and a wrong paid key; none without a network; clicking one ends them. */
	@Test
	public void banners() throws Exception {
		// Cleared first, since an earlier test or an opened ad may have left ads switched off for
		// the session.
		Func.TempDisableAds = false;
		Context ct = RuntimeEnvironment.getApplication();
		// The device id is in place before the settings are saved and reloaded, so the paid-key
		// check runs against this id.
		shadowOf((TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		App.Host();
		// A settings file whose paid key is not this device's
		Func.CreateDirectories();
		Settings.Save(ct);
		String f = Func.GetStorageRoot() + "/TurboGPS/t2s.xml";
		XML x = new XML(f);
		// The stored paid key is overwritten with a value that does not match this device, so
		// after reload PaidVersion stays false (checked at 87) and banners are allowed.
		x.GetRootElement().FindElementZ("paid", false, true).FindVariableZ("p", false, true).SetValue("1B2M2Y8AsgTpgAmY7PhCfg==");
		x.Save(f);
		Act_Waypoints w = App.Catalog(0);
		assertFalse(Settings.PaidVersion);
		View ad = Banner(w);
		assertTrue(ad instanceof AdView);
		// The banner must be the layout's first child, above the list.
		assertTrue(((ViewGroup) w.findViewById(R.id.layout)).getChildAt(0) == ad);

		// Opening an ad ends banners for the session: the screen drops its banner when it resumes
		new Func.MyAdListener(w).onAdOpened();
		w.onPause();
		w.onResume();
		assertNull(Banner(w));

		// Switched back on, so that in the last check the only reason for a missing banner is the
		// missing network.
		Func.TempDisableAds = false;
		// A null active network means no connection, and a new list screen must then add no
		// banner.
		shadowOf((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(Banner(App.Catalog(0)));
	}

	/** J31: Menu 12 on a fix shows the five nearest waypoints, each where the device points, with its distance. */
	@Test
	public void augmentedReality() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric registers no sensors by default; without an orientation sensor the AR screen
		// would get no heading events.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		// ArMain.m is static; it is cleared so that the count at 116 reflects only this run.
		ArMain.m = null;
		Act_Main m = App.Main();
		App.Fix(38.0, 24.0, 0);
		// Distances from the fix at 38 N 24 E: North is 0.009° of latitude (about 1.0 km), South
		// 0.0045° (500.4 m), East 0.022826° of longitude × cos 38° (about 2.0 km), West 0.034239°
		// (about 3.0 km), Far 0.5° (55.6 km), Farther 1° (about 111 km).
		Files.write(new File(Func.GetWaypointsXML()).toPath(), ("<w><w n=\"North\" x=\"24\" y=\"38.009\"/><w n=\"East\" x=\"24.022826\" y=\"38\"/>"
			+ "<w n=\"South\" x=\"24\" y=\"37.9955\"/><w n=\"West\" x=\"23.965761\" y=\"38\"/><w n=\"Far\" x=\"24\" y=\"38.5\"/>"
			+ "<w n=\"Farther\" x=\"24\" y=\"39\"/></w>").getBytes(StandardCharsets.UTF_8));
		ArMain ar = App.Tap(App.Tab(m, 1), 12);
		assertNotNull(ar);
		// Only the five nearest of the six waypoints are kept, so Farther is dropped.
		assertEquals(5, ArMain.m.size());
		// The second child of the screen's root group is the view that draws the labels.
		View v = ((ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);

		float[] headings = { 0, 90, 180, 265 };
		// Each row holds the names and distances expected at the matching heading. At 0° both
		// North and Far lie ahead; each other heading shows one waypoint.
		String[][] seen = { { "North", "1.0 Km", "Far", "55.6 Km" }, { "East", "2.0 Km" }, { "South", "500.4m" }, { "West", "3.0 Km" } };
		for (int i = 0; i < headings.length; i++) {
			// The first value of an orientation event is the azimuth in degrees, used here as the
			// heading.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				new float[] { headings[i], 0, 0 }).build());
			List<String> t = App.Texts(v);
			// Checking the count as well as the members ensures that no other waypoint is drawn at
			// that heading; the list text is the failure message.
			assertEquals(t.toString(), seen[i].length, t.size());
			for (String s : seen[i])
				assertTrue(t.toString(), t.contains(s));
		}
	}
}
