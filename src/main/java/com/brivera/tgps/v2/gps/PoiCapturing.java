package com.brivera.tgps.v2.gps;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;

import java.io.File;
import java.util.ArrayList;

/**
 * A session runs like this: Begin clears CapturedPoints, Capture adds points while CaptureMode is 1, and End
 * saves them and clears the list.
 */
public class PoiCapturing {
	public static int CaptureMode=0;
	public static ArrayList<WAYPOINT> CapturedPoints=new ArrayList<WAYPOINT>(0);
	public static MediaRecorder recorder=null;
	// Voice captures whose point has not yet joined CapturedPoints; End waits for them.
	static int Pending=0;
	
	public static void Begin(Context ct) {
		CaptureMode=1;
		CapturedPoints.clear();
		Func.Msg(ct,ct.getString(R.string.poicapture_begin));
	}

	/**
	 * With voice enabled, the waypoint joins CapturedPoints only after the 3 s recording ends, through the
	 * handler. Without voice it joins at once. One recorder is reused, by one capture at a time,
	 * until End releases it.
	 */
	static public void CaptureAndVoice(final Context ct, final WAYPOINT wu ) {
		if (Settings.PoiCaptureVoice==1) {
			if (recorder==null) recorder = new MediaRecorder();
			Pending++;

			final File dir=Func.GetStorageRoot();
			
			Func.Msg(ct, ct.getString(R.string.speak));
			
			class MyHandler extends Handler {

				public Context context=null;
				public MyHandler(Context c) {
					context=c;
				}

				@Override
				public void handleMessage(Message msg) {
					CapturedPoints.add(wu);
					Func.Msg(ct, String.format("%d",CapturedPoints.size()));
					// An End asked for while this point was recording runs now.
					if (--Pending==0 && CaptureMode==0) End(ct);
				}
			};
			
			class RecordStopper implements Runnable {
				MyHandler handler=null;

				
				public RecordStopper(MyHandler h) {
					handler=h;
				}
				
				@Override
				public void run() {
					// Recording is set up on its own thread, then stopped after 3000 ms. reset
					// lets the next RecordingTask configure the recorder again. A capture taken
					// meanwhile waits here, and names its file when its turn comes.
					synchronized (PoiCapturing.class) {
						wu.wav=String.format("%s/TurboGPS/audio/%s.3gp", dir.getAbsoluteFile(),Func.UniqueNameTime(null,"voi", ".3gp") );
						Thread th = new Thread(new RecordingTask(wu));
						th.start();
						try {
							th.join();
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						// A recording that failed to start has no voice note and nothing to stop.
						if (wu.wav!=null) recorder.stop();
						recorder.reset();
					}
					if (handler!=null) {
						Message msg=handler.obtainMessage();
						handler.sendMessage(msg);
					}
				}};
				// Built on the calling thread, so handleMessage, and with it CapturedPoints.add, runs on that
				// thread's looper.
				MyHandler handler=new MyHandler(ct);
			
				Thread th = new Thread(new RecordStopper(handler));
				th.start();
				
		} else {
			CapturedPoints.add(wu);
			Func.Msg(ct, String.format("%d",CapturedPoints.size()));
		}
	}
	
	public static void Capture(final Context ct) {
		if (CaptureMode==1) {
			Func.CaptureClick(ct);
			// Copies the current position at the moment of capture, named "#" by default. With
			// text capture, a null dialog answer drops the point.
			final WAYPOINT wu=new WAYPOINT(GpsInformation.Current.p);

			wu.n=new String("#");
			if (Settings.PoiCaptureText==1) {
				Func.Alert(ct, ct.getString(R.string.name), "", true, true, "", new Func.AlertResponse(ct) {
					public void Answer(String name) {
						if (name!=null) {
							wu.n=new String(name);
							CaptureAndVoice(ct, wu);
						}
					}
				}, null);
				
				
			} else {
				CaptureAndVoice(ct,wu);
			}
		}
	}
	
	public static void End(final Context ct) {
		CaptureMode=0;
		// With a voice capture still recording, the handler of the last one ends the session.
		if (Pending>0) return;
		
		// DO save
		if (!CapturedPoints.isEmpty()) {
			// Type 1 adds a uniquely named "c" category under the waypoint root and saves it; any
			// other type exports a KML file.
			if (Settings.PoiCaptureType==1) {
				Act_Waypoints.CreateRootIfNot(null);
				// Returning here leaves CapturedPoints and the recorder as they are.
				if (Act_Waypoints.CurrentWaypointRoot==null) return;
				XML.XMLElement root=Act_Waypoints.CurrentWaypointRoot;
				XML.XMLElement c=new XML.XMLElement(root,"c");
				c.FindVariableZ("n", false, true).SetValue(Func.UniqueNameTime(null, "cat", ""));
				for (int i=0;i<CapturedPoints.size();i++) {
					WAYPOINT wy=CapturedPoints.get(i);
					XML.XMLElement e=new XML.XMLElement(null,"w");
					wy.ToElement(e);
					c.AddElement(e);
				}
				root.AddElement(c);
				Act_Waypoints.SaveWP(null);
				Func.OK(ct);
			} else {
				
				String wf = Func.UniqueNameTime(Func.GetPoisRoot().toString(),"",  ".kml");
				Act_Waypoints.WyExportKML(ct,CapturedPoints,wf,false);
				Func.OK(ct);
				
				
			}
			
			// The recorder is released only when something was captured.
			if (recorder!=null) {
				recorder.release();
				recorder=null;
			}
			CapturedPoints.clear();
		}
		
	
	}

}
