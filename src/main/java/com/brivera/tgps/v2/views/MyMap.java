package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.brivera.tgps.v2.acts.Act_Contacts;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.acts.Act_WifiAroundList;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.PROJECT_3D;

import java.util.ArrayList;

/**
 * A map, shows and controls maps.
 */
public class MyMap extends MyView {

	/**
	 * Position and scale of the polar map.
	 */
	public static class POLARPOSITION {
		public double RadiusKM;// Radius shown, in km
		public PointF Translation;// Panning offset in pixels
		public double rad;// Radius on screen

		POLARPOSITION(double r,PointF trs,double ra) {
			RadiusKM = r;
			Translation = trs;
			rad = ra;
		}
	}

	static WAYPOINT Center = new WAYPOINT(0, 0);
	public static RectF MapRange = new RectF(-180, -90, 180, 90); 
	static int MapGridLines = 20;
	static int MapGridCircles = 5;
	public static POLARPOSITION ppl = new POLARPOSITION(Func.Len2D(new WAYPOINT(0,0),new WAYPOINT(180, 0), 0, 0.0), new PointF(0, 0), 0);
	public static ArrayList<WAYPOINT> AllWayPoints = null;
	public  void ResetMapRange() {
		MapRange = new RectF(-180, -90, 180, 90);
	}

	/** Get the center position of the current map view */
	public static PointF GetMapCenter() {
		PointF center = new PointF(0,0);
		center.x = MapRange.left + (MapRange.right - MapRange.left) / 2; 
		center.y = MapRange.top + (MapRange.bottom - MapRange.top) / 2;
		return center;
	}

	/** Calculates the optimum scale to match the screen aspect ratio (3D)*/
	public static PointF CalculateScaleOnRange() {
		PointF scale = new PointF(1,1);

		// First calculate the actual ranges
		float MaxXRange = 360;float CurXRange;
		CurXRange = (MapRange.right - MapRange.left);
		float MaxYRange = 180;float CurYRange;
		CurYRange = (MapRange.bottom - MapRange.top);

		// A range with no width or height keeps scale 1,1 to avoid dividing by zero. For example,
		// a 90 degree wide range gives x scale 360/90=4.
		if (CurXRange <= 0 || CurYRange <= 0) {
		} else {
			// Find x scale factor
			float x = MaxXRange / CurXRange;
			// Find y scale factor
			float y = MaxYRange / CurYRange;
			// Apply the calculated scale factors
			scale.x = x;
			scale.y = y;
		}
		return scale;
	}

