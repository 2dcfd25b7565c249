/*
 * Robolectric tests of track recording: they start a recording from the tracks tab or the
 * custom-record settings screen and feed fixes with App.Fix. They end it from the menu, the back
 * key or a low-battery broadcast and read back the saved files. Saved waits for writes done on
 * other threads, NextSecond keeps the per-second file names apart, and Load parses each file with
 * Act_Tracks.LoadTrack. Settings.RecordSplitMax is static and each test sets it first, as it
 * decides how many points go into one saved part.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.brivera.tgps.v2.acts.Act_CustomRecord;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** J13: recording a track (presets, custom thresholds, stop, automatic and low-battery splits). */
@RunWith(RobolectricTestRunner.class)
public class TracksRecordTest {

	/** The saved track files, oldest name first, once n of them are complete. */
	static File[] Saved(File dir, int n) throws Exception {
		// Polls until exactly n files exist and each ends with the closing tag and CRLF; a file
		// still being written, or one that fails to read, counts as not ready.
		TracksFilesTest.Until(() -> {
			File[] f = dir.listFiles();
			if (f == null || f.length != n) return false;
			for (File x : f) try { if (!TracksFilesTest.Read(x).endsWith("</t>\r\n")) return false; } catch (Exception e) { return false; }
			return true;
		});
		File[] f = dir.listFiles();
		// listFiles gives no order; sorting by name puts the earlier save seconds first.
		Arrays.sort(f);
		return f;
	}

	static TRACK Load(File f) {
		return Act_Tracks.LoadTrack(f.getPath(), null);
	}

	/** Waits for the next second: saved tracks are named by the second. */
	static void NextSecond() throws InterruptedException {
		// Waits in 20 ms steps until the epoch second changes, so the next save cannot reuse the
		// previous file's name.
		long s = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
	}

	@Test
	public void recordAFlightAndStop() throws Exception {
		File tracks = TracksFilesTest.Dir("tracks");
		// Far above four fixes, so this recording is not split.
		Settings.RecordSplitMax = 3000;
		Activity menu = App.Tab(App.Main(), 1);
		// The flight recording preset from the tracks tab's context menu also opens the map.
		menu.onContextItemSelected(new RoboMenuItem(R.id.mg_recordfly));
		assertEquals(1, Running.RunningMethod);
		assertTrue(shadowOf(menu).getNextStartedActivity().getComponent().getClassName().contains("Map"));
		// Four fixes 111 m apart going north, with altitudes 100, 105, 115 and 130.
		App.Fix(48.0, 11.0, 100);
		App.Fix(48.001, 11.0, 105);
		App.Fix(48.002, 11.0, 115);
		App.Fix(48.003, 11.0, 130);
		menu.onContextItemSelected(new RoboMenuItem(R.id.mg_endrecording));
		TRACK T = Load(Saved(tracks, 1)[0]);
		double[] y = new double[T.w.size()];
		for (int i = 0; i < y.length; i++) y[i] = T.w.get(i).y;
		// The fix at 48.001 (altitude 105) is not kept and the last fix appears twice, so four
		// points are saved.
		assertTrue(Arrays.toString(y), Arrays.equals(new double[] { 48.0, 48.002, 48.003, 48.003 }, y));
		assertEquals(115, T.w.get(1).z, 0);
		assertEquals(0, Running.RunningMethod);
	}

	@Test
	public void customRecordKeepsTheEnteredValues() throws Exception {
		App.Main();
		// setup runs create, start and resume, so the screen reads its stored values.
		ActivityController<Act_CustomRecord> c = Robolectric.buildActivity(Act_CustomRecord.class).setup();
		EditTextPreference p = (EditTextPreference) ((PreferenceActivity) c.get()).findPreference("cur_c1_3");
		// As the preference's dialog does on OK.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, "7")) p.setText("7");
		// a drive recorded in between
		Settings.TrackChangeAltitude = 20;
		// A new screen must restore TrackChangeAltitude from the stored preference, 7, over the 20
		// set meanwhile, and show it as the summary; TrackChangeSpeed is expected to be 2.
		c = Robolectric.buildActivity(Act_CustomRecord.class).setup();
		assertEquals(7, Settings.TrackChangeAltitude);
		assertEquals("7 m", ((PreferenceActivity) c.get()).findPreference("cur_c1_3").getSummary());
		assertEquals(2, Settings.TrackChangeSpeed);
	}

