/*
 * Static helpers shared across the app's screens. They cover file and folder work under a storage
 * root, day/night colours and themes, and distance and bearing maths on WAYPOINT values whose x is
 * longitude and y is latitude in degrees. They also handle toasts, dialogs, sounds, notifications,
 * the ad banner, HTTP downloads, and launching the map, augmented-reality and directions screens.
 * Much state lives in static fields: the reused Toast and MediaPlayer, the dialog's EditText, the
 * compass listener and its value, the ad-disable flags, and the pending from/to route points.
 * Blocking downloads called on the main thread are moved to a worker thread and joined. The
 * DownloadItem(s)AsString(s) helpers instead return later through a Handler while a progress
 * dialog shows. Compass readings flow from CompassListener into CompassValue, and each reading
 * redraws the map, compass and satellite views.
 */
package com.brivera.tgps.v2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brivera.ar.ArMain;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_ImportTracks;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.views.Compass;
import com.brivera.tgps.v2.views.Satellites;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Func {
  public static final double PI = 3.14159265f;
  /**
   * Factor that turns degrees into radians (about pi/180); dividing by it turns radians back into
   * degrees, as FullDist does.
   */
  public static final double PIDIV = 0.017453293005625408;
  
  /**
   * When true, SetDay and SetNight pick the AppCompat themes and ignore NoFull; when false they
   * pick the platform Light or Black themes, with or without fullscreen.
   */
  public static boolean NewInterface = true;
  public static boolean Can4 = false; // as ICS
  public static int UseMobFox = 3;
  public static int FailedMobClixAdsMode = 2;
  /**
   * Set by MyAdListener once the user opens, closes or leaves through an ad; while true, BGAds
   * adds no banner and ReleaseAdsIfTemp removes the one shown.
   */
  public static boolean TempDisableAds = false;
  /**
   * Makes the "click an ad" toast in BGAds appear at most once per process.
   */
  public static boolean NotifyDisableAds = false;
  
  /**
   * Index of the last item clicked in the rating dialog; the OK listener in AskRating reads it, so
   * it must be static to outlive the click callback.
   */
  public static int RatingChoice = 0;
  /**
   * Heading in degrees, with the screen rotation added, kept in [0, 360] by CompassListener;
   * OrSensorGet sets it to 0 whenever the sensor is switched on or off.
   */
  public static float CompassValue = 0.0f;
  /**
   * Non-null exactly while a listener is registered through OrSensorGet; the null check there
   * prevents a second registration.
   */
  public static CompassListener li = null;
  /**
   * One Toast shared by Msg and LongMsg, so a new message replaces the text of the one on screen
   * instead of queueing another toast.
   */
  public static Toast toast = null;
  /**
   * At most one sound plays at a time: each PlayIt stops and releases the previous player before
   * creating a new one.
   */
  private static MediaPlayer mediaPlayer = null;
  /**
   * Built once by Localize from Settings and reused on every later call.
   */
  public static Locale AppLocale = null;    
  /**
   * EditText of the most recent Alert that had input text; the button listeners read it when
   * clicked because they cannot hold the local view.
   */
  private static EditText input = null;
  
  /**
   * Chooses between the Play-services map screen (Act_MapX) and the fallback Act_Map; StartMap and
   * StartMap2 clear it when Play services are unavailable.
   */
  public static boolean HasStartedMap2 = true;
  /**
   * Largest size that TextSizeToFit grows text up to; 0 turns off both growing and the final size
   * cap, and makes the returned rectangle the suggested one.
   */
  public static int EnlargeTo = 25;
  /**
   * Time in milliseconds of the last forbidden-zone sound; 0 means none has played yet, which
   * CheckCollision treats as "play now".
   */
  public static long LastAlert = 0;
  
  /**
   * Start point for FromTo; null means use the current GPS position. AddedDestinations holds
   * intermediate points, and FromTo clears both after sending a request.
   */
  public static WAYPOINT FromThis = null;
  public static ArrayList<WAYPOINT> AddedDestinations = new ArrayList<WAYPOINT>(0);
  
    
  /**
   * Deletes depth first, because File.delete fails on a directory that still has entries. A
   * failure is recorded but deletion goes on, so the result is false if src is null or if any
   * single file or folder stayed.
   */
  public static boolean Delete( File src )
  {
    boolean ok = true;
    if ( src == null )
      ok = false;
    else 
    {
      if ( src.isDirectory() )
      {
        String[] children = src.list();
        for (int i=0; i<children.length; i++) 
        {
          File fx = new File( src, children[i] );
          if ( !Delete( fx ) )
            ok = false;
        }
        // The directory itself is removed only after all its children have been tried.
        if ( !src.delete() )
          ok = false;
        return ok;
      } else
        ok = src.delete();  
    }
    return ok;
  }
  
  /**
   * Copies a file or a whole tree. Folders are made with mkdir, whose result is not checked, and
   * files are copied in 1 KB blocks. A folder copy returns false if any child failed; a file copy
   * returns true only when the whole stream was copied without an exception.
   */
  public static boolean copyDirectory(File sourceLocation , File targetLocation)
  {
    boolean copied = true;
    
    if ( sourceLocation == null || targetLocation == null )
    {
      copied = false;
    } else
    if ( sourceLocation == targetLocation || sourceLocation.toString().equals( targetLocation.toString() ) )
      copied = true;
    else
    {
      copied = true;
      if (sourceLocation.isDirectory()) 
      {
        if (!targetLocation.exists()) 
          targetLocation.mkdir();
        
        String[] children = sourceLocation.list();
        for (int i=0; i<children.length; i++) 
        {
          if ( !copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i])) )
            copied = false;
        }
      } else 
      {
        // Starts as false so that any exception while opening or copying leaves false; success
        // returns true directly from inside the try.
        copied = false;
        try
        {
          InputStream in = new FileInputStream(sourceLocation);
          OutputStream out = new FileOutputStream(targetLocation);
          // Copy the bits from in to out
          byte[] buf = new byte[1024];
          int len;
          // read returns -1 at end of stream; a 0-byte read would also end the loop.
          while ((len = in.read(buf)) > 0) 
          {
              out.write(buf, 0, len);
          }
          in.close();
          out.close();
          return true;
        } catch ( Throwable e )
        {
        }
      }
    } 
    
    return copied;
  }
  
  /**
   * Builds pfx + day_month_hour_minute_second + sfx, prefixed by r and "/" when r is given. For
   * example, r="/sd/t", pfx="a_", sfx=".xml" at 5 March 14:07:09 gives
   * "/sd/t/a_05_03_14_07_09.xml". The year is not part of the name and the resolution is one
   * second.
   */
  public static String UniqueNameTime( String r, String pfx, String sfx  )
  {
    // 1. Now get time
    Calendar c = new GregorianCalendar();
    c.setTimeInMillis( System.currentTimeMillis() );
    Date d = c.getTime();
    // 2. Get a name
    String name = null;
    // Date.getMonth is 0-based, hence the +1.
    if ( r == null )
      name = String.format("%s%02d_%02d_%02d_%02d_%02d%s", pfx, d.getDate(), d.getMonth() + 1, 
             d.getHours(), d.getMinutes(), d.getSeconds(), sfx );
    else   
      name = String.format("%s/%s%02d_%02d_%02d_%02d_%02d%s", r, pfx, d.getDate(), d.getMonth() + 1, 
             d.getHours(), d.getMinutes(), d.getSeconds(), sfx );
    return name;
  }
  
  /**
   * Treats any display whose height and width are both 320 pixels or less as a watch; AskRating
   * then skips its prompts and SetFull hides the title bar.
   */
  public static boolean IsWear( Activity ct  )
  {
    Display d = ct.getWindowManager().getDefaultDisplay();
    int hh = d.getHeight();
    int ww = d.getWidth();
    return (hh<=320)&&(ww<=320);
  }
  
  /**
   * A WebView must be driven from the UI thread, so calls from other threads are posted there with
   * runOnUiThread. A null view or activity is ignored, and the HTML is loaded with no base URL.
   */
  public static void LoadHtml( Activity act, final WebView wb,  final String tt)
  {
    if ( wb == null || act == null )
    {
    } else
    if ( Looper.getMainLooper().getThread() != Thread.currentThread() )
      act.runOnUiThread( new Runnable()
      {
        public void run()    
        {
          wb.loadDataWithBaseURL(null, tt, "text/html", "UTF-8", null);
        }
      } );
    else  
      wb.loadDataWithBaseURL(null, tt, "text/html", "UTF-8", null);
  }
  
  /**
   * Writes the day palette into the shared Settings colours, then sets the theme. setTheme only
   * affects views inflated afterwards, so this must run before the content view is set.
   */
  public static void SetDay( MyActivity aa, boolean NoFull  )
  {
    Settings.FGColor = Color.BLACK;
    Settings.FGColorOK = Color.BLUE;
    Settings.FGColorERR = Color.RED;
    Settings.ColorBlue = Color.BLUE;
    Settings.ColorRed = Color.RED;
    Settings.ColorYellow = Color.YELLOW;
    Settings.ColorCyan = 0xFF00B0FF;
    Settings.ColorGray = 0xFF808080;
    Settings.ColorLtGray = 0xFFBBBBBB;   
    // NewInterface ignores NoFull; otherwise NoFull chooses the title-less theme that keeps the
    // status bar over the fullscreen one.
    if ( Func.NewInterface )
      aa.setTheme(R.style.Theme_AppCompat_Light_DarkActionBar );
    else  
    if ( NoFull )
      aa.setTheme(android.R.style.Theme_Light_NoTitleBar );
    else
      aa.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
  }

  /**
   * Same palette and theme choice as the MyActivity overload, for plain activities.
   */
  public static void SetDay( Activity aa, boolean NoFull  )
  {
    Settings.FGColor = Color.BLACK;
    Settings.FGColorOK = Color.BLUE;
    Settings.FGColorERR = Color.RED;
    Settings.ColorBlue = Color.BLUE;
    Settings.ColorRed = Color.RED;
    Settings.ColorYellow = Color.YELLOW;
    Settings.ColorCyan = 0xFF00B0FF;
    Settings.ColorGray = 0xFF808080;
    Settings.ColorLtGray = 0xFFBBBBBB;   
    if ( Func.NewInterface )
      aa.setTheme(R.style.Theme_AppCompat_Light_DarkActionBar );
    else  
    if ( NoFull )
      aa.setTheme(android.R.style.Theme_Light_NoTitleBar );
    else
      aa.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
  }
  
  /**
   * Night palette: white foreground, green for OK and for the blue slot, cyan for errors, and dark
   * themes.
   */
  public static void SetNight( MyActivity aa, boolean NoFull )
  {
    Settings.FGColor = Color.WHITE;
    Settings.FGColorOK = Color.GREEN;
    Settings.FGColorERR = Color.CYAN;
    Settings.ColorBlue = Color.GREEN;
    Settings.ColorRed = Color.RED;
    Settings.ColorYellow = Color.YELLOW;
    Settings.ColorCyan = 0xFF00B000;
    Settings.ColorGray = 0xFF808080;
    Settings.ColorLtGray = 0xFFBBBBBB;          
    if ( Func.NewInterface )
      aa.setTheme(R.style.Theme_AppCompat );
    else  
    if ( NoFull )
      aa.setTheme(android.R.style.Theme_Black_NoTitleBar );
    else 
      aa.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
  }  

  /**
   * Same night palette and theme choice as the MyActivity overload, for plain activities.
   */
  public static void SetNight( Activity aa, boolean NoFull )
  {
    Settings.FGColor = Color.WHITE;
    Settings.FGColorOK = Color.GREEN;
    Settings.FGColorERR = Color.CYAN;
    Settings.ColorBlue = Color.GREEN;
    Settings.ColorRed = Color.RED;
    Settings.ColorYellow = Color.YELLOW;
    Settings.ColorCyan = 0xFF00B000;
    Settings.ColorGray = 0xFF808080;
    Settings.ColorLtGray = 0xFFBBBBBB;          
    if ( Func.NewInterface )
      aa.setTheme(R.style.Theme_AppCompat );
    else  
    if ( NoFull )
      aa.setTheme(android.R.style.Theme_Black_NoTitleBar );
    else 
      aa.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
  }
  
  /**
   * Returns true whenever the system reports an active network entry; that entry's connection
   * state is not examined. Any exception, such as a missing service, gives false.
   */
  public static boolean IsNetworkAvailable( Context ctx  )
  {
    boolean available = false;
    try
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if ( activeNetworkInfo != null )
        available = true;
    } catch ( Throwable e )
    {
    }
    return available;
  }
  

  /**
   * Shows a Yes/No dialog announcing the newer edition of the app. Yes opens its store page and
   * finishes ctx, while No only closes the dialog because no handler is given. Returns true after
   * showing it, which AskRating treats as handled.
   */
  public static boolean CheckTurboGPS3( final Activity ctx  )
  {
    String message = "Turbo GPS 3 is here!\r\nLighter, easier to navigate, nicer interface and all waypoints/tracks/settings from Turbo GPS 2 are the same!\r\n\r\nGo to Play Store now?";
    Alert(ctx, "Turbo GPS 3 Released", message, true, true, null,
      new AlertResponse(ctx)
      {
        @Override
        public void Answer(String text)
        {
          // The market: scheme opens the store app's listing page for the given package id.
          Intent goToMarket = new Intent(Intent.ACTION_VIEW)
              .setData(Uri.parse("market://details?id=com.brivera.tgps.v3"));
              ctx.startActivity(goToMarket);
          ctx.finish();  
        }
      } , null); 
    return true;  
  }
 
  /**
   * Runs a chain of checks, stopping at the first that applies: null context, watch-sized screen,
   * then the upgrade notice. After that it shows a what's-new note once per version code, counts
   * launches, and after enough runs offers a rating dialog. State is kept in the "tgps"
   * preferences: "latestfor", "tr" (run count) and "rm" (1 means never ask again).
   */
  public static void AskRating( final Activity ctx  )
  {
    if ( ctx == null )
    {
    } else 
    if ( Func.IsWear( ctx ) )
    {
    } else
    if ( CheckTurboGPS3( ctx ) )
    {
    }  
    else
    {    
      final SharedPreferences sp = ctx.getSharedPreferences("tgps", Context.MODE_PRIVATE);
      try
      {
        PackageManager manager = ctx.getPackageManager();
        // Any failure looking up this package's version skips the what's-new step and falls
        // through to the run counting.
        PackageInfo info = manager.getPackageInfo("com.brivera.tgps.v2", 0);
        int versionCode = info.versionCode;
        int LatestFor = sp.getInt( "latestfor", 0 );
        // Example: stored 0 and installed version 12, so 12 is saved and the note shown; on the
        // next call 12 < 12 is false and counting proceeds.
        if ( LatestFor < versionCode )
        {
          SharedPreferences.Editor e = sp.edit();
          e.putInt( "latestfor", versionCode );
          // The version is saved before the dialog opens, so the note shows once even if it is
          // dismissed by Back.
          e.commit();
          String x = new String( "Ability to export all captured google direction tracks/waypoints at once to the catalog.\r\n\r\n" +
                                 "Click on an advertisment and ads vanish for the rest of the session!" );
          Alert(ctx,"What's new", x, true, false, null, null, null ); 
          return;
        }
      } catch ( Throwable e )
      {
      }
      int TimesRun = sp.getInt("tr", 0);
      // Counts calls from 0 up to 8; the rating dialog first appears on the ninth call, once "tr"
      // has reached 8, and keeps appearing while it stays 8.
      if ( TimesRun < 8 )
      {
        SharedPreferences.Editor e = sp.edit();
        e.putInt( "tr", TimesRun+1 );
        e.commit();
      }  
      else
      {
        // Only asked while "rm" is 0 and a network is reported, since every useful answer leads to
        // the online store.
        int RatingMode = sp.getInt( "rm", 0 );
        if ( RatingMode == 0 )
        {
          if ( IsNetworkAvailable( ctx ) )
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle("Rate Turbo GPS!");
            CharSequence[] choices = new CharSequence[4];
            choices[0] = "Later";
            choices[1] = "Yes!";
            choices[2] = "I 've already rated";
            choices[3] = "I do not want to rate";
            // Tapping a choice only records its index; nothing happens until OK is pressed.
            alert.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                RatingChoice = which;
              }
            });
            String BS = new String( "OK" );
            alert.setPositiveButton( BS,
              new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // Yes (1) marks "rm" and opens the store page; the mark is committed first, so the
                // user is not asked again even if the store does not open.
                if ( RatingChoice == 1 )
                {
                  SharedPreferences.Editor e = sp.edit();
                  e.putInt( "rm", 1);
                  e.commit();

                  Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                         .setData(Uri.parse("market://details?id=com.brivera.tgps.v2"));
                  ctx.startActivity(goToMarket);
                } else
                if ( RatingChoice == 0 )
                {
                  // Later (0) resets the run count to 0, so the dialog returns only after another
                  // eight calls.
                  SharedPreferences.Editor e = sp.edit();
                  e.putInt( "tr", 0 );
                  e.commit();
                } else
                if ((RatingChoice == 2) || 
                    (RatingChoice == 3)) 
                {
                  // Already rated (2) and don't want to (3) both set "rm" to 1, which stops all
                  // future prompts; cancelling the dialog changes nothing and it returns on the
                  // next call.
                  SharedPreferences.Editor e = sp.edit();
                  e.putInt( "rm", 1 );
                  e.commit();
                }
              }
            });
            
            alert.show();
          }
        }
      }
    }
  }  
  
  /**
   * Splits seconds into hours, minutes and seconds, with hours not capped at 24. Example: 3725
   * gives 1 h, 2 min, 5 s, so "01 : 02 : 05".
   */
  public static String getDurationString(int seconds) 
  {
    int hours = seconds / 3600;
    int minutes = (seconds % 3600) / 60;
    seconds = seconds % 60;
    return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
  }

  /**
   * Adds a leading zero to single-digit values and returns larger ones as they are: 7 gives "07",
   * 42 gives "42", 125 gives "125".
   */
  public static String twoDigitString(int number) {
    if (number == 0) {
        return "00";
    }
    
    if (number / 10 == 0) {
        return "0" + number;
    } 
    
    return String.valueOf(number);
  }
  
  
  /**
   * Night means local hours from 20:00 through 07:59; the hour comes from the device's default
   * time zone.
   */
  public static boolean IsNight()
  {
    long ms = System.currentTimeMillis();
    Calendar c = new GregorianCalendar();
    c.setTimeInMillis( ms );
    Date d = c.getTime();
    int hh = d.getHours();
    return ( hh<8 ) || ( hh >= 20 );
  }
  
  public static boolean IsAfternoon()
  {
    
    return false;
  }
  
  /**
   * Must run before the content view is set, because requestWindowFeature and setTheme only take
   * effect then. Settings.FixedDayNightMode 1 or 3 forces day and 2 or 4 forces night; any other
   * value follows the clock through IsNight. KeepBacklightOn set to 1 adds the keep-screen-on
   * window flag.
   */
  public static void SetFull( MyActivity aa, boolean NoFull  )
  {
    if ( IsWear( aa ) )
      aa.requestWindowFeature(Window.FEATURE_NO_TITLE);

    if ( Settings.FixedDayNightMode ==1 || Settings.FixedDayNightMode ==3 )
      SetDay( aa, NoFull );
    else 
    if ( Settings.FixedDayNightMode ==2 || Settings.FixedDayNightMode ==4 )
      SetNight( aa, NoFull );
    else   
    if ( IsNight() )
      SetNight( aa, NoFull ); 
    else
      SetDay( aa, NoFull );  
    
    if ( ( Settings.KeepBacklightOn == 1 ) && ( aa != null ) )
      aa.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
 
  /**
   * Same sequence as the MyActivity overload, for plain activities.
   */
  public static void SetFull( Activity aa, boolean NoFull  )
  {
    if ( IsWear( aa ) )
      aa.requestWindowFeature(Window.FEATURE_NO_TITLE);

    if ( Settings.FixedDayNightMode ==1 || Settings.FixedDayNightMode ==3 )
      SetDay( aa, NoFull );
    else 
    if ( Settings.FixedDayNightMode ==2 || Settings.FixedDayNightMode ==4 )
      SetNight( aa, NoFull );
    else   
    if ( IsNight() )
      SetNight( aa, NoFull ); 
    else
      SetDay( aa, NoFull );  
    
    if ( ( Settings.KeepBacklightOn == 1 ) && ( aa != null ) )
      aa.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  /**
   * Returns the default display's rotation as 0, 90, 180 or 270 degrees, and 0 when the context,
   * window manager or display is missing.
   */
  public static int GetOrientationDegrees( final Context c )
  {
    if ( c == null )
      return 0;
    
    WindowManager wm = (WindowManager)  c.getSystemService(Context.WINDOW_SERVICE);
    if ( wm == null )
      return 0;
    final Display di = wm.getDefaultDisplay();
    if ( di == null )
      return 0;

    try
    {
      // Display.getRotation is only called inside this local class marked @TargetApi(8); on a
      // platform without that method the call throws an Error, which the catch below handles.
      final class OrientationReader
      {
        @TargetApi(8)
        public int getRotationDegrees()
        {
          int deg = 0;
          int rotation = di.getRotation();
          if ( rotation == Surface.ROTATION_0 )
            deg = 0; 
          if ( rotation == Surface.ROTATION_90 )
            deg = 90;
          if ( rotation == Surface.ROTATION_180 )
            deg = 180;
          if ( rotation == Surface.ROTATION_270 )
            deg = 270;
          return deg;          
        }
      }
      
      return new OrientationReader().getRotationDegrees();
    } catch ( Throwable e1 )
    {
      // Fallback for older platforms: the deprecated getOrientation value 2 maps to 90 degrees,
      // and anything else to 0.
      if ( di.getOrientation() == 2 )
        return 90;
    } 
    
    return 0;
  }  
  
  /**
   * Integer centre; the halving truncates, so Rect(0,0,5,5) gives 2 on both axes.
   */
  public static int midx( Rect ru )
  {
    return ru.left + ( ( ru.right - ru.left ) / 2 );
  }
  
  public static int midy( Rect ru )
  {
    return ru.top + ( ( ru.bottom - ru.top ) / 2 );
  }
  
  /**
   * Float versions of midx and midy keep the fraction: RectF(0,0,5,5) gives 2.5.
   */
  public static float midx( RectF ru )
  {
    return ru.left + ( ( ru.right - ru.left ) / 2 );
  }
  
  public static float midy( RectF ru )
  {
    return ru.top + ( ( ru.bottom - ru.top ) / 2 );
  }
  
  /**
   * Both helpers run GR87.XYToGR on the same input; GetUTMX formats X with two decimals, and
   * GetUTMY formats Y with one decimal followed by the z string.
   */
  public static String GetUTMX( double x, double y, int UTMMode )
  {
    GR87.UTMResults u = GR87.XYToGR( x, y, UTMMode );
    return String.format("%.2f", u.X );
  }
  
  public static String GetUTMY( double x, double y, int UTMMode )
  {
    GR87.UTMResults u = GR87.XYToGR( x, y, UTMMode );
    return String.format("%.1f %s", u.Y, u.z );
  }
  
  /**
   * Copies both points, then hands them to Len3D or Len2D. P picks the unit (0 km, 1 statute
   * miles, 2 nautical miles, -1 the long-distance setting), and a positive KHint replaces the
   * computed horizontal distance in km.
   */
  public static double LenPP(WAYPOINT aa,WAYPOINT bb,int P,boolean Is3,double KHint) 
  {
    WAYPOINT p1 = new WAYPOINT(aa);
    WAYPOINT p2 = new WAYPOINT(bb);
    if ( Is3 )
      return Len3D(p1,p2, P, KHint );
    else  
      return Len2D(p1,p2, P, KHint );
  }
  
  /**
   * Wraps by a single turn only, so inputs in [-360, 720) come out in [0, 360): -30 gives 330 and
   * 370 gives 10.
   */
  public static int NormDeg( int deg )
  {
    if ( deg < 0 )
      deg = deg + 360;
    else
    if ( deg >= 360 )
      deg = deg - 360;
    return deg;
  }
  
  public static double NormDeg( double deg )
  {
    if ( deg < 0 )
      deg = deg + 360;
    else
    if ( deg >= 360 )
      deg = deg - 360;
    return deg;
  }    
  
  /**
   * Bearing from cur to nxt in radians, as computed by AngleFrom2A.
   */
  public static double CalcAngleNext(WAYPOINT cur, WAYPOINT nxt) 
  {
    return AngleFrom2A( cur, nxt );
  }
  
  /**
   * Finds the destination on a sphere, given a start point, a bearing in degrees clockwise from
   * north and a distance d in km. Example: start (0,0), bearing 90, d = 111.19 km, so d/R =
   * 0.017453 rad; the latitude stays 0 and the longitude becomes 1 degree.
   */
  public static WAYPOINT FullDist( WAYPOINT hh, float Bearing, float d ) 
  {
    WAYPOINT a = new WAYPOINT( hh );
    a.y *= PIDIV;
    a.x *= PIDIV;
    
    WAYPOINT r = new WAYPOINT();
    // Mean Earth radius in km, so d must be in km as well.
    double R = 6371; // km
    
    float b = (float)(PIDIV*Bearing);
      
    // Destination latitude comes first, because the longitude formula needs its sine.
    r.y = Math.asin( Math.sin(a.y) * Math.cos(d/R) +
                      Math.cos(a.y) * Math.sin(d/R) * Math.cos(b) );
    r.x = a.x + Math.atan2(Math.sin(b) * Math.sin(d/R) * Math.cos(a.y), 
                             Math.cos(d/R) - Math.sin(a.y) * Math.sin(r.y));

    r.x /= PIDIV;
    r.y /= PIDIV;
    
    return r;
  }
  
  /**
   * Plain Euclidean length in the units of the inputs; no spherical correction, so it does not
   * give km when used on degrees.
   */
  public static double PointLen2D( WAYPOINT a, WAYPOINT b )
  {
    return Math.sqrt( ( (a.x - b.x) * (a.x - b.x) ) + ( (a.y - b.y) * (a.y - b.y) ) );
  }
  
  /**
   * Law of cosines for the angle at vertex b, in radians. Example: a(1,0), b(0,0), c(0,1) give ab
   * = 1, bc = 1, ac = sqrt(2), so cos = 0 and the angle is pi/2. If b coincides with a or c the
   * division is by zero and the result is NaN.
   */
  public static double AngleTriangle( WAYPOINT a, WAYPOINT b, WAYPOINT c ) 
  {
    double ab = Math.sqrt( ( (a.x - b.x) * (a.x - b.x) ) + ( (a.y - b.y) * (a.y - b.y) ) );
    double ac = Math.sqrt( ( (a.x - c.x) * (a.x - c.x) ) + ( (a.y - c.y) * (a.y - c.y) ) );
    double bc = Math.sqrt( ( (b.x - c.x) * (b.x - c.x) ) + ( (b.y - c.y) * (b.y - c.y) ) );
    
    double cosang = (ab*ab+bc*bc-ac*ac)/(2.0*ab*bc);
    double ang = Math.acos(cosang);
    
    return ang;
  }
  
  /**
   * Same angle at b as AngleTriangle, using PointLen2D for the three sides.
   */
  public static double AngleFrom3(WAYPOINT a, WAYPOINT b, WAYPOINT c) 
  {
    double ab = PointLen2D( a, b );
    double bc = PointLen2D( b, c );
    double ac = PointLen2D( a, c );
    
    double cosang = (ab*ab+bc*bc-ac*ac)/(2.0*ab*bc);
    double ang = Math.acos(cosang);
    
    return ang;
  }

  /**
   * Inputs are in degrees and the result is in km (haversine). Worked
   * example: (0,0) to (1,0) gives aa ≈ 7.615e-5, c ≈ 0.017453 and d ≈ 111.19 km.
   */
  public static double kmLen2D(WAYPOINT aap,WAYPOINT bbp) 
  {
    // The copies keep the callers' waypoints unchanged while they are converted to radians below.
    WAYPOINT a = new WAYPOINT(aap);
    WAYPOINT b = new WAYPOINT(bbp);
     
    a.y *= PIDIV;
    a.x *= PIDIV;
    b.x *= PIDIV;
    b.y *= PIDIV;
    
    double R = 6371;    
    double dy = (b.y - a.y);
    double dx = (b.x - a.x);
    
    double aa = 
      Math.sin(dy/2) * Math.sin(dy/2) +
      Math.cos(a.y) * Math.cos(b.y) * 
      Math.sin(dx/2) * Math.sin(dx/2);
    // The atan2 form of the haversine stays accurate for very short distances, where acos would
    // lose precision.
    double c = 2 * Math.atan2(Math.sqrt(aa), Math.sqrt(1-aa)); 
    double d = R * c;
    
    return d;    
  }

  /**
   * Below 1 km the metre value is shown in the short unit (m, "i" inches or ft); from 1 km up, the
   * long unit (Km, Sm or Nm). Example: 0.25 km with short mode 2 gives 250 m * 3.28084 = 820.2,
   * shown as "820.2ft".
   */
  public static String GetDistanceInString( double dKM )
  {
    String text = new String();
    double x;
    if ( dKM >= 1 )
    {
      x = KmToValue( dKM, -1 );
      if ( Settings.DistanceModeViewLong == 2 )
        text = String.format("%.1f Nm", x );
      else
      if ( Settings.DistanceModeViewLong == 1 )
        text = String.format("%.1f Sm", x );
      else  
        text = String.format("%.1f Km", x );
    } else
    {
      x = MToValue( dKM*1000.0, -1 );
      if ( Settings.DistanceModeViewShort == 2 )
        text = String.format("%.1fft", x );
      else
      if ( Settings.DistanceModeViewShort == 1 )
        text = String.format("%.1fi", x );
      else  
        text = String.format("%.1fm", x );
    }
    
    return text;
  }
  
  /**
   * Metres to the short unit: P 2 gives feet, 1 gives inches, and any other value leaves metres;
   * -1 first reads Settings.DistanceModeViewShort.
   */
  public static double MToValue( double M, int P )
  {
    if ( P == -1 )
      P = Settings.DistanceModeViewShort;
    if ( P == 2 ) 
      M *= 3.28084;
    else
    if ( P == 1 )
      M *= 39.3700981140136719f;
    return M;
  }

  /**
   * Km to the long unit: P 1 gives statute miles (divide by 1.609344), 2 gives nautical miles
   * (divide by 1.852), and any other value leaves km. Example: 10 km with P 2 gives 5.40.
   */
  public static double KmToValue( double K, int P )
  {
    if ( P == -1 )
      P = Settings.DistanceModeViewLong;
    if ( P == 0 );
    else
    if ( P == 1 )
      K = K / 1.609344005584717f;
    else
    if ( P == 2 )
      K = K / 1.852f;
      
    return K;
  }
  
  /**
   * Same unit rules as KmToValue, except that a P other than 0, 1 or 2 (after -1 is resolved)
   * gives 0.
   */
  public static double Len2D(WAYPOINT aa, WAYPOINT bb, int P, double KHint) 
  {
    WAYPOINT a = new WAYPOINT(aa);
    WAYPOINT b = new WAYPOINT(bb);  
    double K;

    // A positive KHint is taken as the already-known distance in km and skips the haversine.
    if ( KHint > 0 )
      K = KHint;
    else  
      K = kmLen2D(a,b);
    
    if ( P == -1 )
      P = Settings.DistanceModeViewLong;
  
    if ( P == 0 );
    else
    if ( P == 1 )
      K = K / 1.609344005584717f;
    else
    if ( P == 2 )
      K = K / 1.852f;
    else
      K = 0.0f;  
    
    return K;
  }

  /**
   * Combines the horizontal km distance with the height difference by Pythagoras, then converts
   * units as Len2D does.
   */
  public static double Len3D(WAYPOINT aa,WAYPOINT bb,int P,double KHint) 
  {
    WAYPOINT a = new WAYPOINT(aa);
    WAYPOINT b = new WAYPOINT(bb);    
    double K;
    
    if ( KHint > 0 )
      K = KHint;
    else
      K = Len2D(a,b,0, 0.0f );
    
    // z is divided by 1000 so it can be added to km, which treats z as metres. Example: 3 km
    // horizontal and z values 4000 apart give sqrt(9 + 16) = 5 km.
    double ZD = Math.abs(a.z-b.z)/1000.0f;        
      
    double KK = Math.sqrt( K*K + ZD*ZD );
    
    if ( P == -1 )
      P = Settings.DistanceModeViewLong;
  
    if ( P == 0 );
    else
    if ( P == 1 )
      KK = KK / 1.609344005584717f;
    else
    if ( P == 2 )
      KK = KK / 1.852f;
    else
      KK = 0.0f;    
    
    return KK;
  }

  /**
   * Turns the orientation-sensor compass on or off through Act_Main.sm, and does nothing while
   * that manager is null. Any exception is swallowed.
   */
  public static void OrSensorGet(boolean On, boolean Force)
  {    
    try
    {
      // a) Register listener for orientation
      if ( Act_Main.sm == null )
      {
      } else  
      {
        // Turning off unregisters the listener if one exists, then clears the reference so a later
        // call can register again.
        if ( !On )
        {
          if ( li != null )
            Act_Main.sm.unregisterListener(li);
          li = null;
          CompassValue = 0.0f;
        } else
        {
          CompassValue = 0.0f;
          
          // Force registers even when the settings disable the internal compass.
          if ( Force || ( Settings.Misc_NoUseInternalCompass != 1 ) )
          {
            // Only one listener is ever registered; a repeated On call only resets CompassValue.
            if ( li == null )
            {
              List<Sensor> ss = Act_Main.sm.getSensorList(Sensor.TYPE_ORIENTATION);
              if ( ss == null || ss.size() == 0 )
              {
              }  
              else
              {
                // Uses the first orientation sensor listed, with the UI-rate delay.
                Sensor s = ss.get(0);
                if ( s != null )
                {
                  li = new CompassListener();
                  Act_Main.sm.registerListener( li, s, SensorManager.SENSOR_DELAY_UI );
                }
                else
                {
                }  
              }
            }
          }
        }
      }
    } catch ( Throwable e )
    {
    }
  }

  /**
   * A null context is ignored; the activity class is started with a plain explicit intent.
   */
  public static void Start( Context ct, Class<?> c )
  {
    if ( ct != null )
    {
      Intent intent = new Intent(ct, c);
      ct.startActivity(intent);
    }
  }

  public static void nop()
  {
  }

  /**
   * The Toast is created with the context of the first call; later calls only change its text and
   * duration and show it again.
   */
  public static void Msg( Context ct, String x )
  {
    if ( toast == null )
    {
      toast = Toast.makeText(ct, x, Toast.LENGTH_SHORT);
    } else
    {
      toast.setText( x );
      toast.setDuration( Toast.LENGTH_SHORT );
    }
    toast.show();
  }
  
  /**
   * Same as Msg with the long duration, using the same shared Toast.
   */
  public static void LongMsg( Context ct, String x )
  {
    if ( toast == null )
    {
      toast = Toast.makeText(ct, x, Toast.LENGTH_LONG );
    } else
    {
      toast.setText( x );
      toast.setDuration( Toast.LENGTH_LONG );
    }
    toast.show();
  }  
 
  /**
   * Plays a raw resource; the previous sound is stopped and released first so only one player
   * exists.
   */
  public static void PlayIt( Context ct, int ID )
  {
    if ( mediaPlayer != null )
    {
      mediaPlayer.stop();
      mediaPlayer.release();
    }
    mediaPlayer = MediaPlayer.create(ct, ID);  
    mediaPlayer.start();
  } 
  
  /**
   * Plays a file path or URL; prepare runs synchronously on the calling thread, and any failure is
   * swallowed with no sound.
   */
  public static void PlayIt( Context ct, String f )
  {
    if ( mediaPlayer != null )
    {
      mediaPlayer.stop();
      mediaPlayer.release();
    }
    mediaPlayer = new MediaPlayer();  
    if ( mediaPlayer != null )
    {
      try
      {
        mediaPlayer.setDataSource( f );
        mediaPlayer.prepare();
        mediaPlayer.start();
      } catch ( Throwable e )
      {
      }
    }  
  } 
  
  /**
   * Click plays only when Settings.Misc_NoClick is not 1; ClickForce and CaptureClick always play.
   */
  public static void ClickForce( Context ct )
  {
    PlayIt(ct, R.raw.click ); 
  }  
  
  public static void Click( Context ct )
  {
    if ( Settings.Misc_NoClick != 1 )
      PlayIt(ct, R.raw.click ); 
  }               

  public static void CaptureClick( Context ct )
  {
    PlayIt(ct, R.raw.capture ); 
  }               
 
 
  /**
   * Applies the chosen language to the activity's base-context resources; an index of 0 or at or
   * above MAX_LANGUAGE leaves the configuration as it is.
   */
  public static void Localize( Activity a )
  {
    if ( Settings.LanguageIndex == 0 );
    else 
    if ( Settings.LanguageIndex >= Settings.MAX_LANGUAGE );
    else 
    {
      // The locale is built once and cached in AppLocale, so a later change of LanguageIndex has no
      // effect while AppLocale is set. Index 0 means leave the system locale alone.
      if ( AppLocale == null )
        AppLocale = new Locale(Settings.Languages_Locales[Settings.LanguageIndex], Settings.Languages_Countries[Settings.LanguageIndex]); 

      if ( AppLocale == null )
      {
      } else
      {
        // Starts from a copy of the current configuration so that only the locale changes.
        Configuration nc = new Configuration(a.getBaseContext().getResources().getConfiguration());
        nc.locale = AppLocale;
        a.getBaseContext().getResources().updateConfiguration(nc, null);
        nop(); 
      }
    }  
  }                               
  
  /**
   * Creates the app folder and its subfolders under GetStorageRoot. The app folder must come first
   * because mkdir does not create parents.
   */
  public static Boolean CreateDirectories()
  {
    Boolean b;
    File dir = GetStorageRoot();
    if ( dir == null )
      b = false;
    else
    {
      try  
      {
        // The mkdir results are not checked, so true only means no exception occurred, not that
        // every folder now exists.
        String nd = String.format( "%s/TurboGPS", dir.getAbsoluteFile() );
        new File( nd ).mkdir();
        nd = String.format( "%s/TurboGPS/tracks", dir.getAbsoluteFile() );
        new File( nd ).mkdir();
        nd = String.format( "%s/TurboGPS/images", dir.getAbsoluteFile() );
        new File( nd ).mkdir();
        nd = String.format( "%s/TurboGPS/exports", dir.getAbsoluteFile() );
        new File( nd ).mkdir();        
        nd = String.format( "%s/TurboGPS/maps", dir.getAbsoluteFile() );
        new File( nd ).mkdir();        
        nd = String.format( "%s/TurboGPS/sslists", dir.getAbsoluteFile() );
        new File( nd ).mkdir();        
        nd = String.format( "%s/TurboGPS/imports", dir.getAbsoluteFile() );
        new File( nd ).mkdir();        
        nd = String.format( "%s/TurboGPS/downloads", dir.getAbsoluteFile() );
        new File( nd ).mkdir();          
        nd = String.format( "%s/TurboGPS/poi", dir.getAbsoluteFile() );
        new File( nd ).mkdir();          
        nd = String.format( "%s/TurboGPS/audio", dir.getAbsoluteFile() );
        new File( nd ).mkdir();          
        nd = String.format( "%s/TurboGPS/simulation", dir.getAbsoluteFile() );
        new File( nd ).mkdir();          
      } catch ( Throwable e )
      {
        return false;
      }  
      // No storage root gives false.
      b = true;
    }
    
    return b;
  }


  /**
   * This and the other Get...Root helpers append a fixed subpath to GetStorageRoot and return null
   * when there is no root; none of them creates the folder.
   */
  public static File GetExportRoot()
  {
    File root = GetStorageRoot();
    if ( root == null )
      root = null;
    else
    {
      String x = root.toString();
      x = x + "/TurboGPS/exports";
      root = new File(x);
    }
    return root;
  }  

  public static File GetImportsRoot()
  {
    File root = GetStorageRoot();
    if ( root == null )
      root = null;
    else
    {
      String x = root.toString();
      x = x + "/TurboGPS/imports";
      root = new File(x);
    }
    return root;
  }
  
  public static File GetOfflineMapsRoot()
  {
    File root = GetStorageRoot();
    if ( root == null )
      root = null;
    else
    {
      String x = root.toString();
      x = x + "/TurboGPS/maps";
      root = new File(x);
    }
    return root;
  }

  public static File GetTracksRoot()
  {
    File root = GetStorageRoot();
    if ( root == null )
      root = null;
    else
    {
      String x = root.toString();
      x = x + "/TurboGPS/tracks";
      root = new File(x);
    }
    return root;
  }
  
  /**
   * Internal per-app cache folder of the given context, not under the storage root.
   */
  public static File GetCacheRoot( Context ct )
  {
    return ct.getCacheDir();
  }
  
  public static File GetPoisRoot()
  {
    File root = GetStorageRoot();
    if ( root == null )
      root = null;
    else
    {
      String x = root.toString();
      x = x + "/TurboGPS/poi";
      root = new File(x);
    }
    return root;
  }
  
  /**
   * External storage is used only when it is mounted read-write; a read-only mount counts as
   * unavailable. Otherwise the current activity's internal files folder is used, or null when no
   * activity is recorded.
   */
  public static File GetStorageRoot()
  {
    String state = Environment.getExternalStorageState();
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    if (Environment.MEDIA_MOUNTED.equals(state)) 
    {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
    {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else 
    {
      // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }
    
    File root = null;
    
    if (mExternalStorageAvailable && mExternalStorageWriteable ) 
      root = Environment.getExternalStorageDirectory();
    else 
    {
      if ( Act_Main.CurrentActivity != null )
        root = Act_Main.CurrentActivity.getFilesDir();
    } 

    return root;
  }
  
 
  /**
   * Parses an int, returning 0 for null or unparsable text: "12" gives 12, while "1.5" and " 7"
   * both give 0 because Integer.valueOf does not trim.
   */
  public static int iv( String x )
  {
    int i = 0;
    if (  x == null )
      i = 0;
    else
    {
      try
      {
        i = Integer.valueOf( x );
      } catch ( Throwable e )
      {
      } 
    }  
    return i;
  }  

  /**
   * Same as iv for long values: null or unparsable text gives 0.
   */
  public static long lv( String x )
  {
    long i = 0;
    if (  x == null )
      i = 0;
    else
    {
      try
      {
        i = Long.valueOf( x );
      } catch ( Throwable e )
      {
      } 
    }  
    return i;
  }  
  
  /**
   * Double.valueOf trims spaces and accepts forms such as "1e3"; null or bad text gives 0.
   */
  public static double dv( String x )
  {
    double i = 0.0f;
    if (  x == null )
      i = 0;
    else
    {
      try
      {
        i = Double.valueOf( x );
      } catch ( Throwable e )
      {
      } 
    }  
    return i;
  }  

  /**
   * Float version of dv with the same rules.
   */
  public static float fv( String x )
  {
    float i = 0.0f;
    if (  x == null )
      i = 0;
    else
    {
      try
      {
        i = Float.valueOf( x );
      } catch ( Throwable e )
      {
      } 
    }  
    return i;
  }  
  
  
  /**
   * A message dialog with a single OK button and no callback.
   */
  public static void Message( Context ctx, String title, String msg ) 
  {
    Alert(ctx, title, msg, true, false, null, null, null); 
  }
  
  /**
   * nyi, OK, Cancel, Fail and NoIt each show a short toast of one string resource through Msg.
   */
  public static void nyi(Context ct) {
    Msg(ct, ct.getString(R.string.nyi));
  }

  public static void OK(Context ct) {
    Msg(ct, ct.getString(R.string.ok));
  }

  public static void Cancel(Context ct) {
    Msg(ct, ct.getString(R.string.cancel));
  }

  public static void Fail(Context ct) {
    Msg(ct, ct.getString(R.string.fail));
  }

  public static void NoIt(Context ct) {
    Msg(ct, ct.getString(R.string.noit));
  } 

  /**
   * Callback for Alert buttons; Answer receives the dialog's input text, or null when the dialog
   * has no input field.
   */
  public static abstract class AlertResponse
  {
    public Context ct = null;
    public AlertResponse( Context xt )
    {
      ct = xt;
    }     
    abstract public void Answer( String text );
  }
  
  /**
   * Button labels depend on the flags: Yes alone gives "ok"; Yes and No without input give
   * "yes"/"no"; with input they give "ok"/"cancel". A null context shows nothing.
   */
  public static void Alert(final Context ctx, 
                           String title, String msg, Boolean Yes, Boolean No, String Input, final AlertResponse ArYes, final AlertResponse ArNo ) 
  {
    if ( ctx == null )
    {
    } else
    {            
      AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
      alert.setTitle( title );
      alert.setMessage( msg );
      
      // The field is kept in the static input so that the click listeners below can read its text.
      if ( Input != null )
      {
        input = new EditText(ctx);
        input.setText(Input);
        alert.setView(input);
      }
      
      // Either button only calls its callback when one is given; the dialog closes on any click.
      if ( Yes )
      {
          String BS = ctx.getString(R.string.ok);
        if ( No )
        {
          if ( Input == null )
            BS = ctx.getString(R.string.yes);
        }  
        alert.setPositiveButton( BS,
          new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
              String text = null;
              if ( input != null )
                text = input.getText().toString();
              if ( ArYes != null )
                ArYes.Answer( text );
            }
          });
      }
      if ( No )
      {
        String BS = ctx.getString(R.string.no);
        if ( Input != null )
            BS = ctx.getString(R.string.cancel);
        alert.setNegativeButton( BS,
          new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
              String text = null;
              if ( input != null )
                text = input.getText().toString();
              if ( ArNo != null )
                ArNo.Answer( text );
            }
          });
      }  
       
      alert.show();
    }  
  }

  /**
   * Both helpers build a path string under GetStorageRoot without creating the file.
   */
  public static String GetWaypointsXML()
  {
    return String.format( "%s/TurboGPS/waypoints.xml", GetStorageRoot().toString()  );
  }  
  
  public static String GetWifiNetworksXML()
  {
    return String.format( "%s/TurboGPS/wifins.xml", GetStorageRoot().toString()  );
  }  

  /**
   * Splits d at each occurrence of y, keeping y at the start of each piece. Text before the first
   * y is kept only when AddInit is set, and no y gives an empty list. Example: "xA1A2" with "A"
   * and AddInit gives ["x","A1","A2"].
   */
  public static ArrayList<String> TokOfTok(String d, String y, boolean AddInit ) 
  {
    String data = new String( d );
    ArrayList<String> sl = new ArrayList<String>( 0 );
    int fi = data.indexOf(y);
    if ( fi != -1 ) 
    {
      if (fi != 0) 
      {
        if ( AddInit )
        {
          String z = data.substring(0,fi);
          sl.add(z);
        }
        data = data.substring(fi);
      }
      // Searching from index 1 skips the delimiter at the start of data, so the next piece ends
      // just before the following y.
      for (;;) 
      {
        int a2 = data.substring(1).indexOf(y);
        if (a2 == -1) 
        {
          sl.add( data );
          break;
        }
        String sAdd = data.substring(0, a2 + 1 );
        sl.add(sAdd);
        data = data.substring(a2 + 1);
      }
    }
    return sl;
  }   

  /**
   * Replaces the app's notification: any active one is cancelled first. A null message only
   * cancels, and otherwise a notification is posted that opens Act_Main when tapped.
   */
  public static void Notify(Context aa, String m) 
  {
    if ( Act_Main.LastNotIDActive != 0 )
    {
      Act_Main.nm.cancel(Act_Main.LastNotIDActive);
    }
    Act_Main.LastNotIDActive = 0;
    if ( m != null )
    {
      long when = System.currentTimeMillis();
      Notification no = new Notification(R.drawable.icon, m, when);
      CharSequence contentTitle = Act_Main.ttitle;
      CharSequence contentText = m;
      Context context = aa.getApplicationContext();
      Intent notificationIntent = new Intent(aa, Act_Main.class);
      PendingIntent contentIntent = PendingIntent.getActivity(aa, 0, notificationIntent, 0);
      no.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
      // Adds the default sound and a green LED blinking 300 ms on and 1000 ms off.
      no.defaults |= Notification.DEFAULT_SOUND;
      no.ledARGB = Color.GREEN;
      no.ledOnMS = 300;
      no.ledOffMS = 1000;
      no.flags |= Notification.FLAG_SHOW_LIGHTS;

      // Resets Act_Main.CancelOut to its maximum and records the id as active, so the next call
      // cancels this notification.
      Act_Main.CancelOut = Act_Main.MaxCancelOut;
      Act_Main.nm.notify( Act_Main.LastNotID, no);
      Act_Main.LastNotIDActive = Act_Main.LastNotID;
    }  
  }   

  /**
   * Linear search for the first alarm whose waypoint name equals n; returns null when none matches
   * or when the scan throws.
   */
  public static Act_Main.WAYPOINTPROXIMITYALARM FindProximityAlarmByName( String n )
  {
    try
    {
      for ( int i=0; i<Act_Main.WyAlarms.size(); i++ )
        if ( Act_Main.WyAlarms.get(i).wy.n.equals( n ) )
          return Act_Main.WyAlarms.get(i);
    } catch ( Throwable e )
    {
    }   
    return null;
  }

  /**
   * Opens the Play-services map (Act_MapX) through StartMap2 while HasStartedMap2 holds, and
   * otherwise the fallback Act_Map.
   */
  public static void StartMap(Context ct) 
  {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ct);
    // Once cleared here, the flag is only set again if starting the fallback screen throws.
    if(status!=ConnectionResult.SUCCESS)
    {
      HasStartedMap2 = false;  
    }  
    
    if ( HasStartedMap2 )
    {
      if (Act_MapX.PrevCameraPosition != null )
        StartMap2( ct );
      else
        StartMap2( ct );  
    } 
    else 
    try 
    {
      Start(ct, Act_Map.class);
    } catch (Throwable e) 
    {
      HasStartedMap2 = true;
    }
  }  

  /**
   * Checks Play services again; if they are unavailable it clears the flag and goes back through
   * StartMap, which then takes the fallback branch, so the two calls do not loop.
   */
  public static void StartMap2(Context ct) 
  {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ct);
    if(status!=ConnectionResult.SUCCESS)
    {
      HasStartedMap2 = false;  
      StartMap(ct);
    }      
    else  
    {
      // Directions is cleared so Act_MapX opens as a plain map.
      Act_MapX.Directions = false;
      Start(ct, Act_MapX.class);
    }  
  } 
  
  /**
   * Normalises number text through a double: "1.50" gives "1.5", and unparsable text gives "0.0".
   */
  public static String ConvertReConvert( String x )
  {
    return String.valueOf( Func.dv( x ) );
  }
 
  /**
   * Adds a single smart banner unless AdsMode is 0, the app is paid, push ads are used, ads are
   * disabled for the session, or no network is reported.
   */
  public static void BGAds(Activity a, int AdsMode)
  {
    if ( AdsMode == 0 )
      return;
    else
    if ( Settings.PaidVersion )
    {
    } else
    if ( Settings.UsePushAds )
    {
    } else   
    if ( TempDisableAds )
    {
    }
    else
    if ( !IsNetworkAvailable( a ) )
    {
    } else  
    {
      try
      {
        // The fixed view id stops a second banner from being added when this runs again for the
        // same layout.
        if ( a.findViewById( Settings.ADS_ID ) == null )
        {
          AdView adView = new AdView(a);
          adView.setAdSize(AdSize.SMART_BANNER);
          adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000" );
          adView.setAdListener( new MyAdListener( a ) );      
          adView.setId( Settings.ADS_ID );
          ViewGroup layout = (ViewGroup) a.findViewById(R.id.layout);
          if ( layout != null )
          {
            // Mode 2 puts the banner first in R.id.layout; any other non-zero mode appends it at
            // the end.
            if ( AdsMode == 2 )
              layout.addView(adView, 0);
            else
              layout.addView(adView);
            AdRequest.Builder b = new AdRequest.Builder(); 
            // The current fix, if any, is passed with the request for location targeting.
            if ( GpsInformation.Current.loc != null )
            {
              b.setLocation(GpsInformation.Current.loc);
            }
            b.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);    
            AdRequest ar = b.build();
            adView.loadAd(ar);
          }
          // The one-time toast flag is set even when the layout was missing and no banner was
          // added.
          if ( !NotifyDisableAds )
          {
            LongMsg( a, "Click an ad and Turbo GPS will get rid of ads for this session!" );
            NotifyDisableAds = true;
          }
        }  
      } catch ( Throwable ex )
      {
        ex.printStackTrace();
      }  
    }
  }
  
  /**
   * Pauses the banner and then removes it from R.id.layout; any error in either step is ignored.
   */
  public static void ReleaseAds(Activity a) 
  {
    if ( a == null )
    {
    } else
    {
      try
      {  
        ViewGroup layout = (ViewGroup) a.findViewById(R.id.layout);
        if ( layout != null )
        {
          View vv = layout.findViewById( Settings.ADS_ID );
          if ( vv != null )
          {
            try
            {
              Func2.PauseAd(vv);
            } catch ( Throwable e )
            {
            }
            layout.removeView(vv);      
          }  
        }
      } catch ( Throwable e )
      {
      }
    }      
  }
  
  /**
   * Removes the banner only after an ad interaction has disabled ads for the session.
   */
  public static void ReleaseAdsIfTemp(Activity a) 
  {
    if ( a == null )
    {
    } else
    if ( Func.TempDisableAds )
    {
      ReleaseAds(a);
    }
  }

  /**
   * Mode 0 picks the night or day drawable by the clock, mode 1 always day and mode 2 always
   * night; other modes leave the background unchanged. Ads are then handled when an activity is
   * given.
   */
  public static void BGSet( Activity a, View v, int AdsMode   )
  {
    if ( Settings.FixedDayNightMode == 0 ) 
    {
      if ( IsNight() )
        v.setBackgroundResource(R.drawable.bgnight);
      else
        v.setBackgroundResource(R.drawable.day);
    } else  
    if ( Settings.FixedDayNightMode == 1 ) 
      v.setBackgroundResource(R.drawable.bgday);
    else   
    if ( Settings.FixedDayNightMode == 2 ) 
      v.setBackgroundResource(R.drawable.bgnight);
    
    if ( a != null )
      BGAds( a, AdsMode );
  }
  
  /**
   * Coordinates are in degrees; the result is the initial bearing from a to b in radians. The
   * formula's result is negated before return, as DLong runs from b to a.
   */
  public static double AngleFrom2A( WAYPOINT a, WAYPOINT b ) 
  {
    double th;
    double DLong = (a.x - b.x) * PIDIV;
    double sinDLong = Math.sin(DLong);
    double cosDLong = Math.cos(DLong);
    double cosLat2 = Math.cos(b.y * PIDIV);
    double cosLat1 = Math.cos(a.y * PIDIV);
    double SinLat2 = Math.sin(b.y * PIDIV);
    double SinLat1 = Math.sin(a.y * PIDIV);
    
    // Example: a = (0,0), b = (1,0) (one degree east): DLong = -0.017453, the numerator is
    // -0.017452 and the denominator is 0, so atan2 gives -pi/2 and the result is +pi/2 (east). For
    // b = (0,1) the result is 0 (north).
    th = Math.atan2(sinDLong * cosLat2,
                    cosLat1 * SinLat2 - SinLat1 * cosLat2 * cosDLong);
    
    return( -th );
  } 
  


  /**
   * Rotates org about the centre of the box from (0,0) to ru, that is about (ru.x/2, ru.y/2), by R
   * degrees, passing the point through the WAYPOINT version.
   */
  public static PointF PointRotation(PointF org, PointF ru, float R)
  {
    PointF v = new PointF();
    
    WAYPOINT wu1 = new WAYPOINT();
    wu1.x = org.x;
    wu1.y = org.y;
    RectF re = new RectF();
    re.left = 0;
    re.top = 0;
    re.right = ru.x;
    re.bottom = ru.y;
    WAYPOINT wu2 = PointRotation( wu1, re, R );
    v.x = (float)wu2.x;
    v.y = (float)wu2.y;
    return v;
  }
  
  
  /**
   * Rotates a point about the centre of r by R degrees; R equal to 0 returns an unchanged copy.
   * With screen y pointing down, a positive R turns clockwise: R = 90 moves centre + (10,0) to
   * about centre + (0,10).
   */
  public static WAYPOINT PointRotation(WAYPOINT pp, RectF r, float R)
  {
    WAYPOINT p = new WAYPOINT(pp);
    float PI = 3.1415f;
    float f = (2 * PI * R) / 360;
    if ( f == 0.0 ) 
    {
    } else 
    {
      // With f = 2*pi - R, cos f equals cos R and sin f equals -sin R, so the matrix below becomes
      // the usual x cos - y sin, y cos + x sin rotation.
      f = (2 * PI) - f;
      WAYPOINT p1 = new WAYPOINT( p );
      p1.x -= (r.left + ((r.right - r.left) / 2));
      p1.y -= (r.top + ((r.bottom - r.top) / 2));
      WAYPOINT np = new WAYPOINT(p1);
      np.x = ((p1.x * Math.cos(f)) + (p1.y * Math.sin(f)));
      np.y = ((p1.y * Math.cos(f)) - (p1.x * Math.sin(f)));
      np.x += (r.left + ((r.right - r.left) / 2));
      np.y += (r.top + ((r.bottom - r.top) / 2));
      p = np;
    }
    return p;
  }  
  
  /**
   * Result of TextSizeToFit: re is the measured text box placed at the origin, nsz the chosen text
   * size, and SuggestedY half the box height. The constructor copies the rectangle.
   */
  public static class TSTF
  {
    public RectF re;
    public float nsz;
    public int   SuggestedY;
    TSTF(RectF re, float nsz, int sy)
    {
      this.re = new RectF(re);
      this.nsz = nsz;
      this.SuggestedY = sy;
    }
  }
  
  /**
   * Runs TextSizeToFit with el as the grow limit, restoring the shared EnlargeTo afterwards.
   */
  public static TSTF TextSizeToFit2(Canvas c, String t, Paint pz, RectF Suggested, int el ) 
  {
    int savedEnlargeTo = EnlargeTo;
    EnlargeTo = el;
    TSTF tt = TextSizeToFit( c, t, pz, Suggested );
    EnlargeTo = savedEnlargeTo;
    return tt;
  }

  /**
   * Fits the text in two passes on a copy of pz, so the caller's Paint keeps its size. First it
   * shrinks one size at a time until the text fits, then it grows one size at a time up to
   * EnlargeTo until it would overflow. Example: starting at 30 with a fit at 18 and EnlargeTo 25,
   * the first pass stops at 18, the second tries 19, overflows and returns 18.
   */
  public static TSTF TextSizeToFit(Canvas c, String t, Paint pz, RectF Suggested )
  {
    PointF pp = new PointF();
    Paint p = new Paint(pz);
    pp.x = 0;
    pp.y = 0;

    float sz = pz.getTextSize();
    Rect bou = new Rect(0,0,0,0);
    
    // Shrink until the text fits in the suggested rectangle
    for (;;) 
    {
      p.setTextSize( sz );
      // Bounds are shifted to the origin, so only the text's width and height are compared against
      // Suggested.right and Suggested.bottom.
      p.getTextBounds(t, 0, t.length(), bou);
      bou.right = bou.right - bou.left;
      bou.left = 0;
      bou.bottom = bou.bottom - bou.top;
      bou.top = 0;
      
      if ( bou.left < Suggested.left ) 
        sz--;
      else  
      if ( bou.right > Suggested.right ) 
        sz--;
      else
      if ( bou.top < Suggested.top ) 
        sz--;
      else
      if ( bou.bottom > Suggested.bottom ) 
        sz--;
      else
      {
        // A size that reaches 0 or below gives an empty result with size 0.
        if ( sz <= 0 ) 
        {
          return new TSTF(new RectF(),0,0);
        }
        break;
      }
    }
    
    // Then grow up to EnlargeTo while it still fits
    for (; sz <= EnlargeTo; sz++ ) 
    {
      p.setTextSize( sz );
      p.getTextBounds(t, 0, t.length(), bou);
      bou.right = bou.right - bou.left;
      bou.left = 0;
      bou.bottom = bou.bottom - bou.top;
      bou.top = 0;
      
      if ( bou.left < Suggested.left ) 
      {
        // The first size that overflows stops the pass, and the size goes back to the last one
        // that fit.
        sz--;
        break;
      } else  
      if ( bou.right > Suggested.right ) 
      {
        sz--;
        break;
      }
      else
      if ( bou.top < Suggested.top ) 
      {
        sz--;
        break;
      }
      else
      if ( bou.bottom > Suggested.bottom ) 
      {
        sz--;
        break;
      }        
    }
    // The box comes from the bounds measured last in the loops.
    pp.x = bou.right;
    pp.y = bou.bottom;
    
    // With EnlargeTo 0 the grow pass never runs, and the suggested extent is returned in place of
    // the measured one.
    if ( EnlargeTo == 0 )
    {
      pp.x = Suggested.right;
      pp.y = Suggested.bottom;
    }
     
    // Caps the size when the grow pass ran past EnlargeTo without overflowing, or when the
    // starting size already fit above the limit.
    if ( ( sz > EnlargeTo ) && ( EnlargeTo != 0 ) )
      sz = EnlargeTo;
    // Half of the box height, returned for vertical placement.
    int sy = (int)(pp.y / 2);
    return new TSTF(new RectF(0,0,pp.x,pp.y), sz, sy );
  }
  
  
  /**
   * Even-odd ray test: a horizontal ray from p to the right flips the inside flag at each edge it
   * crosses, including the closing edge from the last point to the first. An empty list gives
   * false, and points exactly on an edge may fall either way.
   */
  public static boolean PolygonCollision(ArrayList<WAYPOINT> polyg, WAYPOINT p)
  {
    int i, j;
    boolean c = false;
    int nbpol = polyg.size();
    double[] tY = new double[nbpol + 1];
    double[] tX = new double[nbpol + 1];
    for (i = 0; i < nbpol; i++) 
    {
      tX[i] = polyg.get(i).x;
      tY[i] = polyg.get(i).y;
    }
    double X = p.x;
    double Y = p.y;
    for (i = 0, j = nbpol - 1; i < nbpol; j = i++) 
    {
      // The half-open y test skips horizontal edges, which also avoids a division by zero.
      // Example: square (0,0),(2,0),(2,2),(0,2) with p (1,1): only the edge x = 2 lies to the
      // right, giving one crossing, so p is inside.
      if ((((tY[i]<=Y) && (Y<tY[j])) || ((tY[j]<=Y) && (Y<tY[i]))) && (X<(tX[j]-tX[i])*(Y-tY[i])/(tY[j]-tY[i])+tX[i]))
      {
        if (c) 
        {
          c = false;
        } else 
        {
          c = true;
        }
      }
    }
    return c;
  }  

  /**
   * Tests the track's waypoints as a polygon.
   */
  public static boolean PolygonCollision(TRACK T, WAYPOINT p)
  {
    return PolygonCollision( T.w, p );
  }  
  
  /**
   * Plays the forbidden sound when the current fix lies inside any zone track (ZoneMode 1) on the
   * map, at most once every 5 seconds. Example: a sound at t = 0 means nothing at t = 3 s, and
   * another at t = 5 s.
   */
  public static void CheckCollision(Context ct)
  {
    // A latitude or longitude of exactly 0 is treated as "no fix yet", so nothing is checked.
    if ( ( GpsInformation.Current.p.x == 0 ) ||
         ( GpsInformation.Current.p.y == 0 ) )
    {
    } else
    {
      boolean Alert = false;
      for ( int i=0; i<MapStatics.TracksInMap.size(); i++ )
      {
        TRACK T = MapStatics.TracksInMap.get(i);
        if ( T.ZoneMode == 1 )
        {
          if ( PolygonCollision( T, GpsInformation.Current.p ) )
          {
            Alert = true;
            break;
          }  
        }
      }
      if ( Alert )
      {
        if ( ct != null )
        {
          long cti = System.currentTimeMillis();
          if ( LastAlert == 0 )
          {
            PlayIt(ct, R.raw.forbidden ); 
            LastAlert = cti;
          } else
          if ( ( cti - LastAlert ) >= 5000 )
          {
            PlayIt(ct, R.raw.forbidden ); 
            LastAlert = cti;
          }  
        }
      }
    }  
  }
  
  /**
   * Carries a URL and its result to a worker thread; the result is read after join, and join
   * guarantees that the worker's write is seen.
   */
  static class DownloadRunnable implements Runnable 
  {
    public String url = "";
    public String result = "";
    public Context ct = null;
    
    public DownloadRunnable( Context a, String ab  )
    {
      super();  
      ct = a;
      this.url = new String( ab );
    }
    
    public void run() 
    {
        result = Func.DownloadFileToString(ct, url );
    }
  }  

  /**
   * Byte-array form of DownloadRunnable, used by DownloadFileToBytes.
   */
  static class DownloadRunnable2 implements Runnable 
  {
    public String url = "";
    public byte[] result = null;
    public Context ct = null;
    
    public DownloadRunnable2( Context a, String ab  )
    {
      super();  
      ct = a;
      this.url = new String( ab );
    }
    
    public void run() 
    {
        result = Func.DownloadFileToBytes(ct, url );
    }
  }  
  
  /**
   * Without a fix, opens a geo: URI at the waypoint (latitude, longitude); with a fix, opens a web
   * maps route from the current position to the waypoint. Returns true whenever a waypoint was
   * given.
   */
  public static boolean GoExternal( Context ct, WAYPOINT wy )
  {
    boolean started = false;
    if ( wy == null )
    {
    } else  
    {
      if ( ( GpsInformation.Current.p.x == 0 ) ||
           ( GpsInformation.Current.p.y == 0 ) )
      {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
        "geo:" + wy.y + "," + wy.x));
        ct.startActivity(intent);
      } 
      else
      {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
        "http://maps.google.com/maps?saddr=" + 
          GpsInformation.Current.p.y + "," +
          GpsInformation.Current.p.x + "&daddr=" +
          wy.y + "," + wy.x    ) );
        ct.startActivity(intent);
      }  
      started = true;
    }  
    return started;
  }  
  /**
   * Fetches a URL with GET into a byte array, returning null on any failure. Android forbids
   * network work on the main thread, so a main-thread call reruns itself on a new thread and waits
   * with join; the caller still blocks until the download ends.
   */
  public static byte[] DownloadFileToBytes( Context ct, String uu )
  {
    byte[] bs = null;
    if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
    {
      DownloadRunnable2 dr = new DownloadRunnable2( ct, uu );
      Thread th = new Thread(dr);
      th.start();
      try
      {
        // If the wait is interrupted, null is returned without the result.
        th.join();
      } catch ( InterruptedException e )
      {
        e.printStackTrace();
        return bs;
      }
      bs = dr.result;
    } else
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        URL u = new URL(uu);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("GET");
        c.setDoOutput(false);
        // For an HTTP error status, getInputStream throws, and the catch leaves null.
        c.connect();
        InputStream in = 
          c.getInputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) 
        {
          // Copies exactly len bytes so that only the bytes read are written to the output.
          byte[] b2 = new byte[len];
          for ( int i=0; i<len; i++ )
            b2[i] = buffer[i];
            
          baos.write(b2);
        }
        in.close();
        bs = baos.toByteArray();
      } catch ( Throwable e )
      {
        e.printStackTrace();
      }  
    }       
    
    return bs;
  } 
  
  
  /**
   * Same thread handling as DownloadFileToBytes, but returns text: null on a network failure, and
   * the fixed string "BOO" when the main-thread wait is interrupted.
   */
  public static String DownloadFileToString( Context ct, String uu )
  { 
    String a;
    
    if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
    {
      DownloadRunnable dr = new DownloadRunnable( ct, uu );
      Thread th = new Thread(dr);
      th.start();
      try
      {
        th.join();
      } catch ( InterruptedException e )
      {
        e.printStackTrace();
        return "BOO";
      }
      a = dr.result;
    } else
    {
      a = new String( "" );
      try
      {
        URL u = new URL(uu);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("GET");
        c.setDoOutput(false);
        c.connect();
        InputStream in = 
          c.getInputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) 
        {
          byte[] b2 = new byte[len];
          for ( int i=0; i<len; i++ )
            b2[i] = buffer[i];
            
          // Each chunk is decoded on its own with the platform's default charset and appended.
          a += new String(b2);
        }
        in.close();
      } catch ( Throwable e )
      {
        e.printStackTrace();
        a = null;
      }  
    }       
    
    return a;
  }

  /**
   * Callers implement both overloads; the single-URL helper uses the String form and the list
   * helper the list form, and the casts on null pick between them.
   */
  public static abstract class DownloadCompleted
  {
    abstract public void OnCompleted( boolean ok, String result );
    abstract public void OnCompleted( boolean ok, ArrayList<String> results );
  }

  /**
   * Downloads every URL in order on a worker thread under a non-cancellable progress dialog, then
   * calls ddc back on the calling thread's looper. It is all or nothing: any failed URL gives
   * OnCompleted(false, null), otherwise the texts come back in URL order.
   */
  public static void DownloadItemsAsStrings( String msg, final Context ct, final ArrayList<String> URLs, final DownloadCompleted ddc )
  {
    final ProgressDialog pdlg = new ProgressDialog(ct);
    pdlg.setMessage( msg );
    pdlg.setTitle( Act_Main.ttitle );
    pdlg.setCancelable( false );
    pdlg.setIndeterminate( true );

    // A Handler made with no arguments binds to the current thread's looper, so this method must
    // be called from a looper thread such as the UI thread.
    class MyHandler extends Handler
    {
      public MyHandler()
      {
      }

      @Override
      public void handleMessage(Message msg)
      {
        if ( msg != null )
        {
          // The dialog is shown before this message is handled, because both run on the same
          // thread, so dismissing it here always finds it shown.
          pdlg.dismiss();
          int key = msg.getData().getInt( "key" );
          if ( key == 0 )
            ddc.OnCompleted( false, (ArrayList<String>) null );
          else
          if ( key == 1 )
            ddc.OnCompleted( true, msg.getData().getStringArrayList( "str" ) );
        }
      }
    }

    // Downloads every URL off the UI thread and reports back through the handler
    class DownloadTask implements Runnable
    {
      public MyHandler h;

      public DownloadTask( MyHandler hh )
      {
        h = hh;
      }

      @Override
      public void run()
      {
        ArrayList<String> strs = new ArrayList<String>(0);
        for ( int j=0; j<URLs.size(); j++ )
        {
          String x = Func.DownloadFileToString( ct, URLs.get(j) );
          if ( x != null )
            strs.add( x );
        }
        // Failed downloads are left out of the list, so a size mismatch means at least one URL
        // failed; an empty URL list counts as success with an empty result.
        if ( strs.size() != URLs.size() )
        {
          Message msg = h.obtainMessage();
          Bundle b = new Bundle();
          b.putInt( "key", 0 );
          msg.setData( b );
          h.sendMessage( msg );
        } else
        {
          Message msg = h.obtainMessage();
          Bundle b = new Bundle();
          b.putInt( "key", 1 );
          b.putStringArrayList( "str", strs );
          msg.setData( b );
          h.sendMessage( msg );
        }
      }
    }

    // The thread starts before the dialog is shown; the reply cannot be handled until this method
    // returns to the looper.
    Thread th = new Thread( new DownloadTask( new MyHandler() ) );
    th.start();
    pdlg.show();
  }

  /**
   * Single-URL form of DownloadItemsAsStrings: key 1 carries the text, and key 0 reports
   * OnCompleted(false, null).
   */
  public static void DownloadItemAsString( String msg, final Context ct, final String URL, final DownloadCompleted ddc )
  {
    final ProgressDialog pdlg = new ProgressDialog(ct);
    pdlg.setMessage( msg );
    pdlg.setTitle( Act_Main.ttitle );
    pdlg.setCancelable( false );
    pdlg.setIndeterminate( true );

    class MyHandler extends Handler
    {
      public MyHandler()
      {
      }

      @Override
      public void handleMessage(Message msg)
      {
        if ( msg != null )
        {
          if ( pdlg != null )
            pdlg.dismiss();
          int key = msg.getData().getInt( "key" );
          if ( key == 0 )
            ddc.OnCompleted( false, (String) null );
          else
          if ( key == 1 )
            ddc.OnCompleted( true, msg.getData().getString( "str" ) );
        }
      }
    }

    // Downloads the URL off the UI thread and reports back through the handler
    class DownloadTask implements Runnable
    {
      public MyHandler h;

      public DownloadTask( MyHandler hh )
      {
        h = hh;
      }

      @Override
      public void run()
      {
        String x = Func.DownloadFileToString( ct, URL );
        // DownloadFileToString returns null on failure, which becomes the key-0 message.
        if ( x == null )
        {
          Message msg = h.obtainMessage();
          Bundle b = new Bundle();
          b.putInt( "key", 0 );
          msg.setData( b );
          h.sendMessage( msg );
        } else
        {
          Message msg = h.obtainMessage();
          Bundle b = new Bundle();
          b.putInt( "key", 1 );
          b.putString( "str", x );
          msg.setData( b );
          h.sendMessage( msg );
        }
      }
    }

    Thread th = new Thread( new DownloadTask( new MyHandler() ) );
    th.start();
    pdlg.show();
  }
  
  /**
   * Needs a fix; without one it shows the no-signal toast and returns false. Otherwise it passes
   * the current position and wy to GoogleDirections.GoTrackFromGoogle and returns true.
   */
  public static boolean GoWithGoogleDirections( final Activity ct, WAYPOINT wy )
  {
    boolean started = false;
    if ( wy == null )
    {
    } else  
    {
      if ( ( GpsInformation.Current.p.x == 0 ) ||
           ( GpsInformation.Current.p.y == 0 ) )
         Msg( ct, ct.getString(R.string.no_signal) );
      else
      {
        GoogleDirections.GoTrackFromGoogle(ct, GpsInformation.Current.p, wy, true );  
        started = true;
      }   
    }    
      
    return started;
  }
 
  /**
   * Requests a route from FromThis (or the current fix) through AddedDestinations to To. When it
   * arrives, the route is saved as a track and becomes the only item shown on the map, the map and
   * track following start, and this activity finishes.
   */
  public static void FromTo( final Activity ct, final WAYPOINT To )
  {
    if ( To == null )
    {
      
    } else
    {
      // Without a chosen start, the current position is used.
      if ( FromThis == null )
        FromThis = GpsInformation.Current.p;
      
      if ( ( FromThis.x == 0 ) ||
           ( FromThis.y == 0 ) )
         Msg( ct, ct.getString(R.string.no_signal) );
      else
      {
        // Copies of the end points are passed in; the callback runs when the route arrives.
        GoogleDirections.CreateTrackFromGoogle(ct, new WAYPOINT(FromThis), AddedDestinations, new WAYPOINT(To),
          new GoogleDirections.CreateTrackFromGoogleCompleted()
          {
            @Override
            public void Done(ArrayList<TRACK> TT )
            {
            }
            
            @Override 
            public void Done(TRACK T )
            {
              if ( T == null )
              {
              } else
              {
                String srn = "";
                if ( FromThis.n != null )
                  srn = FromThis.n;
                String trn = "";
                if ( To.n != null )
                  trn = To.n;
                
                // Example: start "Home", end "Lake" at 5 March 14:07:09 gives
                // tracks/fromto_Home_Lake05_03_14_07_09.xml, with no separator before the date
                // because UniqueNameTime appends it directly.
                String ut = Func.UniqueNameTime( Func.GetTracksRoot().toString(), String.format( "fromto_%s_%s", srn, trn ), ".xml" );
                int saved = Act_Tracks.SaveTrack( ut, T, null, null );
                // SaveTrack returning 1 means saved; any other value shows the fail toast and
                // leaves the map as it is.
                if ( saved == 1 )
                {
                  OK( ct );
                  MapStatics.TracksInMap.clear();
                  MapStatics.PoisInMap.clear();
                  MapStatics.TracksInMap.add( T );
                  MapStatics.Zoom_TU = T;
                  Func.StartMap( ct );
                  Func.StartTrack( T );
                  ct.finish();  
                } else
                  Func.Fail( ct );
              }
            }
            
            @Override 
            public void Fail()
            {
            }  
          } 
        );
        // The route selection is reset as soon as the request is sent, without waiting for the
        // callback.
        FromThis = null;
        AddedDestinations.clear(); 
      }  
    }  
  }
  
  
  /**
   * Makes a copy of T the running track from its first point, with RunningMethod 3 and PlayTerm
   * -2. It then stores on each of T's waypoints the remaining 3D distance in km to its last point.
   */
  public static void StartTrack(TRACK T)
  {
    Running.RunningTrack = new TRACK(T);
    Running.RunningTrack.cpos = 0;
    Running.CposDirs = 0;


    Running.RunningMethod = 3;
    if ( T.w.size() > 0 )
    {
      double xup = 0.0f;
      for ( int j=T.w.size()-1; j>=0; j-- )
      {
        if ( j == (T.w.size()-1) )
          T.w.get(j).DistToEndKM = 0.0f;
        else
        {
          // Walking backward accumulates segment lengths. Example: segments of 1 km then 2 km give
          // 0 at the last point, 2 in the middle and 3 at the first.
          double di = Len3D(T.w.get(j), T.w.get(j+1), 0, 0.0f );
          T.w.get(j).DistToEndKM = di + xup;
          xup += di;
        }
      }
    }
    Running.PlayTerm = -2;  
  }
  
  
