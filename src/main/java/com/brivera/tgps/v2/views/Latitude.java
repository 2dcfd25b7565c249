/*
 * Draws the current position's latitude, the y value of GpsInformation.Current.p, as one line of
 * text inside a rounded outline box. DrawLatitude formats the value by Settings.XYZMode, shrinks
 * the font until the text fits the box, then draws it vertically centered.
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
import com.brivera.tgps.v2.util.Func;

public class Latitude extends MyView {
	public Latitude(Context context, int id) {
		super(context, id);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DrawLatitude(canvas);
	}

	public void DrawLatitude(Canvas c) {
		WAYPOINT w =  GpsInformation.Current.p;
		double Y = w.y;
	
		RectF ru = GetRectF(true);
	
		// draw latitude
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Settings.FGColor);
		c.drawRoundRect(ru, 3, 3, p);
		
		String xx = new String("");
		// Each of modes 0 to 4 sets the text once; any other mode leaves it empty, so only the box
		// is drawn.
		if(Settings.XYZMode == 0)
			xx = String.format("Y: %f", Y);
		if(Settings.XYZMode == 4)
			xx = String.format("Y: %s", Func.ConvertXToDM(Y));
		if(Settings.XYZMode == 1)
			xx = GpsInformation.d2s(Y, 1);
		if(Settings.XYZMode == 2)
			xx =  Func.GetUTMY(w.x, w.y, Settings.UTMMode);
		if(Settings.XYZMode == 3) {
			xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 1);
		}
		
		// shrink the text until it fits the rectangle
		float TX = (ru.bottom - ru.top) - 10;
		Rect bou = new Rect();
		// Sizes start at box height minus 10 and drop by 5, so a 60-pixel box tries 50, 45, 40 and
		// so on, stopping once the text clears the right edge after the 10-pixel left inset, or at
		// size 5 or below.
		for(int i = 0 ; ; i++) {
			p.setTextSize(TX);
			p.getTextBounds(xx, 0, xx.length(), bou);
	    	if(ru.left + 10 + bou.right < ru.right && bou.bottom < ru.bottom)
	    		break;
	    	if(TX <= 5)
	    		break;
	    	TX -= 5;
	    }
	    int RequiredHeight = bou.bottom-bou.top;
	    
		p.setColor(Settings.FGColor);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(xx, ru.left + 10, ru.top + ((ru.bottom - ru.top) + RequiredHeight) / 2, p);
	}
}
