/*
 * Robolectric tests that drive the track jobs from the tracks catalog and check navigation through
 * app statics: Running for the followed track and its target, MapStatics for tracks shown on the
 * map, and the media player held in Func for sounds. Each test writes a track file and starts a
 * job through Start, which also empties the queue of started activities. It then feeds GPS fixes
 * and reads toasts, notifications and the last played sound. Running and MapStatics are static, so
 * the tests clear what they set (RunningTrack, TracksInMap) before a later step relies on them.
 */
package com.brivera.tgps.v2;

import static com.brivera.tgps.v2.TracksFilesTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.views.TTT;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J19 navigating a track; J21 a track on the map and as a forbidden zone. */
@RunWith(RobolectricTestRunner.class)
public class TracksNavigateTest {

	/** The sound the app played last. */
	static DataSource Played() {
		// Reads the static player by reflection; null means nothing has been played yet, otherwise
		// its data source is compared with Raw to tell which sound ran last.
		MediaPlayer m = ReflectionHelpers.getStaticField(Func.class, "mediaPlayer");
		return m == null ? null : shadowOf(m).getDataSource();
	}

	static DataSource Raw(int id) {
		// Builds the data source a raw resource has when played through its android.resource URI,
		// so it compares equal to Played for the same sound.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id));
	}

	/** Picks a track job on row 0 and waits for the map it opens. */
	static Act_Tracks Start(int id) throws Exception {
		// Catalog entry 1 is the tracks list; the job id is then picked from row 0's context menu.
		Act_Tracks t = App.Catalog(1);
		TracksFilesTest.Pick(t, 0, id);
		// The map is started from other work, so this polls until an activity start is queued.
		Until(() -> shadowOf(t).peekNextStartedActivity() != null);
		// getNextStartedActivity also removes that start from the queue, so a later Start in the
		// same test waits for its own map.
		assertTrue(shadowOf(t).getNextStartedActivity().getComponent().getClassName().contains("Map"));
		return t;
	}

