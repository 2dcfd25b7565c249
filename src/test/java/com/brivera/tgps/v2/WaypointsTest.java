/*
 * Robolectric tests of the waypoint screens: the waypoint tree kept in the waypoints XML file, its
 * exports and imports, go-to jobs, proximity alerts and geo links, plus helpers that PoisTest and
 * ContactsWifiTest reuse. Start resets the screens' static state and the storage folder and can
 * write a waypoints file. Catalog opens a catalog entry; Tap, Do and Answer then drive rows, menu
 * entries and dialogs, and Open or Go turns the activity a step started into a running controller.
 * Tap and Do clear the queue of started activities first, so Open and Started see only what that
 * step launched. Most helpers idle the main looper, so posted work has run before rows, files or
 * statics are read.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_ExportType;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_PoisCollectionList;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.xml.XML;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J22-J26: waypoint tree, export/import, go-to jobs, proximity alerts, geo links. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

	// ---- helpers shared by the area's tests (PoisTest, ContactsWifiTest) ----

	/** The controller of the activity that a started (created and resumed). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> Open(Activity a) {
		// Runs work posted to the main thread first, since the start may be queued from there.
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		try {
			// The class comes from the started intent's component, so one helper opens any screen;
			// setup runs create, start and resume with that intent.
			ActivityController<T> c = (ActivityController<T>) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
			ShadowLooper.idleMainLooper();
			return c;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The app's start with fresh area statics; wp (when not null) is the waypoints.xml the user has. */
	static Act_Main Start(String wp) throws Exception {
		Act_Main m = App.Main();
		// The current root, the current file and the POI root are static and would carry over from
		// an earlier test; the last two are cleared by reflection.
		Act_Waypoints.CurrentWaypointRoot = null;
		for (Field f : new Field[] { Act_Waypoints.class.getDeclaredField("CurrentWaypointFile"), Act_PoisCollectionList.class.getDeclaredField("CurrentPoiRoot") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		// Alerts, the running job and the last fix are static too; the empty WAYPOINT as the fix
		// is what j26GeoLink treats as no fix yet.
		Act_Main.WyAlarms.clear();
		Running.RunningMethod = 0;
		GpsInformation.Current.p = new WAYPOINT();
		// the storage outlives a test: empty the app's folder
		File dir = new File(Func.GetWaypointsXML()).getParentFile();
		try (java.util.stream.Stream<java.nio.file.Path> t = Files.walk(dir.toPath())) {
			// Reverse path order deletes a folder's files before the folder; the app folder itself
			// is kept.
			t.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).filter(x -> !x.equals(dir)).forEach(File::delete);
		}
		// Recreates the folders the app expects before the optional file is written as UTF-8.
		Func.CreateDirectories();
		if (wp != null) Files.write(new File(Func.GetWaypointsXML()).toPath(), wp.getBytes("UTF-8"));
		return m;
	}

	/** Two categories and a waypoint at the top. */
	static final String WPS = "<root><c n=\"Hills\"><w n=\"Summit\" x=\"23.8\" y=\"37.55\" z=\"500\"/><w n=\"Ridge\" x=\"23.7\" y=\"37.45\" z=\"300\"/></c>"
			+ "<c n=\"Sea\"><w n=\"Cape\" x=\"24.0\" y=\"37.3\" z=\"0\"/></c><w n=\"Home\" x=\"23.75\" y=\"37.5\" z=\"100\"/></root>";

	static <T extends Activity> T Go(Activity a) {
		return WaypointsTest.<T>Open(a).get();
	}

	/** Catalog entry pos, from the app's start, as a controller. */
	static <T extends Activity> ActivityController<T> Catalog(Act_Main m, int pos) {
		App.Tab(m, 0);
		// The catalog is reached through tab 0 and then tab 2, whose grid is clicked at pos with
		// that item's id, as a tap would.
		Activity cat = App.Tab(m, 2);
		AdapterView<?> g = cat.findViewById(R.id.android_grid);
		g.performItemClick(null, pos, g.getAdapter().getItemId(pos));
		return Open(cat);
	}

	/** The rows a list screen shows, as "text1|text2". */
	static List<String> Rows(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			MyListItem li = (MyListItem) lv.getAdapter().getItem(i);
			// For waypoints n2 holds coordinates and altitude and, on a second line, the distance
			// from the fix in km, as j22WaypointTree shows.
			r.add(li.n1 + "|" + li.n2);
		}
		return r;
	}

	/** Taps the first row whose name starts with n. */
	static void Tap(Activity a, String n) {
		// Clears earlier starts so Open and Started see only what this tap launches.
		shadowOf(a).clearNextStartedActivities();
		ListView lv = a.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((MyListItem) lv.getAdapter().getItem(i)).n1.startsWith(n)) {
				lv.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(n + " not in " + Rows(a));
	}

	/** Picks a menu entry (options or context menu). */
	static boolean Do(Activity a, int id) {
		shadowOf(a).clearNextStartedActivities();
		// Options entries are sent through onContextItemSelected as well; the result says whether
		// the screen handled the id.
		boolean b = a.onContextItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
		return b;
	}

	/** Answers the latest dialog: types text when it has an input field, then presses its positive button. */
	static void Answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		// When text is given, the dialog's view must be an EditText or the cast fails.
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types v into the preference named key, as its dialog does on OK. */
	static void Type(PreferenceActivity a, String key, String v) {
		EditTextPreference p = (EditTextPreference) a.findPreference(key);
		// The text is stored only when the change listener accepts it.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) p.setText(v);
	}

	/** Lets worker threads finish, running what they post to the main thread. */
	static void Until(java.util.function.BooleanSupplier b) throws Exception {
		// At most 800 tries of 25 ms, about 20 s, idling the main looper each time; the assertion
		// fails the test on a time-out.
		for (int i = 0; i < 800 && !b.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", b.getAsBoolean());
	}

	static String Started(Activity a) {
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Intents with a component give their short class name, such as .acts.Act_ExportType;
		// others, like the external map link, give their data URI; null when nothing started.
		return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
	}

	static String Read(String f) throws Exception {
		return new String(Files.readAllBytes(new File(f).toPath()), "UTF-8");
	}

	// ---- J22 ----

	@Test
	public void j22WaypointTree() throws Exception {
		ActivityController<Act_Waypoints> c = Catalog(Start(null), 0);
		// A fix at Home's spot: the waypoint added at the current position and the listed
		// distances are taken from it.
		App.Fix(37.5, 23.75, 100);
		Act_Waypoints w = c.get();
		Do(w, R.id.mg_category);
		Do(w, R.id.mg_waypointaddcp);
		// by coordinates: decimal longitude, latitude in DMS
		Do(w, R.id.mg_waypointaddxyz);
		// The coordinate job opens the editor: 37 degrees 33 minutes is 37 + 33/60 = 37.55 in the
		// decimal latitude field.
		ActivityController<PreferenceActivity> e = Open(w);
		Type(e.get(), "wyp_c1_name", "Summit");
		Type(e.get(), "wyp_c2_x", "23.8");
		Type(e.get(), "wyp_d2_y", "37 33' 0.000'' N");
		assertEquals("37.55", e.get().findPreference("wyp_c2_y").getSummary());
		// Closing the editor and resuming the list reloads its rows.
		e.pause().stop().destroy();
		c.pause().resume();
		// Summit is 0.05 degree north (5.56 km) and 0.05 degree east at 37.5 degrees (about 4.41
		// km), so about 7.096 km away, with altitude 0 since none was typed; the new waypoint is 0
		// km from the fix.
		assertEquals("[New category|, New waypoint|23.750000 37.500000 100.0\n0.000, Summit|23.800000 37.550000 0.0\n7.096]", Rows(w).toString());
		Tap(w, "New waypoint");
		Do(w, R.id.mg_rename);
		Answer("Camp");
		Tap(w, "Camp");
		// The copy is pasted inside the category while Camp stays at the top.
		Do(w, R.id.mg_copy);
		Tap(w, "New category");
		ActivityController<Act_Waypoints> c2 = Open(w);
		Do(c2.get(), R.id.mg_paste);
		assertEquals("[Camp|23.750000 37.500000 100.0\n0.000]", Rows(c2.get()).toString());
		// Back leaves the category screen; resuming the top list reloads it.
		c2.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c2.pause().stop().destroy();
		c.pause().resume();
		// Sorted by distance, the category comes first, then Camp at 0 km and Summit at 7.096 km.
		Do(w, R.id.mg_distance);
		assertEquals("[New category, Camp, Summit]", Names(w));
		Do(w, R.id.mg_startsearch);
		((EditText) w.findViewById(701)).setText("sum");
		// Typing in the search field (view 701) selects the first matching row, Summit at position
		// 2.
		assertEquals(2, ((ListView) w.findViewById(android.R.id.list)).getSelectedItemPosition());
		Tap(w, "Summit");
		Do(w, R.id.mg_delete);
		// Delete asks for confirmation first.
		Answer(null);
		assertEquals("[New category, Camp]", Names(w));
		String f = Read(Func.GetWaypointsXML());
		// The file keeps the copy inside the category and Camp at the top level, and no Summit.
		assertTrue(f, f.matches("(?s).*<c n=\"New category\">\\s*<w x=\"23.75\" y=\"37.5\" z=\"100.0\"[^>]*n=\"Camp\".*</c>\\s*<w [^>]*n=\"Camp\".*") && !f.contains("Summit"));
	}

	@Test
	public void j22WaypointKeepsSpeedAndBearing() throws Exception {
		Act_Waypoints w = (Act_Waypoints) Catalog(Start(null), 0).get();
		// App.Fix returns the location it sent; it is sent again with speed 10 m/s and bearing 90.
		Location l = App.Fix(37.5, 23.75, 100);
		l.setSpeed(10);
		l.setBearing(90);
		shadowOf((LocationManager) w.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
		Do(w, R.id.mg_waypointaddcp);
		WAYPOINT wy = new WAYPOINT();
		wy.FromElement(new XML(Func.GetWaypointsXML()).GetRootElement().GetChildren().get(0));
		// 10 m/s is 36 km/h; both values are read back from the first waypoint in the saved file.
		assertEquals(36, wy.speed.SpKmH, 0.01);
		assertEquals(90, wy.Bearing, 0);
	}

	// ---- J23 ----

	@Test
	public void j23ExportImport() throws Exception {
		ActivityController<Act_Waypoints> c = Catalog(Start(WPS), 0);
		Act_Waypoints w = c.get();
		String[] all = new String[4];
		String kml = null;
		// Level exports, each starting the export screen with the written file's path in FilePath;
		// the KML path is kept for the import below.
		int[] ids = { R.id.mg_allkml, R.id.mg_allgpx, R.id.mg_alltxt, R.id.mg_allxml };
		for (int i = 0; i < 4; i++) {
			assertTrue(Do(w, ids[i]));
			assertEquals(".acts.Act_ExportType", Started(w));
			all[i] = Read(Act_ExportType.FilePath);
			if (i == 0) kml = Act_ExportType.FilePath;
		}
		// the level: Home alone (Summit is in a category), the XML: the whole file
		assertTrue(all[0], all[0].contains("<Placemark>") && all[0].contains("<name>Home</name>") && all[0].contains("<coordinates>23.75,37.5,100.0</coordinates>") && !all[0].contains("Summit"));
		assertTrue(all[1], all[1].matches("(?s).*<wpt lat=\"37.5\" lon=\"23.75\">\\s*<ele>100.0</ele>\\s*<name>Home</name>.*") && !all[1].contains("Summit"));
		// TXT rows are longitude, latitude, altitude and name, tab-separated and ending in CRLF.
		assertTrue(all[2], all[2].endsWith("23.750000\t37.500000\t100.0\tHome\r\n"));
		assertTrue(all[3], all[3].contains("<waypoints>") && all[3].contains("Summit") && all[3].contains("Home"));
		Tap(w, "Home");
		// Single-waypoint exports of Home go under the export root, named after the waypoint with
		// the format's extension.
		int[] one = { R.id.mg_txt, R.id.mg_kml, R.id.mg_loc, R.id.mg_gpx };
		String[] ext = { ".txt", ".kml", ".loc", ".gpx" };
		for (int i = 0; i < 4; i++) {
			assertTrue(Do(w, one[i]));
			assertEquals(Func.GetExportRoot() + "/Home" + ext[i], Act_ExportType.FilePath);
		}
		// FilePath holds the last export, the GPX, so the LOC path is derived from it.
		String loc = Read(Act_ExportType.FilePath.replace(".gpx", ".loc"));
		assertTrue(loc, loc.contains("<name id=\"Home\"") && loc.contains("<coord lat=\"37.5\" lon=\"23.75\""));
		// import a KML into the category Hills
		Files.copy(new File(kml).toPath(), new File(Func.GetImportsRoot(), "home.kml").toPath());
		// The import starts from inside Hills, so the imported waypoint lands in that category.
		Tap(w, "Hills");
		ActivityController<Act_Waypoints> c2 = Open(w);
		Do(c2.get(), R.id.mg_import);
		// The import job opens a file list; the KML copied into the imports folder is picked and
		// imported.
		final Activity imp = Go(c2.get());
		Tap(imp, "home.kml");
		Do(imp, R.id.mg_import);
		// The import runs off the main thread and finishes the list screen when done.
		Until(() -> imp.isFinishing());
		c2.pause().resume();
		// Home now sits in Hills beside Ridge and Summit, in the file as well.
		assertEquals("[Home, Ridge, Summit]", Names(c2.get()));
		assertTrue(Read(Func.GetWaypointsXML()).matches("(?s).*<c n=\"Hills\">.*n=\"Home\".*</c>.*"));
	}

	@Test
	public void sendAWaypointOrTrack() throws Exception {
		Act_Waypoints w = (Act_Waypoints) Catalog(Start(WPS), 0).get();
		TRACK T = new TRACK();
		T.w.add(new WAYPOINT());
		T.w.get(0).x = 23.75;
		T.w.get(0).y = 37.5;
		// A waypoint returns true and a track 1, each starting an activity whose intent wraps a
		// send intent in EXTRA_INTENT.
		assertTrue(Act_Waypoints.WyExportBT(w, T.w.get(0)));
		assertEquals(1, Act_Waypoints.WyExportBT(w, T, false));
		for (int i = 0; i < 2; i++) {
			// The two started intents are read in order; each send intent's stream must name a
			// file that exists.
			Intent send = shadowOf(w).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
		}
	}

	// ---- J24 ----

	@Test
	public void j24AroundGoTo() throws Exception {
		Act_Main m = Start(WPS);
		App.Fix(37.5, 23.75, 100);
		ActivityController<Act_Waypoints> c = Catalog(m, 0);
		Act_Waypoints w = c.get();
		// 4 points 1 km around Home: north, east, south, and north again (the last closes the ring)
		Tap(w, "Home");
		Do(w, R.id.mg_around);
		// The first answer is the radius in km, the second the number of points.
		Answer("1");
		Answer("4");
		File[] tr = Func.GetTracksRoot().listFiles((d, n) -> n.startsWith("around_"));
		assertEquals(1, tr.length);
		TRACK t = Act_Tracks.LoadTrack(tr[0].toString(), null);
		assertEquals(4, t.w.size());
		// 1 km is 0.009 degree of latitude and, at 37.5 degrees, 0.0113 degree of longitude, since
		// cos 37.5 is about 0.79.
		double[][] at = { { 23.75, 37.509 }, { 23.7613, 37.5 }, { 23.75, 37.491 }, { 23.75, 37.509 } };
		for (int i = 0; i < 4; i++) {
			assertEquals("x" + i, at[i][0], t.w.get(i).x, 0.0002);
			assertEquals("y" + i, at[i][1], t.w.get(i).y, 0.0002);
		}
		// external map app: directions from the fix
		Tap(w, "Hills");
		Act_Waypoints h = Go(w);
		Tap(h, "Summit");
		// The external map job starts a view intent whose URI gives the fix as the start and
		// Summit as the destination, latitude first in both.
		Do(h, R.id.mg_goexternal);
		assertEquals("http://maps.google.com/maps?saddr=37.5,23.75&daddr=37.55,23.8", Started(h));
		// by bearing and distance: 1000 m east of Summit
		Do(h, R.id.mg_godist);
		ActivityController<PreferenceActivity> g = Open(h);
		// Bearing 90 and 1000 m: Summit's longitude plus 0.0113, latitude unchanged.
		Type(g.get(), "wgd_b", "90");
		Type(g.get(), "wgd_d", "1000");
		((CheckBoxPreference) g.get().findPreference("wgd_ok")).setChecked(true);
		// Ticking the confirm box and leaving the screen starts navigation on the map.
		g.pause();
		assertTrue(Started(g.get()).startsWith(".acts.Act_Map"));
		assertEquals(3, Running.RunningMethod);
		// Point 1 of the running track is the computed target.
		WAYPOINT to = Running.RunningTrack.w.get(1);
		assertEquals(23.8113, to.x, 0.0002);
		assertEquals(37.55, to.y, 0.0002);
		// go to it: a track from the fix to Summit, then the map
		Tap(h, "Summit");
		Do(h, R.id.mg_gothis);
		assertTrue(Started(h).startsWith(".acts.Act_Map"));
		// Two points: the fix first, Summit second.
		assertEquals(2, Running.RunningTrack.w.size());
		assertEquals(23.75, Running.RunningTrack.w.get(0).x, 1e-9);
		assertEquals(23.8, Running.RunningTrack.w.get(1).x, 1e-9);
		// The Hills screen closes itself.
		assertTrue(h.isFinishing());
		// the screen below shows the top level again
		c.pause().resume();
		assertEquals("[Hills, Sea, Home]", Names(w));
	}

	// ---- J25 ----

	static NotificationManager Nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The location manager crossing the alert's circle: the text of the notification it gives, or null. */
	static String Cross(Act_Main.WAYPOINTPROXIMITYALARM a, boolean entering) throws Exception {
		// Earlier notifications are removed, so the first one left comes from this crossing.
		Nm().cancelAll();
		// Sends the alert's pending intent with the entering flag, as the location manager does on
		// crossing its circle.
		a.pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		ShadowLooper.idleMainLooper();
		List<Notification> l = shadowOf(Nm()).getAllNotifications();
		return l.isEmpty() ? null : l.get(0).tickerText.toString();
	}

	static Act_Main.WAYPOINTPROXIMITYALARM Alarm(String n) {
		// The first alert for a waypoint of that name, or null.
		for (Act_Main.WAYPOINTPROXIMITYALARM a : Act_Main.WyAlarms) if (a.wy.n.equals(n)) return a;
		return null;
	}

	/** Sets an alert of type id (approach, retreat, both) on row n, radius 200 m. */
	static void Alert(Activity w, String n, int id) {
		Tap(w, n);
		Do(w, id);
		// The dialog's answer is the radius in metres.
		Answer("200");
	}

	@Test
	public void j25ProximityAlerts() throws Exception {
		Act_Main m = Start(WPS);
		App.Fix(37.5, 23.75, 100);
		Act_Waypoints w = (Act_Waypoints) Catalog(m, 0).get();
		Alert(w, "Home", R.id.mg_appretr);
		Tap(w, "Hills");
		Act_Waypoints h = Go(w);
		Alert(h, "Summit", R.id.mg_approach);
		assertEquals(2, Act_Main.WyAlarms.size());
		// The radius typed into the dialog is stored on the alert.
		assertEquals(200, Alarm("Summit").rad, 0);
		// each alert notifies with its own waypoint
		assertEquals("Summit", Cross(Alarm("Summit"), true));
		assertEquals("Home", Cross(Alarm("Home"), true));
		// cancel one: the other stays
		Alert(h, "Summit", R.id.mg_approach);
		Tap(w, "Home");
		Do(w, R.id.mg_appretrcancel);
		// Cancelling reports with the ok toast.
		assertEquals(getString(R.string.ok), ShadowToast.getTextOfLatestToast());
		assertNull(Alarm("Home"));
		assertEquals("Summit", Cross(Alarm("Summit"), true));
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Alert types: approach notifies on entering, retreat on leaving, both on each; each then ends. */
	@Test
	public void alertTypes() throws Exception {
		Act_Main m = Start(WPS);
		Act_Waypoints w = (Act_Waypoints) Catalog(m, 0).get();
		Tap(w, "Hills");
		Act_Waypoints h = Go(w);
		Alert(h, "Summit", R.id.mg_approach);
		Alert(h, "Ridge", R.id.mg_retreat);
		Alert(w, "Home", R.id.mg_appretr);
		Act_Main.WAYPOINTPROXIMITYALARM a = Alarm("Summit"), r = Alarm("Ridge"), b = Alarm("Home");
		// Type 1 is approach, 2 retreat and 0 both.
		assertEquals("1 2 0", a.Type + " " + r.Type + " " + b.Type);
		assertEquals("Summit", Cross(a, true));
		// Entering Ridge, a retreat alert, gives nothing.
		assertNull(Cross(r, true));
		assertEquals("Home", Cross(b, true));
		// Summit's alert fired and was removed; Ridge and Home remain, in that order.
		assertEquals("[Ridge, Home]", "[" + Act_Main.WyAlarms.get(0).wy.n + ", " + Act_Main.WyAlarms.get(1).wy.n + "]");
		// Leaving Summit gives nothing, since its alert is gone.
		assertNull(Cross(a, false));
		assertEquals("Ridge", Cross(r, false));
		assertEquals("Home", Cross(b, false));
		// Once each has fired in its own direction no alert remains, and Home no longer notifies.
		assertTrue(Act_Main.WyAlarms.isEmpty());
		assertNull(Cross(b, true));
	}

	// ---- J26 ----

	/** A link opened in another app, as the system delivers it (the activity its intent filter picks). */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> Link(String uri) throws Exception {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Resolves the view intent as the system would, from the manifest's intent filters, then
		// makes it explicit so the controller builds that activity.
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
		return (ActivityController<Activity>) Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup();
	}

	@Test
	public void j26GeoLink() throws Exception {
		Act_Main m = Start(null);
		// A geo URI gives latitude then longitude; the row shows longitude first.
		ActivityController<Activity> c = Link("geo:37.6,23.9?z=15");
		assertEquals("Act_NavigateTo", c.get().getClass().getSimpleName());
		c.pause().resume();
		assertEquals("[Go to this point|23.900000,37.600000, Get directions|]", Rows(c.get()).toString());
		// no fix yet: it waits, and goes once the fix comes
		((ListActivity) c.get()).getListView().performItemClick(null, 0, 0);
		// Start left an empty fix, so the job waits.
		assertEquals(getString(R.string.waiting_signal), ShadowToast.getTextOfLatestToast());
		// The first fix starts navigation along a track from the fix to the linked point.
		App.Fix(37.5, 23.75, 100);
		assertEquals(3, Running.RunningMethod);
		assertEquals(23.75, Running.RunningTrack.w.get(0).x, 1e-9);
		assertEquals(37.6, Running.RunningTrack.w.get(1).y, 1e-9);
		assertEquals(23.9, Running.RunningTrack.w.get(1).x, 1e-9);
	}

	/** DMS parsing in the waypoint editor: seconds, hemispheres, decimal commas. */
	@Test
	public void dmsParsing() throws Exception {
		Act_Waypoints w = (Act_Waypoints) Catalog(Start(WPS), 0).get();
		Tap(w, "Home");
		// Editing Home opens the waypoint editor.
		Do(w, R.id.mg_change);
		PreferenceActivity e = Go(w);
		// 37 30' 36'' is 37 + 0.5 + 0.01 = 37.51, negative in the south; 0 30 0 W is -0.5; a
		// decimal comma works too, so 7,5 minutes make 10.125.
		String[][] cases = { { "wyp_d2_y", "37 30' 36.000'' S", "wyp_c2_y", "-37.51" }, { "wyp_d2_x", "23 45 0 E", "wyp_c2_x", "23.75" },
				{ "wyp_d2_x", "0 30 0 W", "wyp_c2_x", "-0.5" }, { "wyp_d2_y", "10 7,5 0 N", "wyp_c2_y", "10.125" } };
		for (String[] k : cases) {
			Type(e, k[0], k[1]);
			// The message is the typed text, so a failure names its case.
			assertEquals(k[1], k[3], e.findPreference(k[2]).getSummary());
		}
		// the DMS field is rewritten from the value
		assertEquals("10 7' 30.000'' N", e.findPreference("wyp_d2_y").getSummary());
	}

	static String Names(Activity a) {
		List<String> r = new ArrayList<String>();
		// Keeps the text before '|', the row names.
		for (String s : Rows(a)) r.add(s.substring(0, s.indexOf('|')));
		return r.toString();
	}
}