	@Test
	public void fixesDuringTheSaveStayOutOfTheTrack() throws Exception {
		File tracks = TracksFilesTest.Dir("tracks");
		// Large enough to keep the 20,001 points below in one file.
		Settings.RecordSplitMax = 1000000;
		Activity menu = App.Tab(App.Main(), 1);
		menu.onContextItemSelected(new RoboMenuItem(R.id.mg_recordfly));
		App.Fix(48.0, 11.0, 100);
		// 20,000 copies of the current point, so that the two fixes below come while the track is
		// still being saved.
		for (int k = 0; k < 20000; k++) Running.RunningTrack.w.add(new WAYPOINT(GpsInformation.Current.p));
		menu.onContextItemSelected(new RoboMenuItem(R.id.mg_endrecording));
		App.Fix(48.1, 11.0, 200);
		App.Fix(48.2, 11.0, 300);
		// 20,001 points held when recording ended plus one, like the doubled last point in
		// recordAFlightAndStop; the fixes at 48.1 and 48.2 add none.
		assertEquals(20002, Load(Saved(tracks, 1)[0]).w.size());
	}

	@Test
	public void customRecordSplitsBySizeAndOnLowBattery() throws Exception {
		File tracks = TracksFilesTest.Dir("tracks");
		Act_Tracks t = App.Catalog(1);
		t.onContextItemSelected(new RoboMenuItem(R.id.mg_recordcustom));
		Intent i = shadowOf(t).getNextStartedActivity();
		// The settings screen is built from the very intent the job started, so it sees the same
		// extras.
		ActivityController<Act_CustomRecord> c = Robolectric.buildActivity(Act_CustomRecord.class, i).setup();
		for (String[] kv : new String[][] { { "cur_c1_1", "0" }, { "cur_c1_3", "5" } }) {
			Preference p = ((PreferenceActivity) c.get()).findPreference(kv[0]);
			// Only the change listeners run; the text is not stored as the dialog would store it.
			p.getOnPreferenceChangeListener().onPreferenceChange(p, kv[1]);
		}
		// Leaving the screen starts the recording.
		c.pause();
		assertEquals(1, Running.RunningMethod);
		// A part is saved every three points.
		Settings.RecordSplitMax = 3;
		// Each part is named by its save second, so the next part is kept out of this second.
		NextSecond();
		for (int k = 0; k < 3; k++) App.Fix(48.0 + k * 0.001, 11.0, 100 + k * 5);
		// The first part holds the three fixes.
		assertEquals(3, Load(Saved(tracks, 1)[0]).w.size());
		NextSecond();
		for (int k = 3; k < 6; k++) App.Fix(48.0 + k * 0.001, 11.0, 100 + k * 5);
		// One receiver takes low battery (the manifest's), so one part is saved.
		Intent low = new Intent(Intent.ACTION_BATTERY_LOW);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(low).size());
		RuntimeEnvironment.getApplication().sendBroadcast(low);
		// In the part saved on low battery, point 1 is the fix at 48.005.
		assertEquals(48.005, Load(Saved(tracks, 2)[1]).w.get(1).y, 1e-9);
		NextSecond();
		App.Fix(48.01, 11.0, 200);
		App.Fix(48.02, 11.0, 300);
		// The back key on the main screen, confirmed in the dialog that follows, ends the
		// recording.
		Act_Main.ThisAct.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TracksFilesTest.Answer(null);
		TRACK T = Load(Saved(tracks, 3)[2]);
		// The third part holds two points and starts at the 48.02 fix; the 48.01 fix is not in it.
		assertEquals(48.02, T.w.get(0).y, 1e-9);
		assertEquals(2, T.w.size());
	}
}
