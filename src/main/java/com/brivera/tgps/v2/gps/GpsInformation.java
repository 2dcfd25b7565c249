/*
 * Receives location fixes, satellite status and NMEA sentences from the LocationManager in
 * Act_Main.lm and publishes them through the static Current and PreviousPosition instances. Start
 * picks a provider and registers this object for location updates, plus a GnssStatus callback and
 * an NMEA listener. Stop removes them, and the static GPSEnabled flag keeps each call from
 * repeating its work. Each fix passes through onLocationChanged, which copies Current into
 * PreviousPosition and overwrites Current. It then applies the Settings source overrides from
 * Nmea's parsed sentences and refreshes open screens, recording, collision checks and the home
 * widget. Satellite events rebuild Current.Sats and call SatsChanged.
 */
package com.brivera.tgps.v2.gps;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_InfoList;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_NavigateTo;
import com.brivera.tgps.v2.acts.Act_NmeaStrings;
import com.brivera.tgps.v2.acts.Act_SatelliteList;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.receivers.Wp;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.Nmea;
import com.brivera.tgps.v2.util.Simulation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Start registers this object with requestLocationUpdates, while satellite data registered in
 * Start arrives through GnssListener.
 */
public class GpsInformation implements GpsStatus.Listener,LocationListener {
	
	/**
	 * Codes meant for GPSStatus, which the copy constructor carries over.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_DISABLED = 1;
	public static final int STATUS_TRAINING = 2;
	public static final int STATUS_COARSE_FIX = 3;
	public static final int STATUS_FINE_FIX = 4;

	/**
	 * Both are created on the first fix that reaches the widget update in onLocationChanged, then
	 * reused for every later refresh.
	 */
	public static AppWidgetManager awm=null;
	public static ComponentName thisWidget=null;
	/**
	 * Current holds the latest fix and satellites, and onLocationChanged replaces PreviousPosition
	 * with a copy of Current before overwriting it.
	 */
	public static GpsInformation Current=new GpsInformation();
	public static GpsInformation PreviousPosition=new GpsInformation();
	/**
	 * Set once Start has shown the enable-GPS prompt, so later Start calls skip the prompt while
	 * the class stays loaded.
	 */
	public static boolean WarnedGPSDisabled=false;
	/**
	 * True between a successful Start and Stop, and while it is set Start returns 1 at once.
	 */
	public static boolean GPSEnabled=false;
	/**
	 * Kept so Stop can pass the same listener object to removeNmeaListener.
	 */
	static OnNmeaMessageListener RegisteredNmeaListener=null;
	
	// class variables
	public WAYPOINT p;				// this waypoint!
	/**
	 * Rebuilt from scratch by each satellite status event, with nSat and nMaxSat counted in the
	 * same pass.
	 */
	public ArrayList<SAT_INFORMATION> Sats;		
	public float Accuracy=0.0f;		// current accuracy
	public int nSat=0;				// satellites used for fix
	public int nMaxSat=0;  			// total count of satellites
	public int GPSStatus;          // one of STATUS_ variables
	public GpsStatus gs=null;
	public Location loc=null;
	boolean Valid;                  // if all variables are set properly
	
	/**
	 * Counts the InFix entries directly, so after a status event it matches nSat; 3 of 8
	 * satellites in fix gives 3.
	 */
	public int SatsForFix()        // calculate total satellites used for fix 
	{
		int n=0;
		for (int i=0;i<Sats.size();i++) {
			if (Sats.get(i).InFix) n++;
		}
		return n;
	}
	
	//------ construction ----------------------------------------------------
	public GpsInformation() {
		p=new WAYPOINT();
		Sats=new ArrayList<SAT_INFORMATION>(0);
		Valid=false;
	}
	/**
	 * Copies the waypoint and builds a new list holding the same satellite objects, while nMaxSat,
	 * gs and loc keep their defaults.
	 */
	public GpsInformation(GpsInformation Copy) {
		p=new WAYPOINT(Copy.p);
		nSat=Copy.nSat;
		Sats=new ArrayList<SAT_INFORMATION>(Copy.Sats);
		Valid=Copy.Valid;
		Accuracy=Copy.Accuracy;
		GPSStatus=Copy.GPSStatus;
	}

	/**
	 * Receives the parts that d2s2 computes.
	 */
	class d2sstruct {
		public int DE,MI,SE,MS;
		String C;
	}
	
