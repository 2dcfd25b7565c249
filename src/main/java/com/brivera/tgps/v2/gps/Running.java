package com.brivera.tgps.v2.gps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.receivers.WpProximity;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.TTS;

import java.io.File;
import java.util.ArrayList;

/**
 * Static state shared by recording and navigation; every method reads and writes these fields
 * directly.
 */
public class Running {
	// Marker if we are recording or navigating
	public static int RunningMethod = 0; // 0: not running, 1: recording
	
	public static TRACK RunningTrack = null;
	public static TRACK PendingTrack = null; // Track is about to become running
	/**
	 * Play3 decrements this once per tick. With 3, the pending track takes over on the third tick.
	 */
	public static int PendingCount = 0; // ticks to wait before the pending track becomes running
	public static float DirectionAngle = 0;
	public static long TrackStartTime = 0;
	public static double TrackKMLength = 0;
	public static boolean Running3D = false;
	
	public static TRACK SplitTrack = null;
	public static boolean InNTSaving = false; // if we just splitted to SplitTrack, and are saving it
	
	// Track play ticker
	public static int MaxPlayTerm = 15;
	public static int MaxMovement = 10; // Waypoints to check for movement
	/**
	 * Play3 state: -2 rescans from index 0, -3 forces one waypoint advance, -1 recalculates from
	 * cpos, and 0 or more counts down.
	 */
	public static int PlayTerm = -2;
	public static PendingIntent TrackAlertIntent = null;
	public static int CposDirs = 0;
	/**
	 * Off-axis ticks left before a recalculation is forced; reset to 5.
	 */
	static int OffAxisTicksLeft = 5;
	public static double LastDistanceToTargetInUnits = 0;
	public static boolean HaveMovedWFDA = false;

	// Begin split from current track - save current track to new file, and clear data points
	public static void BeginSplit(Context ctx) {
		// Only one split save may run at a time.
		if(InNTSaving) return;
		SplitTrack = new TRACK();
		// Copies the point list so points appended afterwards don't reach the track being saved.
		SplitTrack.w = new ArrayList<WAYPOINT>(RunningTrack.w);
		File f = Func.GetStorageRoot();
		// Returns before InNTSaving is set, so a later point can retry the split.
		if(f == null) return;
		
		String nameuniq;
		nameuniq = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "", ".xml");
		
		Act_Tracks.TrackFinish finish = new Act_Tracks.TrackFinish() {
			@Override public void OnFinish(int nMode) {
				// A null SplitTrack tells Record and SplitIf1000 that the save has ended and the saved
				// points can be cleared.
				SplitTrack = null;
				if(nMode==0) Func.Fail(ctx);
				else if(nMode==1) Func.OK(ctx);
				else if(nMode==2) Func.Cancel(ctx);
			}
		};
		Act_Tracks.BeginTrackSavingOperation(
			SplitTrack,
			ctx,
			ctx.getString(R.string.saving),
			ctx.getString(R.string.saving),
			nameuniq,
			true,
			finish
			);

