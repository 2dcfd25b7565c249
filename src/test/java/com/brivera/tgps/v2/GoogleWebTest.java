/*
 * Runs the map, route planner, street view and waypoint screens against a local HTTP server that
 * GoogleWebServer starts before each test, with GoogleDirections.BaseURL pointed at it. Searches
 * go through input dialogs that Answer fills in. Markers and info windows are reached by touches
 * at fixed offsets above the map centre, and list rows are clicked with Click. Two tests put in
 * their own HttpServer, one to record the query sent and one to answer with no result. Haversine
 * gives the distances that the expected route row is built from.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_StreetView;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MyListItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.GoogleWebServer;

/** J33 (Google route through captured points), J35, J36, J37 against the stand-in Google web services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleWebTest {

	/**
	 * Latitude (_Y) and longitude (_X) of three places, used as fix, via point and destination.
	 */
	static final double ATH_Y = 37.9838, ATH_X = 23.7275, PAT_Y = 38.2466, PAT_X = 21.7346, THE_Y = 40.6401, THE_X = 22.9444;

	@Before
	public void Up() throws Exception {
		// Each test gets a fresh server and base URL. The running and pending routes and the
		// travel mode are reset, so every test starts with no navigation and mode 0, which is
		// driving, as the clicks below show.
		GoogleDirections.BaseURL = GoogleWebServer.Start();
		Running.RunningMethod = 0;
		Running.RunningTrack = null;
		Running.PendingTrack = null;
		GoogleDirections.CurrentGDMode = 0;
	}

	@After
	public void Down() {
		GoogleWebServer.Stop();
	}

	/** Types text into the latest input dialog and presses OK. */
	static void Answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main thread before the caller reads the result.
		ShadowLooper.idleMainLooper();
	}

	static void Touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Searches text from the map's menu (or the planner's search row), then picks item on the marker the camera went to. */
	static void SearchAndPick(Act_MapX x, String text, int item) {
		ListView lv = (ListView) x.findViewById(android.R.id.list);
		// In the planner the first list row is the search row; elsewhere, search comes from the
		// options menu.
		if (lv != null) Click(lv, 0);
		else x.onOptionsItemSelected(new RoboMenuItem(R.id.mg_search));
		Answer(text);
		View m = x.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		float d = x.getResources().getDisplayMetrics().density;
		// The marker sits just above the centre the camera moved to, and its info window opens
		// higher, hence the second touch 52 dp up. Drawing in between makes the opened window
		// present before it is touched.
		Touch(m, m.getWidth() / 2f, m.getHeight() / 2f - 10 * d); // the marker: its info window opens
		App.Texts(m); // drawn
		Touch(m, m.getWidth() / 2f, m.getHeight() / 2f - 52 * d); // the info window: the context menu opens
		x.onContextItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
	}

	static void Click(ListView lv, int pos) {
		// No row view is passed, and the id equals the position.
		lv.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static String Row(ListView lv, int pos) {
		return ((MyListItem) lv.getAdapter().getItem(pos)).n1;
	}

	static WAYPOINT Last(TRACK t) {
		// Takes the last waypoint, so the track must not be empty.
		return t.w.get(t.w.size() - 1);
	}

	static File[] Tracks(String prefix) {
		// Entries under the tracks root whose names start with prefix; listFiles gives null if the
		// root is not a directory.
		return Func.GetTracksRoot().listFiles((dir, n) -> n.startsWith(prefix));
	}

	@Test
	public void J35_searchPlacesMarkersAndStreetViewOfTheFix() throws Exception {
		Act_MapX x = App.Menu(3);
		App.Fix(ATH_Y, ATH_X, 100);
		x.onOptionsItemSelected(new RoboMenuItem(R.id.mg_search));
		Answer("athens");
		// The marker under the centre shows Athens, Greece, not the second entry.
		assertEquals(2, Act_MapX.DirectionsWaypoints.size());
		assertEquals("Athens, GA, USA", Act_MapX.DirectionsWaypoints.get(1).n);
		View m = x.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		Touch(m, m.getWidth() / 2f, m.getHeight() / 2f - 10 * x.getResources().getDisplayMetrics().density);
		assertTrue(App.Texts(m).toString(), App.Texts(m).contains("Athens, Greece"));

		x.onOptionsItemSelected(new RoboMenuItem(R.id.mg_gmt6));
		// The picture option hands out a JPEG file whose width equals the screen width in pixels.
		Intent i = shadowOf(x).getNextStartedActivity();
		assertEquals("image/jpeg", i.getType());
		byte[] jpg = Files.readAllBytes(new File(i.getData().getPath()).toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(x.getResources().getDisplayMetrics().widthPixels, b.getWidth());
	}

	@Test
	public void J36_plannerFromViaToWalkingRoutesStepsImportAndGo() throws Exception {
		Act_Main main = App.Main();
		App.Fix(ATH_Y, ATH_X, 100);
		Act_MapX x = App.Tab(main, 4);
		ListView lv = (ListView) x.findViewById(android.R.id.list);
		SearchAndPick(x, "Patras", R.id.mg_adddest);
		SearchAndPick(x, "thessaloniki greece", R.id.mg_tothis);
		assertEquals(6, lv.getAdapter().getCount()); // search, from, via, to, mode, go
		assertTrue(Row(lv, 2), Row(lv, 2).startsWith("Patras"));
		Click(lv, 4); // driving -> walking
		Click(lv, 5);
		assertEquals(2, lv.getAdapter().getCount()); // the route and its alternative
		// Expected walking row: the distance is the sum of both legs in km, rounded to metres. The
		// time rounds each leg's seconds separately at 720 s per km (3600 / 5) and then adds them.
		// The default locale gives the same decimal separator the app uses.
		double km = Haversine(ATH_Y, ATH_X, PAT_Y, PAT_X) + Haversine(PAT_Y, PAT_X, THE_Y, THE_X);
		long s = Math.round(Haversine(ATH_Y, ATH_X, PAT_Y, PAT_X) * 720) + Math.round(Haversine(PAT_Y, PAT_X, THE_Y, THE_X) * 720); // 5 km/h
		String row = String.format(Locale.getDefault(), "%.2f Km\r\n%s\r\n\r\nDirect", km, Func.getDurationString((int) s));
		assertEquals(row, Row(lv, 0));
		assertTrue(Row(lv, 1), Row(lv, 1).endsWith("Detour"));

		Click(lv, 0);
		assertEquals(4, lv.getAdapter().getCount()); // go, import, one step a leg
		assertEquals("Head west toward Patras, Greece", Row(lv, 2));
		assertEquals("Head north toward Thessaloniki, Greece", Row(lv, 3));
		Click(lv, 1); // import, then export the marked tracks
		x.onOptionsItemSelected(new RoboMenuItem(R.id.mg_exportt));
		File[] trk = Tracks("TRK_");
		assertEquals(1, trk.length);
		// Import plus export leaves exactly one TRK_ directory, holding a non-empty 1.xml.
		assertTrue(new File(trk[0], "1.xml").length() > 0);
		Click(lv, 0); // go
		assertEquals(3, Running.RunningMethod);
		assertEquals(THE_X, Last(Running.RunningTrack).x, 1e-9);
		assertEquals(View.VISIBLE, x.findViewById(R.id.xxx).getVisibility());
	}

	@Test
	public void J36_avoidancesAskedInOneList() throws Exception {
		Act_MapX x = App.Tab(App.Main(), 4);
		App.Fix(ATH_Y, ATH_X, 100);
		ListView lv = (ListView) x.findViewById(android.R.id.list);
		SearchAndPick(x, "Patras", R.id.mg_tothis);
		// Port 0 takes any free port. Each request's raw query is recorded and answered 404 with
		// no body (length -1), so only the request is checked. BaseURL needs no restore because Up
		// sets it for each test.
		HttpServer z = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StringBuilder asked = new StringBuilder();
		z.createContext("/", ex -> {
			asked.append(ex.getRequestURI().getRawQuery());
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		z.start();
		GoogleDirections.BaseURL = "http://127.0.0.1:" + z.getAddress().getPort();
		Settings.GD_AvoidHighways = 1;
		Settings.GD_AvoidTolls = 1;
		try {
			Click(lv, 4); // go
			// Both avoidances go in one avoid parameter, joined by | encoded as %7C.
			assertTrue(asked.toString(), asked.toString().contains("&avoid=highways%7Ctolls&"));
		} finally {
			z.stop(0);
			// The avoid settings are reset in finally, so later tests send requests without them.
			Settings.GD_AvoidHighways = 0;
			Settings.GD_AvoidTolls = 0;
		}
	}

	@Test
	public void J36_goWithGoogleFromToAndRerouteWhileNavigating() throws Exception {
		Act_MapX x = App.Menu(3);
		App.Fix(ATH_Y, ATH_X, 100);
		SearchAndPick(x, "patras", R.id.mg_gogoogle);
		assertEquals(3, Running.RunningMethod);
		// The route runs from the fix to the picked place: its first point is at the fix latitude
		// and its last at Patras.
		assertEquals(ATH_Y, Running.RunningTrack.w.get(0).y, 1e-5);
		assertEquals(PAT_X, Last(Running.RunningTrack).x, 1e-9);

		// Picking a new destination while navigating reroutes: a fromto_ track is saved, the
		// running route ends at Thessaloniki, and the screen closes.
		SearchAndPick(x, "Thessaloniki", R.id.mg_tothis);
		File[] f = Tracks("fromto_");
		assertEquals(1, f.length);
		assertEquals(THE_Y, Last(Running.RunningTrack).y, 1e-9);
		assertTrue(x.isFinishing());

		Act_Map map = App.Menu(2);
		App.Fix(39.0, 22.0, 100);
		// From the new fix, the reroute item builds a pending route from that fix to the same
		// destination.
		map.onOptionsItemSelected(new RoboMenuItem(R.id.mg_gredir));
		assertEquals(39.0, Running.PendingTrack.w.get(0).y, 1e-5);
		assertEquals(THE_Y, Last(Running.PendingTrack).y, 1e-9);
	}

	@Test
	public void J37_streetViewTabsAndTheWaypointsAddressAndElevation() throws Exception {
		App.Main();
		File wf = new File(Func.GetWaypointsXML());
		// The file holds one waypoint, so row 0 is that waypoint.
		Files.write(wf.toPath(), "<w><w n=\"Acropolis\" x=\"23.7257\" y=\"37.9715\"/></w>".getBytes(StandardCharsets.UTF_8));
		Act_Waypoints w = App.Catalog(0);
		Click((ListView) w.findViewById(android.R.id.list), 0);
		w.onContextItemSelected(new RoboMenuItem(R.id.mg_streetview));
		Act_StreetView sv = App.Next(w);
		ImageView iv = (ImageView) sv.findViewById(R.id.ImageView);
		Bitmap north = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		sv.getSupportActionBar().selectTab(sv.getSupportActionBar().getTabAt(3));
		Bitmap se = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// There are eight tabs, and tab 3 loads an image that differs from the first at pixel (1,
		// 1).
		assertEquals(8, sv.getSupportActionBar().getTabCount());
		assertTrue(north.getPixel(1, 1) != se.getPixel(1, 1));

		w.onContextItemSelected(new RoboMenuItem(R.id.mg_googlegeo));
		w.onContextItemSelected(new RoboMenuItem(R.id.mg_googleelev));
		String xml = new String(Files.readAllBytes(wf.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("geo=\"Athens, Greece\""));
		// The address and the elevation are written into the waypoint file. z must start with 1-9,
		// so 0 or a negative value fails.
		assertTrue(xml, xml.matches("(?s).*z=\"[1-9][0-9.]*\".*"));
	}

	@Test
	public void J33_googleRouteThroughCapturedPoints() throws Exception {
		Act_Map map = App.Menu(2);
		App.Fix(ATH_Y, ATH_X, 100);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.mg_captgoogle));
		View l = map.rl;
		for (float[] p : new float[][] { { 60, 100 }, { 200, 250 }, { 100, 400 } }) {
			Touch(l, p[0], p[1]);
			// Two touches at a point add one captured waypoint, as the count of 3 shows.
			Touch(l, p[0], p[1]);
		}
		assertEquals(3, MapStatics.CapturingWaypoints.size());
		WAYPOINT last = MapStatics.CapturingWaypoints.get(2);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.mg_captok));
		File[] f = Tracks("capture_");
		assertEquals(1, f.length);
		TRACK t = MapStatics.TracksInMap.get(MapStatics.TracksInMap.size() - 1);
		assertEquals(last.x, Last(t).x, 1e-9);
		// The saved capture_ track is the last one in the map, ends at the last captured point,
		// and has a positive GoogleDistance.
		assertTrue(t.GoogleDistance > 0);
	}

	@Test
	public void repliesWithNoRouteOrNoResultChangeNothing() throws Exception {
		Act_MapX x = App.Tab(App.Main(), 4);
		App.Fix(ATH_Y, ATH_X, 100);
		ListView lv = (ListView) x.findViewById(android.R.id.list);
		Click(lv, 0);
		Answer("Atlantis"); // ZERO_RESULTS: no marker
		assertEquals(0, Act_MapX.DirectionsWaypoints.size());
		SearchAndPick(x, "Patras", R.id.mg_tothis);

		HttpServer z = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StringBuilder asked = new StringBuilder();
		z.createContext("/", ex -> {
			// Every query is recorded, one per line, and answered with a ZERO_RESULTS status.
			asked.append(ex.getRequestURI().getRawQuery()).append('\n');
			byte[] b = "<Reply><status>ZERO_RESULTS</status></Reply>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		z.start();
		GoogleDirections.BaseURL = "http://127.0.0.1:" + z.getAddress().getPort();
		try {
			Settings.GD_Language = "de";
			for (int i = 0; i < 3; i++) Click(lv, 3); // driving -> walking -> bicycling -> transit
			// Taken before go: the request's departure_time must be this value plus 60 seconds,
			// within 5.
			long now = System.currentTimeMillis() / 1000;
			Click(lv, 4); // go: no route
			assertEquals(0, lv.getAdapter().getCount());
			// asked in the set language, departing a minute from now (in seconds)
			java.util.regex.Matcher q = java.util.regex.Pattern.compile("mode=transit&departure_time=(\\d+)&language=de").matcher(asked);
			assertTrue(asked.toString(), q.find());
			assertEquals(now + 60, Long.parseLong(q.group(1)), 5);
			// With no results, the elevation, geocode and picture items add no toast and start
			// nothing, so the latest toast is still the one left by the failed route.
			String toast = ShadowToast.getTextOfLatestToast();
			x.onContextItemSelected(new RoboMenuItem(R.id.mg_googleelev)); // no result: 0 is failure
			x.onContextItemSelected(new RoboMenuItem(R.id.mg_googlegeo));
			x.onOptionsItemSelected(new RoboMenuItem(R.id.mg_gmt6)); // no picture
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(x).getNextStartedActivity());
		} finally {
			z.stop(0);
		}
		// With the server stopped the request fails outright, which shows the no_internet message.
		x.onContextItemSelected(new RoboMenuItem(R.id.mg_googlegeo)); // no server
		assertEquals(x.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(x).getNextStartedActivity());
	}

	static double Haversine(double y1, double x1, double y2, double x2) {
		// Great-circle distance on a sphere of radius 6371000 m, returned in km rounded to whole
		// metres; equal points give 0.
		double f1 = Math.toRadians(y1), f2 = Math.toRadians(y2), df = f2 - f1, dl = Math.toRadians(x2 - x1);
		double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return Math.round(6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))) / 1000.0;
	}
}
