/*
 * Works the POI capture and POI collection screens from the main menu as a user would, through
 * helpers imported from WaypointsTest and a few local ones. Capture is set up on the settings
 * screen reached by main-menu entry 6, and applied when that screen pauses. Taps on the dashboard
 * compass trigger each capture, and entry 6 ends it. Captured points land in a POI KML or in the
 * waypoints XML, while collections are folders and KML files under the POI root.
 */
package com.brivera.tgps.v2;

import static com.brivera.tgps.v2.WaypointsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.PoiCapturing;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J27 POI capture, J28 POI collections and lists. */
@RunWith(RobolectricTestRunner.class)
public class PoisTest {

	static void Check(PreferenceActivity a, String key, boolean v) {
		CheckBoxPreference p = (CheckBoxPreference) a.findPreference(key);
		// The value is stored only if the listener accepts it, as the preference framework does.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) p.setChecked(v);
	}

	/** Taps the dashboard's compass (the capture button while capturing). */
	static void Compass(Act_Main m) {
		View v = m.findViewById(Settings.COMPASS_ID);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A down and an up at (5, 5), 50 ms apart, make one tap; idling the looper lets the
		// capture it starts run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Menu entry 6 of the main menu: POI capture settings, or the end of a capture. */
	static Activity Menu6(Act_Main m) {
		App.Tab(m, 0);
		Activity menu = App.Tab(m, 1);
		// Returns the menu screen so a caller can open what the tap started.
		AdapterTap(menu, 6);
		return menu;
	}

	/** Captures the fix to a waypoint category with a voice note, no name. */
	static void VoiceCapture(Act_Main m) throws Exception {
		ActivityController<PreferenceActivity> p = Open(Menu6(m));
		Check(p.get(), "pcpr_cat1_w", true);
		Check(p.get(), "pcpr_cat2_t", false);
		Check(p.get(), "pcpr_cat2_v", true);
		// Pausing the settings screen is what applies them: j27PoiCapture sees CaptureMode become
		// 1 at this point.
		p.pause();
		Compass(m);
		// Waits until the point is listed, rather than assuming the tap recorded it at once.
		Until(() -> PoiCapturing.CapturedPoints.size() == 1);
	}

	@Test
	public void j27PoiCapture() throws Exception {
		Act_Main m = Start(null);
		// CaptureMode is static and may be left set by another test.
		PoiCapturing.CaptureMode = 0;
		App.Fix(37.5, 23.75, 100);
		// to a POI KML, a name for each point
		ActivityController<PreferenceActivity> p = Open(Menu6(m));
		Check(p.get(), "pcpr_cat1_p", true);
		Check(p.get(), "pcpr_cat2_t", true);
		p.pause();
		assertEquals(1, PoiCapturing.CaptureMode);
		Compass(m);
		// With names on, each tap asks for one, and the answer becomes that placemark's name.
		Answer("Well");
		App.Fix(37.51, 23.76, 110);
		Compass(m);
		Answer("Spring");
		Menu6(m);
		// Entry 6 during a capture ends it and writes the file.
		assertEquals(0, PoiCapturing.CaptureMode);
		File[] k = Func.GetPoisRoot().listFiles();
		assertEquals(1, k.length);
		String s = Read(k[0].toString());
		assertTrue(s, s.matches("(?s).*<name>Well</name>.*23.75,37.5,100.0.*<name>Spring</name>.*23.76,37.51,110.0.*"));
		// to a waypoint category, with a voice note, no name
		VoiceCapture(m);
		Menu6(m);
		s = Read(Func.GetWaypointsXML());
		// With names off every waypoint is named #, and only the point at the last location,
		// 23.76, 37.51, is in the file, under one cat category.
		assertTrue(s, s.matches("(?s)\\s*<\\?xml[^>]*>\\s*<root>\\s*<c n=\"cat[0-9_]+\">\\s*<w n=\"#\" x=\"23.76\" y=\"37.51\"[^>]*/>\\s*</c>\\s*</root>\\s*"));
	}

	@Test
	public void j27EndWhileAVoiceNoteRecords() throws Exception {
		Act_Main m = Start(null);
		PoiCapturing.CaptureMode = 0;
		App.Fix(37.5, 23.75, 100);
		VoiceCapture(m);
		App.Fix(37.51, 23.76, 110);
		Compass(m);
		// Entry 6 comes right after the second tap, while that point's voice note records, yet
		// both points must be saved, in capture order.
		Menu6(m);
		Until(() -> PoiCapturing.CapturedPoints.isEmpty());
		String s = Read(Func.GetWaypointsXML());
		assertTrue(s, s.matches("(?s).*<c n=\"cat[0-9_]+\">\\s*<w n=\"#\" x=\"23.75\"[^>]*/>\\s*<w n=\"#\" x=\"23.76\"[^>]*/>\\s*</c>.*"));
		// Resets the static voice setting so later tests do not capture with voice notes.
		Settings.PoiCaptureVoice = 0;
	}

	static void AdapterTap(Activity grid, int pos) {
		AdapterView<?> g = grid.findViewById(R.id.android_grid);
		// Passes no row view, only the position and its id.
		g.performItemClick(null, pos, g.getAdapter().getItemId(pos));
	}

	/**
	 * Three placemarks, each with longitude, latitude and altitude, in that order.
	 */
	static final String KML = "<kml xmlns=\"http://earth.google.com/kml/2.1\"><Document>"
			+ "<Placemark><name>Acropolis</name><Point><coordinates>23.7257,37.9715,150</coordinates></Point></Placemark>"
			+ "<Placemark><name>Piraeus</name><Point><coordinates>23.6470,37.9420,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>Lycabettus</name><Point><coordinates>23.7432,37.9819,277</coordinates></Point></Placemark></Document></kml>";

	@Test
	public void j28PoiCollections() throws Exception {
		Act_Main m = Start(null);
		App.Fix(37.98, 23.74, 100);
		File athens = new File(Func.GetPoisRoot(), "Athens");
		athens.mkdirs();
		Files.write(new File(athens, "sights.kml").toPath(), KML.getBytes("UTF-8"));
		Files.write(new File(Func.GetPoisRoot(), "beach.kml").toPath(), KML.getBytes("UTF-8"));
		ActivityController<Activity> c = Catalog(m, 2);
		Activity top = c.get();
		assertEquals("[Athens, beach.kml]", Names(top));
		Do(top, R.id.mg_folder);
		Answer("Trips");
		assertEquals("[Athens, Trips, beach.kml]", Names(top));
		// copy a file from a folder into another
		Tap(top, "Athens");
		Do(top, R.id.mg_open);
		ActivityController<Activity> c2 = Open(top);
		Tap(c2.get(), "sights.kml");
		Do(c2.get(), R.id.mg_copy);
		c2.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c2.pause().stop().destroy();
		c.pause().resume();
		Tap(top, "Trips");
		Do(top, R.id.mg_open);
		Activity trips = Go(top);
		Do(trips, R.id.mg_paste);
		// The paste asks for a name, so the copy is saved as old town.kml while sights.kml stays
		// in Athens.
		Answer("old town.kml");
		assertEquals("[old town.kml]", Names(trips));
		assertTrue(new File(athens, "sights.kml").exists());
		// open a file: the POI list
		Tap(trips, "old town");
		Do(trips, R.id.mg_open);
		Activity l = Go(trips);
		assertEquals("[Acropolis, Lycabettus, Piraeus]", Names(l));
		Do(l, R.id.mg_distance);
		// Sorting is by distance from 37.98, 23.74. Lycabettus is 0.0019 degrees north (about
		// 0.211 km) and 0.0032 degrees east (about 0.281 km at that latitude), about 0.351 km, the
		// value that ends its row.
		assertEquals("[Lycabettus, Acropolis, Piraeus]", Names(l));
		assertTrue(Rows(l).get(0), Rows(l).get(0).endsWith("23.743200 37.981900 277.0\n0.351"));
		Tap(l, "Piraeus");
		Do(l, R.id.mg_gothis);
		// The chosen POI becomes the second point of the running track.
		assertEquals(23.647, Running.RunningTrack.w.get(1).x, 1e-9);
		// Cleared first so that the count of 3 holds only this list's POIs.
		MapStatics.PoisInMap.clear();
		Do(l, R.id.mg_alltomap);
		assertEquals(3, MapStatics.PoisInMap.size());
		assertTrue(Started(l).startsWith(".acts.Act_Map"));
		// back to the top folder: export, to waypoints, to a track
		trips.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().resume();
		Tap(top, "beach");
		Do(top, R.id.mg_gpxt);
		Until(() -> Func.GetExportRoot().list().length == 1);
		String g = Read(Func.GetExportRoot().listFiles()[0].toString());
		assertTrue(g, g.contains("<trkpt lat=\"37.942\" lon=\"23.647\""));
		Tap(top, "beach");
		Do(top, R.id.mg_expw);
		assertEquals(".acts.Act_Waypoints", Started(top));
		String x = Read(Func.GetWaypointsXML());
		assertTrue(x, x.matches("(?s).*<c n=\"cat[0-9_]+\">\\s*<w n=\"Acropolis\" x=\"23.7257\" y=\"37.9715\".*"));
		Tap(top, "beach");
		Do(top, R.id.mg_expt);
		Until(() -> Func.GetTracksRoot().list().length == 1);
		assertEquals(3, Act_Tracks.LoadTrack(Func.GetTracksRoot().listFiles()[0].toString(), null).w.size());
		// rename, delete
		Tap(top, "beach");
		Do(top, R.id.mg_rename);
		Answer("sea.kml");
		Tap(top, "Athens");
		Do(top, R.id.mg_delete);
		// Answer(null) confirms the deletion without typing a text.
		Answer(null);
		assertEquals("[Trips, sea.kml]", Names(top));
	}

	@Test
	public void longPressOnAPoiPicksIt() throws Exception {
		Act_Main m = Start(null);
		Files.write(new File(Func.GetPoisRoot(), "beach.kml").toPath(), KML.getBytes("UTF-8"));
		Activity top = Catalog(m, 2).get();
		Tap(top, "beach");
		Do(top, R.id.mg_open);
		Activity l = Go(top);
		Tap(l, "Acropolis");
		// In name order row 2 is Piraeus, so the long press must override the earlier tap on
		// Acropolis for the map to go to 23.647.
		TracksFilesTest.LongPress(l.findViewById(android.R.id.list), 2);
		Do(l, R.id.mg_viewinmap);
		assertEquals(23.647, MapStatics.Zoom_WU.x, 1e-9);
	}

	/** User names are shown as text: a % in a waypoint or POI file name. */
	@Test
	public void percentNames() throws Exception {
		// Both names hold a %, and 100%d and 100%e would act as conversions in a format string;
		// the asserts require the names to come through exactly as written.
		Act_Main m = Start("<root><w n=\"50% off\" x=\"23.8\" y=\"37.55\" z=\"0\"/></root>");
		Files.write(new File(Func.GetPoisRoot(), "100%d.kml").toPath(), KML.getBytes("UTF-8"));
		Activity w = Catalog(m, 0).get();
		Tap(w, "50% off");
		Do(w, R.id.mg_rename);
		// The rename dialog opens holding the current name unchanged.
		assertEquals("50% off", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		Answer("60% off");
		assertEquals("[60% off]", Names(w));
		Activity p = Catalog(m, 2).get();
		Tap(p, "100%d");
		Do(p, R.id.mg_rename);
		Answer("100%e.kml");
		assertEquals("[100%e.kml]", Names(p));
	}
}
