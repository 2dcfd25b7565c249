/*
 * Checks the sensor screens and the instrument views fed by a simulated GPS fix. Fix pushes a
 * location with speed and bearing through the shadow LocationManager and idles the main looper, so
 * listeners have handled it before any assertion. Rows turns a list screen's adapter into
 * "caption=value" strings for comparison. The tests register fake sensors and send an event,
 * capture the texts the speedometer draws, and read the flight HUD, info list and speedometer
 * screens. `flightSpeedometerAndInfoList` sets the default time zone to UTC and clears
 * Act_Main.ReturnToMain before returning.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_MenuView;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.views.Speedometer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J8 sensors, J9 flight HUD, speedometer and info list. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {

	/** A GPS fix that also carries speed (m/s) and bearing (degrees). */
	static void Fix(double lat, double lon, double alt, float speed, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners; idling runs any work they
		// post, so callers see the updated screens at once.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** The rows of a list screen, "caption=value". */
	static List<String> Rows(Activity a) {
		List<String> r = new ArrayList<String>();
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// The adapter is checked on each pass, so a screen with no adapter yields an empty list
		// instead of failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			MyListItem li = (MyListItem) lv.getAdapter().getItem(i);
			r.add(li.n1 + "=" + li.n2);
		}
		return r;
	}

	@Test
	public void sensorListAndLiveValues() {
		ShadowSensorManager sm = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		String[] names = { "Accelerometer", "Light" };
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT };
		for (int i = 0; i < 2; i++) {
			Sensor s = ShadowSensor.newInstance(types[i]);
			shadowOf(s).setName(names[i]);
			// Two named sensors are added, so the list must show exactly these two rows in this
			// order.
			sm.addSensor(s);
		}
		Activity list = App.Menu(4);
		List<String> r = Rows(list);
		assertEquals(r.toString(), 2, r.size());
		assertTrue(r.get(0).startsWith("Accelerometer=") && r.get(1).startsWith("Light="));
		// Clicking row 1 (Light) opens the screen of live values for that sensor.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(1);
		Activity values = App.Next(list);
		// The values screen has no rows until the first sensor event arrives.
		assertTrue(Rows(values).isEmpty());
		// The event is sent for Act_Sensor.s, the sensor the values screen listens to; its one
		// value appears with six decimals.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(com.brivera.tgps.v2.acts.Act_Sensor.s, new float[] { 123.5f }).build());
		assertEquals("[Value 1=123.500000]", Rows(values).toString());
	}

	/** On a tall speedometer each speed stays inside its own column. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void speedometerColumns() {
		App.Main();
		// 10 m/s is 36 km/h; 1500 m altitude, bearing 90°.
		Fix(0.01, 0.02, 1500, 10, 90);
		final List<String> out = new ArrayList<String>();
		// The canvas keeps only texts that run past their column: a text starting left of x = 100
		// may reach 102 px, any other may reach 202 px. For example, a text drawn at x = 90 that
		// is 20 px wide ends at 110 and is recorded.
		Speedometer.DrawSpeedometer(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				if (x + p.measureText(t) > (x < 100 ? 100 : 200) + 2) out.add(t);
			}
		}, null, new RectF(0, 0, 200, 400));
		assertEquals("[]", out.toString());
	}

	@Test
	public void flightSpeedometerAndInfoList() {
		// Times on the info list and the sunrise and sunset patterns below are read in UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Act_Main m = App.Main();
		Fix(0.01, 0.02, 1500, 10, 90);
		// Flight HUD (Menu 13): speed tape, altitude tape, bearing, position.
		List<String> t = App.Texts(App.Menu(13).findViewById(Settings.FLIGHT_ID));
		// 10 m/s × 3.6 = 36 on the speed tape; coordinates are shown with six decimals, X being
		// longitude.
		assertTrue(t.toString(), t.contains("36") && t.contains("1500") && t.contains("90°") && t.contains("X: 0.020000") && t.contains("Y: 0.010000"));
		// Info list (Menu 16 through the menu key).
		m.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		List<String> r = Rows(App.Tap(App.Next(m), 16));
		// Eight rows: time, longitude, latitude, altitude, speed, satellites, sunrise and sunset.
		assertEquals(r.toString(), 8, r.size());
		assertTrue(r.toString(), r.get(1).equals("Longitude=0.020000") && r.get(2).equals("Latitude=0.010000") && r.get(3).equals("Altitude=1500.0")
				&& r.get(4).equals("Speed=36.0 Km/h") && r.get(5).startsWith("Satellite=") && r.get(0).matches("Time=\\d\\d:\\d\\d:\\d\\d"));
		// At the equator the sun rises near 06:00 and sets near 18:00 (UTC at longitude 0) all the year.
		assertTrue(r.toString(), r.get(6).matches("Sunrise=(05:[45]|06:[01]).*") && r.get(7).matches("Sunset=(17:[45]|18:[01]).*"));
		// Speedometer through the view menu: every speed unit.
		Activity v = Robolectric.buildActivity(Act_MenuView.class).setup().get();
		t = App.Texts(App.Tap(v, 3).findViewById(Settings.SPEED_ID));
		// 10 m/s is 36.0 km/h, 10 × 3600 / 1852 = 19.4 knots, and 10 / 0.44704 = 22.4 mph.
		assertTrue(t.toString(), t.contains("36.0 Km/h") && t.contains("19.4 Knots") && t.contains("10.0 m/s") && t.contains("22.4 mph"));
		// Entry 0 returns to the dashboard.
		App.Tap(v, 0);
		// Entry 0 only finishes the menu and raises the static flag. No screen is started, as 262
		// checks.
		assertTrue(v.isFinishing() && Act_Main.ReturnToMain);
		assertNull(App.Next(v));
		// Cleared because the flag is static and would otherwise carry into later tests.
		Act_Main.ReturnToMain = false;
	}
}
