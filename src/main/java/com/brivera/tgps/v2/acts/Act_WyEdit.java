/*
 * Lets the user edit one waypoint through a preference screen built from R.xml.waypoint. The
 * waypoint is either the static Editor or one rebuilt from the static XML element XEditor.
 * onCreate fills each field from the waypoint and attaches a change listener that writes the typed
 * value straight back into Editor, so the waypoint changes field by field while the screen is
 * open. The y and x coordinates appear twice, as decimal numbers and as degree-minute-second text,
 * and each listener refreshes the twin field. onPause copies Editor back into XEditor when one was
 * given, then calls Act_Waypoints.SaveWP; a caller must set Editor or XEditor before starting the
 * activity.
 */
package com.brivera.tgps.v2.acts;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;

public class Act_WyEdit extends PreferenceActivity
{
	/**
	 * Waypoint being edited; the listeners below write into it directly. A caller sets it before
	 * starting the screen, or onCreate replaces it when XEditor is set.
	 */
	public static WAYPOINT Editor = null;
	/**
	 * Optional XML source; when non-null it takes precedence over Editor in onCreate and gets the
	 * edits back in onPause.
	 */
	public static XML.XMLElement XEditor = null; 
	
	@Override public void onPause()
	{
        super.onPause();

        // Write-back happens only on the XML path; when the screen was started with Editor alone,
        // the edits already live in that object. It runs before SaveWP is called.
        if(null != XEditor){ Editor.ToElement(XEditor); }
        
        Act_Waypoints.SaveWP(null);
	}
	
