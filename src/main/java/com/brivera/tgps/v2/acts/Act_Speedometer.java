/*
 * Shows a RandomLayout keyed "Act_Speedometer" of MyView children and redraws them all when
 * UpdateFromLocation is called. Each creation sets Settings.Misc_ShowVerticalSpeed to 1. While
 * resumed, the screen registers as Act_Main.CurrentActivity, and it finishes on resume when
 * Act_Main.ReturnToMain is set. Menu and Search open Act_Menu and Act_MenuCatalog.
 */
package com.brivera.tgps.v2.acts;

import android.os.Bundle;
import android.view.KeyEvent;

import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyActivity;
import com.brivera.tgps.v2.util.RandomLayout;
import com.brivera.tgps.v2.views.MyView;

public class Act_Speedometer extends MyActivity {
	public static Act_Speedometer ThisAct = null;
	
	@Override
	public void UpdateFromLocation(){
    	// Every child of rl is cast to MyView, so a child of another type would make the cast
    	// throw. When rl is null, nothing is redrawn.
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
        
        // Written on every creation, so any earlier value of this setting is replaced whenever
        // this screen opens.
        Settings.Misc_ShowVerticalSpeed = 1;
        rl = new RandomLayout(this,"Act_Speedometer");
        setContentView(rl);
    }   
    
	@Override
	public void onPause(){
		// Cleared on pause and set on resume, so Act_Main.CurrentActivity names this screen only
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
		boolean ret = true;
		// Menu and Search are consumed after starting their screen. Back only adds a click and
		// then falls through to the default handler.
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
}
