/*
 * Shows a GoogleMap with the app's tracks, waypoints, points of interest and items being captured,
 * and redraws them from shared static state. ReloadViews clears the map and rebuilds every layer.
 * The menu toggles, capture actions and searches change that state and then call it. When
 * Directions is set, a side ListView runs a three-step routing flow: CurrentLVMode 0 builds the
 * request, 1 lists the route alternatives and 2 lists the steps of the chosen route. FillListView
 * and onItemClick must agree on the row order in each mode. A touch on the map stops location and
 * compass updates from moving the camera for about two seconds.
 */
package com.brivera.tgps.v2.acts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.tgps.v2.util.TouchableWrapper;
import com.brivera.tgps.v2.views.MapX;
import com.brivera.tgps.v2.views.MyMapUnrotated;
import com.brivera.xml.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets map touch callbacks through TouchableWrapper and row clicks from the directions list.
 * Several fields are static, so other code can reach the live instance, and the data outlives any
 * single activity.
 */
public class Act_MapX extends FragmentActivity implements TouchableWrapper.UpdateMapAfterUserInterection, AdapterView.OnItemClickListener

{

	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so it is null when no map screen is
	 * alive.
	 */
	public static Act_MapX mapx = null;
	/**
	 * Null until setUpMapIfNeeded gets a ready map from the fragment. SetZoom,
	 * ReloadViewsCalculator and several menu handlers assume it is already set.
	 */
	GoogleMap mMap = null;

	/**
	 * Set after a geocoding search adds results. It controls whether the context menu offers
	 * saving a new waypoint, and whether an empty search restores the normal view.
	 */
	boolean AfterSearch = false;
	/**
	 * Holds the wandering track's polyline so WanderingChange can remove and redraw just that line
	 * without clearing the map.
	 */
	public static Polyline WandererPolyline = null;
	/**
	 * Holds the polyline of Running.RunningTrack so RefreshPlayback can replace it on its own.
	 */
	public static Polyline PlayingTrackPolyline = null;

	/**
	 * Final destination of a directions request. While null, the mode-0 list has no destination,
	 * travel-mode or go rows.
	 */
	public static WAYPOINT ToThis = null;

	/**
	 * Search results and the chosen route, drawn by AddDirectionsItems. Both lists are emptied in
	 * onCreate.
	 */
	public static ArrayList<WAYPOINT> DirectionsWaypoints = new ArrayList<WAYPOINT>(0);
	public static ArrayList<TRACK> DirectionsTracks = new ArrayList<TRACK>(0);

	/**
	 * Items queued by the user for export. ExportMass writes them out, and onCreate empties them.
	 */
	public static ArrayList<TRACK> SavingTracks = new ArrayList<TRACK>(0);
	public static ArrayList<WAYPOINT> SavingWaypoints = new ArrayList<WAYPOINT>(0);

	/**
	 * Written in onPause and consumed in onResume. Because it is static, a newly created instance
	 * also reopens at the last camera position.
	 */
	public static CameraPosition PrevCameraPosition = null;
	/**
	 * While true, UpdateFromLocation and UpdateRotateCompass leave the camera alone.
	 */
	boolean TouchDown = false;
	
	/**
	 * Second of the minute (0 to 59) at the last touch-down. Only the second is kept, which is why
	 * ReleaseIfTouch compares modulo 60.
	 */
	int touchDownSecond = 0;
	/**
	 * Compares second-of-minute values. For example, a touch at second 10 is released once the
	 * current second is 12 or later, and one at second 59 once it is 1 or later.
	 */
	void ReleaseIfTouch()
	{
		int second = Calendar.getInstance().get(Calendar.SECOND);
		// Adding 60 before the modulo keeps the difference non-negative when the minute rolls
		// over.
		if ((second - touchDownSecond + 60) % 60 >= 2)
		{
			TouchDown = false;
		}
	}
	
	@Override
	public void onResume() 
	{
		// Published before anything else so code reacting to the resume can reach this instance.
		mapx = this;
		super.onResume();

		if (mMap!=null)
		{
			// The camera is restored before ReloadViews, so the layers are drawn around the saved
			// position.
			if (PrevCameraPosition!=null)
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(PrevCameraPosition));
		}
		// ReloadViews calls mMap.clear, so it does nothing unless the map was obtained in
		// setUpMapIfNeeded.
		ReloadViews();
		
