/*
 * Preference screen that copies values from the static fields of Settings into its preferences
 * when created, and writes each user change back to those fields through one listener per
 * preference. onPause calls Settings.Save, so the updated static fields are persisted whenever the
 * screen leaves the foreground. The voice checkbox depends on TTS: turning it on while TTSExist is
 * false calls TTS.CheckDataX. The later result reaches onActivityResult, which forwards it to TTS
 * and then re-syncs the checkbox and Settings.GD_SpeakFormat_Speech with TTSExist.
 */
package com.brivera.tgps.v2.acts;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.TTS;

public class Act_AdvancedPreferences extends PreferenceActivity
{
	/**
	 * Shared flag read when the voice checkbox changes and after any activity result; when true,
	 * voice is switched on directly without another TTS.CheckDataX call.
	 */
	static public boolean TTSExist=false;
	
	@Override
	public void onPause(){
		super.onPause();
		// Saving here covers every way of leaving the screen, so the listeners below only need to
		// update the static fields.
		Settings.Save(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		Func.ReleaseAdsIfTemp(this);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Func.Click runs in addition to the default key handling, not instead of it.
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK){
			Func.Click(this);
		}
		
		return (super.onKeyDown(keyCode, event));
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try{
			// A Throwable from checkAvailable or ActivityResultX skips the checkbox update below,
			// and the catch swallows it.
			TTS.checkAvailable();
			TTS.ActivityResultX(this, requestCode, resultCode, data);
			
			// After any activity result the voice checkbox is forced to TTSExist, and
			// GD_SpeakFormat_Speech follows it as 1 or 0, so the setting cannot stay on while
			// TTSExist is false.
			CheckBoxPreference cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_voice");
			if(cbp!=null){
				cbp.setChecked(TTSExist);
				Settings.GD_SpeakFormat_Speech=0;
				if(TTSExist==true){
					Settings.GD_SpeakFormat_Speech=1;
				}
			}
		}catch(Throwable th){}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Func.Localize(this);
		Func.SetFull(this, true);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.advancedpreferences);
		ListView lv=getListView();
		if(lv!=null){
			// A transparent cache color hint stops the list from painting a solid color over the
			// background from Func.BGSet while it scrolls.
			lv.setCacheColorHint(Color.TRANSPARENT);
			Func.BGSet(this, lv, 0);
		}
		
