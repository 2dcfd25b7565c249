/*
 * Overlay drawn above a map that paints status text, optional position, speed and calculator
 * graphics, a direction arrow and two zoom buttons, and handles taps for zooming and for capturing
 * tracks and waypoints. DrawMapU records the zoom buttons' screen rectangles in the static HitZIN
 * and HitZOUT and Touch tests raw touch coordinates against them, so a draw must come before the
 * buttons can be hit. Captured map coordinates come from the rotated event projected through the
 * Google or osmdroid view chosen by Settings.Maps_Source_Type.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class MyMapUnrotated extends MyView {
	
	/**
	 * Loaded once by CreateBitmaps; while either is null the zoom buttons get neither a drawing
	 * nor a hit area.
	 */
	static Bitmap Button_ZIN = null;
	static Bitmap Button_ZOUT = null;
	
	/**
	 * Screen rectangles of the zoom buttons, zeroed and refilled on every DrawMapU and read by
	 * Touch.
	 */
	static RectF HitZIN = new RectF();
	static RectF HitZOUT = new RectF();

	/**
	 * True on API level 11 (Honeycomb) and later.
	 */
	public static boolean IsRotationNativelySupported() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? true : false;
	}

	public static void CreateBitmaps(Context context) {
		// Decodes only while a zoom bitmap is missing, so repeated construction does not reload;
		// the calculator icons in MapStatics load in the same pass. A failure is swallowed,
		// leaving every bitmap not yet decoded unchanged.
		if (Button_ZIN == null || Button_ZOUT == null) {
			try {
				Button_ZIN = BitmapFactory.decodeResource(context.getResources(), R.drawable.zin);
				Button_ZOUT = BitmapFactory.decodeResource(context.getResources(), R.drawable.zout);

				// calculator
				MapStatics.CalcButton_GpsGo = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker48);
				MapStatics.CalcButton_Add = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_add);
				MapStatics.CalcButton_Clear = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete);
				MapStatics.CalcButton_Target = BitmapFactory.decodeResource(context.getResources(), R.drawable.target264);
			} catch (Throwable e) {
			}
		}
	}
	
	public MyMapUnrotated(MyMap myMap, MapView gmView, org.osmdroid.views.MapView omView, Context context, int id) {
		super(context, id);
		ct = context;
		tm = myMap;
		gm = gmView;
		om = omView;
		
		CreateBitmaps(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DrawMapU(canvas);
	}

	public MyMap tm = null;
	public MapView gm = null;
	public org.osmdroid.views.MapView om = null;
	
	static public boolean InWaypointCaptureMode = false;
	static public boolean InWaypointGDCaptureMode = false;
	static public boolean InTrackCaptureMode = false;

	static long msdb1 = 0L;
	/**
	 * Static, so a pending first tap is shared by all instances; 0,0 means no tap is pending.
	 */
	static WAYPOINT wClick = new WAYPOINT();
	
	/**
	 * event supplies screen coordinates for the button hits, rotatedEvent the coordinates
	 * projected onto the map; returns true when the touch was used.
	 */
	public boolean Touch(MotionEvent event, MotionEvent rotatedEvent) {
		int Action = event.getAction();
		double xx = event.getX();
		double yy = event.getY();
		
		// In track capture on source types 0 and 1, down is consumed and each move adds one point.
		if(Action == MotionEvent.ACTION_DOWN && (Settings.Maps_Source_Type == 0 || Settings.Maps_Source_Type == 1) && InTrackCaptureMode) {
			return true;
		} else if(Action == MotionEvent.ACTION_MOVE && (Settings.Maps_Source_Type == 0 || Settings.Maps_Source_Type == 1) && InTrackCaptureMode) {
			// add the touched position to the captured track
			double lon = 0;
			double lat = 0;

			if (Settings.Maps_Source_Type == 0 && gm != null) {
				Projection pj = gm.getProjection();
				GeoPoint gp = pj.fromPixels((int) rotatedEvent.getX(), (int) rotatedEvent.getY());
				// E6 values are millionths of a degree: 37500000 becomes 37.5.
				lon = gp.getLongitudeE6() / 1E6;
				lat = gp.getLatitudeE6() / 1E6;
			}
			if (Settings.Maps_Source_Type == 1 && om != null) {
				org.osmdroid.views.MapView.Projection pj = om.getProjection();
				org.osmdroid.util.GeoPoint gp = (org.osmdroid.util.GeoPoint) pj.fromPixels(rotatedEvent.getX(), rotatedEvent.getY());
				lon = gp.getLongitudeE6() / 1E6;
				lat = gp.getLatitudeE6() / 1E6;
			}

			// A zero coordinate means no view converted the point, for instance when the matching
			// view is null, so the move is ignored.
			if (lon == 0 || lat == 0)
				return false;

			WAYPOINT wy = new WAYPOINT(lon, lat);
			MapStatics.CapturingTrack.w.add(wy);

			if (MapStatics.ThisAct != null) {
				Act_Map m = (Act_Map) MapStatics.ThisAct;
				m.ReloadViews();
			}
			return true;
		} else {
			// Outside track capture only down events act; moves and ups fall through to return
			// false.
			if(Action == MotionEvent.ACTION_DOWN) {
		    	// A zoom-in hit zooms every map view that is set, gives click feedback and
		    	// consumes the tap.
		    	if(xx >= HitZIN.left && xx <= HitZIN.right &&
			    		yy >= HitZIN.top && yy <= HitZIN.bottom) {
				   	    if(tm != null)
							tm.ZoomIn(false);
			    	    
					    if(gm != null)
					   	  	gm.getController().zoomIn();
					  	if(om != null)
		 	    	  	  	om.getController().zoomIn();
		
						msdb1 = 0;
						Func.Click(ct);
		
						 return true;
			    }

			    if(xx >= HitZOUT.left && xx <= HitZOUT.right &&
			    		yy >= HitZOUT.top && yy <= HitZOUT.bottom) {
				   	  if(tm != null)
							tm.ZoomOut(false);
					  if(gm != null)
						  gm.getController().zoomOut();
					  if(om != null)
						  om.getController().zoomOut();

					  msdb1 = 0;
					  Func.Click(ct);
			
					  return true;
			    }
			    
			    // Calculator and wanderer modes take every other tap, so waypoint capture never
			    // runs in them.
			    if (MapStatics.CalculatorMode || MapStatics.WandererMode) {
			    	return MapStatics.CalculatorTouch(event, rotatedEvent);
			    }

			    if(Settings.Maps_Source_Type == 0 || Settings.Maps_Source_Type == 1) {
					if(rotatedEvent != null && (InWaypointCaptureMode || InWaypointGDCaptureMode)) {
						double lon = 0;
					    double lat = 0;
					    if(Settings.Maps_Source_Type == 0 && gm != null) {
					        Projection pj = gm.getProjection();
					        GeoPoint gp = pj.fromPixels((int)rotatedEvent.getX(), (int)rotatedEvent.getY());
					        lon = gp.getLongitudeE6() / 1E6;
					        lat = gp.getLatitudeE6() / 1E6;
					    }
					    if (Settings.Maps_Source_Type == 1 && om != null) {
					        org.osmdroid.views.MapView.Projection pj = om.getProjection();
					        org.osmdroid.util.GeoPoint gp = (org.osmdroid.util.GeoPoint) pj.fromPixels(rotatedEvent.getX(), rotatedEvent.getY());
					        lon = gp.getLongitudeE6() / 1E6;
					        lat = gp.getLatitudeE6() / 1E6;
					    }
					    if(lon == 0 || lat == 0)
					    	return false;
					    
					    // a second tap close to the first one captures the waypoint
					    if(wClick.x != 0 && wClick.y != 0) {
					    	WAYPOINT nw = new WAYPOINT();
					    	nw.x = lon;
					    	nw.y = lat;
					    	if(Func.Len2D(nw, wClick, 0, 0) <= 0.1) {
					    		Func.CaptureClick(ct);
					    		MapStatics.CapturingWaypoints.add(nw);
								if (MapStatics.ThisAct != null) {
									Act_Map m = (Act_Map) MapStatics.ThisAct;
									m.ReloadViews();
								}
					    	}
							wClick.x = 0;
							wClick.y = 0;
					    } else {
							wClick.x = lon;
							wClick.y = lat;
							Func.Msg(ct, String.format("%f,%f", wClick.x, wClick.y));
					    }
					}
			    }
			}
			Func.nop();
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches are not consumed here
		return false;
	}

	/**
	 * Draws in layer order: debug text, optional panels, arrow, then the zoom buttons on top,
	 * refreshing their hit rectangles.
	 */
	public void DrawMapU(Canvas c) {
		int buttonHeight;
		int buttonWidth;
		int wi = c.getWidth();
		int he = c.getHeight();

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Settings.FGColor);
		Paint.Style sty1 = Paint.Style.STROKE;
		p.setStyle(sty1);
		p.setTextSize(20);
		// Source type 2 prints the current range at the top left: radius and translation for
		// subtype 2, otherwise the left, bottom, right and top bounds.
		if (Settings.Maps_Source_Type == 2) {
			if (Settings.Maps_Source_TSubType == 2) {
				String s = String.format("(%.3f Km) [%.3f %.3f]",
						MyMap.ppl.RadiusKM,
						MyMap.ppl.Translation.x,
						MyMap.ppl.Translation.y);
				c.drawText(s, 0, 20, p);
			} else {
				String s = String.format("(%.3f %.3f) (%.3f %.3f)",
						MyMap.MapRange.left,
						MyMap.MapRange.bottom,
						MyMap.MapRange.right,
						MyMap.MapRange.top);
				c.drawText(s, 0, 20, p);
			}
		}

		if(MapStatics.View_XYZ) {
	   		  MapStatics.PaintTheXYZ(ct, c);
		}

	   	if(MapStatics.View_Speed) {
	   		  MapStatics.PaintTheSpeed(c);
		}

		if (MapStatics.CalculatorMode || MapStatics.WandererMode) {
			MapStatics.PaintTheCalculatorIcons(c);
		}

		if(Running.RunningMethod == 3) {
			float r = Running.DirectionAngle;
			// The arrow angle is the running direction relative to the current bearing: direction
			// 90 with bearing 30 gives 60.
			float ir = r - GpsInformation.Current.p.Bearing;
			// Saving and restoring undoes any matrix or clip change Arrow.Paint leaves on the
			// canvas.
			c.save(); 
			RectF re = new RectF(0,0,70,70);
			if(he < 500 && wi < 500)
				Arrow.Paint(c, re, ir, 60, true, true, false);
			else
				Arrow.Paint(c, re, ir, 70, true, true, false);
			c.restore();
		}

	   	// Cleared first so that, when the buttons are not drawn, rectangles from an earlier draw
	   	// cannot catch taps.
	   	HitZIN.bottom = HitZIN.right = HitZIN.top = HitZIN.left = 0;
	   	HitZOUT.bottom = HitZOUT.right = HitZOUT.top = HitZOUT.left = 0;
	   	if(Button_ZIN != null && Button_ZOUT != null) {
		   // Paint zoom button
		   if (!MapStatics.CalculatorMode) {
			   buttonHeight = Button_ZIN.getHeight();
			   // Width is taken from the bitmap's height, so each hit area is a square of that
			   // size.
			   buttonWidth = Button_ZIN.getHeight();
			   c.drawBitmap(Button_ZIN, 0, he - buttonHeight, null);

			   HitZIN.left = 0;
			   HitZIN.top = he - buttonHeight;
			   HitZIN.right = HitZIN.left + buttonWidth;
			   HitZIN.bottom = HitZIN.top + buttonHeight;

			   buttonHeight = Button_ZOUT.getHeight();
			   buttonWidth = Button_ZOUT.getHeight();
			   c.drawBitmap(Button_ZOUT, wi - buttonWidth, he - buttonHeight, null);
			   HitZOUT.left = wi - buttonWidth;
			   HitZOUT.top = he - buttonHeight;
			   HitZOUT.right = HitZOUT.left + buttonWidth;
			   HitZOUT.bottom = HitZOUT.top + buttonHeight;
		   }
	   	}
	}
}
