/*
 * Builds one screen's set of display views, chosen by the activity name passed to the constructor,
 * and positions and draws them as a custom ViewGroup. The constructor calls one AddV_ method,
 * which clears the children and adds views whose x, y, w and h are picked from the screen's pixel
 * size and orientation. When the layout's bounds change, each child receives the parent's right
 * and bottom through SetTheLayout. dispatchDraw draws the children itself, casting each one to
 * MyView.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.views.Compass;
import com.brivera.tgps.v2.views.Flight;
import com.brivera.tgps.v2.views.MyView;
import com.brivera.tgps.v2.views.Satellites;
import com.brivera.tgps.v2.views.SatellitesSNR;
import com.brivera.tgps.v2.views.Speed;
import com.brivera.tgps.v2.views.Speedometer;
import com.brivera.tgps.v2.views.TSC;
import com.brivera.tgps.v2.views.XYZ;

public class RandomLayout extends ViewGroup {
	
	//====================
	public Context ct;
	
	//====================
	public String actn = new String("");
	
	public static float MapRotation = 0;
	
	//====================
	public RandomLayout(Context context_, String ActN) {
		super(context_);

		//====================
		ct = context_;
		// A null name leaves actn empty, so no branch below matches and the layout starts with no
		// views.
		if(ActN != null)
			actn = new String(ActN);
		
		setId(R.id.layout);
		
		//====================
        if(actn.equalsIgnoreCase("Act_Main")) {
        	AddV_Main();
        }
        if(actn.equalsIgnoreCase("Act_Satellites")) {
        	AddV_Sats();
        }
        if(actn.equalsIgnoreCase("Act_Flight")) {
        	AddV_Flight();
        }
        if(actn.equalsIgnoreCase("Act_Speedometer")) {
        	AddV_Speedometer();
        }


        Func.BGSet(null, this, 2);
	}
	
	//====================
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{		
		// Returning false lets every touch pass on to the child views instead of being taken by
		// this layout.
		return false;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The layout consumes no touch itself, so events no child uses go back up to the parent.
    	boolean isEventHandled = false;

   		return isEventHandled;
    }
    
	//====================
    private void AddV_MainLow() {
		// This is called only from AddV_Main, after removeAllViews, so it adds to an empty layout.
		// Portrait here means strictly taller than wide, so a square screen takes the landscape
		// branch, unlike AddV_Main where DH >= WE counts as portrait.
		int WE = ct.getResources().getDisplayMetrics().widthPixels;
		int DH = ct.getResources().getDisplayMetrics().heightPixels;
		
		if(DH > WE) { // PORTRAIT ==========
	        XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);			
			TSC vp2 = new TSC(ct, Settings.TSC_ID);
			Speed vp3 = new Speed(ct, Settings.SPEED_ID);
			Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
					
			vp0.x = -1;
			vp0.y = -1;
			vp0.w = -48;
			vp0.h = -25;
			
			vp2.x = -51;
			vp2.y = -1;
			vp2.w = -48;
			vp2.h = -25;
	        
			vp3.x = 0;
			vp3.y = -25;
			vp3.w = -100;
			vp3.h = -15;
	
			vp1.x = 0;
			vp1.y = -50;
			vp1.w = -100;
			vp1.h = -40;
			
			addView(vp0);
			addView(vp2);
			addView(vp3);
			addView(vp1);
			
		} else
		{ // LANDSCAPE =========
			XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);			
			TSC vp2 = new TSC(ct, Settings.TSC_ID);
			Speed vp3 = new Speed(ct, Settings.SPEED_ID);
			Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
			
			vp0.x = -1;
			vp0.y = -1;
			vp0.w = -30;
			vp0.h = -40;
			
			vp2.x = -1;
			vp2.y = -45;
			vp2.w = -30;
			vp2.h = -40;
	        
			vp3.x = -35;
			vp3.y = -5;
			vp3.w = -56;
			vp3.h = -10;
	
			vp1.x = -40;
			vp1.y = -15;
			vp1.w = -40;
			vp1.h = -70;
			
			addView(vp0);
			addView(vp2);
			addView(vp3);
			addView(vp1);
		}	
    }

    
	//====================
    private void AddV_MainHigh() {
		// This places the same four views with the same values as AddV_MainLow; on large screens
		// the only difference is Func.EnlargeTo, which AddV_Main sets just before this call.
		int WE = ct.getResources().getDisplayMetrics().widthPixels;
		int DH = ct.getResources().getDisplayMetrics().heightPixels;
		
		if(DH > WE) { // PORTRAIT ==========
	        XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);			
			TSC vp2 = new TSC(ct, Settings.TSC_ID);
			Speed vp3 = new Speed(ct, Settings.SPEED_ID);
			Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
					
			vp0.x = -1;
			vp0.y = -1;
			vp0.w = -48;
			vp0.h = -25;
			
			vp2.x = -51;
			vp2.y = -1;
			vp2.w = -48;
			vp2.h = -25;
	        
			vp3.x = 0;
			vp3.y = -25;
			vp3.w = -100;
			vp3.h = -15;
	
			vp1.x = 0;
			vp1.y = -50;
			vp1.w = -100;
			vp1.h = -40;
			
			addView(vp0);
			addView(vp2);
			addView(vp3);
			addView(vp1);
			
		} else
		{ // LANDSCAPE =========
			XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);			
			TSC vp2 = new TSC(ct, Settings.TSC_ID);
			Speed vp3 = new Speed(ct, Settings.SPEED_ID);
			Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
			
			vp0.x = -1;
			vp0.y = -1;
			vp0.w = -30;
			vp0.h = -40;
			
			vp2.x = -1;
			vp2.y = -45;
			vp2.w = -30;
			vp2.h = -40;
	        
			vp3.x = -35;
			vp3.y = -5;
			vp3.w = -56;
			vp3.h = -10;
	
			vp1.x = -40;
			vp1.y = -15;
			vp1.w = -40;
			vp1.h = -70;
			
			addView(vp0);
			addView(vp2);
			addView(vp3);
			addView(vp1);
		}	
    }


    
	//====================
    private void AddV_Main() {
    	
    	removeAllViews();
    	
    	//====================
		int WE = ct.getResources().getDisplayMetrics().widthPixels;
		int DH = ct.getResources().getDisplayMetrics().heightPixels;
		
		// The size class comes from the pixel dimensions. A 320x480 screen has a longer side under
		// 500 and goes to AddV_MainLow. A 1080x1920 screen has a shorter side of at least 720 and
		// goes to AddV_MainHigh. A 480x800 screen falls through to the placements below.
		if(Math.max(WE, DH) < 500) {
			AddV_MainLow();
		} else if(Math.min(WE, DH) >= 720) {
			// Func.EnlargeTo is set only in this branch and not reset in the others, so the other
			// branches keep whatever value it already had.
			Func.EnlargeTo = 45;
			AddV_MainHigh();
		} else {
		
			//====================
			if(DH >= WE) { // PORTRAIT
				//====================
				XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);
				
				vp0.x = 5;
				vp0.y = 15;
				vp0.w = -45;
				vp0.h = 150;
				
				addView(vp0);
	
				//====================
				TSC vp2 = new TSC(ct, Settings.TSC_ID);
				
				vp2.x = -55;
				vp2.y = 15;
				vp2.w = -42;
				vp2.h = 150;
				
				addView(vp2);
	
				//====================
				Speed vp3 = new Speed(ct, Settings.SPEED_ID);
				
				vp3.x = 0;
				vp3.y = 190;
				vp3.w = -95;
				vp3.h = 70;
		        if(DH < 500)
		        	vp3.h = 30;
				
				addView(vp3);
				
				//====================
				Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
				
				vp1.x = 0;
				vp1.y = 250;
				vp1.w = -100;
				// The compass takes all the height left below y = 250; on a 600x1024 portrait
				// screen that is 1024 - 250 = 774 pixels.
				vp1.h = DH - vp1.y;
				
		        if(DH >= 500)
		        	addView(vp1);
		        else { // Free space
					vp1.y = 170;
					
					int he = DH - vp1.y;
					vp1.w = he;
					vp1.h = he;
					
					addView(vp1);
				}
			
			}
			else // LANDSCAPE
			{
				//====================
				XYZ vp0 = new XYZ(ct, Settings.XYZ_ID);
				
				vp0.x = 5;
				vp0.y = 15;
				vp0.w = -30;
				vp0.h = 150;
				
				addView(vp0);
	
				//====================
				TSC vp2 = new TSC(ct, Settings.TSC_ID);
				
				vp2.x = 5;
				vp2.y = 180;
				vp2.w = -30;
				vp2.h = 150;
				
				addView(vp2);
	
				//====================
				Speed vp3 = new Speed(ct, Settings.SPEED_ID);
				
				vp3.x = -35;
				vp3.y = -5;
				vp3.w = -56;
				vp3.h = -10;
				
				addView(vp3);
	
				//====================
				Compass vp1 = new Compass(ct, Settings.COMPASS_ID);
				
				vp1.x = -40;
				vp1.y = -20;
				vp1.w = -60;
				vp1.h = -70;
				
				addView(vp1);
			}
        }
    }


    
	//====================
    private void AddV_Sats() {
		
    	// Like the other builders, this clears the old views first, so calling it again does not
    	// stack duplicate children.
    	removeAllViews();
    	
		//====================
		int WE = ct.getResources().getDisplayMetrics().widthPixels;
		int DH = ct.getResources().getDisplayMetrics().heightPixels;
		
		//====================
		if(DH >= WE) { // PORTRAIT
			//====================
			Satellites vp1 = new Satellites(ct, Settings.SATELLITES_ID);
			
			vp1.x = 0;
			vp1.y = 0;
			vp1.w = -100;
			vp1.h = -50;
			
			addView(vp1);

			//====================
			SatellitesSNR vp2 = new SatellitesSNR(ct, Settings.SATELLITESSNR_ID);
		
			vp2.x = 0;
			vp2.y = -70;
			vp2.w = -100;
			vp2.h = -30;
			
			addView(vp2);
		}
		else // LANDSCAPE
		{
			//====================
			Satellites vp1 = new Satellites(ct, Settings.SATELLITES_ID);
			
			vp1.x = 0;
			vp1.y = 0;
			vp1.w = -50;
			vp1.h = -100;
			
			addView(vp1);

			//====================
			SatellitesSNR vp2 = new SatellitesSNR(ct, Settings.SATELLITESSNR_ID);
		
			vp2.x = -70;
			vp2.y = 0;
			vp2.w = -30;
			vp2.h = -100;
			
			addView(vp2);
		}
    }
    

	//====================
    private void AddV_Speedometer() {
    	
    	removeAllViews();
    	
		//====================
		Speedometer vp1 = new Speedometer(ct, Settings.SPEED_ID);
		
		vp1.x = 0;
		vp1.y = 0;
		vp1.w = -100;
		vp1.h = -100;
		
		addView(vp1);

    }

	//====================
    private void AddV_Flight() {
    	
    	removeAllViews();
    	
		//====================
		Flight vp1 = new Flight(ct, Settings.FLIGHT_ID);
		
		vp1.x = 0;
		vp1.y = 0;
		vp1.w = -100;
		vp1.h = -100;
		
		addView(vp1);

    }

	//====================
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	for (int i = 0; i < this.getChildCount(); i++) {
    		// The cast requires every child to be a MyView; any other child makes drawing throw a
    		// ClassCastException.
    		MyView view = (MyView)this.getChildAt(i);
    		if(view != null) {
    			// Saving and restoring around each child keeps any clip or transform that child
    			// applies from reaching the next child.
    			canvas.save();
    			// skip children lying completely outside the clip
    			if(!canvas.quickReject(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), Canvas.EdgeType.BW)) {
	    			view.draw(canvas);
    			}
    			canvas.restore();
    		}
    	}   	
    }
    

	//====================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Only the default ViewGroup measuring runs, and it measures no child.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
	//====================
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // SetTheLayout runs only when this layout's bounds changed; otherwise no child is
        // re-placed in this pass.
        if (changed) {
        	for (int i = 0; i < this.getChildCount(); i++) {
        		MyView view = (MyView)this.getChildAt(i);
        		if(view != null) {
        			// Right and bottom equal this layout's width and height only while its left
        			// and top are 0.
        			view.SetTheLayout(right, bottom);
        			view.invalidate();
        		}
        	}
        }
    }
}
