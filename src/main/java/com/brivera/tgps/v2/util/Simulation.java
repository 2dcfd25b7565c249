/*
 * On registers and enables the test provider on Act_Main.lm before starting ReplayTask. Off
 * removes the provider, copies PreviousProvider back into Settings.Provider and clears the track.
 * Both sides share static state, and the replay thread stops once it sees SimEnabled false.
 */
package com.brivera.tgps.v2.util;

import android.location.Criteria;
import android.location.Location;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;

/**
 * Replays a track through a test location provider, ProviderName, on a background thread.
 */
public class Simulation {
	
	public static String ProviderName = new String("simulation");
	
	private static TRACK SimTrack = null;
	public static String PreviousProvider = null;
	
	public static int MaxTimerOut = 1;
	public static int TimerOut = 1;
	
	public static boolean SimEnabled = false;
	
	//=====================
	public static void Off() {
		if(SimEnabled) {
			try {
				// Failures are ignored so that the flags and the track are still reset even when
				// the provider cannot be removed.
				Act_Main.lm.removeTestProvider(ProviderName);
			} catch (Throwable t) {
			}
			
			if(PreviousProvider != null)
				Settings.Provider = PreviousProvider;
			PreviousProvider = null;
			
			SimTrack = null;
			
			SimEnabled = false;
		}
	}
	
	//=====================
	public static void On(TRACK track) {
		
		// An already running simulation is left as it is, so calling On twice does not start a
		// second thread.
		if(track == null || SimEnabled)
			return;
		
		try {
			// This removes a provider left over from an earlier run, because adding a provider
			// whose name already exists throws.
			Act_Main.lm.removeTestProvider(ProviderName);
		} catch (Throwable t) {
		}

		SimTrack = new TRACK(track);
		if(SimTrack == null) {
			
		} else
		{
			try {
				Act_Main.lm.addTestProvider(ProviderName, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				
				Act_Main.lm.setTestProviderEnabled(ProviderName, true);
				
				final int s = 3;
				
				Act_Main.lm.setTestProviderStatus(ProviderName, s, null, System.currentTimeMillis());
				
				Thread th = new Thread(new ReplayTask());
				// Reached only if every call above succeeds; any failure leaves the simulation
				// off. Set before the thread starts, as the thread ends once it finds it off.
				SimEnabled = true;
				th.start();
		        
			} catch (Throwable e) {
			}
			
		}
	}

	//================================
	// feeds the track's waypoints to the test provider, repeating the last one
	public static class ReplayTask implements Runnable {
		@Override
		public void run(){
			
			if(SimTrack == null)
				return;
			
			try {
				for(int i=0; i<SimTrack.w.size(); i++) {
					
					WAYPOINT wy = SimTrack.w.get(i);
					
					// A Location object for the mock location provider
					Location lu = new Location(ProviderName);
					
					lu.setLongitude(wy.x);
					lu.setLatitude(wy.y);
					lu.setAltitude(wy.z);
					float heading = (float)(Math.random()*360.0);
					lu.setBearing(0);
					
					float f = 0;
					if(wy.speed.SpMS == 0)
						f = (float)Math.random()*20;
					
					lu.setSpeed(25);
					
					lu.setAccuracy(1);
					
					lu.setTime(System.currentTimeMillis()); 
					lu.setElapsedRealtimeNanos(1000);
							
					Act_Main.lm.setTestProviderLocation(ProviderName, lu);
										
					// This polls every 5 seconds while GPS is reported off; calling Off during the
					// wait ends the thread at the next check.
					while(!GpsInformation.GPSEnabled && SimEnabled) {
						Thread.sleep(5000);
					}
									
					if(!SimEnabled)
						return;
					
					// With MaxTimerOut at 1, each waypoint is sent once and again after one
					// second, so the track advances about one waypoint per second; a larger value
					// holds each waypoint longer.
					TimerOut = MaxTimerOut;
					
					try {
						for(int yx = 0; yx < TimerOut; yx++) {
							Thread.sleep(1000);
							lu.setTime(System.currentTimeMillis());
							Act_Main.lm.setTestProviderLocation(ProviderName, lu);
						}
					} catch (InterruptedException e) {}					
							
					// On the last waypoint, i is stepped back so the loop's i++ revisits it,
					// repeating the final fix until Off clears SimEnabled. An empty track ends the
					// thread at once.
					if(i==SimTrack.w.size()-1)
						i--;
				}				
				
			} catch (Throwable ex) {
				// A send made after Off has removed the provider can throw, which ends the thread
				// here.
				ex.printStackTrace();
				
			}
		}
	}
}
