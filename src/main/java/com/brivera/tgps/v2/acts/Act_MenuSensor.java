/*
 * Lists every sensor the device reports, one row each with vendor, version, power draw, maximum
 * range and resolution, and opens a detail screen for the tapped row. onResume rebuilds the rows
 * each time unless Act_Main.ReturnToMain is set, in which case the screen closes at once. The
 * static SensorList is filled in the same loop as the rows, so a row position indexes the matching
 * sensor directly. ThisAct points to the instance only between onResume and onPause.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.hardware.Sensor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class Act_MenuSensor extends ListActivity {
	public static Act_MenuSensor ThisAct = null;
	public static List<Sensor> SensorList = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	MySimpleAdapter notes=null;
	
	public void CreateTheMenu() {
		ListView lv =  (ListView)findViewById(android.R.id.list);
		if(lv!=null) {
			Func.BGSet(this, lv, 2);
			registerForContextMenu(lv);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.clear();
			
			try {
				// Any throwable while reading the sensor list sets ReturnToMain and closes the
				// screen before an adapter is attached, so the list is left empty.
				SensorList = Act_Main.sm.getSensorList(Sensor.TYPE_ALL);
				
				for(int i=0; i<SensorList.size(); i++) {
					Sensor sensor = SensorList.get(i);
					
					MyListItem li = new MyListItem();
					li.n1 = sensor.getName();
					
					String details = new String("");
					// The second row line joins four CRLF-terminated lines; a power of 0.5 is
					// printed as "0.50 mA" after the prov_2 label.
					details += String.format("%s v. %d\r\n", sensor.getVendor(), sensor.getVersion());
					details += String.format("%s %.2f mA\r\n", getString(R.string.prov_2), sensor.getPower());
					details += String.format("R: %.2f\r\n", sensor.getMaximumRange());
					details += String.format("RSL: %.2f\r\n", sensor.getResolution());
					li.n2 = details;
					li.ib = R.drawable.sensors;
					li.x = null;
					list.add(li);
				}
			}catch(Throwable e) {
				Act_Main.ReturnToMain = true;
				finish();
				return;
			}
			
			notes = new MySimpleAdapter(this, R.layout.menurow, list);
			lv.setAdapter(notes);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Func.Localize(this);
	    Func.SetFull(this, true);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
	}
	
	@Override
	public void onPause() {
		ThisAct = null;
	    super.onPause();
    	
	}

	@Override
	public void onResume() {
	    super.onResume();
	    Func.ReleaseAdsIfTemp(this);
	    ThisAct = this;
	    if(Act_Main.ReturnToMain) finish();
	    else
	    {
	    	CreateTheMenu();
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//back click
		if(keyCode==KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) Func.Click(this);
		
		boolean handled = false;
		
		//menu closes the activity
		if(keyCode==KeyEvent.KEYCODE_MENU) {
			finish();
			handled = true;
		}
		else handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	@Override
	protected void onListItemClick (ListView listView, View v, int position, long id) {        
	    if(position<list.size()) {
	    	Func.Click(this);
	    	try {
	    		// The sensor is handed over through Act_Sensor's static field before that screen
	    		// starts; any failure is ignored and nothing opens.
	    		Act_Sensor.s = SensorList.get(position);
	    		Func.Start(this, Act_Sensor.class);
	    	}catch(Throwable e) {}
	    }
	}

}
