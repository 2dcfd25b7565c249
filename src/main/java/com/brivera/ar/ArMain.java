/*
 * Shows an augmented-reality screen: a camera preview with a transparent ArView over it that
 * labels the static marker list m. onResume registers for orientation and location updates from
 * Provider and opens the first back camera, and onPause undoes all three. The preview starts only
 * once both the camera and the SurfaceView's surface exist, whichever comes last. Each sensor or
 * location event stores Heading or Here and invalidates ArView, whose onDraw reads those fields
 * together with m.
 */
package com.brivera.ar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;

import java.util.ArrayList;

/**
 * Augmented reality: each marker in m is labelled with its name and distance, placed across the
 * screen by its bearing from the last fix of the set provider relative to the heading the device
 * points to. The labels lie over the back camera's preview, or over a dark background when there
 * is no camera or it cannot be opened.
 */
public class ArMain extends Activity implements SensorEventListener, LocationListener, SurfaceHolder.Callback
{
	/**
	 * The markers shown; may be null.
	 */
	public static ArrayList<MARKER> m = null;
	
	/**
	 * Provider name passed to LocationManager; it is read on each resume, so a change takes effect
	 * the next time the screen resumes.
	 */
	static String Provider = "gps";
	
	/**
	 * Horizontal field of view in degrees. Markers outside it are not drawn.
	 */
	static final float FOV = 60.0f;
	
	/**
	 * n is the label text; a null n draws as an empty label.
	 */
	public static class MARKER
	{
		public String n;
		public double x; // longitude
		public double y; // latitude
	}
	
	public static void SetLocationProvider( String p )
	{
		Provider = p;
	}
	
	public static void SetTheMarkers( ArrayList<MARKER> mm )
	{
		m = mm;
	}
	
	/**
	 * Last fix of Provider; while it is null ArView draws only the no-signal text.
	 */
	Location Here = null;
	/**
	 * Degrees clockwise from north, as the orientation sensor gives it plus the screen rotation.
	 */
	float Heading = 0.0f;
	
	SensorManager sm = null;
	LocationManager lm = null;
	
