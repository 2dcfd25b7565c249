/*
 * Shows a full-screen set of views laid out by RandomLayout under the key Act_Flight, and redraws
 * them on request through UpdateFromLocation. ThisAct exposes the live instance from creation to
 * destruction, while Act_Main.CurrentActivity points here only between resume and pause.
 */
package com.brivera.tgps.v2.acts;

import android.os.Bundle;
import android.view.KeyEvent;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyActivity;
import com.brivera.tgps.v2.util.RandomLayout;
import com.brivera.tgps.v2.views.MyView;

public class Act_Flight extends MyActivity 
{
	public static Act_Flight ThisAct = null;
	
	public void UpdateFromLocation()
	{		
		if (rl != null)
		{
			int nv = rl.getChildCount();
			// Every child is cast to MyView, so only MyView children may be placed in this layout;
			// invalidate only schedules a redraw.
			for(int i = 0; i < nv; i++)
			{
				MyView mv = (MyView)rl.getChildAt(i);
				
				mv.invalidate();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ThisAct = this;
		Func.Localize(this);
		Func.SetFull(this, false);

		super.onCreate(savedInstanceState);
		
		setTitle(this.getString(R.string.mb1_3));
		rl = new RandomLayout(this,"Act_Flight");
		
		setContentView(rl);
	}
	
	@Override
	public void onPause()
	{
		Act_Main.CurrentActivity = null;		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
					
		Act_Main.CurrentActivity = this;
		
		// While Act_Main.ReturnToMain is set, this screen closes as soon as it is resumed.
		if (Act_Main.ReturnToMain)
		{
			finish();
		}
	}
	
	@Override
	public void onDestroy()
	{				
		ThisAct = null;	
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu and Search are consumed here, and every other key goes to the superclass.
		boolean bRet = true;
		
		if ((keyCode == KeyEvent.KEYCODE_MENU)||(keyCode == KeyEvent.KEYCODE_BACK))		
			Func.Click(this);
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{ 
			Func.Start(this,Act_Menu.class);
		}
		else
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{ 
			Func.Click(this);
			Func.Start(this,Act_MenuCatalog.class);
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
