/*
 * Polls a URL for a remote position and shows it on the map as the pursuit point, with a
 * preference screen for the URL, interval and on/off switch. PursuitBegin resets
 * MapStatics.PursuitPoint, shows the notification and starts a PursuitThread recorded in Worker.
 * The thread downloads the URL every PursuitTimeSec seconds, parses x, y and an optional z, stores
 * them in the shared point and posts to MyHandler so the map redraws on the UI thread. It stops on
 * a failed or malformed response, when PursuitEnd clears Active, or when a newer thread replaces
 * it in Worker.
 */
package com.brivera.tgps.v2.internet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.util.StringTokenizer;

public class Act_Pursuit extends PreferenceActivity {
	/**
	 * Shared run flag; the worker checks it before each poll and clears it when it ends on its
	 * own.
	 */
	public static boolean Active = false;
	/**
	 * Empty until set from the screen; read on every poll, so a new URL applies from the next
	 * request.
	 */
	public static String PursuitURL = new String("");
	/**
	 * Seconds between polls; the screen accepts only values above zero.
	 */
	public static int PursuitTimeSec = 10;
	/**
	 * Fixed notification id, so later calls replace or cancel the same notification.
	 */
	public static int TID = 1794;
	// The thread of the latest PursuitBegin; an older one still asleep stops when it wakes.
	static Thread Worker = null;
	
	static class MyHandler extends Handler {
		public Context context = null;	

		public MyHandler( Context x ) {
			super();
			context = x;
		}	
		
		/**
		 * Created in PursuitBegin from the screen's listener, so it runs on the UI thread; the
		 * worker only signals it and the map view is redrawn here, the message content being
		 * ignored.
		 */
		public void handleMessage( Message msg ) {
			if( msg == null ) return;
			if( MapStatics.ThisAct == null ) return;
			
			try {
				View v = MapStatics.ThisAct.findViewById(Settings.MAP_ID);
				if(v!=null)
					v.invalidate();
			} catch(Throwable th) {
			}
		}
	}
		
	static class PursuitThread implements Runnable {
		Context context;
		MyHandler handler;

		PursuitThread( Context c, MyHandler h ) {
			context = c;
			handler = h;
		}
		
		public void run() {
			// Ends when pursuit is switched off or when PursuitBegin has installed a newer thread
			// in Worker.
			while( Active && Worker == Thread.currentThread() ) {
				try {
					String response = Func.DownloadFileToString( context, PursuitURL );
					// A null download result ends pursuit instead of being retried.
					if( response == null ) break;
					
					// Splits on whitespace: "12.5 41.3" gives x 12.5, y 41.3 and z 0, "12.5 41.3
					// 120" adds z 120, tokens past the third are ignored, and fewer than two
					// tokens end pursuit.
					StringTokenizer tk = new StringTokenizer( response );
					if( tk.countTokens() < 2 ) break;
					
					boolean UseZ = false;
					if( tk.countTokens() >= 3 )
						UseZ = true;
					
					double XX = Func.dv(tk.nextToken());
					double YY = Func.dv(tk.nextToken());
					double ZZ = 0.0d;
					if( UseZ ) ZZ = Func.dv(tk.nextToken());
					
					// A zero coordinate counts as no position: the point and map stay as they are,
					// no beep sounds, and polling goes on.
					if( XX != 0 && YY != 0 ) {
						MapStatics.PursuitPoint.x = XX;
						MapStatics.PursuitPoint.y = YY;
						MapStatics.PursuitPoint.z = ZZ;

						if( handler != null ) {
				 			Message msg = handler.obtainMessage();
				 			Bundle b = new Bundle();
				 			// Only the arrival of a message matters to the handler, so an empty
				 			// bundle is sent.
				 			msg.setData(b);
				 			handler.sendMessage(msg);			                			
						}
						
						Func.PlayIt(context, R.raw.beep);
					}
				} catch( Throwable th ) {
					// Any download or parsing error ends pursuit rather than being retried.
					break;
				}

				try {
					// With the default of 10 this waits 10000 ms; a changed interval applies from
					// the next sleep.
					Thread.sleep(PursuitTimeSec*1000);
				} catch (InterruptedException e) {
					// Nothing in this class interrupts the worker, so this only ends pursuit on an
					// interrupt from elsewhere.
					break;
				}
			}
			// Unless a newer thread has taken over, pursuit ends here, and its notification with it.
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
        
		setTitle( getString( R.string.mb0_8 ) );

        addPreferencesFromResource(R.xml.pursuitpreferences);
    	
    	ListView v = getListView();
    	if( v != null ) v.setCacheColorHint( Color.TRANSPARENT );
    	
        EditTextPreference pURL = (EditTextPreference) findPreference( "pur_url" );
        if( pURL != null ) {
	        // The field stays blank until a URL has been set while statics hold it.
	        if( PursuitURL.length() != 0 ) {
				pURL.setText( String.valueOf(PursuitURL) );
		        pURL.setSummary( PursuitURL );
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
                	// An empty entry is still accepted by the preference but leaves PursuitURL and
                	// the summary as they were.
                	if( value.length() <= 0 ) return true;

                	editPref.setSummary( value );
                	
                	PursuitURL = new String(value);
                	
                	return true;
                }
            }

            pURL.setOnPreferenceChangeListener(new UrlChangeListener( pURL ));
        }

