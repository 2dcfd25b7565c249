/*
 * Saves a two-point track and picks simulation from its context menu in the tracks catalog. It
 * then starts the GPS by touching the compass and waits until the current position passes through
 * each track point in turn, altitude included. The app feeds positions from its own threads, so
 * Until polls shared static state such as Simulation.SimEnabled and GpsInformation.Current while
 * idling the main looper. TestProviders provides the test location providers that the simulation
 * registers.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.Simulation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J20: GPS simulated along a saved track, started from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class SimulationTest {

	/** Runs the main looper until c holds (the app works on its own threads meanwhile). */
	static void Until(java.util.function.BooleanSupplier c) throws InterruptedException {
		// At most 600 rounds of 50 ms, about 30 s; unlike TracksFilesTest.Until it returns
		// silently on timeout, so the assertions that follow report the failure.
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void simulationAlongATrack() throws Exception {
		App.Host();
		TRACK t = new TRACK();
		// Arguments are x (longitude), y (latitude) and z, as the later checks on p.x, p.y and p.z
		// show.
		t.w.add(new WAYPOINT(23.70, 37.90, 100));
		t.w.add(new WAYPOINT(23.71, 37.91, 110));
		Func.GetTracksRoot().mkdirs();
		// SaveTrack must return 1 for this save.
		assertEquals(1, Act_Tracks.SaveTrack(Func.GetTracksRoot() + "/sim.xml", t, null, null));
		Act_Tracks a = App.Catalog(1);
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		int n = -1;
		// The row is found by its path suffix; n stays -1 if no row matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) if (((MyListItem) lv.getAdapter().getItem(i)).s.endsWith("sim.xml")) n = i;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, n, 0);
		a.onContextItemSelected(new RoboMenuItem(R.id.mg_selectsimulation));
		Until(() -> Simulation.SimEnabled);
		assertEquals(Simulation.ProviderName, Settings.Provider);
		assertEquals(a.getString(R.string.touch_start), ShadowToast.getTextOfLatestToast());
		// The user starts the GPS by touching the compass: the fixes follow the track.
		Act_Main m = Act_Main.ThisAct;
		long tm = SystemClock.uptimeMillis();
		m.findViewById(Settings.COMPASS_ID).dispatchTouchEvent(MotionEvent.obtain(tm, tm, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(Simulation.ProviderName, Act_Main.UsedProvider);
		// The wait compares doubles exactly, so it only ends when the fix carries the track's
		// value unrounded.
		Until(() -> GpsInformation.Current.p.y == 37.90);
		assertEquals(23.70, GpsInformation.Current.p.x, 0);
		Until(() -> GpsInformation.Current.p.y == 37.91);
		assertEquals(23.71, GpsInformation.Current.p.x, 0);
		assertEquals(110, GpsInformation.Current.p.z, 0);
		GpsInformation.Current.Stop(m);
	}
}