		// From here Record stores no points until the save callback has run.
		InNTSaving = true;	
	}

	// Split the running track once it reaches the configured size
	static void SplitIf1000(Activity act) {
		// The flag is always reset here, but the points are dropped only once the save has
		// finished.
		if(InNTSaving){
			if(SplitTrack == null) {
				RunningTrack.w.clear();
			}
			InNTSaving = false;
			return;
		}
		if(!Settings.TrackSplitOn1000) return;
		if(RunningTrack.w.size() <  Settings.RecordSplitMax) return;
		BeginSplit(act);
	}

	// Process recording thru current point in recording mode
	static void Record(Activity act) {
		if(act==null) return;
		// Points arriving during a split save are discarded. After the callback, the saved points
		// leave the running track and recording resumes on the next call.
		if(InNTSaving){
			if(SplitTrack == null) {
				RunningTrack.w.clear();
				InNTSaving = false;
			}
			return;
		}
		if(RunningTrack == null) return;

		boolean ActualRecord = false;
		
		GpsInformation myc = GpsInformation.Current;
		GpsInformation myp = GpsInformation.PreviousPosition;
		// no position fix yet
		if(myc.p.x <= 0.001f && myc.p.x >= -0.001f && myc.p.y <= 0.001f && myc.p.y >= -0.001f) return;
		
		// A manual click forces exactly one record; the flag is consumed.
		if(Settings.RecordOnClick==true) if(Settings.RecordOnClicked==true) {
			ActualRecord = true;
			Settings.RecordOnClicked = false;
		}

		// Every Nth message forces a record. With 3, the 3rd, 6th, 9th... messages are recorded.
		int msgs = Settings.RecordOnMessages;
		if(msgs > 0){
			 Settings.RecordOnMessagesReceived++;
			 if(Settings.RecordOnMessagesReceived >= msgs) {
				 ActualRecord = true;
				 Settings.RecordOnMessagesReceived = 0;
			 }
		}
		
		// check basic saving conditions
		if(!ActualRecord) {
			// Below the speed threshold nothing is recorded unless forced; a threshold of 0
			// disables the check.
			if(myc.p.speed.SpKmH < Settings.TrackChangeSpeed && Settings.TrackChangeSpeed > 0) return;
		}
		float ca = myc.p.Bearing;
		float oa = myp.p.Bearing;
		// The bearing difference does not wrap: 359 to 1 degree counts as 358.
		if(myc.p.CellID != myp.p.CellID) {
			ActualRecord = true;
		} else if(Math.abs(ca - oa) >= Settings.TrackChangeAngle) {
			ActualRecord = true;
		} else if(Math.abs(myc.p.z - myp.p.z) >= Settings.TrackChangeAltitude) {
			ActualRecord = true;
		}
		
		if(ActualRecord) {			
				// Length is added from the last stored point before appending. A failing Len3D
				// leaves the length unchanged.
				if(RunningTrack.w.size()!=0) try {
					WAYPOINT wyp = RunningTrack.w.get(RunningTrack.w.size()-1);
					TrackKMLength += Func.Len3D(wyp, myc.p, 0, 0);
				} catch  (Throwable t) {
				}
			RunningTrack.w.add(new WAYPOINT(myc.p));	
			
			if(Act_MapX.mapx != null) {
				Act_MapX.mapx.RefreshPlayback();			
			}
			// Checked after the append so the split includes this point.
			SplitIf1000(act);
		}
	}
	    
	// Push a notification proximity alert 
	static void PushNotificationWaypoint(Context ctx, WAYPOINT wp, float VMeters) {
		// Any earlier alert is cancelled first, so TrackAlertIntent holds at most one. A null wp only clears
		// it.
		try {
			if(Act_Main.lm == null) return;
			if(TrackAlertIntent!=null) {
				TrackAlertIntent.cancel();
				Act_Main.lm.removeProximityAlert(TrackAlertIntent);
				TrackAlertIntent = null;
			}
			if(wp==null) return;
			Intent intent = new Intent(ctx, WpProximity.class);
			Bundle bu = new Bundle();
			bu.putString("n", wp.n);
			bu.putInt("track_noti", 1);
			intent.putExtras(bu);			
			TrackAlertIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
			Act_Main.lm.addProximityAlert(wp.y, wp.x, VMeters, -1, TrackAlertIntent);
		} catch (Throwable t) {};
	}
	
	// Strip a turn directions string of html, convert some chars
	public static String ConvertD2D(String s) {
		// s must not be null. Tags are removed non-greedily, so "Turn <b>left</b>" gives "Turn
		// left", and slashes become spaces.
		String s2 = new String(s);
		try {
			s2 = s2.replaceAll("\\<.*?>","");
			s2 = s2.replace('\\', ' ');
			s2 = s2.replace('/', ' ');
		} catch (Throwable e) {};
		return s2;
	}
	
	// Show directions for the current waypoint
	static void CPOSChanged_GiveDirections(Activity act) {
		// CposDirs holds the last announced index so the same directions are not repeated every
		// tick.
		try {
			TRACK Track = RunningTrack;
			if(Track==null) return;
			int lp1 = Track.cpos + 1;
			if(CposDirs >= Track.w.size()) return;
			if(lp1 >= Track.w.size()) return;
			WAYPOINT Wp = Track.w.get(lp1);
			if(Wp.directions == null || Wp.directionshtml==null) {
				for(int i=Track.cpos; i>=0; i--){
					if(Track.w.get(i).directionshtml != null) {
						if(i != CposDirs) { 
							CposDirs = i;
						} else {
							return;
						}
						break;
					}
				}
			} else if(lp1 != CposDirs) {
				CposDirs = lp1;
			} else {
				return;
			}
			Wp = Track.w.get(CposDirs);
			if(Wp.directionshtml != null && Act_MapX.mapx != null) {
				Act_MapX.mapx.UpdateDirections(Wp.directionshtml);
			}
			if(Wp.directions==null) return;

			String s = ConvertD2D(Wp.directions);
			// Text and beep are on when their setting is 0; speech is on when its setting is 1.
			if(Settings.GD_SpeakFormat_NText == 0) Func.LongMsg(act, s);
			if(Settings.GD_SpeakFormat_NBeep == 0) Func.PlayIt(act,  R.raw.beep);
			// Speech is only queued here. The speaking thread is started in RecalculateCpos.
			if(Settings.GD_SpeakFormat_Speech == 1) TTS.SpeakString = s;
		} catch (Throwable e) {};
	}

	// Recalculate current position waypoint index, starting at StartPoint, running for Max points
	static boolean RecalculateCpos(Activity act, int StartAt, int MaxCount){
		if(RunningTrack==null) return false;
		GpsInformation mygps = GpsInformation.Current;
		int EndAt = RunningTrack.w.size();
		// MaxCount 0 scans to the end. With StartAt 40, MaxCount 10 and 100 points, indexes 40..49
		// are scanned.
		if(MaxCount!=0 && (EndAt-StartAt)>MaxCount) EndAt = StartAt + MaxCount;
		double WBest = 0, Wc = 0;
		int IBest = -1, ITest = -1;
		
		// get tts ready, we will need it
		if(Settings.GD_SpeakFormat_Speech == 1) try {
			TTS.checkAvailable();
			if(TTS.SpeakString==null) TTS.BeginSpeakingThreadX(act);
		} catch (Throwable e) {};
			
		// Find the closest index *ahead* of CPOS
		for(int i=StartAt; i<EndAt; i++) {
			WAYPOINT wp = RunningTrack.w.get(i);
			Wc = Func.LenPP(wp, mygps.p, 0, Running3D, 0); // The KM distance from waypoint wp TO mygps.
			double WcM = 1000.0 * Wc;
			// Points within WpReachMeters count as reached (ITest) and never become IBest, which
			// is the closest point still outside that radius.
			if(Wc < WBest || IBest==-1) {
				if(WcM > Settings.WpReachMeters) { 
					WBest = Wc;
					IBest = i;
				} else {
					ITest = i;
				}
			}
		}
		boolean AnyNC = false;
		if(IBest != -1) {
			// if at end of points and passed close to it
			if(IBest==RunningTrack.w.size()-1 && WBest * 1000.0 > Settings.WpReachMeters) {
				Func.nop();
			} else {
				AnyNC = true;
				RunningTrack.cpos = IBest;	
			}
		}
		// A reached point only moves cpos forward.
		if(ITest!=-1 && ITest > RunningTrack.cpos) {
			AnyNC = true;
			RunningTrack.cpos = ITest;	
		}
		// True whenever cpos was assigned, even to its old value.
		return AnyNC;
	}
	
	/**
	 * Looks ahead the distance covered in WpReachSeconds. HaveMovedWFDA is true if the target
	 * moved past cpos.
	 */
	static WAYPOINT GetWaypointForDirectionAngle(){
		WAYPOINT DirTo;
		HaveMovedWFDA = false;
		TRACK Track = RunningTrack;
		GpsInformation mygps = GpsInformation.Current;
		if(Track == null) return null;
		if(Track.cpos >= Track.w.size()) return null;		
		DirTo = Track.w.get(Track.cpos);
		if(Settings.WpReachSeconds > 1) {
			double KMDist = Func.LenPP(mygps.p, DirTo, 0, Running3D, 0);
			// SpMS is divided by 1000 to give km/s. At 15 m/s for 4 s, the lookahead is 0.06 km.
			double KMPerSecond = (mygps.p.speed.SpMS / 1000.0);
			double KMPerWPS = KMPerSecond * Settings.WpReachSeconds;
			double TotDist = KMDist;
			for(int i=Track.cpos+1; i<Track.w.size(); i++) {
				WAYPOINT Wx = Track.w.get(i);
				TotDist += Wx.DistToNextKM;
				if(TotDist >  KMPerWPS) return DirTo;
				HaveMovedWFDA = true;
				DirTo = Wx;
			}
		}
		return DirTo;
	}
	
	static double CalculateDirectionAngle(boolean DoPortion) {
		GpsInformation mygps = GpsInformation.Current;
		double res = 0;
		WAYPOINT P2 = GetWaypointForDirectionAngle(); // get the target point for direction
		if(P2==null) return 0;
		WAYPOINT P1 = mygps.p; // get vehicle current pos
		double DistKM = Func.LenPP(P1, P2, 0, Running3D, 0); // KM distance to waypoint
		double DistM = DistKM * 1000.0;
		res = DistM;
		LastDistanceToTargetInUnits = Func.LenPP(P1, P2, -1, Running3D, DistKM); // Get correct units
		// After a lookahead jump, 0 makes Play3 count down to -1 and recalculate on the next tick,
		// with no angle update.
		if(HaveMovedWFDA) if(DoPortion) {
			PlayTerm = 0;
			return res;
		}
		double a = Func.AngleFrom2A(P1, P2);
		// Radians to degrees, then folded into 0..360.
		double ad = a/0.017453293005625408;
		if(ad > 0) DirectionAngle = (float) ad;
		else DirectionAngle = 360.0f + (float) ad;
		while(DirectionAngle > 360.0f) DirectionAngle -= 360.0f;
		while(DirectionAngle < 0.0f) DirectionAngle += 360.0f;
		// Relative to the GPS bearing, as the arrow shows it: within 20 degrees of ahead nothing
		// happens. Within 10 of behind a recalculation is immediate. Otherwise one is forced after
		// 5 such ticks.
		float rel = DirectionAngle - mygps.p.Bearing;
		while(rel < 0.0f) rel += 360.0f;
		while(rel >= 360.0f) rel -= 360.0f;
		if(rel > (360.0f - 20.0f) || rel < 20.0f) {
			Func.nop();
		} else if(rel > (180.0f - 10.0f) && rel < (180.0f + 10.0f)) {
			OffAxisTicksLeft = 5;
			PlayTerm = -1;
		} else {
			OffAxisTicksLeft--;
			if(OffAxisTicksLeft <= 0) { PlayTerm = -1; OffAxisTicksLeft = 5;};
		}
		return res;
	}

	// Advance navigation along the running track
	static void Play3(Activity act) {
		TRACK Track = RunningTrack;
		if(Track==null) return;
		// The pending track is only taken up while some RunningTrack exists.
		if(PendingTrack!= null) {
			PendingCount --;
			if(PendingCount > 0) return;
			Track = RunningTrack = PendingTrack;
			PendingTrack = null;
			// Start workin on it now we have it
			PlayTerm = MaxPlayTerm;
			Track.cpos = 0;
			MapStatics.Zoom_WU = new WAYPOINT(GpsInformation.Current.p);
			Func.StartMap(Act_Main.ThisAct);
		}
		boolean ForceCPOSAdvance = false;
		// Captured before PlayTerm is reset below.
		if(PlayTerm == -3) ForceCPOSAdvance = true;
		if(PlayTerm == -2) {
				PushNotificationWaypoint(act, null,0f);
				RecalculateCpos(act, 0, 0); // Find what index best
				PlayTerm = MaxPlayTerm;
		} else if(PlayTerm >= 0) {
			CalculateDirectionAngle(true);	
			if(PlayTerm!=-1) PlayTerm--;
		} else {	
			PushNotificationWaypoint(act, null,0f);
			PlayTerm = MaxPlayTerm;
			if(ForceCPOSAdvance) {
				// A forced step stops at size-2, so it alone never triggers arrival.
				if(Track.cpos < (Track.w.size()-2)) Track.cpos++; 
			}
			// While LimitedRecalcsLeft is above 0, a recalculation looks only MaxMovement points ahead.
			if(LimitedRecalcsLeft > 0) {RecalculateCpos(act, Track.cpos, MaxMovement); LimitedRecalcsLeft--;}
			else {LimitedRecalcsLeft = 0; RecalculateCpos(act, Track.cpos, 0);}
			CPOSChanged_GiveDirections(act);
			if(Track.cpos >= (Track.w.size()-1) ){
				PushNotificationWaypoint(act, null, 0f);
				Func.Notify(act,act.getString(R.string.arrived));
				RunningEnd(act, 0,0);
			}
		}
	}
	/**
	 * Never reset in this class, so the limited window applies to the first 10 recalculations
	 * only.
	 */
	static int LimitedRecalcsLeft = 10;

	public static void RunningEnd(final Activity act, int ID, int EndingMode) {
		try {
			TTS.checkAvailable();
			TTS.EndSpeakingX(act);
		} catch (Throwable e) {};
		final Context ctx = act;	
		if(RunningMethod==1) {
			WAYPOINT wylast = new WAYPOINT(GpsInformation.Current.p);
			// Appended only when both coordinates are non-zero and the track already has points.
			if(RunningTrack!=null) if(RunningTrack.w!=null) if(wylast.x != 0) if(wylast.y != 0) if(RunningTrack.w.size()>0) {
				RunningTrack.w.add(wylast);
			}
			
			String nameuniq;
			nameuniq = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "", ".xml");
			Act_Tracks.TrackFinish finish = new Act_Tracks.TrackFinish() {
				@Override public void OnFinish(int nMode) {
					RunningTrack = null;
					RunningMethod = 0;
					// Closes the calling activity unless it is the main one. RunningTrack stays
					// set until this callback runs.
					if(act != Act_Main.ThisAct && act != null) act.finish();
					if(nMode==0) Func.Fail(ctx);
					else if(nMode==1) Func.OK(ctx);
					else if(nMode==2) Func.Cancel(ctx);
				}
			};
			// A copy is saved, so points recorded until the callback runs don't reach it.
			Act_Tracks.BeginTrackSavingOperation(
					RunningTrack == null ? null : new TRACK(RunningTrack),
					ctx,
					ctx.getString(R.string.saving),
					ctx.getString(R.string.saving),
					nameuniq,
					true,
					finish
					);
		}
		// Method 3 is cleared immediately without saving.
		if(RunningMethod==3) {
			RunningMethod = 0;
			RunningTrack = null;
		}
	}
	
	/**
	 * Always starts recording (method 1) with an empty track and a zero length.
	 */
	public static void BeginRun(Activity act, boolean AlsoNonact) {
		RunningTrack = new TRACK();		
		RunningMethod = 1;		
			TrackStartTime = System.currentTimeMillis();
			TrackKMLength = 0;		
		MapStatics.Zoom_WU = new WAYPOINT(GpsInformation.Current.p);
		Func.StartMap(act);
	}
}