	@Test
	public void navigateATrack() throws Exception {
		// Six points due north on longitude 11, 0.001 degree (about 111 m) apart, from 48.000 to
		// 48.005; the fourth value is k.
		double[][] p = new double[6][];
		for (int k = 0; k < 6; k++) p[k] = new double[] { 11, 48 + k * 0.001, 0, k };
		// The texts follow the points in order, so "Turn left" belongs to the point at 48.003.
		TracksFilesTest.Track(new File(TracksFilesTest.Dir("tracks"), "n.xml"), p, "Head north", "", "", "Turn left");
		Start(R.id.mg_normal);
		// 3 is the value expected while a track is followed; it drops to 0 on arrival below.
		assertEquals(3, Running.RunningMethod);
		App.Fix(47.999, 11, 0);
		App.Fix(47.9995, 10.999, 0);
		// DirectionAngle is the bearing from the latest fix to point 0: from 47.9995/10.999 the
		// point is 0.001 degree east, shortened by cos 48 to about 0.00067, and 0.0005 north, so
		// about 53 degrees.
		assertEquals(Math.toDegrees(Math.atan2(0.001 * Math.cos(Math.toRadians(48)), 0.0005)), Running.DirectionAngle, 0.5);
		// The same fix, 22 m past point 3, is sent twice before that point's text and the beep are
		// checked.
		App.Fix(48.0032, 11, 0);
		App.Fix(48.0032, 11, 0);
		assertEquals("Turn left", ShadowToast.getTextOfLatestToast());
		assertEquals(Raw(R.raw.beep), Played());
		// Two fixes on the last point end the job and post the arrived notification.
		App.Fix(48.005, 11, 0);
		App.Fix(48.005, 11, 0);
		assertEquals(0, Running.RunningMethod);
		assertEquals(Act_Main.ThisAct.getString(R.string.arrived), shadowOf(Act_Main.nm).getNotification(Act_Main.LastNotID).tickerText);

		// Reversed, walking south: the target moves on from each point passed (points 111 m apart).
		Start(R.id.mg_reversed);
		// Starts 22 m north of the last point and steps 22 m south for each fix, stopping above
		// 48.0012.
		for (double y = 48.0052; y > 48.0012; y -= 0.0002) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(y);
			l.setLongitude(11);
			// The fix is built by hand to carry a south bearing, delivered through the shadow
			// location manager, and the main looper is run so the app handles it before the check.
			l.setBearing(180);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) Act_Main.ThisAct.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			ShadowLooper.idleMainLooper();
			// The current target may lie at most 0.0008 degree (about 89 m) north of the walker:
			// once a point is passed the target must have moved on to the next one south.
			assertTrue("at " + y, Running.RunningTrack.w.get(Running.RunningTrack.cpos).y - y < 0.0008);
		}
	}

	/** The navigation panel on the map writes its rows in solid letters. */
	@Test
	public void navigationPanelRows() {
		App.Main();
		// Three points with cpos on the middle one, so there is a point behind and a point ahead.
		TRACK t = new TRACK();
		for (int k = 0; k < 3; k++) t.w.add(new WAYPOINT(11, 48 + k * 0.001));
		t.cpos = 1;
		Running.RunningTrack = t;
		final List<Paint.Style> st = new ArrayList<Paint.Style>();
		// The anonymous Canvas over a 400 by 150 bitmap records the paint style of every drawText
		// call instead of drawing, giving one entry per written row.
		TTT.DrawTTT(new Canvas(Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String x, float a, float b, Paint p) {
				st.add(p.getStyle());
			}
		}, null, new RectF(0, 0, 400, 150));
		// RunningTrack is static; it is reset so later tests start without a followed track.
		Running.RunningTrack = null;
		// Three rows, all drawn with FILL and none with STROKE.
		assertEquals("[FILL, FILL, FILL]", st.toString());
	}

	@Test
	public void directionsOfTheNextPointAreSaid() throws Exception {
		double[][] p = new double[6][];
		for (int k = 0; k < 6; k++) p[k] = new double[] { 11, 48 + k * 0.001, 0, k };
		// Besides point 0, only point 4, at 48.004, has a text.
		TracksFilesTest.Track(new File(TracksFilesTest.Dir("tracks"), "n.xml"), p, "Head north", "", "", "", "Bear right");
		Start(R.id.mg_normal);
		App.Fix(47.999, 11, 0);
		App.Fix(47.9995, 10.999, 0);
		// Three fixes 22 m past point 3, which has no text: the text shown is that of the next
		// point, and point 0's text never appears.
		App.Fix(48.0032, 11, 0);
		App.Fix(48.0032, 11, 0);
		App.Fix(48.0032, 11, 0);
		assertTrue(ShadowToast.showedToast("Bear right"));
		assertFalse(ShadowToast.showedToast("Head north"));
	}

	@Test
	public void showOnMapAndForbiddenZone() throws Exception {
		File d = TracksFilesTest.Dir("tracks");
		// A closed square of side 0.01 degree with corners at 11/48 and 11.01/48.01.
		TracksFilesTest.Track(new File(d, "z.xml"), new double[][] { { 11, 48, 0, 0 }, { 11.01, 48, 0, 0 }, { 11.01, 48.01, 0, 0 }, { 11, 48.01, 0, 0 } });
		Start(R.id.mg_addtomap);
		// Added to the map with its four corners, and the map zooms to that same object.
		assertEquals(4, MapStatics.TracksInMap.get(0).w.size());
		assertEquals(MapStatics.TracksInMap.get(0), MapStatics.Zoom_TU);
		// Cleared so the zone added next is at index 0.
		MapStatics.TracksInMap.clear();
		Start(R.id.mg_addzone);
		assertEquals(1, MapStatics.TracksInMap.get(0).ZoneMode);
		// South of the square, outside the zone: the forbidden sound must not be the last one
		// played.
		App.Fix(47.99, 11.005, 0);
		assertTrue(!Raw(R.raw.forbidden).equals(Played()));
		// The square's centre, inside the zone.
		App.Fix(48.005, 11.005, 0);
		assertEquals(Raw(R.raw.forbidden), Played());
	}
}
