/*
 * Drives the tracks catalog on host storage. It covers the folder listing, creating, renaming,
 * copying, cutting, pasting and deleting files, the track information screen, and the edit jobs
 * that rewrite a track file. Dir clears Act_Tracks.CurrentTrackRoot and prepares the folder before
 * the app starts, and Track writes files in the app's XML form. Pick, Answer and LongPress act for
 * the user's menu choices, prompt replies and long presses. Edit and Until wait for worker threads
 * by polling a condition while idling the main looper. Several helpers are shared with
 * TracksExchangeTest.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_TrackInformation;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyHandler;
import com.brivera.tgps.v2.util.MyListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J14 tracks browser and file management; J15 track information; J16 edits. */
@RunWith(RobolectricTestRunner.class)
public class TracksFilesTest {

	/** Runs the main loop until c holds (the track jobs load and save on worker threads). */
	static void Until(BooleanSupplier c) throws InterruptedException {
		// Fails after 20 s instead of hanging; one more idle after success runs any message a
		// worker posted last.
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The app's folder on the host's storage, prepared before the app starts. */
	static File Dir(String sub) {
		App.Host();
		// The static is cleared so that no folder kept from an earlier test carries over into this
		// one.
		ReflectionHelpers.setStaticField(Act_Tracks.class, "CurrentTrackRoot", null);
		File d = new File(Func.GetStorageRoot(), "TurboGPS/" + sub);
		d.mkdirs();
		return d;
	}

	/** A track file as the app saves it: points {lon, lat, alt, seconds}, optional directions. */
	static File Track(File f, double[][] p, String... dr) throws Exception {
		// Every point gets speed 36 and a time of a fixed base in milliseconds plus its seconds
		// offset, so an offset of 60 adds 60000. Directions are written plain in dr and bold in
		// drh, escaped for XML; points beyond dr get empty strings.
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<t n=\"\" gd=\"0\" gt=\"0\">\n");
		for (int i = 0; i < p.length; i++)
			s.append(String.format("<p x=\"%s\" y=\"%s\" z=\"%s\" s=\"36\" time=\"%d\" dr=\"%s\" drh=\"%s\"/>\n", p[i][0], p[i][1], p[i][2],
					(long) (p[i][3] * 1000) + 1700000000000L, i < dr.length ? dr[i] : "", i < dr.length ? "&lt;b&gt;" + dr[i] + "&lt;/b&gt;" : ""));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.append("</t>\n").toString().getBytes("UTF-8"));
		return f;
	}

	static String Read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static MyListItem Row(Activity a, int pos) {
		return (MyListItem) ((ListView) a.findViewById(android.R.id.list)).getAdapter().getItem(pos);
	}

	/** Long-presses row pos of the tracks list and picks a context (or options) menu entry. */
	static void Pick(Act_Tracks t, int pos, int id) {
		// A negative pos skips the long press, for options-menu entries that need no row.
		if (pos >= 0) t.onItemLongClick(null, null, pos, 0);
		t.onContextItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses row pos of a list, as a finger held on it does. */
	static void LongPress(ListView lv, int pos) {
		// performLongPress is not public, so it is called by reflection; the row's child view
		// index is pos minus the first visible position.
		ReflectionHelpers.callInstanceMethod(lv, "performLongPress", ClassParameter.from(View.class, lv.getChildAt(pos - lv.getFirstVisiblePosition())),
				ClassParameter.from(int.class, pos), ClassParameter.from(long.class, (long) pos));
		ShadowLooper.idleMainLooper();
	}

	/** Answers the latest prompt with text (null: no input) and OK. */
	static void Answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null text leaves the dialog's view untouched, for confirmations that have no input
		// field.
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browseAndManageTrackFiles() throws Exception {
		File tracks = Dir("tracks");
		Track(new File(tracks, "b.xml"), new double[][] { { 23.7, 37.9, 0, 0 }, { 23.8, 37.9, 0, 60 } });
		Track(new File(tracks, "old/a.xml"), new double[][] { { 23.7, 37.9, 0, 0 } });
		Act_Tracks t = App.Catalog(1);
		// Folders are listed before files, so old, holding one track, comes first.
		assertEquals("old", Row(t, 0).n1);
		assertEquals("1 " + t.getString(R.string.mb2_2), Row(t, 0).n2);
		assertEquals(R.drawable.folder, Row(t, 0).ib);
		assertEquals("b.xml", Row(t, 1).n1);
		// The size is matched with either decimal separator, so the locale does not decide the
		// outcome.
		assertTrue(Row(t, 1).n2, Row(t, 1).n2.matches("0[.,]\\d KB"));

		Pick(t, -1, R.id.mg_folder);
		Answer("new");
		assertTrue(new File(tracks, "new").isDirectory());
		// Folders sort by name ahead of files, so after creating new the rows are new, old, b.xml,
		// and row 2 is b.xml.
		Pick(t, 2, R.id.mg_rename);
		Answer("c.xml");
		assertTrue(new File(tracks, "c.xml").exists() && !new File(tracks, "b.xml").exists());
		Pick(t, 2, R.id.mg_copy);
		// A paste into the same folder asks for a name, here d.xml, instead of writing over c.xml.
		Pick(t, -1, R.id.mg_paste);
		Answer("d.xml");
		assertEquals(Read(new File(tracks, "c.xml")), Read(new File(tracks, "d.xml")));
		Pick(t, 2, R.id.mg_cut);
		// Row 0 is the folder new; clicking it opens a nested catalog.
		t.onItemClick(null, null, 0, 0);
		Act_Tracks sub = App.Next(t);
		Pick(sub, -1, R.id.mg_paste);
		Answer("c.xml");
		assertTrue(new File(tracks, "new/c.xml").exists() && !new File(tracks, "c.xml").exists());
		// BACK returns to the parent catalog before the folder is deleted.
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Pick(t, 0, R.id.mg_delete);
		// The folder still holds c.xml, and OK removes it together with its content.
		Answer(null);
		assertFalse(new File(tracks, "new").exists());
		assertEquals("old", Row(t, 0).n1);
	}

	/** Picks a track job on row pos and waits until the track file is saved anew. */
	static TRACK Edit(Act_Tracks t, int pos, int id, File f, String answer) throws Exception {
		String before = Read(f);
		Pick(t, pos, id);
		if (answer != null) Answer(answer);
		// A save counts as done only when the file differs and ends with the CRLF closing tag, so
		// a half-written file is not read.
		Until(() -> { try { String s = Read(f); return !s.equals(before) && s.endsWith("</t>\r\n"); } catch (Exception e) { return false; } });
		return Act_Tracks.LoadTrack(f.getPath(), null);
	}

	@Test
	public void trackInformation() throws Exception {
		Track(new File(Dir("tracks"), "a.xml"), new double[][] { { 23.70, 37.9, 100, 0 }, { 23.71, 37.9, 110, 60 }, { 23.72, 37.9, 120, 120 } }, "Go east");
		Act_Tracks t = App.Catalog(1);
		Pick(t, 0, R.id.mg_information);
		Until(() -> shadowOf(t).peekNextStartedActivity() != null);
		Act_TrackInformation i = App.Next(t);
		// Two steps of 0.01 degrees of longitude at latitude 37.9: 2 × 6371 × cos(37.9°) × 0.01°
		// in radians, about 1.75 km.
		double km = 2 * 6371 * Math.cos(Math.toRadians(37.9)) * Math.toRadians(0.01);
		assertEquals(km * 1000, Double.parseDouble(Row(i, 0).n2.split(" ")[0]), 0.5);
		// Each step also climbs 10 m, so each is sqrt((km/2)² + 0.01²) km; times 2 steps and 1000
		// gives metres.
		assertEquals(Math.sqrt(km * km / 4 + 1e-4) * 2000, Double.parseDouble(Row(i, 1).n2.split(" ")[0]), 0.5);
		assertTrue(Row(i, 2).n2, Row(i, 2).n2.startsWith("00:02:00\r\n"));
		// Average speed is km over 2 minutes, which is km × 30 per hour.
		assertEquals(km * 30, Double.parseDouble(Row(i, 2).n2.replaceAll("(?s).*: (.*) KM/h", "$1")), 0.01);
		// Rows 3, 4 and 5 are the three points, so row 5 is the third.
		assertEquals("P #3", Row(i, 5).n1);
		assertTrue(Row(i, 3).n2, Row(i, 3).n2.contains("S: 36.00 Km/H") && Row(i, 3).n2.endsWith("\r\nGo east"));
		((ListView) i.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
		i.onContextItemSelected(new RoboMenuItem(R.id.mg_viewinmap));
		assertEquals(23.71, MapStatics.Zoom_WU.x, 1e-9);
		assertTrue(App.Next(i) != null && i.isFinishing());
	}

	@Test
	public void longPressOnAPointPicksIt() throws Exception {
		Track(new File(Dir("tracks"), "a.xml"), new double[][] { { 23.70, 37.9, 0, 0 }, { 23.71, 37.9, 0, 60 } });
		Act_Tracks t = App.Catalog(1);
		Pick(t, 0, R.id.mg_information);
		Until(() -> shadowOf(t).peekNextStartedActivity() != null);
		Act_TrackInformation i = App.Next(t);
		ListView lv = i.findViewById(android.R.id.list);
		// Row 3 is clicked first, then row 4 is long-pressed; the map must use 23.71, showing that
		// the long press picks the row.
		lv.performItemClick(null, 3, 3);
		LongPress(lv, 4);
		i.onContextItemSelected(new RoboMenuItem(R.id.mg_viewinmap));
		assertEquals(23.71, MapStatics.Zoom_WU.x, 1e-9);
	}

	@Test
	public void cancelledSaveKeepsTheTrack() throws Exception {
		File f = Track(new File(Dir("tracks"), "c.xml"), new double[][] { { 11, 48, 0, 0 }, { 11.001, 48, 0, 1 }, { 11.002, 48, 0, 2 } });
		String before = Read(f);
		MyHandler h = new MyHandler(null, null);
		// A cancel requested before the save makes SaveTrack return 2 and leave the file
		// unchanged.
		h.ShouldCancel = true;
		assertEquals(2, Act_Tracks.SaveTrack(f.getPath(), Act_Tracks.LoadTrack(f.getPath(), null), h, null));
		assertEquals(before, Read(f));
	}

	@Test
	public void unreadableTrackIsNotEdited() throws Exception {
		File f = new File(Dir("tracks"), "bad.xml");
		// A truncated XML file; the reverse job must report with a toast and leave the file
		// untouched.
		Files.write(f.toPath(), "<t><p x=\"11\" y=\"48\"".getBytes("UTF-8"));
		Act_Tracks t = App.Catalog(1);
		ShadowToast.reset();
		Pick(t, 0, R.id.mg_reverse);
		Until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("<t><p x=\"11\" y=\"48\"", Read(f));
	}

	@Test
	public void editTrack() throws Exception {
		double[][] p = new double[7][];
		// Seven points 0.001 degrees apart eastward and one second apart, from 11.000 to 11.006.
		for (int k = 0; k < 7; k++) p[k] = new double[] { 11 + k * 0.001, 48, 0, k };
		// Directions on points 0 and 3; points 1 and 2 get empty strings.
		File f = Track(new File(Dir("tracks"), "e.xml"), p, "Start", "", "", "Turn");
		Act_Tracks t = App.Catalog(1);
		TRACK T = Edit(t, 0, R.id.mg_reverse, f, null);
		// Reversing seven points puts 11.006 first and keeps index 3 in place, so Turn stays at
		// index 3.
		assertEquals(11.006, T.w.get(0).x, 1e-9);
		assertEquals("Turn", T.w.get(3).directions);
		assertEquals("<b>Turn</b>", T.w.get(3).directionshtml);
		T = Edit(t, 0, R.id.mg_removedirections, f, null);
		// Index 6, which held Start before the reverse, has no directions after the removal
		// either.
		assertTrue(T.w.get(3).directions == null && T.w.get(6).directions == null);
		T = Edit(t, 0, R.id.mg_norm3, f, null);
		// The straight line is reduced to its 2 end points.
		assertEquals(2, T.w.size());
		T = Edit(t, 0, R.id.mg_intp, f, "100");
		// The end points are about 0.006° × 6371 × cos(48°) in radians, about 446 m, apart, so 100
		// m steps give 6 points.
		assertEquals(6, T.w.size());
		for (int k = 1; k < 6; k++) {
			// After the reverse the track runs west, so x falls from each point to the next.
			assertTrue(T.w.get(k).x < T.w.get(k - 1).x);
			assertEquals(48, T.w.get(k).y, 1e-6);
		}
		// a step of 0 m is taken as 2 m
		T = Edit(t, 0, R.id.mg_intp, f, "0");
		// At 2 m the same 446 m give about 224 points, hence 225 with a tolerance of 2.
		assertEquals(225, T.w.size(), 2);
	}
}
