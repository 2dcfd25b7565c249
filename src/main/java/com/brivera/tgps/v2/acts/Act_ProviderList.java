/*
 * Builds a list screen of location providers. onResume calls AddProviders, which reads each
 * provider name from Act_Main.lm and builds a multi-line text block for it: enabled state,
 * Criteria accuracy and power levels, yes/no capability flags and the last known fix. The rows are
 * bound through MySimpleAdapter. A row click stores its index in the static ProviderSelected and
 * opens the context menu. Choosing mg_select there copies that row's name into Settings.Provider,
 * restarts GpsInformation.Current and rebuilds the list.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists every location provider from Act_Main.lm as one row showing its state, capabilities and
 * last fix. Tapping a row opens a context menu that can make it the active provider.
 */
public class Act_ProviderList extends ListActivity {
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it holds this screen only while it
	 * is in the foreground.
	 */
	public static Act_ProviderList ThisActivity = null;
	/**
	 * Index into list of the last clicked row, with -1 meaning none. Because it is static and can
	 * outlive a rebuild, every reader checks it against list.size() before use.
	 */
	public static int ProviderSelected = -1;
	MySimpleAdapter notes = null;
	/**
	 * Cleared and refilled by each AddProviders call. Its indices follow the order of
	 * getAllProviders, minus any provider whose getProvider returned null.
	 */
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

	/**
	 * Rebuilds every row from the current LocationManager state on each resume and after a
	 * provider switch. If the list view is missing, it returns before clearing, leaving the old
	 * rows in place.
	 */
	public void AddProviders(){
		ListView lv = (ListView) findViewById(android.R.id.list);
		if (lv == null) return;
		
		registerForContextMenu(lv);
		Func.BGSet(this, lv, 2);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		list.clear();
		
		try {
			List<String> AllProviders = Act_Main.lm.getAllProviders();
			if(AllProviders == null) return;
		
			// A provider for which getProvider returns null gets no row, so later row positions
			// shift down by one.
			for(int i=0;i<AllProviders.size();i++){
				LocationProvider p = Act_Main.lm.getProvider(AllProviders.get(i));
				if(p != null){
					String tmp = new String("");
					
					if(Act_Main.lm.isProviderEnabled(AllProviders.get(i))){
						tmp += "On\r\n";
					} else {
						tmp += "Off\r\n";
					}
					
					// Accuracy and power are mapped to Criteria constant names, and any other
					// value shows "?". Example: a provider reporting ACCURACY_FINE adds the line
					// "<prov_1 text>: ACCURACY_FINE".
					int a = p.getAccuracy();
					String ac="?";
					if(a == Criteria.ACCURACY_COARSE) ac = "ACCURACY_COARSE";
					if(a == Criteria.ACCURACY_FINE) ac = "ACCURACY_FINE";
					tmp += String.format("%s: %s\n",getString(R.string.prov_1),ac);
					
					a = p.getPowerRequirement();
					ac="?";
					if(a == Criteria.POWER_LOW) ac = "POWER_LOW";
					if(a == Criteria.POWER_MEDIUM) ac = "POWER_MEDIUM";
					if(a == Criteria.POWER_HIGH) ac = "POWER_HIGH";				
					tmp += String.format("%s: %s\n",getString(R.string.prov_2),ac);					
					
					// Each boolean capability adds one "<label>: Y" or "<label>: N" line, with
					// labels taken from the string resources prov_3 to prov_9.
					if(p.hasMonetaryCost()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_3));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_3));
					}
					