	Camera cam = null;
	/**
	 * Mounting angle of the opened camera's sensor, in degrees, from Camera.CameraInfo;
	 * StartPreview combines it with the screen rotation.
	 */
	int CamOrientation = 0;
	/**
	 * True between surfaceCreated and surfaceDestroyed; setPreviewDisplay needs a live surface, so
	 * StartPreview waits for it.
	 */
	boolean HaveSurface = false;
	SurfaceView sv = null;
	ArView av = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Func.Localize(this);
		Func.SetFull(this, false);
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.augmented_reality));
		
		FrameLayout fl = new FrameLayout(this);
		fl.setBackgroundColor(Color.BLACK);
		sv = new SurfaceView(this);
		sv.getHolder().addCallback(this);
		fl.addView(sv);
		// ArView is added after the SurfaceView, so the labels are drawn on top of the preview.
		av = new ArView(this);
		fl.addView(av);
		setContentView(fl);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The screen closes before any listener or camera is taken, so onPause can run with sm and
		// lm still null; its null check and catch cover that.
		if (Act_Main.ReturnToMain)
		{
			finish();
			return;
		}
		
		// Orientation sensor, as in Func.OrSensorGet.
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sm != null)
		{
			Sensor s = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (s != null)
				sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// Either call can throw, for example when the provider does not exist or the location
			// permission is missing; the screen then runs without location. Updates come at most
			// every 1000 ms, with no minimum distance.
			Here = lm.getLastKnownLocation(Provider);
			lm.requestLocationUpdates(Provider, 1000, 0, this);
		} catch (Throwable e)
		{
		}
		
		// The first back camera; none or a failed open leaves the dark background.
		try
		{
			Camera.CameraInfo ci = new Camera.CameraInfo();
			// Only the first back-facing camera is used; with none, cam stays null and only the
			// labels show.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				Camera.getCameraInfo(i, ci);
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					cam = Camera.open(i);
					CamOrientation = ci.orientation;
					break;
				}
			}
		} catch (Throwable e)
		{
			cam = null;
		}
		// On a first resume the surface may not exist yet; StartPreview then returns and
		// surfaceCreated starts the preview instead.
		StartPreview();
		
		av.invalidate();
	}
	
	@Override
	public void onPause()
	{
		if (sm != null)
			sm.unregisterListener(this);
		try
		{
			lm.removeUpdates(this);
		} catch (Throwable e)
		{
		}
		if (cam != null)
		{
			try
			{
				cam.stopPreview();
			} catch (Throwable e)
			{
			}
			// Releasing frees the camera for other apps; nulling cam makes StartPreview and
			// surfaceDestroyed skip it until the next resume opens it again.
			cam.release();
			cam = null;
		}
		super.onPause();
	}
	
	void StartPreview()
	{
		if (cam == null || !HaveSurface)
			return;
		try
		{
			cam.setPreviewDisplay(sv.getHolder());
			// Rotates the preview to match the screen: a camera mounted at 90 on a screen at 0
			// gives 90, and at screen 270 gives (90 - 270 + 360) % 360 = 180.
			cam.setDisplayOrientation((CamOrientation - Func.GetOrientationDegrees(this) + 360) % 360);
			cam.startPreview();
		} catch (Throwable e)
		{
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		HaveSurface = true;
		StartPreview();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		HaveSurface = false;
		// Only the preview stops; the camera stays open until onPause, so a new surface can
		// restart it.
		if (cam != null)
		{
			try
			{
				cam.stopPreview();
			} catch (Throwable e)
			{
			}
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	public void onSensorChanged(SensorEvent event)
	{
		float az = event.values[0];
		// Adds the screen rotation, then wraps into [0, 360): 350 + 90 = 440 becomes 80.
		az += Func.GetOrientationDegrees(this);
		while (az < 0) az += 360.0f;
		while (az >= 360.0f) az -= 360.0f;
		Heading = az;
		av.invalidate();
	}
	
	public void onLocationChanged(Location l)
	{
		Here = l;
		av.invalidate();
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	public void onProviderEnabled(String provider)
	{
	}
	
	public void onProviderDisabled(String provider)
	{
	}
	
	/**
	 * Draws, for each marker within the field of view, its name and distance at the x its
	 * bearing relative to Heading gives: the centre for straight ahead, the edges for ±FOV/2.
	 * Labels are stacked in marker order so they do not overlap.
	 */
	class ArView extends View
	{
		Paint p = new Paint();
		
		public ArView(Context c)
		{
			super(c);
			p.setAntiAlias(true);
			p.setColor(Color.WHITE);
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(18 * getResources().getDisplayMetrics().density);
			p.setShadowLayer(3, 1, 1, Color.BLACK);
		}
		
		@Override
		protected void onDraw(Canvas c)
		{
			int w = getWidth();
			int h = getHeight();
			float lh = p.getTextSize() * 1.2f;
			
			if (Here == null)
			{
				c.drawText(getContext().getString(R.string.no_signal), w / 2, h / 2, p);
				return;
			}
			if (m == null)
				return;
			
			WAYPOINT a = new WAYPOINT(Here.getLongitude(), Here.getLatitude());
			for (int i = 0; i < m.size(); i++)
			{
				MARKER ma = m.get(i);
				WAYPOINT b = new WAYPOINT(ma.x, ma.y);
				double km = Func.kmLen2D(a, b);
				// Relative bearing wrapped into [-180, 180]: a marker bearing 350 with Heading 10
				// gives 340, which becomes -20, i.e. 20 degrees to the left.
				double d = Func.AngleFrom2A(a, b) / Func.PIDIV - Heading;
				while (d < -180) d += 360;
				while (d > 180) d -= 360;
				if (Math.abs(d) > FOV / 2)
					continue;
				
				// Maps -30..30 degrees linearly onto 0..w: with w = 1080 and d = 15, x = 540 + 15
				// / 60 * 1080 = 810.
				float x = (float) (w / 2 + d / FOV * w);
				// Rows start a quarter down the view and are 2.5 line heights apart, leaving room
				// for name and distance; the row index is i % 6, so rows repeat every six markers.
				float y = h / 4 + (i % 6) * lh * 2.5f;
				c.drawText(ma.n != null ? ma.n : "", x, y, p);
				c.drawText(Func.GetDistanceInString(km), x, y + lh, p);
			}
		}
	}
}
