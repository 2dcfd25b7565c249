/*
 * Shows the current speed as one string sized to fill the area, and steps the speed display mode
 * on each touch release. DrawSpeed is static so it can draw into a view's own translated rect or
 * into a rect supplied by a caller that has no view.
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

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class Speed extends MyView implements View.OnTouchListener {

	public Speed(Context context,int ID) {
		super(context,ID);
		Touch=1;
		this.setOnTouchListener(this);
	}
	int Touch=1;
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		DrawSpeed(canvas, this, null);
	}
	public static void DrawSpeed(Canvas c, MyView v, RectF rux)	{
		WAYPOINT w = GpsInformation.Current.p;
		
		// A view's rect wins over rux; rux is used only when v is null, and it also switches the
		// text to left alignment.
		RectF ru = rux;
		if(v != null) {
			ru = v.GetRectF(true);
		}
		if(ru != null) {
			if(Func.IsWear(Act_Main.ThisAct))
			{
				ru.right			=	c.getWidth();
				ru.bottom		=	c.getHeight();
			}
			// Nothing is drawn while the rect has a zero right or bottom, as before SetTheLayout
			// has run.
			if(	ru.right != 0 && ru.bottom != 0 ) { 
				Paint p = new Paint();
				
				p.setAntiAlias(true);
				p.setTypeface(Typeface.SERIF);
				
				p.setStyle(Style.STROKE);
				p.setColor(Settings.FGColor);
				
				// Blue text when drawn without a view, unless the map source type is 2
				if(v == null && Settings.Maps_Source_Type != 2)  {
					p.setColor(Color.BLUE);
				}
				
				p.setStyle(Style.FILL);
				
				final String xx							=	w.speed.ToStringForView(-1);
				final Func.TSTF tt = Func.TextSizeToFit2(c, xx, p, new RectF(0, 0, ru.right, ru.bottom), 100);
				
				p.setTextSize(tt.nsz);
				
				final int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
				
				if(rux == null) {
					p.setTextAlign(Align.CENTER);
					// A baseline at top + (height + textHeight) / 2 centres the text vertically;
					// e.g. height 100 and text 40 put the baseline 70 below top.
					c.drawText(xx, Func.midx(ru), ru.top + (ru.bottom - ru.top + RequiredHeight) / 2, p);
				}
				else {
					p.setTextAlign(Align.LEFT);
					c.drawText(xx, ru.left, ru.top + (ru.bottom - ru.top + RequiredHeight) / 2, p);
				}
			}
		}
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		if(event!=null)
		{
			int Action = event.getAction();
			
			// Touch is 0 while pressed and 1 after release; the mode changes only on release.
			if(Action==MotionEvent.ACTION_DOWN)
			{
				Touch=0;
				Func.Click(ct);
				invalidate();
				return true;
			}else if(Action==MotionEvent.ACTION_UP)
			{
				Touch=1;

				// Cycle through the speed display modes
				if(	Settings.SpeedModeView < Settings.MaxSpeedModeView && Settings.SpeedModeView >=0) {
					Settings.SpeedModeView++;
				}
				else Settings.SpeedModeView=0;
				invalidate();
				return true;
			}
		}
		return false;
	}
}