	@Override public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
			// Menu and Back both give click feedback, then fall through to the default handling,
			// so Back still closes the screen.
			Func.Click(this);
		}

		return super.onKeyDown(keyCode,event);
	}
	
    // Parses "DEG MIN SEC [S|W]" into decimal degrees, returning def when there is nothing to parse
    public double FormatFromDRG( String gr, double def )
    {
    	double v = def;
    	
    	if(null != gr)
    	{
    		// Fields are split on single spaces, so "37 30" gives two fields; a comma inside
    		// minutes or seconds counts as a decimal point, so "37 30,5" reads as 30.5 minutes.
    		String[] fields = gr.split(" ");
    	
    		if(null != fields)
    		{
    			if(0 != fields.length)
    			{
	    			double DEG = 0.0, MIN = 0.0, SEC = 0.0;
	    			String hemisphere = new String("");
	    			
	    			// Apostrophes used as minute or second marks are stripped before conversion,
	    			// and any field after the fourth is ignored.
	    			if( fields.length > 0 ) { DEG = Func.dv(fields[0].replaceAll("[']","").trim()); }
	    			if( fields.length > 1 ) { MIN = Func.dv(fields[1].replaceAll("[,]",".").replaceAll("[']","").trim()); }
	    			if( fields.length > 2 ) { SEC = Func.dv(fields[2].replaceAll("[,]",".").replaceAll("[']","").trim()); }
	    			if( fields.length > 3 ) { hemisphere  = fields[3]; }
	    			
	    			// "37 30 36 W" gives 37 + 0.5 + 0.01 = 37.51, then -37.51. A minus on the
	    			// degrees counts for the whole value: "-37 30" gives -37.5.
	    			double r = Math.abs(DEG) + MIN/60 + SEC/3600;
	    			// The hemisphere letter must be exactly "S" or "W" in upper case. Any other
	    			// fourth field, or none, leaves the value as signed by the degrees.
	    			if( "S".equals(hemisphere) || "W".equals(hemisphere) || DEG < 0 ) r = 0-r;
	    			
	    			v = r;
    			}
    		}
    	}
    	
        return v;
    }
	
	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		Func.Localize(this);
        
        ListView v = this.getListView();
        if(null != v) { v.setCacheColorHint(Color.TRANSPARENT); }
        
        //Data exists ?
        if(null == Editor)
        {
        	if(null == XEditor)
        	{
        		// With no data the screen closes; the null check on Editor further down keeps the
        		// rest of onCreate from running in that case.
        		finish();
        	}
        }
        
        if(null != XEditor)
        {
        	// A fresh WAYPOINT is built from the element on each creation, replacing any Editor
        	// left from before.
        	Editor = new WAYPOINT();
        	Editor.FromElement(XEditor);
        }
        
        if(null != Editor)
        {
	        // Empty name so setText and setSummary never receive null.
	        if(null == Editor.n){ Editor.n = new String(""); }
	        
	        this.addPreferencesFromResource(R.xml.waypoint);
	        
	        EditTextPreference p = (EditTextPreference)findPreference("wyp_c1_name");
	        if(null != p){
	        	p.setText(Editor.n);
	        	p.setSummary(Editor.n);
	        	
				// Each listener updates its own summary and the matching Editor field, then
				// returns true so the preference accepts the new text; the same pattern repeats
				// for z, y and x.
				class NameChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public NameChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							pref.setSummary(v);
							Editor.n = new String(v);
						}
						
						return true;
					}
				 }
				p.setOnPreferenceChangeListener(new NameChangeListener(p));
	        }
	        
	        p = (EditTextPreference)findPreference("wyp_c2_z");
	        if(null != p){
	        	
	        	p.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
	        	
	        	p.setText(String.valueOf(Editor.z));
	        	p.setSummary(String.valueOf(Editor.z));
	        	
				class ZChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public ZChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							// The converted text is both what the summary shows and what is parsed
							// into z.
							v = Func.ConvertReConvert(v);
							pref.setSummary(v);
							Editor.z = Func.dv(v);
						}
						
						return true;
					}
				 }
				p.setOnPreferenceChangeListener(new ZChangeListener(p));
	        }
	        
	        EditTextPreference py = (EditTextPreference)findPreference("wyp_c2_y");
	        if(null != py){
	        	
	        	py.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
	        	
	        	py.setText(String.valueOf(Editor.y));
	        	py.setSummary(String.valueOf(Editor.y));
	        	
				class YChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public YChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							v = Func.ConvertReConvert(v);
							pref.setSummary(v);
							Editor.y = Func.dv(v);
							
							//FORMAT B
							EditTextPreference px = (EditTextPreference)findPreference("wyp_d2_y");
							// Keeps the degree-minute-second twin in step with the new decimal y;
							// setText called from code does not fire that field's change listener,
							// so the two listeners cannot call each other in a loop.
							if( null != px ){
								String xx = String.format("%s", GpsInformation.d2s(Editor.y, 1));
								px.setText(xx);
								px.setSummary(xx);
							}
						}
						
						return true;
					}
				 }
				py.setOnPreferenceChangeListener(new YChangeListener(py));
	        }
	        
	        EditTextPreference px = (EditTextPreference)findPreference("wyp_c2_x");
	        if(null != px){
	        	
	        	px.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
	        	
	        	px.setText(String.valueOf(Editor.x));
	        	px.setSummary(String.valueOf(Editor.x));
	        	
				class XChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public XChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							v = Func.ConvertReConvert(v);
							pref.setSummary(v);
							Editor.x = Func.dv(v);
							
							//FORMAT B
							EditTextPreference px = (EditTextPreference)findPreference("wyp_d2_x");
							if( null != px ){
								// Same refresh for x; d2s gets 0 here and 1 for y, matching the
								// initial fill of the twin fields below.
								String xx = String.format("%s", GpsInformation.d2s(Editor.x, 0));
								px.setText(xx);
								px.setSummary(xx);
							}
						}
						
						return true;
					}
				 }
				px.setOnPreferenceChangeListener(new XChangeListener(px));
	        }
	        
	        EditTextPreference pyd = (EditTextPreference)findPreference("wyp_d2_y");
	        if(null != pyd){
	        	
	        	// Plain text input, because degree text holds spaces and a hemisphere letter.
	        	pyd.getEditText().setInputType( InputType.TYPE_CLASS_TEXT );
	        	
	        	String xx = String.format("%s", GpsInformation.d2s(Editor.y, 1));
	        	pyd.setText(xx);
	        	pyd.setSummary(xx);
	        	
				class YFormatChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public YFormatChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							// The current y is the fallback, so null text leaves it unchanged.
							// Example: "37 30 36 S" sets y to -37.51, and both the decimal field
							// and this field are then rewritten from that value.
							Editor.y=FormatFromDRG(v, Editor.y);

							py.setText(String.valueOf(Editor.y));
							py.setSummary(String.valueOf(Editor.y));
							
							String xx = String.format("%s", GpsInformation.d2s(Editor.y, 1));
							pyd.setText(xx);
							pyd.setSummary(xx);
						}
						
						return true;
					}
				 }
				pyd.setOnPreferenceChangeListener(new YFormatChangeListener(pyd));
	        }
	        
	        EditTextPreference pxd = (EditTextPreference)findPreference("wyp_d2_x");
	        if(null != pxd){
	        	
	        	pxd.getEditText().setInputType( InputType.TYPE_CLASS_TEXT );
	        	
	        	String xx = String.format("%s", GpsInformation.d2s(Editor.x, 0));
	        	pxd.setText(xx);
	        	pxd.setSummary(xx);
	        	
				class XFormatChangeListener implements android.preference.Preference.OnPreferenceChangeListener
				{
					public EditTextPreference pref = null;
					public XFormatChangeListener(EditTextPreference c){ super(); this.pref = c; }
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String v = (String)arg1;
						if( null != v && null != pref )
						{
							// Same as for y: "5 15 W" gives 5 + 15/60 = 5.25, negated to -5.25.
							Editor.x=FormatFromDRG(v, Editor.x);

							px.setText(String.valueOf(Editor.x));
							px.setSummary(String.valueOf(Editor.x));
							
							String xx = String.format("%s", GpsInformation.d2s(Editor.x, 0));
							pxd.setText(xx);
							pxd.setSummary(xx);
						}
						
						return true;
					}
				 }
				pxd.setOnPreferenceChangeListener(new XFormatChangeListener(pxd));
	        }
        }
	}
}
