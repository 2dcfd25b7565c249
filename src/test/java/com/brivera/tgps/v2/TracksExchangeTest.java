/*
 * Exports a saved track in each format from the tracks catalog. It checks the written file, the
 * first row of the export target screen, sharing, and discarding with BACK. Imports go through the
 * import catalog, either for every file in the imports folder or for a file opened through an
 * ACTION_VIEW intent to the main activity, and then count the points of each saved track. Files
 * are prepared on host storage with TracksFilesTest helpers, and every wait polls the main looper.
 */
package com.brivera.tgps.v2;

import static com.brivera.tgps.v2.TracksFilesTest.Read;
import static com.brivera.tgps.v2.TracksFilesTest.Row;
import static com.brivera.tgps.v2.TracksFilesTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_ExportType;
import com.brivera.tgps.v2.acts.Act_ImportTracks;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.Func;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J17 exports and the export target screen; J18 imports, also of a file opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class TracksExchangeTest {

	/**
	 * Three track points, so importing it gives one track of 3 points.
	 */
	static final String GPX = "<gpx><trk><trkseg><trkpt lat=\"48.5\" lon=\"11.5\"/><trkpt lat=\"48.6\" lon=\"11.6\"/>"
			+ "<trkpt lat=\"48.7\" lon=\"11.7\"/></trkseg></trk></gpx>";

	/** Exports track row 0 in format id and opens the export target screen. */
	static Act_ExportType Export(Act_Tracks t, int id) throws Exception {
		// The full export is an options menu entry with no row, hence position -1; every other
		// format exports row 0.
		TracksFilesTest.Pick(t, id == R.id.mg_xexportxml ? -1 : 0, id);
		// The export finishes off the main thread, so the test waits until the next activity has
		// been started.
		Until(() -> shadowOf(t).peekNextStartedActivity() != null);
		return App.Next(t);
	}

	@Test
	public void exportATrack() throws Exception {
		File exports = TracksFilesTest.Dir("exports");
		TracksFilesTest.Track(new File(TracksFilesTest.Dir("tracks"), "a.xml"), new double[][] { { 23.7, 37.9, 100, 0 }, { 23.8, 37.95, 110, 60 } });
		Act_Tracks t = App.Catalog(1);
		// ids and has pair by index; an entry of has splits on the bar character into several
		// substrings the file must contain.
		int[] ids = { R.id.mg_kml, R.id.mg_kmz, R.id.mg_kmlwyps, R.id.mg_gpxt, R.id.mg_gpxr, R.id.mg_loc, R.id.mg_txt, R.id.mg_xexportxml };
		String[] has = { "<name>a.xml</name>", "23.7,37.9,100.0\r\n23.8,37.95,110.0\r\n</coordinates>", "Waypoint exported by",
				"<trkpt lat=\"37.95\" lon=\"23.8\">", "<rtept lat=\"37.9\" lon=\"23.7\">", "<coord lat=\"37.95\" lon=\"23.8\" />",
				"  1,", "<tracks>|<t n=\"a.xml\">|<p x=\"23.8\" y=\"37.95\"" };
		for (int k = 0; k < ids.length; k++) {
			Act_ExportType e = Export(t, ids[k]);
			File f = new File(Act_ExportType.FilePath);
			// Every export must land in the exports folder.
			assertEquals(new File(exports, f.getName()), f);
			// Index 1 is KMZ, a zip archive, so it is read through its tracks.kml entry instead of
			// as plain text.
			String s = k == 1 ? new String(new ZipFile(f).getInputStream(new ZipFile(f).getEntry("tracks.kml")).readAllBytes(), "UTF-8") : Read(f);
			for (String h : has[k].split("\\|")) assertTrue(s, s.contains(h));
			assertEquals(Act_ExportType.FilePath, Row(e, 0).n2);
			ListView lv = e.findViewById(android.R.id.list);
			// Index 3, a GPX track, tests sharing: row 1 starts a chooser whose inner intent
			// streams the file's URI.
			if (k == 3) {
				lv.performItemClick(null, 1, 1);
				Intent send = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
			} else if (k == 0) {
				// Index 0, KML, tests BACK: it raises a prompt, and OK on that prompt deletes the
				// exported file.
				e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				TracksFilesTest.Answer(null);
				assertFalse(f.exists());
			} else
				lv.performItemClick(null, 0, 0);
			assertTrue("" + k, e.isFinishing());
		}
	}

	@Test
	public void exportAllWithAnEmptyOrNoFolder() throws Exception {
		File tracks = TracksFilesTest.Dir("tracks");
		new File(tracks, "new").mkdirs();
		TracksFilesTest.Track(new File(tracks, "a.xml"), new double[][] { { 23.7, 37.9, 100, 0 } });
		Act_Tracks t = App.Catalog(1);
		Export(t, R.id.mg_xexportxml);
		String s = Read(new File(Act_ExportType.FilePath));
		// The empty folder must appear as a c element and the track as a t element.
		assertTrue(s, s.contains("<c n=\"new\"/>") && s.contains("<t n=\"a.xml\">"));
		// the tracks folder is not there yet
		new File(Act_ExportType.FilePath).delete();
		new File(tracks, "a.xml").delete();
		new File(tracks, "new").delete();
		// With the tracks folder itself gone, the export still writes a file, holding an empty
		// tracks element.
		tracks.delete();
		Export(t, R.id.mg_xexportxml);
		s = Read(new File(Act_ExportType.FilePath));
		assertTrue(s, s.contains("<tracks/>"));
	}

	/** The point counts of the saved tracks, in order. */
	static List<Integer> Imported(File tracks, int n) throws Exception {
		File[] f = TracksRecordTest.Saved(tracks, n);
		List<Integer> c = new ArrayList<>();
		for (File x : f) {
			// Imported tracks are saved with an upper-case .XML extension.
			assertTrue(x.getName(), x.getName().endsWith(".XML"));
			TRACK T = Act_Tracks.LoadTrack(x.getPath(), null);
			c.add(T.w.size());
			// Every input point lies at or north-east of longitude 11.5 and latitude 48.5, so a
			// swap of latitude and longitude fails here.
			assertTrue(T.w.get(0).x + "," + T.w.get(0).y, T.w.get(0).x >= 11.5 && T.w.get(0).y >= 48.5);
		}
		// Sorted, so the result does not depend on the order in which the saved files are listed.
		Collections.sort(c);
		return c;
	}

	@Test
	public void importAllFromTheCatalog() throws Exception {
		File in = TracksFilesTest.Dir("imports");
		// The KML gives four tracks: two LineStrings of 3 and 2 points, one of 2 points inside
		// MultiGeometry, and a gx:Track of 3. The Point and the empty Placemark give none.
		Files.write(new File(in, "lines.kml").toPath(), ("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><Placemark><name>L1</name><LineString><coordinates>11.5,48.5,0 11.6,48.6,0 11.7,48.7,0"
				+ "</coordinates></LineString></Placemark><Placemark><name>L2</name><LineString><coordinates>12.5,49.5 12.6,49.6</coordinates>"
				+ "</LineString></Placemark><Placemark><name>P</name><Point><coordinates>13,52,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>E</name></Placemark><Placemark><MultiGeometry><LineString><coordinates>14.5,50.5 14.6,50.6</coordinates>"
				+ "</LineString></MultiGeometry></Placemark><Placemark><gx:MultiTrack><gx:Track><when>2010-05-28T02:02:09Z</when>"
				+ "<gx:coord>15.5 51.5 0</gx:coord><gx:coord>15.6 51.6 0</gx:coord><gx:coord>15.7 51.7 0</gx:coord></gx:Track>"
				+ "</gx:MultiTrack></Placemark></Document></kml>").getBytes());
		Files.write(new File(in, "r.gpx").toPath(), GPX.getBytes());
		Files.write(new File(in, "w.loc").toPath(), ("<loc><waypoint><coord lat=\"48.5\" lon=\"11.5\"/></waypoint>"
				+ "<waypoint><coord lat=\"48.6\" lon=\"11.6\"/></waypoint></loc>").getBytes());
		Act_ImportTracks i = App.Catalog(7);
		// Rows follow name order: lines.kml, r.gpx, w.loc.
		assertEquals("lines.kml", Row(i, 0).n1);
		assertEquals("w.loc", Row(i, 2).n1);
		((ListView) i.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		i.onContextItemSelected(new RoboMenuItem(R.id.mg_importall));
		// The KML's 3, 2, 2 and 3 points, the GPX's 3 and the LOC's 2 give the sorted counts 2, 2,
		// 2, 3, 3, 3.
		assertEquals(List.of(2, 2, 2, 3, 3, 3), Imported(TracksFilesTest.Dir("tracks"), 6));
	}

	@Test
	public void importAFileOpenedFromAnotherApp() throws Exception {
		TracksFilesTest.Dir("");
		File f = new File(Func.GetStorageRoot(), "Download/trip.gpx");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), GPX.getBytes());
		Act_Main.ThisAct = null;
		Act_Main open = Robolectric.buildActivity(Act_Main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).create().get();
		// The main activity only hands the file on and finishes during create.
		assertTrue(open.isFinishing());
		// Three activity starts lie between the main activity and the import screen, and each Next
		// follows one of them.
		Act_ImportTracks i = App.Next(App.Next(App.Next(open)));
		// The import list holds the opened file by its full path.
		assertEquals(f.getPath(), Row(i, 0).s);
		((ListView) i.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		i.onContextItemSelected(new RoboMenuItem(R.id.mg_import));
		assertEquals(List.of(3), Imported(TracksFilesTest.Dir("tracks"), 1));
	}
}
