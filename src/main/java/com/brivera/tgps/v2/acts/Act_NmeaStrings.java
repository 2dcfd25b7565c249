/*
 * Shows a log of strings with the newest line at the top. On each resume, AddStrings empties the
 * list and attaches a fresh adapter. AddString is public, and the static ThisActivity exposes the
 * instance from onCreate or onResume until onPause, so other code can push lines while the screen
 * is visible. Taps on rows do nothing.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

public class Act_NmeaStrings extends ListActivity {
	public static Act_NmeaStrings ThisActivity = null;
	MySimpleAdapter notes=null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	public void AddStrings() {
		ListView lv =  (ListView)findViewById(android.R.id.list);
		if(lv!=null) {
			registerForContextMenu(lv);
			Func.BGSet(this, lv, 2);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.clear();
			notes = new MySimpleAdapter(this, R.layout.nmearow, list);
			lv.setAdapter(notes);
		}
	}
	
	public void AddString(String s) {
		ListView lv =  (ListView)findViewById(android.R.id.list);
		if(lv!=null) {
			// Once the list holds more than 100 lines it is dropped entirely rather than trimmed;
			// at 101 lines, the next call leaves just the new line.
			if(list.size()>100) { list.clear(); }
			
			MyListItem li = new MyListItem();
			li.n1 = new String(s);
			li.n2 = "";
			li.ib = R.drawable.file;
			
			// Inserting at index 0 keeps the newest line first, and a new adapter is built and set
			// for every line.
			list.add(0, li);
			notes = new MySimpleAdapter(this, R.layout.nmearow, list);
			lv.setAdapter(notes);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Func.Localize(this);
	    Func.SetFull(this, true);
	    ThisActivity = this;
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(getString(R.string.mb1_5));	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//back click
		if(keyCode==KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) Func.Click(this);
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Func.ReleaseAdsIfTemp(this);
	    // When ReturnToMain is set, the screen closes without registering ThisActivity or
	    // resetting the list.
	    if(Act_Main.ReturnToMain) finish();
	    else {
	    ThisActivity = this;
    	AddStrings();
	    }
	}
	
	@Override
    protected void onListItemClick (ListView listView, View view, int position, long id) {
	}
	
	@Override
	public void onPause() {
		ThisActivity = null;
	    super.onPause();
	}

}
