/*
 * Shows a snapshot of the current GPS fix as label/value rows: time, longitude, latitude,
 * altitude, speed, satellites with accuracy, and today's sunrise and sunset at the fix position.
 * AddInfo reads GpsInformation.Current and rebuilds the whole list on each call, which onResume
 * makes every time the screen returns. ThisActivity is set only between resume and pause, so it
 * points at a visible screen only.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.tgps.v2.util.SunriseSunset;
import com.brivera.tgps.v2.views.TTT;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Act_InfoList extends ListActivity 
{	
	public static Act_InfoList ThisActivity = null;
	
	MySimpleAdapter notes = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	/**
	 * Passing true for ReAdd skips the one-time view setup and only refills the rows.
	 */
	public void AddInfo(boolean ReAdd)
	{
		ListView lv = (ListView)findViewById(android.R.id.list);
		if (lv!=null)
		{	
			if (!ReAdd)
			{
				registerForContextMenu(lv);						
				Func.BGSet(this,lv,2);
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			
			list.clear();
			
			// If reading the fix throws partway through, the rows added so far are still shown,
			// because the adapter is set after the catch.
			try
			{
				WAYPOINT w = GpsInformation.Current.p;
				
				MyListItem li;	
				
				li = new MyListItem();
				li.n1 = getString(R.string.time);
				li.n2 = TTT.GetTimeString();
				list.add(li);
				
				li = new MyListItem();
				li.n1 = getString(R.string.longitude);
				li.n2 = w.ToString(false,true,0, -1);
				list.add(li);
				
				li = new MyListItem();
				li.n1 = getString(R.string.latitude);
				li.n2 = w.ToString(false,true,1, -1);
				list.add(li);
				
				li = new MyListItem();
				li.n1 = getString(R.string.altitude);
				li.n2 = w.ToString(false,true,2, -1);
				list.add(li);				
				
				li = new MyListItem();
				li.n1 = getString(R.string.speed);
				li.n2 = w.speed.ToStringForView(-1);				
				list.add(li);
				
				li = new MyListItem();
				li.n1 = getString(R.string.sat);
				// With 7 satellites used out of 12 known and an accuracy of 3.46, the value reads
				// 7/12 - 3.5 m, followed by the localized accuracy word.
				li.n2 = String.format("%d/%d - %.1f m %s",GpsInformation.Current.nSat,GpsInformation.Current.Sats.size(),
													GpsInformation.Current.Accuracy,getString(R.string.accuracy) ); 				
				list.add(li);
				
				{
					long ms = System.currentTimeMillis();
					Calendar c = new GregorianCalendar();
					c.setTimeInMillis(ms);  
					Date d = c.getTime();
				   
					// Sunrise and sunset are computed for the current moment at the fix position,
					// passing w.y before w.x.
					SunriseSunset s = new SunriseSunset(w.y, w.x, d, 0.0);        
					Date sr = s.getSunrise();
					Date ss = s.getSunset();
						
					li = new MyListItem();
					li.n1 = getString(R.string.sunrise);
					li.n2 = "";
					
					// A null time leaves the value blank; otherwise it is shown in the device time
					// zone as 24-hour HH:mm:ss, so 6:05:09 becomes 06:05:09.
					if (sr != null)
						li.n2 = String.format("%02d:%02d:%02d",sr.getHours(),sr.getMinutes(),sr.getSeconds()); 
					list.add(li);
						
					li = new MyListItem();
					li.n1 = getString(R.string.sunset);
					li.n2 = "";
						
					if (ss != null)					
						li.n2 = String.format("%02d:%02d:%02d",ss.getHours(),ss.getMinutes(),ss.getSeconds());
					list.add(li);						
				}
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
			
			notes = new MySimpleAdapter(this,R.layout.row,list);
			lv.setAdapter(notes);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		Func.Localize(this);
		Func.SetFull(this, true);
		
		ThisActivity = this;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);
		
		setTitle(getString(R.string.mb1_6));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_MENU)||(keyCode == KeyEvent.KEYCODE_BACK))		
			Func.Click(this);
		
		return super.onKeyDown(keyCode, event);
	}
    
    public void onResume()
	{   	
    	super.onResume();
		
    	Func.ReleaseAdsIfTemp(this);
    	
    	if (Act_Main.ReturnToMain)
		{
			finish();
		}
    	else
    	{
    		ThisActivity = this;
    		AddInfo(false);
    	}
    }
	
	public void onPause()
	{
		// Cleared on pause so that ThisActivity never points at a screen that is out of the
		// foreground.
		ThisActivity = null;
		super.onPause();		
	}		
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Func.Click(this);
	}	
}
