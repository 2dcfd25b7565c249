/*
 * Shows either a stored full-screen bitmap or two live info panels. While sv holds a bitmap,
 * onDraw stretches it over the whole canvas; the first touch-down clears sv and invalidates, so
 * the next draw shows the panels. The panels are a position panel from XYZ and a second one chosen
 * by Running.RunningMethod, side by side across the top quarter in portrait and stacked in the
 * left 30% column in landscape.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.gps.Running;

public class MapX extends View implements View.OnTouchListener {
	public Context ct;
	/**
	 * Not assigned in this class except to clear it on touch.
	 */
	public Bitmap sv = null;
	Paint bp = new Paint();
	Rect dst = new Rect();
	RectF rux = new RectF();

	public MapX(Context context, AttributeSet attrs) {
		super(context, attrs);
		ct = context;
		setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event != null) {
			int Action = event.getAction();
			if(Action == MotionEvent.ACTION_DOWN)
				if(sv != null) {
					sv = null;
					this.invalidate();
				}
		}
		// Returns false so the touch is not consumed, even when it dismissed the bitmap.
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float WI = (float) canvas.getWidth();
		float HE = (float) canvas.getHeight();
		
		if(sv != null) {
			
			// dst left and top stay 0 from construction, so the bitmap spans from the origin to
			// the canvas size.
			dst.right = (int)WI;
			dst.bottom = (int)HE;
			canvas.drawBitmap(sv, null, dst, bp);
		} else {
			if(HE > WI) { // portrait
				rux.left = WI*0.01f;
				rux.top = HE*0.01f;
				rux.right = WI*0.48f;
				rux.bottom = HE*0.25f;
				XYZ.DrawXYZ(ct, canvas, null, rux);
	
				rux.left = WI*0.51f;
				rux.top = HE*0.01f;
				rux.right = WI*0.99f;
				rux.bottom = HE*0.25f;
				// Methods 1 and 2 get the record panel, 3 the TTT panel, anything else the TSC
				// panel.
				if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
					TTT.DrawTTTForRecord(canvas, null, rux);
				else {
					if (Running.RunningMethod == 3)
						TTT.DrawTTT(canvas, null, rux);
					else
						TSC.DrawTSC(canvas, null, rux, false);
				}
			}  else { // landscape
				rux.left = WI*0.01f;
				rux.top = HE*0.01f;
				rux.right = WI*0.30f;
				rux.bottom = HE*0.40f;
				XYZ.DrawXYZ(ct, canvas, null, rux);
	
				rux.left = WI*0.01f;
				rux.top = HE*0.45f;
				rux.right = WI*0.30f;
				rux.bottom = HE*0.85f;
				if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
					TTT.DrawTTTForRecord(canvas, null, rux);
				else {
					if (Running.RunningMethod == 3)
						TTT.DrawTTT(canvas, null, rux);
					else
						TSC.DrawTSC(canvas, null, rux, false);
				}
			}
		}
	}

}
