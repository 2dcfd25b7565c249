/*
 * Robolectric tests that the home-screen widget shows live GPS state. AddWidget plays the widget
 * host: it creates a Wp widget on the shadow AppWidgetManager, runs WpConfig with the configure
 * intent for that id, leaves it with BACK, checks the result, tears the activity down and returns
 * the view the widget was last given. Text reads one TextView of that view. Each test first sets
 * the static app state the widget reads, then puts that state back at its end.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.receivers.Wp;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.settings.WpConfig;
import com.brivera.tgps.v2.util.Func;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J12: the home-screen widget, configured by WpConfig. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/** The host adds the widget and opens its configure screen; BACK ends it. Returns the widget's view. */
	static View AddWidget() {
		ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// createWidget hands out the widget id that both the configure intent and the returned
		// result are keyed on.
		int id = w.createWidget(Wp.class, R.layout.wp);
		ActivityController<WpConfig> c = Robolectric.buildActivity(WpConfig.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		// BACK must be consumed by WpConfig, so onKeyDown returns true, and must end it with a
		// result rather than a cancel.
		assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		// The host learns which widget was configured only from this extra, so the id must be
		// echoed back; -1 marks it missing.
		assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		c.pause().stop().destroy();
		// The view is read after the configure screen is destroyed, so the assertions see what the
		// widget shows without it.
		return w.getViewFor(id);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
	 * has no such id.
	 */
	static String Text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsTheFix() {
		App.Main();
		// The widget text below shows these numbers: 37.5 is the latitude and 23.75 the longitude
		// (printed longitude first), 100 the altitude, 10 shows as 10 × 3.6 = 36.0 Km/h, and 90 is
		// the bearing.
		InstrumentsTest.Fix(37.5, 23.75, 100, 10, 90);
		// Following a track: the widget also shows the distance left to its end.
		TRACK t = new TRACK();
		// The track runs from the fix 0.1° of latitude north, about 0.1 × 111.2 = 11.1 km, which
		// is the distance the widget must show.
		t.w.add(new WAYPOINT(23.75, 37.5));
		t.w.add(new WAYPOINT(23.75, 37.6));
		// Started before the widget is added, so its first drawing already includes the distance
		// left.
		Func.StartTrack(t);
		View v = AddWidget();
		assertEquals("23.750000 37.500000 100.0", Text(v, R.id.r_xyz));
		assertEquals("36.0 Km/h 90°", Text(v, R.id.r_tsc));
		// The text doubles as the failure message; only its ending is fixed here.
		assertTrue(Text(v, R.id.r_g1), Text(v, R.id.r_g1).endsWith(" - 11.1 Km"));
		// Running's fields are static, so the track is stopped by hand to keep it out of later
		// tests.
		Running.RunningMethod = 0;
		Running.RunningTrack = null;
	}

	@Test
	public void configuringWithoutTheAppKeepsSettings() throws Exception {
		// The app's settings file says knots; then a new process where only the widget host runs the configure screen.
		App.Host();
		Func.CreateDirectories();
		// 1 is the knots mode, as the expected "Knots" text below shows; it is written to the
		// settings file before the state is reset.
		Settings.SpeedModeView = 1;
		Settings.Save(RuntimeEnvironment.getApplication());
		// From here the knots choice is expected to come only from the saved file, as in a fresh
		// process.
		SettingsTest.Defaults(Settings.class, Act_Main.class);
		View v = AddWidget();
		// No fix has been given, so speed and bearing are zero; only the unit proves the file was
		// read.
		assertEquals("0.0 Knots 0°", Text(v, R.id.r_tsc));
		// Configuring must not write defaults back over the file: it still holds speed="1".
		assertTrue(SettingsTest.T2sText().contains("speed=\"1\""));
		// The file and the static field would otherwise carry knots into other tests.
		SettingsTest.T2s().delete();
		Settings.SpeedModeView = 0;
	}
}
