/*
 * Checks that every entry of the main menu and of the catalog starts the expected screen, and that
 * the started screen then opens. Entries taps each grid cell and rebuilds the started activity
 * from its intent. Screens that no menu starts are built directly, and their static hooks, mapx
 * and FileToDelete, are checked.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.brivera.tgps.v2.acts.Act_Collection;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_MapX2;
import com.brivera.tgps.v2.acts.Act_WidgetPreferences;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDrive;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J3: the main menu and the catalog open their screens; the screens nothing in the app starts open by an intent. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/** Taps each entry of a grid; each must start the named screen (null: starts none), which then opens. */
	static void Entries(Activity grid, String... screens) throws Exception {
		AdapterView<?> g = (AdapterView<?>) grid.findViewById(R.id.android_grid);
		// The count must match exactly, so null slots still stand for entries that start no
		// screen.
		assertEquals(screens.length, g.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) continue;
			g.performItemClick(g.getChildAt(i), i, g.getAdapter().getItemId(i));
			// Runs what the click posted, so the start has been recorded before it is read.
			ShadowLooper.idleMainLooper();
			Intent n = shadowOf(grid).getNextStartedActivity();
			// getNextStartedActivity consumes the intent, so each entry is checked against its own
			// start; names are matched as regexes, so Act_Map.* accepts any screen whose name
			// begins with Act_Map.
			assertTrue(i + ": " + n, n != null && n.getComponent().getClassName().matches(".*\\." + screens[i]));
			// Rebuilds the started screen from the same intent and runs it up to resume, so a
			// screen that fails to open fails here.
			Activity a = Robolectric.buildActivity(Class.forName(n.getComponent().getClassName()).asSubclass(Activity.class), n).setup().get();
			assertNotNull(a.getWindow().getDecorView());
		}
	}

	@Test
	public void mainMenuAndCatalog() throws Exception {
		Act_Main m = App.Main();
		Activity menu = App.Tab(m, 1);
		Entries(menu, "Act_Satellites", "Act_MenuCatalog", "Act_Map", "Act_MapX", "Act_MenuSensor", null, "Act_PoiRecordPreferences",
				"Act_Tracking", "Act_Pursuit", "Act_NmeaServer", "Act_Map", "Act_Converter", "ArMain", "Act_Flight", "Act_Map.*",
				"Act_NmeaStrings", "Act_InfoList", "Act_Preferences", "Act_Help", null, "Act_MapX", null);
		// Entry 21: the about text.
		App.Tap(menu, 21);
		assertEquals(m.getString(R.string.about) + "\r\n" + m.getString(R.string.translation), ShadowToast.getTextOfLatestToast());

		// Catalog: the import entry shows only when imports/ holds a file.
		Entries(App.Tab(m, 2), "Act_Waypoints", "Act_Tracks", "Act_PoisCollectionList", "Act_Contacts", "Act_SatelliteList",
				"Act_ProviderList", "Act_WifiAroundList");
		// An empty file is enough for the import entry to appear; the catalog is reached again
		// through the search key, and the screen App.Next returns lists an eighth entry.
		new File(Func.GetImportsRoot(), "a.kml").createNewFile();
		m.onKeyDown(KeyEvent.KEYCODE_SEARCH, null);
		Entries(App.Next(m), "Act_Waypoints", "Act_Tracks", "Act_PoisCollectionList", "Act_Contacts", "Act_SatelliteList",
				"Act_ProviderList", "Act_WifiAroundList", "Act_ImportTracks");
	}

	@Test
	public void screensNothingStartsOpenByIntent() throws Exception {
		App.Main();
		Act_Collection c = Robolectric.buildActivity(Act_Collection.class).setup().get();
		assertNotNull(c.getSupportFragmentManager().findFragmentById(R.id.map));
		// The screen records itself in its static mapx field while it is set up.
		assertTrue(Act_Collection.mapx == c);
		Act_MapX2 x = Robolectric.buildActivity(Act_MapX2.class).setup().get();
		assertNotNull(x.getSupportFragmentManager().findFragmentById(R.id.map));
		assertTrue(Act_MapX2.mapx == x);
		assertNotNull(Robolectric.buildActivity(Act_WidgetPreferences.class).setup().get().getListView());
		// GoogleDrive deletes the file it was given.
		File f = new File(Func.GetStorageRoot(), "TurboGPS/exports/up.txt");
		f.createNewFile();
		// The path is set before the screen is built, because the file is already gone once setup
		// ends.
		GoogleDrive.FileToDelete = f.getPath();
		Robolectric.buildActivity(GoogleDrive.class).setup();
		assertTrue(!f.exists());
	}
}