		// --- Source XYZ ---
		ListPreference sourceXyzPref=(ListPreference)findPreference("apr_cat1_xyz");
		if(sourceXyzPref!=null){ 
			// Entries and entry values are the same array, so the stored value is the shown text
			// and the listener maps it back to an index; for example, picking "RMC" gives
			// findIndexOfValue 2, which is stored in Settings.Source_XYZ.
			CharSequence[] v=new CharSequence[3];
			v[0]=getString(R.string.internal);
			v[1]=new String("GGA");
			v[2]=new String("RMC");
			sourceXyzPref.setEntries(v); 
			sourceXyzPref.setEntryValues(v);  
			// Settings.Source_XYZ must be in 0..2 here, because setValueIndex indexes the entry
			// values array; the summary then shows the chosen text.
			sourceXyzPref.setValueIndex(Settings.Source_XYZ);
			sourceXyzPref.setSummary(sourceXyzPref.getValue());
			// The local class keeps the ListPreference so it can update the summary; returning
			// true lets the preference accept and store the new value.
			class SourceChangeListener implements ListPreference.OnPreferenceChangeListener{
				  public ListPreference listPref=null;
				  public SourceChangeListener(ListPreference p){
					  listPref=p;
				  }
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		           	  String t=(String)newValue;
		           	  if(t!=null&&listPref!=null){
		           		  listPref.setSummary(t);
		           		  Settings.Source_XYZ=listPref.findIndexOfValue(t);
		           	  } 
		              return true;
		          }
		      }
			sourceXyzPref.setOnPreferenceChangeListener(new SourceChangeListener(sourceXyzPref));
		}
		
		// --- Source Speed ---
		ListPreference sourceSpeedPref=(ListPreference)findPreference("apr_cat1_spd");
		if(sourceSpeedPref!=null){ 
			// The array order defines what Settings.Source_HSpeed means: 0 internal, 1 RMC, 2 VTG,
			// 3 manual, 4 Fix FG8. Reordering it changes the meaning of stored indices, and the
			// stored value must stay in 0..4.
			CharSequence[] v=new CharSequence[5];
			v[0]=getString(R.string.internal);
			v[1]=new String("RMC");
			v[2]=new String("VTG");
			v[3]=getString(R.string.manual);
			v[4]=new String("Fix FG8");
			sourceSpeedPref.setEntries(v); 
			sourceSpeedPref.setEntryValues(v);  
			sourceSpeedPref.setValueIndex(Settings.Source_HSpeed);
			sourceSpeedPref.setSummary(sourceSpeedPref.getValue());
			class SourceChangeListener implements ListPreference.OnPreferenceChangeListener{
				  public ListPreference listPref=null;
				  public SourceChangeListener(ListPreference p){
					  listPref=p;
				  }
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		           	  String t=(String)newValue;
		           	  if(t!=null&&listPref!=null){
		           		  listPref.setSummary(t);
		           		  Settings.Source_HSpeed=listPref.findIndexOfValue(t);
		           	  }  
		              return true;
		          }
		      }
			sourceSpeedPref.setOnPreferenceChangeListener(new SourceChangeListener(sourceSpeedPref));
		}
		
		
		// --- Source Bearing ---
		ListPreference sourceBearingPref=(ListPreference)findPreference("apr_cat1_bea");
		if(sourceBearingPref!=null){ 
			// The order defines Settings.Source_Bearing: 0 internal, 1 RMC, 2 manual. The stored
			// index must stay in 0..2 for setValueIndex.
			CharSequence[] v=new CharSequence[3];
			v[0]=getString(R.string.internal);
			v[1]=new String("RMC");
			v[2]=getString(R.string.manual);
			sourceBearingPref.setEntries(v); 
			sourceBearingPref.setEntryValues(v);  
			sourceBearingPref.setValueIndex(Settings.Source_Bearing);
			sourceBearingPref.setSummary(sourceBearingPref.getValue());
			class SourceChangeListener implements ListPreference.OnPreferenceChangeListener{
				  public ListPreference listPref=null;
				  public SourceChangeListener(ListPreference p){
					  listPref=p;
				  }
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		           	  String t=(String)newValue;
		           	  if(t!=null&&listPref!=null){
		           		  listPref.setSummary(t);
		           		  Settings.Source_Bearing=listPref.findIndexOfValue(t);
		           	  }  
		              return true;
		          }
		      }
			sourceBearingPref.setOnPreferenceChangeListener(new SourceChangeListener(sourceBearingPref));
		}

		// --- Voice ---
		CheckBoxPreference cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_voice");
		if(cbp!=null){
			try{
				// If checkAvailable throws, the catch at the end disables the checkbox and no
				// listener is attached.
				TTS.checkAvailable();
				cbp.setEnabled(true);
				if(Settings.GD_SpeakFormat_Speech == 1){
					cbp.setChecked(true);
				}else{
					cbp.setChecked(false);
				}
				// Final copy of the activity, so the local listener can pass it to TTS.CheckDataX.
				final Act_AdvancedPreferences activity=this;
				class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
			          @Override
			          public boolean onPreferenceChange(Preference preference, Object newValue){
			        	  Boolean BoolObj=(Boolean)newValue;
			        	  // Turning the box on while TTSExist is false leaves
			        	  // GD_SpeakFormat_Speech unchanged and calls TTS.CheckDataX. Returning
			        	  // true still shows the box checked until onActivityResult overwrites it
			        	  // from TTSExist.
			        	  if(BoolObj){
			        		  if(TTSExist){
			        			  Settings.GD_SpeakFormat_Speech=1;
			        		  }else{
			        			  try{
			        				  TTS.checkAvailable();
			        				  TTS.CheckDataX(activity);
			        			  }catch(Throwable th){}
			        		  }
			        	  }else{
			        		  Settings.GD_SpeakFormat_Speech=0;
			        	  }
			              return true;
			          }
			      }
				cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
			}catch(Throwable th){
				cbp.setEnabled(false);
			}
		}
		
		// gd_lang
		EditTextPreference languagePref=(EditTextPreference)findPreference("apr_cat2_gd_lang");
		if(languagePref!=null){
			// GD_Language is shown both as the edit text and as the summary; the listener stores
			// its own String copy of the typed text.
			languagePref.setText(Settings.GD_Language);
			languagePref.setSummary(Settings.GD_Language);
			class LanguageChangeListener implements Preference.OnPreferenceChangeListener{
				  public EditTextPreference textPref=null;
				  public LanguageChangeListener(EditTextPreference p){
					  textPref=p;
				  }
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		           	  String t=(String)newValue;
		           	  if(t!=null&&textPref!=null){
		           		  textPref.setSummary(t);
		           		  Settings.GD_Language=new String(t);
		           	  }  
		              return true;
		          }
		      }
			languagePref.setOnPreferenceChangeListener(new LanguageChangeListener(languagePref));
		}
		
		
		cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_sv");
		if(cbp!=null){
			// Toggles are stored as ints: 1 shows the box checked and any other value shows it
			// unchecked. Changes store 1 or 0; the two checkboxes below follow the same pattern.
			if(Settings.GD_StreetView == 1){
				cbp.setChecked(true);
			}else{
				cbp.setChecked(false);
			}
			class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		        	  Boolean BoolObj=(Boolean)newValue;
		        	  if(BoolObj){ Settings.GD_StreetView=1; }else{ Settings.GD_StreetView=0; }
		              return true;
		          }
		      }
			cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
		}
		
		
		
		cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_ah");
		if(cbp!=null){
			if(Settings.GD_AvoidHighways == 1){
				cbp.setChecked(true);
			}else{
				cbp.setChecked(false);
			}
			class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		        	  Boolean BoolObj=(Boolean)newValue;
		        	  if(BoolObj){ Settings.GD_AvoidHighways=1; }else{ Settings.GD_AvoidHighways=0; }
		              return true;
		          }
		      }
			cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
		}
		
		
		cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_at");
		if(cbp!=null){
			if(Settings.GD_AvoidTolls == 1){
				cbp.setChecked(true);
			}else{
				cbp.setChecked(false);
			}
			class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		        	  Boolean BoolObj=(Boolean)newValue;
		        	  if(BoolObj){ Settings.GD_AvoidTolls=1; }else{ Settings.GD_AvoidTolls=0; }
		              return true;
		          }
		      }
			cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
		}
		
		
		cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_text");
		if(cbp!=null){
			// Inverted mapping: the box is checked when GD_SpeakFormat_NText is 0, and unchecking
			// it stores 1. For example, a stored 1 shows the text option as off.
			if(Settings.GD_SpeakFormat_NText == 0){
				cbp.setChecked(true);
			}else{
				cbp.setChecked(false);
			}
			class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		        	  Boolean BoolObj=(Boolean)newValue;
		        	  if(BoolObj){ Settings.GD_SpeakFormat_NText=0; }else{ Settings.GD_SpeakFormat_NText=1; }
		              return true;
		          }
		      }
			cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
		}
		 
		
		
		cbp=(CheckBoxPreference)findPreference("apr_cat2_gd_beep");
		if(cbp!=null){
			// Same inverted mapping as the text option: checked means GD_SpeakFormat_NBeep is 0.
			if(Settings.GD_SpeakFormat_NBeep == 0){
				cbp.setChecked(true);
			}else{
				cbp.setChecked(false);
			}
			class ToggleChangeListener implements CheckBoxPreference.OnPreferenceChangeListener{
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue){
		        	  Boolean BoolObj=(Boolean)newValue;
		        	  if(BoolObj){ Settings.GD_SpeakFormat_NBeep=0; }else{ Settings.GD_SpeakFormat_NBeep=1; }
		              return true;
		          }
		      }
			cbp.setOnPreferenceChangeListener(new ToggleChangeListener());
		}
		
		
		
		
	}
}