        EditTextPreference pSEC = (EditTextPreference) findPreference( "pur_time" );
        if( pSEC != null ) {
        	pSEC.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER );
        	pSEC.setText( String.valueOf( PursuitTimeSec ) );
        	pSEC.setSummary(String.valueOf(PursuitTimeSec));
        	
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
                	
                	PursuitTimeSec = Func.iv(value);

                	return true;
                }
            }

            pSEC.setOnPreferenceChangeListener(new TimeChangeListener( pSEC ));
        }
              
		CheckBoxPreference pOK = (CheckBoxPreference) findPreference( "pur_ok" );
        if( pOK != null ) {
	        // Reflects the running state, so the screen opened from the notification shows pursuit
	        // as on.
	        if( Active == true )
	        	pOK.setChecked(true);
	        else
	        	pOK.setChecked(false);

	        final Act_Pursuit pursuit = this;
	        
            class OkChangeListener implements OnPreferenceChangeListener {

                @Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if((Boolean) newValue == true) {                        	
						PursuitBegin( pursuit );
					} else {
						PursuitEnd( pursuit );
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
    
	public static void UpdateNotification( Context ct, boolean on ) {
		// Cancels first, so turning on replaces any earlier notification and turning off removes
		// it.
		Act_Main.nm.cancel( TID );
		
		if( on ) {
			String text;

			text = ct.getString(R.string.mb0_8);
    		
			long when = System.currentTimeMillis();

			Notification notification = new Notification(R.drawable.pursuit, text, when);

			Context context = ct.getApplicationContext();

			Intent notificationIntent = new Intent( ct, Act_Pursuit.class );
			PendingIntent contentIntent = PendingIntent.getActivity(ct, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, Act_Main.ttitle, text, contentIntent);

			notification.defaults |= Notification.DEFAULT_SOUND;
			// Ongoing notification that survives clear-all and reopens this screen when tapped.
			notification.flags |= Notification.FLAG_NO_CLEAR;
        	
        	Act_Main.nm.notify(TID, notification);
		}
	}
	    
    public static void PursuitBegin( Context ct ) {
		if( Active == false ) {
			Active = true;

			// Cleared so no position from an earlier session remains before the first valid poll.
			MapStatics.PursuitPoint.x = 0.0d;
			MapStatics.PursuitPoint.y = 0.0d;
			MapStatics.PursuitPoint.z = 0.0d;
			MapStatics.PursuitPoint.n = new String("PURSUIT");
			
			// Shown before the thread starts, so a poll that fails at once can take it down.
			UpdateNotification( ct, true );
			
			PursuitThread tt = new PursuitThread( ct, new MyHandler(ct) );
			// Assigned before start, so the new thread passes its own Worker check on its first
			// pass.
			Thread th = Worker = new Thread(tt);
			th.start();
			
			Func.CaptureClick( ct );

			Func.OK(ct);
		}
    }
    
    public static void PursuitEnd( Context ct ) {
    	if( Active == true ) {
    		// The worker is not interrupted; it sees Active false when its sleep ends and, still
    		// being Worker, cancels the notification once more.
    		Active = false;

    		MapStatics.PursuitPoint.x = 0.0d;
			MapStatics.PursuitPoint.y = 0.0d;
			MapStatics.PursuitPoint.z = 0.0d;

			// Asks the map activity, if present, to reload its views now that the point is zeroed;
			// any failure there is ignored.
			if( MapStatics.ThisAct != null ) {
				Act_Map m = (Act_Map)MapStatics.ThisAct;				
				try {
					m.ReloadViews();
				} catch( Throwable th ) {
				}
    		}
    		
    		Func.CaptureClick( ct );

    		Func.OK(ct);

    		UpdateNotification( ct, false );
    	}
    }
}