/**
 * Opens the augmented-reality screen with the GPS provider and no new markers.
 */
public static boolean StartAr(Context ct) 
{
  ArMain.SetLocationProvider( "gps" );
  
  Start(ct, ArMain.class);
  
  return true;
}      

/**
 * Needs the GPS provider to be enabled and a fix; otherwise it shows a message and returns false.
 * Null arguments also give false.
 */
public static boolean StartAr(Context ct, WAYPOINT[] ww ) 
{
  if ( ct == null )
  {
  } else
  if ( ww == null )
  {
  }
  else
  {
    String err = new String( "Augmented reality works only with working and fixed satellite GPS signal." );
    
    try
    {
      if ( !Act_Main.lm.isProviderEnabled( "gps" ) )
        Message(ct, "", err);
      else
      if ( ( GpsInformation.Current.p.x == 0 ) ||
           ( GpsInformation.Current.p.y == 0 )    )
        Message(ct, "", err);
      else  
      {
        ArMain.SetLocationProvider( "gps" );
        
        ArrayList<ArMain.MARKER> mm = new ArrayList<ArMain.MARKER>(0);
        // Every waypoint becomes one marker, in the same order.
        for ( int j=0; j<ww.length; j++ )
        {
          ArMain.MARKER ma = ww[j].GetAnArMarker();
          mm.add(ma);
        } 
        ArMain.SetTheMarkers( mm );
        
        Start(ct, ArMain.class);
        return true;
      }
    } catch ( Throwable e )
    {
      // An exception while checking or launching still returns true.
      return true;
    }  
  } 
  return false;
}      

