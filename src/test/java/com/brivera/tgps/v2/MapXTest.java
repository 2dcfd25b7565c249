/*
 * Drives the v4 map screen under Robolectric with native graphics, so drawn pixels can be read
 * back. Screens are reached from the main menu, and positions are set through GoTo and App.Fix.
 * Results are checked in view texts, screenshot pixels and the files that exports write. One test
 * instead builds the screen itself and clears its map by reflection before it starts.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J34 wanderer and J35: the Google map v4 screen (Act_MapX). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapXTest {

	/**
	 * Draws the whole window into an ARGB bitmap, keeps a PNG copy under target/ named after the
	 * step, and returns the bitmap for pixel checks; the window must already be laid out, since a
	 * zero width or height cannot make a bitmap.
	 */
	static Bitmap Shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/mapx-" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return b;
	}

	/** A tap on the screen at a point of the map view. */
	static void Tap(Activity a, View map, float x, float y) {
		int[] o = new int[2];
		map.getLocationInWindow(o);
		// x and y are relative to the map, so the map's offset in the window is added before the
		// down and up events go to the decor view.
		MapClassicTest.Touch(a.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, o[0] + x, o[1] + y);
		MapClassicTest.Touch(a.getWindow().getDecorView(), MotionEvent.ACTION_UP, o[0] + x, o[1] + y);
	}

	/** A device whose map services give the fragment no map: the screen opens, follows fixes and closes. */
	@Test
	public void j35_noMapFromTheServices() throws Exception {
		App.Main();
		Act_MapX.Directions = false;
		ActivityController<Act_MapX> c = Robolectric.buildActivity(Act_MapX.class).create();
		Field f = Act_MapX.class.getDeclaredField("mMap");
		f.setAccessible(true);
		// mMap is cleared after create but before start and resume, so every later step, the
		// location update included, runs as on a device with no map; the test passes when none of
		// them throws.
		f.set(c.get(), null);
		c.start().resume();
		App.Fix(37.9838, 23.7275, 100);
		c.pause().stop().destroy();
	}

	@Test
	public void j35_markersPolylinesTypesCaptureExport() throws Exception {
		Act_MapX a = App.Tap(App.Tab(MapClassicTest.Start(), 1), 3);
		View map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
		float d = map.getResources().getDisplayMetrics().density;
		MapClassicTest.Menu(a, R.id.mg_wifis);
		a.SetZoom(15);
		// Each item has a marker: a tap on it opens its title, and the snippet tells where it is.
		String[] names = { "Home", "Cafe net", "Museum", "PURSUIT" };
		// Each pair is longitude then latitude, the order GoTo takes, while App.Fix takes latitude
		// first.
		double[][] at = { { 23.7300, 37.9870 }, { 23.7240, 37.9810 }, { 23.7320, 37.9820 }, { 23.7260, 37.9880 } };
		for (int i = 0; i < names.length; i++) {
			a.GoTo(at[i][0], at[i][1], true);
			// The tap lands 20 dp above the centred point, converted to pixels by the display
			// density.
			Tap(a, map, map.getWidth() / 2, map.getHeight() / 2 - 20 * d);
			List<String> t = App.Texts(map);
			assertTrue(t.toString(), t.contains(names[i]));
		}
		// The track is a polyline.
		a.GoTo(23.7290, 37.9860, true);
		Bitmap b = Shot(a, "track");
		int[] o = new int[2];
		map.getLocationInWindow(o);
		// The track passes through 23.7290, 37.9860, so with the map centred there the centre
		// pixel must be the black of the line.
		assertEquals(Color.BLACK, b.getPixel(o[0] + map.getWidth() / 2, o[1] + map.getHeight() / 2));
		MapClassicTest.Menu(a, R.id.mg_gmt2);
		b = Shot(a, "satellite");
		// After the type change, a point 5 px in from the map's lower left corner must have this
		// exact colour.
		assertEquals(0xFF2E3B2E, b.getPixel(o[0] + 5, o[1] + map.getHeight() - 5));

		// The centre captured as a marker, then exported with a route marked in the planner.
		a.GoTo(23.7400, 37.9900, true);
		MapClassicTest.Menu(a, R.id.mg_capture);
		Tap(a, map, map.getWidth() / 2, map.getHeight() / 2 - 20 * d);
		assertTrue(App.Texts(map).contains(a.getString(R.string.capture)));
		Act_MapX.SavingTracks.add(MapStatics.TracksInMap.get(0));
		MapClassicTest.Menu(a, R.id.mg_exporta);
		XML.XMLElement root = new XML(Func.GetWaypointsXML()).GetRootElement();
		XML.XMLElement c = root.GetChildren().get(root.GetChildren().size() - 1);
		assertTrue(c.VariableValue("n", "").startsWith("Wyps_"));
		WAYPOINT w = new WAYPOINT();
		w.FromElement(c.GetChildren().get(0));
		// The captured waypoint is named after the centre it was taken at, 23.7400, 37.9900, shown
		// here to two decimals.
		assertEquals("Capture 23.74 37.99", String.format("%s %.2f %.2f", w.n, w.x, w.y));
		File[] t = Func.GetTracksRoot().listFiles((dir, n) -> n.startsWith("TRK_"));
		assertEquals(3, Act_Tracks.LoadTrack(t[0] + "/1.xml", null).w.size());
	}

	/** J34: wanderer mode (Menu 14, on the v4 map from the start) draws the walk and the panel tells its length. */
	@Test
	public void j34_wanderer() throws Exception {
		Act_MapX a = App.Tap(App.Tab(MapClassicTest.Start(), 1), 14);
		a.SetZoom(15);
		// Fixes 111 m apart are added; one within 10 m of a kept point is not.
		for (double lat : new double[] { 37.9838, 37.9848, 37.9858, 37.9858 + 0.00005 })
			App.Fix(lat, 23.7275, 100);
		// Latitude steps of 0.001 degrees are about 111 m, so the first three positions are kept;
		// the fourth lies 0.00005 degrees, about 5.6 m, past the third and is dropped.
		assertEquals(3, MapStatics.WanderingTrack.w.size());
		Shot(a, "wanderer");
		// Two steps of 111 m make the 222 the panel must show.
		assertTrue(App.Texts(a.findViewById(R.id.xxx)).contains("222"));
	}
}
