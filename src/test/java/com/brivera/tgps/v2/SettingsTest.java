/*
 * Checks that settings held in static fields reach the settings file when the main activity is
 * destroyed after an exit, and come back on the next start. It also checks how loading treats a
 * missing file or values out of range. The restart is simulated in the same process: Defaults
 * loads each class's bytes again in a fresh class loader, so its static initialisers run anew,
 * then copies those fresh static values onto the live classes. T2s and T2sText locate and read the
 * file; Open follows an activity start.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Preferences;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.internet.Act_Tracking;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J2: the settings file t2s.xml is written on exit and read back on the next start; the rules of Settings.Load. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The settings file. */
	static File T2s() {
		// Resolved afresh on each call from Func.GetStorageRoot(), so a changed storage root is
		// picked up.
		return new File(Func.GetStorageRoot(), "TurboGPS/t2s.xml");
	}

	static String T2sText() throws Exception {
		return new String(Files.readAllBytes(T2s().toPath()), "UTF-8");
	}

	/** Builds (and keeps the controller of) the activity that from started; it must be of class c. */
	static <T extends Activity> ActivityController<T> Open(Activity from, Class<T> c) {
		// The looper is idled first so that a start posted as a message has been issued before the
		// next started intent is taken.
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails the test when the started activity is of another class.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Puts the static fields of the classes back to what a new process holds: their static initialisers run again. */
	static void Defaults(Class<?>... cs) throws Exception {
		for (final Class<?> c : cs) {
			// The raw bytes of the compiled class, found through its own loader by the resource
			// path built from its binary name.
			final byte[] b = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class").readAllBytes();
			// A child loader that defines the class itself from those bytes, so it gets a distinct
			// Class with new static state.
			ClassLoader l = new ClassLoader(c.getClassLoader()) {
				{
					defineClass(c.getName(), b, 0, b.length);
				}
			};
			// Passing true initialises the copy, which runs its static initialiser and gives the
			// values a fresh process would hold.
			for (Field f : Class.forName(c.getName(), true, l).getDeclaredFields()) {
				// Final statics are skipped because Field.set cannot change a static final field;
				// instance fields play no part in the reset.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				Field r = c.getDeclaredField(f.getName());
				r.setAccessible(true);
				// The value is copied by reference, so an object held in a static of the fresh
				// class is then shared with the live class.
				r.set(null, f.get(null));
			}
		}
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		App.Host();
		ActivityController<Act_Main> c = Robolectric.buildActivity(Act_Main.class).setup();
		// The file is deleted after the first start, so only the write done on exit can create it
		// again.
		T2s().delete();
		// Every value the file keeps, each away from its default.
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		// Names and values pair by index, so ints and vals must keep the same length (31) and
		// order; for example Source_XYZ at index 21 gets 1.
		String[] ints = { "LanguageIndex", "AutoStart", "Gps_MinUpdateTime", "Gps_MinUpdateMeters", "FixedDayNightMode", "XYZMode", "UTMMode",
				"SpeedModeView", "BearingView", "DistanceModeViewLong", "DistanceModeViewShort", "Name1Size", "Name2Size", "KeepBacklightOn",
				"Maps_Source_Type", "Maps_Source_GSubType", "Maps_Source_OSubType", "Maps_Source_TSubType", "Misc_NoClick",
				"Misc_NoUseInternalCompass", "Misc_ShowVerticalSpeed", "Source_XYZ", "Source_HSpeed", "Source_Bearing", "GD_AvoidTolls",
				"GD_AvoidHighways", "GD_StreetView", "GD_Walking", "GD_SpeakFormat_NText", "GD_SpeakFormat_Speech", "GD_SpeakFormat_NBeep" };
		int[] vals = { 1, 0, 5, 7, 2, 1, 3, 1, 1, 2, 1, 12, 9, 0, 1, 3, 2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 0, 1, 1, 1, 1 };
		for (int i = 0; i < ints.length; i++) v.put(ints[i], vals[i]);
		v.put("Provider", "gps");
		v.put("GD_Language", "de");
		// Each setting is a public static field of Settings, set by name through reflection.
		for (Map.Entry<String, Object> e : v.entrySet()) Settings.class.getField(e.getKey()).set(null, e.getValue());
		Act_NmeaServer.TCPPort = 8888;
		Act_Tracking.PostURL = "http://127.0.0.1:8080/t?";
		Act_Tracking.TrackingTimeSec = 20;
		Act_Pursuit.PursuitURL = "http://127.0.0.1:8080/p";
		Act_Pursuit.PursuitTimeSec = 30;
		Act_Waypoints_SortType(2);

		// BACK twice exits; the exit writes the file.
		Act_Main m = c.get();
		// Two BACK presses, each sent as a down and an up event; the second must finish the
		// activity.
		for (int i = 0; i < 2; i++) {
			m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(m.isFinishing());
		// Finishing alone writes nothing; the file only appears after destroy.
		assertFalse(T2s().exists());
		// Set false before the lifecycle ends, so the destroy runs with no restart requested.
		Act_Preferences.RequireRestart = false;
		c.pause().stop().destroy();
		assertTrue(T2s().exists());

		// A new process: every static back at its default, then the app starts again.
		Defaults(Settings.class, Act_Main.class, Act_NmeaServer.class, Act_Tracking.class, Act_Pursuit.class);
		// Act_Waypoints is not in the Defaults list, so its sort type is put back to 0 by hand.
		Act_Waypoints_SortType(0);
		// Shows the reset took effect: XYZMode was set to 1 before the exit.
		assertEquals(0, Settings.XYZMode);
		Act_Main m2 = App.Main();
		// Every saved value must be read back from the file into the same static field, compared
		// as a boxed Integer or a String.
		for (Map.Entry<String, Object> e : v.entrySet()) assertEquals(e.getKey(), e.getValue(), Settings.class.getField(e.getKey()).get(null));
		assertEquals(8888, Act_NmeaServer.TCPPort);
		assertEquals("http://127.0.0.1:8080/t?", Act_Tracking.PostURL);
		assertEquals(20, Act_Tracking.TrackingTimeSec);
		assertEquals("http://127.0.0.1:8080/p", Act_Pursuit.PursuitURL);
		assertEquals(30, Act_Pursuit.PursuitTimeSec);
		assertEquals(2, com.brivera.tgps.v2.acts.Act_Waypoints.SortType);
		// GPS does not start by itself now; a tap on the compass starts it. With the position from the fix (not NMEA GGA),
		// the dashboard shows the saved format (DMS).
		Settings.Source_XYZ = 0;
		DashboardTest.Tap(m2.findViewById(Settings.COMPASS_ID));
		App.Fix(37.5, 23.75, 100);
		// Longitude 23.75 is 23 degrees plus 0.75 × 60 = 45 minutes and 0 seconds, with the
		// positive sign shown as E.
		assertTrue(App.Texts(m2.findViewById(Settings.XYZ_ID)).contains("23 45' 0.000'' E"));
	}

	static void Act_Waypoints_SortType(int t) {
		com.brivera.tgps.v2.acts.Act_Waypoints.SortType = t;
	}

	@Test
	public void loadRules() throws Exception {
		// No file: the start keeps the defaults.
		App.Main();
		T2s().delete();
		// Only Settings is reset here, so the statics of the other classes keep what earlier
		// starts left.
		Defaults(Settings.class);
		App.Main();
		assertEquals(1, Settings.AutoStart);
		assertEquals("el", Settings.GD_Language);
		assertEquals("Auto", Settings.Provider);

		// Values out of their ranges: Load clamps these.
		try (FileWriter w = new FileWriter(T2s())) {
			// Every attribute lies outside its range: language index 99, an empty provider, update
			// time 101 and distance 500, port 0, a three-letter language, tracking 0 s and pursuit
			// -5 s.
			w.write("<root><lang idx=\"99\"/><gps as=\"1\" pr=\"\" mut=\"101\" mum=\"500\"/><misc nmeaserverport=\"0\"/>"
					+ "<gd lang=\"eng\"/><trkprs trk_sec=\"0\" prs_sec=\"-5\"/></root>");
		}
		App.Main();
		// Index 99 falls back to 0.
		assertEquals(0, Settings.LanguageIndex);
		assertEquals("Auto", Settings.Provider);
		// Both 101 and 500 fall back to 0 rather than being capped at a maximum.
		assertEquals(0, Settings.Gps_MinUpdateTime);
		assertEquals(0, Settings.Gps_MinUpdateMeters);
		// Port 0 is replaced by 7777.
		assertEquals(7777, Act_NmeaServer.TCPPort);
		// The three-letter code eng is taken as en.
		assertEquals("en", Settings.GD_Language);
		assertEquals(1, Settings.GD_StreetView);
		// Times below the minimum become 10 seconds, for 0 as for -5.
		assertEquals(10, Act_Tracking.TrackingTimeSec);
		assertEquals(10, Act_Pursuit.PursuitTimeSec);
	}
}
