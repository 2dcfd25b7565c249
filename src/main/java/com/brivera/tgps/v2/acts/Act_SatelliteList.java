/*
 * Shows one row per entry of GpsInformation.Current.Sats, with PRN, SNR, elevation, azimuth and
 * almanac/ephemeris flags, sorted and bound through MySimpleAdapter. onResume calls
 * AddSats(false), which also sets up the list view. A row tap opens Act_Satellites and finishes
 * this screen. If a first fill finds no satellites, the screen finishes and shows the no_satellite
 * message.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.SAT_INFORMATION;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class Act_SatelliteList extends ListActivity {
	public static Act_SatelliteList ThisActivity = null;
	/**
	 * Index of the last tapped row, with -1 meaning none. Building the options menu resets it.
	 */
	public static int SatelliteSelected = -1;
	MySimpleAdapter notes = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

	/**
	 * ReAdd true skips the view setup (context menu registration, background, single choice). It
	 * also skips the empty-list exit, so a refresh with no satellites keeps an empty screen open.
	 */
	public void AddSats(boolean ReAdd){
		ListView lv = (ListView) findViewById(android.R.id.list);
		if (lv == null) return;
		
		if(!ReAdd){		
			registerForContextMenu(lv);
			Func.BGSet(this, lv, 2);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		list.clear();
		
		try{
			// If Sats changes or holds a null during the loop, the catch stops the loop; the rows
			// gathered so far are still sorted and shown.
			for(int i=0;i<GpsInformation.Current.Sats.size();i++){
				SAT_INFORMATION s = GpsInformation.Current.Sats.get(i);
				
				MyListItem li = new MyListItem();				
				
				li.n1 = String.format("%s : %d",getString(R.string.sat),s.Prn);
				// Example: Prn 12, Snr 34.5, Ele 45.0 and Az 180.0 give the title "<sat> : 12" and
				// the line "<sat_snr>: 34.5 dB, <sat_ele>: 45.0°, <sat_azi>: 180.0°".
				li.n2 = String.format("%s: %.1f dB, %s: %.1f%s, %s: %.1f%s",getString(R.string.sat_snr),s.Snr,getString(R.string.sat_ele),s.Ele,"\u00b0",getString(R.string.sat_azi),s.Az,"\u00b0");
				
				if(s.Almanac){
					li.n2 += String.format("\nAlmanac: Y");
				}else{
					li.n2 += String.format("\nAlmanac: N");
				}
				
				if(s.Emepheris){
					li.n2 += String.format("\nEmepheris: Y");
				}else{
					li.n2 += String.format("\nEmepheris: N");
				}
				
				li.ib = R.drawable.white;
				// Green marks satellites used in the fix, white all others.
				if(s.InFix) li.ib = R.drawable.green;
				
				li.x = null;
				li.s = null;
				list.add(li);
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		
		// Rows are sorted with ItemComparator(2,0) before binding, so row positions no longer
		// match Sats indices.
		Collections.sort(list, new MyListItem.ItemComparator(2,0));

		notes = new MySimpleAdapter(this,R.layout.row, list);
        lv.setAdapter(notes);
        
        if(list.size() == 0 && !ReAdd){
        	finish();
        	Func.Msg(this, getString(R.string.no_satellite));
        }
	}
	
    @Override
    public void onCreate(Bundle icicle) {
    	Func.Localize(this);
    	Func.SetFull(this,true);

    	ThisActivity = this;
    	
        super.onCreate(icicle);
        setContentView(R.layout.list);
        
		setTitle(getString(R.string.mb2_5));
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e){
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
	    	Func.Click(this);
		}
		
        return super.onKeyDown(keyCode, e);
	}	
	
	@Override
	public void onResume() {
		super.onResume();

		Func.ReleaseAdsIfTemp(this);		
		
		if (Act_Main.ReturnToMain){
			finish();
		}else{
			ThisActivity = this;
			
			AddSats(false);
		}
  	}

	@Override
	public void onPause(){
		ThisActivity = null;
		super.onPause();
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.clear();
    	
    	SatelliteSelected = -1;
    	
        return super.onCreateOptionsMenu(menu);
    }	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,android.view.View v,ContextMenu.ContextMenuInfo menuInfo){
		if(SatelliteSelected >= list.size() || SatelliteSelected == -1) return;
		
		MyListItem li = list.get(SatelliteSelected);
		if(li == null) return;
		
		if(li.x == null) return;
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		if(lv == null) return;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return onContextItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		if(item != null){
			item.hasSubMenu();
		}
		return false;
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= list.size() || position == -1) return;
		
		SatelliteSelected = position;
		l.setItemChecked(position, true);
		
    	Func.Click(this);

		// Starting Act_Satellites and finishing here makes the two screens replace each other
		// rather than stack, since Act_Satellites does the same in reverse.
		Func.Start(this, Act_Satellites.class);
		this.finish();    	
    }
}
