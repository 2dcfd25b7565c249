/*
 * Runs the app's main screen and holds static state that the rest of the app reads. On create it
 * either hands a file opened through a VIEW intent to the importer and stops, or loads settings,
 * builds the layout (a list on a watch, otherwise a RandomLayout), stores the sensor, notification
 * and location services in static fields and may start GPS. A small state machine in
 * PendingResumeEnableGPS carries a deferred GPS start across onCreate, onPause and onResume. Back
 * needs two presses to exit, action bar tabs launch other screens, and onDestroy shuts down the
 * running services and may end the process.
 */
package com.brivera.tgps.v2.acts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.internet.Act_Tracking;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyActivity;
import com.brivera.tgps.v2.util.RandomLayout;
import com.brivera.tgps.v2.util.RowLayout;
import com.brivera.tgps.v2.views.MyView;
import com.brivera.tgps.v2.views.Wear;

import java.util.ArrayList;

public class Act_Main extends MyActivity implements ActionBar.TabListener {
   public static String ttitle = new String("Turbo GPS");
   
   /**
    * Set only by an instance that went past the file hand-off check, and cleared in onDestroy.
    */
   public static Act_Main ThisAct=null;
   public static String ImportKMLFile = null;
   /**
    * Points at this activity only while it is resumed; onPause sets it back to null.
    */
   public static MyActivity CurrentActivity = null;
   
   public static boolean ReturnToMain=false;   
   public static String UsedProvider = new String("");

   public RowLayout tbl=null;
   
   public static SensorManager sm = null;
   public static LocationManager lm = null;
   public static NotificationManager nm=null;
   
   public static int LastNotIDActive = 0;
   public static int MaxCancelOut = 10;
   public static int CancelOut = MaxCancelOut;
   public static int LastNotID = 1;
   
   /**
    * Cleared on every resume, so both back presses must happen without leaving this screen.
    */
   public static boolean BackTwice=false;   
   public static boolean TouchWarn = false;
   
   /**
    * 0 means nothing is pending, 1 means onCreate deferred the GPS start, and 2 means a pause has
    * passed so the next resume must start GPS.
    */
   public static int PendingResumeEnableGPS=0;
      
   public static ArrayList<WAYPOINTPROXIMITYALARM> WyAlarms=new ArrayList<WAYPOINTPROXIMITYALARM>(0);
   public static class WAYPOINTPROXIMITYALARM {
      public WAYPOINT wy;
      public float rad;
      public PendingIntent pi;
      public int Type;
   }
   
   public static int MAX_PAGER_ITEMS = 5;
   public static CharSequence [] pager_cs = new CharSequence [MAX_PAGER_ITEMS];
   public static CharSequence [] pager_cst = new CharSequence [MAX_PAGER_ITEMS];

   /**
    * Tab index last acted on; selecting the same index again does nothing.
    */
   public static int SelectedTabAlready=0;
   
	/**
	 * Passes true to Wear.FillList here, while UpdateFromLocation passes false for later
	 * refreshes.
	 */
	public void CreateWearLayout() {
       setContentView(R.layout.marginlist);
       
       ListView list = (ListView) findViewById(android.R.id.list);
       Wear.FillList(this, list, true);       
	}	   
   	
   @Override
   public void onCreate(Bundle savedInstanceState) {
   	// A .kml, .gpx or .loc file opened from another app goes to the import
   	if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData()!=null) {
   	   // super.onCreate must still run before returning, or Android rejects the activity.
   	   super.onCreate(savedInstanceState);
   	   Func.BeginImportKMLFile(this, getIntent().getData().getPath());
   	   return;
   	}
   	// Assigned only after the hand-off check, so the short-lived import instance never becomes
   	// ThisAct.
   	ThisAct = this;      
   	      