	public static float TotalZoomFactor = 0;
	public static ScaleGestureDetector ScaleDetector = null;
	public static MyMap sgd_mv = null;// The mapview which receives touch events for scaling (zooming)
	public static class ScaleGestureTry {
		/** Call this one in support of scale detector */
		public static void Input(MotionEvent event) {
			// The detector is only touched inside the local classes, after checkAvailable. Any
			// Throwable, including a class loading error, is swallowed, so panning keeps working
			// without pinch support.
			try {
				Func.APILevel8.checkAvailable();
				class InputForwarder {

					void dispatch(MotionEvent e) {
						new InputReceiver().dispatch(e);
					}

					class InputReceiver {

						void dispatch(MotionEvent e) {
							if (ScaleDetector != null) {
								ScaleDetector.onTouchEvent(e);
							}
						}
					}
				}
				new InputForwarder().dispatch(event);
			} catch (Throwable e1) {
			}
		} // dispatch()
		/** Attach the scale gesture forwarder only if present */
		public static void Attach(Context ct, MyMap v) {
			try {
				Func.APILevel8.checkAvailable();
				class AttachForwarder {

					void attach(Context ct, MyMap v) {
						new ScaleListener().attach(ct, v);
					}

					class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
						void attach(Context ct, MyMap v) {
							// Static, so only the most recently constructed MyMap receives pinch
							// zooms.
							sgd_mv = v;
							ScaleDetector = new ScaleGestureDetector(ct, this);
						}
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							if (detector != null) {
								// getScaleFactor is the ratio since the previous scale event, so
								// zoom is applied step by step. Despite its name, TotalZoomFactor
								// holds only the latest step.
								TotalZoomFactor = detector.getScaleFactor();
								if (sgd_mv != null) {
									sgd_mv.ZoomFactor(TotalZoomFactor, false);
								}
								return true;
							} else {
								return false;
							}
						}

						@Override
						public boolean onScaleBegin(ScaleGestureDetector detector) {
							return true;
						}

						@Override
						public void onScaleEnd(ScaleGestureDetector detector) {
							// 0 is the no-op value that ZoomFactor ignores.
							TotalZoomFactor = 0;
						}
					}// class scale listener
				} // class attachforwarder
				new AttachForwarder().attach(ct, v);
			} catch (Throwable e1) {// scale gestures not available
			}
		} // method
	}// class scale gesture

	static double touchX = 0, touchY = 0;
	static WAYPOINT zero = new WAYPOINT(0,0);
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first. A pinch also runs the pan code below.
		ScaleGestureTry.Input(event);
		double xx,yy;
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		} else {
			if (action == MotionEvent.ACTION_UP) {
				touchX = touchY = 0;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				xx = event.getX();
				yy = event.getY();
				if (Settings.Maps_Source_TSubType == 2) {// Polar
					double XDiff = touchX - xx;
					double YDiff = touchY - yy;
					// In polar mode the drag stays in pixels. DrawMapPolar subtracts this offset
					// after rotating by the bearing.
					ppl.Translation.x += XDiff; ppl.Translation.y += YDiff;
					touchX = xx;touchY = yy;
					invalidate();
				} else {// 2D or 3D
					// Calculate the differential movement (first in pixels)
					double XDiff = touchX - xx;
					double YDiff = touchY - yy;
					// The pixel drag is converted to degrees of the current range. For example, a
					// 36 degree range on 720 px makes a 72 px drag equal 3.6 degrees.
					double xq = GetXRange() * XDiff / getWidth();
					double yq = GetYRange() * YDiff / getHeight();
					touchX = xx;
					touchY = yy;
					// Shift the current range
					ShiftRange(xq, -yq, false);
				}
			}
		}
		return true;
	}// onTouch


	/** Attach the canvas scale gesture forwarder only if present in the device */
	public MyMap(Context context, int loadResourceId) {
		super(context, loadResourceId);
		ScaleGestureTry.Attach(context, this);
	}

	/** Width of the map range in degrees */
	public double GetXRange() {return (MapRange.right - MapRange.left);	}

	/** Height of the map range in degrees */
	public double GetYRange() { return  (MapRange.bottom - MapRange.top);}

	public static PointF pSize = new PointF();

	/**
	 * Calculate the opposite y size for the map based on the x range and the screen ratio.
	 * Note that this method does not produce y axis distortion, but the ascept ratio requested 
	 * by the screen is preserved.
	 */
	public void ValidateCoordinates() {
		// Before the first onDraw, pSize is zero and there is no aspect ratio to fit.
		if (pSize.x == 0 || pSize.y == 0) {
		} else {
			WAYPOINT p1 = new WAYPOINT(MapRange.left, Center.y);
			WAYPOINT p2 = new WAYPOINT(MapRange.right, Center.y);
			// The y span is sized from the x span in km and the window ratio. For example, 1000 km
			// across an 800x1200 view gives 1500 km. The span is then recentered on Center.y.
			double LenX = Func.kmLen2D(p1, p2);
			// Based on the calculated LenX, we want to calculate LenY now based on the actual window size
			double LenY = pSize.y * LenX / pSize.x;
			// Phew, after this we set the y range
			WAYPOINT e1 = new WAYPOINT(Center.x, MapRange.top);
			WAYPOINT e2 = new WAYPOINT(Center.x, MapRange.bottom);
			e2 = Func.FullDist(e1,-180,(float)LenY);
			MapRange.top = (float)e2.y;
			float DegDiff = (MapRange.bottom - MapRange.top);
			MapRange.top = (float)(Center.y - DegDiff / 2);
			MapRange.bottom = (float)(Center.y + DegDiff / 2);
		}
	}

	/** Shifts the map range by x and y (deg) */
	public void ShiftRange(double x, double y, boolean NotInv) {
		MapRange.left += x; MapRange.right += x;
		MapRange.top += y; MapRange.bottom += y;
		ValidateRange();
		PointF mc = GetMapCenter();
		Center.x = mc.x; Center.y = mc.y;
		if (NotInv) {
		} else {
			invalidate();
		}
	}

	/**  Validates the map according to standard ranges. Call this after each range modifying operation */
	public void ValidateRange() {
		// A range past a border is moved back inside, keeping its size, so a pan stops at the
		// border. For example, -170..-150 shifted by -20 becomes -180..-160. A range wider than the
		// world is cut to it.
		if (MapRange.left < -180) {
			MapRange.right = Math.min(180, MapRange.right - 180 - MapRange.left);
			MapRange.left = -180;
		}
		if (MapRange.top < -90) {
			MapRange.bottom = Math.min(90, MapRange.bottom - 90 - MapRange.top);
			MapRange.top = -90;
		}
		if (MapRange.right > 180) {
			MapRange.left = Math.max(-180, MapRange.left + 180 - MapRange.right);
			MapRange.right = 180;
		}
		if (MapRange.bottom > 90) {
			MapRange.top = Math.max(-90, MapRange.top + 90 - MapRange.bottom);
			MapRange.bottom = 90;
		}
		// Grid lines wrap instead of saturating. Going below 4 jumps to 20, and going above 20
		// jumps to 3. Because the first test runs before the second, a value of 3 lasts only until
		// the next call, which turns it into 20. The count never reaches 0, so DrawMap2D can
		// divide by it.
		if (MapGridLines <= 3) {
			MapGridLines = 20;
		}
		if (MapGridLines >= 21) {
			MapGridLines = 3;
		}
	}

	/** Zoom the map to use full range */
	public void ZoomAll(boolean NoInv) {
		if (Settings.Maps_Source_TSubType == 2) {
			ppl = new POLARPOSITION(Func.Len2D(new WAYPOINT(0,0),new WAYPOINT(180, 0), 0, 0.0), new PointF(0, 0), 0);
		} else {
			MapRange.left = -180;
			MapRange.top = -90;
			MapRange.right = 180;
			MapRange.bottom = 90;
			MapGridLines = 20;
		}
		if (NoInv) {
		} else {
			invalidate();
		}
	}// Zoom all

	/** Zoom to level g, starting from the full range */
	public void SetZoom(int g) {
		// Zoom level g means g-1 halvings from the full range. For example, g=3 in flat mode gives
		// 90x45 degrees; g<=1 gives the full range.
		ZoomAll(true);//  Restore the original position by drawing all
		for (int i = 1; i < g; i++) {
			ZoomIn(true);
		}
		invalidate();
	}// setzoom

	/** Zoom in by the value */
	public void ZoomFactor(float Factor, boolean NoInv) {
		// Zero is skipped. onScaleEnd writes 0, so a stray call cannot collapse the range.
		if (Factor == 0) {
		} else {
			if (Settings.Maps_Source_TSubType == 2) {
				// In polar mode a factor above 1 shrinks the radius in km, so each point is drawn
				// farther from the center, as ZoomIn does.
				ppl.RadiusKM /= Factor;
				if (NoInv) {
				} else {
					invalidate();
				}
			} else {
				double xx,yy;
				xx = GetXRange();
				yy = GetYRange();
				// For example, a 360x180 range with factor 2 becomes 180x90. MapGridLines drops by
				// one on every call, whatever the factor.
				xx /= Factor;yy /= Factor;
				MapGridLines--;
				// Zooming rebuilds the range around Center, which ShiftRange keeps at the range's
				// middle.
				MapRange.left = (float)(Center.x - xx /2);
				MapRange.top = (float)(Center.y - yy /2);
				MapRange.right = (float)(Center.x + xx /2);
				MapRange.bottom = (float)(Center.y + yy /2);
				ValidateRange();
				if (NoInv) {
				} else {
					invalidate();
				}
			}
		}// if factor
	}// zoomfactor

	/** Zoom in by a factor of 2 */
	public void ZoomIn(boolean NoInv) {
		if (Settings.Maps_Source_TSubType == 2) {
			ppl.RadiusKM /= 2;
			if (NoInv) {
			} else {
				invalidate();
			}
		} else {
			double xx,yy;
			xx = GetXRange();yy = GetYRange();
			xx /= 2;yy /= 2;
			MapGridLines--;
			MapRange.left = (float)(Center.x - xx / 2);
			MapRange.top = (float)(Center.y - yy / 2);
			MapRange.right = (float)(Center.x + xx / 2);
			MapRange.bottom = (float)(Center.y + yy / 2);
			ValidateRange();
			if (NoInv) {
			} else {
				invalidate();
			}
		}
	}// zoomin

	/** Zoom out by a factor of 2 */
	public void ZoomOut(boolean NoInv) {
		if (Settings.Maps_Source_TSubType == 2) {
			ppl.RadiusKM *= 2;
			if (NoInv) {
			} else {
				invalidate();
			}
		} else {
			double xx,yy;
			xx = GetXRange();yy = GetYRange();
			xx *= 2;yy *= 2;
			MapGridLines++;
			MapRange.left = (float)(Center.x - xx / 2);
			MapRange.top = (float)(Center.y - yy / 2);
			MapRange.right = (float)(Center.x + xx / 2);
			MapRange.bottom = (float)(Center.y + yy / 2);
			ValidateRange();
			if (NoInv) {
			} else {
				invalidate();
			}
		}
	}// ZoomOut

	/** Set the center of the map to coordinates x, y */
	public void SetCenter(double x, double y) {
		// In polar mode x and y are ignored and the view is only redrawn.
		if (Settings.Maps_Source_TSubType == 2) {
			invalidate();
		} else {
			Center.x = x; Center.y = y;
			double xx,yy;
			// Lets create a new bounding range
			xx = GetXRange();
			yy = GetYRange();
			// Apply the new range
			MapRange.left = (float)(Center.x - xx / 2);
			MapRange.top = (float)(Center.y - yy / 2);
			MapRange.right = (float)(Center.x + xx / 2);
			MapRange.bottom = (float)(Center.y + yy / 2);
			ValidateRange();
			invalidate();
		}// if not polar
	}// set center


	/** Draws a track with the given line width 
	 * @param Is3D 0=flat, 1=3d, 2=polar
	 * @param Col Color
	 * */
	public static void DrawTrackRect(Canvas c, TRACK t, int Col, int width, int Is3D) {
		if (t == null) {return;} else if (c == null){return;}
		Paint p = new Paint();p.setAntiAlias(true);
		p.setColor(Col);
		Paint.Style FILL = android.graphics.Paint.Style.FILL;p.setStyle(FILL);
		ArrayList<PointF> pts = new ArrayList<PointF>(0);
		WAYPOINT wy;
		int els;int i;
		for (i = 0; i < t.w.size(); i++) {
			wy = t.w.get(i);
			els = 2;
			// Circle radius in px: first point 6, last point 4, others 2. A single point gets 4.
			// The current point of the running track gets 6.
			if (i==0) { els = 6;}
			if (i==t.w.size()-1) {els=4;}
			int SCol = Col;
			if ( i == t.cpos) { 
				if (t == Running.RunningTrack) {
					els = 6;
				}
			}// current selected?
			// Points outside the range are kept so the path still joins them.
			PointF px = DrawWaypoint(c,wy,els,Col,false,false,Is3D,false,true);
			Col = SCol;
			// Add this point to the points collection (for track query)
			if (px == null) {
			} else {
				pts.add(px);
			}
		}// for
		// With no projected point there is nothing to join.
		if (pts.size() == 0) {return;		}
		p.setStyle(android.graphics.Paint.Style.STROKE);// Reset
		if (t.ZoneMode == 0) {
		} else {
			p.setStyle(FILL);// Zone fill
			// Keeps the RGB of the color and sets alpha to 0x30 (48 of 255) for a see-through
			// zone.
			int nc = Col & 0xffffff;
			nc = nc | 0x30000000;
			p.setColor(nc);
		}
		Path pa = new Path();
		p.setStrokeWidth(width);
		pa.moveTo(pts.get(0).x, pts.get(0).y);
		for (i = 1; i < pts.size(); i++) {
			pa.lineTo(pts.get(i).x, pts.get(i).y);
		}
		c.drawPath(pa, p);
	}// draw trackrect

	/**
	 *  Draw a Waypoint on a canvas with optional name, return the point coordinates
	 *  */
	public static  PointF DrawWaypoint(Canvas c,WAYPOINT wy,int els,int Col, boolean IsPosition, boolean IsSS, int xMode,  boolean AlsoName, boolean KeepOutsideRange ) {
		if (c == null) {return null;} else if (wy == null) {return null;}
		PointF pp = null;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Col);
		Paint.Style FILL = android.graphics.Paint.Style.FILL;p.setStyle(FILL);
		if (xMode == 2) {// polar
			// Any failure leaves pp null, so the point is skipped and null is returned.
			try {
				// Both r and RadiusKM are multiplied by 1000, so the ratio is unchanged. For
				// example, RadiusKM 100 and a point 50 away gives half of ppl.rad.
				double r = Func.kmLen2D(zero, wy) * 1000;
				// Radians to degrees
				double thdeg = Math.atan2(wy.y, wy.x) / 0.017453293005625408;
				double ThisRadDrawing = ppl.rad * r / (ppl.RadiusKM * 1000);
				PointF urot = new PointF(0,(float)ThisRadDrawing);// Record rotational point
				PointF ru = new PointF();ru.x = (float)(2 * ThisRadDrawing); ru.y = (float)(2 * ThisRadDrawing);
				pp = Func.PointRotation(urot, ru, (float)thdeg);
				// Screen y grows downward.
				pp.y = -pp.y;// invert y
			} catch (Throwable ex) {
			}
		} else if (xMode == 1) {
			int wi = c.getWidth();
			int he = c.getHeight();
			RectF re = new RectF();
			re.right = wi;
			re.bottom = he;
			// Project the picked center
			WAYPOINT wp = PROJECT_3D.Project(re, wy);		
			if (wp == null) {
			} else {
				pp = new PointF();
				pp.x = (float)wp.x;
				pp.y = (float)wp.y;
			}
		} else {// flat
			// Translate is true because DrawMap2D has already moved the canvas origin to the
			// center.
			pp = Wy2Map(c, wy.x, wy.y, KeepOutsideRange, true);
		}
		if (pp == null) {
		} else {// if point is null
			if (AlsoName) {
				c.drawCircle(pp.x, pp.y, els, p);
				// Set the name font
				if (Settings.Name2Size == 0) {p.setTextSize(20);
				} else {p.setTextSize(Settings.Name2Size);}
				if (wy.n != null) c.drawText(wy.n, pp.x + els + 2, pp.y, p);
			} else {
				c.drawCircle(pp.x, pp.y, els, p);
			}
		}
		return pp;
	}// draw waypoint rectangular

	/**
	 * Convert from a waypoint to a screen coordinate.
	 * KeepOutsideRange When true, points outside the map range are converted too; otherwise null is returned for them.
	 * Translate This should be set to true for translaing the calculated point to centered position.
	 */
	public static PointF Wy2Map(Canvas c, double x, double y, boolean KeepOutsideRange, boolean Translate) {
		PointF p = new PointF();
		RectF Area = new RectF();
		Area.right = c.getWidth();
		Area.bottom = c.getHeight();
		// A copy, so MapRange itself is not changed by the shift below.
		RectF r = new RectF(MapRange);
		if (KeepOutsideRange) {
		} else {
			if (x < r.left || x > r.right) {
				return null; // Out of range
			}
			if (y < r.top || y > r.bottom) {
				return null; // Out of range
			}
		}
		double ShiftLeft, ShiftTop;
		ShiftLeft = r.left;
		ShiftTop = r.top;
		// Shift the range to start at 0, then scale to pixels. For example, with range -10..10 on
		// 800 px and x=5, we get 15/20*800=600, which becomes 200 after centering.
		r.left -= ShiftLeft;
		r.top -= ShiftTop;
		r.right -= ShiftLeft;
		r.bottom -= ShiftTop;
		x -= ShiftLeft;
		y -= ShiftTop;
		// A zero-width or zero-height range would divide by zero.
		if (r.right == 0 || r.bottom == 0) {
			return null;
		}
		float wi, he;
		wi = Area.width(); he = Area.height();
		p.x = (float)(wi * x / r.right);
		p.y = (float)(he * y / r.bottom);
		p.y = he - p.y;// Invert because in 2d down is positive axis y
		// DrawMap2D has already moved the canvas origin to the screen center, so points must be
		// centered too.
		if (Translate) {// Translation is when we are actually drawing (so we do want centered point)
			p.x -= wi/2; p.y -= he/2;// Transpose
		}
		return p;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The first pass only records the canvas size and fits the y range. Nothing is drawn on
		// that pass.
		boolean firstDraw = false;// first draw: only validate the coordinates
		if (pSize.x == 0 || pSize.y == 0) {
			firstDraw = true;
		} else {
			firstDraw = false;
		}
		pSize.x = canvas.getWidth(); pSize.y = canvas.getHeight();
		if (firstDraw) {
			ValidateCoordinates();
		} else {
			super.onDraw(canvas);
			// 0 is flat, 1 is 3D and 2 is polar. Any other value draws only the base view.
			if (Settings.Maps_Source_TSubType == 0) {
				DrawMap2D(canvas);
			} if (Settings.Maps_Source_TSubType == 1) {
				DrawMap3D(canvas);
			}
			if (Settings.Maps_Source_TSubType == 2) {
				DrawMapPolar(canvas);
			}
		}
	}// ondraw

	/** Draw the polar map */
	public void DrawMapPolar(Canvas c) {
		int wi,he,hm,i,rad,rrad,radx;
		wi = c.getWidth();
		he = c.getHeight();
		// rad is the smaller of width and height.
		hm = wi;if (wi > he) {hm = he;}
		rad = hm;// The map bound
		ppl.rad = rad;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Settings.FGColor);// Line color
		p.setStyle(android.graphics.Paint.Style.STROKE);
		WAYPOINT pUp,pDown;
		// Order matters: move to the screen center, rotate by the bearing, then apply the pan
		// offset.
		c.translate(wi/2, he/2);// Translation
		c.rotate(GpsInformation.Current.p.Bearing);// Rotation
		c.translate(-ppl.Translation.x  , -ppl.Translation.y );
		rrad = (int) ppl.rad;
		// Five evenly spaced circles. For example, rad 600 gives 600, 480, 360, 240 and 120.
		radx = rrad / MapGridCircles;
		for (i = 0;i < MapGridCircles;i++) {
			c.drawCircle(0, 0, rrad, p);
			rrad -= radx;
		}

		int spokes = 12;
		int stepDeg = 360 / spokes;
		// Twelve lines through the center, each rotated a further 30 degrees and rotated back
		// after drawing.
		for (i = 0;i < spokes;i++) {
			pUp = new WAYPOINT(0, -rad);
			pDown = new WAYPOINT(0, rad);
			int DegThis = i * stepDeg;
			c.rotate(DegThis);
			c.drawLine((float)pUp.x, (float)pUp.y, (float)pDown.x, (float)pDown.y, p);
			c.rotate(-DegThis);// Unrotate
		}

		// Main loop
		ItemsDrawing(c,2);

		c.translate(ppl.Translation.x, ppl.Translation.y);// Translation
		c.rotate(GpsInformation.Current.p.Bearing);// Rotation
		c.translate(-wi/2, -he/2);// Back to normal
	}

	/** Creates a grid for rendering on a 3D surface.
	*OUT vector of waypoints (each pair of waypoints forms a line)
	*@param nV = number of vertical lines
	*@param nH = number of horizontal lines
	*@param rc = range of the grid
	*/
	public static void CreateGrid3D(ArrayList<WAYPOINT> v, int nH, int nV, RectF rc, boolean DrawZGrid) {
		WAYPOINT p;
		double VertSkip,HorzSkip;
		int i;
		// VertSkip is negative when top < bottom, so y climbs from top to bottom. For example,
		// -90..90 with nH=20 gives lines every 9 degrees, 21 lines per direction.
		VertSkip = rc.top - rc.bottom;
		VertSkip /= nH;
		HorzSkip = rc.right - rc.left;
		HorzSkip /= nV;
		for (i = 0; i <= nH; i++) {
			p = new WAYPOINT();
			p.z = 0; 
			p.x = rc.left;
			p.y = rc.top - i * VertSkip;
			// Points are added in pairs, and each pair is one line.
			v.add(p);
			p = new WAYPOINT(p);
			p.x = rc.right;
			v.add(p);
		}
		for (i = 0; i <= nV; i++) {
			p = new WAYPOINT();
			p.z = 0;
			p.y = rc.top;
			p.x = rc.left + i * HorzSkip;
			v.add(p);
			p = new WAYPOINT(p);
			p.y = rc.bottom;
			v.add(p);
		}
		if (DrawZGrid) {
			// Z planes
			double UpZ = PROJECT_3D.AB * 4 / PROJECT_3D.scale.z;
			for (i = 0; i <= nH; i++) {
				p = new WAYPOINT();
				p.z = 0;
				p.y = rc.bottom + i * VertSkip;
				p.x = rc.left;
				v.add(p);
				p = new WAYPOINT(p);
				p.z = UpZ;
				v.add(p);
			}
			for (i = 0; i <= nV; i++) {
				p = new WAYPOINT();
				p.x = rc.left;
				p.y = rc.bottom;
				p.z = 0 + i * (UpZ / (float) nV);
				v.add(p);
				p = new WAYPOINT(p);
				p.y = rc.top;
				v.add(p);
			}
		}// if zgrid
	}// Create grid


	/**
	 * Draws the tracks, waypoints, contacts, wifis, POIs and the current position.
	 * Is3D: 0 for flat, 1 for 3D, 2 for polar rendering.
	 */
	public static void ItemsDrawing(Canvas c,int Is3D) {
		int i;
		// Draw the tracks in memory
		for (i = 0;i < MapStatics.TracksInMap.size(); i++) {
			DrawTrackRect(c, MapStatics.TracksInMap.get(i), Settings.FGColor, 2, Is3D);
		}

		try {
			// Draw running track;
			if (Running.RunningTrack == null) {
			} else {
				DrawTrackRect(c, Running.RunningTrack, Settings.FGColor, 4, Is3D);
			}
			}catch (Throwable e) {}// whatever

			// False means items outside MapRange are not drawn in flat mode. Only the current
			// position passes true.
			boolean RangeProtection = false;
			if (MapStatics.View_Wyps) {
				// Waypoints are loaded on the first draw and cached. Set AllWayPoints to null to
				// reload them.
				if (AllWayPoints == null) {
					AllWayPoints = Act_Waypoints.GetAll();
				}
				if (AllWayPoints == null) {} else {
					WAYPOINT wy;
					for (i = 0;i < AllWayPoints.size(); i++) {
						wy = AllWayPoints.get(i);
						DrawWaypoint(c, wy, 3, Settings.FGColor, false, false, Is3D, true, RangeProtection);
					}// for
				}
			}// If should display wy
			if (MapStatics.View_Contacts == false || Act_Contacts.AllContacts == null) {
			} else {
				WAYPOINT wy;
				for (i = 0;i < Act_Contacts.AllContacts.size(); i++) {
					wy = Act_Contacts.AllContacts.get(i).p;
					DrawWaypoint(c, wy, 3, Settings.FGColor, false, false, Is3D, true, RangeProtection);
				}// for
			}
			if (MapStatics.View_Wifis && Act_WifiAroundList.AllWN != null) {
				WAYPOINT wy;
				for (i = 0;i < Act_WifiAroundList.AllWN.size(); i++) {
					wy = Act_WifiAroundList.AllWN.get(i);
					DrawWaypoint(c, wy, 3, Settings.FGColor, false, false, Is3D, true, RangeProtection);
				}// for
			}
			// Draw some POI points
			if (MapStatics.PoisInMap == null) {
			} else {
				WAYPOINT wy;
				for (i = 0;i < MapStatics.PoisInMap.size(); i++) {
					wy = MapStatics.PoisInMap.get(i);
					DrawWaypoint(c, wy, 3, Settings.FGColor, false, false, Is3D, true, RangeProtection);
				}// for
			}// if pois
			// capturing waypoints
			for(i = 0; i < MapStatics.CapturingWaypoints.size(); i++) {
				WAYPOINT cw = MapStatics.CapturingWaypoints.get(i);
				DrawWaypoint(c, cw, 3, Settings.FGColor, false, false, Is3D, true, RangeProtection);
			}
			// capturing track
			if (MapStatics.CapturingTrack.w.isEmpty()) {
			} else {
				DrawTrackRect(c, MapStatics.CapturingTrack, Settings.FGColor, 2, Is3D);
			}
			// Pursuit point
			if (MapStatics.PursuitPoint.x != 0 && MapStatics.PursuitPoint.y != 0 && Act_Pursuit.Active) {
				DrawWaypoint(c, MapStatics.PursuitPoint, 6, Settings.FGColorOK, false, false, Is3D, true, RangeProtection);
			}
			// Current position, drawn last so it is not obscured
			DrawWaypoint(c, GpsInformation.Current.p, 6, Settings.ColorBlue, true, false, Is3D, false, true);

	}// item drawing


	/**  Draw a 3D world */
	public static void DrawMap3D(Canvas c) {
		int wi,he;
		wi = c.getWidth(); he = c.getHeight();
		boolean Polar = false;
		// Calculate scale 
		PointF NewScale = CalculateScaleOnRange();
		// Get the normaled center
		PointF NewCenter = GetMapCenter();
		// Now calculate the 3D projection
		if (Polar) {
			// Normalize the eye position
			PROJECT_3D.eye.x /= PROJECT_3D.AB; PROJECT_3D.eye.y /= PROJECT_3D.AB; PROJECT_3D.eye.z /= PROJECT_3D.AB;
			// Now set new radius
			PROJECT_3D.AB = Math.abs(MapRange.bottom - MapRange.top) / 2;
			// Now we have a new radius, we can set the eye position again
			PROJECT_3D.eye.x *= PROJECT_3D.AB; PROJECT_3D.eye.y *= PROJECT_3D.AB; PROJECT_3D.eye.z *= PROJECT_3D.AB;
			if (Polar) PROJECT_3D.eye.z = -386;
			PROJECT_3D.world.z = 0;
			PROJECT_3D.world.y = 0;
			PROJECT_3D.world.x = 0;
			PROJECT_3D.eye.ax = 1;
		} else {
			// The grid is projected with this fixed eye and unit scale, so it ignores zoom and
			// bearing. The view state for the items is set only after the grid is drawn.
			PROJECT_3D.world.x = 0; PROJECT_3D.world.y = 0; PROJECT_3D.world.z = 0;
			PROJECT_3D.eye.x = 0; PROJECT_3D.eye.y = 0; PROJECT_3D.eye.z = -150;
			PROJECT_3D.eye.ax = 0; PROJECT_3D.eye.ay = 0;PROJECT_3D.eye.az = 0;
			// Apply new scale
			PROJECT_3D.scale.x = 1; PROJECT_3D.scale.y = 1;
			// Center on screen
			PROJECT_3D.world.x = 0; PROJECT_3D.world.y = 0;
		}
		RectF re = new RectF();
		re.right = wi;
		re.bottom = he;


		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Settings.FGColor);
		p.setStyle(Paint.Style.FILL);

		WAYPOINT p1,p2;
		ArrayList<WAYPOINT> v = new ArrayList<WAYPOINT>(0);
		RectF are = new RectF(-180,-90,180,90);
		if (Polar) {
		} else {
			CreateGrid3D(v, MapGridLines, MapGridLines, are,false);
			// v holds line endpoints in pairs.
			for(int x = 0; x < v.size();x+=2) {
				p1 = new WAYPOINT(v.get(x));
				p2 = new WAYPOINT(v.get(x + 1));
				WAYPOINT pp1,pp2;
				pp1 = PROJECT_3D.Project(re,p1);
				pp2 = PROJECT_3D.Project(re,p2);
				c.drawLine((float)pp1.x, (float)pp1.y, (float)pp2.x, (float)pp2.y, p);
			}
		}


		// Apply new situation, overwriting previous stuff (bearing from degrees to radians)
		PROJECT_3D.eye.az = GpsInformation.Current.p.Bearing * 0.017453293005625408;
		PROJECT_3D.scale.x = NewScale.x; PROJECT_3D.scale.y = NewScale.y;
		// Center on new center
		PROJECT_3D.world.x = -NewCenter.x; PROJECT_3D.world.y = -NewCenter.y;
		ItemsDrawing(c, 1);// 3D
	}// 3d map


	/** Draw the flat 2D map with its grid */
	public void DrawMap2D(Canvas c) {
		int wi,he,i;
		wi = c.getWidth();
		he = c.getHeight();

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Settings.FGColor);// Line color
		p.setStyle(android.graphics.Paint.Style.STROKE);
		p.setTextSize(20);
		c.translate(wi/2, he/2);// Translation
		int GridWidth = wi;int GridHeight = he;
		for (i = 0;i <= MapGridLines;i++) {
			// Calculate this line rectangle
			int X, Y1, Y2;
			// Integer pixels fixed to the screen, not to coordinates. For example, 1080 px with 20
			// lines gives one line every 54 px.
			X = (i + 0) * GridWidth / MapGridLines;
			X -= (wi / 2);
			Y1 = 0; Y1 -= (he / 2); Y2 = Y1 + GridHeight;
			c.drawLine(X, Y1, X, Y2, p);
		}
		for (i = 0;i <= 	MapGridLines;i++) {
			// Calculate this line rectangle
			int X1,X2,Y;
			Y = (i + 0) * GridHeight / MapGridLines;
			Y -= (he/2);
			X1 = 0; X1 -= wi /2; X2 = X1 + GridWidth;
			c.drawLine(X1,Y,X2,Y,p);
		}

		// Main loop
		ItemsDrawing(c, 0);
	}

}// mapview