/**
 * Single-waypoint form of StartAr(Context, WAYPOINT[]).
 */
public static boolean StartAr(Context ct, WAYPOINT wSel ) 
{
  WAYPOINT[] wa = new WAYPOINT[1];
  wa[0] = wSel;
  return StartAr( ct, wa );
}      
  
  
  /**
   * Builds an 8-character Maidenhead locator from x (longitude) and y (latitude) in degrees: field
   * letters A-R, square digits, subsquare letters a-x, then extended-square digits. Example: (0,0)
   * gives "JJ00aa00". The array's ninth element is the character 0, and it stays in the returned
   * String, whose length is 9.
   */
  public static String positionToMaidenhead( double x, double y )
  {
    int pairs = 4;
    // Successive longitude cell widths in degrees; latitude cells are half as tall, hence the
    // division by 2 below.
    double[] scaling = { 360.0, 20.0, 2.0, 1.0/12.0, 1.0/120.0, 1.0/2880.0, 1.0/28800.0 };
    char[] m = new char[9];
    for ( int i=0; i<pairs; i++ )
    {
      double fmx = ( 180.0f + x );
      fmx = fmx % scaling[i];
      int index = (int)Math.floor(fmx / scaling[i+1]);
      // Odd pairs are digits, pair 2 is lowercase and pair 0 is uppercase.
      if ((i&1) != 0 ) 
        m[i*2] = (char)(index + '0');
      else if ((i&2) != 0 ) 
        m[i*2] = (char)(index + 'a');
      else 
        m[i*2] = (char)(index + 'A');
      
      // Latitude is shifted by 90 so that it is never negative before the modulo.
      index = (int)Math.floor(((90.0f + y) %(scaling[i]/2.0 )) / (scaling[i+1]/2 ) );
      if ((i&1) != 0 ) m[i*2+1] = (char)(index + '0');
      else if ( (i&2) != 0 ) m[i*2+1] = (char)(index + 'a');
      else m[i*2+1] = (char)(index + 'A');
    }
    m[8] = 0;      
    String mm = new String( m );
    return mm;
  }  
  
  /**
   * Only SubType 0 with b equal to 0 produces text (a Maidenhead locator); every other combination
   * returns an empty string.
   */
  public static String OtherFormat( int SubType, double x, double y, int b )
  {
    String text = new String("");
    
    if ( SubType == 0 )
    {
      if ( b == 0 ) 
        text = positionToMaidenhead( x, y );
    } else
    {
      
    }
    
    return text;
  }

  // File IO
  public static String readFile( String file ) throws IOException 
  {
    // Reads the whole file into memory, adding the platform line separator after every line,
    // including the last one.
    BufferedReader reader = new BufferedReader( new FileReader (file));
    String         line = null;
    StringBuilder  stringBuilder = new StringBuilder();
    String         ls = System.getProperty("line.separator");

    while( ( line = reader.readLine() ) != null ) 
    {
            stringBuilder.append( line );
            stringBuilder.append( ls );
    }

    reader.close();            
    return stringBuilder.toString();
  }
  
  /**
   * Chooses the import target by content: a file that contains the app's waypoint-export marker
   * text goes to the waypoints screen, anything else to tracks. The path is left in
   * Act_Main.ImportKMLFile; when the main activity isn't running, Act_Main is opened instead.
   */
  public static void BeginImportKMLFile( Activity ctx, String filePath ) {
	  Act_ImportTracks.FromWaypoints = false;
	  try {
		  // A read error is printed and the file is treated as tracks.
		  if(readFile(filePath).contains("Waypoint exported by Turbo GPS"))
	        Act_ImportTracks.FromWaypoints = true;
	  } catch (IOException e) {
		e.printStackTrace();
	  }
	  if (Act_Main.ThisAct == null)
	  {
		  Act_Main.ImportKMLFile = filePath;
		  Func.Start( ctx, Act_Main.class );    		  
	  }
	  else
	  {
		  Act_Main.ImportKMLFile = filePath;
		  if(Act_ImportTracks.FromWaypoints)
			  Func.Start( ctx, Act_Waypoints.class );
		  else
			  Func.Start( ctx, Act_Tracks.class );
	  }
	  // The calling activity always finishes after handing over the file.
	  ctx.finish();
  }
  
  // Also xM = xD * 60.0f;    
  public static String ConvertXToDM( double x  )
  {
    // The cast truncates toward zero and minutes use the absolute fraction; the sign is written
    // apart when the degrees are 0. Example: 23.5 → "23.30.000000", -23.5 → "-23.30.000000" and
    // -0.5 → "-0.30.000000".
    int deg = (int ) x;
    String a = String.format( "%s%d.%f", ( x < 0 && deg == 0 ) ? "-" : "", deg, Math.abs( ( x - deg ) * 60.0f ) );
    return a;
  }


  /**
   * Any ad interaction (opened, closed, or leaving the app) sets TempDisableAds, so BGAds adds no
   * more banners for the rest of the process.
   */
  public static class MyAdListener extends AdListener 
  {
    public Activity act = null;
    public MyAdListener( Activity a )
    {
      super();
      act = a;
    }
    public void onAdClosed() 
    { 
      TempDisableAds = true; 
    }
    
    public void onAdLeftApplication() 
    { 
      TempDisableAds = true; 
    }
    
    public void onAdOpened()
    { 
      TempDisableAds = true; 
    }
    
  }  

	/**
	 * Probe class: its static block loads two platform classes and throws when either is missing.
	 * Calling checkAvailable forces that block to run, so the first call fails with
	 * ExceptionInInitializerError and later calls with NoClassDefFoundError.
	 */
	public static class APILevel5
	{
		static 
		{
			try 
			{
				Class.forName("android.media.ExifInterface");
				Class.forName("android.bluetooth.BluetoothAdapter");
			} catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		public static void checkAvailable() {
			// To force static block to be executed
		}
	}

	/**
	 * Same probe as APILevel5, for ScaleGestureDetector.
	 */
	public static class APILevel8
	{
		static 
		{
			try 
			{
				Class.forName("android.view.ScaleGestureDetector");
			} catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		public static void checkAvailable() {
			// To force static block to be executed
		}
	}
  
  
  /**
   * Turns orientation-sensor events into CompassValue and redraws the views that show it.
   */
  public static class CompassListener implements SensorEventListener
  {
    
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void onSensorChanged(SensorEvent event)
    {
      if ( event == null ) return;  
      // Events that do not carry exactly three values are ignored.
      if ( event.values.length != 3 ) return;
      Func.CompassValue = event.values[0];
        
      // Adds the screen rotation to the azimuth; a null main activity adds 0. Example: azimuth 300
      // with rotation 90 gives 390, which wraps to 30.
      int orientation = Func.GetOrientationDegrees( Act_Main.ThisAct );
      Func.CompassValue += orientation;
      
      while ( Func.CompassValue <     0 ) Func.CompassValue += 360.0f;
      while ( Func.CompassValue > 360.0f ) Func.CompassValue -= 360.0f;    
      // Rotating maps redraw on every reading: the map view by invalidation, and the Play-services
      // map through UpdateRotateCompass.
      if ( MapStatics.RotateOnCompass )
      {
        if ( MapStatics.ThisAct != null )
        {
          View mv = MapStatics.ThisAct.findViewById( Settings.MAP_ID );
          if ( mv != null )
            mv.invalidate();
        }    
        if ( Act_MapX.mapx != null )
          Act_MapX.mapx.UpdateRotateCompass( Func.CompassValue );
      }    
      
      // Redraws the compass and satellite views if the current activity has them; cast or lookup
      // errors are ignored.
      if ( Act_Main.CurrentActivity == null )
      {
      } else
      {
        try
        {  
					Compass compassView = (Compass) Act_Main.CurrentActivity.findViewById(Settings.COMPASS_ID);
					if ( compassView != null )
						compassView.invalidate();
					
					Satellites satellitesView = (Satellites) Act_Main.CurrentActivity.findViewById(Settings.SATELLITES_ID);
					if ( satellitesView != null )
						satellitesView.invalidate();
        } catch ( Throwable e )
        {
        }
      }  
    }
  }
  
}
