/*
 * Lists the track files and subfolders of one storage folder and runs every track action from the
 * list's menus: open, copy or cut and paste, rename, delete, reverse, normalize, interpolate,
 * export, simulate, replay and show on the map. Heavy work runs on a new thread through
 * BeginTrackLoadingOperation and BeginTrackExecuteOperation. That thread posts key 1001 with the
 * total count, key 1002 for each step and key 9999 when done to a MyHandler, whose callback drives
 * a ProgressDialog and sets ShouldCancel once the dialog is gone. Static fields carry state
 * between instances and threads: the folder shown, the selected row, the copy clipboard, the
 * loaded track and the export file name. Static readers and writers convert between the app's own
 * track XML and KML/KMZ, GPX, LOC and text.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyHandler;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.tgps.v2.util.Simulation;
import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLContent;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the list's click and long-click listener. Opening a subfolder sets the static
 * CurrentTrackRoot and starts a new instance of this same activity, so each folder level is its
 * own activity on the back stack.
 */
public class Act_Tracks extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	
	/**
	 * Assigned in onCreate and not reset when the activity finishes, so it may still refer to an
	 * instance that has finished.
	 */
	public static Act_Tracks ThisActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Func.Localize(this);
		Func.SetFull(this, true);
		ThisActivity = this;
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.mb2_2));
		
		// Load content
		LoadContent();
		
		// Check import file
		if(Act_Main.ImportKMLFile != null)
		{
			// A KML file waiting in Act_Main opens the import screen at once; FromWaypoints false
			// marks it as a track import, the same as the mg_import menu item does.
			Act_ImportTracks.FromWaypoints = false;
			Func.Start(this, Act_ImportTracks.class);
		}
		
	}
	
	/**
	 * Loads content
	 */
	public void LoadContent()
	{
		// Cleared first so that it stays null when the list-only layout is chosen. AddTrackToMap
		// reads a null map as the signal to open the full map screen instead of drawing here, and
		// GoTo and AddTrack return early on null.
		mMap = null;
		
		int playServicesStatus = 0;
		
		// Check google play
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// The list-plus-map layout is tried only when ToggleMap is on (flipped by mg_togglemap)
		// and Play services report SUCCESS; every other case uses the plain list.
		if(playServicesStatus == ConnectionResult.SUCCESS && ToggleMap)
		{
			try
			{
				// screenLayout packs several fields together, so masking with
				// SCREENLAYOUT_SIZE_MASK isolates the size class before it is compared with LARGE
				// and XLARGE; normal and small screens keep the list-only layout.
				int currentSize = getResources().getConfiguration().screenLayout;
				boolean largeScreen = false;
				// Map beside the list only on large/xlarge screens
				if((currentSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				{
					largeScreen = true;
				}
				if((currentSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				{
					largeScreen = true;
				}
				if(largeScreen)
				{
					setContentView(R.layout.listandmap);
					// Must follow setContentView, because setUpMapIfNeeded looks up the map
					// fragment inside the listandmap layout just inflated.
					setUpMapIfNeeded();
				}
				else
				{
					setContentView(R.layout.list);
				}
			}
			catch(Throwable ex)
			{
				// Any failure while inflating or setting up the map falls back to the list-only
				// layout, so the screen still opens.
				ex.printStackTrace();
				setContentView(R.layout.list);
			}
		}
		else
		{
			setContentView(R.layout.list);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu and Back both play the click feedback. Back also moves CurrentTrackRoot one level
		// up before the default handling finishes this instance, so the instance below refreshes
		// to the parent folder in its onResume. Every key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
		{
			Func.Click(this);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			BackDir();
		}
		
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			Act_Waypoints.StartSearch(this, list);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Absolute path of the folder being listed, shared by all instances. Null stands for the
	 * default tracks folder, which AddTracks fills in on first use. New-folder, paste and rename
	 * all build their target paths from it.
	 */
	static String CurrentTrackRoot = null;

	@Override
	public void onResume()
	{
		super.onResume();

		Func.ReleaseAdsIfTemp(this);

		// When another screen asked to return to main (after a simulation starts, or after a
		// folder read error), each instance finishes as it resumes, which unwinds the whole stack
		// of folder screens.
		if (Act_Main.ReturnToMain)
		{
			finish();
		}
		else
		{
			// The listing is rebuilt on every resume, so changes made by other screens or by a
			// deeper folder instance show up.
			AddTracks();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	MySimpleAdapter notes = null;
	/**
	 * Backing rows for the list view. A row's position here is the index kept in TrackSelected, so
	 * this list must stay in the same sorted order as the adapter built from it.
	 */
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	public void AddTracks()
	{
		// Load the list
		ListView lv = (ListView) findViewById(android.R.id.list);
		// Does nothing when the current layout has no list view.
		if(lv != null)
		{
			// Fix the List View
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			Func.BGSet(this, lv, 2);
			// Registering the list for a context menu is what lets openContextMenu in the click
			// handlers show the tracks_context menus.
			registerForContextMenu(lv);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setFastScrollEnabled(true);

			// Empty
			list.clear();
			
			try
			{
				// Open folder names
				if (CurrentTrackRoot == null)
				{
					// The default root is the tracks folder under Func.GetStorageRoot; later
					// visits keep whatever folder the user moved to.
					CurrentTrackRoot = String.format("%s/TurboGPS/tracks", Func.GetStorageRoot().toString());
				}
				
				File fu = new File(CurrentTrackRoot);
				// File.list returns null when the path is not a readable directory; that case just
				// leaves the list empty.
				String[] fis = fu.list();
				if (fis != null)
				{
					int nc = fis.length;
	
					for (int i = 0; i < nc; i++)
					{
						String ff = String.format("%s/%s", CurrentTrackRoot, fis[i]);
	
						File fff = new File(ff);
						
						MyListItem li = new MyListItem();
						// Each row keeps the entry name in n1, a summary in n2, the full path in s
						// and the icon in ib.
						li.n1 = new String(fis[i]);
						
						if(fff.isDirectory())
						{
							int nl = 0;
							String []su = fff.list();
							if(su != null)
							{
								nl = su.length;
							}
							// Folders show how many entries they hold directly: a folder with 3
							// files shows "3 " followed by the mb2_2 text.
							li.n2 = String.format("%d %s", nl, getString(R.string.mb2_2));
						}
						else
						{
							// Files show their size in KB with one decimal: 1536 bytes gives 1536
							// / 1024 = 1.5 KB.
							li.n2 = String.format("%.1f KB", ((float) fff.length()) / 1024.0F);
						}
						li.ib = R.drawable.file;
						li.s = new String(ff);
						
						if(new File(ff).isDirectory() == true)
						{
							// Folders swap the default file icon for the folder icon.
							li.ib = R.drawable.folder;
						}
						
						list.add(li);
					}
				}
			}
			catch(Throwable ex)
			{
				// Any exception while listing asks the stack to return to main, finishes this
				// instance and resets the root, so the next visit starts at the default folder
				// again.
				Act_Main.ReturnToMain = true;
				finish();
				CurrentTrackRoot = null;
				return;
			}

			// Sort the list
			Collections.sort(list, new MyListItem.ItemComparator(1, 0));
			
			// If list is empty
			if(list.isEmpty() == true)
			{
				// Only a message is shown; the empty adapter is still installed below, so the view
				// shows no rows from earlier.
				Func.Msg(this, getString(R.string.no_tracks));
			}
			
			// List Adapter
			notes = new MySimpleAdapter(this, R.layout.row, list);
			lv.setAdapter(notes);

		}
	}
	
	/**
	 * Moves CurrentTrackRoot to its parent but never above the default tracks folder. At that
	 * folder, or on any shorter path, it becomes null, which AddTracks reads as the default.
	 * Example: root/tracks/a/b becomes root/tracks/a, and root/tracks becomes null.
	 */
	public void BackDir()
	{
		if(CurrentTrackRoot != null)
		{
			String wf = String.format("%s/TurboGPS/tracks", Func.GetStorageRoot().toString());
			// The match against the default folder ignores case, and any path shorter than it
			// counts as above the root.
			if(CurrentTrackRoot.equalsIgnoreCase(wf) == true || CurrentTrackRoot.length() < wf.length())
			{
				CurrentTrackRoot = null;
				return;
			}
			else
			{
				int idx = CurrentTrackRoot.lastIndexOf('/');
				// Index -1 means there is no separator and index 0 would leave an empty path; both
				// reset to the default.
				if(idx != -1 && idx != 0)
				{
					CurrentTrackRoot = CurrentTrackRoot.substring(0, idx);
				}
				else
				{
					CurrentTrackRoot = null;
				}
			}
		}
	}
	
	/**
	 * An entry counts as a category exactly when its path is an existing directory; null gives
	 * false.
	 */
	public static boolean IsCategory(String s)
	{
		if(s == null)
		{
			return false;
		}
		
		File fu = new File(s);
		return fu.isDirectory();
	}
	
	/**
	 * Index into list of the row the menu actions work on, with -1 meaning none. Clicks set it and
	 * onPrepareOptionsMenu resets it to -1, so options-menu items that need a row return false.
	 */
	public static int TrackSelected = -1;
	
	// Builds the context menu for the selected item
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// With no valid row selected, no context menu items are added at all.
		if(TrackSelected >= list.size() || TrackSelected == -1)
		{
			return;
		}
		
		MyListItem li = list.get(TrackSelected);
		if(li == null)
		{
			return;
		}
		if(li.s == null)
		{
			return;
		}
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		if(lv == null)
		{
			return;
		}
		
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf != null)
		{
			// Folders get the category menu and files get the track menu.
			if(IsCategory(li.s) == true)
			{
				mf.inflate(R.menu.tracks_context_category, menu);
			}
			else
			{
				mf.inflate(R.menu.tracks_context_track, menu);
			}
		}
	}
	
	/**
	 * Options and context menus share one dispatcher, so every item ID is handled in
	 * onContextItemSelected, whichever menu it came from.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onContextItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu m)
	{
		// The menu is rebuilt from scratch each time so the removals below start from the full
		// item set.
		m.clear();
		TrackSelected = -1;
		
		// Rebuild the options menu
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf != null)
		{
			mf.inflate(R.menu.tracks_menu, m);
		}
		
		// Each RunningMethod value hides two of the three record and end items: 0 keeps only
		// mg_record, 1 and 2 keep only mg_endrecording, 3 keeps only mg_endplaying, and any other
		// value keeps all three.
		if(Running.RunningMethod == 0)
		{
			m.removeItem(R.id.mg_endrecording);
			m.removeItem(R.id.mg_endplaying);
		}
		if(Running.RunningMethod == 1 || Running.RunningMethod == 2)
		{
			m.removeItem(R.id.mg_endplaying);
			m.removeItem(R.id.mg_record);
		}
		if(Running.RunningMethod == 3)
		{
			m.removeItem(R.id.mg_endrecording);
			m.removeItem(R.id.mg_record);
		}
		
		return super.onPrepareOptionsMenu(m);
	}
	
	/**
	 * Output path of the current export. It is set before the background work starts, then read
	 * and cleared by a finish handler, which opens Act_ExportType on it. The finish handler in
	 * BeginTrackExecuteOperation checks it too, so any operation that finishes while it is set
	 * opens the export screen.
	 */
	static String ExportedFileName = null;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if(item == null)
		{
			return false;
		}
		
		// Items that only open a submenu are not actions; returning false lets the system show the
		// submenu.
		if(item.hasSubMenu())
		{
			return false;
		}
		
		int ID = item.getItemId();

		if(ID == R.id.mg_togglemap)
		{
			// Toggling rebuilds the layout and then refills it, because setContentView replaces
			// the list view and its adapter along with it.
			ToggleMap = !ToggleMap;
			LoadContent();
			AddTracks();
			return true;
		}
		
		if(ID == R.id.mg_xexportxml)
		{
			// The whole track tree is exported to one new XML file under the export root. The work
			// runs on a new thread, and the handler shows each file name sent with key 1002.
			ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".xml");
			
			// Create progress dialog
			final ProgressDialog pdlg = new ProgressDialog(this);
			pdlg.setMessage(getString(R.string.exporting));
			pdlg.setTitle(getString(R.string.exporting));
			// The dialog can't be cancelled and this handler never sets ShouldCancel, so the
			// whole-tree export always runs to its end.
			pdlg.setCancelable(false);
			
			final Act_Tracks tracks = this;
			MyHandler.HandlerResponse hr = new MyHandler.HandlerResponse() {
				@Override
				public void Handle(MyHandler caller, int key, long p1, long p2, String p3, String p4)
				{
					if (key == 1002)
					{
						// Show the item being exported
						pdlg.setMessage(p3);
					}
					if(key == 9999)
					{
						// Finished
						pdlg.dismiss();
						// On key 9999 the name is moved to Act_ExportType.FilePath and cleared
						// before the export screen starts, so a later finish does not open it
						// again.
						if(ExportedFileName != null)
						{
							Act_ExportType.FilePath = new String(ExportedFileName);
							ExportedFileName = null;
							Func.Start(tracks, Act_ExportType.class);
						}
					}
				}
			};
			
			// Create scanner
			final MyHandler myh = new MyHandler(this, hr);
			myh.ShouldCancel = false;
			pdlg.show();
			
			// XML scanner
			class ExportTask implements Runnable {
				public MyHandler my = null;

				public void run() {
					// ExportedFileName is read on the worker thread, and the 9999 message is sent
					// only after ExportAllTracks_XML returns.
					ExportAllTracks_XML(ExportedFileName, my);
					
					Message msg = my.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 9999);
					msg.setData(b);
					my.sendMessage(msg);
				}

				ExportTask(MyHandler bb) {
					my = bb;
				}
			}
			new Thread(new ExportTask(myh)).start();
			
			Func.Msg(this, getString(R.string.exporting));
			return true;
		}
		
		if(ID == R.id.mg_startsearch)
		{
			Act_Waypoints.StartSearch(this, list);
			return true;
		}
		
		if(ID == R.id.mg_recordcustom)
		{
			// The custom recording screen replaces this one, so this instance finishes.
			Func.Start(this, Act_CustomRecord.class);
			finish();
			return true;
		}
		
		// The walk, drive and fly presets overwrite the track-change and waypoint-reach thresholds
		// in Settings; all three then start recording in the shared branch below.
		if(ID == R.id.mg_recordwalk)
		{
			Settings.TrackChangeSpeed = 2;
			Settings.TrackChangeAngle = 5;
			Settings.TrackChangeAltitude = 3;
			Settings.WpReachMeters = 10;
			Settings.WpReachSeconds = 3;
		}
		if(ID == R.id.mg_recorddrive)
		{
			Settings.TrackChangeSpeed = 5;
			Settings.TrackChangeAngle = 10;
			Settings.TrackChangeAltitude = 20;
			Settings.WpReachMeters = 15;
			Settings.WpReachSeconds = 10;
		}
		if(ID == R.id.mg_recordfly)
		{
			Settings.TrackChangeSpeed = 0;
			Settings.TrackChangeAngle = 5;
			Settings.TrackChangeAltitude = 10;
			Settings.WpReachMeters = 30;
			Settings.WpReachSeconds = 10;
		}

		if(ID == R.id.mg_recorddrive || ID == R.id.mg_recordfly || ID == R.id.mg_recordwalk)
		{
			// Recording starts with the thresholds just stored.
			Running.BeginRun(this, true);
			return true;
		}
		
		if(ID == R.id.mg_endplaying || ID == R.id.mg_endrecording)
		{
			// Ends the running recording or playback, then refreshes the list from disk.
			Running.RunningEnd(this, 0, 0);
			Func.OK(this);
			AddTracks();
			return true;
		}
		
		if(ID == R.id.mg_clearmap)
		{
			// Empties the list of tracks queued for the map screen.
			MapStatics.TracksInMap.clear();
			Func.OK(this);
			return true;
		}
		
		if(ID == R.id.mg_addtomap)
		{
			// The same bounds check guards every row action, because TrackSelected is static and
			// may be -1 or point past a list that has since shrunk.
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			
			// ZoneMode 0 adds the track as a plain line; mg_addzone below passes 1 instead.
			AddTrackToMap(li.s, 0);
			return true;
		}
		if(ID == R.id.mg_selectsimulation)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			
			// Uses the static overload that takes an Activity, so the track loads under a dialog
			// and the stack returns to main afterwards.
			SimulateTrack(this, li.s);
			return true;
		}
		if(ID == R.id.mg_removedirections)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			
			RemoveDirections(li.s);
			return true;
		}
		if(ID == R.id.mg_addzone)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			
			AddTrackToMap(li.s, 1);
			return true;
		}
		
		if(ID == R.id.mg_import)
		{
			Act_ImportTracks.FromWaypoints = false;
			Func.Start(this, Act_ImportTracks.class);
			return true;
		}
		
		if(ID == R.id.mg_open)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			MyListItem li = list.get(TrackSelected);
			if(li == null)
			{
				return false;
			}
			if(li.s == null)
			{
				return false;
			}
			
			// Opening a folder starts a new instance on the new CurrentTrackRoot. For a file this
			// item does nothing but still reports handled.
			if(IsCategory(li.s) == true)
			{
				// Start click
				Func.Click(this);
				// Open directory
				CurrentTrackRoot = new String(li.s);
				Func.Start(this, Act_Tracks.class);
				return true;
			}
			return true;
		}
		
		if(ID == R.id.mg_copy || ID == R.id.mg_cut)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			// Copy and cut only record the name and full path in the static clipboard; nothing
			// changes on disk until paste, and cut differs only by setting InCut.
			Copy = li.n1;
			CopyFullName = li.s;
			InCut = false;
			if(ID == R.id.mg_cut)
			{
				InCut = true;
			}
			Func.OK(this);
			return true;
		}
		
		if(ID == R.id.mg_folder)
		{
			// A new folder can only be made when a current folder is known.
			if(CurrentTrackRoot == null)
			{
				return false;
			}
			Func.Alert(this, Act_Main.ttitle, getString(R.string.name), true, true, "", new Func.AlertResponse(this) {
				public void Answer(String text) {
					if(text != null)
					{
						try
						{
							File fu = new File(String.format("%s/%s", CurrentTrackRoot, text));
							// mkdir fails when the name already exists or the parent is missing,
							// and that failure is reported; exceptions are swallowed with no
							// feedback.
							if(fu.mkdir() == true)
							{
								Func.OK(ct);
								AddTracks();
							}
							else
							{
								Func.Fail(ct);
							}
						}
						catch(Throwable ex)
						{
							
						}
					}
				} 
			}, null);
			return true;
		}

		if(ID == R.id.mg_paste)
		{
			// Paste needs an earlier copy or cut.
			if(CopyFullName == null || Copy == null)
			{
				return false;
			}
			
			Func.Alert(this, Act_Main.ttitle, getString(R.string.name), true, true, Copy, new Func.AlertResponse(this) {
				public void Answer(String text) {
					if(text != null)
					{
						try
						{
							// The target goes into the folder shown now, under the typed name,
							// which defaults to the copied name.
							String Target = String.format("%s/%s", CurrentTrackRoot, text);
							File fSource = new File(CopyFullName);
					 		File fTarget = new File(Target);
							// copyDirectory is used for files and folders alike. Only on success
							// is a cut source deleted and the clipboard cleared, so a failed paste
							// can be retried.
							if(Func.copyDirectory(fSource, fTarget) == true)
							{
								if(InCut == true)
								{
									Func.Delete(fSource);
								}
								InCut = false;
								CopyFullName = null;
								Copy = null;
								Func.OK(ct);
								AddTracks();
							}
							else
							{
								Func.Fail(ct);
							}
						}
						catch(Throwable ex)
						{
							Func.Fail(ct);
						}
					}
				}
			}, null);
			return true;
		}
		
		if(ID == R.id.mg_rename)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			MyListItem li = list.get(TrackSelected);
			
			String sd = String.format("%s", li.n1);
			
			Func.Alert(this, Act_Main.ttitle, sd, true, true, li.n1, new Func.AlertResponse(this) {
				public void Answer(String text) {
					if(text != null)
					{
						File fz = new File(li.s);
						
						// The new name is placed in CurrentTrackRoot, the folder being shown,
						// where the item itself lives, so a rename never moves an item to another
						// folder.
						String trg = String.format("%s/%s", CurrentTrackRoot, text);
						File nn = new File(trg);
						if(fz.renameTo(nn) == true)
						{
							Func.OK(ct);
							AddTracks();
						}
						else
						{
							Func.Fail(ct);;
						}
					}
				} 
			}, null);
			return true;
		}
		
		if(ID == R.id.mg_delete)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			MyListItem li = list.get(TrackSelected);
			
			String sd = String.format(getString(R.string.sure_delete), li.n1);
			
			// Answer here ignores the returned text and deletes the item whenever it is called,
			// then refreshes the list.
			Func.Alert(this, Act_Main.ttitle, sd, true, true, null, new Func.AlertResponse(this) {
				public void Answer(String text) {
					File fz = new File(li.s);
					// Func.Delete is given folders as well as files.
					if(Func.Delete(fz) == true)
					{
						Func.OK(ct);
					}
					else
					{
						Func.Fail(ct);
					}
					AddTracks();
				} 
			}, null);
			return true;
		}
		
		if(ID == R.id.mg_reverse)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			ReverseTrack(li.s);
			return true;
		}
		
		if(ID == R.id.mg_information)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			
			MyListItem li = list.get(TrackSelected);
			TrackInformation(TrackSelected, li.s);
			return true;
		}
		
		if(ID == R.id.mg_normal || ID == R.id.mg_reversed)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			// Running3D is set before the load so that CalcTrackLen inside TrackRun measures
			// distances in the chosen mode.
			Running.Running3D = false;
			MyListItem li = list.get(TrackSelected);
			TrackRun(TrackSelected, li.s, ID);
			return true;
		}
		
		if(ID == R.id.mg_normal3D || ID == R.id.mg_reversed3D)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			Running.Running3D = true;
			MyListItem li = list.get(TrackSelected);
			TrackRun(TrackSelected, li.s, ID);
			return true;
		}

		if(ID == R.id.mg_kml || ID == R.id.mg_kmz || ID == R.id.mg_loc || ID == R.id.mg_gpxr || ID == R.id.mg_gpxt || ID == R.id.mg_txt ||ID == R.id.mg_kmlwyps)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			MyListItem li = list.get(TrackSelected);
			// The item ID picks the format, and the file name li.n1 becomes the track's name
			// inside KML and GPX.
			ExportTrack(this, li.s, ID, li.n1);
			return true;
		}
		
		if(ID == R.id.mg_intp)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			final MyListItem li = list.get(TrackSelected);
			// Asks for the spacing in meters with a default of 2. A zero or negative entry falls
			// back to 2, and text that isn't a number shows the failure feedback. Func.OK here
			// only confirms the job was started; its outcome comes later through the TrackFinish
			// callback.
			Func.Alert(this, Act_Main.ttitle, "m", true, true, "2", new Func.AlertResponse(this) {
				public void Answer(String text) {
					if(text != null)
					{
						try
						{
							float meters = Float.valueOf(text);
							if(meters <= 0)
							{
								meters = 2;
							}
							InterpolateTrack(li.s, meters, false);
							Func.OK(ct);
						}
						catch(Throwable ex)
						{
							Func.Fail(ct);
						}
					}
				} 
			}, null);

			return true;
		}
		
		// The four normalize items map to the two flags: norm1 neither, norm2 3D only, norm3 Round
		// only, norm4 both.
		if(ID == R.id.mg_norm1 || ID == R.id.mg_norm2 || ID == R.id.mg_norm3 || ID == R.id.mg_norm4)
		{
			if(TrackSelected >= list.size() || TrackSelected == -1)
			{
				return false;
			}
			MyListItem li = list.get(TrackSelected);
			boolean Round = false;
			boolean _3D = false;
			
			if(ID == R.id.mg_norm1)
			{
				Round = false;
				_3D = false;
			}
			if(ID == R.id.mg_norm2)
			{
				Round = false;
				_3D = true;
			}
			if(ID == R.id.mg_norm3)
			{
				Round = true;
				_3D = false;
			}
			if(ID == R.id.mg_norm4)
			{
				Round = true;
				_3D = true;
			}
			
			NormalizeTrack(li.s, Round, _3D);

			return true;
		}

		return false;
	}
	
	/**
	 * Static clipboard shared by all folder instances, so an item cut in one folder can be pasted
	 * after moving to another folder.
	 */
	private static String Copy = null;
	private static String CopyFullName = null;
	private static boolean InCut = false;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ListView lv = (ListView) findViewById(android.R.id.list);
		// Forwards to onListItemClick, which uses the list view itself rather than the adapter
		// view passed in.
		onListItemClick(lv, arg1, arg2, arg3);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		boolean handled = false;
		ListView lv = (ListView) findViewById(android.R.id.list);
		// A long press selects and checks the row, then opens the context menu directly, for files
		// and folders alike.
		if(lv != null && arg2 < list.size() && arg2 != -1)
		{
			TrackSelected = arg2;
			lv.setItemChecked(arg2, true);
			Func.Click(this);
			openContextMenu(lv);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * A short tap on a folder enters it, and a short tap on a file opens its context menu.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if(position >= list.size() || position == -1)
		{
			return;
		}
		TrackSelected = position;
		
		l.setItemChecked(position, true);

		Func.Click(this);
		
		MyListItem li = list.get(TrackSelected);
		if(li == null)
		{
			return;
		}
		if(li.s == null)
		{
			return;
		}
		
		if(IsCategory(li.s) == true)
		{
			// Start click
			Func.Click(this);
			// Open directory
			CurrentTrackRoot = new String(li.s);
			Func.Start(this, Act_Tracks.class);
		}
		else
		{
			openContextMenu(l);
		}
	}
	
	/**
	 * Writes T as the app's track XML: a t root with gd and gt attributes and one p element per
	 * waypoint. Returns 1 on success, 2 when cancelled through hh.ShouldCancel, and 0 on null
	 * input or an error. With UseThis the caller's stream is written and left open; otherwise
	 * output goes to nf plus ".tmp" and is renamed over nf at the end.
	 */
	public static int SaveTrack(String nf, TRACK T, MyHandler hh, PrintStream UseThis)
	{
		if(nf == null)
		{
			return 0;
		}
		if(T == null)
		{
			return 0;
		}
		
		int ret = 1;
		File tmp = new File(nf + ".tmp");
		try
		{
			PrintStream wf = null;
			if(UseThis != null)
			{
				wf = UseThis;
			}
			else
			{
				// Written aside and moved over nf at the end, so a cancel keeps an old file
				wf = new PrintStream(tmp);
			}
	
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<t n=\"\" gd=\"%d\" gt=\"%d\">\r\n", T.GoogleDistance, T.GoogleTime);
			
			// Key 1001 gives the dialog the total waypoint count, so it switches from
			// indeterminate to a bar.
			if(hh != null)
			{
				Message msg = hh.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", T.w.size());
				msg.setData(b);
				hh.sendMessage(msg);
			}
			
			String su = new String("");
			String dire = new String("");
	
			for (int i = 0; i < T.w.size(); i++)
			{
				WAYPOINT wy = T.w.get(i);
				if (wy != null)
				{
					String xs = String.valueOf(wy.x);
					String ys = String.valueOf(wy.y);
					String zs = String.valueOf(wy.z);
					wy.speed.Recalc();
					float KMHSpeed = wy.speed.SpKmH;
					
					String wavx = new String("");
					if(wy.wav != null)
					{
						wavx = wy.wav;
					}
					
					// Waypoints without directions write an empty dr attribute. Directions text
					// goes through XMLEncode so quotes and markup stay inside the attribute value.
					String ds = dire;
					if(wy.directions != null)
					{
						ds = XML.XMLEncode(wy.directions);
					}
					
					// Coordinates, bearing and speed are written with String.valueOf instead of a
					// float format, so the full value is kept and no locale decimal comma appears.
					su += String.format("\t<p x=\"%s\" y=\"%s\" z=\"%s\" c=\"%d\" ca=\"%d\" m=\"%d\" b=\"%s\" s=\"%s\" wav=\"%s\" dr=\"%s\" drh=\"%s\" time=\"%d\" />\r\n", 
							xs, ys, zs,
							wy.CellID,
							wy.CellLac,
							wy.Mark,
							String.valueOf(wy.Bearing),
							String.valueOf(KMHSpeed),
							wavx,
							ds,
							wy.directionshtml != null ? XML.XMLEncode(wy.directionshtml) : dire,
							wy.Stamp);
					
					// Flush in chunks
					if(su.length() > 10000 || i == T.w.size() - 1)
					{
						// Rows are buffered in su and printed once it passes 10000 characters or
						// at the last index, which keeps the number of writes and the string size
						// down.
						wf.print(su);
						su = "";
					}
	
					if(hh != null)
					{
						// Cancel is checked after the current row is buffered. The rows buffered
						// so far are flushed below and the closing tag is still written.
						if(hh.ShouldCancel)
						{
							ret = 2;
							break;
						}
						Message msg = hh.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("key", 1002);
						b.putInt("p1", i);
						msg.setData(b);
						hh.sendMessage(msg);
					}
				}
			}
			
			// Prints rows left over when the loop broke early or the last entry was null.
			if(su.length() > 0)
			{
				wf.print(su);
			}
	
			wf.printf("</t>\r\n");
			
			// Only a stream opened here is closed and renamed; a caller's stream stays open for
			// further writing.
			if(wf != UseThis)
			{
				wf.close();
				// On cancel with an existing nf the temp file is discarded and the old file kept.
				// A cancel with no earlier file still renames the partial output into place. A
				// failed rename returns 0.
				if(ret == 2 && new File(nf).exists())
				{
					tmp.delete();
				}
				else if(!tmp.renameTo(new File(nf)))
				{
					return 0;
				}
			}
		}
		catch (Exception tr)
		{
			return 0;
		}
		return ret;
	}

	/**
	 * Reads nf with the project's XML class and returns a TRACK with one waypoint per child
	 * element of the root. Returns null for an unreadable file, an exception or a cancel. Progress
	 * is reported as 1001 with the child count, then 1002 for each child.
	 */
	public static TRACK LoadTrack(String nf, MyHandler hh)
	{
		TRACK T = new TRACK();
		
		try
		{
			XML xu = new XML(nf);
			XMLElement root = xu.GetRootElement();
			// An unreadable file gives the empty "root"
			if(root.GetName().equals("root"))
			{
				return null;
			}
			int len = root.GetChildren().size();
			
			if(hh != null)
			{
				Message msg = hh.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", len);
				msg.setData(b);
				hh.sendMessage(msg);
			}
			
			try
			{
				// Files whose gd or gt is missing or not a number still load; those fields keep
				// the values a new TRACK has.
				T.GoogleDistance = Integer.valueOf(root.FindVariableZ("gd", false, true).GetValue());
				T.GoogleTime = Integer.valueOf(root.FindVariableZ("gt", false, true).GetValue());
			}
			catch(Throwable ex)
			{
				
			}
			
			// Ensure needed
			T.w.ensureCapacity(len);
			
			for (int i = 0; i < len; i++)
			{
				XMLElement e = root.GetChildren().get(i);
				if(e == null)
				{
					continue;
				}
				if(hh != null)
				{
					// Cancel returns null, which the OnLoad callbacks treat the same as a failed
					// load.
					if(hh.ShouldCancel)
						return null;
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1002);
					b.putInt("p1", i);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				WAYPOINT wy = new WAYPOINT();
				try
				{
					// A child that FromElement can't read is still added as a default WAYPOINT, so
					// the waypoint count matches the file's element count.
					wy.FromElement(e);
				}
				catch (Exception dummy)
				{
				}
				T.w.add(wy);
			}
		}
		catch (Exception dummy)
		{
			return null;
		}
		
		return T;
	}

	/**
	 * One KML Placemark: TimeSpan begin and end text, plus the coordinates gathered from its
	 * Point, LineString and gx:MultiTrack children.
	 */
	static class PLACEMARK {
		public String t_begin = new String("");
		public String t_end = new String("");
		public ArrayList<WAYPOINT> coordinates = new ArrayList<WAYPOINT>(0);
	}
	
	/**
	 * Depth-first collects every element named Placemark, ignoring case, starting with r itself
	 * and in document order. Recursion also enters Placemarks, so nested ones are found too.
	 */
	public static void KMLGetAllPlacemarks(XMLElement r, ArrayList<XMLElement> ee)
	{
		if(ee == null || r == null)
		{
			return;
		}
		
		if(r.GetName().equalsIgnoreCase("Placemark"))
		{
			ee.add(r);
		}
		
		int ts = r.GetChildren().size();
		for(int i = 0; i < ts; i++)
		{
			KMLGetAllPlacemarks(r.GetChildren().get(i), ee);
		}
	}
	
	/**
	 * Appends waypoints parsed from KML coordinate text to w. Text without commas is one
	 * space-separated point "lon lat [alt]", as gx:coord uses; text with commas is
	 * whitespace-separated tuples "lon,lat[,alt]". Null text adds nothing.
	 */
	public static void PlacemarkCoords(String cont, ArrayList<WAYPOINT> w, MyHandler hhx)
	{
		if(cont == null)
		{
			return;
		}
		
		String[] su = null;
		
		if(cont.contains(",") == false)
		{
			// Format 'lon lat alt'
			su = cont.split(" ");
			if(su != null && su.length >= 2)
			{
				WAYPOINT wy = new WAYPOINT();
				wy.x = Func.dv(su[0]);
				wy.y = Func.dv(su[1]);
				if(su.length >= 3)
				{
					wy.z = Func.dv(su[2]);
				}

				// A point with x or y exactly 0 is treated as missing and dropped.
				if(wy.x != 0 && wy.y != 0)
				{
					w.add(wy);
				}
			}
		}
		else
		{
			// StringTokenizer splits on whitespace by default, so each token is one comma tuple.
			StringTokenizer tok = new StringTokenizer(cont);
			
			int cs = tok.countTokens();
			// Analyze all strings in resulting collection
			if(cs > 1 && hhx != null)
			{
				Message msg = hhx.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", cs);
				msg.setData(b);
				hhx.sendMessage(msg);
			}

			for(int i = 0; i < cs; i++)
			{
				// Ensure needed
				w.ensureCapacity(cs);
				
				try
				{				
					if(hhx != null && cs > 1)
					{
						Message msg = hhx.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("key", 1002);
						b.putInt("p1", i + 1);
						msg.setData(b);
						hhx.sendMessage(msg);
					}
					
					WAYPOINT wy = new WAYPOINT();

					// The second and third pieces have their first character removed before
					// parsing. A tuple yielding fewer than two pieces is skipped, and any parse
					// exception skips just that tuple.
					ArrayList<String> s = Func.TokOfTok(tok.nextToken(), ",", true);
					
					if(s.size() >= 2)
					{
						wy.x = Func.dv(s.get(0));
						wy.y = Func.dv(s.get(1).substring(1));
						if(s.size() >= 3)
						{
							wy.z = Func.dv(s.get(2).substring(1));
						}

						if(wy.x != 0 && wy.y != 0)
						{
							w.add(wy);
						}
					}
				}
				catch(Throwable ex)
				{
					continue;
				}
			}
		}
	}
	
	public static PLACEMARK ReadPlacemark(XMLElement e, MyHandler hhx)
	{
		if(e == null)
		{
			return null;
		}
		PLACEMARK p = new PLACEMARK();
		
		// TimeSpan, Point, LineString and MultiTrack are null-checked. begin, end and coordinates
		// are looked up with the third flag true and used without a null check.
		XMLElement time = e.FindElementZ("TimeSpan", false, false);
		if(time != null)
		{
			XMLElement t_b = time.FindElementZ("begin", false, true);
			XMLElement t_e = time.FindElementZ("end", false, true);
			// Only the first content node of begin and end is kept as text.
			if(t_b.GetContents().isEmpty() == false)
			{
				p.t_begin = t_b.GetContents().get(0).GetValue();
			}
			if(t_e.GetContents().isEmpty() == false)
			{
				p.t_end = t_e.GetContents().get(0).GetValue();
			}
		}
		
		// All geometry sources append into the same list, so a Placemark with both a Point and a
		// LineString gives one combined list.
		XMLElement point = e.FindElementZ("Point", false, false);
		if(point != null)
		{
			XMLElement coord = point.FindElementZ("coordinates", false, true);
			if(coord.GetContents().isEmpty() == false)
			{
				XMLContent cont = coord.GetContents().get(0);
				PlacemarkCoords(cont.GetValue(), p.coordinates, hhx);
			}
		}
		
		XMLElement linestring = e.FindElementZ("LineString", false, false);
		if(linestring != null)
		{
			XMLElement coord = linestring.FindElementZ("coordinates", false, true);
			if(coord.GetContents().isEmpty() == false)
			{
				XMLContent cont = coord.GetContents().get(0);
				PlacemarkCoords(cont.GetValue(), p.coordinates, hhx);
			}
		}
		
		XMLElement gxm = e.FindElementZ("gx:MultiTrack", false, false);
		if(gxm != null)
		{
			XMLElement gxt = gxm.FindElementZ("gx:Track", false, false);
			if(gxt != null)
			{
				// Each gx:coord child holds one point in the space-separated form.
				for(int i = 0; i < gxt.GetChildren().size(); i++)
				{
					XMLElement coord = gxt.GetChildren().get(i);
					if(coord.GetName().equals("gx:coord"))
					{
						if(coord.GetContents().isEmpty() == false)
						{
							XMLContent cont = coord.GetContents().get(0);
							PlacemarkCoords(cont.GetValue(), p.coordinates, hhx);
						}
					}
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Every Placemark becomes a TRACK, including ones with zero or one coordinate; the caller
	 * filters by size.
	 */
	public static ArrayList<TRACK> ImportKML_AllPlacemarksAsTracks(XML x)
	{
		ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
		XMLElement root = x.GetRootElement();
		ArrayList<XMLElement> PS = new ArrayList<XMLElement>(0);
		KMLGetAllPlacemarks(root, PS);
		ArrayList<PLACEMARK> ps = new ArrayList<PLACEMARK>(0);
		ps.ensureCapacity(PS.size());
		for(int i = 0 ; i < PS.size(); i++)
		{
			PLACEMARK pm = ReadPlacemark(PS.get(i), null);
			if(pm != null)
			{
				TRACK t = new TRACK();
				t.w = pm.coordinates;
				AT.add(t);
			}
		}
		return AT;
	}

	/**
	 * Returns a TRACK holding the waypoints of the last Placemark with more than one coordinate.
	 * If there is none, the waypoints stay as a new TRACK has them. A parse error returns the same
	 * partly filled TRACK rather than null.
	 */
	public static TRACK ImportKML_Points(InputStream str, MyHandler hhx)
	{
		TRACK T = new TRACK();
		T.cpos = 0;
		try
		{
			XML x = new XML(str);
			XMLElement root = x.GetRootElement();
			ArrayList<XMLElement> PS = new ArrayList<XMLElement>(0);
			KMLGetAllPlacemarks(root, PS);
			ArrayList<PLACEMARK> ps = new ArrayList<PLACEMARK>(0);
			ps.ensureCapacity(PS.size());
			for(int i = 0 ; i < PS.size(); i++)
			{
				PLACEMARK pm = ReadPlacemark(PS.get(i), hhx);
				if(pm != null)
				{
					if(pm.coordinates.size() > 1)
					{
						T.w = pm.coordinates;
						continue;
					}
					ps.add(pm);
				}
			}
		}
		catch (Throwable dummy)
		{
			return T;
		}
		return T;
	}
	
	public static TRACK GetGoogleDirections()
	{
		// Always returns null.
		return null;
	}
	
	/**
	 * Mirrors folder dir into XML under parent, recursively. Directories become c elements with an
	 * n attribute and nested contents; files become t elements with n and a copy of the file's
	 * parsed root as child. Each file sends key 1002 with its name in p3, which the export dialog
	 * shows.
	 */
	public static void LoadTrackInXMLTree(XMLElement parent, String dir, MyHandler hh)
	{
		File fu = new File(dir);
		String []fis = fu.list();
		if(fis == null)
		{
			return;
		}
		int co = fis.length;
		for(int i = 0; i < co; i++)
		{
			// e is created with parent as its owner but is added to parent only after it has been
			// filled.
			XMLElement e = new XMLElement(parent, "<e/>");
			String s = fis[i];
			
			String fulp = dir;
			fulp += "/";
			fulp += s;
			
			// Check folder
			File fu2 = new File(fulp);
			String []fis2 = fu2.list();
			// A null listing means the entry is not a readable directory, so it is handled as a
			// track file.
			if(fis2 == null)
			{
				// Track
				if(hh != null)
				{
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1002);
					b.putString("p3", s);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				e.SetName("t");
				e.FindVariableZ("n", false, true).SetValue(s);
				XML xy = new XML(fulp);
				e.AddElement(xy.GetRootElement().Duplicate(e));
			}
			else
			{
				// Category
				e.SetName("c");
				e.FindVariableZ("n", false, true).SetValue(s);
				LoadTrackInXMLTree(e, fulp, hh);
			}
			parent.AddElement(e);
		}
	}
	
	/**
	 * Always exports from the default tracks folder, whatever CurrentTrackRoot is, then renames
	 * the root element to tracks and saves to nf.
	 */
	public static void ExportAllTracks_XML(String nf, MyHandler hhx)
	{
		XML x = new XML(nf);
		String TrackRoot = String.format("%s/TurboGPS/tracks", Func.GetStorageRoot().toString());
		LoadTrackInXMLTree(x.GetRootElement(), TrackRoot, hhx);
		x.GetRootElement().SetName("tracks");
		x.Save(nf);
	}
	
	/**
	 * Streaming KML import. Status records that a Placemark has been entered, and NextEntity tells
	 * what the next text node is: 1 name, 2 coordinates, 3 description (read but not stored). Each
	 * coordinates text gives its own TRACK. With IsPoi a single point is enough and a one-point
	 * track takes the last name seen; otherwise two points are needed. On an error the tracks
	 * gathered so far are returned.
	 */
	public static ArrayList<TRACK> ImportKML_PullX(String nf, MyHandler hhx, InputStream stream, boolean IsPoi)
	{
		ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
		XmlPullParserFactory pf;
		
		try
		{
			InputStream in;
			
			// Open stream
			if(stream != null)
			{
				in = stream;
			}
			else
			{
				in = new FileInputStream(nf);
			}
			
			// Init Pull parser
			pf = XmlPullParserFactory.newInstance();
			XmlPullParser pp = pf.newPullParser();
			pp.setInput(in, null);
			
			// Init
			int Status = 0;
			// getText is read on every event but used only for TEXT events.
			int event = pp.next();
			int NextEntity = 0;
			String TheName = null;

			// Run the Pull
			for (; event != XmlPullParser.END_DOCUMENT; event = pp.next())
			{
				String su = "";
				
				su = pp.getText();
				
				// Text
				if (event == XmlPullParser.TEXT)
				{
					// Discard
					if (NextEntity == 0)
					{
						continue;
					}
					
					if(NextEntity == 1 && su != null)
					{
						// Name
						TheName = new String(su.trim());
						// NextEntity is reset only after a name. After coordinates it stays 2, so
						// later text nodes are also passed to PlacemarkCoords and kept only if
						// they give enough points.
						NextEntity = 0;
					}
					
					if(NextEntity == 2 && su != null)
					{
						// Points
						PLACEMARK p = new PLACEMARK();
						PlacemarkCoords(su, p.coordinates, hhx);
						if(p.coordinates != null)
						{
							if(IsPoi == true)
							{
								if(p.coordinates.isEmpty() == true)
								{
									continue;
								}
							}
							else
							{
								if(p.coordinates.size() <= 1)
								{
									continue;
								}
							}
						}
						else
						{
							continue;
						}
						TRACK t = new TRACK();
						t.w = p.coordinates;
						t.cpos = 0;
						
						if(IsPoi == true)
						{
							if(TheName != null && p.coordinates.size() == 1)
							{
								t.w.get(0).n = new String(TheName);
							}
						}
						
						AT.add(t);
					}
				}
				
				if (event == XmlPullParser.START_TAG)
				{
					String name = pp.getName();
					if (name != null)
					{
						if ("Placemark".equals(name))
						{
							// Status never returns to 0, so after the first Placemark any later
							// name, description or coordinates tag is taken.
							Status = 1;
						}
						else if ("name".equals(name) && Status == 1)
						{
							NextEntity = 1;
						}
						else if ("description".equals(name) && Status == 1)
						{
							NextEntity = 3;
						}
						else if ("coordinates".equals(name) && Status == 1)
						{
							NextEntity = 2;
						}
					}
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			return AT;
		}
		
		return AT;
	}
	
	/**
	 * DOM GPX import. All trk elements come first, then all rte elements. Each gives one TRACK
	 * from its rtept points if it has any, otherwise from its trkpt points; an element with
	 * neither is skipped. Only lon and lat are read. Returns null when the file can't be opened,
	 * holds no trk or rte, is cancelled or fails to parse.
	 */
	public static ArrayList<TRACK> ImportGPX(String nf, MyHandler hh)
	{
		ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
		
		FileInputStream wf;
		try
		{
			wf = new FileInputStream(nf);
		}
		catch (Throwable ex)
		{
			return null;
		}
		
		try
		{
			DocumentBuilder x = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = x.parse(wf);
			wf.close();
			
			Element root = doc.getDocumentElement();
			NodeList nx1 = root.getElementsByTagName("trk");
			NodeList nx2 = root.getElementsByTagName("rte");
			int nTracks = nx1.getLength();
			// Tracks and routes share one index: j below nTracks reads nx1, and from nTracks on j
			// - nTracks reads nx2.
			int nAll = nx2.getLength() + nTracks;
			if(nAll == 0)
			{
				return null;
			}
			
			for(int j = 0; j < nAll; j++)
			{
				Element e;
				if(j < nTracks)
				{
					e = (Element) nx1.item(j);
				}
				else
				{
					e = (Element) nx2.item(j - nTracks);
				}
				
				NodeList nl1 = e.getElementsByTagName("rtept");
				NodeList nl2 = e.getElementsByTagName("trkpt");
				NodeList nl;
				if(nl1.getLength() > 0)
				{
					nl = nl1;
				}
				else if(nl2.getLength() > 0)
				{
					nl = nl2;
				}
				else
				{
					continue;
				}

				TRACK T = new TRACK();
				int len = nl.getLength();
				if(hh != null)
				{
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1001);
					b.putInt("p1", len);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				// Ensure needed
				T.w.ensureCapacity(len);
				
				for (int i = 0; i < len; i++)
				{
					if(hh != null)
					{
						if(hh.ShouldCancel)
							return null;
						Message msg = hh.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("key", 1002);
						b.putInt("p1", i);
						msg.setData(b);
						hh.sendMessage(msg);
					}
					
					Element el = (Element)nl.item(i);
					
					String lon = el.getAttribute("lon");
					String lat = el.getAttribute("lat");
					// DOM getAttribute returns an empty string rather than null for a missing
					// attribute; such points are dropped by the number-format catch below.
					if(lon == null || lat == null)
					{
						continue;
					}
					
					try
					{
						WAYPOINT wy = new WAYPOINT();
						wy.x = Float.valueOf(lon);
						wy.y = Float.valueOf(lat);
						T.w.add(wy);
					}
					catch(Throwable ex)
					{
						
					}
				}
				AT.add(T);
			}
		}
		catch(Throwable ex)
		{
			return null;
		}
		return AT;
	}

	/**
	 * Builds one TRACK from every waypoint's coord lon and lat. A waypoint without exactly one
	 * coord element makes the whole import return null.
	 */
	public static ArrayList<TRACK> ImportLOC(String nf, MyHandler hh)
	{
		ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
		TRACK T = new TRACK();
		
		try
		{
			FileInputStream wf = new FileInputStream(nf);
			DocumentBuilder x = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = x.parse(wf);
			wf.close();
			
			Element root = doc.getDocumentElement();
			NodeList nl = root.getElementsByTagName("waypoint");
			int len = nl.getLength();
			if(hh != null)
			{
				Message msg = hh.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", len);
				msg.setData(b);
				hh.sendMessage(msg);
			}
			
			// Ensure needed
			T.w.ensureCapacity(len);
			
			for (int i = 0; i < len; i++)
			{
				if(hh != null)
				{
					if(hh.ShouldCancel)
						return null;
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1002);
					b.putInt("p1", i);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				Element el = (Element)nl.item(i);
				
				NodeList nl2 = el.getElementsByTagName("coord");
				int len2 = nl2.getLength();
				if(len2 != 1)
				{
					return null;
				}
				
				Element el2 = (Element)nl2.item(0);
				
				String lon = el2.getAttribute("lon");
				String lat = el2.getAttribute("lat");
				if(lon == null || lat == null)
				{
					continue;
				}
				
				try
				{
					WAYPOINT wy = new WAYPOINT();
					wy.x = Float.valueOf(lon);
					wy.y = Float.valueOf(lat);
					T.w.add(wy);
				}
				catch(Throwable ex)
				{
					
				}
			}
		}
		catch(Throwable ex)
		{
			return null;
		}
		
		AT.add(T);
		return AT;
	}

	/**
	 * Writes one waypoint per point, named "WP n" with n counted from 1, with lat taken from y and
	 * lon from x. Returns 1, or 2 on cancel, when the closing tag is still written. Returns 0 when
	 * the file can't be opened or a write fails.
	 */
	public static int ExportTrack_LOC(TRACK T, String fn, MyHandler hh)
	{
		PrintStream wf = null;
		int ret = 1;
		try
		{
			wf = new PrintStream(fn);
		}
		catch(Exception ex)
		{
			return 0;
		}
		boolean Cancelled = false;
		
		try
		{
			// Begin
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<loc version=\"1.0\" src=\"Turbo GPS\" >\r\n");

			// All waypoints
			int len = T.w.size();
			if(hh != null)
			{
				Message msg = hh.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", len);
				msg.setData(b);
				hh.sendMessage(msg);
			}
			
			for (int i = 0; i < len; i++)
			{
				WAYPOINT wy = T.w.get(i);
				if(wy != null)
				{
					String xs = String.valueOf(wy.x);
					String ys = String.valueOf(wy.y);
					wf.printf("\t<waypoint>\r\n" +
							"\t\t<name id=\"WP %d\"/>\r\n" +
							"\t\t<coord lat=\"%s\" lon=\"%s\" />\r\n" +
							"\t\t<type>Geocache</type>\r\n" +
							"\t</waypoint>\r\n", i + 1, ys, xs);
					if(hh != null)
					{
						if(hh.ShouldCancel)
						{
							Cancelled = true;
							ret = 2;
							break;
						}
						Message msg = hh.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("key", 1002);
						b.putInt("p1", i);
						msg.setData(b);
						hh.sendMessage(msg);
					}
				}
			}
			
			// End
			wf.printf("</loc>\r\n");
			
			// Finish
			wf.close();
		}
		catch(Exception ex)
		{
			// Error
			return 0;
		}
		
		// OK
		return ret;
	}
	
	/**
	 * Writes one line per point: the index right-aligned to width 3, a comma, then
	 * WAYPOINT.ToString with ',' as separator; index 7 starts the line with "  7,". Returns 1, 2
	 * on cancel, 0 on error.
	 */
	public static int ExportTrack_TXT(TRACK T, String fn, MyHandler hh)
	{
		PrintStream wf = null;
		int ret = 1;
		try
		{
			wf = new PrintStream(fn);
		}
		catch(Exception ex)
		{
			return 0;
		}
		boolean Cancelled = false;
		
		try
		{
			// All waypoints
			int len = T.w.size();
			if(hh != null)
			{
				Message msg = hh.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 1001);
				b.putInt("p1", len);
				msg.setData(b);
				hh.sendMessage(msg);
			}
			
			for (int i = 0; i < len; i++)
			{
				WAYPOINT wy = T.w.get(i);
				if(wy != null)
				{
					String u = wy.ToString(false, false, ',');
					wf.printf("%3d,%s\r\n", i, u);
					if(hh != null)
					{
						if(hh.ShouldCancel)
						{
							Cancelled = true;
							ret = 2;
							break;
						}
						
						Message msg = hh.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("key", 1002);
						b.putInt("p1", i);
						msg.setData(b);
						hh.sendMessage(msg);
					}
				}
			}
			
			// Finish
			wf.close();
		}
		catch(Exception ex)
		{
			// Error
			return 0;
		}
		
		// OK
		return ret;
	}
	
	/**
	 * Wraps a single track in a one-entry TRACKINFO list, so single and multi-track export share
	 * one writer; tn becomes the route name.
	 */
	public static int ExportTrack_GPXR(String tn, TRACK T, String fn, MyHandler hh)
	{
		List<TRACK.TRACKINFO> ti = new ArrayList<TRACK.TRACKINFO>(0);
		TRACK.TRACKINFO nt = new TRACK.TRACKINFO();
		nt.fn = tn;
		nt.Preload = T;
		ti.add(nt);
		return ExportTrack_AGPXR(ti, fn, hh);
	}
	
	public static int ExportTrack_GPXT(String tn, TRACK T, String fn, MyHandler hh)
	{
		List<TRACK.TRACKINFO> ti = new ArrayList<TRACK.TRACKINFO>(0);
		TRACK.TRACKINFO nt = new TRACK.TRACKINFO();
		nt.fn = tn;
		nt.Preload = T;
		ti.add(nt);
		return ExportTrack_AGPXT(ti, fn, hh);
	}
	
	/**
	 * UseWypsKML switches to the waypoint KML exporter, which ignores KMZ and the track name.
	 */
	public static int ExportTrack_KML(String tn, TRACK T, String fn, MyHandler hh, boolean KMZ, boolean UseWypsKML, boolean ForSending)
	{
		List<TRACK.TRACKINFO> ti = new ArrayList<TRACK.TRACKINFO>(0);
		TRACK.TRACKINFO nt = new TRACK.TRACKINFO();
		nt.fn = tn;
		nt.Preload = T;
		ti.add(nt);
		if(UseWypsKML == true)
		{
			return ExportTrack_AKMLW(T, fn, hh, ForSending);
		}
		return ExportTrack_AKML(ti, fn, hh, KMZ, ForSending);
	}
	
	public static int ExportTrack_AKMLW(TRACK T, String fn, MyHandler hh, boolean ForSending)
	{
		// The boolean result maps to status 1 or 0; this path never reports a cancel.
		boolean ok = Act_Waypoints.WyExportKML(null, T.w, fn, ForSending);
		return (ok == true ? 1 : 0);
	}

	/**
	 * KMZ writes the same KML into a zip entry named tracks.kml. Each TRACKINFO with a Preload
	 * track becomes a Placemark LineString whose coordinate lines are "x,y,z". The Document name
	 * is the single track's name, or a generic one for several, and a set wav_file goes into the
	 * description. Returns 1, 2 on cancel, 0 on error.
	 */
	public static int ExportTrack_AKML(List<TRACK.TRACKINFO> TT, String fn, MyHandler hh, boolean KMZ, boolean ForSending)
	{
		if(TT == null)
		{
			return 0;
		}
		
		boolean Cancelled = false;
		int ret = 1;
		try
		{
			PrintStream wf = null;
			ZipOutputStream zf = null;
			if(KMZ == true)
			{
				FileOutputStream fout = new FileOutputStream(fn);
				zf = new ZipOutputStream(fout);
				wf = new PrintStream(zf);
				ZipEntry ze = new ZipEntry("tracks.kml");
				zf.putNextEntry(ze);
			}
			else
			{
				wf = new PrintStream(fn);
			}
			
			// Begin
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n");
			
			// Document
			if(TT.size() == 1)
			{
				wf.printf("\t<Document><name>%s</name><description>TGPS Track</description>" +
						"<Style id=\"sty1\"><LineStyle><color>7f00ffff</color><width>4</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>\r\n",
						TT.get(0).fn);
			}
			else
			{
				wf.printf("\t<Document><name>Tracks</name><description>TGPS Tracks</description>" +
						"<Style id=\"sty1\"><LineStyle><color>7f00ffff</color><width>4</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>\r\n");
			}
			
			for(int j = 0; j < TT.size(); j++)
			{
				TRACK.TRACKINFO TI = TT.get(j);
				if(TI == null)
				{
					continue;
				}
				TRACK T = TI.Preload;
				if(T == null)
				{
					continue;
				}

				// Name the track
				if(TI.fn == null || TI.fn.length() == 0)
				{
					// Unnamed entries are named in place on the caller's TRACKINFO, numbered by
					// position: the third entry becomes "Track 3".
					TI.fn = String.format("Track %d", j + 1);
				}
				
				// Format the placemark
				if(TI.wav_file == null)
				{
					wf.printf("<Placemark><name>%s</name><description/>" +
							"<styleUrl>#sty1</styleUrl>" +
							"<LineString><extrude>1</extrude>" +
							"<tessellate>1</tessellate>" +
							"<altitudeMode>absolute</altitudeMode><coordinates>",
							TI.fn);
				}
				else
				{
					wf.printf("<Placemark><name>%s</name><description>%s</description>" +
							"<styleUrl>#sty1</styleUrl>" +
							"<LineString><extrude>1</extrude>" +
							"<tessellate>1</tessellate>" +
							"<altitudeMode>absolute</altitudeMode><coordinates>",
							TI.fn, TI.wav_file);
				}
				
				int len = T.w.size();
				if(hh != null)
				{
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1001);
					b.putInt("p1", len);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				for (int i = 0; i < len; i++)
				{
					WAYPOINT wy = T.w.get(i);
					if(wy != null)
					{
						// Progress and cancel check
						if(hh != null)
						{
							if(hh.ShouldCancel)
							{
								Cancelled = true;
								ret = 2;
								break;
							}
							Message msg = hh.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("key", 1002);
							b.putInt("p1", i);
							msg.setData(b);
							hh.sendMessage(msg);
						}
						// This is the waypoint coordinate line
						String xs = String.valueOf(wy.x);
						String ys = String.valueOf(wy.y);
						String zs = String.valueOf(wy.z);
						wf.printf("%s,%s,%s\r\n", xs, ys, zs);
						// Besides the 1002 progress, a message is sent for each point that carries
						// only a "total" value and no key.
						if(hh != null)
						{
							Message msg = hh.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("total", i + 1);
							msg.setData(b);
							hh.sendMessage(msg);
						}
					}
				}
				wf.printf("</coordinates></LineString></Placemark>\r\n");
			}
			
			// End
			wf.printf("</Document></kml>\r\n");
			
			// The zip entry must be closed and the archive finished before the PrintStream closes
			// the zip stream beneath it.
			if(zf != null)
			{
				zf.closeEntry();
				zf.finish();
			}
			
			// Finish
			wf.close();
		}
		catch(Exception ex)
		{
			// Error
			return 0;
		}
		
		// OK
		return ret;
	}

	/**
	 * Each TRACKINFO becomes a trk with one trkseg. Points write lat from y, lon from x, ele from
	 * z, speed from SpMS and course from Bearing. Returns 1, 2 on cancel, 0 on error.
	 */
	public static int ExportTrack_AGPXT(List<TRACK.TRACKINFO> TT, String fn, MyHandler hh)
	{
		if(TT == null)
		{
			return 0;
		}
		
		boolean Cancelled = false;
		int ret = 1;
		try
		{
			PrintStream wf = new PrintStream(fn);
			
			// Begin
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<gpx version=\"1.0\" creator=\"Turbo GPS\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns=\"http://www.topografix.com/GPX/1/0\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n");

			for(int j = 0; j < TT.size(); j++)
			{
				TRACK.TRACKINFO TI = TT.get(j);
				if(TI == null)
				{
					continue;
				}
				TRACK T = TI.Preload;
				if(T == null)
				{
					continue;
				}

				// Name the track
				if(TI.fn == null || TI.fn.length() == 0)
				{
					TI.fn = String.format("Track %d", j + 1);
				}
				
				// Format the header
				wf.printf("<trk>\r\n" +
						"\t<name>%s</name>\r\n" +
						"\t<number>%d</number>\r\n" +
						"\t<trkseg>\r\n", TI.fn, j + 1);
								
				// Waypoints
				int len = T.w.size();
				if(hh != null)
				{
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1001);
					b.putInt("p1", len);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				for (int i = 0; i < len; i++)
				{
					WAYPOINT wy = T.w.get(i);
					if(wy != null)
					{
						String xs = String.valueOf(wy.x);
						String ys = String.valueOf(wy.y);
						String zs = String.valueOf(wy.z);
						
						// Points with a positive Stamp get a UTC time, with Stamp read as epoch
						// milliseconds by setTimeInMillis; Calendar.MONTH counts from 0, hence the
						// +1. A Stamp of 0 or below leaves out the time line.
						if(wy.Stamp > 0)
						{
							// Timed point
							GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
							gc.setTimeInMillis(wy.Stamp);
							int ye = gc.get(Calendar.YEAR);
							int mo = gc.get(Calendar.MONTH) + 1;
							int da = gc.get(Calendar.DAY_OF_MONTH);
							int ho = gc.get(Calendar.HOUR_OF_DAY);
							int mm = gc.get(Calendar.MINUTE);
							int ss = gc.get(Calendar.SECOND);
							
							wf.printf("\t\t\t<trkpt lat=\"%s\" lon=\"%s\">\r\n" +
									"\t\t\t\t<ele>%s</ele>\r\n" +
									"\t\t\t\t<name>P #%d</name>\r\n" +
									"\t\t\t\t<time>%04d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n" +
									"\t\t\t\t<speed>%s</speed>\r\n" +
									"\t\t\t\t<course>%s</course>\r\n" +
									"\t\t\t</trkpt>\r\n", ys, xs, zs, i + 1, 
									ye, 
									mo,
									da,
									ho,
									mm,
									ss ,
									String.valueOf(wy.speed.SpMS), String.valueOf(wy.Bearing));
						}
						else
						{
							wf.printf("\t\t\t<trkpt lat=\"%s\" lon=\"%s\">\r\n" +
									"\t\t\t\t<ele>%s</ele>\r\n" +
									"\t\t\t\t<name>P #%d</name>\r\n" +
									"\t\t\t\t\r\n" +
									"\t\t\t\t<speed>%s</speed>\r\n" +
									"\t\t\t\t<course>%s</course>\r\n" +
									"\t\t\t</trkpt>\r\n", ys, xs, zs, i + 1, String.valueOf(wy.speed.SpMS), String.valueOf(wy.Bearing));
						}
						
						if(hh != null)
						{
							if(hh.ShouldCancel)
							{
								Cancelled = true;
								ret = 2;
								break;
							}
							Message msg = hh.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("key", 1002);
							b.putInt("p1", i);
							msg.setData(b);
							hh.sendMessage(msg);
						}
					}
				}
				
				wf.printf("\t\t</trkseg>\t</trk>\r\n");
			}
			
			// End
			wf.printf("</gpx>\r\n");
			
			// Finish
			wf.close();
		}
		catch(Exception ex)
		{
			// Error
			return 0;
		}
		
		// OK
		return ret;
	}
	
	/**
	 * Same layout as the track writer, but each entry becomes an rte with rtept points, and
	 * unnamed entries become "Route n".
	 */
	public static int ExportTrack_AGPXR(List<TRACK.TRACKINFO> TT, String fn, MyHandler hh)
	{
		if(TT == null)
		{
			return 0;
		}
		
		boolean Cancelled = false;
		int ret = 1;
		try
		{
			PrintStream wf = new PrintStream(fn);
			
			// Begin
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<gpx version=\"1.0\" creator=\"Turbo GPS\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns=\"http://www.topografix.com/GPX/1/0\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n");

			for(int j = 0; j < TT.size(); j++)
			{
				TRACK.TRACKINFO TI = TT.get(j);
				if(TI == null)
				{
					continue;
				}
				TRACK T = TI.Preload;
				if(T == null)
				{
					continue;
				}

				// Name the route
				if(TI.fn == null || TI.fn.length() == 0)
				{
					TI.fn = String.format("Route %d", j + 1);
				}
				
				// Format the header
				wf.printf("<rte>\r\n" +
						"\t<name>%s</name>\r\n" +
						"\t<number>%d</number>\r\n", TI.fn, j + 1);
								
				// Waypoints
				int len = T.w.size();
				if(hh != null)
				{
					Message msg = hh.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("key", 1001);
					b.putInt("p1", len);
					msg.setData(b);
					hh.sendMessage(msg);
				}
				
				for (int i = 0; i < len; i++)
				{
					WAYPOINT wy = T.w.get(i);
					if(wy != null)
					{
						String xs = String.valueOf(wy.x);
						String ys = String.valueOf(wy.y);
						String zs = String.valueOf(wy.z);
						
						if(wy.Stamp > 0)
						{
							// Timed point
							GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
							gc.setTimeInMillis(wy.Stamp);
							int ye = gc.get(Calendar.YEAR);
							int mo = gc.get(Calendar.MONTH) + 1;
							int da = gc.get(Calendar.DAY_OF_MONTH);
							int ho = gc.get(Calendar.HOUR_OF_DAY);
							int mm = gc.get(Calendar.MINUTE);
							int ss = gc.get(Calendar.SECOND);

							wf.printf("\t\t\t<rtept lat=\"%s\" lon=\"%s\">\r\n" +
									"\t\t\t\t<ele>%s</ele>\r\n" +
									"\t\t\t\t<name>P #%d</name>\r\n" +
									"\t\t\t\t<time>%04d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n" +
									"\t\t\t\t<speed>%s</speed>\r\n" +
									"\t\t\t\t<course>%s</course>\r\n" +
									"\t\t\t</rtept>\r\n", ys, xs, zs, i + 1, 
									ye, 
									mo,
									da,
									ho,
									mm,
									ss ,
									String.valueOf(wy.speed.SpMS), String.valueOf(wy.Bearing));
						}
						else
						{
							wf.printf("\t\t\t<rtept lat=\"%s\" lon=\"%s\">\r\n" +
									"\t\t\t\t<ele>%s</ele>\r\n" +
									"\t\t\t\t<name>P #%d</name>\r\n" +
									"\t\t\t\t\r\n" +
									"\t\t\t\t<speed>%s</speed>\r\n" +
									"\t\t\t\t<course>%s</course>\r\n" +
									"\t\t\t</rtept>\r\n", ys, xs, zs, i + 1, String.valueOf(wy.speed.SpMS), String.valueOf(wy.Bearing));
						}
						
						if(hh != null)
						{
							if(hh.ShouldCancel)
							{
								Cancelled = true;
								ret = 2;
								break;
							}
							Message msg = hh.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("key", 1002);
							b.putInt("p1", i);
							msg.setData(b);
							hh.sendMessage(msg);
						}
					}
				}
				
				wf.printf("\t</rte>\r\n");
			}
			
			// End
			wf.printf("</gpx>\r\n");
			
			// Finish
			wf.close();
		}
		catch(Exception ex)
		{
			// Error
			return 0;
		}
		
		// OK
		return ret;
	}
	
	/**
	 * Callback run through the handler when a background load finishes.
	 */
	public abstract static class TrackLoaded
	{
		public abstract void OnLoad(TRACK T);
	}
	
	/**
	 * Hand-off slot: the loader thread stores its result here before posting 9999, and the OnLoad
	 * callbacks take the track from here and set it back to null.
	 */
	public static TRACK NewlyLoadedTrack = null;
	
	/**
	 * Shows a horizontal progress dialog that stays indeterminate until key 1001 gives a total,
	 * and runs LoadTrack on a new thread. Returns at once, and does nothing when ct, TrackXML or
	 * TL is null.
	 */
	public static void BeginTrackLoadingOperation(final Context ct, String tit, String msg, String TrackXML, boolean CanCancel, final TrackLoaded TL )
	{
		if(ct == null)
		{
			return;
		}
		if(TrackXML == null)
		{
			return;
		}
		if(TL == null)
		{
			return;
		}
		
		// Create progress dialog
		final ProgressDialog pdlg = new ProgressDialog(ct);
		
		if(msg != null)
		{
			pdlg.setMessage(msg);
		}
		if(tit != null)
		{
			pdlg.setTitle(tit);
		}
		pdlg.setCancelable(CanCancel);
		
		pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdlg.setIndeterminate(true);

		MyHandler.HandlerResponse hr = new MyHandler.HandlerResponse() {
			@Override
			public void Handle(MyHandler caller, int key, long p1, long p2, String p3, String p4) {
				if (key == 1001)
				{
					// Total known
					pdlg.setIndeterminate(false);
					pdlg.setMax((int) p1);
				}
				else if (key == 1002)
				{
					// Progress
					pdlg.setProgress((int) p1);
					
					// Maybe user has pressed Cancel/Back
					if(pdlg.isShowing() == false)
					{
						caller.ShouldCancel = true;
					}
				}
				else if(key == 9999)
				{
					// Finished
					TL.OnLoad(NewlyLoadedTrack);
					pdlg.dismiss();
				}
			}
		};
		
		// Create scanner
		final MyHandler myh = new MyHandler(ct, hr);
		myh.ShouldCancel = false;
		pdlg.show();
		
		// XML scanner
		class LoadTask implements Runnable {
			public MyHandler my = null;
			public String trk = null;

			public void run() {
				// The result is stored before the 9999 message is sent, so OnLoad finds it in
				// NewlyLoadedTrack.
				NewlyLoadedTrack = LoadTrack(trk, my);
				
				Message msg = my.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 9999);
				msg.setData(b);
				my.sendMessage(msg);
			}

			LoadTask(String TrackXML, MyHandler bb) {
				trk = TrackXML;
				my = bb;
			}
		}
		Thread th = new Thread(new LoadTask(TrackXML, myh));
		th.start();
	}

	/**
	 * Receives the operation's status; the callbacks here read 0 as failed, 1 as done and 2 as
	 * cancelled.
	 */
	public abstract static class TrackFinish
	{
		public abstract void OnFinish(int ST);
	}
	
	/**
	 * Work run on the background thread in place of SaveTrack. It gets the track, the path string
	 * and the handler for progress and cancel, and returns the status passed to TrackFinish.
	 */
	public abstract static class TrackOperation
	{
		public abstract int ExecuteOperation(TRACK track, String s, MyHandler h);
	}

	/**
	 * Saving is the default operation: with no TrackOperation the worker calls SaveTrack on
	 * TrackXML.
	 */
	public static void BeginTrackSavingOperation(TRACK T, final Context ct, String tit, String msg, String TrackXML, boolean CanCancel, final TrackFinish TL)
	{
		BeginTrackExecuteOperation(T, ct, tit, msg, TrackXML, CanCancel, TL, null);
	}
	
	/**
	 * Like the loading variant, but the worker's int result travels in p1 of the 9999 message to
	 * TL.OnFinish. TrackXML must be non-null even when TOP ignores it. After OnFinish, a pending
	 * ExportedFileName opens Act_ExportType, which is how single-track exports reach that screen.
	 */
	public static void BeginTrackExecuteOperation(final TRACK T, final Context ct, String tit, String msg, String TrackXML, boolean CanCancel, final TrackFinish TL, final TrackOperation TOP)
	{
		if(ct == null)
		{
			return;
		}
		if(TrackXML == null)
		{
			return;
		}
		if(TL == null)
		{
			return;
		}
		
		// Create progress dialog
		final ProgressDialog pdlg = new ProgressDialog(ct);
		
		if(msg != null)
		{
			pdlg.setMessage(msg);
		}
		if(tit != null)
		{
			pdlg.setTitle(tit);
		}
		pdlg.setCancelable(CanCancel);
		
		pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdlg.setIndeterminate(true);

		MyHandler.HandlerResponse hr = new MyHandler.HandlerResponse() {
			@Override
			public void Handle(MyHandler caller, int key, long p1, long p2, String p3, String p4) {
				if (key == 1001)
				{
					// Total known
					pdlg.setIndeterminate(false);
					pdlg.setMax((int) p1);
				}
				else if (key == 1002)
				{
					// Progress
					pdlg.setProgress((int) p1);
					
					// Maybe user has pressed Cancel/Back
					if(pdlg.isShowing() == false)
					{
						caller.ShouldCancel = true;
					}
				}
				else if (key == 9999)
				{
					// Result reached
					TL.OnFinish((int) p1);
					pdlg.dismiss();
					if(ExportedFileName != null)
					{
						Act_ExportType.FilePath = new String(ExportedFileName);
						ExportedFileName = null;
						Func.Start(ct, Act_ExportType.class);
					}
				}
			}
		};
		
		// Create scanner
		final MyHandler myh = new MyHandler(ct, hr);
		myh.ShouldCancel = false;
		pdlg.show();
		
		// XML scanner
		class ExecuteTask implements Runnable {
			public TRACK track = null;
			public MyHandler my = null;
			public String trk = null;

			public void run() {
				int result;
				
				// Execute operation if any or save directly
				if(TOP != null)
				{
					result = TOP.ExecuteOperation(track, trk, my);
				}
				else
				{
					result = SaveTrack(trk, track, my, null);
				}
				
				Message msg = my.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("key", 9999);
				b.putInt("p1", result);
				msg.setData(b);
				my.sendMessage(msg);
			}

			ExecuteTask(TRACK T, String TrackXML, MyHandler bb) {
				track = T;
				trk = TrackXML;
				my = bb;
			}
		}
		Thread th = new Thread(new ExecuteTask(T, TrackXML, myh));
		th.start();
	}
	
	/**
	 * Sums the segment lengths from Func.LenPP, storing each in DistToNextKM of the segment's
	 * first point, and sets the last point's value to 0. Uses Running.Running3D for the mode.
	 * Example: three points with 1.2 and 0.8 gaps return 2.0.
	 */
	public static double CalcTrackLen(TRACK TT)
	{
		double All = 0;
		for(int i = 0; i < TT.w.size(); i++)
		{
			WAYPOINT wy = TT.w.get(i);
			if(wy == null)
			{
				continue;
			}
			if(i == TT.w.size() - 1)
			{
				wy.DistToNextKM = 0;
				break;
			}
			WAYPOINT wy1 = TT.w.get(i + 1);
			if(wy1 == null)
			{
				// A null next point leaves this point's DistToNextKM unchanged and adds nothing to
				// the sum.
				continue;
			}
			double LE = Func.LenPP(wy, wy1, 0, Running.Running3D, 0.0);
			wy.DistToNextKM = LE;
			All += LE;
		}
		return All;
	}
	
	/**
	 * Static so the map choice carries over to new folder instances and later visits.
	 */
	public static boolean ToggleMap = false;
	GoogleMap mMap = null;
	
	/**
	 * Loads the track, reverses it for the reversed IDs, computes segment distances, hands it to
	 * Func.StartTrack and opens the map aimed at the current GPS position.
	 */
	public void TrackRun(final int TrackSel, final String t, final int ID)
	{
		final Act_Tracks tracks = this;
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null) return;
				// T and NewlyLoadedTrack hold the same track here; clearing the static frees the
				// slot for the next load.
				TRACK TT = NewlyLoadedTrack;
				NewlyLoadedTrack = null;
				
				if(ID == R.id.mg_reversed || ID == R.id.mg_reversed3D)
				{
					Collections.reverse(TT.w);
				}
				
				CalcTrackLen(TT);
				
				// Update current track
				Func.StartTrack(TT);
				
				// Start map
				MapStatics.Zoom_WU = new WAYPOINT(GpsInformation.Current.p);
				Func.StartMap(tracks);
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.loading), getString(R.string.loading), t, true, TL);
	}
	
	public void TrackLength(final int TrackSel, String t, final int ID)
	{
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null) return;
				TRACK TT = NewlyLoadedTrack;
				NewlyLoadedTrack = null;
				
				for(int i = 0; i < TT.w.size() - 1; i++ )
				{
					WAYPOINT wy = TT.w.get(i);
					WAYPOINT wy1 = TT.w.get(i + 1);
				}
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.length), getString(R.string.loading), t, true, TL);
	}
	
	public void TrackInformation(final int TrackSel, final String t)
	{
		final Act_Tracks tracks = this;
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null) return;
				TRACK TT = NewlyLoadedTrack;
				NewlyLoadedTrack = null;
				
				// The track reaches the information screen through its static field, set before
				// that screen starts.
				Act_TrackInformation.T = TT;
				Func.Start(tracks, Act_TrackInformation.class);
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.information), getString(R.string.loading), t, true, TL);
	}
	
	/**
	 * Chain of load, then clear every point's directions on the UI thread, then save back to the
	 * same path in the background; the save status picks fail, OK or cancel feedback.
	 */
	public void RemoveDirections(final String t)
	{
		final Act_Tracks tracks = this;
		TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(tracks);
				}
				else if(ST == 1)
				{
					Func.OK(tracks);
				}
				else if(ST == 2)
				{
					Func.Cancel(tracks);
				}
			}
		};
		
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(tracks);
					return;
				}
				TRACK TT = NewlyLoadedTrack;
				NewlyLoadedTrack = null;
				
				for(int j = 0; j < TT.w.size(); j++)
				{
					WAYPOINT wy = TT.w.get(j);
					wy.directions = null;
				}
				
				BeginTrackSavingOperation(TT, tracks, getString(R.string.remove_directions), getString(R.string.saving), 
						t, true, TS);
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.remove_directions), getString(R.string.loading), t, true, TL);
	}
	
	/**
	 * Same load-modify-save chain as RemoveDirections, reversing the waypoint order in place
	 * before saving over the original file.
	 */
	public void ReverseTrack(final String t)
	{
		final Act_Tracks tracks = this;
		TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(tracks);
				}
				else if(ST == 1)
				{
					Func.OK(tracks);
				}
				else if(ST == 2)
				{
					Func.Cancel(tracks);
				}
			}
		};
		
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(tracks);
					return;
				}
				TRACK TT = NewlyLoadedTrack;
				NewlyLoadedTrack = null;

				Collections.reverse(TT.w);
				
				BeginTrackSavingOperation(TT, tracks, getString(R.string.reverse), getString(R.string.saving), 
						t, true, TS);
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.reverse), getString(R.string.loading), t, true, TL);
	}
	
	/**
	 * Adds the loaded track to MapStatics.TracksInMap and makes it the zoom target. With an
	 * embedded map it is drawn here; otherwise the map screen starts and this one finishes.
	 */
	public void AddTrackToMap(final String t, final int ZoneMode)
	{
		final Act_Tracks tracks = this;
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(tracks);
				}
				else
				{
					TRACK TT = NewlyLoadedTrack;
					NewlyLoadedTrack = null;
					TT.ZoneMode = ZoneMode;
					
					MapStatics.TracksInMap.add(TT);
					MapStatics.Zoom_TU = TT;
		
					if(mMap != null)
					{
						AddTrack(TT);
					}
					else
					{
						Func.StartMap(tracks);
						finish();
					}
				}
			}
		};
		// The dialog message shows the track's path.
		BeginTrackLoadingOperation(this, getString(R.string.loading), t, t, true, TL);
	}

	/**
	 * Stops the real GPS and replaces any running simulation with TT. Only when Simulation reports
	 * it is enabled is the current provider saved in PreviousProvider and swapped for the
	 * simulation provider.
	 */
	public static void SimulateTrack(Context ct, TRACK TT)
	{
		// Stop GPS service
		GpsInformation.Current.Stop(Act_Main.ThisAct);
		
		// Disable current simulation
		Simulation.Off();
		
		// Select new simulation
		Simulation.On(TT);
		
		// Update the provider
		if(Simulation.SimEnabled == true)
		{
			// Save old provider
			Simulation.PreviousProvider = new String(Settings.Provider);
			// Set provider
			Settings.Provider = new String(Simulation.ProviderName);
		}
		
		// Notify users
		Func.Msg(Act_Main.ThisAct, ct.getString(R.string.touch_start));
	}
	
	/**
	 * Loads the track, starts the simulation when the main activity exists, then sets ReturnToMain
	 * and finishes, so every track screen unwinds back to main.
	 */
	public static void SimulateTrack(final Activity ct, String t)
	{
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(ct);
				}
				else
				{
					TRACK TT = NewlyLoadedTrack;
					NewlyLoadedTrack = null;
					
					// Request to start simulation
					if(Act_Main.ThisAct != null)
					{
						SimulateTrack(ct, TT);
					}
					Act_Main.ReturnToMain = true;
					ct.finish();
				}
			}
		};
		BeginTrackLoadingOperation(ct, ct.getString(R.string.loading), t, t, true, TL);
	}
	
	/**
	 * Runs one normalize pass without the round flag and reports whether it removed any point; the
	 * Round loop repeats passes until one removes nothing.
	 */
	public static boolean NormalizeTrackR(TRACK T, boolean Is3D)
	{
		int S = T.w.size();
		NormalizeTrack(T, false, Is3D);
		return T.w.size() < S;
	}
	
	/**
	 * Thins T in place in two passes and returns the new size. Returns 0 when T is null or has
	 * fewer than 6 points; callers treat 0 as failure, so such tracks are not saved.
	 */
	public static int NormalizeTrack(TRACK T, boolean IsRound, boolean Is3D)
	{
		// The meter setting becomes kilometers to match LenPP: 30 m gives 0.03.
		float KmDF = ((float)Settings.NormalizeTrackMeters) / 1000.0f;
		
		if(T == null)
		{
			return 0;
		}
		
		int S = T.w.size();
		
		// Need at least 6 points
		if(S < 6)
		{
			return 0;
		}
		
		// Drop points that stay close to both neighbours in the same cell
		for(int i = 0; i < S - 6; i++)
		{
			// Index 0 has no point before it and is skipped. The bound S - 6 shrinks as points are
			// removed, so the last points are never examined in this pass.
			if(i < 1 || i > S - 2)
			{
				continue;
			}
			WAYPOINT p = T.w.get(i - 1);
			WAYPOINT c = T.w.get(i);
			WAYPOINT n = T.w.get(i + 1);
			
			double L1 = Func.LenPP(new WAYPOINT(p), new WAYPOINT(c), 0, Is3D, 0);
			double L2 = Func.LenPP(new WAYPOINT(c), new WAYPOINT(n), 0, Is3D, 0);
			double L3 = Func.LenPP(new WAYPOINT(p), new WAYPOINT(n), 0, Is3D, 0);
			
			// The middle point is removed only when all three share CellID and the perimeter p-c,
			// c-n, p-n is within KmDF. With KmDF 0.03, sides 0.01 + 0.01 + 0.02 = 0.04 keep c,
			// while 0.005 + 0.005 + 0.01 = 0.02 drop it.
			if(!(p.CellID == c.CellID &&
					p.CellID == n.CellID &&
					c.CellID == n.CellID &&
					L1 + L2 + L3 <= KmDF))
			{
				continue;
			}
			
			// After a removal i steps back, so the same index, now holding the old next point, is
			// checked again against the same previous point.
			T.w.remove(i);
			
			S--;
			i--;
			continue;
		}
		
		// Angle for 3 points
		S = T.w.size();
		
		// Settings.TrackChangeAngle scaled by the factor InterpolateTrack divides by to obtain
		// AngleDeg; the three headings below are compared against this threshold.
		double A = 0.017453293005625408 * Settings.TrackChangeAngle;
		
		for(int i = 0; i < S; i++)
		{
			if(i < 1 || i > S - 2)
			{
				continue;
			}
			
			WAYPOINT p = T.w.get(i - 1);
			WAYPOINT c = T.w.get(i);
			WAYPOINT n = T.w.get(i + 1);
			
			double A1 = Func.CalcAngleNext(p, c);
			double A2 = Func.CalcAngleNext(c, n);
			double A3 = Func.CalcAngleNext(p, n);
			
			// c is kept when any two of the headings p to c, c to n and p to n differ by more than
			// A; otherwise it lies on a near-straight line and is removed.
			if(Math.abs(A2 - A1) > A ||
					Math.abs(A3 - A2) > A ||
					Math.abs(A3 - A1) > A)
			{
				continue;
			}
			
			T.w.remove(i);
			
			S--;
			i--;
			continue;
		}
		
		if(IsRound == true)
		{
			while(NormalizeTrackR(T, Is3D) == true)
			{
				// Do nothing
			}
		}
		return T.w.size();
	}
	
	/**
	 * Load the track, pick a unique file name under the export root for the format, then run the
	 * format's writer on the worker thread. The finish handler then opens Act_ExportType on
	 * ExportedFileName.
	 */
	public static void ExportTrack(final Context ct, String t, final int ID, final String tn)
	{
		final TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(ct);
				}
				else if(ST == 1)
				{
					Func.OK(ct);
				}
				else if(ST == 2)
				{
					Func.Cancel(ct);
				}
			}
		};
		
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(ct);
				}
				else
				{
					TRACK TT = NewlyLoadedTrack;
					NewlyLoadedTrack = null;
					
					// Pick the export file name by format
					ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(),
							"",
							(ID == R.id.mg_kmlwyps ? ".kml" :
								(ID == R.id.mg_kml ? ".kml" :
									(ID == R.id.mg_kmz ? ".kmz" :
										(ID == R.id.mg_loc ? ".loc" :
											(ID == R.id.mg_gpxr ? ".gpx" :
												(ID == R.id.mg_gpxt ? ".gpx" :
													".txt")
												)
					)))));
		
					// Export in the background, the result goes to TS
					TrackOperation TOP = new TrackOperation() {
						public int ExecuteOperation(TRACK TE, String fn, MyHandler my)
						{
							if(ID == R.id.mg_kml)
							{
								// Single-track exports always pass ForSending true.
								return ExportTrack_KML(tn, TE, fn, my, false, false, true);
							}
							if(ID == R.id.mg_kmz)
							{
								return ExportTrack_KML(tn, TE, fn, my, true, false, true);
							}
							if(ID == R.id.mg_loc)
							{
								return ExportTrack_LOC(TE, fn, my);
							}
							if(ID == R.id.mg_txt)
							{
								return ExportTrack_TXT(TE, fn, my);
							}
							if(ID == R.id.mg_gpxr)
							{
								return ExportTrack_GPXR(tn, TE, fn, my);
							}
							if(ID == R.id.mg_gpxt)
							{
								return ExportTrack_GPXT(tn, TE, fn, my);
							}
							if(ID == R.id.mg_kmlwyps)
							{
								return ExportTrack_AKMLW(TE, fn, my, true);
							}
							// An ID with no writer returns 0, which shows the failure feedback.
							return 0;
						}
					};
					
					BeginTrackExecuteOperation(TT, ct, ct.getString(R.string.export), ct.getString(R.string.exporting),
							ExportedFileName, true, TS, TOP);
				}
			}
		};
		BeginTrackLoadingOperation(ct, ct.getString(R.string.export), ct.getString(R.string.loading), t, true, TL);
	}
	
	/**
	 * Normalizing runs on the UI thread inside OnLoad, and only the save runs in the background. A
	 * result of 0, for a track under 6 points, fails without saving.
	 */
	public void NormalizeTrack(final String t, final boolean Round, final boolean _3D)
	{
		final Act_Tracks tracks = this;
		TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(tracks);
				}
				else if(ST == 1)
				{
					Func.OK(tracks);
				}
				else if(ST == 2)
				{
					Func.Cancel(tracks);
				}
			}
		};
		
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(tracks);
				}
				else
				{
					TRACK TT = NewlyLoadedTrack;
					NewlyLoadedTrack = null;
					
					int RS = NormalizeTrack(TT, Round, _3D);
					if(RS == 0)
					{
						Func.Fail(tracks);
					}
					else
					{
						BeginTrackSavingOperation(TT, tracks, getString(R.string.norm), getString(R.string.saving), 
								t, true, TS);
					}
				}
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.norm), getString(R.string.loading), t, true, TL);
	}

	/**
	 * Builds a new list in which extra points are added between each pair of points, every Meters
	 * along the bearing from the last added point to the next point, until it is within Meters.
	 * Example: Meters 2 with points 7 m apart adds points near 2, 4 and 6 m, after which 1 m
	 * remains. Always returns 1.
	 */
	public int InterpolateTrack(TRACK T, float Meters, boolean Is3)
	{
		ArrayList<WAYPOINT> w = new ArrayList<WAYPOINT>(0);
		
		for(int i = 0; i < T.w.size(); i++)
		{
			WAYPOINT ww = T.w.get(i);
			if(i != T.w.size() - 1)
			{
				w.add(new WAYPOINT(ww));
				WAYPOINT wn = T.w.get(i + 1);
				WAYPOINT wFrom = ww;
				double LastMDistance = -1;
				while(true)
				{
					// LenPP's result times 1000 is compared with Meters.
					double MDistance = Func.LenPP(wFrom, wn, 0, Is3, 0) * 1000.0;
					if(MDistance <= Meters)
					{
						break;
					}
					// Stop if no longer getting closer
					if(LastMDistance != -1 && LastMDistance < MDistance)
					{
						break;
					}
					LastMDistance = MDistance;
					
					// The bearing is brought into the range 0 to below 360 before FullDist uses
					// it.
					double AngleDeg = Func.AngleFrom2A(wFrom, wn) / 0.017453293005625408;
					while(AngleDeg < 0)
					{
						AngleDeg += 360.0;
					}
					while(AngleDeg >= 360)
					{
						AngleDeg -= 360;
					}
					// Each step covers Meters / 1000, in the same unit LenPP returns.
					WAYPOINT wnext = Func.FullDist(wFrom, (float) AngleDeg, Meters / 1000);
					if(wnext == null)
					{
						break;
					}
					w.add(wnext);
					wFrom = wnext;
				}
			}
			else
			{
				WAYPOINT wu = new WAYPOINT(ww);
				w.add(wu);
			}
		}
		T.w = w;
		
		return 1;
	}
	
	public void InterpolateTrack(final String t, final float Meters, final boolean Is3)
	{
		final Act_Tracks tracks = this;
		TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(tracks);
				}
				else if(ST == 1)
				{
					Func.OK(tracks);
				}
				else if(ST == 2)
				{
					Func.Cancel(tracks);
				}
			}
		};
		
		TrackLoaded TL = new TrackLoaded() {
			public void OnLoad(TRACK T) {
				if(T == null)
				{
					Func.Cancel(tracks);
				}
				else
				{
					TRACK TT = NewlyLoadedTrack;
					NewlyLoadedTrack = null;
					
					// Interpolating runs on the UI thread, and only the save is moved to the
					// background.
					int RS = InterpolateTrack(TT, Meters, Is3);
					if(RS == 0)
					{
						Func.Fail(tracks);
					}
					else
					{
						BeginTrackSavingOperation(TT, tracks, getString(R.string.interpolate), getString(R.string.saving), 
								t, true, TS);
					}
				}
			}
		};
		BeginTrackLoadingOperation(this, getString(R.string.interpolate), getString(R.string.loading), t, true, TL);
	}

	
	/**
	 * Counter added to imported file names, so tracks saved under the same UniqueNameTime stamp
	 * still get distinct names ending "-1.XML", "-2.XML".
	 */
	static AtomicInteger ImportedTracks = new AtomicInteger();
	
	/**
	 * True when T already holds a track with the same point count and identical x and y in the
	 * same order.
	 */
	static boolean HasLine(ArrayList<TRACK> T, TRACK t)
	{
		for(TRACK u : T)
		{
			boolean same = u.w.size() == t.w.size();
			for(int i = 0; same && i < t.w.size(); i++)
			{
				same = u.w.get(i).x == t.w.get(i).x && u.w.get(i).y == t.w.get(i).y;
			}
			if(same)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Import on the worker thread, with the format chosen by a case-sensitive .loc, .gpx or .kml
	 * ending. KML joins the pull-parsed tracks with each DOM placemark of two or more points not
	 * already present. Each track is saved to its own new file in the tracks root; the first save
	 * not returning 1 stops and returns its status. An unknown ending returns 0.
	 */
	public static void ImportTrack(Context ct, final Act_Tracks tracks, final String s)
	{
		TrackFinish TS = new TrackFinish() {
			public void OnFinish(int ST) {
				if(ST == 0)
				{
					Func.Fail(ct);
				}
				else if(ST == 1)
				{
					if(tracks != null)
					{
						tracks.AddTracks();
					}
					Func.OK(ct);
				}
				else if(ST == 2)
				{
					Func.Cancel(ct);
				}
			}
		};
		
		TrackOperation TOP = new TrackOperation() {
			public int ExecuteOperation(TRACK track, String s, MyHandler h)
			{
				ArrayList<TRACK> T = null;
				
				// Format definition
				if(s.endsWith(".loc") == true)
				{
					T = ImportLOC(s, h);
				}
				else if(s.endsWith(".gpx") == true)
				{
					T = ImportGPX(s, h);
				}
				else if(s.endsWith(".kml") == true)
				{
					T = ImportKML_PullX(s, h, null, false);
					if(T == null)
					{
						return 0;
					}
					
					XML xx = new XML(s);
					ArrayList<TRACK> T2 = ImportKML_AllPlacemarksAsTracks(xx);
					for(int j = 0; j < T2.size(); j++)
					{
						if(T2.get(j).w.size() > 1 && !HasLine(T, T2.get(j)))
						{
							T.add(T2.get(j));
						}
					}
				}
				
				// Save (may be multiple tracks)
				if(T != null)
				{
					for(int j = 0; j < T.size(); j++)
					{
						TRACK.TRACKINFO ti = new TRACK.TRACKINFO();
						// Imports always go to GetTracksRoot, whatever folder is being shown.
						String ut = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "", "");
						ti.fn = String.format("%s-%d.XML", ut, ImportedTracks.incrementAndGet());
						TRACK t = T.get(j);
						if(t != null)
						{
							int r = SaveTrack(ti.fn, t, h, null);
							if(r != 1)
							{
								return r;
							}
						}
					}
					return 1;
				}
				
				return 0;
			}
		};
		
		// No track is passed in; s serves as both the dialog message and the path, which also
		// meets the non-null TrackXML check.
		BeginTrackExecuteOperation(null, ct, ct.getString(R.string.importing), s, s, true, TS, TOP);
	}
	
	/**
	 * Moves the camera to a position
	 * @param x longitude
	 * @param y latitude
	 * @param Quick move without animation
	 */
	public void GoTo(double x, double y, boolean Quick)
	{
		// A 0 on either axis is treated as having no position.
		if(x == 0 || y == 0)
			return;
		if(mMap == null)
			return;
		
		CameraPosition ec = mMap.getCameraPosition();
		float bearing = ec.bearing;
		float be = GpsInformation.Current.p.Bearing;
		
		if(MapStatics.RotateOnCompass == true)
			be = Func.CompassValue;
		
		// The bearing is kept only when rotating during playback (RunningMethod 3 with
		// Maps_RotateOnPlay 1), when Maps_RotateOnPlay is 2, or when rotating with the compass;
		// otherwise the map faces north. && binds tighter than ||.
		if(Running.RunningMethod == 3 && Settings.Maps_RotateOnPlay == 1 ||
				Settings.Maps_RotateOnPlay == 2 ||
				MapStatics.RotateOnCompass == true)
		{
			;
		}
		else
			be = 0;
		
		// Zoom and tilt are kept from the current camera, so only the center and bearing change.
		CameraPosition cameraPosition = new CameraPosition.Builder()
	    	    .target(new LatLng(y, x))
	    	    .zoom(ec.zoom)
	    	    .tilt(ec.tilt)
	    	    .bearing(be).build();
		
		if(Quick)
		{
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		else
		{
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	/**
	 * Adds a track
	 * @param T track to draw
	 */
	public Polyline AddTrack(TRACK T)
	{
		if(mMap == null)
			return null;
		if(T == null)
			return null;
		
		PolylineOptions r = new PolylineOptions();
		
		for(int i = 0; i < T.w.size(); i++)
		{
			WAYPOINT wy = T.w.get(i);
			// LatLng takes latitude first, so y comes before x.
			r.add(new LatLng(wy.y, wy.x));
		}
		
		Polyline polyline = mMap.addPolyline(r);
		
		// Go to the first point
		if(!T.w.isEmpty())
		{
			WAYPOINT wyf = T.w.get(0);
			GoTo(wyf.x, wyf.y, false);
		}
		
		return polyline;
	}
	
	private void setUpMapIfNeeded() {
    	// Obtain the map from the SupportMapFragment
    	SupportMapFragment fr = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
    	// getMap may return null while the map is not ready, which leaves mMap null and turns off
    	// drawing on this screen.
    	mMap = fr.getMap();
    	if(mMap != null && GpsInformation.GPSEnabled == true)
    	{
    		// The my-location layer is shown only when GPS is enabled.
    		mMap.setMyLocationEnabled(true);
    	}
	}
}
