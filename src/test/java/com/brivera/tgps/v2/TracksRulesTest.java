/*
 * Robolectric unit tests of the geometry, parsing and export helpers the track jobs call: Func's
 * bearing, distance, tokenizer and point-projection routines, and Act_Tracks' KML coordinate
 * parser, GPX writers and NormalizeTrack. Points are built with W, which puts longitude in x and
 * latitude in y.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the track jobs rest on: bearing, distance, token split, GPX time, round normalize. */
@RunWith(RobolectricTestRunner.class)
public class TracksRulesTest {

	static WAYPOINT W(double lon, double lat) {
		WAYPOINT w = new WAYPOINT();
		w.x = lon;
		w.y = lat;
		return w;
	}

	@Test
	public void bearingAndDistance() {
		WAYPOINT a = W(11, 48);
		// AngleFrom2A returns radians clockwise from north: east is +90 and west -90, and south
		// may be 180 or -180, hence the abs.
		assertEquals(90, Math.toDegrees(Func.AngleFrom2A(a, W(11.01, 48))), 0.01);
		assertEquals(-90, Math.toDegrees(Func.AngleFrom2A(a, W(10.99, 48))), 0.01);
		assertEquals(180, Math.abs(Math.toDegrees(Func.AngleFrom2A(a, W(11, 47.99)))), 0.01);
		// Equal steps of 0.001 degree: a degree of longitude is shorter by cos 48, about 0.67, so
		// the bearing is atan2(0.67, 1), about 34 degrees rather than 45.
		assertEquals(Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(48)), 1)), Math.toDegrees(Func.AngleFrom2A(a, W(11.001, 48.001))), 0.05);
		// An east-west leg between two latitudes: haversine with cos(latA)cos(latB)
		double la = Math.toRadians(10), lb = Math.toRadians(60), dl = Math.toRadians(20);
		double h = Math.pow(Math.sin((lb - la) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dl / 2), 2);
		// With x as longitude this leg runs from 10N 0E to 60N 20E, checked against the haversine
		// with radius 6371 km to within 10 m.
		assertEquals(2 * 6371 * Math.asin(Math.sqrt(h)), Func.kmLen2D(W(0, 10), W(20, 60)), 0.01);
	}

	@Test
	public void kmlCoordinatesSplit() {
		List<String> t = Func.TokOfTok("13,52,0", ",", true);
		// With true, each separator stays at the front of the token after it.
		assertEquals(List.of("13", ",52", ",0"), t);
		ArrayList<WAYPOINT> w = new ArrayList<>();
		// Only the two comma tuples become waypoints; the lone numbers 13 and 52 do not.
		Act_Tracks.PlacemarkCoords("-122.084,37.42,10\n 8.5,47.3 13 52", w, null);
		assertEquals(2, w.size());
		assertEquals(-122.084, w.get(0).x, 0);
		assertEquals(10, w.get(0).z, 0);
		assertEquals(8.5, w.get(1).x, 0);
		assertEquals(47.3, w.get(1).y, 0);
	}

	@Test
	public void gpxTimeIsUtc() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// A default zone away from UTC, so a writer using local time would show another hour.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		try {
			TRACK T = new TRACK();
			T.w.add(W(23.7, 37.9));
			T.w.get(0).Stamp = 1700000000000L;
			File f = File.createTempFile("trk", ".gpx");
			// ExportTrack_GPXT and ExportTrack_GPXR must both write the stamp in UTC with a Z.
			Act_Tracks.ExportTrack_GPXT("t", T, f.getPath(), null);
			assertTrue(TracksFilesTest.Read(f), TracksFilesTest.Read(f).contains("<time>2023-11-14T22:13:20Z</time>"));
			Act_Tracks.ExportTrack_GPXR("t", T, f.getPath(), null);
			assertTrue(TracksFilesTest.Read(f), TracksFilesTest.Read(f).contains("<time>2023-11-14T22:13:20Z</time>"));
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void roundNormalizeRunsAnotherPass() {
		// Headings 0, 11, 3, 90, 180, 270: one pass drops the third point, then the second point lies on a line
		Settings.TrackChangeAngle = 10;
		double[] h = { 0, 11, 3, 90, 180, 270 };
		// Two identical tracks, so each call works on its own copy: a start point and six more,
		// each at distance 1 from the last on the given heading.
		TRACK[] T = { new TRACK(), new TRACK() };
		for (TRACK t : T) {
			t.w.add(W(11, 48));
			for (double d : h) t.w.add(Func.FullDist(t.w.get(t.w.size() - 1), (float) d, 1));
		}
		// From 7 points the call returns 6 with the flag false and 5 with it true, and the second
		// track's point 1 equals the first track's point 2.
		assertEquals(6, Act_Tracks.NormalizeTrack(T[0], false, false));
		assertEquals(5, Act_Tracks.NormalizeTrack(T[1], true, false));
		assertEquals(T[0].w.get(2).y, T[1].w.get(1).y, 0);
	}
}
