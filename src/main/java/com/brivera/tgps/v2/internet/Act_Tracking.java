/*
 * Reports the device's current GPS fix to a user-set URL as query parameters, with a preference
 * screen for the URL, interval and on/off switch. TrackingBegin starts a TrackThread recorded in
 * Worker and shows an ongoing notification. The thread waits TrackingTimeSec seconds, then
 * requests the URL with position, speed, bearing, cell data and device id through
 * Func.DownloadFileToString, and repeats. The static Active flag and Worker are the only link
 * between the screen and the thread: TrackingEnd clears Active, and the thread stops when it next
 * wakes.
 */
package com.brivera.tgps.v2.internet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.util.Func;

public class Act_Tracking extends PreferenceActivity {
	/**
	 * Shared run flag; the worker checks it before and after every sleep and clears it when it
	 * ends on its own.
	 */
	public static boolean Active = false;
	/**
	 * Base URL that the report parameters are appended to; read once per report, so a change
	 * applies from the next one.
	 */
	public static String  PostURL = new String("");
	/**
	 * Seconds between reports; the screen accepts only values above zero.
	 */
	public static int TrackingTimeSec = 10;
	public static int TID = 1793;
	// The thread of the latest TrackingBegin; an older one still asleep stops when it wakes.
	static Thread Worker = null;
	
	static class TrackThread implements Runnable {
		Context context;

		TrackThread( Context c ) {
			context = c;
		}
		
		public void run() {
			while(Active==true && Worker == Thread.currentThread()) {
				try {
					// Sleeps before the first report, so nothing is sent until a full interval
					// after start, 10 s by default.
					Thread.sleep(TrackingTimeSec*1000);
				} catch (InterruptedException e) {
					break;
				}
				
				// Rechecked after waking, since TrackingEnd or a newer TrackingBegin may have run
				// during the sleep.
				if( Active == false || Worker != Thread.currentThread() ) break;
				
				try {
					TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					// Sent as the id parameter; an exception here, as anywhere in this block, ends
					// tracking.
					String id = tm.getDeviceId();
					
					// A zero coordinate is taken as no fix yet, so that round sends nothing and
					// plays no beep.
					if( GpsInformation.Current.p.x != 0 && GpsInformation.Current.p.y != 0 ) {
						String url = new String(PostURL);
						// Adds '?' only when the URL has none, so a plain path gets a query
						// started, while a URL that already has a query gets the parameters
						// appended directly after it.
						if( url.indexOf('?') == -1 )
							url = url.concat("?");

						// x, y and z are the position, km the speed from SpKmH, be the bearing, c1
						// and c2 CellID and CellLac, t the Stamp; %d takes integer values only and
						// throws otherwise, which ends tracking.
						url = url.concat(String.format( "x=%s&y=%s&z=%s&km=%s&be=%s&c1=%d&c2=%d&t=%d", 
								String.valueOf( GpsInformation.Current.p.x ),
								String.valueOf( GpsInformation.Current.p.y ),
								String.valueOf( GpsInformation.Current.p.z ),
								String.valueOf( GpsInformation.Current.p.speed.SpKmH ), 
								String.valueOf( GpsInformation.Current.p.Bearing ),
								
								GpsInformation.Current.p.CellID,
								GpsInformation.Current.p.CellLac,
								GpsInformation.Current.p.Stamp
									) );

						url = url.concat( String.format("&id=%s", id ) );
						// The response is ignored; only a thrown exception stops tracking.
						Func.DownloadFileToString( context, url );
					
						Func.PlayIt(context, R.raw.beep);
					}
				} catch( Throwable th ) {
					break;
				}
			}
			
			// Unless a newer thread has taken over, tracking ends here, and its notification with it.
			if( Worker == Thread.currentThread() ) {
				Active = false;
				UpdateNotification( context, false );
			}
		}
	}
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	Func.Localize(this);
    	Func.SetFull(this, true);
    	
        super.onCreate( savedInstanceState );
        
		setTitle( getString( R.string.mb0_7 ) );
        
        addPreferencesFromResource(R.xml.trackingpreferences);

    	ListView v = getListView();
    	if( v != null ) v.setCacheColorHint( Color.TRANSPARENT );
        
        EditTextPreference pURL = (EditTextPreference) findPreference( "trk_url" );
        if( pURL != null ) {
	        // The field stays blank until a URL has been set while statics hold it.
	        if( PostURL.length() != 0 ) {
	        	pURL.setText( String.valueOf(PostURL) );
		        pURL.setSummary(String.valueOf(PostURL));
	        }
        	
            class UrlChangeListener implements OnPreferenceChangeListener {
            	public EditTextPreference editPref = null;
            	
            	public UrlChangeListener( EditTextPreference pref ) {
            		editPref = pref;
            	}
            	
                @Override
				public boolean onPreferenceChange( Preference preference, Object newValue ) {
                	String value = (String) newValue;
                	if( value == null ) return true;
                	if( editPref == null ) return true;
                	// An empty entry is still accepted by the preference but leaves PostURL and
                	// the summary as they were.
                	if( value.length() <= 0 ) return true;

                	editPref.setSummary( value );
                	
                	PostURL = new String(value);
                	
                	return true;
                }
            }

            pURL.setOnPreferenceChangeListener(new UrlChangeListener( pURL ));
        }

