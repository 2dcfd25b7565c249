/*
 * Static helpers that draw a direction arrow rotated by rot degrees: a plain line when rad is
 * under 60, a two-triangle needle when CompassStyle is set, and otherwise an outlined or filled
 * arrowhead. Each overload translates and rotates the canvas, draws around the origin, then undoes
 * both in reverse order. This leaves the caller's transform unchanged.
 */
package com.brivera.tgps.v2.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.brivera.tgps.v2.settings.Settings;

public class Arrow {

	/**
	 * The pivot is half the rectangle's width and height, measured from the canvas origin rather
	 * than from re.left or re.top. When FromPath is set, the pivot is (rad, rad) instead.
	 */
	public static void Paint(Canvas c, RectF re, float rot, int rad, boolean Filled, boolean FromPath, boolean CompassStyle) {
		float XCenter = (re.right - re.left) / 2;
		float YCenter = (re.bottom - re.top) / 2;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Settings.FGColor);

		// Path arrows are blue unless map source type 2 is selected.
		if (FromPath && Settings.Maps_Source_Type != 2)
			p.setColor(Color.BLUE);

		Paint.Style sty1 = Paint.Style.STROKE;
		Paint.Style sty2 = Paint.Style.FILL;

		p.setStyle(sty1);
		p.setStyle(sty2);

		c.drawCircle(XCenter, YCenter, 3, p);
		
		if (FromPath)
			c.translate(rad, rad);
		else
			c.translate(XCenter, YCenter);
		
		int AHeight = 0;
		c.rotate(rot);

		// Shapes are chosen in order: rad under 60 beats CompassStyle, which beats Filled. With
		// rad 100 and no fill, the tip is at (0, -85), the wings at (±55, 85) and the notch at (0,
		// 15).
		if (rad < 60) {
			AHeight = 0;
			c.drawLine(0, AHeight, 0, 0 - rad, p);
		} else

		if (CompassStyle) {
			AHeight = -rad+15;
			p.setStyle(sty2);
			
			Path pa = new Path();
        	
			pa.moveTo(0, AHeight);
			pa.lineTo(15, 0);
			pa.lineTo(-15, 0);
			pa.lineTo(0, AHeight);
		
			c.drawPath(pa, p);
			
			AHeight = rad-15;
			p.setStyle(sty1);
			
			// The same Path gains a second triangle pointing to rad-15, so the stroked drawPath
			// below outlines both contours over the filled first one.
			pa.moveTo(0, AHeight);
			pa.lineTo(15, 0);
			pa.lineTo(-15, 0);
			pa.lineTo(0, AHeight);
		
			c.drawPath(pa, p);
			
		} else

		if (!Filled) {
				AHeight = 15;
				c.drawLine(0, AHeight, rad - 45, rad - 15, p);
				c.drawLine(0, AHeight, -rad + 45, rad - 15, p);

				c.drawLine(rad - 45, rad - 15, 0, -rad + AHeight, p);
				c.drawLine(-rad + 45, rad - 15, 0, -rad + AHeight, p);
		} else {
				AHeight = 15;
				p.setStyle(sty2);
				
				Path pa = new Path();
				
				pa.moveTo(0, AHeight);
				pa.lineTo(rad - 45, rad - 15);
				pa.lineTo(0, -rad + AHeight);
				pa.lineTo(-rad + 45, rad - 15);
				
				c.drawPath(pa, p);
		}
				
		// The rotation is undone before the translation because it was applied after it.
		c.rotate(-rot);
		if (FromPath)
			c.translate(-rad, -rad);
		else
			c.translate(-XCenter, -YCenter);
	}
	
	/**
	 * Takes its centre from the canvas size: the smaller half-dimension is used for both x and y.
	 * Non-path radii above 30 lose 30. For an 800x600 canvas with rad 100, the pivot is (300, 300)
	 * and rad becomes 70.
	 */
	public static void Paint(Canvas c, float rot, int rad, boolean Filled, boolean FromPath, boolean CompassStyle) {
		int wi = c.getWidth();
		int he = c.getHeight();
		
		int XCenter = wi/2;
		int YCenter = he/2;
		
		if (YCenter < XCenter)
			XCenter = YCenter;
		
		
		if (he < wi)
			wi = he;
		
		if (rad > 30 && !FromPath)
			rad = rad - 30;
		
		

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Settings.FGColor);

		if (FromPath && Settings.Maps_Source_Type != 2)
			p.setColor(Color.BLUE);

		Paint.Style sty1 = Paint.Style.STROKE;
		Paint.Style sty2 = Paint.Style.FILL;

		p.setStyle(sty1);
		p.setStyle(sty2);

		c.drawCircle(wi/2, wi/2, 3, p);
		
		if (FromPath)
			c.translate(rad, rad);
		else
			c.translate(XCenter, XCenter);
		
		int AHeight = 0;
		c.rotate(rot);

		if (rad < 60) {
			AHeight = 0;
			c.drawLine(0, AHeight, 0, 0 - rad, p);
		} else

		if (CompassStyle) {
			AHeight = -rad+15;
			p.setStyle(sty2);
			
			Path pa = new Path();
        	
			pa.moveTo(0, AHeight);
			pa.lineTo(15, 0);
			pa.lineTo(-15, 0);
			pa.lineTo(0, AHeight);
		
			c.drawPath(pa, p);
			
			AHeight = rad-15;
			p.setStyle(sty1);
			
			pa.moveTo(0, AHeight);
			pa.lineTo(15, 0);
			pa.lineTo(-15, 0);
			pa.lineTo(0, AHeight);
		
			c.drawPath(pa, p);
			
		} else

		if (!Filled) {
				AHeight = 15;
				c.drawLine(0, AHeight, rad - 45, rad - 15, p);
				c.drawLine(0, AHeight, -rad + 45, rad - 15, p);

				c.drawLine(rad - 45, rad - 15, 0, -rad + AHeight, p);
				c.drawLine(-rad + 45, rad - 15, 0, -rad + AHeight, p);
		} else {
				AHeight = 15;
				p.setStyle(sty2);
				
				Path pa = new Path();
				
				pa.moveTo(0, AHeight);
				pa.lineTo(rad - 45, rad - 15);
				pa.lineTo(0, -rad + AHeight);
				pa.lineTo(-rad + 45, rad - 15);
				
				c.drawPath(pa, p);
		}
				
		c.rotate(-rot);
		if (FromPath)
			c.translate(-rad, -rad);
		else
			c.translate(-XCenter, -XCenter);
	}
}
