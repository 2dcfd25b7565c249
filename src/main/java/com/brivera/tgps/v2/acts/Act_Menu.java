/*
 * Shows the app's main grid of 22 entries and sends each tap to another screen, or to starting or
 * stopping recording, playback or point capture. onResume rebuilds the grid every time through
 * CreateTheMenu and FillTheMenu, so the labels of the recording and capture entries follow the
 * current Running.RunningMethod and PoiCapturing.CaptureMode. A tap on entry 5 stores its position
 * in the static PositionContextMenu and opens a context menu. CreateContextMenu fills that menu by
 * RunningMethod, and ContextItemSelected acts on the chosen item. While the shared flag
 * Act_Main.ReturnToMain is set, the screen finishes instead of showing itself.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brivera.ar.ArMain;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.PoiCapturing;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.internet.Act_Tracking;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.Func2;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Act_Menu extends Activity implements AdapterView.OnItemClickListener {

	GridView grid = null;
	public ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	public MySimpleAdapter notes = null;
	public Context ct = null;

	/**
	 * Position of the last tapped entry. CreateContextMenu inflates a menu only when it is 5, so
	 * it must be set before openContextMenu is called, as ListItemClick does. Being static, it
	 * keeps its value across instances of this activity.
	 */
	static int PositionContextMenu = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Func.Localize(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);
		ct = this;
		grid = (GridView) findViewById(R.id.android_grid);
		this.setTitle(this.getString(R.string.mb0_1));
	}

	@Override
	public void onResume() {
		super.onResume();
		Func.ReleaseAdsIfTemp(this);
		// While ReturnToMain is set, this screen closes itself on resume instead of rebuilding, so
		// a failed menu build on this or the catalog screen also closes the other.
		if (Act_Main.ReturnToMain)
			this.finish();
		else
			CreateTheMenu(this);
	}

	/**
	 * Rebuilds list in place with one item per index 0 to 21, so the index is the menu position
	 * that ListItemClick switches on. It returns false when grid is not set yet, or when building
	 * any item throws, such as on a missing string resource. A throw leaves list holding only the
	 * items built before it. Clearing first keeps repeated resumes from stacking copies.
	 */
	public boolean FillTheMenu(Context ct, ArrayList<MyListItem> list) {
		if (grid != null) {
			grid.setOnItemClickListener(this);
			list.clear();
			for (int i = 0; i < 22; i++) {
				try {
					MyListItem li = new MyListItem();

					if (i == 0) li.n1 = ct.getString(R.string.mb1_2);
					if (i == 1) li.n1 = ct.getString(R.string.mb0_2);
					if (i == 2) {
						li.n1 = ct.getString(R.string.mb0_3);
						// Result is not used; the call only probes Play Services
						GooglePlayServicesUtil.isGooglePlayServicesAvailable(ct);
					}
					if (i == 3) {
						li.n1 = ct.getString(R.string.mb0_3);
						li.n1 += " v.4";
					}
					if (i == 4) li.n1 = ct.getString(R.string.mb0_4);
					if (i == 5) {
						li.n1 = ct.getString(R.string.mb0_5);
						// The label follows the run state: 1 or 2 gives mb0_5a, 3 gives mb0_5b,
						// and any other value keeps mb0_5.
						if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
							li.n1 = ct.getString(R.string.mb0_5a);
						if (Running.RunningMethod == 3)
							li.n1 = ct.getString(R.string.mb0_5b);
					}
					if (i == 6) {
						li.n1 = ct.getString(R.string.mb0_6);
						if (PoiCapturing.CaptureMode == 1)
							li.n1 = ct.getString(R.string.mb0_6a);
					}
					if (i == 7) li.n1 = ct.getString(R.string.mb0_7);
					if (i == 8) li.n1 = ct.getString(R.string.mb0_8);
					if (i == 9) li.n1 = ct.getString(R.string.mb0_8a);
					if (i == 10) li.n1 = ct.getString(R.string.mb0_8b);
					if (i == 11) li.n1 = ct.getString(R.string.mb0_8c);
					if (i == 12) li.n1 = ct.getString(R.string.augmented_reality);
					if (i == 13) li.n1 = ct.getString(R.string.mb1_3);
					if (i == 14) li.n1 = ct.getString(R.string.wanderer);
					if (i == 15) li.n1 = ct.getString(R.string.mb1_5);
					if (i == 16) li.n1 = ct.getString(R.string.mb1_6);
					if (i == 17) li.n1 = ct.getString(R.string.mb0_9);
					if (i == 18) li.n1 = ct.getString(R.string.help);
					if (i == 19) li.n1 = "View an ad and support me!";
					if (i == 20) li.n1 = ct.getString(R.string.google_directions);
					if (i == 21) li.n1 = ct.getString(R.string.mb0_10);
					if (i == 0) li.n2 = ct.getString(R.string.mb1_2s);
					if (i == 1) li.n2 = ct.getString(R.string.mb0_2s);
					if (i == 2) li.n2 = ct.getString(R.string.mb0_3s);
					if (i == 3) li.n2 = ct.getString(R.string.mb0_3s);
					if (i == 4) li.n2 = ct.getString(R.string.mb0_4s);
					if (i == 5) li.n2 = ct.getString(R.string.mb0_5s);
					if (i == 6) li.n2 = ct.getString(R.string.mb0_6s);
					if (i == 7) li.n2 = ct.getString(R.string.mb0_7s);
					if (i == 8) li.n2 = ct.getString(R.string.mb0_8s);
					if (i == 9) li.n2 = ct.getString(R.string.mb0_8a);
					if (i == 10) li.n2 = String.format("%s,%s", ct.getString(R.string.distance), ct.getString(R.string.area));
					if (i == 11) li.n2 = ct.getString(R.string.mb0_8cs);
					if (i == 12) li.n2 = ct.getString(R.string.camera_around);
					if (i == 12) li.n2 = ct.getString(R.string.mb1_3s);
					if (i == 13) li.n2 = ct.getString(R.string.mb1_3s);
					if (i == 14) li.n2 = ct.getString(R.string.mb1_6s);
					if (i == 17) li.n2 = ct.getString(R.string.mb0_9s);
					if (i == 21) li.n2 = ct.getString(R.string.mb0_10s);
					if (i == 0) li.ib = R.drawable.satellite;
					if (i == 1) li.ib = R.drawable.catalog;
					if (i == 2) li.ib = R.drawable.maps;
					if (i == 3) li.ib = R.drawable.maps;
					if (i == 4) li.ib = R.drawable.sensors;
					if (i == 5) li.ib = R.drawable.record;
					if (i == 6) li.ib = R.drawable.record;
					if (i == 7) li.ib = R.drawable.itrack;
					if (i == 8) li.ib = R.drawable.pursuit;
					if (i == 9) li.ib = R.drawable.nmea;
					if (i == 10) li.ib = R.drawable.target64;
					if (i == 11) li.ib = R.drawable.convert;
					if (i == 12) li.ib = R.drawable.camera;
					if (i == 13) li.ib = R.drawable.flight;
					if (i == 14) li.ib = R.drawable.walk;
					if (i == 15) li.ib = R.drawable.nmea;
					if (i == 16) li.ib = R.drawable.main;
					if (i == 17) li.ib = R.drawable.options;
					if (i == 18) li.ib = R.drawable.help;
					if (i == 19) li.ib = R.drawable.satellite;
					if (i == 20) li.ib = R.drawable.maps;
					if (i == 21) li.ib = R.drawable.satellite;
					// Only n1 and ib reach the adapter, because x and n2 are both nulled here
					// after n2 was set above.
					li.x = null;
					li.n2 = null;
					list.add(li);
				} catch (Throwable ignored) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Registers the grid for context menus before filling it, so the entry 5 menu can open. On a
	 * failed fill it raises ReturnToMain and finishes. Otherwise it binds a new adapter over the
	 * refreshed list and lets the column count fit the screen width.
	 */
	public void CreateTheMenu(Activity xact) {
		Func.BGAds(xact, 2);
		xact.registerForContextMenu(grid);
		boolean filled = FillTheMenu(xact, list);
		if (!filled) {
			Act_Main.ReturnToMain = true;
			xact.finish();
		} else {
			notes = new MySimpleAdapter(xact, R.layout.gridrow, list);
			grid.setAdapter(notes);
			grid.setNumColumns(GridView.AUTO_FIT);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu and Back keys get the same Func.Click call as item taps. The key still goes on
		// to the default handling, so Back still closes the screen.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
			Func.Click(this);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		CreateContextMenu(this, menu, v, menuInfo);
	}

	/**
	 * Handles items from the record, recording and playing menus. It returns true when it acted,
	 * and false for a null item, a submenu header or any other id, so onContextItemSelected
	 * reports unhandled picks.
	 */
	public boolean ContextItemSelected(Activity act, MenuItem item) {
		if (item != null && !item.hasSubMenu()) {

			int ID = item.getItemId();
			if (ID == R.id.mg_endplaying || ID == R.id.mg_endrecording) {
				Running.RunningEnd(act, 0, 0);
				// Ending a run also closes this menu.
				finish();
				return true;
			}

			if (ID == R.id.mg_recordcustom) {
				Func.Start(act, Act_CustomRecord.class);
				return true;
			}

			// Each preset writes four thresholds into Settings before the run starts. Walk, for
			// example, sets speed 2, angle 5, altitude 3 and waypoint reach 10, while fly sets
			// speed 0.
			if (ID == R.id.mg_recordwalk) {
				Settings.TrackChangeSpeed = 2; Settings.TrackChangeAngle = 5; Settings.TrackChangeAltitude = 3; Settings.WpReachMeters = 10;
			}

			if (ID == R.id.mg_recorddrive) {
				Settings.TrackChangeSpeed = 5; Settings.TrackChangeAngle = 10; Settings.TrackChangeAltitude = 20; Settings.WpReachMeters = 15;
			}

			if (ID == R.id.mg_recordfly) {
				Settings.TrackChangeSpeed = 0; Settings.TrackChangeAngle = 5; Settings.TrackChangeAltitude = 10; Settings.WpReachMeters = 20;
			}

			// The three presets share one start call, so the Settings values above must already be
			// written when BeginRun runs.
			if (ID == R.id.mg_recorddrive || ID == R.id.mg_recordfly || ID == R.id.mg_recordwalk) {
				Running.BeginRun(act, true);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return ContextItemSelected(this, item);
	}

	public void CreateContextMenu(Context ct, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater mi = new MenuInflater(ct);
		// Inflates only for entry 5: RunningMethod 0 inflates record_context, 1 inflates
		// recording_context and 3 inflates playing_context. For 2 or any other value the menu
		// stays empty.
		if (mi != null && PositionContextMenu == 5) {
			if (Running.RunningMethod == 0) mi.inflate(R.menu.record_context, menu);
			if (Running.RunningMethod == 1) mi.inflate(R.menu.recording_context, menu);
			if (Running.RunningMethod == 3) mi.inflate(R.menu.playing_context, menu);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the adapter position, is passed on as the position.
		ListItemClick(this, null, view, (int)id, 0);
	}

	public void ListItemClick(Activity act, ListView lunused, View v, int position, long idunused) {
		Func.Click(act);

		// Stored before branching so that the context menu opened below sees 5.
		PositionContextMenu = position;

		if (position == 0) Func.Start(this, Act_Satellites.class);
		else if (position == 1) Func.Start(act, Act_MenuCatalog.class);
		else if (position == 2) { Func.HasStartedMap2 = false; Func.StartMap(act); }
		else if (position == 3) Func.StartMap2(act);
		else if (position == 4) Func.Start(act, Act_MenuSensor.class);
		else if (position == 5) {
			// During playback (method 3), a tap stops it directly with no menu, closes this screen
			// and calls Func.OK. Any other state opens the context menu on the tapped view.
			if (Running.RunningMethod == 3) {
				Running.RunningEnd(act, 0, 0);
				finish();
				Func.OK(act);
			} else act.openContextMenu(v);
		}
		else if (position == 6) {
			// Capture mode 0 opens the capture preferences. Any other mode ends the capture in
			// progress.
			if (PoiCapturing.CaptureMode == 0) Func.Start(act, Act_PoiRecordPreferences.class);
			else {
				// Capture is ended with Act_Main.ThisAct when that is set, and with this activity
				// otherwise. This screen finishes right after.
				Context endContext = Act_Main.ThisAct;
				if (endContext == null) endContext = act;
				PoiCapturing.End(endContext);
				finish();
				Func.OK(act);
			}
		}
		else if (position == 7) Func.Start(act, Act_Tracking.class);
		else if (position == 8) Func.Start(act, Act_Pursuit.class);
		else if (position == 9) Func.Start(act, Act_NmeaServer.class);
		else if (position == 10) {
			// The shared static flag is set before the launch, so it is in place when Act_Map
			// starts.
			MapStatics.CalculatorMode = true;
			Func.Start(act, Act_Map.class);
		}
		else if (position == 11) Func.Start(act, Act_Converter.class);
		else if (position == 12) {
			// Markers are gathered only when the list is empty and the current fix has nonzero x
			// and y, so later taps reuse the markers already built.
			if (ArMain.m == null) ArMain.m = new ArrayList<>(0);
			if (ArMain.m.size() == 0 && GpsInformation.Current.p.x != 0 && GpsInformation.Current.p.y != 0) {
				// The candidates are the saved waypoints plus contacts and Wi-Fi networks with
				// nonzero coordinates. The contacts and networks are added as new WAYPOINT
				// objects.
				ArrayList<WAYPOINT> all = Act_Waypoints.GetAll();
				if (Act_Contacts.AllContacts != null)
					for (int i = 0; i < Act_Contacts.AllContacts.size(); i++) {
						WAYPOINT wy = Act_Contacts.AllContacts.get(i).p;
						if (wy != null)
							if (wy.x != 0 && wy.y != 0) all.add(new WAYPOINT(wy));
					}
				if (Act_WifiAroundList.AllWN != null)
					for (int i = 0; i < Act_WifiAroundList.AllWN.size(); i++) {
						WAYPOINT wy = Act_WifiAroundList.AllWN.get(i);
						if (wy != null)
							if (wy.x != 0 && wy.y != 0) all.add(new WAYPOINT(wy));
					}
				// Each candidate gets its distance from the current fix in Dist. The comparator
				// below sorts on Dist in ascending order and treats a null entry as equal to
				// anything.
				for (int i = 0; i < all.size(); i++) all.get(i).Dist = Func.kmLen2D(GpsInformation.Current.p, all.get(i));
				class DistanceComparator implements Comparator<WAYPOINT> {
					public int compare(WAYPOINT p1, WAYPOINT p2) {
						if (p1 == null || p2 == null) return 0;
						if (p1.Dist < p2.Dist) return -1;
						if (p1.Dist > p2.Dist) return 1;
						return 0;
					}
				}
				// With 8 candidates, the first 5 after sorting become markers; with 3, all 3 do.
				Collections.sort(all, new DistanceComparator());
				// The five nearest points become AR markers
				for (int i = 0; i < all.size(); i++)
					if (i < 5) ArMain.m.add(all.get(i).GetAnArMarker());
			}
			// The AR view starts whether or not any markers were added.
			Func.StartAr(this);
		}
		else if (position == 13) Func.Start(act, Act_Flight.class);
		else if (position == 15) Func.Start(act, Act_NmeaStrings.class);
		else if (position == 16) Func.Start(act, Act_InfoList.class);
		else if (position == 17) Func.Start(act, Act_Preferences.class);
		else if (position == 14) {
			// Sets the wanderer flag and then starts the map through the ct field, which onCreate
			// set to this activity.
			MapStatics.WandererMode = true;
			Func.StartMap(ct);
		}
		else if (position == 18) Func.Start(act, Act_Help.class);
		else if (position == 19) Func2.ShowFull(this);
		else if (position == 20) {
			Act_MapX.Directions = true;
			Func.Start(this, Act_MapX.class);
		}
		else if (position == 21) {
			// The about and translation strings are joined with a CRLF into one message.
			String about = String.format("%s\r\n%s",act.getString(R.string.about),act.getString(R.string.translation));
			Func.Msg(act, about);
		}
	}
}