        EditTextPreference pSEC = (EditTextPreference) findPreference( "trk_time" );
        if( pSEC != null ) {
        	pSEC.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER );
        	pSEC.setText( String.valueOf( TrackingTimeSec ) );
        	
	        pSEC.setSummary(String.valueOf(TrackingTimeSec));
	        
            class TimeChangeListener implements OnPreferenceChangeListener {
            	public EditTextPreference editPref = null;
            	
            	public TimeChangeListener( EditTextPreference pref ) {
            		editPref = pref;
            	}
            	
                @Override
				public boolean onPreferenceChange( Preference preference, Object newValue ) {
                	String value = (String) newValue;
                	if( value == null ) return true;
                	if( editPref == null ) return true;

                	// Returning false rejects the entry, so 0 or less keeps the previous interval
                	// and summary.
                	if( Func.iv(value) <= 0 ) return false;
                	editPref.setSummary( value );
                	
                	TrackingTimeSec = Func.iv(value);

                	return true;
                }
            }

            pSEC.setOnPreferenceChangeListener(new TimeChangeListener( pSEC ));
        }
              
		CheckBoxPreference pOK = (CheckBoxPreference) findPreference( "trk_ok" );
        if( pOK != null ) {
	        // Reflects the running state, so the screen opened from the notification shows
	        // tracking as on.
	        if( Active == true )
	        	pOK.setChecked(true);
	        else
	        	pOK.setChecked(false);

	        final Act_Tracking tracking = this;
	        
            class OkChangeListener implements OnPreferenceChangeListener {

                @Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if((Boolean) newValue == true) {                        	
						TrackingBegin( tracking );
					} else {
						TrackingEnd( tracking );
					}
                	
                	return true;
                }
            }
        	
            pOK.setOnPreferenceChangeListener(new OkChangeListener());
        }
    }
        
    @Override
    public void onPause() {
        super.onPause();
    }
 
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
    	// Menu and back call Func.Click, then fall through to the default handling, so back still
    	// closes the screen.
    	if( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK )
    		Func.Click(this);
    	
    	return super.onKeyDown( keyCode, event );
    }
    
	public static void UpdateNotification( Context ct, boolean on ) {
		// Cancels first, so turning on replaces any earlier notification and turning off removes
		// it.
		Act_Main.nm.cancel( TID );
		
		if( on ) {
			String text;

			text = ct.getString(R.string.mb0_7);
    		
			long when = System.currentTimeMillis();

			Notification notification = new Notification(R.drawable.itrack, text, when);

			Context context = ct.getApplicationContext();

			Intent notificationIntent = new Intent( ct, Act_Tracking.class );
			PendingIntent contentIntent = PendingIntent.getActivity(ct, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, Act_Main.ttitle, text, contentIntent);

			notification.defaults |= Notification.DEFAULT_SOUND;
			// Ongoing notification that survives clear-all and reopens this screen when tapped.
			notification.flags |= Notification.FLAG_NO_CLEAR;
        	
        	Act_Main.nm.notify(TID, notification);
		}
	}
	    
    public static void TrackingBegin( Context ct ) {
		if( Active == false ) {
			Active = true;

			TrackThread tt = new TrackThread( ct );
			// Assigned before start, so the new thread passes its own Worker check on its first
			// pass.
			Thread th = Worker = new Thread(tt);
			th.start();
			
			Func.CaptureClick( ct );
			
			Func.OK(ct);

			// Shown after start; the thread begins with a full-interval sleep, so its own cancel
			// cannot run before this.
			UpdateNotification( ct, true );
		}
    }
    
    public static void TrackingEnd( Context ct ) {
    	if( Active == true ) {
    		// The thread is not interrupted; it notices at its check after waking, up to one
    		// interval later, and then cancels the notification again.
    		Active = false;

    		Func.CaptureClick( ct );

    		Func.OK(ct);

    		UpdateNotification( ct, false );
    	}
    }

	/**
	 * Counts matches of x in u, resuming each search two characters past the start of the last
	 * match; CountF("a&b&c", "&") finds '&' at 1, searches "&c" and finds it at 0, then searches
	 * "" and returns 2.
	 */
	public static int CountF( String u, String x ) {
		int nc = 0;
		
		String remaining = new String(u);
		for(;;) {
			int j = remaining.indexOf(x);
			if( j == -1 ) break;
			++nc;
		
			remaining = remaining.substring( j + 2 );
		}
		
		return nc;
	}
}
