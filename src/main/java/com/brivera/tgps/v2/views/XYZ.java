/*
 * Draws the current position as stacked text rows: X, Y, and Z, which is height or a grid-zone
 * value. A speed row is added when a track is running. The static DrawXYZ does the painting. The
 * view calls it with itself so the bounds come from the view, and other callers can pass a null
 * view and their own rectangle. Releasing a touch moves Settings.XYZMode to the next of five
 * formats (0 to 4, then back to 0) and redraws, so the next onDraw uses the new format.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GR87;

public class XYZ extends MyView implements OnTouchListener {
	public Context ct = null;
	
	/**
	 * Set to 0 while a finger is down and to 1 on release.
	 */
	int Touch = 1;
	
	public XYZ(Context context, int id) {
		super(context, id);
		ct = context;
		Touch = 1;
		setOnTouchListener(this);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    DrawXYZ(ct, canvas, this, null);
	}	
	
	public static void DrawXYZ(Context ct, Canvas c, MyView v, RectF ru) {
		WAYPOINT w = GpsInformation.Current.p;
		
		// A view's own bounds take priority over any rectangle passed in, so ru only matters when
		// v is null.
		if (v != null) ru = v.GetRectF(true);
		
		if (ru != null) {
			if (Func.IsWear(Act_Main.ThisAct)) {
				ru.right = c.getWidth();
				ru.bottom = c.getHeight();
			}
			
			if (ru.right != 0 && ru.bottom != 0) {		
				Paint p = new Paint();
				p.setAntiAlias(true);
				int BGC = Settings.ColorCyan;
				int FGC = Settings.FGColor;
				// A null view with a map source type other than 2 draws in plain blue instead of
				// the configured colours.
				if (v == null && Settings.Maps_Source_Type != 2) {
					BGC = Color.BLUE;
					FGC = Color.BLUE;
				}
					  
				p.setStyle(Style.FILL);
				p.setColor(BGC);
				
				p.setStyle(Style.STROKE);
				p.setColor(BGC);
				
				// The rounded frame is skipped on a watch, where the text fills the whole canvas.
				if (!Func.IsWear(Act_Main.ThisAct)) c.drawRoundRect(ru, 12, 12, p);
				
				p.setStyle(Style.FILL);
				p.setColor(FGC);
				
				// There are three rows normally. A running track with method 1 or 3 adds a speed
				// row and appends the bearing to the Z row. For example, a height of 200 with 4
				// rows gives RowHeight = 50.
				int rows = 3;
				if (Running.RunningTrack != null && (Running.RunningMethod == 3 || Running.RunningMethod == 1)) rows = 4;
				float RowHeight = (ru.bottom - ru.top) / rows;
						
				GR87.UTMResults u = null;
				// The grid conversion runs only in mode 2, and X, Y and Z all reuse its result.
				if (Settings.XYZMode == 2) u = GR87.XYToGR(w.x, w.y, Settings.UTMMode);
					  
				// X
				String xx = new String("");
				if (Settings.XYZMode == 0) xx += String.format("X: %f", w.x);
				if (Settings.XYZMode == 4) xx += String.format("X: %s", Func.ConvertXToDM(w.x));
				if (Settings.XYZMode == 1) xx += GpsInformation.d2s(w.x, 0);
				if (Settings.XYZMode == 2 && u != null) {
					if (Settings.UTMMode == 2) xx += GR87.Official(u.X, "A", ' ');
					else xx += String.format("%.3f", u.X);
				}
				if (Settings.XYZMode == 3) xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 0);
				// A zero coordinate is treated as no fix and replaces the text with the invalid
				// message, but only when a Context is available.
				if (w.x == 0 && ct != null) xx = ct.getString(R.string.invalid);
				// Each row's text is shrunk to fit a box 10 pixels narrower than the right edge
				// and one row high.
				Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, ru.right - 10, ru.bottom / rows));
						
				p.setTextSize(tt.nsz);
		        int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		        p.setTextAlign(Align.LEFT);
		        
				// Official grid output is right-aligned against the right edge. Otherwise rows are
				// left-aligned 10 pixels in.
				if (Settings.UTMMode == 2 && Settings.XYZMode == 2) {
					p.setTextAlign(Align.RIGHT);
					c.drawText(xx, ru.right - 10, ru.top + (ru.bottom - ru.top + RequiredHeight) / 2 - RowHeight, p);
				}
				else {
					// With four rows, each baseline sits at top + RowHeight*i + 5 + text height.
					// With three rows, the rows are centred: for top 0, bottom 150 and text height
					// 20, X sits at 35, Y at 85 and Z at 135.
					if (rows == 4) c.drawText(xx, ru.left + 10, ru.top + RowHeight * 0 + 5 + RequiredHeight, p);
					else c.drawText(xx, ru.left + 10, ru.top + (ru.bottom - ru.top + RequiredHeight) / 2 - RowHeight, p);
				}		  
				
				// Y
				xx = new String("");
				if (Settings.XYZMode == 0) xx += String.format("Y: %f", w.y);
				if (Settings.XYZMode == 4) xx += String.format("Y: %s", Func.ConvertXToDM(w.y));
				if (Settings.XYZMode == 1) xx += GpsInformation.d2s(w.y, 1);
				if (Settings.XYZMode == 2 && u != null) {
					if (Settings.UTMMode == 2) xx += GR87.Official(u.Y, "B", ' ');
					else xx += String.format("%.3f", u.Y);
				}
				if (Settings.XYZMode == 3) xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 1);
				if (w.y == 0 && ct != null) xx = ct.getString(R.string.invalid);
				tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, ru.right - 10, ru.bottom / rows));
						
				p.setTextSize(tt.nsz);
		        RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		        p.setTextAlign(Align.LEFT);
		        
				if (Settings.UTMMode == 2 && Settings.XYZMode == 2) {
					p.setTextAlign(Align.RIGHT);
					c.drawText(xx, ru.right - 10, ru.top + (ru.bottom - ru.top + RequiredHeight) / 2, p);
				}
				else {
					if (rows == 4) c.drawText(xx, ru.left + 10, ru.top + RowHeight * 1 + 5 + RequiredHeight, p);
					else c.drawText(xx, ru.left + 10, ru.top + (ru.bottom - ru.top + RequiredHeight) / 2, p);
				}						
				
				// Z
				xx = new String("");
				if (Settings.XYZMode != 2) {
					// Height is stored in metres. The factors convert it to feet or inches, for
					// example 100 m gives "Z: 328.1ft".
					if (Settings.DistanceModeViewShort == 2) xx += String.format("Z: %.1fft", w.z * 3.2808399200439453);
					else {
						if (Settings.DistanceModeViewShort == 1)  xx += String.format("Z: %.1fi", w.z * 39.37009811401367);
						else xx += String.format("Z: %.1fm", w.z);
					}
				}
				else {
					if (u != null && Settings.UTMMode != 2) xx += u.z;
				}
				if ((w.x == 0 || w.y == 0) && ct != null) xx = ct.getString(R.string.invalid);
			
				if (rows == 4) {
					float B = GpsInformation.Current.p.Bearing;
					// A zero GPS bearing falls back to the compass reading.
					if (B == 0) B = Func.CompassValue;
					if (Settings.BearingView == 1) xx += String.format(" - %.2fr", B * 0.017453293005625408);
					else xx += String.format(" - %.1f°", B);
				}
							
				tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, ru.right - 10, ru.bottom / rows));
				int zRequiredHeight = (int) (tt.re.bottom - tt.re.top);
				// The Z row uses the smaller of its own fitted size and the Y row's size, so it
				// never draws larger than Y. The speed row below inherits that same size and
				// height.
				if (RequiredHeight > zRequiredHeight) {
					RequiredHeight = zRequiredHeight;
					p.setTextSize(tt.nsz);
				}		
				
				p.setTextAlign(Align.LEFT);
				if (rows == 4) c.drawText(xx, ru.left + 10, ru.top + RowHeight * 2 + 5 + RequiredHeight, p);
				else c.drawText(xx, ru.left + 10, ru.top + RowHeight + (ru.bottom - ru.top + RequiredHeight) / 2, p);			
				
				if (rows == 4) {
					xx = GpsInformation.Current.p.speed.ToStringForView(-1);
					c.drawText(xx, ru.left + 10, ru.top + RowHeight * 3 + 5 + RequiredHeight, p);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (event != null) {
			int Action = event.getAction();
			// A press gives click feedback and redraws. The mode only changes on release.
			if (Action == MotionEvent.ACTION_DOWN) {
				Touch = 0;
				Func.Click(ct);
				invalidate();
				handled = true;
			}
			else if (Action == MotionEvent.ACTION_UP) {
				Touch = 1;
				
				// Cycle through the coordinate display modes
				if (Settings.XYZMode == 0) Settings.XYZMode = 1;
				else if (Settings.XYZMode == 1) Settings.XYZMode = 2;
				else if (Settings.XYZMode == 2) Settings.XYZMode = 3;
				else if (Settings.XYZMode == 3) Settings.XYZMode = 4;
				else Settings.XYZMode = 0;

				invalidate();
				handled = true;
			}
		}
		// Actions other than down and up are not consumed.
		return handled;
	}
}