	/**
	 * Does the same conversion as d2s, but also stores the degrees, minutes, seconds, milliseconds
	 * and letter into ds.
	 */
	public static String d2s2(double y,int EWNS,d2sstruct ds) {
		double rx=Math.abs(y);
		int DE=(int)rx; rx=(rx-DE)*60.0f;
		int MI=(int)rx; rx=(rx-MI)*60.0f;
		int SE=(int)rx; rx=(rx-SE)*1000.0f;
		int MS=(int)rx; 
		String C=new String("");
		if (EWNS==0) {
			if (y<0) C=new String("W"); else C=new String("E");
		} else
		if (EWNS==1) {
			if (y<0) C=new String("S"); else C=new String("N");
		}
		String s=String.format("%d %d' %d.%03d'' %s",DE,MI,SE,MS,C);
		ds.DE=DE; ds.MI=MI; ds.SE=SE; ds.MS=MS; ds.C=new String(C);
		return s;
	};
	
	/**
	 * converts coordinate double value to string
	 * @param y coordinate in degrees
	 * @param EWNS:  0:East/West; 1:North/South;
	 * @return degrees, minutes, seconds and hemisphere letter
	 */
	public static String d2s(double y,int EWNS) {
		// Example: y=-12.5 with EWNS=0 gives DE=12, and the remainder 0.5*60 gives MI=30. SE=0 and
		// MS=0 follow, so the result is "12 30' 0.000'' W", with fractions below a millisecond
		// truncated.
		double rx=Math.abs(y);
		int DE=(int)rx; rx=(rx-DE)*60.0f;
		int MI=(int)rx; rx=(rx-MI)*60.0f;
		int SE=(int)rx; rx=(rx-SE)*1000.0f;
		int MS=(int)rx; 
		// An EWNS other than 0 or 1 leaves the letter empty, so the string ends with a space.
		String C=new String("");
		if (EWNS==0) {
			if (y<0) C=new String("W"); else C=new String("E");
		} else
		if (EWNS==1) {
			if (y<0) C=new String("S"); else C=new String("N");
		}
		String s=String.format("%d %d' %d.%03d'' %s",DE,MI,SE,MS,C);
		return s;
	};
	
	/**
	 * A null tn removes every alert; otherwise only alerts whose waypoint name equals tn are
	 * removed, from the LocationManager and from WyAlarms. Returns true if any alert was removed.
	 */
	public static boolean DisableAllProximityAlerts(String tn) {
		boolean removed=false;

		// The i-- after a removal keeps the index on the element that moved into slot i, so
		// adjacent matches are not skipped.
		for (int i=0;i<Act_Main.WyAlarms.size();i++) {
			Act_Main.WAYPOINTPROXIMITYALARM wy=Act_Main.WyAlarms.get(i);
			if (tn==null || wy.wy.n.equals(tn)) {
				// Unregisters the alert from the LocationManager before dropping its list entry.
				Act_Main.lm.removeProximityAlert(wy.pi);
				Act_Main.WyAlarms.remove(i--);
				removed=true;
			}
		}
			
		return removed;
	}
	
	/**
	 * Does nothing unless GPSEnabled is set. An exception in any removal skips the steps after it,
	 * yet GPSEnabled still becomes false, so a later Start registers again.
	 */
	public void Stop(Activity act) {
		if (GPSEnabled) {
			try {
				DisableAllProximityAlerts(null);
				Simulation.Off();
				Running.PushNotificationWaypoint(act, null, 0);
				Act_Main.lm.removeUpdates(this);
				Act_Main.lm.unregisterGnssStatusCallback(GnssListener);
				Act_Main.lm.removeNmeaListener(RegisteredNmeaListener);
			} catch (Exception e) {
			}
			GPSEnabled=false;
		}
	}

	/**
	 * Replays the last known location of UsedProvider through onLocationChanged, which ignores a
	 * null location.
	 */
	public void ForceUpdate() {
		if (Act_Main.lm!=null) {
			onLocationChanged(Act_Main.lm.getLastKnownLocation(Act_Main.UsedProvider));
		}
	}
	
