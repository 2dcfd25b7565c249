/*
 * Draws a flight-style display: a circle, a bearing tape along the top, and in GPS mode speed and
 * altitude tapes on the left and right edges. The horizon line and the position text below it turn
 * with the display. In GPS mode the turn is the bearing change since the previous call, using the
 * static CurDeg set at the end. In sensor mode the turn is the negated roll, and the horizon also
 * shifts with pitch.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class Flight extends MyView {
	public Flight(Context context, int _Layer) {
		super(context, _Layer);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		DrawFlight(canvas, false, 0, 0, 0);
	}

	static float CurDeg = 0;
	static float PrevCurDeg = 0;
	static double CurAlt = 0;
	static double PrevCurAlt = 0;

	public static void DrawFlight(Canvas c, boolean FromOrSensor, double RollAngle, double PitchAngle, double YawAngle) {
		GpsInformation gps = GpsInformation.Current;
		float rotation = 0;

		// For example, if the previous bearing was 80 and the current one is 95, the horizon
		// rotates by 15.
		if (FromOrSensor == false) {
			rotation = gps.p.Bearing - CurDeg;
			PrevCurDeg = CurDeg;
		} else {
			rotation = (float)-RollAngle;
		}

		int wi = c.getWidth();
		int he = c.getHeight();

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Settings.FGColorOK);
		p.setStrokeWidth(2);

		Paint.Style sty1 = Paint.Style.STROKE;

		p.setStyle(sty1);

		float TS = p.getTextSize();

		double altitude = gps.p.z;
		double da = 0;
		if (altitude - CurAlt == 0) {
			da = altitude - PrevCurAlt;
		} else {
			PrevCurAlt = altitude;
		}

		CurAlt = altitude;

		// Modes 1 and 2 scale the altitude by fixed factors; 0 leaves it as read.
		if (Settings.DistanceModeViewShort != 0) {
			if (Settings.DistanceModeViewShort == 1)
				altitude *= 39.3700f;
			else if (Settings.DistanceModeViewShort == 2)
				altitude *= 3.2800f;
		}

		c.drawCircle(wi / 2, he / 2, wi / 2 - 70, p);
		if (FromOrSensor) {

		} else {

			float speed = 0;
			// Modes 0 to 3 pick the speed field. Any other value leaves the speed at 0.
			if (Settings.SpeedModeView == 0) // Km/H
				speed = gps.p.speed.SpKmH;
			if (Settings.SpeedModeView == 1) // Kn
				speed = gps.p.speed.SpK;
			if (Settings.SpeedModeView == 2) // M/s
				speed = gps.p.speed.SpMS;
			if (Settings.SpeedModeView == 3) // Mp/H
				speed = gps.p.speed.SpMpH;

			// Speed ticks on the left side
			int XStart = 0;
			int YStartS = he / 2;
			float ES = speed;
			while (ES >= 0) {
				int IS = (int) ES;
				if (IS % 10 != 0)
					c.drawLine(XStart, YStartS, (XStart + 5), YStartS, p);
				else
					c.drawLine(XStart, YStartS, (XStart + 10), YStartS, p);
				YStartS += 4;
				if (YStartS > (he * 5) / 6)
					break;
				ES -= 1;
			}
			YStartS = he / 2;
			ES = speed;
			while (true) {
				int IS = (int) ES;
				if (IS % 10 != 0)
					c.drawLine(XStart, YStartS, (XStart + 5), YStartS, p);
				else
					c.drawLine(XStart, YStartS, (XStart + 10), YStartS, p);
				YStartS -= 4;
				if (YStartS < (he / 6))
					break;
				ES += 1;
			}

			p.setTextSize(TS + 10);
			String spt = String.format("%.0f", speed);
			c.drawText(spt, (float) 12, he / 2 - 8, p);
			p.setTextSize(TS);

			// Altitude ticks on the right side
			XStart = wi;
			YStartS = he / 2;
			double ESAlt = altitude;
			while (true) {
				int IS = (int) ESAlt;
				if (IS % 10 != 0)
					c.drawLine(XStart, YStartS, XStart - 5, YStartS, p);
				else
					c.drawLine(XStart, YStartS, XStart - 10, YStartS, p);
				YStartS += 4;
				if (YStartS > (he * 5) / 6)
					break;
				ESAlt -= 1;
			}
			YStartS = he / 2;
			ESAlt = altitude;
			while (true) {
				int IS = (int) ESAlt;
				if (IS % 10 != 0)
					c.drawLine(XStart, YStartS, XStart - 5, YStartS, p);
				else
					c.drawLine(XStart, YStartS, XStart - 10, YStartS, p);
				YStartS -= 4;
				if (YStartS < (he / 6))
					break;
				ESAlt += 1;
			}

			p.setTextSize(TS + 10);
			String lpt = String.format("%d", (int) altitude);
			c.drawText(lpt, (float) wi - 30, he / 2 - 8, p);
			p.setTextSize(TS);
		}

		// Bearing ticks along the top edge
		int XStartB = wi / 2;
		double ES2 = gps.p.Bearing;
		if (FromOrSensor)
			ES2 = YawAngle;
		while (true) {
			int IS2 = (int) ES2;
			
			if (ES2 < 0) IS2 = (int) (360 + ES2); 

			if (IS2 == 0 || IS2 == 45 || IS2 == 90 || IS2 == 135 || IS2 == 180
					|| IS2 == 225 || IS2 == 270 || IS2 == 315) {
				c.drawLine(XStartB, 0, XStartB, 20, p);
			} else {
				if (IS2 % 10 != 0)
					c.drawLine(XStartB, 0, XStartB, 5, p);
				else
					c.drawLine(XStartB, 0, XStartB, 10, p);
			}
			XStartB -= 4;
			if (XStartB < 0)
				break;
			
			ES2 -= 1;
		}

		XStartB = wi / 2;
		ES2 = gps.p.Bearing;
		if (FromOrSensor)
			ES2 = YawAngle;
		while (true) {
			int IS2 = (int) ES2;
			
			while (IS2 >= 360) IS2 -= 360;

			if (IS2 == 0 || IS2 == 45 || IS2 == 90 || IS2 == 135 || IS2 == 180
					|| IS2 == 225 || IS2 == 270 || IS2 == 315) {
				c.drawLine(XStartB, 0, XStartB, 20, p);
			} else {
				if (IS2 % 10 != 0)
					c.drawLine(XStartB, 0, XStartB, 5, p);
				else
					c.drawLine(XStartB, 0, XStartB, 10, p);
			}
			XStartB += 4;
			// The heading label is drawn once, when the right-hand tape passes the right edge.
			if (XStartB > wi) {
				p.setTextSize(TS + 10);

				if (FromOrSensor == false) {
					String bpt = String.format("%d°", (int) gps.p.Bearing);
					c.drawText(bpt, wi / 2 - 15, 55, p);
				} else {
					String bpt = String.format("%d°", (int) YawAngle);
					c.drawText(bpt, wi / 2 - 15, 55, p);
				}
				p.setTextSize(TS);
				break;
			}
			ES2 += 1;
		}

		c.translate(wi / 2, he / 2);
		c.rotate(rotation);

		// Map the pitch angle onto the screen height
		double pit = PitchAngle;
		pit += 90D;
		double ppit = (double) he * pit / 180D;
		ppit -= (he / 2);

		if (FromOrSensor)
			c.translate(0, (int) -ppit);

		c.drawLine(-wi / 2, 0, wi / 2, 0, p);

		String xx = new String("");

		// XYZMode values 0 to 4 pick the format; any other value leaves the text empty.
		if (Settings.XYZMode == 0) {
			xx = xx.concat(String.format("X: %f", GpsInformation.Current.p.x));
		}
		if (Settings.XYZMode == 4) {
			xx = xx.concat(String.format("X: %s",
					Func.ConvertXToDM(GpsInformation.Current.p.x)));
		}
		if (Settings.XYZMode == 1) {
			xx = xx + GpsInformation.d2s(GpsInformation.Current.p.x, 0);
		}
		if (Settings.XYZMode == 2) { // UTM
			xx = xx + Func.GetUTMX(GpsInformation.Current.p.x,
					GpsInformation.Current.p.y, Settings.UTMMode);
		}
		if (Settings.XYZMode == 3) {
			xx = xx.concat(String.format(
					"%s ",
					Func.OtherFormat(Settings.OtherMode,
							GpsInformation.Current.p.x,
							GpsInformation.Current.p.y, 0)));
		}

		// Only when a side reaches 500 is the size set to 25. Smaller canvases keep the size
		// already set on the paint.
		if (wi < 500 && he < 500) {
		} else {
			p.setTextSize(25);
		}

		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(xx, (float) 0, 30, p);

		String xx1 = new String("");

		if (Settings.XYZMode == 0) {
			xx1 = xx1.concat(String.format("Y: %f", GpsInformation.Current.p.y));
		}
		if (Settings.XYZMode == 4) {
			xx1 = xx1.concat(String.format("Y: %s",
					Func.ConvertXToDM(GpsInformation.Current.p.y)));
		}
		if (Settings.XYZMode == 1) {
			xx1 = xx1 + GpsInformation.d2s(GpsInformation.Current.p.y, 1);
		}
		if (Settings.XYZMode == 2) {
			xx1 = xx1 + Func.GetUTMY(GpsInformation.Current.p.x,
					GpsInformation.Current.p.y, Settings.UTMMode);
		}
		if (Settings.XYZMode == 3) {
			xx1 = xx1.concat(String.format(
					"%s ",
					Func.OtherFormat(Settings.OtherMode,
							GpsInformation.Current.p.x,
							GpsInformation.Current.p.y, 1)));
		}

		if (wi < 500 && he < 500) {
		} else {
			p.setTextSize(25);
		}

		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(xx1, (float) 0, 70, p);

		// Transforms are undone in reverse order of application, so the caller's canvas is
		// restored.
		if (FromOrSensor)
			c.translate(0, (int) ppit);

		c.rotate(-rotation);
		c.translate(-wi / 2, -he / 2);

		// Saved after drawing so the next call's rotation is the change since this one.
		CurDeg = gps.p.Bearing;
	}
}
