/*
 * Preference screen for four numeric values stored as strings under keys cur_c1_1 to cur_c1_4 and
 * mirrored into static Settings fields. onCreate loads the stored strings into Settings and fills
 * each preference's text and unit summary. A listener on each preference copies later edits into
 * Settings, and every pause calls Running.BeginRun(this, false).
 */
package com.brivera.tgps.v2.acts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.KeyEvent;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

/** Custom record settings. */
public class Act_CustomRecord extends PreferenceActivity {

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, after super.onPause, so it sees whatever values the listeners last
        // wrote into Settings.
        Running.BeginRun(this, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            Func.Click(this);
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Func.Localize(this);
        addPreferencesFromResource(R.xml.customrun);

        // Sets the four values to the ones last entered here, or to fixed defaults, every time
        // the screen opens, before the preferences display them.
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        Settings.TrackChangeSpeed = Func.iv(sp.getString("cur_c1_1", "2"));
        Settings.TrackChangeAngle = Func.iv(sp.getString("cur_c1_2", "5"));
        Settings.TrackChangeAltitude = Func.iv(sp.getString("cur_c1_3", "3"));
        Settings.WpReachMeters = Func.iv(sp.getString("cur_c1_4", "10"));

        // Index i picks both the key (cur_c1_1 for i = 0) and the Settings field that feeds the
        // text and summary.
        for (int i = 0; i < 4; i++){
            String key = String.format("cur_c1_%d", i + 1);
            String txt = null;
            String sum =null;

            if (i == 0) { txt = String.format("%d", Settings.TrackChangeSpeed); }
            if (i == 1) { txt = String.format("%d", Settings.TrackChangeAngle); }
            if (i == 2) { txt = String.format("%d", Settings.TrackChangeAltitude); }
            if (i == 3) { txt = String.format("%d", Settings.WpReachMeters); }

            // Summaries carry a unit, e.g. a stored "10" for cur_c1_4 shows "10 m".
            if (i == 0) { sum = String.format("%d Km/h", Settings.TrackChangeSpeed); }
            if (i == 1) { sum = String.format("%d \u00b0", Settings.TrackChangeAngle); }
            if (i == 2) { sum = String.format("%d m", Settings.TrackChangeAltitude); }
            if (i == 3) { sum = String.format("%d m", Settings.WpReachMeters); }

            EditTextPreference preference = (EditTextPreference) findPreference(key);
            // A key with no matching preference in the XML is skipped, though its Settings field
            // was still loaded above.
            if (preference != null) {                
                preference.setText(txt);
                // Restricts the edit field to numeric input.
                preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                preference.setSummary(sum);

                // Declared inside the loop; each instance keeps its own preference and index.
                class RecordChangeListener implements Preference.OnPreferenceChangeListener {
                    public EditTextPreference preference = null;
                    int index;

                    public RecordChangeListener(EditTextPreference preferencep, int indexp) {
                        index = indexp;
                        preference = preferencep;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference changed, Object newValue) {
                        String value = (String) newValue;
                        if ((value != null) && (preference != null)) {
                            // After an edit the summary shows the raw text without its unit, e.g.
                            // "15" rather than "15 m", until the screen is reopened.
                            preference.setSummary(value);

                            if (index == 0) { Settings.TrackChangeSpeed = Func.iv(value); }
                            if (index == 1) { Settings.TrackChangeAngle = Func.iv(value); }
                            if (index == 2) { Settings.TrackChangeAltitude = Func.iv(value); }
                            if (index == 3) { Settings.WpReachMeters = Func.iv(value); }
                        }

                        // Returning true lets the preference save the new string, which the next
                        // onCreate reads back into Settings.
                        return true;
                    }
                }

                preference.setOnPreferenceChangeListener(new RecordChangeListener(preference, i));
            }
        }
    }
}
