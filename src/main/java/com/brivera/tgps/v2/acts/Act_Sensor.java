/*
 * Shows the latest reading of the static sensor s, one row per value. onResume registers this
 * listener with Act_Main.sm at SENSOR_DELAY_UI, and onPause unregisters it. Each onSensorChanged
 * copies the event values and calls CreateTheMenu, which rebuilds the rows with a new adapter.
 * With s null, the screen finishes on resume.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

public class Act_Sensor extends ListActivity implements SensorEventListener {
	public static Act_Sensor ThisAct = null;
	/**
	 * Read on every resume and by CreateTheMenu; a null value finishes the screen.
	 */
	public static Sensor s = null;
	
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	MySimpleAdapter notes = null;
	
	/**
	 * Copy of the last event's values. It is null before the first event and after an event with
	 * zero values.
	 */
	float [] values = null;
	
	/**
	 * Runs on resume and again for every sensor event, recreating all rows and the adapter each
	 * time.
	 */
	public void CreateTheMenu(){
		ListView lv = (ListView) findViewById(android.R.id.list);
		if (lv == null) return;
		
		Func.BGSet(this,lv,2);

		registerForContextMenu(lv);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		
		list.clear();	
		
		setTitle(getString(R.string.mb0_4));
		
		if(s == null){
			finish();
			return;
		}
		
		// Before the first event values is null. The list is then left cleared and no adapter is set.
		if(values == null) return;		

		try{		
			for(int i=0;i<values.length;i++){
				MyListItem li = new MyListItem();				
				// Rows are numbered from 1, so values[0] becomes "<value> 1". %f prints six
				// decimals: 9.81 shows as 9.810000.
				li.n1 = String.format("%s %d",getString(R.string.value),i+1);
				li.n2 = String.format("%f",values[i]);
				li.ib = R.drawable.file;
				
				list.add(li);
			}
		}catch(Throwable ex){
			// A failure while building rows sets Act_Main.ReturnToMain. The other screens here
			// that test this flag then finish on their next resume as well.
			Act_Main.ReturnToMain = true;
			finish();
			return;
		}
				
		notes = new MySimpleAdapter(this,R.layout.menurow, list);
        lv.setAdapter(notes);																				
	}	
	
    @Override
    public void onCreate(Bundle icicle) {
    	Func.Localize(this);
    	Func.SetFull(this,true);
        super.onCreate(icicle);
        setContentView(R.layout.list);
        
		setTitle(getString(R.string.mb0_4));
    }	
	
	@Override
	public void onPause(){
		ThisAct = null;
		// Any failure while unregistering, such as a null s, is ignored so that super.onPause
		// still runs.
		try{
			Act_Main.sm.unregisterListener(this,s);
		}catch(Throwable ex){
		}
		super.onPause();
	}	
	
	@Override
	public void onResume() {
		super.onResume();

		Func.ReleaseAdsIfTemp(this);
		
		ThisAct = this;

		if (Act_Main.ReturnToMain || s == null){			
			finish();
		}else{
			Act_Main.sm.registerListener(this, s,SensorManager.SENSOR_DELAY_UI);
			CreateTheMenu();
		}
  	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e){
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
			Func.Click(this);
		}

		boolean ret = true;
		// Menu closes the screen itself and consumes the key. Back goes to the default handler.
		if(keyCode == KeyEvent.KEYCODE_MENU){
	    	finish();
	    }else{
	    	ret = super.onKeyDown(keyCode, e);
	    }
		
        return ret;
	}	
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= list.size()) return;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){
    	
    }	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	    if (event.values.length==0){
				values = null;
		}else{
			// Values are copied into a new array, so the reading is kept after the callback
			// returns.
			values = new float[event.values.length];
			for(int i=0;i<event.values.length;i++){
				values[i] = event.values[i];
			}
		}
		
		CreateTheMenu();
	}
}
