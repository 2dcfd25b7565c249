/*
 * Shows a grid of six cells for switching between screens: main, satellites, flight, speedometer,
 * NMEA strings and an info list. The cells are rebuilt on each resume unless Act_Main.ReturnToMain
 * is set, in which case the screen finishes instead. A tap goes from onItemClick to
 * onListItemClick. That method either returns to the main screen or starts the matching activity.
 * ThisAct points to the instance only while it is resumed.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

public class Act_MenuView extends Activity implements AdapterView.OnItemClickListener {
	public static Act_MenuView ThisAct = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	MySimpleAdapter notes=null;
	
	public void CreateTheMenu() {
		GridView grid =  (GridView)findViewById(R.id.android_grid);
		if(grid!=null) {
			registerForContextMenu(grid);
			grid.setOnItemClickListener(this);
			list.clear();
			
			// The index i picks the title, subtitle and icon for each cell; cells 0 and 5 use the
			// same main icon.
			for(int i=0; i<6; i++) {
				try {
					MyListItem li = new MyListItem();
					if(i==0) li.n1 = getString(R.string.mb1_1);
					if(i==1) li.n1 = getString(R.string.mb1_2);
					if(i==2) li.n1 = getString(R.string.mb1_3);
					if(i==3) li.n1 = getString(R.string.mb1_4);
					if(i==4) li.n1 = getString(R.string.mb1_5);
					if(i==5) li.n1 = getString(R.string.mb1_6);
					
					if(i==0) li.n2 = getString(R.string.mb1_1s);
					if(i==1) li.n2 = getString(R.string.mb1_2s);
					if(i==2) li.n2 = getString(R.string.mb1_3s);
					if(i==3) li.n2 = getString(R.string.mb1_4s);
					if(i==4) li.n2 = getString(R.string.mb1_5s);
					if(i==5) li.n2 = getString(R.string.mb1_6s);
					
					if(i==0) li.ib = R.drawable.main;
					if(i==1) li.ib = R.drawable.satellite;
					if(i==2) li.ib = R.drawable.flight;
					if(i==3) li.ib = R.drawable.speed;
					if(i==4) li.ib = R.drawable.nmea;
					if(i==5) li.ib = R.drawable.main;
					li.n2 = null;
					li.x = null;
					list.add(li);
				}catch(Throwable e) {
					Act_Main.ReturnToMain = true;
					finish();
					return;
				}
			}
			
			notes = new MySimpleAdapter(this, R.layout.gridrow, list);
			grid.setAdapter(notes);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Func.Localize(this);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the position, is passed on as the cell index, so the cell-to-screen
		// mapping depends on the ids that MySimpleAdapter reports.
		onListItemClick(null, view, (int)id, 0);
	}

	protected void onListItemClick (GridView gridView, View v, int position, long id) {        
		if(position<list.size()) {
			Func.Click(this);
			
			// Cell 0 does not start Act_Main. It sets ReturnToMain and finishes, and screens that
			// check this flag on resume then close in turn.
			if(position==0) {
		    	Act_Main.ReturnToMain = true;
				finish();
			}
			else if(position==1) Func.Start(this, Act_Satellites.class);
			else if(position==2) Func.Start(this, Act_Flight.class);
			else if(position==3) Func.Start(this, Act_Speedometer.class);
			else if(position==4) Func.Start(this, Act_NmeaStrings.class);
			else if(position==5) Func.Start(this, Act_InfoList.class);
		}
	}
}