	/**
	 * Returns 1 when already running or once registered, 2 when it stopped to ask the user to
	 * enable GPS, and 0 when registration threw.
	 */
	public int Start(final Context ctx)
	{
		boolean gpsOn;
		if (GPSEnabled) return 1;
		LocationManager g=Act_Main.lm;
		Location lo;
		// Defaults to "gps", and a non-empty Settings.Provider other than "Auto" replaces it.
		String Provider=new String("gps");
		if (!Settings.Provider.equalsIgnoreCase("Auto") && Settings.Provider.length()!=0) Provider=new String(Settings.Provider);
		// In Auto mode the last network fix is applied first, so Current has a position before GPS
		// reports.
		if (Settings.Provider.equalsIgnoreCase("Auto")) {
			if (g.isProviderEnabled("network")) {
				lo=g.getLastKnownLocation("network");onLocationChanged(lo);
			}
		}
		if (!WarnedGPSDisabled) {
			if (Provider.equalsIgnoreCase("gps")) {
				gpsOn = g.isProviderEnabled(Provider);
				if (!gpsOn) {
					WarnedGPSDisabled=true;
					// With no Act_NavigateTo.PendingLink, Start asks through a dialog and stops here.
					// Otherwise it opens location settings directly and continues.
					if (Act_NavigateTo.PendingLink==null) {
						Func.Alert(ctx, Act_Main.ttitle, ctx.getString(R.string.enable_gps), true, true, null, new Func.AlertResponse(ctx) {
							public void Answer(String z) {
								try {
									Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									ct.startActivity(callGPSSettingIntent);
								} catch (Throwable e) 
								{
								}
							}
						}, null);
						return 2;
					} else {
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						ctx.startActivity(callGPSSettingIntent);
					}
				}
			}
		}
		try {
			// If the chosen provider is off, updates come from network, or from passive when
			// network is also off, and the last network fix seeds Current.
			if (g.isProviderEnabled(Provider)) {
				Act_Main.UsedProvider=new String(Provider);
				g.requestLocationUpdates(Provider, Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
				lo=g.getLastKnownLocation(Provider);
				onLocationChanged(lo);
			} else {
				String msg=String.format(ctx.getString(R.string.gps_network),Provider);
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
				if (g.isProviderEnabled("network")) {
					g.requestLocationUpdates("network", Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
				} else {
					g.requestLocationUpdates("passive", Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
				}
				lo=g.getLastKnownLocation("network");
				onLocationChanged(lo);
			}
			// The callback fills the same satellite data that onGpsStatusChanged handles.
			g.registerGnssStatusCallback(GnssListener);
		} catch (Throwable ex) {
			ex.printStackTrace();
			GPSEnabled=false;
			return 0;
		}
		
		try {
			// register an NMEA listener once Func.APILevel5 reports it available
			Func.APILevel5.checkAvailable();
			final class NmeaRegistrar {
				void registerNmeaListener() {
					new NmeaSentenceListener(g).register();
				}

				/**
				 * Implements both NMEA interfaces, and onNmeaMessage forwards into onNmeaReceived
				 * with its two arguments swapped.
				 */
				class NmeaSentenceListener implements GpsStatus.NmeaListener, OnNmeaMessageListener {
					private final LocationManager locationManager;

					NmeaSentenceListener(LocationManager m) {
						locationManager = m;
					}

					void register() {
						// The assignment expression has the field's type, OnNmeaMessageListener,
						// which selects that addNmeaListener overload and stores the listener for
						// Stop.
						locationManager.addNmeaListener(RegisteredNmeaListener = this);
					}

					@Override
					public void onNmeaMessage(String nmea, long timestamp) {
						onNmeaReceived(timestamp, nmea);
					}

					@Override
					public void onNmeaReceived(long timestamp, String nmea) {
						try {
							// Every sentence goes to the NMEA screen when it is open and to the
							// NMEA server. Parsing runs only when a source setting needs GGA, RMC
							// or VTG data.
							if (Act_NmeaStrings.ThisActivity!=null) {
								Act_NmeaStrings.ThisActivity.AddString(nmea);
							}
							Act_NmeaServer.AddString(nmea);
							boolean NeedParseGGA=false;
							boolean NeedParseRMC=false;
							boolean NeedParseVTG=false;
							if (Settings.Source_XYZ==1) NeedParseGGA=true;
							if (Settings.Source_XYZ==2) NeedParseRMC=true;
							if (Settings.Source_HSpeed==1) NeedParseRMC=true;
							if (Settings.Source_HSpeed==2) NeedParseVTG=true;
							if (NeedParseGGA || NeedParseRMC || NeedParseVTG) {
								Nmea.ParseSentence(nmea);
							}
						} catch (Throwable ex) {
							
						}
					}
				}
			}
			
			new NmeaRegistrar().registerNmeaListener();
		} catch (Throwable e) 
		{
			
		}	
		GPSEnabled=true;
		return 1;
	}
	@Override
	public void onGpsStatusChanged(int event) {
		// Only GPS_EVENT_SATELLITE_STATUS changes any state, and the other events fall through
		// without effect.
		try {
			GpsInformation gt=Current;
			gt.gs=Act_Main.lm.getGpsStatus(null);
			if (gt.gs!=null) {
				switch(event)
				{
				case GpsStatus.GPS_EVENT_STARTED:
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					if (gt.gs==null) return;
					Iterable<GpsSatellite> it=gt.gs.getSatellites();
					if (it==null) break;;
					gt.nSat=0; gt.nMaxSat=0;
					int MaxSat=gt.gs.getMaxSatellites();
					Iterator<GpsSatellite> ite=it.iterator();
					if (ite!=null) {
						gt.Sats.clear();
						// Reads at most getMaxSatellites entries and stops early at the end of the
						// iterator or at a null satellite.
						for (int i=0;i<MaxSat;i++) {
							if (ite!=null && ite.hasNext()) {
								GpsSatellite s=ite.next();
								if (s==null) break;
								boolean fi=s.usedInFix();
								SAT_INFORMATION si=new SAT_INFORMATION();
								si.Az=s.getAzimuth();
								si.Snr=s.getSnr();
								si.Prn=s.getPrn();
								si.Ele=s.getElevation();
								si.InFix=fi;
								si.Almanac=s.hasAlmanac();
								si.Emepheris=s.hasEphemeris();
								gt.Sats.add(si);
								if (fi) {
									gt.nSat++;
								}
								gt.nMaxSat++;
							}
						}
					}
					
					SatsChanged();
					break;
				}
			}
		} catch (Throwable e)
		{
			
		}
	}

	/**
	 * The GnssStatus form of the GpsStatus satellite event, which newer systems deliver instead:
	 * fills the same satellite data.
	 */
	final GnssStatus.Callback GnssListener=new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus st) {
			GpsInformation gt=Current;
			gt.nSat=0; gt.nMaxSat=0;
			gt.Sats.clear();
			for (int i=0;i<st.getSatelliteCount();i++) {
				SAT_INFORMATION si=new SAT_INFORMATION();
				si.Az=st.getAzimuthDegrees(i);
				si.Snr=st.getCn0DbHz(i);
				si.Prn=st.getSvid(i);
				si.Ele=st.getElevationDegrees(i);
				si.InFix=st.usedInFix(i);
				si.Almanac=st.hasAlmanacData(i);
				si.Emepheris=st.hasEphemerisData(i);
				gt.Sats.add(si);
				if (si.InFix) gt.nSat++;
				gt.nMaxSat++;
			}
			SatsChanged();
		}
	};

	/**
	 * Refreshes whichever of the main, satellite list and info list screens is currently open.
	 */
	static void SatsChanged() {
		if (Act_Main.CurrentActivity!=null) {
			Act_Main.CurrentActivity.UpdateFromLocation();
		}
		
		if (Act_SatelliteList.ThisActivity!=null) {
			Act_SatelliteList.ThisActivity.AddSats(true);
		}
		
		if (Act_InfoList.ThisActivity!=null) {
			Act_InfoList.ThisActivity.AddInfo(true);
		}
	}

	//----- routinities from interface implements ------------------------------
	@Override
	public void onLocationChanged(Location location) {
		if (location!=null) {
			location.getProvider();
			// The snapshot is taken first, so the vertical speed, mode 3 speed and mode 2 bearing
			// below compare this fix with the previous one.
			PreviousPosition=new GpsInformation(Current);
			Current.p.x=location.getLongitude();
			Current.p.y=location.getLatitude();
			Current.p.z=location.getAltitude();
			Current.p.Bearing=location.getBearing();
			// Both speeds are zeroed so that a vertical speed from an earlier fix does not linger
			// when it is not recomputed.
			Current.p.speed.zero();
			Current.p.vspeed.zero();
			Current.p.speed.FromMS(location.getSpeed());
			Current.p.Stamp=location.getTime();
			// Device time in seconds, kept beside Stamp, which holds the fix's own millisecond
			// time.
			Current.p.LocalStamp=(long)(System.currentTimeMillis()/1000.0);
			Current.Accuracy=location.getAccuracy();
			Current.loc=location;
			// Example: altitude going from 100 m to 106 m with stamps 3000 ms apart gives tdiff 3
			// s and 2 m/s, and equal stamps skip the update.
			if (Settings.Misc_ShowVerticalSpeed!=0) {
				double SpV=Current.p.z-PreviousPosition.p.z;
				double tdiff=(float)(Current.p.Stamp-PreviousPosition.p.Stamp)/1000f;
				if (tdiff!=0) {
					SpV=SpV/tdiff;
					Current.p.vspeed.FromMS((float)SpV);
				}
			}
			// Overrides come from the last parsed sentences, not from location. Mode 2 takes latitude
			// and longitude from RMC but altitude from GGA.
			if (Settings.Source_XYZ==1) {
				Current.p.x=Nmea.CurrentGGA.x;
				Current.p.y=Nmea.CurrentGGA.y;
				Current.p.z=Nmea.CurrentGGA.z;
			}
			if (Settings.Source_XYZ==2) {
				Current.p.x=Nmea.CurrentRMC.x;
				Current.p.y=Nmea.CurrentRMC.y;
				Current.p.z=Nmea.CurrentGGA.z;
			}
			if (Settings.Source_HSpeed==1) {
				Current.p.speed.FromKN(Nmea.CurrentRMC.SpeedKN);
			}
			if (Settings.Source_HSpeed==2) {
				Current.p.speed.FromKN(Nmea.CurrentVTG.SpeedKN);
			}
			// Mode 3 derives speed from the distance to the previous fix, Len2D scaled by 1000,
			// divided by the seconds between the stamps.
			if (Settings.Source_HSpeed==3) {
				double DistMeters=Func.Len2D(Current.p,PreviousPosition.p,0,0)*1000f;
				double tdiff=(float)(Current.p.Stamp-PreviousPosition.p.Stamp)/1000f;
				if (tdiff!=0) {
					DistMeters=DistMeters/tdiff;
					Current.p.speed.FromMS((float)DistMeters);
				}
			}
			if (Settings.Source_HSpeed==4) {
				Current.p.speed.FromKN(location.getSpeed());
			}
			if (Settings.Source_Bearing==1) {
				Current.p.Bearing=(float)Nmea.CurrentRMC.Bearing;
			}
			// Dividing by pi/180 turns the radian angle from AngleFrom2A into degrees.
			if (Settings.Source_Bearing==2) {
				Current.p.Bearing=(float)(Func.AngleFrom2A(PreviousPosition.p,Current.p)/(float)(Math.PI/180.0));
			}
			// Open screens are refreshed only after all overrides, so they show the final values.
			if (Act_Main.CurrentActivity!=null) {
				Act_Main.CurrentActivity.UpdateFromLocation();
			}
			// Failures in either map refresh are swallowed, so the rest of the fix handling still
			// runs.
			if (MapStatics.ThisAct!=null) {
				Act_Map m=(Act_Map)MapStatics.ThisAct;
				try {
					if (m.rl!=null) m.rl.invalidate();
					m.UpdateFromLocation();
				} catch (Throwable e) 
				{ 
				}
			}
			
			if (Act_MapX.mapx!=null) {
				try {
					Act_MapX.mapx.UpdateFromLocation();	
				} catch (Throwable e)
				{
				}
			}
			
			// RunningMethod 1 records the fix and 3 plays back, while wanderer mode updates
			// whichever map is open.
			if (Running.RunningMethod==1) Running.Record(Act_Main.ThisAct);
			if (MapStatics.WandererMode && MapStatics.ThisAct!=null) ((Act_Map)MapStatics.ThisAct).WanderingChange(true);
			if (MapStatics.WandererMode && Act_MapX.mapx!=null) Act_MapX.mapx.WanderingChange(true);
			if (Running.RunningMethod==3) Running.Play3(Act_Main.ThisAct);
			Func.CheckCollision(Act_Main.ThisAct);

			// check if navigate to...
			Act_NavigateTo.BeginFromIntent(Act_Main.ThisAct);
			
			// The component and the manager are created once and cached in the statics.
			if (thisWidget==null) {
				thisWidget=new ComponentName(Act_Main.ThisAct,Wp.class);
			}
			if (awm==null) {
				awm=AppWidgetManager.getInstance(Act_Main.ThisAct);
			}
			if (awm!=null) {
				try {
					int[]widgetIds=awm.getAppWidgetIds(thisWidget);
					// The widget views are rebuilt on every fix, and a failure is only printed,
					// leaving the fix itself in place.
					if (widgetIds!=null) {
						RemoteViews rv=Wp.BuildViews(Act_Main.ThisAct);
						awm.updateAppWidget(thisWidget,rv);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