      if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0 ) {
         Func.TempDisableAds=true;
      }

      Func.Can4=false;
      if (android.os.Build.VERSION.SDK_INT >= 14) Func.Can4=true;
      
      PendingResumeEnableGPS=0;
      
      // Cleared at each start; if something sets it before onDestroy, the process exits there.
      Act_Preferences.RequireRestart=false;
      // Directories, settings and locale are prepared before super.onCreate and before any layout
      // is built.
      Func.CreateDirectories();
      Settings.Load(this);
      Func.Localize(this);
      
      Func.SetFull(this,true);
      super.onCreate(savedInstanceState);
      
      // Built even on a watch, so UpdateFromLocation still walks its children there.
      rl = new RandomLayout(this, "Act_Main");
   
      if (Func.IsWear(this)) {         
    	  CreateWearLayout();
      } 
      else {
    	  setContentView(rl);
      }
      
      sm = (SensorManager) this.getSystemService(SENSOR_SERVICE);
      nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
      
      // If any service is missing the activity finishes, and onDestroy then still runs its full
      // shutdown.
      if (sm==null || nm==null || lm==null) {
         finish();
         return;
      }
      
      if (Settings.AutoStart!=0) {
         // A result of 2 defers the start to a later resume, and 0 returns early, skipping the
         // rating prompt and the import screen; any other value carries on.
         int defer = GpsInformation.Current.Start(this);
         if (defer==2) {
          PendingResumeEnableGPS=1;
          return;
          }
         if (defer==0) {
            return;
         }
      }
      else {
         // Static, so the hint appears once per process, not on every create.
         if (!TouchWarn) {
            TouchWarn=true;
            Func.Msg(this, this.getString(R.string.touch_start));            
         }         
      }
      
      Func.AskRating(this);
      
      // A pending import opens the waypoint screen or the track screen, depending on
      // Act_ImportTracks.FromWaypoints.
      if (ImportKMLFile!=null) {
         if (Act_ImportTracks.FromWaypoints)
            Func.Start( this, Act_Waypoints.class );
         else
            Func.Start( this, Act_Tracks.class );
      }
   }
   
   @Override
   public void onPause() {
	   
      CurrentActivity=null;      
      // Trace: onCreate leaves 1, the first onResume skips it, this pause turns it into 2, and the
      // next onResume calls Start and resets it to 0.
      if (PendingResumeEnableGPS==1) PendingResumeEnableGPS=2;
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      
      if (Func.NewInterface) {
       ActionBar bar = getSupportActionBar();
       if (bar!=null) {
    	 if (!Func.IsWear(this)) {
           bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
           // Tabs are added only once; on later resumes tab 0 is reselected, which also resets
           // SelectedTabAlready to 0, so the same tab can launch its screen again.
           if (bar.getTabCount()==0) {
             bar.addTab( bar.newTab().setText( this.getString(R.string.mb1_1) ).setTabListener(this) );
             bar.addTab( bar.newTab().setText( this.getString(R.string.mb0_1) ).setTabListener(this) );
             bar.addTab( bar.newTab().setText( this.getString(R.string.mb0_2) ).setTabListener(this) );
             bar.addTab( bar.newTab().setText( this.getString(R.string.mb0_3) ).setTabListener(this) );
             bar.addTab( bar.newTab().setText( this.getString(R.string.APref_2) ).setTabListener(this) );
             bar.addTab( bar.newTab().setText( this.getString(R.string.mb0_9) ).setTabListener(this) );
             }  
           else
             bar.selectTab( bar.getTabAt(0) );
    	 }
       }
      }
            
      CurrentActivity=this;
      BackTwice=false;
      ReturnToMain=false;

      // While the value is still 1, neither the GPS start nor the pending navigation link is
      // handled.
      if (PendingResumeEnableGPS!=1) {
         if (PendingResumeEnableGPS==2) {
            GpsInformation.Current.Start(this);
            }
         PendingResumeEnableGPS=0;

         if (Act_NavigateTo.PendingLink!=null) {
        	 Func.Start( this, Act_NavigateTo.class );
         }
      }      
   }   
   
   @Override
   public void onDestroy() {
     // The instance that only handed an opened file over owns nothing
     if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData()!=null) { super.onDestroy(); return; }
     
     // Shutdown runs only for the instance that did the full setup; afterwards the tracking,
     // pursuit, Bluetooth and NMEA server parts are stopped.
     Func.Notify(this,null);
      
     // just in case it's enabled
     GpsInformation.Current.Stop(this);
     ThisAct=null;      
     Settings.Save(this);

     // if compass is on
     Func.OrSensorGet(false,false);
     
     Act_Tracking.TrackingEnd(this);
     Act_Pursuit.PursuitEnd(this);
     
     Act_BT.FOff(this);
     
     Act_NmeaServer.NMEAServerEnd(this);
     super.onDestroy();
     
      // Runs after super.onDestroy, so the process exits only once the activity is fully
      // destroyed.
      if (Act_Preferences.RequireRestart) {
            Act_Preferences.RequireRestart=false;
            System.runFinalization();
            System.exit(0);
            }     
     
   }
   
   /**
    * Every child of tbl and rl is cast to MyView, so any other child type would throw a
    * ClassCastException here.
    */
   @Override
   public void UpdateFromLocation() {
		if (Func.IsWear(this)) {	 
	    	  ListView list = (ListView) findViewById(android.R.id.list);		
		      Wear.FillList(this, list, false);
		}
	      
      if (tbl!=null) {
         int MaxI=tbl.getChildCount();
        if (MaxI>0) {
           for(int i=0; i<MaxI;i++) {
            MyView view = (MyView)tbl.getChildAt(i);
            view.invalidate();
         }
        }
      }
      
      if (rl!=null) {
          int MaxI=rl.getChildCount();
         if (MaxI>0) {
            for(int i=0; i<MaxI;i++) {
             MyView view = (MyView)rl.getChildAt(i);
             view.invalidate();
           }
        }
      }	      
   }

 @Override   
 public boolean onKeyDown(int keyCode, KeyEvent event) {

 // true marks the key as consumed; only keys not handled here, and the second back press, reach
 // the superclass.
 boolean result=true;
   
 if (keyCode==KeyEvent.KEYCODE_MENU) {
      Func.Click(this);
      Func.Start( this, Act_Menu.class );      
      }
 else  
   if (keyCode==KeyEvent.KEYCODE_BACK) {
      Func.Click(this);
       // On the second press several Func flags are reset just before the activity is allowed to
       // close.
       if (BackTwice) {
          Func.TempDisableAds=false;
          Func.HasStartedMap2=false;
          Func.UseMobFox=2;
          Func.NotifyDisableAds=false;
          }      
      
      // With RunningMethod 0 the first press only warns; for 1 or 2, or for 3, a different
      // confirmation is shown; for any other value exit is refused. While something is running
      // BackTwice is never set, so the run must be ended first.
      if (!BackTwice && Running.RunningMethod==0) {
     	 BackTwice=true;
     	 Func.Msg(this, this.getString(R.string.press_exit));
         }
      else if (BackTwice) {
         // second back press: let the activity close
         result= super.onKeyDown(keyCode, event);
         }
       else {
    	  if (!BackTwice && (Running.RunningMethod==1 || Running.RunningMethod==2) ) {
    	    final Act_Main main=this;
	        // The callback holds main so that RunningEnd gets the activity, not the anonymous
	        // AlertResponse.
	        Func.Alert(this, ttitle, String.format("%s ?", this.getString( R.string.mb0_5a )), true, true,null, new Func.AlertResponse(this) { @Override public void Answer(String Value) { Running.RunningEnd(main, 0, 0);} } ,null);
          }
          else
           if (!BackTwice && Running.RunningMethod==3) {
        	   final Act_Main main=this;
             Func.Alert(this, ttitle, String.format("%s ?", this.getString( R.string.mb0_5b )), true, true,null, new Func.AlertResponse(this) { @Override public void Answer(String Value) { Running.RunningEnd(main, 0, 0);} } ,null);
             
           }
          else Func.Msg(this, this.getString(R.string.cannot_exit));
         }
      }
   else
    if (keyCode==KeyEvent.KEYCODE_SEARCH) {
        Func.Click(this);
        
          Func.Start( this, Act_MenuCatalog.class );      
       }       		
   else result= super.onKeyDown(keyCode, event);
   
   return result;
 }

@Override
public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
}

@Override
public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
  
  // Trace: after tab 2 is picked, SelectedTabAlready is 2, so picking tab 2 again does nothing
  // until another tab, or the reselect on resume, changes it.
  if (tab.getPosition()!=SelectedTabAlready) {
    SelectedTabAlready = tab.getPosition();
    
    if (tab.getPosition()==1) {
      Func.Click(this);
      Func.Start( this, Act_Menu.class );      
    }
    
    if (tab.getPosition()==2) {
      Func.Click(this);
      Func.Start( this, Act_MenuCatalog.class );     
    }
	  
	  if (tab.getPosition()==3) {
	      Func.StartMap2(this);
	  }
	  
	  if (tab.getPosition()==4) {
		  // Set before the start so the map screen sees that it was opened for directions.
		  Act_MapX.Directions=true;
		  Func.Start( this, Act_MapX.class );
	  }
	  
	  if (tab.getPosition()==5) {
		  Func.Start( this, Act_Preferences.class );
	  }  
  }
  
}

@Override
public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
}

}
