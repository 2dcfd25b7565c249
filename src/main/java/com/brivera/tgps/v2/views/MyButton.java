/*
 * Draws a tappable button from an optional icon and a text label and hands touches to the listener
 * given at construction. The icon is decoded once in the constructor; whether it loaded, the Touch
 * flag and the box size then decide colors and layout in DrawButton.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class MyButton extends MyView implements View.OnTouchListener {

	public int DrawableID = 0;
	/**
	 * Starts at 1; 0 switches to the alternate colors, a light gray rounded backdrop behind an
	 * icon button and yellow text instead of blue.
	 */
	public int Touch = 0;
	private String Label = null;
	private OnTouchListener click = null;
		
	public MyButton(Context context, int id, int drawableId, String text, OnTouchListener listener)
	{
		super(context, id);
		
		// text must be non-null, because new String(null) throws here.
		Label = new String(text);
		DrawableID = drawableId;
		click = listener;
		Touch = 1;
		
		this.setOnTouchListener(this);
		// If decoding fails, Icon stays null and the button uses the text-only layout.
		try {
			Icon = BitmapFactory.decodeResource(context.getResources(), DrawableID);
		} catch (Throwable e) {
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Without a listener the touch is reported as unhandled.
		if(event != null && click != null)
			return click.onTouch(v, event);
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		DrawButton(canvas);
	}
	
	private Bitmap Icon = null;
	
	public void DrawButton(Canvas c) {
		RectF ru = GetRectF(true);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		if(Icon == null) {
			if(Touch == 0)
				p.setColor(Settings.ColorBlue);
			else
				p.setColor(Settings.ColorLtGray);
		}
		else
		{
			if(Touch == 0) {
				p.setColor(Settings.ColorLtGray);
				c.drawRoundRect(ru, 10, 10, p);
			}
		}
		
		if(Label != null) {
			// shrink the text until it fits the rectangle
			float TX = 25;
		    Rect bou = new Rect();
		    // Size starts at 25 and drops by 5 until the text fits the box width and height,
		    // ending at 5 at the latest: 25, 20, 15, 10, 5.
		    for(int i = 0 ; ; i++) {
		    	p.setTextSize(TX);
		    	p.getTextBounds(Label, 0, Label.length(), bou);
		    	if(bou.right < ru.right && bou.height() < ru.height())
		    		break;
		    	if(TX <= 5)
		    		break;
		    	TX -= 5;
		    }
		    int RequiredHeight = bou.bottom-bou.top;

		    p.setStyle(Paint.Style.STROKE);
			
			if(Touch == 0)
				p.setColor(Settings.ColorYellow);
			else
				p.setColor(Settings.ColorBlue);
			
			p.setTextAlign(Paint.Align.CENTER);
			int addi = 0;
			if(Icon == null)
				c.drawText(Label, Func.midx(ru), addi + ru.top + ((ru.bottom - ru.top) + RequiredHeight) / 2, p);
			else
			{
				// Wide boxes over 250 put the icon 20 pixels in from the left, centered
				// vertically, and the label 20 pixels after it with its baseline on the middle
				// line; narrower boxes of height 64 or less show only the centered label, and
				// narrower taller ones draw neither icon nor label here.
				if(ru.width() > 250) {
					addi = 0;
					p.setTextAlign(Paint.Align.LEFT);
					float X = ru.left + 20;
					float Y = Func.midy(ru) - Icon.getHeight() / 2;
					c.drawBitmap(Icon, X, Y, p);
					X += Icon.getWidth() + 20;
					Y = Func.midy(ru);
					c.drawText(Label, X, Y, p);
				} else if (!(ru.height() > 64)) {
					c.drawText(Label, Func.midx(ru), addi + ru.top + ((ru.bottom - ru.top) + RequiredHeight) / 2, p);
				}
			}
		}
	}
}
