/*
 * Runs a TCP server that streams NMEA sentences to every connected client, with a preference
 * screen that starts and stops it. NMEAServerBegin sets Active and starts NmeaServerThread, which
 * binds TCPPort and gives each accepted client its own NmeaClientWriter thread, kept in Servers.
 * AddString hands each new sentence to every writer through Notify, and each writer collects the
 * text and writes it to its socket in batches. The static Active flag is shared by all these
 * threads: NMEAServerEnd clears it and closes the listening socket, which ends the accept loop and
 * lets every writer stop after its next wake.
 */
package com.brivera.tgps.v2.internet;

import android.app.Activity;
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
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class Act_NmeaServer extends PreferenceActivity {
	/**
	 * Shared run flag read by the accept loop, every writer and AddString; set before the server
	 * thread starts, cleared by NMEAServerEnd or when the accept loop ends.
	 */
	public static boolean Active = false;
	/**
	 * Read only when the server thread binds, so a change made while running takes effect at the
	 * next start.
	 */
	public static int TCPPort = 7777;
	/**
	 * Static so NMEAServerEnd can close it from another thread; a blocked accept() then throws and
	 * the server loop exits.
	 */
	static ServerSocket TCPSocket;
	/**
	 * Fixed notification id, so later calls replace or cancel the same notification.
	 */
	public static int TID = 1906;

	static class MyHandler extends Handler {
		public Context context = null;	

		public MyHandler( Context x ) {
			super();
			context = x;
		}	
		
		/**
		 * Ignores the message content and only redraws the map view, on the thread that owns the
		 * handler, when the map activity exists; any error from the lookup is swallowed.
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

	static class NmeaServerThread implements Runnable {
		public Thread thread = null;

		Context context;
		MyHandler handler;

		NmeaServerThread( Context c, MyHandler h ) {
			context = c;
			handler = h;
		}		
		
		public void run() {
			// NMEAServerBegin sets Active before starting this thread, so this returns only if the
			// server was stopped before the thread ran.
			if( Active == false ) return;
			
			try {
				// If binding throws, for example because the port is taken, the loop is skipped
				// and Active is cleared below.
				TCPSocket = new ServerSocket( TCPPort );
				Active = true;
				
				for(;;) {
					// Blocks until a client connects; closing TCPSocket from NMEAServerEnd makes
					// this throw, leaving the loop through the catch.
					Socket client = TCPSocket.accept();
					if( client == null ) break;
					// Checked after accept, so a connection that arrives once the server is
					// stopped gets no writer.
					if( Active == false ) break;

					Func.PlayIt(context, R.raw.beep);
					
					NmeaClientWriter writer = new NmeaClientWriter(context, client );
					Thread writerThread = new Thread( writer );
					// Set before start and before the writer joins Servers, so any Notify it
					// receives can already interrupt this thread.
					writer.thread = writerThread;
					writerThread.start();
					
					// From here on AddString reaches this client.
					Servers.add(writer);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Active = false;
		}
	}

	/**
	 * Owns one client connection: collects sentences handed in by Notify and writes them out in
	 * batches on its own thread.
	 */
	static class NmeaClientWriter implements Runnable {
		/**
		 * Text waiting to be written; null means nothing is pending. Taken and cleared under this
		 * object's lock.
		 */
		public String pendingText = null;
		public Context context = null;
		public Thread thread = null;
		public Socket socket;
	
		NmeaClientWriter( Context c, Socket s ) {
			context = c;
			socket = s;
			pendingText = null;
		}		

		// Sentences that arrive before the writer takes the pending text join it, while the
		// writer runs.
		public synchronized void Notify( String x ) {
			if( pendingText == null ) {
				// The first sentence of a batch interrupts the writer's sleep, so it goes out at
				// once instead of waiting up to 10 s.
				pendingText = new String(x);
				if( thread != null )
					thread.interrupt();
			} else if( thread != null && thread.isAlive() ) pendingText = pendingText.concat(x);
		}
		
		public void run() {
			try {
				OutputStream out = socket.getOutputStream();
				
				// Each pass sleeps up to 10 s; an interrupt from Notify ends the sleep early and
				// is ignored, so the pass goes on to write.
				while(Active==true) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						Func.nop();
					}
					
					// Unlocked check; a sentence arriving just after it is picked up on the next
					// wake.
					if( pendingText == null ) continue;
					
					try {
						String text;
						// Taking and clearing the text under the same lock as Notify means each
						// sentence lands either in this batch or in the next, never lost between
						// them.
						synchronized( this ) {
							text = pendingText;
							pendingText = null;
						}
						out.write(text.getBytes());
					} catch( Throwable u ) {
						Func.nop();
						// A failed write, such as after the client disconnects, ends this writer
						// and closes its socket below.
						break;	
					}
				}
				
				Func.PlayIt(context, R.raw.beep);
				
				socket.close();
			} catch( Throwable th ) {
				Func.nop();
			}
		}
	}
	
	/**
	 * Writers of connected clients; filled by the accept thread, read by AddString and emptied by
	 * NMEAServerEnd.
	 */
	static ArrayList<NmeaClientWriter> Servers = new ArrayList<NmeaClientWriter>(0);
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	Func.Localize(this);
    	Func.SetFull(this, true);
    	
        super.onCreate( savedInstanceState );
        
		setTitle( getString( R.string.mb0_8a ) );
		
        addPreferencesFromResource(R.xml.nmeaserverpreferences);

    	ListView v = getListView();
    	if( v != null ) v.setCacheColorHint( Color.TRANSPARENT );
        
        EditTextPreference pTCP = (EditTextPreference) findPreference( "ns_port" );
        if( pTCP != null ) {
        	pTCP.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER );
        	pTCP.setText( String.valueOf( TCPPort ) );
        	pTCP.setSummary(String.valueOf(TCPPort));
        	
            class PortChangeListener implements OnPreferenceChangeListener {
            	public EditTextPreference editPref = null;
            	
            	public PortChangeListener( EditTextPreference pref ) {
            		editPref = pref;
            	}
            	
                @Override
				public boolean onPreferenceChange( Preference preference, Object newValue ) {
                	String value = (String) newValue;
                	if( value == null ) return true;
                	if( editPref == null ) return true;

                	editPref.setSummary( value );
                	
                	// Only stored; the listening socket picks it up at the next server start.
                	TCPPort = Func.iv(value);

                	return true;
                }
            }

            pTCP.setOnPreferenceChangeListener(new PortChangeListener( pTCP ));
        }
        
		CheckBoxPreference pOK = (CheckBoxPreference) findPreference( "ns_ok" );
        if( pOK != null ) {
	        // Reflects the running state, so the screen opened from the notification shows the
	        // server as on.
	        if( Active == true )
	        	pOK.setChecked(true);
	        else
	        	pOK.setChecked(false);

	        final Activity server = this;
	        
            class OkChangeListener implements OnPreferenceChangeListener {

                @Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if((Boolean) newValue == true) {                        	
						NMEAServerBegin( server );
					} else {
						NMEAServerEnd( server );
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
		try {
			// Cancels first, so turning on replaces any earlier notification and turning off
			// removes it; any error is swallowed.
			if( Act_Main.nm != null )
				Act_Main.nm.cancel(TID);
			
			if( on ) {
				String text;

				text = ct.getString(R.string.mb0_8a);
	    		
				long when = System.currentTimeMillis();

				Notification notification = new Notification(R.drawable.nmea, text, when);

				Context context = ct.getApplicationContext();

				Intent notificationIntent = new Intent( ct, Act_NmeaServer.class );
				PendingIntent contentIntent = PendingIntent.getActivity(ct, 0, notificationIntent, 0);

				notification.setLatestEventInfo(context, Act_Main.ttitle, text, contentIntent);

				notification.defaults |= Notification.DEFAULT_SOUND;
				// Ongoing notification that survives clear-all and reopens this screen when
				// tapped, until NMEAServerEnd removes it.
				notification.flags |= Notification.FLAG_NO_CLEAR;
	        	
	        	Act_Main.nm.notify(TID, notification);
			}			
		} catch( Throwable th ) {  			
		}
	}
    
    public static void AddString( String nmea ) {
    	// Drops sentences while stopped; otherwise every client's writer gets the same text.
    	if( Active == false ) return;

    	for( int i = 0; i < Servers.size(); ++ i ) {
    		Servers.get(i).Notify(nmea);
    	}
    }
    
    public static void NMEAServerBegin( Context ct ) {
		if( Active == false ) {
			Active = true;
			
			NmeaServerThread tt = new NmeaServerThread( ct, new MyHandler(ct) );
			Thread th = new Thread(tt);
			tt.thread = th;
			th.start();
			
			Func.CaptureClick( ct );
			
			UpdateNotification( ct, true );

			Func.OK(ct);
		}
    }
    
    public static void NMEAServerEnd( Context ct ) {
    	if( Active == true ) {
    		// Cleared before the socket closes, so the accept loop and every writer see the stop
    		// when they next check.
    		Active = false;

    		try {
    			if( TCPSocket != null )
    				TCPSocket.close();
    		} catch( Throwable th ) {
    		}
    		TCPSocket = null;
    		
    		// Writers are not interrupted; each leaves its loop after its current sleep of at most
    		// about 10 s and closes its own socket.
    		Servers.clear();
    		
    		Func.CaptureClick( ct );

    		Func.OK(ct);

    		UpdateNotification( ct, false );
    	}
    }	
}
