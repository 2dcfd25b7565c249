/*
 * Tests the classic map screen with each of its map sources, its panels and rotation, capture of
 * waypoints and tracks, the calculator, and the projection and offline-map rules behind them.
 * Start resets the static map state shared by every screen, then seeds the items each source must
 * draw: a fix, a saved waypoint, a Wi-Fi network, a contact, a track, a POI and a pursuit point.
 * Tests open the map from tab 1 (entry 2, or 10 for the calculator) and drive it with Menu and
 * Touch. They then read what was drawn through Texts, or through pixels from Shot and Pixel. Shot
 * also writes each screen to target/ as a PNG.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.acts.Act_WifiAroundList;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.OfflineMaps;
import com.brivera.tgps.v2.views.MyMap;
import com.brivera.tgps.v2.views.MyMapUnrotated;
import com.brivera.xml.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J32-J34: the classic map (Act_Map) with its three sources, capture, the calculator. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapClassicTest {

	/** A fix with a bearing, as the device gives it. */
	static void Fix(double lat, double lon, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(100);
		l.setAccuracy(5);
		// The bearing drives the heading-up rotation: 90° turns the map view to -90° (see 807).
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Chooses an entry of the map's options menu and returns the screen it started, if any. */
	static <T extends Activity> T Menu(Activity a, int id) {
		// The item carries only its id, which is what the screen's selection handler reads;
		// App.Next returns the screen it started, or null.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		return App.Next(a);
	}

	static void Touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The down time and event time are equal, and the meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The screen as drawn (twice: the own map only sizes itself on its first pass), kept as a PNG in target/. */
	static Bitmap Shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Invalidating the map between the passes makes the second pass redraw it at the size
		// fixed by the first.
		a.findViewById(Settings.MAP_ID).invalidate();
		v.draw(new Canvas(b));
		// The path is relative to the working directory, and target/ must already exist.
		try (FileOutputStream o = new FileOutputStream("target/map-" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return b;
	}

	/** The texts the map view and its overlay draw. */
	static List<String> Texts(Activity a) {
		List<String> t = App.Texts(a.findViewById(Settings.MAP_ID));
		t.addAll(App.Texts(a.findViewById(Settings.MAP2_ID)));
		return t;
	}

	/** The number after the first text starting with label, 0 when none. */
	static double Number(List<String> t, String label) {
		// Texts look like "D: 1877.18"; the second space-separated token is parsed, so a matching
		// text with no number after the label throws.
		for (String x : t) if (x.startsWith(label)) return Double.parseDouble(x.split(" ")[1]);
		return 0;
	}

	static WAYPOINT W(double x, double y, String n) {
		WAYPOINT w = new WAYPOINT(x, y);
		w.n = n;
		return w;
	}

	/** The app started with a fix, a saved waypoint and Wi-Fi network, contacts, a track and a POI shown in the map, and a pursued device. */
	static Act_Main Start() throws Exception {
		// The map's statics as a new process has them.
		Settings.Maps_Source_Type = Settings.Maps_Source_GSubType = Settings.Maps_Source_TSubType = 0;
		Settings.Maps_RotateOnPlay = 1;
		MapStatics.CalculatorMode = MapStatics.WandererMode = MapStatics.RotateOnCompass = false;
		MapStatics.Moving = true;
		MapStatics.TracksInMap.clear();
		MapStatics.PoisInMap.clear();
		MapStatics.CalculatorItems.clear();
		MapStatics.WanderingTrack.w.clear();
		MapStatics.CapturingWaypoints.clear();
		MyMapUnrotated.InWaypointCaptureMode = MyMapUnrotated.InTrackCaptureMode = false;
		OfflineMaps.Maps.clear();
		// MapDownCounter is private, so it is reset through reflection.
		Field f = MapStatics.class.getDeclaredField("MapDownCounter");
		f.setAccessible(true);
		f.setInt(null, 0);
		Act_Main m = App.Main();
		App.Fix(37.9838, 23.7275, 100);
		// The contact's position is stored as a "GPS x y z" text, longitude first, 23.7335 E
		// 37.9800 N.
		Robolectric.setupContentProvider(ContactsWifiTest.Contacts.class, ContactsContract.AUTHORITY).Person(7, "Anna", "555", "GPS 23.7335 37.9800 0");
		Act_Waypoints.CreateRootIfNot(null);
		XML.XMLElement e = new XML.XMLElement(Act_Waypoints.CurrentWaypointRoot, "w");
		W(23.7300, 37.9870, "Home").ToElement(e);
		Act_Waypoints.CurrentWaypointRoot.AddElement(e);
		// The waypoint is saved to the waypoints file, so the map has it as a saved point.
		Act_Waypoints.SaveWP(null);
		XML x = new XML(Func.GetWifiNetworksXML());
		e = new XML.XMLElement(x.GetRootElement(), "e");
		W(23.7240, 37.9810, "Cafe net").ToElement(e);
		x.GetRootElement().AddElement(e);
		x.Save(Func.GetWifiNetworksXML());
		// Loads the saved networks just written, so the map can show "Cafe net".
		Act_WifiAroundList.GetWNS(m);
		TRACK t = new TRACK();
		t.w.add(W(23.7200, 37.9800, null));
		t.w.add(W(23.7250, 37.9860, null));
		t.w.add(W(23.7330, 37.9860, null));
		MapStatics.TracksInMap.add(t);
		MapStatics.PoisInMap.add(W(23.7320, 37.9820, "Museum"));
		// The flag alone makes the map draw PursuitPoint, with no pursuit thread running.
		Act_Pursuit.Active = true;
		MapStatics.PursuitPoint = W(23.7260, 37.9880, "PURSUIT");
		return m;
	}

	/** The pixel of a point on the Google add-on map, in the screen's bitmap. */
	static int Pixel(Bitmap b, Activity a, double lon, double lat) {
		com.google.android.maps.MapView mv = a.findViewById(Settings.MAP_ID);
		// GeoPoint takes latitude then longitude in millionths of a degree; the cast truncates.
		Point p = mv.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
		int[] o = new int[2];
		// The projection gives pixels relative to the map view; adding its position in the window
		// indexes the whole-screen bitmap.
		mv.getLocationInWindow(o);
		return b.getPixel(o[0] + p.x, o[1] + p.y);
	}

	@Test
	public void j32_eachSourceShowsTheItems() throws Exception {
		Act_Main m = Start();
		Bitmap png = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		png.eraseColor(Color.GREEN);
		// The name gives the image's corners, west-north then east-south (23.70–23.76 E,
		// 37.96–38.00 N, around the fix), and its size of 60 × 40 pixels.
		File f = new File(Func.GetOfflineMapsRoot(), "23.70_38.00_23.76_37.96_60_40.png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Act_Map a = App.Tap(App.Tab(m, 1), 2);
		// 0 keeps the starting source; each other id switches the source through the options menu
		// before the same checks run.
		int[] sources = { 0, R.id.mg_maptype2, R.id.mg_tsubtype1, R.id.mg_tsubtype2, R.id.mg_maptype1, R.id.mg_maptype0, R.id.mg_gsubtype3 };
		for (int id : sources) {
			// A source switch may start a new screen, which Menu returns and the loop continues
			// with.
			if (id != 0) a = Menu(a, id);
			Menu(a, R.id.mg_wifis);
			Menu(a, R.id.mg_contacts);
			// The two own-map subtypes are left at their own zoom.
			if (id != R.id.mg_tsubtype1 && id != R.id.mg_tsubtype2) a.SetZoom(15);
			// The fix is sent again after the switch so the position and its X text are drawn on
			// the new source.
			App.Fix(37.9838, 23.7275, 100);
			Shot(a, "source" + Settings.Maps_Source_Type + "-" + Settings.Maps_Source_TSubType + "-" + Settings.Maps_Source_GSubType);
			List<String> t = Texts(a);
			// Every seeded item and the fix's longitude, with six decimals, must be drawn on each
			// source.
			assertTrue(id + " " + t, t.containsAll(Arrays.asList("Home", "Cafe net", "Anna", "Museum", "PURSUIT", "X: 23.727500")));
		}
		// The offline image lies under the track, the position and the rest.
		Bitmap b = Shot(a, "offline");
		// The first point is inside the offline image but off the track, so it stays green. The
		// second lies on the track's east-west leg at 37.9860 and is blue. The fix itself is red.
		assertEquals(Color.GREEN, Pixel(b, a, 23.7230, 37.9890));
		assertEquals(Color.BLUE, Pixel(b, a, 23.7290, 37.9860));
		assertEquals(Color.RED, Pixel(b, a, 23.7275, 37.9838));
	}

	/** Zoom buttons, follow, centre, panels and rotation on the Google add-on map. */
	@Test
	public void j32_zoomFollowCentrePanelsRotation() throws Exception {
		Act_Map a = App.Tap(App.Tab(Start(), 1), 2);
		com.google.android.maps.MapView mv = a.findViewById(Settings.MAP_ID);
		View u = a.findViewById(Settings.MAP2_ID);
		App.Fix(37.9900, 23.7400, 100);
		// While following, each fix recentres the map.
		assertEquals(37990000, mv.getMapCenter().getLatitudeE6());
		Menu(a, R.id.mg_off);
		App.Fix(38.0000, 23.7500, 100);
		// With following off, a new fix leaves the centre where it was, until mg_center moves it
		// to the fix.
		assertEquals(37990000, mv.getMapCenter().getLatitudeE6());
		Menu(a, R.id.mg_center);
		assertEquals(38000000, mv.getMapCenter().getLatitudeE6());
		Menu(a, R.id.mg_on);

		// The panel shows the position and the speed; toggling both entries empties it, and
		// toggling again restores it for the later steps.
		assertTrue(App.Texts(u).containsAll(Arrays.asList("X: 23.750000", "0.0 Km/h")));
		Menu(a, R.id.mg_xyz);
		Menu(a, R.id.mg_speed);
		assertEquals("[]", App.Texts(u).toString());
		Menu(a, R.id.mg_xyz);
		Menu(a, R.id.mg_speed);

		// Heading up: the map turns, the overlay stays on the screen.
		Menu(a, R.id.mg_rotateon);
		Fix(37.9838, 23.7275, 90);
		// A bearing of 90° turns the map to -90°, so the heading points up.
		assertEquals(-90f, mv.getRotation(), 0);
		// The turned map view is three times as wide as its container, so it still fills the
		// screen once rotated, while the overlay keeps the container's width.
		assertEquals(3 * a.rl.getWidth(), mv.getWidth());
		assertEquals(a.rl.getWidth(), u.getWidth());
		// The zoom buttons are still on the screen and work.
		a.SetZoom(14);
		Shot(a, "rotated");
		// A press at the bottom-left corner, where the zoom buttons are, must still reach them on
		// a turned map.
		Touch(a.rl, MotionEvent.ACTION_DOWN, 5, a.rl.getHeight() - 5);
		Point p0 = mv.getProjection().toPixels(new com.google.android.maps.GeoPoint(37983800, 23727500), null);
		Point p1 = mv.getProjection().toPixels(new com.google.android.maps.GeoPoint(37983800, 23737500), null);
		// The spacing in pixels of 0.01° of longitude shows the zoom level the map ended at after
		// the press.
		assertEquals(233, p1.x - p0.x);
	}

	/** The own map: a pan stops at the world's edge and moves the zoom centre; pinching the polar map zooms in; the polar map keeps each point's side. */
	@Test
	public void j32_ownMapPanZoom() {
		Settings.Maps_Source_TSubType = 0;
		// A standalone own map, with no screen; its range and scale are static and shared.
		MyMap mv = new MyMap(RuntimeEnvironment.getApplication(), 1);
		MyMap.MapRange = new RectF(-170, -10, -150, 10);
		mv.SetCenter(-160, 0);
		// The range is left, top, right, bottom in degrees. Shifting -170..-150 by -20 would reach
		// -190, so it stops at -180..-160, while latitude moves by 5 to -5..15.
		mv.ShiftRange(-20, 5, true);
		assertEquals(new RectF(-180, -5, -160, 15), MyMap.MapRange);
		mv.ZoomIn(true);
		// Zooming in keeps the centre of the shifted range, (-170, 5), not the earlier SetCenter
		// point.
		assertEquals(new PointF(-170, 5), MyMap.GetMapCenter());
		Settings.Maps_Source_TSubType = 2;
		double r = MyMap.ppl.RadiusKM;
		mv.ZoomFactor(2, true);
		// On polar subtype 2, a zoom factor of 2 halves the radius in km.
		assertEquals(r / 2, MyMap.ppl.RadiusKM, 1e-9);
		Settings.Maps_Source_TSubType = 0;
		MyMap.ppl.rad = 100;
		Canvas c = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		PointF a = MyMap.DrawWaypoint(c, new WAYPOINT(10, 10), 3, 0, false, false, 2, false, false);
		PointF b = MyMap.DrawWaypoint(c, new WAYPOINT(-10, -10), 3, 0, false, false, 2, false, false);
		// With rad = 100 px, the points (10, 10) and (-10, -10) lie the same distance on either
		// side of (0, 0), so on screen they are 2 × 100 × km / RadiusKM apart, within half a
		// pixel.
		assertEquals(2 * 100 * Func.kmLen2D(new WAYPOINT(0, 0), new WAYPOINT(10, 10)) / MyMap.ppl.RadiusKM, Math.hypot(a.x - b.x, a.y - b.y), 0.5);
		// The scale, range and centre are restored because they are static and would change other
		// tests' maps.
		MyMap.ppl.RadiusKM = r;
		mv.ZoomAll(true);
		mv.SetCenter(0, 0);
	}

	/** J33: a waypoint captured by two taps and a track drawn by a finger, both saved. */
	@Test
	public void j33_captureWaypointAndTrack() throws Exception {
		Act_Map a = App.Tap(App.Tab(Start(), 1), 2);
		com.google.android.maps.MapView mv = a.findViewById(Settings.MAP_ID);
		a.SetZoom(15);
		App.Fix(37.9838, 23.7275, 100);
		Shot(a, "capture0");
		Menu(a, R.id.mg_captw);
		// The expected waypoint is read from the pixel before the taps; two taps 2 px apart
		// capture one waypoint there.
		com.google.android.maps.GeoPoint g = mv.getProjection().fromPixels(100, 150);
		for (int x : new int[] { 100, 102 }) {
			Touch(a.rl, MotionEvent.ACTION_DOWN, x, 150);
			Touch(a.rl, MotionEvent.ACTION_UP, x, 150);
		}
		Menu(a, R.id.mg_captt);
		Touch(a.rl, MotionEvent.ACTION_DOWN, 60, 100);
		// The finger moves right in 20 px steps, turns down after the fifth step, and lifts at
		// (220, 180); the saved track has three points, the last at the lift point.
		for (int i = 0; i <= 8; i++) Touch(a.rl, MotionEvent.ACTION_MOVE, 60 + 20 * i, 100 + (i > 4 ? 20 * (i - 4) : 0));
		Touch(a.rl, MotionEvent.ACTION_UP, 220, 180);
		// Confirming saves the captured waypoint and the drawn track.
		Menu(a, R.id.mg_captok);
		Shot(a, "capture2");

		List<WAYPOINT> w = Act_Waypoints.GetAll();
		WAYPOINT last = w.get(w.size() - 1);
		assertEquals(g.getLongitudeE6() / 1E6, last.x, 0.0001);
		assertEquals(g.getLatitudeE6() / 1E6, last.y, 0.0001);
		// The captured track is written as a capture_*.xml file in the tracks folder, and exactly
		// one must exist.
		File[] t = Func.GetTracksRoot().listFiles((d, n) -> n.startsWith("capture_") && n.endsWith(".xml"));
		assertEquals(1, t.length);
		TRACK tr = com.brivera.tgps.v2.acts.Act_Tracks.LoadTrack(t[0].getPath(), null);
		g = mv.getProjection().fromPixels(220, 180);
		assertEquals(3, tr.w.size());
		assertEquals(g.getLatitudeE6() / 1E6, tr.w.get(2).y, 0.0001);
		// The saved track is shown beside the one Start added.
		assertEquals(2, MapStatics.TracksInMap.size());
	}

	/** J34: the calculator adds the map centre at three fixes and shows the path length and the area; Clear empties it. */
	@Test
	public void j34_calculator() throws Exception {
		// Entry 10 opens the map in calculator mode.
		Act_Map a = App.Tap(App.Tab(Start(), 1), 10);
		Shot(a, "calc0");
		double[][] at = { { 37.9838, 23.7275 }, { 37.9838, 23.7375 }, { 37.9928, 23.7375 } };
		for (double[] f : at) {
			App.Fix(f[0], f[1], 100);
			// Each fix recentres the map, and the presses at the left edge add the map centre as a
			// calculator item.
			Touch(a.rl, MotionEvent.ACTION_DOWN, 20, 20);
			Touch(a.rl, MotionEvent.ACTION_DOWN, 20, 150);
		}
		Shot(a, "calc1");
		// The legs are 876.4 m east and 1000.8 m north.
		assertEquals(1877.18, Number(Texts(a), "D: "), 0.01);
		assertEquals(438541.3, Number(Texts(a), "A: "), 0.1);
		// The lower press asks for Clear, and the confirmation dialog's positive button empties
		// the items.
		Touch(a.rl, MotionEvent.ACTION_DOWN, 20, 250);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(MapStatics.CalculatorItems.isEmpty());
		assertEquals(0, Number(Texts(a), "D: "), 0);
	}

	/** The maps' rules: the own map's projection, the calculator's distance and area, the offline map pick, touches on a turned map. */
	@Test
	public void mapRules() throws Exception {
		Act_Map a = App.Tap(App.Tab(Start(), 1), 2);
		// Own map: the range spans the canvas, north up; outside the range only when asked.
		MyMap.MapRange = new RectF(20, 30, 30, 40);
		Canvas c = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		// On a 400 × 200 canvas for 20..30 E and 30..40 N, x = (22.5 − 20) / 10 × 400 = 100 and y
		// = (40 − 32.5) / 10 × 200 = 150, north up. The last flag gives a different mapping,
		// (-100, 50).
		assertEquals(new PointF(100, 150), MyMap.Wy2Map(c, 22.5, 32.5, false, false));
		assertEquals(new PointF(-100, 50), MyMap.Wy2Map(c, 22.5, 32.5, false, true));
		assertEquals(null, MyMap.Wy2Map(c, 31, 35, false, false));
		// 31 E is outside the range, so the result is null unless the third flag is set. Then x =
		// (31 − 20) / 10 × 400 = 440 and y = (40 − 35) / 10 × 200 = 100.
		assertEquals(new PointF(440, 100), MyMap.Wy2Map(c, 31, 35, true, false));

		// Calculator: open path length, and the area of a square of 1.112 km sides across 0,0.
		MapStatics.CalculatorItems.clear();
		// A square of 0.01° sides at the equator, each side about 1111.95 m; the open path has
		// three legs, and the area is the side squared.
		for (double[] p : new double[][] { { -0.005, -0.005 }, { 0.005, -0.005 }, { 0.005, 0.005 }, { -0.005, 0.005 } })
			MapStatics.CalculatorItems.add(new WAYPOINT(p[0], p[1]));
		MapStatics.ReCalc();
		assertEquals(4, MapStatics.CalculatorItems.size());
		assertEquals(3 * 1111.95, MapStatics.DistanceM, 0.1);
		assertEquals(1111.95 * 1111.95, MapStatics.AreaM2, 50);

		// Offline maps: the one holding the whole view, else the first holding its centre, else none.
		OfflineMaps.Maps.clear();
		for (String n : new String[] { "23.0_39.0_25.0_37.0_20_20.png", "23.70_38.00_23.76_37.96_60_40.png", "notamap.png" }) {
			Bitmap png = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
			try (FileOutputStream o = new FileOutputStream(new File(Func.GetOfflineMapsRoot(), n))) {
				png.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
		}
		OfflineMaps.ParseOfflineMaps();
		// "notamap.png" does not parse as a map name, so only two maps are loaded.
		assertEquals(2, OfflineMaps.Maps.size());
		com.google.android.maps.MapView mv = a.findViewById(Settings.MAP_ID);
		a.SetZoom(15);
		a.QuickGoTo(23.7275, 37.9838);
		// The small view lies inside the small map, which is chosen. The wider view fits only the
		// large map (23–25 E, 37–39 N), which holds it whole. Around 10, 10 no map holds even the
		// centre, so none is picked.
		assertEquals(23.70, OfflineMaps.PickAMap(c, mv.getProjection(), 23.72, 37.99, 23.73, 37.98, 400, 200).fromX, 0);
		assertEquals(23.0, OfflineMaps.PickAMap(c, mv.getProjection(), 23.6, 38.1, 23.8, 37.9, 400, 200).fromX, 0);
		a.QuickGoTo(10, 10);
		assertEquals(null, OfflineMaps.PickAMap(c, mv.getProjection(), 9, 11, 11, 9, 400, 200));

		// Heading up (east at the top), a tap right of the centre lands south of the fix.
		Menu(a, R.id.mg_rotateon);
		Fix(37.9838, 23.7275, 90);
		Shot(a, "rules");
		Menu(a, R.id.mg_captw);
		// With east at the top, a point 100 px right of the centre on screen is 100 px below the
		// centre on the unturned map, that is, south of the fix.
		com.google.android.maps.GeoPoint g = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2 + 100);
		// Two presses at the same spot capture one waypoint at the turned position.
		for (int i = 0; i < 2; i++) Touch(a.rl, MotionEvent.ACTION_DOWN, a.rl.getWidth() / 2 + 100, a.rl.getHeight() / 2);
		assertEquals(g.getLatitudeE6() / 1E6, MapStatics.CapturingWaypoints.get(0).y, 0.00001);
		assertEquals(g.getLongitudeE6() / 1E6, MapStatics.CapturingWaypoints.get(0).x, 0.00001);
	}
}
