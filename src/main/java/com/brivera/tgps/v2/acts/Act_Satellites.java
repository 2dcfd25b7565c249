/*
 * Shows a RandomLayout keyed "Act_Satellites" whose children are MyView instances, and redraws
 * them whenever UpdateFromLocation is called. While resumed, the screen registers itself as
 * Act_Main.CurrentActivity. A touch down switches to Act_SatelliteList and finishes this screen.
 * The Menu and Search keys open Act_Menu and Act_MenuCatalog.
 */
package com.brivera.tgps.v2.acts;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyActivity;
import com.brivera.tgps.v2.util.RandomLayout;
import com.brivera.tgps.v2.views.MyView;

public class Act_Satellites extends MyActivity {
	public static Act_Satellites ThisAct = null;
	
	@Override
	public void UpdateFromLocation(){
    	// Every child of rl is cast to MyView, so a child of another type would throw
    	// ClassCastException. When rl is null, nothing is redrawn.
    	if(rl != null){
    		int nv = rl.getChildCount();
    		for(int i=0;i<nv;i++){    			
    			MyView mv = (MyView) rl.getChildAt(i);
    			mv.invalidate();
    		}
    	}
	}
	
    @Override
    public void onCreate(Bundle icicle) {
    	ThisAct = this;
    	Func.Localize(this);
    	Func.SetFull(this,false);
    	
        super.onCreate(icicle);
        
		setTitle(getString(R.string.mb2_5));
        rl = new RandomLayout(this,"Act_Satellites");
        setContentView(rl);
    }   
    
	@Override
	public void onPause(){
		// Cleared here and set in onResume, so Act_Main.CurrentActivity refers to this screen only
		// while it is in front.
		Act_Main.CurrentActivity = null;
		super.onPause();
	}		
	
	@Override
	public void onResume() {
		super.onResume();
		
		Act_Main.CurrentActivity = this;
		
		if(Act_Main.ReturnToMain) finish();
	}
	
	@Override
	public void onDestroy(){
		ThisAct = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e){		
		// Menu and Search are consumed after starting their screen. Back and all other keys go to
		// the default handler, so Back still closes the screen.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_MENU){
	    	Func.Click(this);
	    	Func.Start(this, Act_Menu.class);
	    }else{
	    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    		Func.Click(this);
	    	}
		
	    	if(keyCode == KeyEvent.KEYCODE_SEARCH){
	    		Func.Click(this);
	    		Func.Start(this, Act_MenuCatalog.class);
	    	}else{
	    		ret = super.onKeyDown(keyCode, e);
	    	}
	    }
		
        return ret;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e){		
		boolean ret = false;
		if(e != null){
			// Only ACTION_DOWN is handled and consumed; every other action returns false.
			if(e.getAction() == MotionEvent.ACTION_DOWN){
				ret = true;
				
		    	Func.Click(this);
		    	Func.Start(this, Act_SatelliteList.class);
		    	this.finish();
			}
		}
        return ret;
	}	
}
