/*
 * Draws every speed display mode at once for both speed and vspeed of the current GPS point.
 * DrawSpeedometer splits its area into two regions and calls DrawAllSpeeds on each. DrawAllSpeeds
 * writes one line per mode index from 0 to MaxSpeedModeView, each text fitted to its slot. Like
 * Speed.DrawSpeed it draws into a view's rect or a caller's rect, and its touch handler handles no
 * events.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class Speedometer extends MyView implements View.OnTouchListener {
	public Speedometer(Context context,int ID) {
		super(context,ID);
		Touch=1;
		this.setOnTouchListener(this);
	}
	int Touch=1;
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		DrawSpeedometer(canvas, this, null);
	}
	
	/**
	 * With Column false each mode gets an equal row; with Column true the modes split into a left
	 * column of the first Max / 2 and a right column of the rest, the row height using the integer
	 * Max / 2.
	 */
	public static void DrawAllSpeeds(WAYPOINT.Speed sp, Canvas c, RectF ru, Paint p, boolean Column) {
		int Max = Settings.MaxSpeedModeView + 1;
		
		if(Column == true) {
			float AvailableHeight	= 	ru.bottom - ru.top;
			float AvailableHeightP	=	AvailableHeight / ((Max) / 2);
			
			int i;
			
			// First half in the left column
			for(i = 0; i < Max / 2; i++) {
				String xx							=	sp.ToStringForView(i);
				// The fit box is half the rect's width less 5, so each column's text stays within
				// its own half.
				Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, (ru.right - ru.left) / 2 - 5, ru.top + (i + 1) * AvailableHeightP));
				
				p.setTextSize(tt.nsz);
				
				int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
				
				p.setTextAlign(Align.LEFT);
				c.drawText(xx, ru.left + 5, ru.top + (i + 1) * AvailableHeightP - RequiredHeight / 2, p);
			}
			
			// Second half in the right column
			for(i = Max / 2; i < Max; i++) {
				String xx							=	sp.ToStringForView(i);
				Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, (ru.right - ru.left) / 2 - 5, ru.top + (i + 1) * AvailableHeightP));
				
				p.setTextSize(tt.nsz);
				
				int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
				
				p.setTextAlign(Align.LEFT);
				c.drawText(xx, ru.left + (ru.right - ru.left) / 2 + 5, ru.top + (i - 2) * AvailableHeightP - RequiredHeight / 2, p);
			}
		} else {
			float AvailableHeight	= 	ru.bottom - ru.top;
			float AvailableHeightP	=	AvailableHeight / (Settings.MaxSpeedModeView + 1);
			
			for(int i = 0; i < Max; i++) {
				String xx							=	sp.ToStringForView(i);
				Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, ru.right - 5, ru.top + (i + 1) * AvailableHeightP));
				
				p.setTextSize(tt.nsz);
				
				int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
				
				p.setTextAlign(Align.LEFT);
				// Each baseline sits half the text height above the bottom of row i at top + (i +
				// 1) rows; e.g. rows 25 high and text 10 high put row 0's baseline at top + 20.
				c.drawText(xx, ru.left + 5, ru.top + (i + 1) * AvailableHeightP - RequiredHeight / 2, p);
			}
		}
	}
	
	public static void DrawSpeedometer(Canvas c, MyView v, RectF rux) {
		WAYPOINT w = GpsInformation.Current.p;
		
		RectF ru = rux;
		if(v != null) {
			ru = v.GetRectF(true);
		}
		if(ru != null) {
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			p.setTypeface(Typeface.SERIF);
			
			p.setStyle(Style.STROKE);
			p.setColor(Settings.FGColor);
			
			// Blue text when drawn without a view, unless the map source type is 2
			if(v == null && Settings.Maps_Source_Type != 2)  {
				p.setColor(Color.BLUE);
			}
			
			// A wide rect puts the two groups side by side and a tall one stacks them. The
			// fractions scale the right or bottom coordinate, which is the width or height when
			// the rect starts at 0 as GetRectF(true) returns; e.g. 400 by 200 gives speed 0..180
			// and vspeed 200..400.
			if(ru.width() > ru.height()) {
				RectF ru2	=	new RectF(ru);
				
				ru2.right  *= 0.45F;
				
				DrawAllSpeeds(w.speed, c, ru2, p, false); //First
				
				RectF ru3	=	new RectF(ru);
				ru3.left	=	ru3.right * 0.5F;
				
				DrawAllSpeeds(w.vspeed, c, ru3, p, false); //Second
			} else {
				RectF ru2	=	new RectF(ru);
				ru2.bottom  *= 0.45F;
				
				DrawAllSpeeds(w.speed, c, ru2, p, true); //First
				
				RectF ru3	=	new RectF(ru);
				// The lower group spans 50% to 95% of the height, leaving a margin at the bottom.
				ru3.top		=	ru3.bottom * 0.5F;
				ru3.bottom *= 0.95F;
				
				DrawAllSpeeds(w.vspeed, c, ru3, p, true); //Second
			}
		}
	}
	/**
	 * Returning false passes every touch on, so the listener set in the constructor does nothing.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		return false;
	}
}