		// Cleared so that a later resume with no pause in between does not jump back to a stale
		// position.
		PrevCameraPosition = null;
		// Only the first map opening centers on the current GPS position, and it animates the
		// move.
		if (MapStatics.FirstMapOpen==true)
		{
			MapStatics.FirstMapOpen = false;
			GoTo(GpsInformation.Current.p.x,GpsInformation.Current.p.y,false);
		}
	}

	/**
	 * Chooses the map4gl layout with the route list, rather than map4. onCreate turns it off again
	 * when Running.RunningMethod is 3.
	 */
	public static boolean Directions = false;
	
	/**
	 * 0 builds the request, 1 shows route alternatives and 2 shows the steps of the chosen route.
	 * The back key steps it down one level at a time.
	 */
	int CurrentLVMode = 0;
	/**
	 * Filled by the list-of-tracks callback in GoFinal. Row i in mode 1 is element i.
	 */
	ArrayList<TRACK> RouteAlternatives = new ArrayList<TRACK>(0);

	/**
	 * Rebuilds list from scratch for the current mode and attaches a new adapter. The rows must
	 * stay in the order onItemClick decodes. In mode 0 the order is search, from, one row per
	 * added destination, then to, travel mode and go when ToThis is set. For example, with two
	 * destinations and ToThis set, the rows are 0 search, 1 from, 2 and 3 destinations, 4 to, 5
	 * mode and 6 go.
	 */
	public void FillListView(ListView lv)
	{
		if (lv!=null)
		{
			lv.setOnItemClickListener(this);
			lv.setBackgroundColor(Color.WHITE);
			
			registerForContextMenu(lv);
			Func.BGSet(this,lv,0);

			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setFastScrollEnabled(true);

			list.clear();

			if (CurrentLVMode==0)
			{
				{
					MyListItem li = new MyListItem();
					li.n1 = getString(R.string.search);
					li.ib = R.drawable.search;
					list.add(li);
				}
				{
					if (Func.FromThis==null)
					{
						// Func.FromThis becomes the same object as GpsInformation.Current.p, so
						// the name on the next line is set on that object.
						Func.FromThis = GpsInformation.Current.p;
						Func.FromThis.n = getString(R.string.current_position);
					}
					MyListItem li = new MyListItem();
					li.n1 = String.format("%s: %s",getString(R.string.from_this),Func.FromThis.n);
					li.n2 = Func.FromThis.ToString(false,true,' ');
					li.ib = R.drawable.blue;
					list.add(li);
				}

				if (Func.AddedDestinations!=null)
				{
					for (int i=0;i<Func.AddedDestinations.size();i++)
					{
						MyListItem li = new MyListItem();
						li.n1 = Func.AddedDestinations.get(i).n;
						li.n2 = Func.AddedDestinations.get(i).ToString(false,true,' ');
						li.ib = R.drawable.white;
						list.add(li);
					}
				}
				if (ToThis!=null)
				{
					{
						MyListItem li = new MyListItem();
						li.n1 = String.format("%s: %s",getString(R.string.to_this),ToThis.n);
						li.n2 = ToThis.ToString(false,true,' ');
						li.ib = R.drawable.red;
						list.add(li);
					}
					{
						MyListItem li = new MyListItem();
						li.n1 = "";
						// CurrentGDMode runs from 0 to 3, and each value picks an icon. Any other
						// value leaves the icon unset.
						if (GoogleDirections.CurrentGDMode==0)
							li.ib = R.drawable.car32;
						if (GoogleDirections.CurrentGDMode==1)
							li.ib = R.drawable.pedestrian32;
						if (GoogleDirections.CurrentGDMode==2)
							li.ib = R.drawable.bicycle32;
						if (GoogleDirections.CurrentGDMode==3)
							li.ib = R.drawable.bus32;
						list.add(li);
					}
					{
						MyListItem li = new MyListItem();
						li.n1 = getString(R.string.go_google);
						li.ib = R.drawable.icon_record;
						list.add(li);
					}
				}
			}

			// Mode 2 rows are go (0), import (1), then one row per route waypoint that carries
			// directions HTML. Row index therefore differs from waypoint index, and onItemClick
			// counts through the same filter.
			if (CurrentLVMode==2)
			{
				if (LastSTrack!=null)
				{
					{
						MyListItem li = new MyListItem();
						li.n1 = getString(R.string.go_google);
						li.ib = R.drawable.icon_record;
						list.add(li);
					}
					{
						MyListItem li = new MyListItem();
						li.n1 = getString(R.string._import);
						li.ib = R.drawable.icon_import;
						list.add(li);
					}
					for (int i=0;i<LastSTrack.w.size();i++)
					{
						WAYPOINT wy = LastSTrack.w.get(i);
						if (wy.directionshtml!=null)
						{
							MyListItem li = new MyListItem();
							li.n1 = Running.ConvertD2D(wy.directionshtml);
							li.n2 = wy.ToString(false,true,' ');
							li.ib = R.drawable.file;
							list.add(li);
						}
					}
				}
			}

			if (CurrentLVMode==1)
			{
				for (int i=0;i<RouteAlternatives.size();i++)
				{
					TRACK T = RouteAlternatives.get(i);
					MyListItem li = new MyListItem();
					if (T.Summary!=null)
						li.n1 = T.Summary;

					// Distance in metres shown in kilometres, for example a GoogleDistance of
					// 12340 prints as "12.34 Km", followed by the duration. This header is put in
					// front of the summary in n1 and also stored alone in n2.
					String a = String.format("%.2f Km\r\n%s\r\n\r\n",T.GoogleDistance/1000.0,Func.getDurationString(T.GoogleTime));
					li.n1 = a+li.n1;
					li.n2 = a;

					li.ib = R.drawable.file;
					list.add(li);
				}
			}
			
			if (CurrentLVMode==0)
			{
				adapter = new MySimpleAdapter(this, R.layout.row, list);
			}
			else
			{
				adapter = new MySimpleAdapter(this, R.layout.row, list);
			}
			lv.setAdapter(adapter);
		}
	}
	
	MySimpleAdapter adapter = null;
	/**
	 * Backing data for the adapter. It is reused and emptied on every FillListView.
	 */
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

	
	@Override
	public void onCreate(Bundle b)
	{	
		super.onCreate(b);

		// Static lists outlive activities, so each new map screen starts without old search
		// results or queued exports.
		DirectionsWaypoints.clear();
		DirectionsTracks.clear();

		SavingTracks.clear();
		SavingWaypoints.clear();
		
		if (Directions==true)
		{
			// The directions layout has a route list, a WebView for step text and a MapX view;
			// which of these show depends on RunningMethod.
			setContentView(R.layout.map4gl);

			{
				View v = findViewById(R.id.deadview);
				if (v!=null)
					v.setVisibility(View.INVISIBLE);
			}
			{
				View v = findViewById(R.id.deadview2);
				if (v!=null)
					v.setVisibility(View.INVISIBLE);
			}

			CurrentLVMode =0;
			ListView lv = (ListView)findViewById(android.R.id.list);
			FillListView(lv);

			// With RunningMethod 3 the MapX view is shown, the list is hidden and Directions is
			// turned off. Key and context-menu handling then behave as on the plain map.
			if (Running.RunningMethod==3)
			{
				{
					View v = findViewById(R.id.xxx);
					if (v!=null)
						v.setVisibility(View.VISIBLE);
				}
				lv.setVisibility(View.INVISIBLE);
				Directions = false;
				
				{
					WebView wb = (WebView)findViewById(R.id.wbwb);
					if (wb!=null)
					{
						wb.loadDataWithBaseURL(null,"Turbo GPS", "text/html", "UTF-8",null);
					}
				}

			}
			else
			{
				{
					View v = findViewById(R.id.xxx);
					if (v!=null)
						v.setVisibility(View.INVISIBLE);
				}
				
				{
					WebView wb = (WebView)findViewById(R.id.wbwb);
					if (wb!=null)
					{
						wb.loadDataWithBaseURL(null,"Turbo GPS", "text/html", "UTF-8",null);
						wb.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		else
		{
			setContentView(R.layout.map4);
		}
		// Registered on the content view so the info-window listener in setUpMapIfNeeded can open
		// the context menu on it.
		registerForContextMenu(findViewById(android.R.id.content));		

		setTitle(getString(R.string.mb0_3));
		if (Directions==true)
			setTitle(getString(R.string.APref_2));
		
		// The map is set up before mapx is published, so code reaching the instance through mapx
		// finds mMap already obtained when the fragment was ready.
		setUpMapIfNeeded();
		mapx = this;
		Func.Localize(this);
		Func.SetFull(this,false);
		
		// Wanderer mode forces compass rotation on and requests the orientation sensor, if it is
		// not already rotating.
		if ((MapStatics.WandererMode==true) && (MapStatics.RotateOnCompass==false))
		{
			MapStatics.RotateOnCompass = true;
			Func.OrSensorGet(true,true);
		}
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Kept static so the next onResume, of this instance or a new one, can restore the view.
		if (mMap!=null)
			PrevCameraPosition = mMap.getCameraPosition();
	}

	@Override
	public void onDestroy() 
	{
		// Cleared so code holding nothing but the static reference sees null rather than a
		// destroyed activity.
		mapx = null;
		super.onDestroy();
	}

	/**
	 * Returns the polyline so callers can remove it later. Returns null when T or the map is null.
	 */
	public Polyline AddTrack(TRACK T,boolean NoCopy)
	{
		if ((T!=null) && (mMap!=null))
		{
			PolylineOptions r = new PolylineOptions();
			// LatLng takes latitude first, so y is latitude and x is longitude, the same
			// convention used for markers.
			for (int i=0;i<T.w.size();i++)
			{
				WAYPOINT wy = T.w.get(i);
				r.add(new LatLng(wy.y,wy.x));
			}
			return mMap.addPolyline(r);
		}
		return null;
	}

	/**
	 * Returns true only when a marker was added. A waypoint with x or y exactly 0 counts as unset
	 * and is skipped. mMap must be set whenever the coordinates are non-zero.
	 */
	public boolean AddWaypoint(WAYPOINT wy,int sz)
	{
		if (wy!=null)
		{	
			if ((wy.x!=0) && (wy.y!=0))
			{
				MarkerOptions mo = new MarkerOptions();
				
				mo.position(new LatLng(wy.y,wy.x)).title(wy.n);

				mo.title(wy.n);
				mMap.addMarker(mo);

				return true;
			}
		}
		return false;
	}

	/**
	 * Plain tracks are drawn without keeping their polylines, so only a full map clear removes
	 * them. The playing and wandering tracks keep their polylines in static fields so they can be
	 * replaced one at a time.
	 */
	public void AddAllTracks()
	{
		for (int i=0;i<MapStatics.TracksInMap.size();i++)
		{
			TRACK T = MapStatics.TracksInMap.get(i);
			AddTrack(T,false);
		}

		if (Running.RunningTrack!=null)
			PlayingTrackPolyline = AddTrack(Running.RunningTrack,true);

		if (MapStatics.WandererMode==true)
		{
			if (MapStatics.WanderingTrack!=null)
			{
				Polyline pt = AddTrack(MapStatics.WanderingTrack,true);
				WandererPolyline = pt;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// In directions mode, back steps the list from mode 2 to 1 to 0 before it leaves the
		// screen. When RunningMethod is 3 the list is hidden, so back keeps its default behaviour.
		if ((Directions==true) && (Running.RunningMethod!=3))
		{
			if (keyCode==KeyEvent.KEYCODE_BACK)
			{
				if (CurrentLVMode>0)
				{
					handled = true;
					CurrentLVMode--;
					ListView lv = (ListView)findViewById(android.R.id.list);
					FillListView(lv);
				}
				else
				{
					handled = super.onKeyDown(keyCode, event);
				}
			}
			else
			{
				handled = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void RefreshPlayback()
	{
		// The old line is removed before the new one is drawn. If RunningTrack is null, AddTrack
		// returns null and no line remains.
		if (PlayingTrackPolyline!=null)
			PlayingTrackPolyline.remove();
		PlayingTrackPolyline = null;
		PlayingTrackPolyline = AddTrack(Running.RunningTrack,true);
	}

	/**
	 * Walks the waypoint XML tree recursively. Category elements recurse into their children, and
	 * any other element is parsed as a waypoint and drawn.
	 */
	public void AddAllWaypointsXML(XML.XMLElement e)
	{
		if (Act_Waypoints.IsCategory(e))
		{
			int nc = e.GetChildren().size();
			for (int i=0;i<nc;i++)
			{
				AddAllWaypointsXML((XML.XMLElement)e.GetChildren().get(i));
			}
		}
		else
		{
			WAYPOINT wy = new WAYPOINT();
			wy.FromElement(e);
			AddWaypoint(wy,0);
		}
	}

	/**
	 * Draws on top of whatever is already on the map. Callers that need only these items clear the
	 * map first, as GoSearch does.
	 */
	public void AddDirectionsItems()
	{
		for (int i=0;i<DirectionsWaypoints.size();i++)
		{
			WAYPOINT wy = DirectionsWaypoints.get(i);
			AddWaypoint(wy,0);
		}
		for (int i=0;i<DirectionsTracks.size();i++)
		{
			TRACK wy = DirectionsTracks.get(i);
			AddTrack(wy,false);
		}
	}

	public void AddCapturingItems()
	{
		for (int i=0;i<MapStatics.CapturingWaypoints.size();i++)
		{
			WAYPOINT wy = MapStatics.CapturingWaypoints.get(i);
			AddWaypoint(wy,0);
		}
		// CapturingTrack must be non-null. An empty capture track is not drawn.
		if (MapStatics.CapturingTrack.w.isEmpty()==false)
			AddTrack(MapStatics.CapturingTrack,false);
	}
	
	public void AddAllPois()
	{
		if (MapStatics.PoisInMap!=null)
			for (int i=0;i<MapStatics.PoisInMap.size();i++)
			{
				// Each point in MapStatics.PoisInMap, when that list is set, is drawn through
				// AddWaypoint, which skips any point with x or y exactly 0.
				AddWaypoint(MapStatics.PoisInMap.get(i),100);
			}
	}

	private void AddAllWaypoints(boolean All,boolean AddWifis)
	{
		// Any failure is swallowed and the rest of this call is skipped. For example, if the
		// waypoint XML fails to load, neither the wifi markers nor the pursuit marker are added
		// either.
		try{
			if (All==true)
			{
				XML xml = new XML(Func.GetWaypointsXML());
				XML.XMLElement root = xml.GetRootElement();
				int nc = root.GetChildren().size();
				for (int i=0;i<nc;i++)
				{
					AddAllWaypointsXML((XML.XMLElement)root.GetChildren().get(i));
				}
			}
			if (AddWifis==true)
			{
				XML xml = new XML(Func.GetWifiNetworksXML());
				XML.XMLElement root = xml.GetRootElement();
				int nc = root.GetChildren().size();
				for (int i=0;i<nc;i++)
				{
					AddAllWaypointsXML((XML.XMLElement)root.GetChildren().get(i));
				}
			}
			
			// The pursuit point is drawn only while Act_Pursuit is active.
			if (Act_Pursuit.Active==true)
			{
				AddWaypoint(MapStatics.PursuitPoint,16);
			}
			
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Redraw used in calculator or wanderer mode. It recenters instantly on a known position,
	 * draws tracks and waypoints, then the calculator items, and skips the POI and capture layers.
	 */
	public void ReloadViewsCalculator()
	{
		mMap.clear();
		
		if ((GpsInformation.Current.p.x!=0) && (GpsInformation.Current.p.y!=0))
		{
			GoTo(GpsInformation.Current.p.x,GpsInformation.Current.p.y,true);
		}
		AddAllTracks();
		AddAllWaypoints(MapStatics.View_Wyps,MapStatics.View_Wifis);
		for (int i=0;i<MapStatics.CalculatorItems.size();i++)
		{
			AddWaypoint(MapStatics.CalculatorItems.get(i),16);
		}
	}

	
	/**
	 * The single full redraw path. It does nothing until the map exists, and otherwise clears the
	 * map and rebuilds every layer from the shared lists and flags.
	 */
	public void ReloadViews()
	{
		if (mMap==null)
			return;
		if ((MapStatics.CalculatorMode==true) || (MapStatics.WandererMode==true))
		{
			ReloadViewsCalculator();
		}
		else
		{
			mMap.clear();
			AddAllTracks();
			AddAllWaypoints(MapStatics.View_Wyps,MapStatics.View_Wifis);
			AddAllPois();
			AddCapturingItems();

			// Zoom_TU and Zoom_WU are one-shot requests that center on a track's first point or on
			// a waypoint at zoom 10. Both are cleared afterwards so they apply once. If both are
			// set, the waypoint is applied last.
			if (MapStatics.Zoom_TU!=null)
			{
				if (MapStatics.Zoom_TU.w.size()>0)
				{
					WAYPOINT wu = MapStatics.Zoom_TU.w.get(0);
					GoTo(wu.x,wu.y,false);
					SetZoom(10);
				}
			}
			if (MapStatics.Zoom_WU!=null)
			{
				GoTo(MapStatics.Zoom_WU.x,MapStatics.Zoom_WU.y,false);
				SetZoom(10);
			}
			MapStatics.Zoom_WU =null;
			MapStatics.Zoom_TU = null;
		}
	}
	
    private void setUpMap() 
    {
        // Only records in Func.HasStartedMap2 that the map was obtained.
        Func.HasStartedMap2 = true;
    }

    /**
     * Marker whose info window was clicked last. The context menu and its handlers read its title
     * and position.
     */
    Marker mMarker = null;
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		// The menu appears only after a marker has been chosen. Directions mode uses its own menu
		// file, and the save-new-waypoint item is shown only after a search.
		if (mMarker!=null)
		{
			MenuInflater mf = new MenuInflater(getApplication());
			if (mf!=null)
			{
				if (Directions==true)
					mf.inflate(R.menu.mapx_context_waypoint_gd, menu);
				else
					mf.inflate(R.menu.mapx_context_waypoint, menu);
				if (AfterSearch==false)
					menu.removeItem(R.id.mg_savenewwyp);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled = false;
		if (item!=null)
		{
			if (item.hasSubMenu()==false)
			{
				int ID = item.getItemId();
				// Saving copies the marker into SavingWaypoints, where ExportMass writes it later.
				if (ID==R.id.mg_savenewwyp)
				{
					WAYPOINT wu = new WAYPOINT();
					wu.x = mMarker.getPosition().longitude;
					wu.y = mMarker.getPosition().latitude;
					wu.n = mMarker.getTitle();

					SavingWaypoints.add(wu);
					
					Func.Message(this,"Turbo GPS","Waypoint marked to be exported. When all waypoints/tracks are added, select Export from the menu.");
					
					return false;
				}
				
				// Each of these actions works on a waypoint built from the chosen marker.
				if ((ID==R.id.mg_googleelev) ||
					(ID==R.id.mg_googlegeo) ||
					(ID==R.id.mg_txt) ||
					(ID==R.id.mg_kml) || 
					(ID==R.id.mg_loc) || 
					(ID==R.id.mg_gpx) || 
					(ID==R.id.mg_viewinmap) || 
					(ID==R.id.mg_gothis) ||
					(ID==R.id.mg_godist) ||
					(ID==R.id.mg_gogoogle) ||
					(ID==R.id.mg_goexternal) ||
					(ID==R.id.mg_fromthis) ||
					(ID==R.id.mg_adddest) ||
					(ID==R.id.mg_tothis) ||
					(ID==R.id.mg_godist) ||
					(ID==R.id.mg_approach) || 
					(ID==R.id.mg_retreat) || 
					(ID==R.id.mg_appretr) || 
					(ID==R.id.mg_appretrcancel) || 
					(ID==R.id.mg_wy2sim) || 
					(ID==R.id.mg_aradd) || 
					(ID==R.id.mg_ardelete) || 
					(ID==R.id.mg_ardeleteall))
				{
					WAYPOINT wu = new WAYPOINT();
					wu.n = mMarker.getTitle();
					wu.x = mMarker.getPosition().longitude;
					wu.y = mMarker.getPosition().latitude;
					// In directions mode, choosing a destination only sets ToThis. The list
					// refresh below then adds the to, mode and go rows.
					if (((ID==R.id.mg_go) || (ID==R.id.mg_tothis)) && (Directions==true))
						ID = R.id.mg_gogoogle;

					if ((ID==R.id.mg_gogoogle) && (Directions==true))
					{
						ToThis = wu;
					}			
					else
					{
						handled = Act_Waypoints.GenericWypFunction(this,wu,ID);
					}
					
					ListView lv = (ListView)findViewById(android.R.id.list);
					FillListView(lv);

					if (handled==true)
						return handled;
				}
			}
			
		}
		return handled;
	}	 

	private void setUpMapIfNeeded() 
	{
        if (mMap == null) 
        {
            SupportMapFragment fr = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        	// The map can be null here when the fragment's map is not ready yet, and then
        	// ReloadViews and GoTo do nothing.
        	mMap = fr.getMap();

            if (mMap != null) 
            {
            	if (GpsInformation.GPSEnabled==true)
            		mMap.setMyLocationEnabled(true);
            	
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					
					@Override
					public void onInfoWindowClick(Marker marker) 
					{
						// Remembers the marker before opening the context menu, because
						// onCreateContextMenu shows nothing while mMarker is null.
						mMarker = marker;
						
						openContextMenu(findViewById(android.R.id.content));
					}
				});
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
                {

					@Override
					public boolean onMarkerClick(Marker marker) 
					{
						WAYPOINT wyp = new WAYPOINT();
						wyp.x = marker.getPosition().longitude;
						wyp.y = marker.getPosition().latitude;
						double Dist = Func.Len2D(GpsInformation.Current.p,wyp,-1,0);

						String snippet;
						// The distance is appended only when it is positive and a current position
						// exists. Returning false keeps the map's default marker behaviour, such
						// as showing the info window with this snippet.
						if ((Dist>0) && (GpsInformation.Current.p.x!=0))
						{
							snippet = String.format("%s - %.3f",wyp.ToString(false, true, ' '),Dist);
							marker.setSnippet(snippet);
						}
						else
						{
							snippet = String.format("%s",wyp.ToString(false, true, ' '));
							marker.setSnippet(snippet);
						}
						
						return false;
					}
				});

                if (mMap!=null)
                	setUpMap();
            }
        }
    }

	/**
	 * Returns true when the current position was handled: the camera is recentered and the
	 * wandering track is redrawn. It returns false when wanderer mode is off, there is no fix, or
	 * a track point already lies within 10 m. The pending-clear flag is handled first, so the
	 * proximity check runs against the emptied track.
	 */
	public boolean WanderingChange(boolean AddIt)
	{
		boolean result = MapStatics.WandererMode;
		if (result==false)
			return false;

		if (MapStatics.WandererModeNextClear==true)
		{
			MapStatics.CalculatorItems.clear();
			MapStatics.WanderingTrack.w.clear();
			MapStatics.WandererModeNextClear = false;
		}
		if ((GpsInformation.Current.p.x!=0) && (GpsInformation.Current.p.y!=0))
		{
			GoTo(GpsInformation.Current.p.x,GpsInformation.Current.p.y,true);
	
			boolean FoundClose = false;
			for (int i=0;i<MapStatics.WanderingTrack.w.size();i++)
			{
				WAYPOINT wy = MapStatics.WanderingTrack.w.get(i);
				// kmLen2D gives kilometres. For example, 0.008 km becomes 8 m, which is at most
				// 10, so the position is not added.
				double Dist = Func.kmLen2D(wy,GpsInformation.Current.p);
				Dist *= 1000;
				if (Dist<=10)
				{
					FoundClose = true;
					break;
				}
			}
			// Already have a point within 10 m
			if (FoundClose==true)
				return false;

			if (AddIt==true)
			{
				WAYPOINT wyp = new WAYPOINT(GpsInformation.Current.p);
				if (MapStatics.WanderingTrack.w.size()!=0)
				{
					WAYPOINT last = MapStatics.WanderingTrack.w.get(MapStatics.WanderingTrack.w.size()-1);
					double le = Func.kmLen2D(last, wyp);
					// The new point's DistToNextKM gets the distance in kilometres from the point
					// that was last before it.
					wyp.DistToNextKM = le;
				}
				MapStatics.WanderingTrack.w.add(wyp);
			}
			
			if (WandererPolyline!=null)
				WandererPolyline.remove();
			WandererPolyline = null;
			WandererPolyline = AddTrack(MapStatics.WanderingTrack,false);
		}
		else
			result = false;
		
		return result;
	}
	
	public void SetBearing(float b)
	{
		if (mMap==null)
			return;
		CameraPosition current = mMap.getCameraPosition();
		// Rebuilds the camera from the current target, zoom and tilt and changes only the bearing,
		// moving instantly with no animation.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(current.target.latitude, current.target.longitude)).zoom(current.zoom).tilt(current.tilt).bearing(b).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		
	}

	public void SetZoom(int z)
	{
		CameraPosition current = mMap.getCameraPosition();
		// Same as SetBearing, but changes only the zoom. mMap must be set.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(current.target.latitude, current.target.longitude)).zoom(z).tilt(current.tilt).bearing(current.bearing).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		
	}

	public void GoTo(double x,double y,boolean Quick)
	{
		// A zero in either coordinate is treated as no position, and the camera is not moved;
		// nor is it when there is no map.
		if ((x!=0) && (y!=0) && (mMap!=null))
		{
			CameraPosition current = mMap.getCameraPosition();
			
			float bearing = current.bearing;
			// The GPS bearing is the default. The branches below replace it with the compass
			// value, keep it, or reset it to 0.
			float be = GpsInformation.Current.p.Bearing;
    	
			// Keep the bearing only when some rotation mode applies
			if (MapStatics.RotateOnCompass==true)
				be = Func.CompassValue;
			else
			if ((Running.RunningMethod==3) && (Settings.Maps_RotateOnPlay==1))
			{
				
			}
			else
			if (Settings.Maps_RotateOnPlay==2)
			{
				
			}
			else
			{
				// No rotation mode applies, so the map faces north. For example, with
				// Maps_RotateOnPlay 0 and compass rotation off, the bearing becomes 0.
				be = 0;
			}
			
			CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(y,x)).zoom(current.zoom).tilt(current.tilt).bearing(be).build();
			// Quick moves instantly, for frequent location updates. Otherwise the camera animates.
			if (Quick==true)
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			else
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) 
	{
		// Cleared first so a repeated call does not add the items twice.
		m.clear();
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf!=null)
			mf.inflate(R.menu.mapx_menu, m);
		return super.onCreateOptionsMenu(m);
	}

	public void GoSearch()
	{
		Func.Alert(this, Act_Main.ttitle, getString(R.string.search), true, true, "", new Func.AlertResponse(this)
		{
			@Override
			public void Answer(String z)
			{
				// A non-empty query is geocoded. The results replace the map contents and the
				// camera animates to the first one. Results are appended to DirectionsWaypoints,
				// so earlier search results stay in that list.
				if ((z!=null) && (z.length()!=0))
				{
					ArrayList<WAYPOINT> wyps = GoogleDirections.GetGeocoding(ct, z);
					if ((wyps!=null) && (wyps.size()!=0))
					{
						Act_MapX.this.mMap.clear();
						Act_MapX.this.AfterSearch = true;
						for (int j=0;j<wyps.size();j++)
						{
							DirectionsWaypoints.add(wyps.get(j));
						}
						Act_MapX.this.AddDirectionsItems();
						Act_MapX.this.GoTo(wyps.get(0).x,wyps.get(0).y,false);
					}
				}
				else
				if (Act_MapX.this.AfterSearch==true)
				{
					Act_MapX.this.mMap.clear();
					DirectionsWaypoints.clear();
					DirectionsTracks.clear();
					Act_MapX.this.AfterSearch = false;
					Act_MapX.this.ReloadViews();
					Act_MapX.this.CurrentLVMode = 0;
					ListView lv = (ListView)Act_MapX.this.findViewById(android.R.id.list);
					Act_MapX.this.FillListView(lv);
				}
			}
		}, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		if (item!=null)
		{
			if (item.hasSubMenu()==false)
			{
				int ID = item.getItemId();
				// Capture adds the camera center both to the drawn directions items and to the
				// export queue.
				if (ID==R.id.mg_capture)
				{
					WAYPOINT wyp = new WAYPOINT();
					wyp.y = mMap.getCameraPosition().target.latitude;
					wyp.x = mMap.getCameraPosition().target.longitude;
					wyp.n = getString(R.string.capture);
					
					DirectionsWaypoints.add(wyp);
					SavingWaypoints.add(wyp);
					
					AddDirectionsItems();
					
					return true;
				}
				if ((ID==R.id.mg_exportw) || (ID==R.id.mg_exportt) || (ID==R.id.mg_exporta))
				{
					ExportMass(ID);
					return true;
				}
				
				{
					if (ID==R.id.mg_search)
						GoSearch();
				}
				{
					if (ID==R.id.mg_gmt6)
					{
						// The screen size is passed so the street view image fits the display.
						Display display = getWindowManager().getDefaultDisplay();
					    Point size = new Point();
					    display.getSize(size);
					    
					    Bitmap bim = GoogleDirections.GoogleStreetView(this,GpsInformation.Current.p,size);
					    if (bim!=null)
					    {
						    File storageRoot = Func.GetStorageRoot();
						    if (storageRoot==null)
						    	return true;
							String path = storageRoot.toString();
							// A fixed file name under the storage root is reused, and the old
							// image is deleted first.
							path = path+"/TurboGPS/sv.jpg";
							
							File file = new File(path);
							file.delete();
							
					        OutputStream stream;
							try {
								stream = new FileOutputStream(file);
						        // JPEG at quality 90. The viewer is launched only if the compress
						        // call reports success, and any failure is printed while the item
						        // still counts as handled.
						        boolean written = bim.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						        stream.close();
						        if (written==true)
						        {
							        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(file));
									intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
									startActivity(intent);
						        }
						        
							} catch (Throwable e) {
								e.printStackTrace();
							} 
					    }
					    return true;
					}
					// The map-type items change only the map type and do not return here, so
					// handled stays false.
					if (ID==R.id.mg_gmt1)
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					if (ID==R.id.mg_gmt2)
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					if (ID==R.id.mg_gmt3)
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

					if (ID==R.id.mg_gmt4)
						mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					
					if (ID==R.id.mg_gmt5)
						mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

				}
				{
					if (ID==R.id.mg_clearmap)
					{
						// Empties only the loaded tracks and POIs. Capture, search and directions
						// items are left as they are.
						MapStatics.TracksInMap.clear();
						MapStatics.PoisInMap.clear();
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_xyz)
					{
						// Each view toggle flips a MapStatics flag and redraws so the change shows
						// at once.
						MapStatics.View_XYZ = !MapStatics.View_XYZ;
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_speed)
					{
						MapStatics.View_Speed = !MapStatics.View_Speed;
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_waypoints)
					{
						MapStatics.View_Wyps = !MapStatics.View_Wyps;
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_wifis)
					{
						MapStatics.View_Wifis = !MapStatics.View_Wifis;
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_on)
					{
						// Moving decides whether UpdateFromLocation keeps the camera on the
						// current position.
						MapStatics.Moving = true;
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_off)
					{
						MapStatics.Moving = false;
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_center)
					{
						GoTo(GpsInformation.Current.p.x,GpsInformation.Current.p.y,false);
						return true;
					}
					if (ID==R.id.mg_contacts)
					{
						MapStatics.View_Contacts = !MapStatics.View_Contacts;

						// Contacts are loaded lazily, once, when the view is turned on and the
						// list is empty. A load failure is ignored.
						if (MapStatics.View_Contacts==true)
							if (Act_Contacts.AllContacts.size()==0)
							{
								try {
									Act_Contacts.AllContacts = Act_Contacts.GetContacts(this);
								} catch (Throwable e) {
								}
							}

						
						ReloadViews();
						Func.OK(this);
						return true;
					}
					if (ID==R.id.mg_traffic)
					{
						// The flag always flips, but the map's traffic layer is changed and
						// redrawn only when Maps_Source_Type is 0.
						MapStatics.View_Traffic = !MapStatics.View_Traffic;
						if (Settings.Maps_Source_Type==0)
						{
							mMap.setTrafficEnabled(MapStatics.View_Traffic);
							ReloadViews();
							Func.OK(this);
						}
						return true;
					}
					if (ID==R.id.mg_streetview)
					{
						MapStatics.View_StreetView = !MapStatics.View_StreetView;
						return true;
					}
				}
				if (ID==R.id.mg_rotateoncompass)
				{
					MapStatics.RotateOnCompass = !MapStatics.RotateOnCompass;
					
					// Turning compass rotation off calls Func.OrSensorGet(false, true) only when
					// Misc_NoUseInternalCompass is 1. Turning it on always requests the sensor.
					if (MapStatics.RotateOnCompass==false)
					{
						if (Settings.Misc_NoUseInternalCompass == 1)
						{
							Func.OrSensorGet(false, true);
						}
					}
					else
					{
						Func.OrSensorGet(true,true);
						Func.OK(this);
					}
					return true;
				}
				if (ID==R.id.mg_rotateon)
				{
					// GoTo keeps the GPS bearing when this setting is 2. When it is 1, the bearing
					// is kept only while RunningMethod is 3.
					Settings.Maps_RotateOnPlay = 2;
					Func.OK(this);
					return true;
				}
				if (ID==R.id.mg_rotateonplay)
				{
					Settings.Maps_RotateOnPlay = 1;
					Func.OK(this);
					return true;
				}
				if (ID==R.id.mg_rotateoff)
				{
					Settings.Maps_RotateOnPlay = 0;
					MapStatics.RotateOnCompass = false;

					if (MapStatics.RotateOnCompass==false)
					{
						if (Settings.Misc_NoUseInternalCompass == 1)
						{
							Func.OrSensorGet(false, true);
						}
					}
					
					Func.OK(this);
					return true;
				}
				if (ID==R.id.mg_captw)
				{
					// The three capture modes exclude each other. Choosing one turns the other two
					// off and toggles itself.
					MyMapUnrotated.InTrackCaptureMode = false;
					MyMapUnrotated.InWaypointGDCaptureMode = false;
					
					if (MyMapUnrotated.InWaypointCaptureMode==true)
					{
						Func.Msg(this, getString(R.string.off));
						MyMapUnrotated.InWaypointCaptureMode = false;
					}
					else
					{
						Func.Msg(this, getString(R.string.on));
						MyMapUnrotated.InWaypointCaptureMode = true;
					}
					
					return true;
				}
				if (ID==R.id.mg_captgoogle)
				{
					MyMapUnrotated.InTrackCaptureMode = false;
					MyMapUnrotated.InWaypointCaptureMode = false;
					
					if (MyMapUnrotated.InWaypointGDCaptureMode==true)
					{
						Func.Msg(this, getString(R.string.off));
						MyMapUnrotated.InWaypointGDCaptureMode = false;
					}
					else
					{
						Func.Msg(this, getString(R.string.on));
						MyMapUnrotated.InWaypointGDCaptureMode = true;
					}
					
					return true;
				}
				if (ID==R.id.mg_captt)
				{
					MyMapUnrotated.InWaypointCaptureMode = false;
					MyMapUnrotated.InWaypointGDCaptureMode = false;

					if (MyMapUnrotated.InTrackCaptureMode==true)
					{
						Func.Msg(this, getString(R.string.off));
						MyMapUnrotated.InTrackCaptureMode = false;
					}
					else
					{
						Func.Msg(this, getString(R.string.on));
						MyMapUnrotated.InTrackCaptureMode = true;
					}
					return true;
				}
				if (ID==R.id.mg_captok)
				{
					if (MyMapUnrotated.InWaypointGDCaptureMode==true)
					{
						// Needs at least two points. The first becomes the start, the last the
						// end, and the rest become via points. For example, A, B, C, D gives start
						// A, vias B and C, and end D. With two points there are no vias.
						if (MapStatics.CapturingWaypoints.size()>1)
						{
							ArrayList<WAYPOINT> wy = new ArrayList<WAYPOINT>(MapStatics.CapturingWaypoints);
							WAYPOINT First = wy.get(0);
							wy.remove(0);
							WAYPOINT Last = wy.get(wy.size()-1);
							wy.remove(wy.size()-1);
							
							GoogleDirections.CreateTrackFromGoogleCompleted gc = new GoogleDirections.CreateTrackFromGoogleCompleted() {
								
								@Override
								public void Done(ArrayList<TRACK> TT) 
								{
								}

								@Override
								public void Fail() 
								{
								}

								@Override
								public void Done(TRACK T) 
								{
									// The routed track is saved under a unique capture_ name,
									// added to TracksInMap and drawn by a redraw.
									if (T!=null)
									{
										String nf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "capture_", ".xml");
										Act_Tracks.SaveTrack(nf, T,null,null);
										MapStatics.TracksInMap.add(new TRACK(T));
										ReloadViews();
									}
								}
							};
							GoogleDirections.CreateTrackFromGoogle(this, First, wy, Last, gc);
						}
						// Emptied here, so the plain-waypoint loop below adds nothing after a
						// routed capture.
						MapStatics.CapturingWaypoints.clear();
						MyMapUnrotated.InWaypointGDCaptureMode = false;
					}
					for (int i=0;i<MapStatics.CapturingWaypoints.size();i++)
					{
						WAYPOINT nw = MapStatics.CapturingWaypoints.get(i);
						// Captured points are numbered from 1 in capture order.
						nw.n = String.format("# %s %d", getString(R.string.waypoint),i+1);
						Act_Waypoints.AddClickedWaypoint(this, nw.x,nw.y);	
					}
					MapStatics.CapturingWaypoints.clear();
					MyMapUnrotated.InWaypointCaptureMode = false;
					
					if (MapStatics.CapturingTrack.w.isEmpty()==false)
					{
						// The captured track is normalized and saved, then a TRACK built from it
						// is added to TracksInMap before the capture list is emptied.
						Act_Tracks.NormalizeTrack(MapStatics.CapturingTrack,false,false);
						String nf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "capture_", ".xml");
						Act_Tracks.SaveTrack(nf, MapStatics.CapturingTrack,null,null);
						MapStatics.TracksInMap.add(new TRACK(MapStatics.CapturingTrack));
					}
					MapStatics.CapturingTrack.w.clear();
					MyMapUnrotated.InTrackCaptureMode = false;
					
					ReloadViews();
					Func.OK(this);
					return true;
				}
				if (ID==R.id.mg_captcancel)
				{
					MyMapUnrotated.InWaypointCaptureMode = false;
					MyMapUnrotated.InWaypointGDCaptureMode = false;
					MyMapUnrotated.InTrackCaptureMode = false;
					
					// Cancel discards all captured points and the track without saving them.
					MapStatics.CapturingTrack.w.clear();
					MapStatics.CapturingWaypoints.clear();
					
					ReloadViews();
					Func.OK(this);
					return true;
				}
			}
			
		}
		return handled;
	}

	
	public void UpdateFromLocation()
	{
		// Expires a touch older than two seconds first, so following resumes after the user lets
		// go.
		ReleaseIfTouch();
		if (TouchDown==false)
		{
			// The camera follows only when Moving is on and calculator mode is off. It moves
			// instantly, and then the MapX overlay is invalidated so it redraws.
			if ((MapStatics.Moving==true) && (MapStatics.CalculatorMode==false))
			{
				GoTo(GpsInformation.Current.p.x,GpsInformation.Current.p.y,true);
				MapX mx = (MapX)findViewById(R.id.xxx);
				if (mx!=null)
					mx.invalidate();
			}
		}
	}
	
	public void UpdateRotateCompass(float compassValue)
	{
		ReleaseIfTouch();
		if (TouchDown==false)
		{
			SetBearing(compassValue);
		}
	}
	
	public CountDownTimer ct = null;
	/**
	 * Route chosen in list mode 1. Mode 2 rows, export and start-following all read it.
	 */
	TRACK LastSTrack = null;
	/**
	 * Clears the street view image 3000 ms after a fetch starts. UpdateDirections replaces it on
	 * each call.
	 */
	Timer streetViewTimer = null;
	/**
	 * Runs on the timer thread, which is why it uses postInvalidate rather than invalidate.
	 */
	class StreetViewClearTask extends TimerTask
	{
		@Override
		public void run()
		{
			MapX mx = (MapX)findViewById(R.id.xxx);
			if (mx!=null)
			{
				if (mx.sv!=null)
				{
					mx.sv = null;
					mx.postInvalidate();
				}
			}
		}
	}

	@Override
	public void onUpdateMapAfterUserInterection(boolean touchDown) 
	{
		// Called with true on touch-down. The second is stored so ReleaseIfTouch can expire the
		// touch even if no release arrives.
		TouchDown = touchDown;
		if (TouchDown==true)
		{
			touchDownSecond = Calendar.getInstance().get(Calendar.SECOND);
		}
	}

	

	public void GoFinal()
	{
		// Requests routes from FromThis through AddedDestinations to ToThis. Only the
		// list-of-tracks callback acts: it stores the alternatives, switches the list to mode 1
		// and sets zoom 10.
		GoogleDirections.CreateTrackFromGoogle(this,new WAYPOINT(Func.FromThis),Func.AddedDestinations,new WAYPOINT(ToThis),new GoogleDirections.CreateTrackFromGoogleCompleted()
		{

			@Override
			public void Done(TRACK T) 
			{
			}

			@Override
			public void Fail() 
			{
			}

			@Override
			public void Done(ArrayList<TRACK> TT) 
			{
				RouteAlternatives.clear();
				for (int i=0;i<TT.size();i++)
				{
					RouteAlternatives.add(TT.get(i));
				}
				CurrentLVMode = 1;
				ListView lv = (ListView)findViewById(android.R.id.list);
				FillListView(lv);
				
				SetZoom(10);
			}
		});
		// Reset right after the request is issued, so the next request starts again from the
		// current position that FillListView fills in by default.
		Func.FromThis = null;
		Func.AddedDestinations.clear();
	}
	
	void ExportMass(int ID)
	{
		// The waypoint export adds a new category named Wyps_ plus a unique time, with one child
		// element per queued waypoint, and saves it. mg_exporta runs both this and the track
		// export.
		if ((ID==R.id.mg_exportw) || (ID==R.id.mg_exporta))
		{
			Act_Waypoints.CreateRootIfNot(this);
			if (Act_Waypoints.CurrentWaypointRoot==null)
			{
				return;
			}
			
			String nf = Func.UniqueNameTime(null, "Wyps_","");

			XML.XMLElement w = new XML.XMLElement(Act_Waypoints.CurrentWaypointRoot, "c");
			w.FindVariableZ("n", true).SetValue(nf);

			for (WAYPOINT wu : SavingWaypoints)
			{
				XML.XMLElement ww = new XML.XMLElement(w,"w");
				wu.ToElement(ww);
				w.AddElement(ww);
			}
			Act_Waypoints.CurrentWaypointRoot.AddElement(w);
			Act_Waypoints.SaveWP(null);
		}		

		if ((ID==R.id.mg_exportt) || (ID==R.id.mg_exporta))
		{
			// Creates a new TRK_ folder under the tracks root and saves the queued tracks in it as
			// 1.xml, 2.xml and so on, in queue order. The queues are not emptied.
			String nf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "TRK_","");
			File NewF = new File(nf);
			NewF.mkdir();
			for (int i=0;i<SavingTracks.size();i++)
			{
				TRACK T = SavingTracks.get(i);
				String nf2 = String.format("%s/%d.xml",nf,i+1);
				Act_Tracks.SaveTrack(nf2, T,null,null);
			}
		}
		
		Func.OK(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		ListView lv = (ListView)findViewById(android.R.id.list);
		if (lv!=null)
		{
			// Mode 2 rows mirror FillListView: 0 starts following the route and 1 queues it for
			// export.
			if ((CurrentLVMode==2) && (LastSTrack!=null))
			{
				if (position==1)
				{
					{
						SavingTracks.add(new TRACK(LastSTrack));
						Func.Message(this,"Turbo GPS","Track marked to be exported. When all waypoints/tracks are added, select Export from the menu.");
						Func.OK(this);
					}
				}
				else
				if (position==0)
				{
					{
						View v = findViewById(R.id.xxx);
						if (v!=null)
							v.setVisibility(View.VISIBLE);
					}
					// Starting the route shows the MapX overlay, hides the list, computes the
					// track length, starts the track, redraws and returns the list to mode 0.
					lv.setVisibility(View.INVISIBLE);
					Act_Tracks.CalcTrackLen(LastSTrack);
					Func.StartTrack(LastSTrack);
					ReloadViews();
					CurrentLVMode = 0;
				}
				else
				{
					// Counts only the waypoints that carry directions HTML, as FillListView does.
					// For example, position 4 gives px 2, which is the third such waypoint.
					int px = position-2;
					for (int i=0;i<LastSTrack.w.size();i++)
					{
						WAYPOINT wy = LastSTrack.w.get(i);
						if (wy.directionshtml!=null)
						{
							if (px==0)
							{
								WAYPOINT wu = LastSTrack.w.get(i);
								GoTo(wu.x,wu.y,false);
								return;
							}
							else
								px--;
						}
					}
				}
			}
			else
				if (CurrentLVMode==1)
				{
					// In this mode, rows match RouteAlternatives indexes one to one, because FillListView
					// adds no leading entries here.
					if (position<RouteAlternatives.size())
					{
						// The map and the directions tracks are cleared so only the chosen
						// alternative is shown before the list switches to its steps.
						mMap.clear();
						DirectionsTracks.clear();

						TRACK T = RouteAlternatives.get(position);
						LastSTrack = T;
						if (T.w.size()>0)
						{
							WAYPOINT wu = T.w.get(0);
							GoTo(wu.x,wu.y,false);
						}
						DirectionsTracks.add(T);
						CurrentLVMode = 2;
						FillListView(lv);
						AddDirectionsItems();
					}
				}
				else
					if (CurrentLVMode==0)
					{
						if (position==0)
						{
							GoSearch();
						}
						// Row 1 resets the start to the current position. Rows after it follow the
						// mode-0 layout. For example, with two destinations, 2 and 3 remove a
						// destination, 4 clears ToThis, 5 cycles the travel mode and 6 requests
						// routes.
						if (position==1)
						{
							Func.FromThis = null;
							FillListView(lv);
						}
						else
						if (position>1)
						{
							int px = position-2;
							if (px<Func.AddedDestinations.size())
							{
								Func.AddedDestinations.remove(px);
								FillListView(lv);
							}
							else
							if (px==Func.AddedDestinations.size())
							{
								ToThis = null;
								FillListView(lv);
							}
							else
							if (px==Func.AddedDestinations.size()+1) // mode
							{
								// Cycles through the four travel modes: 0, 1, 2, 3, then back to
								// 0.
								GoogleDirections.CurrentGDMode ++;
								if (GoogleDirections.CurrentGDMode>=4)
									GoogleDirections.CurrentGDMode  = 0;
								FillListView(lv);
							}
							else
							{
								GoFinal();
							}
							
						}
					}
		}
	}

	/**
	 * Shows the given HTML step text. When GD_StreetView is 1, a background thread cancels any
	 * pending clear, schedules a new one 3000 ms later, fetches a street view image of the current
	 * position into the MapX overlay and asks it to redraw. The 3000 ms starts before the fetch,
	 * not after it.
	 */
	public void UpdateDirections(String tt)
	{
		WebView wb = (WebView)findViewById(R.id.wbwb);
		if (wb!=null)
		{
			wb.setVisibility(View.VISIBLE);
			
			wb.loadDataWithBaseURL(null,tt, "text/html", "UTF-8",null);
			
			if (Settings.GD_StreetView==1)
			{
				final Act_MapX activity= this;
				Thread t = new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						MapX mx = (MapX)findViewById(R.id.xxx);
						if (mx!=null)
						{
							if (streetViewTimer!=null)
							{
								streetViewTimer.cancel();
								streetViewTimer = null;
							}
							streetViewTimer = new Timer();
							streetViewTimer.schedule(new StreetViewClearTask(), 3000);
							
							mx.sv = GoogleDirections.GoogleStreetView(activity,GpsInformation.Current.p,null);
							mx.postInvalidate();
						}
					}
				});
				t.start();
			}
		}
	}
}
