/*
 * Shows a browsable list of stored waypoints from one XML document held in static fields, so every
 * stacked copy of this screen shares it. Elements that have children or are named "c" act as
 * categories: opening one points CurrentWaypointRoot at it and starts a new instance of the
 * screen, and BACK steps the root back to its parent. Menu choices edit the tree (add, rename,
 * delete, cut, copy, paste), and every edit goes through SaveWP, which writes the whole document
 * and rebuilds the list. Per-waypoint actions such as navigation, geocoding, proximity alarms and
 * single exports are shared with other screens through GenericWypFunction, and the WyExport
 * methods write TXT, XML, KML, LOC and GPX files into the export folder. On large screens an
 * optional map pane shows a marker for each tapped waypoint.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivera.ar.ArMain;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.receivers.WpProximity;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MyHandler;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.tgps.v2.views.MyMap;
import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class Act_Waypoints extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Newest created instance; GenericWypFunction uses it to find the selected element, write
	 * geocoding and elevation results into it and save.
	 */
	public static Act_Waypoints ThisActivity = null;

	/**
	 * The loaded waypoint document; null means not loaded yet, or dropped after a read error or
	 * after BACK leaves the top level, and CreateRootIfNot loads it again.
	 */
	static XML CurrentWaypointFile = null;
	/**
	 * The category element whose children are listed; it starts at the document's root element and
	 * moves down and up with category navigation.
	 */
	public static XMLElement CurrentWaypointRoot = null;

	/**
	 * Element marked by copy or cut and waiting for paste; static so it survives moving between
	 * category screens.
	 */
	private static XMLElement Copy = null;
	/**
	 * True when paste must also remove the marked element from its old parent.
	 */
	private static boolean InCut = false;

	/**
	 * Sort key handed to MyListItem.ItemComparator; the name menu item sets 0 and the distance
	 * menu item sets 1.
	 */
	public static int SortType = 0;

	/**
	 * Whether the map pane is wanted; LoadContent honours it only on large or extra large screens
	 * with Play Services available.
	 */
	public static boolean ToggleMap = false;

	/**
	 * Written as the first lines of every TXT export.
	 */
	public static String Header = new String("Turbo GPS Waypoint List.\r\n------------------------\r\n\r\n");

	/**
	 * Adapter created anew on every AddWaypoints call.
	 */
	MySimpleAdapter notes = null;
	/**
	 * Rows in display order after sorting; the search watcher holds this same object, so
	 * AddWaypoints clears and refills it instead of replacing it.
	 */
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

	/**
	 * Any element with children counts as a category, so a waypoint element must stay childless;
	 * an element named "c" is a category even when empty, as a new one made by the category menu
	 * item is.
	 */
	public static boolean IsCategory(XMLElement e) {
		if (e.GetChildren().size() > 0) return true;
		if (e.GetName().equals("c")) return true;
		return false;
	}

	/**
	 * Writes the whole document, not just the current category, to the waypoints path, then
	 * rebuilds wj's rows when wj is given; returns false when nothing is loaded.
	 */
	public static boolean SaveWP(Act_Waypoints wj) {
		if (CurrentWaypointFile == null) return false;
		String wf = Func.GetWaypointsXML();
		CurrentWaypointFile.Save(wf);
		if (wj != null) wj.AddWaypoints();
		return true;
	}

	/**
	 * Collects only the direct waypoint children of the current category and skips subcategories
	 * without visiting them, unlike GetAll; an empty list when nothing is loaded.
	 */
	public static ArrayList<WAYPOINT> GetCurrentWaypoints() {
		ArrayList<WAYPOINT> w = new ArrayList<WAYPOINT>(0);
		if (CurrentWaypointFile == null) return w;

		int nc = CurrentWaypointRoot.GetChildren().size();
		w.ensureCapacity(nc);

		for (int i = 0; i < nc; i++) {
			XMLElement wy = CurrentWaypointRoot.GetChildren().get(i);
			if (IsCategory(wy)) continue;
			WAYPOINT ww = new WAYPOINT();
			ww.FromElement(wy);
			w.add(ww);
		}

		return w;
	}

	/**
	 * Loads the document on first use and points the root at its top element. If loading throws,
	 * the main-screen return flag is set, aa is finished and both statics are cleared, so each
	 * screen that resumes later also finishes through onResume.
	 */
	public static boolean CreateRootIfNot(Activity aa) {

		if (CurrentWaypointFile == null) {
			try {
				String wf = Func.GetWaypointsXML();
				CurrentWaypointFile = new XML(wf);
				CurrentWaypointRoot = CurrentWaypointFile.GetRootElement();
			} catch (Throwable h) {
				Act_Main.ReturnToMain = true;
				if (aa != null) aa.finish();
				CurrentWaypointFile = null;
				CurrentWaypointRoot = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends a waypoint at x, y with the default name under the current category, or the top
	 * level when the document was just loaded, and saves without refreshing any list; any failure
	 * is ignored.
	 */
	public static void AddClickedWaypoint(Context ct, double x, double y) {
		if (CreateRootIfNot(null) == false) return;
		try {
			XMLElement w = new XMLElement(CurrentWaypointRoot, "w");
			WAYPOINT wy = new WAYPOINT(x, y);
			wy.ToElement(w);
			w.FindVariableZ("n", false, true).SetValue(ct.getString(R.string.nwaypoint));
			CurrentWaypointRoot.AddElement(w);
			SaveWP(null);
		} catch (Throwable j) {}
	}

	/**
	 * Rebuilds the rows from the current category: categories get a folder icon and their name,
	 * waypoints get their name and a second text with coordinates, distance from the current GPS
	 * position, and the sound and geocode text when present.
	 */
	public void AddWaypoints() {

		ListView lv = (ListView) findViewById(android.R.id.list);
		// With no list view in the current layout nothing is shown; listeners and the context menu
		// are registered on every call.
		if (lv == null) return;
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		registerForContextMenu(lv);

		Func.BGSet(this, lv, 2);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setFastScrollEnabled(true);

		MyListItem li = null;

		// Cleared before loading, so a failed load leaves no stale rows behind.
		list.clear();

		if (CurrentWaypointFile == null) {
			if (CreateRootIfNot(this) == false) return;
		}

		try {

			int nc = CurrentWaypointRoot.GetChildren().size();

			for (int i = 0; i < nc; i++) {
				WAYPOINT ww = null;
				XMLElement wy = CurrentWaypointRoot.GetChildren().get(i);
				if (IsCategory(wy)) {
					li = new MyListItem();
					li.n1 = new String(wy.FindVariableZ("n", false, true).GetValue());
					li.ib = R.drawable.folder;
					li.x = wy;
					list.add(li);
					continue;
				}
				ww = new WAYPOINT();
				ww.FromElement(wy);

				li = new MyListItem();
				li.n1 = new String(ww.n);
				// The distance is stored on the waypoint and in ExtraD; the text below prints it
				// with three decimals, so 1.23456 shows as "1.235".
				ww.Dist = Func.Len2D(GpsInformation.Current.p, ww, -1, 0);
				li.ExtraD = ww.Dist;
				li.n2 = String.format("%s\n%.3f", ww.ToString(false, true, ' '), ww.Dist);
				if (ww.wav != null) li.n2 = li.n2 + String.format("\n%s", ww.wav);
				if (ww.geo != null && ww.geo.length() > 0) li.n2 = li.n2 + String.format("\n%s", ww.geo);
				li.ib = R.drawable.file;
				li.x = wy;
				list.add(li);
			}

		} catch (Throwable m) {
			// Any error while reading the tree unwinds the stacked screens to the main screen and
			// drops the document so the next use reloads it from disk.
			Act_Main.ReturnToMain = true;
			finish();
			CurrentWaypointRoot = null;
			CurrentWaypointFile = null;
			return;
		}

		// Sorting happens on every rebuild, so a new SortType takes effect simply by calling this
		// method again.
		Collections.sort(list, new MyListItem.ItemComparator(0, SortType));

		// An empty category shows a message but still gets an empty adapter, replacing any earlier
		// rows.
		if (list.isEmpty()) Func.Msg(this, this.getString(R.string.no_wyps));

		notes = new MySimpleAdapter(this, R.layout.row, list);
		lv.setAdapter(notes);

	}

	// Map of the waypoints list
	GoogleMap mMap = null;

	/**
	 * Moves the map camera to x as longitude and y as latitude, keeping the current zoom and tilt;
	 * does nothing without a map.
	 */
	public void GoTo(double x, double y, boolean Quick) {
		// A 0 in either coordinate is treated as no position.
		if (x == 0 || y == 0) return;
		if (mMap == null) return;

		CameraPosition ec = mMap.getCameraPosition();

		float bearing = ec.bearing;

		float be = GpsInformation.Current.p.Bearing;
		// The GPS heading is used unless compass rotation is on, in which case the compass value
		// replaces it.
		if (MapStatics.RotateOnCompass == true) be = Func.CompassValue;

		// The heading is kept only in run mode 3 with Maps_RotateOnPlay 1, with Maps_RotateOnPlay
		// 2, or with compass rotation; in every other case the map is turned north up.
		if ((Running.RunningMethod == 3 && Settings.Maps_RotateOnPlay == 1) || Settings.Maps_RotateOnPlay == 2 || MapStatics.RotateOnCompass == true) {

		} else {
			be = 0;
		}

		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(y, x)).zoom(ec.zoom).tilt(ec.tilt).bearing(be).build();

		// Quick jumps straight to the position, otherwise the camera animates there.
		if (Quick) {
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Drops a marker titled with the waypoint name and pans to it; false without a map, without a
	 * waypoint, or with a 0 coordinate.
	 */
	public boolean AddWaypoint(WAYPOINT wy) {
		if (mMap == null) return false;
		if (wy == null) return false;
		if (wy.x == 0 || wy.y == 0) return false;

		MarkerOptions mo = new MarkerOptions();
		mo.position(new LatLng(wy.y, wy.x)).title(wy.n);

		mMap.addMarker(mo);

		GoTo(wy.x, wy.y, false);

		return true;
	}

	/**
	 * Needs the list-and-map layout, since the fragment found by R.id.map is cast and used without
	 * a null check. When getMap returns null, mMap stays null and the map methods return early.
	 */
	private void setUpMapIfNeeded() {
		SupportMapFragment fr = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mMap = fr.getMap();
		if (mMap == null) return;

		// The my-location layer is shown only while GPS is enabled.
		if (GpsInformation.GPSEnabled == true) {
			mMap.setMyLocationEnabled(true);
		}
	}

	/**
	 * Picks the layout: the map pane only when Play Services report SUCCESS, ToggleMap is on and
	 * the screen is large or extra large; anything thrown while building it falls back to the
	 * plain list. Callers must run AddWaypoints afterwards, since a new content view starts with
	 * an empty list.
	 */
	public void LoadContent() {
		// Reset first so a map from an earlier layout is never used after switching to the plain
		// list.
		mMap = null;

		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (availability == ConnectionResult.SUCCESS && ToggleMap == true) {
			try {
				int ly = this.getResources().getConfiguration().screenLayout;
				boolean largeScreen = false;
				if ((ly & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) largeScreen = true; // 3
				if ((ly & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) largeScreen = true; // 4
				if (largeScreen == false) {
					setContentView(R.layout.list);
				} else {
					setContentView(R.layout.listandmap);
					setUpMapIfNeeded();
				}
			} catch (Throwable j) {
				setContentView(R.layout.list);
			}
		} else {
			setContentView(R.layout.list);
		}

		return;
	}

	/**
	 * Localize and SetFull run before super.onCreate; rows are not filled here because onResume
	 * does that, and ThisActivity makes this newest instance the target of write-backs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Func.Localize(this);
		Func.SetFull(this, true);

		ThisActivity = this;
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.mb2_1));

		LoadContent();
	}

	/**
	 * Toggles a search box at the top of R.id.layout: the first call adds it, the next call
	 * removes it. Typing jumps the list to the first row whose first text contains the typed text
	 * ignoring case, so "ho" selects "Home"; l must be in the same order as the list view.
	 */
	public static void StartSearch(final Activity a, final ArrayList<MyListItem> l) {
		if (a == null) return;
		if (l == null) return;

		final EditText ed = (EditText) a.findViewById(Settings.SEARCH_BOX_ID);
		final LinearLayout ly = (LinearLayout) a.findViewById(R.id.layout);
		if (ly == null) return;

		if (ed == null) {
			EditText SearchEdit = new EditText(a);
			SearchEdit.setId(Settings.SEARCH_BOX_ID);
			SearchEdit.setHint(R.string.search);
			Drawable img = a.getResources().getDrawable(R.drawable.search);
			SearchEdit.setCompoundDrawables(img, null, null, null);
			ly.addView(SearchEdit, 0);
			SearchEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s == null) return;
					ListView lv = (ListView) a.findViewById(android.R.id.list);
					if (lv == null) return;
					// The first match wins; with no match the selection stays where it was.
					for (int i = 0; i < l.size(); i++) {
						MyListItem li = l.get(i);
						if (li.n1 == null) continue;
						try {
							if (li.n1.toLowerCase().contains(s.toString().toLowerCase())) {
								lv.setSelection(i);
								return;
							}
						} catch (Throwable q) {}
					}
				}
			});
			SearchEdit.requestFocus();
		} else {
			ly.removeView(ed);
		}

	}

	/** The screen below shows the parent category: BACK, or a job that closes this screen, steps the root up. */
	static void RootUp() {
		if (CurrentWaypointRoot == null) return;
		MyMap.AllWayPoints = null;
		XMLElement e = CurrentWaypointRoot.GetParent();
		CurrentWaypointRoot = e;
		// Stepping above the top level also drops the document, so the next CreateRootIfNot
		// reloads it from disk.
		if (e == null) CurrentWaypointFile = null;
	}

	/**
	 * BACK steps the root up before super closes this screen, so the screen below lists the parent
	 * it shows; SEARCH toggles the search box.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			Func.Click(this);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) RootUp();

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			StartSearch(this, list);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While the return flag is set, each resuming screen finishes, which unwinds the whole stack.
	 * Otherwise rows are rebuilt on every resume so edits made in the editor show up, and a
	 * pending KML import opens the import screen in waypoint mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Func.ReleaseAdsIfTemp(this);
		if (Act_Main.ReturnToMain == true) {
			finish();
			return;
		}
		AddWaypoints();
		if (Act_Main.ImportKMLFile != null) {
			Act_ImportTracks.FromWaypoints = true;
			Func.Start(this, Act_ImportTracks.class);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Resetting the selection means a context menu opened before a new row tap shows nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		m.clear();
		WaypointSelected = -1;
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf != null) mf.inflate(R.menu.waypoints_menu, m);
		return super.onCreateOptionsMenu(m);
	}

	/**
	 * Index into list of the row last tapped or long pressed, or -1 for none; static and shared by
	 * stacked screens, so each checks it against its own list size.
	 */
	public static int WaypointSelected = -1;

	/**
	 * Categories get the category menu and waypoints the waypoint menu; the playback item is
	 * removed when the waypoint has no sound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (WaypointSelected >= list.size() || WaypointSelected == -1) return;

		MyListItem li = list.get(WaypointSelected);
		if (li == null) return;
		if (li.x == null) return;

		ListView lv = (ListView) findViewById(android.R.id.list);
		if (lv == null) return;
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf != null) {
			if (IsCategory(li.x)) {
				mf.inflate(R.menu.waypoints_context_category, menu);
			} else {
				mf.inflate(R.menu.waypoints_context_waypoint, menu);
				WAYPOINT wy = GetWuSelected();
				if (wy != null) {
					if (wy.wav == null) menu.removeItem(R.id.mg_playback);
				}
			}
		}
	}

	/**
	 * Options items use the same handler as context items, so whole-list and per-row actions share
	 * one dispatch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onContextItemSelected(item);
	}

	/**
	 * Returns the live element of the selected waypoint row, or null for a category or no
	 * selection; writing to it changes the document itself.
	 */
	public XMLElement GetWuSelectedX() {
		if (WaypointSelected >= list.size() || WaypointSelected == -1) return null;

		MyListItem li = list.get(WaypointSelected);
		if (li == null) return null;
		if (li.x == null) return null;

		if (IsCategory(li.x)) return null;

		return li.x;
	}

	/**
	 * Returns a fresh WAYPOINT read from the selected element; changing it leaves the document
	 * untouched.
	 */
	public WAYPOINT GetWuSelected() {
		if (WaypointSelected >= list.size() || WaypointSelected == -1) return null;

		MyListItem li = list.get(WaypointSelected);
		if (li == null) return null;
		if (li.x == null) return null;

		if (IsCategory(li.x)) return null;

		WAYPOINT wu = new WAYPOINT();
		wu.FromElement(li.x);
		return wu;
	}

	/**
	 * Builds a track around waypoint p: mode 0 runs from a start point to p, mode 1 is a ring of
	 * points around p, mode 2 is p alone, and any other mode gives an empty track.
	 */
	public static TRACK GetTrackFromWaypoint(Context ct, WAYPOINT p, int mode, float Param1, float Param2, WAYPOINT from) {
		TRACK t = null;

		if(p == null) return null;

		t = new TRACK();
		t.cpos = 0;

		// 0 Locate
		if(mode == 0) {
			// The start defaults to the current GPS position; 0,0 there means no fix, so a message
			// is shown and null returned.
			if(from == null) from = GpsInformation.Current.p;
			if(from.x == 0 && from.y == 0) {
				Func.Msg(ct, ct.getString(R.string.no_signal));
				return null;
			}

			t.w.add(new WAYPOINT(from));
			t.w.add(new WAYPOINT(p));
		}

		// 1 Radius
		if(mode == 1) {
			float Di = Param1;

			// Param1 is the ring distance and Param2 the number of points.
			int nP = (int)Param2;
			// A count outside 1 to 359 becomes 360, so 0 gives one point per degree.
			if(nP <= 0 || nP >= 360) nP = 360;

			// The distance is scaled by the factor for DistanceModeViewLong 1 or 2 before
			// Func.FullDist; any other setting uses it as entered.
			if(Settings.DistanceModeViewLong == 1) Di *= 1.609344f;
			if(Settings.DistanceModeViewLong == 2) Di *= 1.852f;

			for(int i = 0; i < nP; i++) {
				// With nP 90 the step is 4, giving bearings 0, 4, up to 352, and the last point
				// uses 360 instead of 356, so the ring ends on the bearing of its first point;
				// destinations with a 0 coordinate are skipped, leaving fewer than nP points.
				float C = i * (360.0f / nP);
				if(i == nP - 1) C = 360.0f; // instead of 359.999 - for these little bastards - waypoints
				WAYPOINT Dest = Func.FullDist(p, C, Di);
				if(Dest.x == 0 || Dest.y == 0) continue;
				t.w.add(Dest);
			}
		}

		// 2 Open
		if(mode == 2) {
			t.w.add(new WAYPOINT(p));
		}

		return t;
	}

	/**
	 * Builds a locate track from the current position, stops any running mode, starts the track,
	 * sets the map zoom target, opens the map and finishes aa. Returns false with no waypoint or
	 * no GPS fix, before anything is stopped.
	 */
	public static boolean GoToWaypoint(Activity aa, WAYPOINT wu) {
		if (wu == null) return false;

		TRACK tu = GetTrackFromWaypoint(aa, wu, 0, 0, 0, null);
		if(tu == null) return false;

		if (Running.RunningMethod != 0) {
			Running.RunningEnd(aa, 0, 0);
		}

		Func.StartTrack(tu);

		if (aa != null) Func.OK(aa);

		MapStatics.Zoom_WU = new WAYPOINT(wu);
		Func.StartMap(aa);

		if (aa != null) aa.finish();

		return true;
	}

	/**
	 * Dispatches menu items by ID; an ID matched by nothing returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null) return false;
		if (item.hasSubMenu()) return false;

		int ID = item.getItemId();

		if (ID == R.id.mg_name) {
			SortType = 0;
			AddWaypoints();
			return true;
		}

		if (ID == R.id.mg_distance) {
			SortType = 1;
			AddWaypoints();
			return true;
		}

		if (ID == R.id.mg_import) {
			Act_ImportTracks.FromWaypoints = true;
			Func.Start(this, Act_ImportTracks.class);
			return true;
		}

		// Whole-list exports take only the waypoints directly in the current category; with none,
		// no file is written and false is returned.
		if (ID == R.id.mg_allkml) {
			ArrayList<WAYPOINT> wyps = GetCurrentWaypoints();
			if (wyps.size() == 0) return false;
			return WyExportKML(this, wyps, null, false);
		}

		if (ID == R.id.mg_allgpx) {
			ArrayList<WAYPOINT> wyps = GetCurrentWaypoints();
			if (wyps.size() == 0) return false;
			return WyExportGPX(this, wyps);
		}

		if (ID == R.id.mg_alltxt) {
			ArrayList<WAYPOINT> wyps = GetCurrentWaypoints();
			if (wyps.size() == 0) return false;
			return WyExportTXT(this, wyps, null);
		}

		if (ID == R.id.mg_allxml) {
			ArrayList<WAYPOINT> wyps = GetCurrentWaypoints();
			if (wyps.size() == 0) return false;
			return WyExportXML(this, wyps, null);
		}

		// The flag lets GenericWypFunction write results into the selected element; it clears the
		// flag first thing, so it covers only this one call. If the action finished this screen,
		// RootUp keeps the root in step with the screen below, as BACK would; a false result falls
		// through to checks that match none of these IDs.
		if (ID == R.id.mg_googleelev || ID == R.id.mg_googlegeo || ID == R.id.mg_streetview || ID == R.id.mg_txt || ID == R.id.mg_playback || ID == R.id.mg_kml || ID == R.id.mg_loc || ID == R.id.mg_gpx || ID == R.id.mg_viewinmap || ID == R.id.mg_gothis || ID == R.id.mg_godist || ID == R.id.mg_gogoogle || ID == R.id.mg_goexternal || ID == R.id.mg_fromthis
				|| ID == R.id.mg_adddest || ID == R.id.mg_tothis || ID == R.id.mg_godist || ID == R.id.mg_approach || ID == R.id.mg_retreat || ID == R.id.mg_appretr || ID == R.id.mg_appretrcancel || ID == R.id.mg_wy2sim || ID == R.id.mg_aradd || ID == R.id.mg_ardelete || ID == R.id.mg_ardeleteall) {
			WAYPOINT wu = GetWuSelected();
			if (wu == null) return false;
			GenericWypFunctionCallFromWaypoints = true;
			boolean b = GenericWypFunction(this, wu, ID);
			if (isFinishing()) RootUp();
			if (b) return true; // else fall to code below...
		}

		// After toggling, the list must be refilled because the new content view starts empty.
		if (ID == R.id.mg_togglemap) {
			ToggleMap = !ToggleMap;
			LoadContent();
			AddWaypoints();
			return true;
		}

		if (ID == R.id.mg_startsearch) {
			StartSearch(this, list);
			return true;
		}

		// ************************************************
		// Open
		// Rename
		// Delete
		// ************************************************

		if (ID == R.id.mg_around) {
			final WAYPOINT wu = GetWuSelected();
			if (wu == null) return false;
			final Context ct = this;
			Func.Alert(this, Act_Main.ttitle, getString(R.string.distance), true, true, "3", new Func.AlertResponse(this) {
				@Override
				public void Answer(final String distanceText) {
					if (distanceText == null) return;
					try {
						final float Distance = Float.valueOf(distanceText);
						Func.Alert(ct, Act_Main.ttitle, getString(R.string.waypoints), true, true, "90", new Func.AlertResponse(ct) {
							@Override
							public void Answer(String countText) {
								if (countText == null) return;
								try {
									float Num = Float.valueOf(countText);
									if(Num < 0) Num = 3.0f;

									TRACK T = GetTrackFromWaypoint(ct, wu, 1, Distance, Num, null);
									if(T != null) {
										int saved = Act_Tracks.SaveTrack(Func.UniqueNameTime(Func.GetTracksRoot().toString(), "around_", ".xml"), T, null, null);
										if(saved == 1) Func.OK(ct);
									}
								} catch (Throwable q) {
									Func.Fail(ct);
								}
							}
						}, null);
					} catch (Throwable q) {
						Func.Fail(ct);
					}
				}
			}, null);
			return true;
		}

		if (ID == R.id.mg_open) {
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			MyListItem li = list.get(WaypointSelected);
			if (li == null) return false;
			if (li.x == null) return false;

			// Only categories open: the root moves to the category, then a new screen lists it on
			// resume; a waypoint row returns true with no action.
			if (IsCategory(li.x)) {
				Func.Click(this);
				CurrentWaypointRoot = li.x;
				Func.Start(this, Act_Waypoints.class);
				return true;
			}
			return true;
		}

		// Copy and cut only mark the element; nothing in the tree changes until paste.
		if (ID == R.id.mg_copy) {
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			MyListItem li = list.get(WaypointSelected);
			Copy = li.x;
			InCut = false;
			Func.OK(this);
			return true;
		}

		if (ID == R.id.mg_cut) {
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			MyListItem li = list.get(WaypointSelected);
			Copy = li.x;
			InCut = true;
			Func.OK(this);
			return true;
		}

		// The new category has no children yet, so the name "c" is what makes IsCategory treat it
		// as a category.
		if (ID == R.id.mg_category) {
			if (CurrentWaypointRoot == null) return false;
			XMLElement c = new XMLElement(CurrentWaypointRoot, "c");
			c.FindVariableZ("n", false, true).SetValue(getString(R.string.category));
			CurrentWaypointRoot.AddElement(c);
			SaveWP(this);
			return true;
		}

		// Adds a waypoint at the current GPS position with the default name and saves.
		if (ID == R.id.mg_waypointaddcp) {
			if (CurrentWaypointRoot == null) return false;
			XMLElement w = new XMLElement(CurrentWaypointRoot, "w");
			GpsInformation.Current.p.ToElement(w);
			w.FindVariableZ("n", false, true).SetValue(getString(R.string.nwaypoint));
			CurrentWaypointRoot.AddElement(w);
			SaveWP(this);
			return true;
		}

		// The new element gets only a default name and is not saved here; the editor then works on
		// that same live element.
		if (ID == R.id.mg_waypointaddxyz) {
			if (CurrentWaypointRoot == null) return false;
			XMLElement w = new XMLElement(CurrentWaypointRoot, "w");
			w.FindVariableZ("n", false, true).SetValue(getString(R.string.nwaypoint));
			CurrentWaypointRoot.AddElement(w);
			Act_WyEdit.XEditor = w;
			Func.Start(this, Act_WyEdit.class);
			return true;
		}

		// The marked element is duplicated under the current category before the original is
		// removed, so a cut pasted into its own category still works. The original is found by
		// identity in its old parent, and Copy is cleared, allowing one paste per copy or cut.
		if (ID == R.id.mg_paste) {
			if (Copy == null) return false;

			XMLElement P = CurrentWaypointRoot;
			if (P == null) return false;

			XMLElement Par = Copy.GetParent();
			if (Par == null) return false;

			XMLElement nel = Copy.Duplicate(P);

			if (InCut == true) {
				for (int j = 0; j < Par.GetChildren().size(); j++)
					if (Par.GetChildren().get(j) == Copy) {
						Par.GetChildren().remove(j);
						Copy = null;
						break;
					}
			}

			P.AddElement(nel);
			Copy = null;
			Func.OK(this);
			SaveWP(this);
			return true;
		}

		// Opens the editor on the live element of a waypoint row; categories are excluded.
		if (ID == R.id.mg_change) {
			if (CurrentWaypointRoot == null) return false;
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			MyListItem li = list.get(WaypointSelected);
			if (li.x == null) return false;
			if (IsCategory(li.x)) return false;
			Act_WyEdit.XEditor = li.x;
			Func.Start(this, Act_WyEdit.class);
			return true;
		}

		// The prompt is prefilled with the current name; the answer is written into the live
		// element's "n" variable, for categories as well, and SaveWP rebuilds the rows.
		if (ID == R.id.mg_rename) {
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			final MyListItem li = list.get(WaypointSelected);
			String sd = li.n1;
			final Act_Waypoints waypoints = this;
			Func.Alert(this, Act_Main.ttitle, sd, true, true, li.n1, new Func.AlertResponse(this) {
				@Override
				public void Answer(String text) {
					if (text == null) return;
					li.x.FindVariableZ("n", false, true).SetValue(new String(text));
					SaveWP(waypoints);
				}
			}, null);

			return true;
		}

		// After confirmation the element is removed by identity from its parent, taking a
		// category's whole content with it, and the document is saved.
		if (ID == R.id.mg_delete) {
			if (WaypointSelected >= list.size() || WaypointSelected == -1) return false;

			final MyListItem li = list.get(WaypointSelected);
			String sd = String.format(this.getString(R.string.sure_delete), li.n1);
			final Act_Waypoints waypoints = this;
			Func.Alert(this, Act_Main.ttitle, sd, true, true, null, new Func.AlertResponse(this) {
				@Override
				public void Answer(String text) {
					XMLElement p = li.x.GetParent();
					if (p == null) return;
					for (int j = 0; j < p.GetChildren().size(); j++)
						if (p.GetChildren().get(j) == li.x) {
							p.GetChildren().remove(j);
							break;
						}
					SaveWP(waypoints);
				}
			}, null);

			return true;
		}

		return false;
	}

	/**
	 * Depth first: categories expand recursively, so empty ones add nothing, and every other
	 * element is read as a waypoint.
	 */
	private static void GetAllAddRoot(XMLElement e, ArrayList<WAYPOINT> wu) {
		if (IsCategory(e)) {
			int nc = e.GetChildren().size();
			for (int i = 0; i < nc; i++)
				GetAllAddRoot(e.GetChildren().get(i), wu);
			return;
		}
		WAYPOINT ee = new WAYPOINT();
		ee.FromElement(e);
		wu.add(ee);
	}

	/**
	 * Reads the file afresh from disk instead of the shared document, so it covers all levels,
	 * leaves CurrentWaypointRoot untouched and excludes unsaved in-memory changes.
	 */
	public static ArrayList<WAYPOINT> GetAll() {
		ArrayList<WAYPOINT> wu = new ArrayList<WAYPOINT>(0);
		XML xu = new XML(Func.GetWaypointsXML());
		XMLElement root = xu.GetRootElement();

		int nc = root.GetChildren().size();
		for (int i = 0; i < nc; i++)
			GetAllAddRoot(root.GetChildren().get(i), wu);

		return wu;
	}

	/**
	 * Builds an export path from the waypoint name, e.g. name "Home" and ext ".gpx" give export
	 * root plus "/Home.gpx"; if that file exists or there is no name, a unique "wp_" name based on
	 * time is used instead. Returns "" when there is no export root.
	 */
	public static String PickAWyFile(WAYPOINT wu, String ext) {
		String s = new String("");
		File fu = Func.GetExportRoot();
		if (fu == null) return s;

		s = fu.toString();
		s = s + '/';
		if (wu.n != null) s = s + wu.n;
		s = s + ext;

		File fn = new File(s);
		if (fn.exists() || wu.n == null) {
			fu = new File(Func.UniqueNameTime(Func.GetExportRoot().toString(), "wp_", ext));
			s = fu.toString();
		}

		return s;
	}

	/**
	 * One tab-separated line: the two ToString fields 0 and 1 in XYZMode, altitude with one
	 * decimal so 12.34 becomes "12.3", the name, then CRLF; null gives "".
	 */
	public static String FormatOutputWaypoint(WAYPOINT wy) {
		if (wy == null) return new String("");
		String s = new String();
		s = s + wy.ToString(false, true, 0, Settings.XYZMode);
		s = s + "\t";
		s = s + wy.ToString(false, true, 1, Settings.XYZMode);
		s = s + "\t";
		s = s + String.format("%.1f", wy.z);
		s = s + "\t";
		if (wy.n != null) s = s + wy.n;
		s = s + "\r\n";
		return s;
	}

	/**
	 * Writes the track as KML to a unique file in the export folder and offers it to other apps
	 * through a share chooser with a file URI; 1 on success, 0 on any thrown error.
	 */
	public static int WyExportBT(Context ctx, TRACK T, boolean UseWypsKML) {
		if (T == null) return 0;
		try {
			String ut = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".kml");

			Act_Tracks.ExportTrack_KML("Track", T, ut, null, false, UseWypsKML, true);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/vnd.google-earth.kml+xml");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ut));

			ctx.startActivity(Intent.createChooser(intent, "Send File"));

			return 1;
		} catch (Throwable y) {}
		return 0;
	}

	/**
	 * Same share flow for one waypoint; ForSending true keeps the KML export from opening the
	 * export-type screen.
	 */
	public static boolean WyExportBT(Context ctx, WAYPOINT wu) {
		if (wu == null) return false;
		try {
			String ut = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".kml");

			WyExportKML(ctx, wu, ut, true);

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("application/vnd.google-earth.kml+xml");
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ut));
			ctx.startActivity(Intent.createChooser(i, "Send File"));
			return true;
		} catch (Throwable y) {}
		return false;
	}

	/**
	 * Writes the header and one formatted line to a name-based TXT file, then opens the
	 * export-type screen with its path.
	 */
	public static boolean WyExportTXT(Context ctx, WAYPOINT wu) {
		if (wu == null) return false;

		String wf = PickAWyFile(wu, ".txt");

		if (wf == null) return false;
		try {
			File fu = new File(wf);
			fu.delete();

			FileOutputStream fs = new FileOutputStream(fu);

			fs.write(Header.getBytes());
			String a = FormatOutputWaypoint(wu);
			if (a != null) fs.write(a.getBytes());

			fs.close();

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * UseWF overrides the generated "wyps_" file name; the header is followed by one line per
	 * waypoint.
	 */
	public static boolean WyExportTXT(Context ctx, ArrayList<WAYPOINT> wyps, String UseWF) {
		if (wyps == null) return false;

		String wf = UseWF;
		if (wf == null) wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".txt");
		if (wf == null) return false;

		try {
			File fu = new File(wf);
			fu.delete();

			FileOutputStream fs = new FileOutputStream(fu);

			fs.write(Header.getBytes());
			for (int i = 0; i < wyps.size(); i++) {
				String a = FormatOutputWaypoint(wyps.get(i));
				if (a != null) fs.write(a.getBytes());
			}
			fs.close();

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * The content is the stored waypoints file reloaded from disk with its root renamed
	 * "waypoints"; wyps is only checked for null.
	 */
	public static boolean WyExportXML(Context ctx, ArrayList<WAYPOINT> wyps, String UseWF) {
		if (wyps == null) return false;

		String wf = UseWF;
		if (wf == null) wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".xml");
		if (wf == null) return false;

		try {
			File fu = new File(wf);
			fu.delete();

			String wfx = Func.GetWaypointsXML();
			XML xu = new XML(wfx);
			xu.GetRootElement().SetName("waypoints");

			xu.Save(wf);

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * Writes one Placemark with name, a fixed description and coordinates; ff overrides the
	 * name-based path, and ForSending skips the export-type screen.
	 */
	public static boolean WyExportKML(Context ctx, WAYPOINT wu, String ff, boolean ForSending) {
		if (wu == null) return false;

		String wf;
		if(ff != null) {
			wf = new String(ff);
		} else {
			wf = PickAWyFile(wu, ".kml");
		}
		if (wf == null) return false;

		try {
			new File(wf).delete();

			XML xu = new XML(wf);

			XMLElement root = xu.GetRootElement();
			root.SetName("kml");
			root.AddVariable("xmlns", "http://earth.google.com/kml/2.1");
			XMLElement Placemark = root.FindElementZ("Placemark", false, true);

			XMLElement name = Placemark.FindElementZ("name", false, true);
			if (wu.n != null) name.AddContent(wu.n);

			XMLElement description = Placemark.FindElementZ("description", false, true);
			description.AddContent("Waypoint exported by Turbo GPS");

			XMLElement Point = Placemark.FindElementZ("Point", false, true);
			XMLElement coordinates = Point.FindElementZ("coordinates", false, true);

			// Coordinates go out as x, y, z, i.e. longitude, latitude, altitude as KML orders
			// them, so x 10.5, y 45.2, z 0.0 give "10.5,45.2,0.0".
			String cs = String.format("%s,%s,%s", String.valueOf(wu.x), String.valueOf(wu.y), String.valueOf(wu.z));
			coordinates.AddContent(cs);

			xu.Save(wf);

			if(ForSending == false) {
				Act_ExportType.FilePath = new String(wf);
				Func.Start(ctx, Act_ExportType.class);
			}

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * LOC output: lat from y, lon from x, the name as the "id" variable, and a fixed type.
	 */
	public static boolean WyExportLOC(Context ctx, WAYPOINT wu) {
		if (wu == null) return false;

		String wf = PickAWyFile(wu, ".loc");

		if (wf == null) return false;
		try {
			new File(wf).delete();

			XML xu = new XML(wf);

			XMLElement root = xu.GetRootElement();
			root.SetName("loc");
			root.AddVariable("version", "1.0");
			root.AddVariable("src", "Turbo GPS");

			XMLElement waypoint = root.FindElementZ("waypoint", false, true);

			XMLElement name = waypoint.FindElementZ("name", false, true);
			if (wu.n != null) name.AddVariable("id", wu.n);

			XMLElement coord = waypoint.FindElementZ("coord", false, true);
			coord.FindVariableZ("lat", false, true).SetValue(String.valueOf(wu.y));
			coord.FindVariableZ("lon", false, true).SetValue(String.valueOf(wu.x));

			XMLElement type = waypoint.FindElementZ("type", false, true);
			type.AddContent("Geocache");

			xu.Save(wf);

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * GPX output: one wpt with lat from y, lon from x, ele from z and the name.
	 */
	public static boolean WyExportGPX(Context ctx, WAYPOINT wu) {
		if (wu == null) return false;

		String wf = PickAWyFile(wu, ".gpx");

		if (wf == null) return false;

		try {
			new File(wf).delete();

			XML xu = new XML(wf);

			XMLElement root = xu.GetRootElement();
			root.SetName("gpx");
			root.AddVariable("version", "1.0");
			root.AddVariable("creator", "Turbo GPS");

			XMLElement wpt = root.FindElementZ("wpt", false, true);
			wpt.FindVariableZ("lat", false, true).SetValue(String.valueOf(wu.y));
			wpt.FindVariableZ("lon", false, true).SetValue(String.valueOf(wu.x));

			XMLElement ele = wpt.FindElementZ("ele", false, true);
			ele.AddContent(String.valueOf(wu.z));

			XMLElement name = wpt.FindElementZ("name", false, true);
			if (wu.n != null) name.AddContent(wu.n);

			xu.Save(wf);

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * One Placemark per waypoint under a Document element; ctx may be null to write the file only,
	 * and ForSending skips the export-type screen.
	 */
	public static boolean WyExportKML(Context ctx, ArrayList<WAYPOINT> wyps, String UseWF, boolean ForSending) {
		if (wyps == null) return false;

		String wf = UseWF;
		if (wf == null) wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".kml");
		if (wf == null) return false;

		try {
			new File(wf).delete();

			XML xu = new XML(wf);

			XMLElement root = xu.GetRootElement();
			root.SetName("kml");
			root.AddVariable("xmlns", "http://earth.google.com/kml/2.1");

			XMLElement Document = root.FindElementZ("Document", false, true);

			for (int i = 0; i < wyps.size(); i++) {
				WAYPOINT wu = wyps.get(i);

				XMLElement Placemark = new XMLElement(Document, "Placemark");
				Document.AddElement(Placemark);

				XMLElement name = Placemark.FindElementZ("name", false, true);
				if (wu.n != null) name.AddContent(wu.n);

				XMLElement description = Placemark.FindElementZ("description", false, true);
				description.AddContent("Waypoint exported by Turbo GPS");

				XMLElement Point = Placemark.FindElementZ("Point", false, true);
				XMLElement coordinates = Point.FindElementZ("coordinates", false, true);
				String cs = String.format("%s,%s,%s", String.valueOf(wu.x), String.valueOf(wu.y), String.valueOf(wu.z));
				coordinates.AddContent(cs);

				// Stamp is in milliseconds and only positive values get a TimeStamp; the fields
				// come from the local time zone, and because getMonth counts from 0, January
				// prints as "01".
				if(wu.Stamp > 0) {
					XMLElement TimeStamp = Placemark.FindElementZ("TimeStamp", false, true);
					XMLElement When = TimeStamp.FindElementZ("when", false, true);

					GregorianCalendar gc = new GregorianCalendar();
					gc.setTimeInMillis(wu.Stamp);

					Date d = gc.getTime();

					int ye = d.getYear() + 1900; // comes in 0
					int mo = d.getMonth() + 1; // comes in 0
					int da = d.getDate(); // 1-31
					int ho = d.getHours();
					int mm = d.getMinutes();
					int ss = d.getSeconds();

					String ws = String.format("%04d-%02d-%02dT%02d:%02d:%02d", ye, mo, da, ho, mm, ss);
					When.AddContent(ws);
				}
			}

			xu.Save(wf);

			if (ctx != null) {
				if(ForSending == false) {
					Act_ExportType.FilePath = new String(wf);
					Func.Start(ctx, Act_ExportType.class);
				}
			}

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * GPX with one wpt per waypoint directly under the root, written to a unique "wyps_" file.
	 */
	public static boolean WyExportGPX(Context ctx, ArrayList<WAYPOINT> wyps) {
		if (wyps == null) return false;

		String wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".gpx");
		if (wf == null) return false;

		try {
			new File(wf).delete();

			XML xu = new XML(wf);

			XMLElement root = xu.GetRootElement();
			root.SetName("gpx");
			root.AddVariable("version", "1.0");
			root.AddVariable("creator", "Turbo GPS");

			for (int i = 0; i < wyps.size(); i++) {
				WAYPOINT wu = wyps.get(i);

				XMLElement wpt = new XMLElement(root, "wpt");
				root.AddElement(wpt);

				wpt.FindVariableZ("lat", false, true).SetValue(String.valueOf(wu.y));
				wpt.FindVariableZ("lon", false, true).SetValue(String.valueOf(wu.x));

				XMLElement ele = wpt.FindElementZ("ele", false, true);
				ele.AddContent(String.valueOf(wu.z));

				XMLElement name = wpt.FindElementZ("name", false, true);
				if (wu.n != null) name.AddContent(wu.n);
			}

			xu.Save(wf);

			Act_ExportType.FilePath = new String(wf);
			Func.Start(ctx, Act_ExportType.class);

			return true;
		} catch (Throwable q) {}

		return false;
	}

	/**
	 * Runs an import through the track operation framework; every point of every imported track
	 * becomes a waypoint element directly in the current category. Returns at once when no
	 * category is loaded; status 0 shows Fail, 1 OK and 2 Cancel.
	 */
	public static void ImportTrack(Activity ct, String s) {
		if (CurrentWaypointRoot == null) return;
		Act_Tracks.TrackFinish TS = new Act_Tracks.TrackFinish() {
			@Override
			public void OnFinish(int ST) {
				if (ST == 0) Func.Fail(ct);
				if (ST == 1) Func.OK(ct);
				if (ST == 2) Func.Cancel(ct);
			}
		};

		Act_Tracks.TrackOperation TOP = new Act_Tracks.TrackOperation() {
			@Override
			public int ExecuteOperation(TRACK track, String s, MyHandler h) {
				ArrayList<TRACK> T = null;

				// The file extension picks the importer; any other extension leaves T null and the
				// operation returns 0.
				if (s.endsWith(".loc")) T = Act_Tracks.ImportLOC(s, h);
				else if (s.endsWith(".gpx")) T = Act_Tracks.ImportGPX(s, h);
				else if (s.endsWith(".kml")) T = Act_Tracks.ImportKML_PullX(s, h, null, true);

				if (T == null) return 0;

				// Insert all tracks like they are waypoints...
				for (int i = 0; i < T.size(); i++) {
					TRACK t = T.get(i);
					// A null track returns 0 without saving, while points appended before it stay
					// in the in-memory document.
					if (t == null) return 0;
					for (int y = 0; y < t.w.size(); y++) {
						WAYPOINT wu = t.w.get(y);
						XMLElement w = new XMLElement(Act_Waypoints.CurrentWaypointRoot, "w");
						wu.ToElement(w);
						Act_Waypoints.CurrentWaypointRoot.AddElement(w);
					}
				}

				SaveWP(null);

				// ct is finished only after the save, closing the screen that started the import.
				ct.finish();
				return 1;
			}
		};

		Act_Tracks.BeginTrackExecuteOperation(null, ct, ct.getString(R.string.importing), s, s, true, TS, TOP);

		return;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Forwards to onListItemClick with the screen's own list view.
		ListView lv = (ListView) findViewById(android.R.id.list);
		onListItemClick(lv, arg1, arg2, arg3);
	}

	/**
	 * A category tap opens it in a new screen; a waypoint tap checks the row, drops a marker on
	 * the map when there is one, and opens the context menu for it.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= list.size()) return;
		WaypointSelected = position;
		MyListItem li = list.get(WaypointSelected);
		if (IsCategory(li.x)) {
			Func.Click(this);
			CurrentWaypointRoot = li.x;
			Func.Start(this, Act_Waypoints.class);
		} else {
			l.setItemChecked(position, true);
			Func.Click(this);
			AddWaypoint(GetWuSelected());
			openContextMenu(l);
			return;
		}
	}

	/**
	 * Set by the list screen just before calling GenericWypFunction and cleared at its start.
	 */
	public static boolean GenericWypFunctionCallFromWaypoints = false; // let waypoint function work once for it

	/**
	 * Per-waypoint actions for any screen, working on a copy of ww; returns true when the action
	 * was handled and false when nothing was done or the ID is unknown.
	 */
	public static boolean GenericWypFunction(Activity ct, WAYPOINT ww, int ID) {

		boolean CallFromW = false;
		if (Act_Waypoints.GenericWypFunctionCallFromWaypoints == true) CallFromW = true;

		GenericWypFunctionCallFromWaypoints = false;

		if (ct == null) return false;

		// Cancel with no waypoint passes a null name, disabling every proximity alert.
		if (ww == null && ID == R.id.mg_appretrcancel) {
			if (GpsInformation.DisableAllProximityAlerts(null))
				Func.OK(ct);
			else
				Func.NoIt(ct);
			return true;
		}

		if (ww == null) return false;

		// Rejects a 0 in either coordinate and any value of 400 or more.
		if (ww.x == 0 || ww.y == 0) return false;

		if (ww.x >= 400) return false;
		if (ww.y >= 400) return false;

		// Changes to wu such as geo or z never reach the caller's waypoint; write-backs go through
		// ww or the selected element explicitly.
		final WAYPOINT wu = new WAYPOINT(ww);

		if (ID == R.id.mg_streetview) {
			Act_StreetView.wp = new WAYPOINT(wu);
			Func.Start(ct, Act_StreetView.class);
			return true;
		}

		if (ID == R.id.mg_googlegeo) {
			// An existing geocoding result is cleared instead of looked up again
			if (wu.geo != null && CallFromW == true && Act_Waypoints.ThisActivity != null && wu.geo.length() > 0) {
				XMLElement e = Act_Waypoints.ThisActivity.GetWuSelectedX();
				if (e != null) {
					e.FindVariableZ("geo", false, true).SetValue("");
					SaveWP(Act_Waypoints.ThisActivity);
				}
				Func.Msg(ct, ct.getString(R.string.off));
				return true;
			}

			String g = GoogleDirections.GetGeocoding(ct, wu);
			// A null or empty lookup result ends the action with nothing changed.
			if (g == null) return true;
			if (g.length() == 0) return true;
			Func.Msg(ct, g);
			wu.geo = g;

			if (CallFromW == true && Act_Waypoints.ThisActivity != null) {

				XMLElement e = Act_Waypoints.ThisActivity.GetWuSelectedX();

				ww.geo = g;
				// With an empty name the geocode becomes the name and no geo value is written,
				// e.g. name "" and result "X" store name "X".
				if (ww.n == null || ww.n.length() == 0) {
					ww.geo = null;
					ww.n = g;
				}

				if (e != null) {
					e.FindVariableZ("n", false, true).SetValue(new String(ww.n));
					if(ww.geo != null) {
						e.FindVariableZ("geo", false, true).SetValue(new String(ww.geo));
					}
					SaveWP(Act_Waypoints.ThisActivity);
				}
			}

			MapStatics.Zoom_WU = new WAYPOINT(wu);
			Func.StartMap(ct);
			return true;
		}

		if (ID == R.id.mg_googleelev) {
			double alt = GoogleDirections.GetElevation(ct, wu);
			// An elevation of 0 is treated as no result.
			if (alt == 0) return true;
			Func.Msg(ct, String.valueOf(alt));
			wu.z = alt;
			if (CallFromW == true && Act_Waypoints.ThisActivity != null) {
				XMLElement e = Act_Waypoints.ThisActivity.GetWuSelectedX();
				if (e != null) {
					e.FindVariableZ("z", false, true).SetValue(String.valueOf(alt));
					SaveWP(Act_Waypoints.ThisActivity);
				}
			}

			MapStatics.Zoom_WU = new WAYPOINT(wu);
			Func.StartMap(ct);
			return true;
		}

		// Removes all AR markers, creating the list first if it does not exist.
		if (ID == R.id.mg_ardeleteall) {
			if (ArMain.m == null) ArMain.m = new ArrayList<ArMain.MARKER>(0);
			ArMain.m.clear();
			Func.Msg(ct, ct.getString(R.string.ok));
			return true;
		}

		if (ID == R.id.mg_ardelete) {
			if (ArMain.m == null) ArMain.m = new ArrayList<ArMain.MARKER>(0);
			WAYPOINT wy = new WAYPOINT();
			for (int i = 0; i < ArMain.m.size(); i++) {
				wy.x = ArMain.m.get(i).x;
				wy.y = ArMain.m.get(i).y;
				// Removes only the first marker within 0.001 of the waypoint as measured by
				// Func.kmLen2D.
				if (Func.kmLen2D(wy, wu) <= 0.001) {
					ArMain.m.remove(i);
					Func.Msg(ct, ct.getString(R.string.ok));
					break;
				}
			}
			return true;
		}

		if (ID == R.id.mg_aradd) {
			if (ArMain.m == null) ArMain.m = new ArrayList<ArMain.MARKER>(0);
			// Adds the waypoint as an AR marker and opens the AR view.
			ArMain.MARKER ma = wu.GetAnArMarker();
			ArMain.m.add(ma);
			Func.StartAr(ct);
			return true;
		}

		if (ID == R.id.mg_txt) {
			return WyExportTXT(ct, wu);
		}

		if (ID == R.id.mg_kml) {
			return WyExportKML(ct, wu, null, false);
		}

		if (ID == R.id.mg_loc) {
			return WyExportLOC(ct, wu);
		}

		if (ID == R.id.mg_gpx) {
			return WyExportGPX(ct, wu);
		}

		if (ID == R.id.mg_wy2sim) {
			TRACK T = GetTrackFromWaypoint(ct, wu, 2, 0, 0, null);
			// ct is finished even when no track was built.
			if(T != null) Act_Tracks.SimulateTrack(ct, T);
			if(ct != null) ct.finish();
			return true;
		}

		if (ID == R.id.mg_playback) {
			// Uses ww.wav directly; with no sound the action reports false.
			if (ww.wav == null) return false;
			Func.PlayIt(ct, ww.wav);
			return true;
		}

		if (ID == R.id.mg_viewinmap) {
			MapStatics.Zoom_WU = new WAYPOINT(wu);
			Func.StartMap(ct);
			ct.finish();
			return true;
		}

		if (ID == R.id.mg_gothis) {
			return GoToWaypoint(ct, wu);
		}

		if (ID == R.id.mg_godist) {
			Act_WyGoDistance.wy = wu;
			Func.Start(ct, Act_WyGoDistance.class);
			return true;
		}

		if (ID == R.id.mg_gogoogle) {
			Func.GoWithGoogleDirections(ct, wu);
		}

		if (ID == R.id.mg_goexternal) {
			Func.GoExternal(ct, wu);
		}

		if (ID == R.id.mg_fromthis) {
			Func.FromThis = wu;
			Func.OK(ct);
			return true;
		}

		if (ID == R.id.mg_adddest) {
			Func.AddedDestinations.add(wu);
			Func.OK(ct);
			return true;
		}

		if (ID == R.id.mg_tothis) {
			Func.FromTo(ct, wu);
			return true;
		}

		if (ID == R.id.mg_approach || ID == R.id.mg_retreat || ID == R.id.mg_appretr) {
			// Alerts already set for this name are removed first, so a waypoint has at most one
			// set from here.
			GpsInformation.DisableAllProximityAlerts(wu.n);

			Func.Alert(ct, Act_Main.ttitle, ct.getString(R.string.radius), true, true, "100", new Func.AlertResponse(ct) {
				@Override
				public void Answer(String text) {
					if (text == null) return;
					try {
						float radius = Float.valueOf(text);

						// A negative radius becomes the default of 100.
						if (radius < 0) radius = 100;

						Intent notificationIntent = new Intent(this.ct, WpProximity.class);

						// Add data to be passed back to the receiver
						Bundle bu = new Bundle();
						bu.putString("n", wu.n);
						notificationIntent.putExtras(bu);
						// Data unique to the name keeps the PendingIntents of different waypoints
						// from matching each other, since request code and flags are both 0.
						notificationIntent.setData(Uri.fromParts("wp", "" + wu.n, null));

						PendingIntent contentIntent = PendingIntent.getBroadcast(this.ct, 0, notificationIntent, 0);

						Act_Main.WAYPOINTPROXIMITYALARM a = new Act_Main.WAYPOINTPROXIMITYALARM();
						a.pi = contentIntent;
						a.wy = new WAYPOINT(wu);
						a.rad = radius;
						// Type stays 0 for the combined approach-and-retreat item; approach sets 1
						// and retreat 2.
						a.Type = 0;

						if (ID == R.id.mg_approach) a.Type = 1;
						if (ID == R.id.mg_retreat) a.Type = 2;

						// An expiration of -1 means the alert never expires.
						Act_Main.lm.addProximityAlert(wu.y, wu.x, radius, -1, contentIntent);
						Act_Main.WyAlarms.add(a);

						Func.OK(this.ct);
					} catch (Throwable w) {
						Func.Fail(this.ct);
					}
				}
			}, null);
			return true;
		}

		if (ID == R.id.mg_appretrcancel) {
			if (GpsInformation.DisableAllProximityAlerts(wu.n))
				Func.OK(ct);
			else
				Func.NoIt(ct);
			return true;
		}

		return false;
	}

	/**
	 * A long press on a category opens its menu and consumes the event; on a waypoint it returns
	 * false so the registered context menu opens as usual, with WaypointSelected already set.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= list.size()) return false;
		WaypointSelected = position;
		MyListItem li = list.get(WaypointSelected);
		if (IsCategory(li.x)) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			if (lv != null) openContextMenu(lv);
			return true;
		}
		return false;
	}

}
