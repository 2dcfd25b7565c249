/*
 * Draws the current position's altitude as "Z: <value>" in a rounded outline inside the view's
 * rectangle, shrinking the text until it fits.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;

public class Altitude extends MyView {
	
	public Altitude(Context context, int _Layer) {
		super(context,_Layer);
		
	}

	@Override
	public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	DrawAltitude(canvas);
	}

	public void DrawAltitude(Canvas c) {
		WAYPOINT w = GpsInformation.Current.p;
		double Z = w.z;
		RectF ru = GetRectF(true);
		 
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Settings.FGColor);
		c.drawRoundRect(ru, 3, 3, p);

		String xx = new String("");
		
		xx = String.format("Z: %f",Z);
		
		// The text size starts 10 below the rectangle height and drops by 5 each pass. The loop
		// stops once the bounds fit or the size is 5 or less, so it always ends. For example, a
		// height of 42 tries 32, then 27, then 22.
		float TX = (ru.bottom - ru.top) - 10;
		
		int RequiredHeight = 0;
		
		// Shrink the text until it fits into the rectangle
		Rect bou = new Rect();
		while (true) {
			p.setTextSize(TX); 
			p.getTextBounds(xx, 0, xx.length(), bou);
			if ((bou.right < ru.right && bou.bottom < ru.bottom) || TX <= 5)
				break;
			
			TX = TX - 5;
		}
		
		RequiredHeight = bou.bottom - bou.top;
		
		
		p.setColor(Settings.FGColor);
		p.setTextAlign(Paint.Align.LEFT);
		
			// The baseline sits at top + (height + text height) / 2, which centres the measured
			// text vertically. It is inset 10 from the left edge.
			c.drawText(xx, ru.left + 10, ru.top + (ru.bottom - ru.top + RequiredHeight)/2, p);
		
		}

}
