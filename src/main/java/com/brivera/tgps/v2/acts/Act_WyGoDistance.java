/*
 * Projects a new waypoint from the static waypoint wy along a bearing and distance the user
 * enters, then navigates to it. onCreate closes at once when wy is null, clears the wgd_ok check
 * box and wires listeners that store bearing and distance in static fields, so the values carry
 * over to the next opening. The projection happens in onPause, and only when the check box is
 * ticked: Func.FullDist gets the distance divided by 1000, the result goes to
 * Act_Waypoints.GoToWaypoint, and the screen closes.
 */
package com.brivera.tgps.v2.acts;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;

public class Act_WyGoDistance extends PreferenceActivity
{
	/**
	 * Origin of the projection; must be set before the activity starts.
	 */
	public static WAYPOINT wy = null;
	/**
	 * Divided by 1000 before it reaches FullDist, so the default 100 is passed as 0.1.
	 */
	public static float DistM = 100.0f;
	public static float BearingD = 45.0f;
	
	@Override public void onPause()
	{
		super.onPause();
		
		CheckBoxPreference cbpref = (CheckBoxPreference)findPreference("wgd_ok");
		// Leaving without the tick projects nothing, but the entered bearing and distance stay in
		// the static fields.
		if( null != cbpref && cbpref.isChecked() )
		{
			WAYPOINT nw = Func.FullDist( wy, BearingD, DistM/1000.0f );
			Act_Waypoints.GoToWaypoint( this, nw );
			
			finish();
		}
	}

	@Override public void onResume() {
		super.onResume();
		Func.ReleaseAdsIfTemp(this);
	}

	@Override public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
			Func.Click(this);
		}

		return super.onKeyDown(keyCode,event);
	}
	
	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		// Without an origin there is nothing to project from, so return before building the
		// screen.
		if(wy == null){ finish(); return; }
		
		Func.Localize(this);
		
        ListView v = this.getListView();
        if(null != v){ 
        	v.setCacheColorHint(Color.TRANSPARENT);
        	
        	Func.BGAds( this, 2 );
        }
        
        this.addPreferencesFromResource(R.xml.wydist);
        
        CheckBoxPreference cbpref = (CheckBoxPreference)findPreference("wgd_ok");
        if(null != cbpref){
        	 // Cleared on every creation so only a tick made during this visit triggers the jump
        	 // in onPause.
        	 cbpref.setChecked(false);
        }
        
        EditTextPreference p = (EditTextPreference)findPreference("wgd_b");
        if(null != p){
        	
        	p.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        	
        	p.setText(String.valueOf(BearingD));
        	p.setSummary(String.valueOf(BearingD));
        	
			class BearingChangeListener implements android.preference.Preference.OnPreferenceChangeListener
			{
				public EditTextPreference pref = null;
				public BearingChangeListener(EditTextPreference c){ super(); this.pref = c; }
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					String v = (String)arg1;
					if( null != v && null != pref )
					{
						v = Func.ConvertReConvert(v);
						pref.setSummary(v);
						// The converted text is parsed with Func.fv; the new bearing takes effect
						// at the next onPause that finds the box ticked.
						BearingD = Func.fv(v);
					}
					
					return true;
				}
			 }
			p.setOnPreferenceChangeListener(new BearingChangeListener(p));
        }
        
        p = (EditTextPreference)findPreference("wgd_d");
        if(null != p){
        	
        	p.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        	
        	p.setText(String.valueOf(DistM));
        	p.setSummary(String.valueOf(DistM));
        	
			class DistanceChangeListener implements android.preference.Preference.OnPreferenceChangeListener
			{
				public EditTextPreference pref = null;
				public DistanceChangeListener(EditTextPreference c){ super(); this.pref = c; }
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					String v = (String)arg1;
					if( null != v && null != pref )
					{
						v = Func.ConvertReConvert(v);
						pref.setSummary(v);
						DistM = Func.fv(v);
					}
					
					return true;
				}
			 }
			p.setOnPreferenceChangeListener(new DistanceChangeListener(p));
        }
	}
}
