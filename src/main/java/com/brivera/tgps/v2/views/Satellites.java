/*
 * Draws a sky chart of the current satellites: two rings and one dot per satellite, blue when it
 * is in the fix and red otherwise, labelled with its two-digit PRN, with the whole chart turned
 * against the compass heading.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.SAT_INFORMATION;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class Satellites extends MyView {

	public Satellites(Context context,int ID) {
		super(context,ID);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		DrawSatellites(canvas);
	}
	
	public void DrawSatellites(Canvas c) {
		int wi = c.getWidth();
		int he = c.getHeight();
			
		int XCenter = wi / 2;
		int YCenter = he / 2;
				
		if (he < wi) {
			wi = he; //Square mode
		}
				
		if(Func.li == null) {
			Func.OrSensorGet(true, false); //Orientation Sensor
		}
		
		// Centring on the square's middle and turning by the negative compass value keeps the
		// chart's bearing steady as the device turns.
		c.translate(wi / 2, wi / 2);
		c.rotate(-Func.CompassValue);
				
		int rad = (wi/2)-20;
		Paint p=new Paint();
		p.setAntiAlias(true);
		
		p.setColor(Settings.FGColor);
		p.setStrokeWidth(2);
		
		p.setStyle(Style.STROKE);
		c.drawCircle(0, 0, rad, p);
		c.drawCircle(0, 0, rad-50, p);
		
		p.setStyle(Style.FILL);
		
		for(int i = 0; i < GpsInformation.Current.Sats.size(); i++) {
			SAT_INFORMATION si = GpsInformation.Current.Sats.get(i);
			WAYPOINT pp=new WAYPOINT(0.0,0.0);
			
			// Elevation 90 puts the dot at the centre and elevation 0 at wi/2 straight up; e.g. wi
			// = 400 and Ele = 45 give y = -100.
			pp.y=-(wi/2)*(90-si.Ele)/90.0;
				    
			// Rotating by the azimuth and undoing it at the end of the loop places each dot on its
			// bearing without shifting the next one.
			c.rotate((float) si.Az);
				    
			p.setColor(si.InFix ? Color.BLUE : Color.RED);

			c.drawCircle((float) pp.x, (float) pp.y, 20, p);
				    
			p.setColor(Color.WHITE);
			p.setTextSize(25);
			p.setTextAlign(Align.CENTER);
				
			String a=String.format("%02d",si.Prn);
			c.drawText(a,(float)pp.x,(float)pp.y+10,p);
				    
			c.rotate((float)-si.Az);
		}
	}
}
