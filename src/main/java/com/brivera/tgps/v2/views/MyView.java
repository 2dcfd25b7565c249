/*
 * A base View whose position and size come from the public x, y, w and h values, where a
 * non-negative value is pixels and a negative one is a percentage of the size given to
 * SetTheLayout. SetTheLayout resolves them into the private layout fields and lays the view out.
 * GetRect, GetRectF and TransformCanvas read those fields, so they give zeros until SetTheLayout
 * has run. onDraw shifts the canvas to the layout origin, which subclasses get by calling
 * super.onDraw first.
 */
package com.brivera.tgps.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

public class MyView extends View {
	public Context ct;
	
	public int x;
	public int y;
	public int w;
	public int h;
	
	public MyView(Context context,int ID) {
		super(context);

		this.ct=context;

		setId(ID);
		
		x=0;y=0;w=0;h=0;
			    
		// Use a software layer on API 11 and above
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {try {APILevel11.checkAvailable();APILevel11 le=new APILevel11();le.Set(this);} 
	    catch (Throwable ex) {ex.printStackTrace();}}
		
	}
	/**
	 * With Translated true the rect starts at 0,0 to match the translated canvas; otherwise it
	 * sits at the layout position in the parent's coordinates.
	 */
	public Rect GetRect(boolean Translated)
	{
		Rect		ru=new Rect();
		
		if(Translated)
		{
			ru.left=0;
			ru.top=0;
			ru.right=layoutWidth;
			ru.bottom=layoutHeight;
		}else
		{
			ru.left=layoutLeft;
			ru.top=layoutTop;
			ru.right=layoutLeft+layoutWidth;
			ru.bottom=layoutTop+layoutHeight;
		}
		return ru;
	}
	public RectF GetRectF(boolean Translated)
	{
		RectF		ru=new RectF();
		
		if(Translated)
		{
			ru.left=0;
			ru.top=0;
			ru.right=layoutWidth;
			ru.bottom=layoutHeight;
		}else
		{
			ru.left=layoutLeft;
			ru.top=layoutTop;
			ru.right=layoutLeft+layoutWidth;
			ru.bottom=layoutTop+layoutHeight;
		}
		return ru;
	}
	
	private int layoutWidth;
	private int layoutHeight;
	private int layoutLeft;
	private int layoutTop;
	

	@Override
	public void onDraw(Canvas c) {
		
		TransformCanvas(c, false);
		
	}
	/**
	 * Example: with wi = 800, x = -25 gives layoutLeft 200 while x = 30 stays 30 pixels, and w =
	 * -50 gives a width of 400.
	 */
	public void SetTheLayout(int wi,int he)
	{
		// Negative values are percentages of the available size
		layoutLeft = (x >= 0) ? x : (int)(wi * ((float)-x / 100));
		layoutTop = (y >= 0) ? y : (int)(he * ((float)-y / 100));
		
		layoutWidth = (w >= 0) ? w : (int)(wi * ((float)-w / 100));
		layoutHeight = (h >= 0) ? h : (int)(he * ((float)-h / 100));
		
		this.layout(layoutLeft, layoutTop, layoutLeft+layoutWidth, layoutTop+layoutHeight);
	}
	
	/**
	 * With Rotate true the origin moves to the layout centre, for drawing that turns around the
	 * middle; otherwise it moves to the top-left corner.
	 */
	public void TransformCanvas(Canvas c,boolean Rotate)
	{
		if(Rotate == false) {
			c.translate(layoutLeft, layoutTop);
		} else {
			c.translate(layoutLeft + layoutWidth / 2, layoutTop + layoutHeight / 2);
		}
	}
    /**
     * Its static initializer throws below Honeycomb, so checkAvailable forces that check before
     * Set runs, and the constructor's Throwable catch absorbs the error.
     */
    public static class APILevel11 {
        // This will fail at runtime if the device is pre 3.0
        @SuppressLint("InlinedApi")
		void Set(View v) { v.setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        public static void checkAvailable() {}

        static {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) throw new Exception();
            } catch(Exception ex) { throw new RuntimeException(ex); }
        }
    }
}
