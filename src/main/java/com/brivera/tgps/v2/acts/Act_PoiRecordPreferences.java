/*
 * Edits the options for capturing points of interest and mirrors each change into static fields of
 * Settings. The options are a capture type chosen with two checkboxes kept opposite to each other,
 * a voice flag and a text flag. onCreate loads the preference XML, sets the boxes from Settings
 * and attaches the listeners. The listeners are attached only when all five boxes exist. Each time
 * the screen pauses with the confirm box checked, PoiCapturing.Begin is called.
 */
package com.brivera.tgps.v2.acts;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.PoiCapturing;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class Act_PoiRecordPreferences extends PreferenceActivity {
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
    }
    
    @Override
    public void onPause() {
    	// Begin runs on every pause while the confirm box is checked, including when the user
    	// leaves for another app. Only three of the boxes need to exist here.
    	super.onPause();
    	CheckBoxPreference cat1PBox = (CheckBoxPreference) findPreference("pcpr_cat1_p");
		CheckBoxPreference cat1WBox = (CheckBoxPreference) findPreference("pcpr_cat1_w");
		CheckBoxPreference cat3OkBox = (CheckBoxPreference) findPreference("pcpr_cat3_ok");
		if(cat3OkBox!=null && cat1WBox!=null && cat1PBox!=null) {
			// If poi recording is enabled
			if(cat3OkBox.isChecked()) {
				PoiCapturing.Begin(this);
			}
		}
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    Func.Localize(this);
	    Func.SetFull(this, true);
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.poirecordpreferences);
	    
	    // Bg
	    {
	    	ListView v = getListView();
	        if(v!=null) {
	            v.setCacheColorHint(Color.TRANSPARENT);
	    		Func.BGSet(this, v, 0);
	        }
	    }
	    

		CheckBoxPreference cat1PBox = (CheckBoxPreference) findPreference("pcpr_cat1_p");
		CheckBoxPreference cat1WBox = (CheckBoxPreference) findPreference("pcpr_cat1_w");
		CheckBoxPreference cat2VBox = (CheckBoxPreference) findPreference("pcpr_cat2_v");
		CheckBoxPreference cat2TBox = (CheckBoxPreference) findPreference("pcpr_cat2_t");
		CheckBoxPreference cat3OkBox = (CheckBoxPreference) findPreference("pcpr_cat3_ok");
		
		// The listeners below refer to the other boxes, so they are set up only when all five
		// preferences were found.
		if(cat1PBox!=null && cat1WBox!=null && cat2VBox!=null && cat2TBox!=null && cat3OkBox!=null) {
			{
				//Capture type also enables or disables the voice option
				if(cat1PBox!=null) {
					class CatPListener implements Preference.OnPreferenceChangeListener {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Both type boxes are set explicitly so they never end up both checked
							// or both clear. Type 0 (the P box) also clears and disables the voice
							// box, and type 1 re-enables it.
							boolean v = (((Boolean) newValue).booleanValue());
							
							if(v) {
								cat1PBox.setChecked(true);
								cat1WBox.setChecked(false);
								Settings.PoiCaptureType = 0;

								cat2VBox.setChecked(false);
								cat2VBox.setEnabled(false);
							}
							else {
								cat1PBox.setChecked(false);
								cat1WBox.setChecked(true);
								Settings.PoiCaptureType = 1;
								
								cat2VBox.setEnabled(true);
							}
							
							return true;
						}
					}
					
					// The initial state follows Settings.PoiCaptureType: type 0 checks P and
					// disables voice, and any other value clears P and enables voice.
					if(Settings.PoiCaptureType==0) {
						cat1PBox.setChecked(true);
						
						cat2VBox.setChecked(false);
						cat2VBox.setEnabled(false);
					}
					else {
						cat1PBox.setChecked(false);
						
						cat2VBox.setEnabled(true);
					}
					
					cat1PBox.setOnPreferenceChangeListener(new CatPListener());
				}

				if(cat1WBox!=null) {
					class CatWListener implements Preference.OnPreferenceChangeListener {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// This mirrors the P listener: checking W selects type 1 and enables
							// voice, and clearing it falls back to type 0 with voice cleared and
							// disabled.
							boolean v = (((Boolean) newValue).booleanValue());
							
							if(v) {
								cat1WBox.setChecked(true);
								cat1PBox.setChecked(false);
								Settings.PoiCaptureType = 1;
								
								cat2VBox.setEnabled(true);
							}
							else {
								cat1WBox.setChecked(false);
								cat1PBox.setChecked(true);
								Settings.PoiCaptureType = 0;

								cat2VBox.setChecked(false);
								cat2VBox.setEnabled(false);
							}
							
							return true;
						}
					}
					
					if(Settings.PoiCaptureType==1) cat1WBox.setChecked(true);
					else cat1WBox.setChecked(false);
					
					cat1WBox.setOnPreferenceChangeListener(new CatWListener());
				}

				if(cat2VBox!=null) {
					class VoiceListener implements Preference.OnPreferenceChangeListener {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean v = (((Boolean) newValue).booleanValue());
							
							if(v) {
								// The voice and text flags are stored as 1 or 0 rather than as
								// booleans; the box is checked only when the stored value is
								// exactly 1.
								Settings.PoiCaptureVoice = 1;
							}
							else {
								Settings.PoiCaptureVoice = 0;
							}
							
							return true;
						}
					}
					
					if(Settings.PoiCaptureVoice==1) cat2VBox.setChecked(true);
					else cat2VBox.setChecked(false);
					
					cat2VBox.setOnPreferenceChangeListener(new VoiceListener());
				}

				if(cat2TBox!=null) {
					class TextListener implements Preference.OnPreferenceChangeListener {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean v = (((Boolean) newValue).booleanValue());
							
							if(v) {
								Settings.PoiCaptureText = 1;
							}
							else {
								Settings.PoiCaptureText = 0;
							}
							
							return true;
						}
					}
					
					if(Settings.PoiCaptureText==1) cat2TBox.setChecked(true);
					else cat2TBox.setChecked(false);
					
					cat2TBox.setOnPreferenceChangeListener(new TextListener());
				}
				
				if(cat3OkBox!=null) {
					// The confirm box is checked each time the screen opens, so leaving it starts
					// capture unless the user clears the box first.
					cat3OkBox.setChecked(true);
				}
			}
		}   
    }
}
