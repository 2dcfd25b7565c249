/*
 * Draws the current position's longitude, the x value of GpsInformation.Current.p, in a rounded
 * outline box, formatted by Settings.XYZMode and shrunk to fit in the same way as the latitude
 * box.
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

public class Longitude extends MyView {
	public Context ct;

	public Longitude(Context context, int id) {
		super(context, id);
		ct = context;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DrawLongitude(canvas);
	}

	public void DrawLongitude(Canvas c) {
		WAYPOINT w =  GpsInformation.Current.p;
		double X = w.x;

		RectF ru = GetRectF(true);
		
		// draw longitude
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Settings.FGColor);
		c.drawRoundRect(ru, 3, 3, p);

		String xx = new String("");
		if(Settings.XYZMode == 0)
			xx = String.format("X: %f", X);
		if(Settings.XYZMode == 4)
			xx = String.format("X: %s", Func.ConvertXToDM(X));
		if(Settings.XYZMode == 1)
			xx = GpsInformation.d2s(X, 0);
		if(Settings.XYZMode == 2)
			xx =  Func.GetUTMX(w.x, w.y, Settings.UTMMode);
		if(Settings.XYZMode == 3) {
			xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 0);
		}

		// shrink the text until it fits the rectangle
		float TX = (ru.bottom - ru.top) - 10;
		Rect bou = new Rect();
		for(int i = 0 ; ; i++) {
			p.setTextSize(TX);
			p.getTextBounds(xx, 0, xx.length(), bou);
	    	// Fit means the text's right bound lies left of the box's right edge and its bottom
	    	// above the box's bottom; otherwise the size drops by 5, stopping at 5 or below.
	    	if(bou.right < ru.right && bou.bottom < ru.bottom)
	    		break;
	    	if(TX <= 5)
	    		break;
	    	TX -= 5;
	    }
	    int RequiredHeight = bou.bottom-bou.top;
	    
		p.setColor(Settings.FGColor);
		p.setTextAlign(Paint.Align.LEFT);
		// The baseline sits at the top plus half of box height plus text height: a 60-pixel box
		// with 20-pixel-tall text puts it 40 below the top, centering the glyphs.
		c.drawText(xx, ru.left + 10, ru.top + ((ru.bottom - ru.top) + RequiredHeight) / 2, p);
	}
}
