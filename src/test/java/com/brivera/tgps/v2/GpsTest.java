/*
 * Tests the satellite screens and the provider list on Robolectric's location shadow. A simulated
 * GNSS status feeds the sky plot, the SNR bars and the satellite list. Places finds where each
 * label lands by catching drawText calls through the canvas transform. The provider test enables
 * the network provider, selects it from the list and feeds it a location.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_ProviderList;
import com.brivera.tgps.v2.acts.Act_SatelliteList;
import com.brivera.tgps.v2.acts.Act_Satellites;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.MyListItem;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** J6 satellites (sky plot, SNR bars, list) and J7 location providers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsTest {

	static LocationManager Lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Where on the view each text is drawn (the canvas transform applied). */
	static Map<String, float[]> Places(View v) {
		// Only drawText(String, float, float, Paint) is caught. The point is mapped through the
		// current canvas matrix into view coordinates, and a text drawn twice keeps its last
		// place.
		final Map<String, float[]> m = new HashMap<String, float[]>();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				float[] pt = { x, y };
				getMatrix().mapPoints(pt);
				m.put(t, pt);
			}
		});
		return m;
	}

	static MyListItem Row(ListView lv, int i) {
		return (MyListItem) lv.getAdapter().getItem(i);
	}

	@Test
	public void satellitesSkyPlotBarsAndList() {
		Act_Satellites s = App.Menu(0);
		// Satellite 7 has C/N0 41 dB-Hz, elevation 60, azimuth 90 and is used in the fix.
		// Satellite 12 has 22 dB-Hz, elevation 15, azimuth 200, no ephemeris, and is not used.
		shadowOf(Lm()).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 41f, 60f, 90f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 22f, 15f, 200f, false, true, false, false, 0, false, 0)
				.build());
		// Delivers the status callback before anything is drawn.
		ShadowLooper.idleMainLooper();
		// Sky plot: the higher satellite sits nearer the centre (the zenith).
		View sky = s.findViewById(Settings.SATELLITES_ID);
		Map<String, float[]> at = Places(sky);
		float c = Math.min(sky.getWidth(), sky.getHeight()) / 2f;
		// Takes the plot as centred at (c, c) with radius c. Distance grows as elevation falls, so
		// elevation 60 must land within c/2 and elevation 15 beyond it.
		double d07 = Math.hypot(at.get("07")[0] - c, at.get("07")[1] - c), d12 = Math.hypot(at.get("12")[0] - c, at.get("12")[1] - c);
		assertTrue(d07 + " " + d12, d07 < c / 2 && d12 > c / 2);
		// The bar labels drop the leading zero that the sky plot labels carry.
		assertEquals("[7, 12]", App.Texts(s.findViewById(Settings.SATELLITESSNR_ID)).toString());
		// A touch opens the list: a row per satellite, the one in the fix marked green.
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		Act_SatelliteList l = App.Next(s);
		ListView lv = (ListView) l.findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(Row(lv, 0).n1, Row(lv, 0).n1.endsWith(": 7") && Row(lv, 0).n2.startsWith("SNR: 41.0 dB, Elevation: 60.0"));
		// Green marks the satellite used in the fix, and white the other one.
		assertEquals(R.drawable.green, Row(lv, 0).ib);
		assertEquals(R.drawable.white, Row(lv, 1).ib);
	}

	@Test
	public void providerSelectedRestartsGps() {
		shadowOf(Lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Act_ProviderList p = App.Catalog(5);
		ListView lv = (ListView) p.findViewById(android.R.id.list);
		int n = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) if (Row(lv, i).n1.equals("network")) n = i;
		// Three providers are listed, and the network row says it is on, with coarse accuracy and
		// low power.
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(Row(lv, n).n2, Row(lv, n).n2.startsWith("On\r\nAccuracy: ACCURACY_COARSE\nPower: POWER_LOW"));
		shadowOf(lv).performItemClick(n);
		p.onContextItemSelected(new RoboMenuItem(R.id.mg_select));
		// Selecting a provider stores its name in UsedProvider and marks its row green.
		assertEquals("network", Act_Main.UsedProvider);
		assertEquals(R.drawable.green, Row(lv, n).ib);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(40.5);
		l.setLongitude(22.25);
		l.setTime(System.currentTimeMillis());
		shadowOf(Lm()).simulateLocation(l);
		ShadowLooper.idleMainLooper();
		// A location from the network provider now reaches GpsInformation.Current, so updates come
		// from the selected provider.
		assertEquals(40.5, GpsInformation.Current.p.y, 1e-9);
	}
}
