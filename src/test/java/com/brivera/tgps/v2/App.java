/*
 * Test helpers that drive the app under Robolectric. Host prepares the emulated environment, Main
 * starts the dashboard, and Tab, Tap, Menu and Catalog follow user navigation by firing the UI
 * event and then building, through Next, the activity it requested. Fix delivers a GPS fix through
 * the shadow LocationManager, while Texts and Screen render a view into an off-screen bitmap to
 * collect its drawn strings or save it as a PNG. Each navigation call idles the main looper, so
 * posted work has run before the next step.
 */
package com.brivera.tgps.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part of the app's start, shared by StartApp and the tests. */
public class App {

	/** The host before the app starts: an SD card is present, sounds play; a new process holds no GPS listener. */
	public static void Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source is reported as 200 ms long and ready without delay, so playback needs
		// no real file.
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(200, 0));
		GpsInformation.GPSEnabled = false;
	}

	/** Starts the app as the launcher does. */
	public static Act_Main Main() {
		Host();
		// setup runs create, start, postCreate, resume and visible, leaving the dashboard as it
		// would be on screen.
		return Robolectric.buildActivity(Act_Main.class).setup().get();
	}

	/** Feeds one GPS fix to the location manager, as the device would. */
	public static Location Fix(double lat, double lon, double alt) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Accuracy is 5 m and the time is now, as a device fix would carry.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		// simulateLocation hands the fix to the registered listeners; idling the looper then runs
		// any work they posted.
		ShadowLooper.idleMainLooper();
		return l;
	}

	/** Creates and resumes the activity that a started (null when none was started). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T Next(Activity a) {
		// Idling first lets a startActivity posted by the click or tab happen before the started
		// intent is read.
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) return null;
		try {
			// The class comes from the intent's component, and the intent itself is passed to
			// buildActivity, so the new activity sees its extras.
			Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			T t = (T) Robolectric.buildActivity(c, i).setup().get();
			ShadowLooper.idleMainLooper();
			return t;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Selects an action-bar tab of the dashboard and returns the activity it started. */
	public static <T extends Activity> T Tab(Act_Main m, int tab) {
		((ActionBarActivity) m).getSupportActionBar().selectTab(m.getSupportActionBar().getTabAt(tab));
		return Next(m);
	}

	/** Taps entry pos of a menu grid (Act_Menu, Act_MenuCatalog) and returns the activity it started. */
	public static <T extends Activity> T Tap(Activity grid, int pos) {
		AdapterView<?> g = (AdapterView<?>) grid.findViewById(R.id.android_grid);
		// The item id is taken from the adapter, as a real tap passes it.
		g.performItemClick(null, pos, g.getAdapter().getItemId(pos));
		return Next(grid);
	}

	/** Main menu entry pos, reached from the app's start (tab 1). */
	public static <T extends Activity> T Menu(int pos) {
		// Each call starts a fresh dashboard through Main, so earlier navigation does not carry
		// over.
		return Tap(Tab(Main(), 1), pos);
	}

	/** Catalog entry pos, reached from the app's start (tab 2). */
	public static <T extends Activity> T Catalog(int pos) {
		return Tap(Tab(Main(), 2), pos);
	}

	/** The texts a view draws, in order (the app paints its panels on a canvas). */
	public static java.util.List<String> Texts(View v) {
		final java.util.List<String> l = new java.util.ArrayList<String>();
		// Bitmap.createBitmap rejects a zero size, so a view that is not laid out (0×0) still
		// draws into a 1×1 bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b) {
			// Only these two drawText overloads are recorded; text drawn through other Canvas
			// methods does not reach the list.
			@Override
			public void drawText(String t, float x, float y, android.graphics.Paint p) {
				l.add(t);
				super.drawText(t, x, y, p);
			}

			@Override
			public void drawText(CharSequence t, int s, int e, float x, float y, android.graphics.Paint p) {
				l.add(t.subSequence(s, e).toString());
				super.drawText(t, s, e, x, y, p);
			}
		});
		return l;
	}

	/** Draws the view, as the screen shows it, into a PNG file. */
	public static void Screen(View v, File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Creates the folder for the file, so the path may point into a folder that does not exist
		// yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screen: " + f.getAbsolutePath());
	}
}