					if(p.requiresCell()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_4));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_4));
					}
					
					if(p.requiresNetwork()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_5));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_5));
					}

					if(p.requiresSatellite()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_6));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_6));
					}
					
					if(p.supportsAltitude()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_7));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_7));
					}	
					
					if(p.supportsBearing()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_8));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_8));
					}
					
					if(p.supportsSpeed()){
						tmp += String.format("%s: Y\n",getString(R.string.prov_9));
					}else{
						tmp += String.format("%s: N\n",getString(R.string.prov_9));
					}
					
					// Reading the last fix can throw, for example a SecurityException without
					// location permission. The empty catch then leaves the row with only the
					// capability lines.
					try{
						Location lastFix = Act_Main.lm.getLastKnownLocation(p.getName());
						if(lastFix != null){
							// Longitude is printed before latitude, as X then Y, with five
							// decimals; altitude, bearing and speed get two. Example: lon 13.4,
							// lat 52.5, alt 34 gives "X Y Z: 13.40000 52.50000 34.00".
							tmp += String.format("X Y Z: %.5f %.5f %.2f\n",lastFix.getLongitude(),lastFix.getLatitude(),lastFix.getAltitude());
							tmp += String.format("B S: %.2f %.2f\n",lastFix.getBearing(),lastFix.getSpeed());
							
							// Each extras entry is appended as "key = value" via toString. If a
							// value is null, toString throws, and the inner catch drops that entry
							// and all later ones for this row.
							Bundle extras = lastFix.getExtras();
							if(extras != null){
								Set<String> keys = extras.keySet();
								if(keys != null){
									Iterator<String> iterator = keys.iterator();
									while(iterator.hasNext()){
										String key = iterator.next();
										Object o = extras.get(key);
										String value = o.toString();
										tmp += String.format("%s = %s\n",key,value);
										Func.nop();
									}
								}
							}
						}
					}catch(Throwable ex){
					}
					
					MyListItem li = new MyListItem();	
					
					String name = AllProviders.get(i);
					li.n1 = name;
					li.n2 = tmp;
					
					// The icon marks the provider in use: green when its name equals
					// Act_Main.UsedProvider, white otherwise.
					li.ib = R.drawable.white;
					if(Act_Main.UsedProvider.equals(name)){
						li.ib = R.drawable.green;
					}					
					
					li.x = null;
					li.s = null;
					list.add(li);
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}

		// A new adapter is created on each rebuild instead of notifying the old one.
		notes = new MySimpleAdapter(this,R.layout.row, list);
        lv.setAdapter(notes);			
	}
	
    @Override
    public void onCreate(Bundle icicle) {
    	// The list is not filled here but in onResume, so it is rebuilt every time the screen
    	// returns to the foreground.
    	Func.Localize(this);
    	Func.SetFull(this,true);
    	
    	ThisActivity = this;
    	
        super.onCreate(icicle);
        setContentView(R.layout.list);
        
		setTitle(getString(R.string.mb2_6));
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e){
		// Menu and Back only add click feedback. The key still goes to the default handler, so
		// Back closes the screen.
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
	    	Func.Click(this);
		}
		
        return super.onKeyDown(keyCode, e);
	}	
	
	@Override
	public void onResume() {
		super.onResume();

		Func.ReleaseAdsIfTemp(this);		
		
		// When Act_Main.ReturnToMain is set, the screen finishes instead of refreshing.
		if(Act_Main.ReturnToMain){
			finish();
		}else{
			ThisActivity = this;
			
			AddProviders();
		}
  	}

	@Override
	public void onPause(){
		ThisActivity = null;
		super.onPause();
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The options menu is left empty, and building it also resets ProviderSelected to -1.
    	menu.clear();
    	
    	ProviderSelected = -1;
    	
        return super.onCreateOptionsMenu(menu);
    }	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,android.view.View v,ContextMenu.ContextMenuInfo menuInfo){
		// Items are inflated only when ProviderSelected points at an existing row. Without a valid
		// selection the context menu gets no items.
		if(ProviderSelected >= list.size() || ProviderSelected == -1) return;
		
		MyListItem li = list.get(ProviderSelected);
		if(li == null) return;
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		if(lv == null) return;
		
		MenuInflater inflater = new MenuInflater(getApplication());
		if(inflater != null) inflater.inflate(R.menu.providers_context_provider, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Options items are routed to the context handler, so mg_select is handled the same from
		// either menu.
		return onContextItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// Returns false in every case, including after handling mg_select.
		if(item != null && !item.hasSubMenu()){
			if(item.getItemId() == R.id.mg_select){
				if(ProviderSelected != -1 && ProviderSelected < list.size()){
					// Stop and then Start makes the GPS pick up the new Settings.Provider. AddProviders
					// then rebuilds the rows after the restart.
					Settings.Provider = new String(list.get(ProviderSelected).n1);
					
					GpsInformation.Current.Stop(this);
					GpsInformation.Current.Start(this);
					
					Func.OK(this);
					
					AddProviders();
				}
			}
		}
		return false;
	}	
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Out-of-range positions are ignored. Otherwise the stored index and checked row feed
		// onCreateContextMenu, which openContextMenu triggers straight away.
		if (position >= list.size() || position == -1) return;

		ProviderSelected = position;
    	l.setItemChecked(position, true);
    	Func.Click(this);
		openContextMenu(l);
    }	    
}
