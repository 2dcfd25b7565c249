/*
 * Draws a compass ring with N/E/W labels, a bottom label and an arrow, centred in the view's
 * rectangle. It follows the GPS bearing by default. It switches to sensor mode, where the ring
 * turns by the compass value, when the bearing is zero or Mode is 1 and the internal compass is
 * allowed. Running method 3 with a track also forces sensor mode and points the arrow at the
 * running direction. An optional scale tilts a line by the slope between the previous and current
 * positions. A touch starts GPS if it is off, or captures a point in capture mode.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.PoiCapturing;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.Simulation;

public class Compass extends MyView implements View.OnTouchListener {
	int TotalWi = 0;
	int TotalHe = 0;
	int Mode = 0;
	/**
	 * When Scale is 1, the slope scale is drawn and the arrow is outlined. Entering sensor mode
	 * resets Scale to 0.
	 */
	int Scale = 0;
	public Context ctx;
	float PrevDegree = 0.0f;

	public Compass(Context context, int _Layer) {
		super(context, _Layer);
		ctx = context;
		setOnTouchListener(this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		DrawCompass(canvas);
	}

	public static void PaintScale(Canvas c, int rad) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Settings.FGColor);
		Paint.Style sty1 = Paint.Style.STROKE;

		p.setStyle(sty1);

		// The slope line's half-length is rad - 40, but never below 10.
		int rrad = rad - 40;

		if (rrad < 10)
			rrad = 10;
		
		WAYPOINT cw = GpsInformation.Current.p;
		WAYPOINT pw = GpsInformation.PreviousPosition.p;
		
		// Slope angle from the altitude change over the distance travelled
		float R = 0;
		double BC = cw.z - pw.z;
		double di = Func.Len3D(pw, cw, 0, 0.0) * 1000;
		if (di != 0) {
			// The slope's sine is the altitude change over the distance. Ratios outside -1..1
			// become 0, because asin would give NaN there. A zero distance leaves R at 0.
			double sinA = BC / di;
			if (sinA > 1) sinA = 0;
			if (sinA < -1) sinA = 0;
			try {
				R = (float) Math.asin(sinA);
			} catch (Throwable e) { }
		}
		// Dividing by the radians-per-degree factor turns asin's radians into degrees for
		// Canvas.rotate. A rise of 5 over 10 gives asin(0.5) = 0.5236, which is 30°.
		R = (float) (R / 0.017453293005625408);

		c.rotate(-R);
		c.drawLine(-rrad, 0, rrad, 0, p);
		c.drawCircle(0, 0, 10, p);

		c.rotate(R);
	}

	public void DrawCompass(Canvas c) {
		RectF re = GetRectF(false);
		float wi = re.width();
		float he = re.height();
		int xMode = Mode;

		WAYPOINT cw = GpsInformation.Current.p;

		float rad = wi;
		if (rad > he)
			rad = he;

		rad = rad / 2;

		if (rad > 200)
			rad = 200;

		if ((cw.Bearing == 0 || Mode == 1)
				&& Settings.Misc_NoUseInternalCompass == 0) {
			xMode = 1;
			Scale = 0;
			// The orientation sensor is requested through OrSensorGet only while Func.li is still
			// null.
			if (Func.li == null)
				Func.OrSensorGet(true, false);
		}

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Settings.FGColor);
		Paint.Style sty1 = Paint.Style.STROKE;
		Paint.Style sty2 = Paint.Style.FILL;

		p.setStrokeWidth(1);
		p.setStyle(sty1);

		float XCenter = (re.right - re.left) / 2;
		float YCenter = (re.bottom - re.top) / 2;

		// Moves the origin to the rectangle's centre for the ring and labels. This is undone
		// before Arrow.Paint, which does its own centring.
		c.translate(XCenter, YCenter);
		c.drawCircle(0, 0, rad, p);

		float relativeAngle = 0;
		float DA = 0;

		if (Running.RunningMethod == 3
				&& Running.RunningTrack != null) {
			DA = Running.DirectionAngle;
			relativeAngle = DA - GpsInformation.Current.p.Bearing;
			xMode = 1;
		}

		float deg = cw.Bearing;

		// The sensor value replaces the GPS bearing only in sensor mode, when the sensor exists
		// and reads non-zero.
		if (xMode == 1 && Func.li != null
				&& Func.CompassValue != 0) {
			deg = Func.CompassValue;
		}
		PrevDegree = deg;

		// Turning the ring by -deg keeps N pointing north. The rotation is reversed before the
		// scale and the arrow are drawn.
		if (xMode == 1)
			c.rotate(-deg);

		int ts = 25;
		if (wi < 500 && he < 500)
			ts = 15;

		p.setTextSize(ts);

		p.setStyle(sty2);
		p.setTextAlign(Paint.Align.CENTER);
		c.drawText("N", -4, -rad + ts + 2, p);
		c.drawText("E", rad - ts - 2, 0, p);
		c.drawText("W", -rad + ts + 2, 0, p);

		// In sensor mode the bottom label is S. Otherwise it shows the heading in radians when
		// BearingView is 1, or in whole degrees.
		if (xMode == 1)
			c.drawText("S", -4, rad - ts - 2, p);
		else if (Settings.BearingView == 1) {
			c.drawText(String.format("%.2fr", deg * 0.017453293005625408),
					-7, rad - 15, p);
		} else
			c.drawText(String.format("%.0f°", deg), -7, rad - 15, p);

		p.setStyle(sty1);
		if (xMode == 1)
			c.rotate(deg);

		if (Scale == 1)
			PaintScale(c, (int) rad);

		c.translate(-XCenter, -YCenter);

		boolean filled = false;
		if (Scale == 0)
			filled = true;

		// The arrow radius is rad - 60, or rad - 20 when that would be under 50. For example, a
		// rad of 100 gives 40, so it becomes 80.
		int arrowRad = (int) (rad - 60);
		if (arrowRad < 50)
			arrowRad = (int) (rad - 20);

		// A running-direction angle takes precedence. In sensor mode the needle turns by -deg so
		// it points north; otherwise the arrow points along the bearing.
		if (relativeAngle != 0)
			Arrow.Paint(c, re, relativeAngle, arrowRad, filled, false, false);
		else if (xMode == 1)
			Arrow.Paint(c, re, -deg, arrowRad, filled, false, true);
		else
			Arrow.Paint(c, re, deg, arrowRad, filled, false, false);
	}

	/* Starts the GPS on touch, or captures a point in capture mode */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event == null) {
			return false;
		}

		// Only ACTION_DOWN acts. The method always returns false, so the event is not consumed.
		int Action = event.getAction();
		if (Action == MotionEvent.ACTION_DOWN) {

			Simulation.TimerOut = 0;
			if (GpsInformation.GPSEnabled == false) {
				Func.CaptureClick(ct);
				GpsInformation.Current.Start(ct);
			} else {
				if (PoiCapturing.CaptureMode == 1)
					PoiCapturing.Capture(ctx);

				invalidate();
			}
		}

		return false;
	}
}
