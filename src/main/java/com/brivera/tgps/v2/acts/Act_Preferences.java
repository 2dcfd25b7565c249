/*
 * Builds the settings screen from the preferences XML resource and binds each entry to a static
 * field of Settings. onCreate fills the list entries, seeds each widget from the current Settings
 * value, and attaches a change listener that writes the user's choice straight back to that field.
 * Most list preferences use one array for both entries and values, so the stored field is the
 * position of the chosen label, found with findIndexOfValue. Saving happens in onPause through
 * Settings.Save. The static RequireRestart flag is set by the language, autostart, provider and
 * day/night listeners, and it makes onPause show a restart notice. A few entries are plain click
 * targets that open another activity or a system settings screen.
 */
package com.brivera.tgps.v2.acts;

import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GR87;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Listeners assign static Settings fields directly, so a new value is visible to any code reading
 * Settings as soon as the change is accepted, before onPause saves it.
 */
@SuppressWarnings("deprecation")
public class Act_Preferences extends PreferenceActivity {
    /**
     * Static, so it outlives this activity instance. Listeners whose change needs a restart set it
     * to true, and nothing in this class clears it, so once it is set every later onPause shows
     * the notice.
     */
    public static boolean RequireRestart = false;

    @Override
    public void onPause() {
        super.onPause();
        // Runs on each pause. The listeners below only assign fields, so this call is where the
        // values they wrote are saved through Settings.
        Settings.Save(this);

        // Checked after saving, so the notice appears once the new values are written.
        if (RequireRestart) {
            Func.Msg(this, getString(R.string.restart_required));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back both fall through to Func.Click, then the key still goes to the base
        // class, so Back keeps its usual effect of closing the screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                Func.Click(this);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each block below looks up one preference by key and skips all its work when findPreference
     * returns null, so an entry missing from the XML needs no change here. A list block sets its
     * entries, selects the current index from Settings, shows that label as the summary, then
     * attaches its listener.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Func.Localize(this);
        Func.SetFull(this, true);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.mb0_9));
        // Inflation must come before every findPreference call below, since keys not yet added are
        // not found.
        addPreferencesFromResource(R.xml.preferences);
        ListView lv = getListView();
        if (lv != null) {
            // A transparent cache hint keeps the list from painting a solid color over the
            // background set by Func.BGSet while it scrolls.
            lv.setCacheColorHint(Color.TRANSPARENT);
            Func.BGSet(this, lv, 0);
        }

        //Disable donation
        {
            // The group is emptied only when the pr_donate entry is found; if the layout has the
            // group but not that key, the group is left as it is.
            Preference donate = findPreference("pr_donate");
            if (donate != null) {
                PreferenceGroup donateGroup = (PreferenceGroup) findPreference("pr_donate_group");
                if (donateGroup != null) {
                    donateGroup.removeAll();
                }
            }
        }

        //Language
        {
            ListPreference p = (ListPreference) findPreference("pr_cat1_lang");
            if (p != null) {
                // Entries and values are both the language names, copied for indices 0 to
                // MAX_LANGUAGE-1, so Languages_Names must hold at least that many.
                CharSequence[] langs = new CharSequence[Settings.MAX_LANGUAGE];
                for (int i = 0; i < Settings.MAX_LANGUAGE; i++) {
                    langs[i] = Settings.Languages_Names[i];
                }
                p.setEntries(langs);
                p.setEntryValues(langs);
                // Settings.LanguageIndex selects the shown item and also indexes
                // Languages_Translators on the next line, so it must lie in 0..MAX_LANGUAGE-1.
                p.setValueIndex(Settings.LanguageIndex);
                {
                    // The summary has two lines, the language name and then its translators entry,
                    // joined by a CR LF pair.
                    String sumStr = String.format("%s\r\n%s", p.getValue(), Settings.Languages_Translators[Settings.LanguageIndex]);
                    p.setSummary(sumStr);
                }
                // Keeps the list preference in lp so the handler can look up the chosen index and
                // refresh the summary. Each block below repeats this pattern as its own local
                // class.
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            // findIndexOfValue gives -1 for a value not in the list. That result,
                            // and any index at or past MAX_LANGUAGE, is reset to 0 so the
                            // translator lookup stays in bounds.
                            Settings.LanguageIndex = lp.findIndexOfValue(b);
                            if ((Settings.LanguageIndex < 0) || (Settings.LanguageIndex >= Settings.MAX_LANGUAGE)) {
                                Settings.LanguageIndex = 0;
                            }
                            String sumStr = String.format("%s\r\n%s", b, Settings.Languages_Translators[Settings.LanguageIndex]);
                            lp.setSummary(sumStr);
                            RequireRestart = true;
                        }
                        // Returning true tells the framework to accept and keep the new value.
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //MUM
        {
            EditTextPreference p = (EditTextPreference) findPreference("pr_cat2_mum");
            if (p != null) {
                // Limits the soft keyboard to digits. The field is still text, so the listener
                // receives a String.
                p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                // Text and summary are both seeded from Settings.Gps_MinUpdateMeters, so the
                // dialog and the summary show the current setting.
                p.setText(String.valueOf(Settings.Gps_MinUpdateMeters));
                p.setSummary(String.valueOf(Settings.Gps_MinUpdateMeters));
                // Stores whatever text is entered. Unlike the language list, there is no range
                // check.
                class TextChangeListener implements Preference.OnPreferenceChangeListener {
                    public EditTextPreference lp = null;

                    public TextChangeListener(EditTextPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            // The summary takes the typed text as it is, while the field takes
                            // Func.iv's result on the same text.
                            lp.setSummary(b);
                            Settings.Gps_MinUpdateMeters = Func.iv(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new TextChangeListener(p));
            }
        }

        //MUT
        {
            // Same pattern as the block above, bound to Settings.Gps_MinUpdateTime.
            EditTextPreference p = (EditTextPreference) findPreference("pr_cat2_mut");
            if (p != null) {
                p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                p.setText(String.valueOf(Settings.Gps_MinUpdateTime));
                p.setSummary(String.valueOf(Settings.Gps_MinUpdateTime));
                class TextChangeListener implements Preference.OnPreferenceChangeListener {
                    public EditTextPreference lp = null;

                    public TextChangeListener(EditTextPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.Gps_MinUpdateTime = Func.iv(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new TextChangeListener(p));
            }
        }

        //Autostart
        {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("pr_cat2_autostart");
            if (p != null) {
                // AutoStart is kept as an int flag. Only 1 shows as checked; any other value shows
                // unchecked.
                if (Settings.AutoStart == 1) {
                    p.setChecked(true);
                } else {
                    p.setChecked(false);
                }
                // Needs no reference to the preference, since it only maps the Boolean to the
                // flag.
                class ToggleChangeListener implements Preference.OnPreferenceChangeListener {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // For a CheckBoxPreference, newValue is the Boolean state after the click,
                        // mapped here back to 1 or 0.
                        if ((Boolean) newValue) {
                            Settings.AutoStart = 1;
                        } else {
                            Settings.AutoStart = 0;
                        }
                        // Set on every toggle, even one that returns the box to its starting
                        // state.
                        RequireRestart = true;
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ToggleChangeListener());
            }
        }

        //Provider
        {
            ListPreference p = (ListPreference) findPreference("pr_cat2_provider");
            if (p != null) {
                // Asks the system LocationManager for every provider name it knows, enabled or
                // not.
                LocationManager m = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> l = m.getAllProviders();
                int np = l.size();
                // One extra slot at the front holds Auto, so provider i in the system list sits at
                // a[i+1]. For example, providers gps, network and passive with Settings.Provider
                // equal to network give a = Auto, gps, network, passive and idx = 2.
                CharSequence[] a = new CharSequence[np + 1];
                int idx = 0;
                for (int i = 0; i < (np + 1); i++) {
                    if (i == 0) {
                        a[0] = new String("Auto");
                    } else {
                        a[i] = new String(l.get(i - 1));
                        // Settings.Provider must be non-null here. If it matches no provider, idx
                        // stays 0 and Auto is selected.
                        if (Settings.Provider.equals(a[i])) {
                            idx = i;
                        }
                    }
                }
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(idx);
                // Shows the selected label, either Auto or a provider name.
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            // The chosen label itself is stored, so picking the first entry stores
                            // the text Auto, which the loop above then finds at index 0 next time.
                            Settings.Provider = new String(b);
                        }
                        // Set even when b is null, unlike the summary update.
                        RequireRestart = true;
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //Day/Night
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_day");
            if (p != null) {
                // Five modes in this fixed order: auto, day, night, white, black.
                // Settings.FixedDayNightMode is their position and must be 0 to 4.
                CharSequence[] a = {getString(R.string.auto), getString(R.string.day), getString(R.string.night), getString(R.string.white), getString(R.string.black)};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.FixedDayNightMode);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            // Stores the position of the chosen label. Entries and values share
                            // one array, so the position matches the order above.
                            Settings.FixedDayNightMode = lp.findIndexOfValue(b);
                        }
                        RequireRestart = true;
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //Other
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_otm");
            if (p != null) {
                // Only one entry exists, so Settings.OtherMode must be 0 for setValueIndex to
                // select it.
                CharSequence[] a = {new String("Maidenhead Grid")};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.OtherMode);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            // Stores the position, 0 for the single entry.
                            Settings.OtherMode = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //UTM
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_utm");
            if (p != null) {
                // InitEllipsoids runs before GR87.ellipsoid is read. The entries are the ellipsoid
                // names in list order.
                GR87.InitEllipsoids();
                CharSequence[] a = new CharSequence[GR87.ellipsoid.size()];
                for (int i = 0; i < GR87.ellipsoid.size(); i++) {
                    a[i] = GR87.ellipsoid.get(i).ellipsoidName;
                }
                p.setEntries(a);
                p.setEntryValues(a);
                // Settings.UTMMode is a position in GR87.ellipsoid, so its meaning depends on that
                // list keeping its order.
                p.setValueIndex(Settings.UTMMode);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.UTMMode = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //XYZModeData
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_xyz");
            if (p != null) {
                // Positions 0 to 4 are the coordinate formats in this order. The last label is a
                // literal and is not localized.
                CharSequence[] a = {getString(R.string.decimal), getString(R.string.degrees), getString(R.string.utm), getString(R.string.misc), "D+M"};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.XYZMode);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.XYZMode = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }


        //Speed
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_speed");
            if (p != null) {
                // Six speed units. Settings.SpeedModeView holds the chosen position, from 0 for
                // Km/H through 5 for Mach.
                CharSequence[] a = {"Km/H", "Kn", "m/s", "MpH", "ft/s", "Mach"};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.SpeedModeView);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.SpeedModeView = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //LD
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_ld");
            if (p != null) {
                // Settings.DistanceModeViewLong: 0 is Km, 1 is SmI, 2 is NmI.
                CharSequence[] a = {"Km", "SmI", "NmI"};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.DistanceModeViewLong);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.DistanceModeViewLong = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //BE
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_be");
            if (p != null) {
                // The trailing comma adds no element, so the array has two entries and
                // Settings.BearingView must be 0 or 1.
                CharSequence[] a = {"Deg", "Rad",};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.BearingView);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.BearingView = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //SD
        {
            ListPreference p = (ListPreference) findPreference("pr_cat3_sd");
            if (p != null) {
                // Three short-distance units; the trailing comma adds none.
                // Settings.DistanceModeViewShort is 0 for m, 1 for in and 2 for ft.
                CharSequence[] a = {"m", "in", "ft",};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.DistanceModeViewShort);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.DistanceModeViewShort = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //BT
        {
            EditTextPreference p = (EditTextPreference) findPreference("pr_cat3_bt");
            if (p != null) {
                // Digits with a decimal point are accepted. The text is then passed through
                // Func.iv into Settings.Name1Size.
                p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                p.setText(String.valueOf(Settings.Name1Size));
                p.setSummary(String.valueOf(Settings.Name1Size));
                class TextChangeListener implements Preference.OnPreferenceChangeListener {
                    public EditTextPreference lp = null;

                    public TextChangeListener(EditTextPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.Name1Size = Func.iv(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new TextChangeListener(p));
            }
        }

        //ST
        {
            // Same as the block above, bound to Settings.Name2Size.
            EditTextPreference p = (EditTextPreference) findPreference("pr_cat3_st");
            if (p != null) {
                p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                p.setText(String.valueOf(Settings.Name2Size));
                p.setSummary(String.valueOf(Settings.Name2Size));
                class TextChangeListener implements Preference.OnPreferenceChangeListener {
                    public EditTextPreference lp = null;

                    public TextChangeListener(EditTextPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.Name2Size = Func.iv(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new TextChangeListener(p));
            }
        }

        //Light
        {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("pr_cat3_light");
            if (p != null) {
                // Backlight flag: 1 shows checked, any other value unchecked. Toggling it does not
                // set RequireRestart.
                if (Settings.KeepBacklightOn == 1) {
                    p.setChecked(true);
                } else {
                    p.setChecked(false);
                }
                class ToggleChangeListener implements Preference.OnPreferenceChangeListener {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            Settings.KeepBacklightOn = 1;
                        } else {
                            Settings.KeepBacklightOn = 0;
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ToggleChangeListener());
            }
        }

        //TS
        {
            ListPreference p = (ListPreference) findPreference("pr_cat4_ts");
            if (p != null) {
                // Settings.Maps_Source_TSubType: 0 is 2D, 1 is 3D, 2 is polar.
                CharSequence[] a = {getString(R.string._2D), getString(R.string._3D), getString(R.string.polar)};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.Maps_Source_TSubType);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.Maps_Source_TSubType = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //OS
        {
            ListPreference p = (ListPreference) findPreference("pr_cat4_os");
            if (p != null) {
                // Everything in this block, including the listener setup, is inside the try. Any
                // failure while listing tile sources or selecting the index is caught and ignored,
                // which leaves the preference as inflated from XML with no listener.
                try {
                    ArrayList<ITileSource> sources = TileSourceFactory.getTileSources();
                    // Slot 0 is the default label, and tile source i sits at i+1. With four
                    // sources the array has five entries, and index 3 means sources.get(2).
                    CharSequence[] a = new CharSequence[sources.size() + 1];
                    a[0] = getString(R.string._default);
                    for (int i = 0; i < sources.size(); i++) {
                        a[i + 1] = sources.get(i).name();
                    }
                    p.setEntries(a);
                    p.setEntryValues(a);
                    // Settings.Maps_Source_OSubType uses the same offset, so it must be between 0
                    // and the number of tile sources.
                    p.setValueIndex(Settings.Maps_Source_OSubType);
                    p.setSummary(p.getValue());
                    class ListChangeListener implements Preference.OnPreferenceChangeListener {
                        public ListPreference lp = null;

                        public ListChangeListener(ListPreference lpp) {
                            lp = lpp;
                        }

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String b = (String) newValue;
                            if ((b != null) && (lp != null)) {
                                lp.setSummary(b);
                                Settings.Maps_Source_OSubType = lp.findIndexOfValue(b);
                            }
                            return true;
                        }
                    };
                    p.setOnPreferenceChangeListener(new ListChangeListener(p));
                } catch (Throwable tt) {
                }
            }
        }

        //GS
        {
            ListPreference p = (ListPreference) findPreference("pr_cat4_gs");
            if (p != null) {
                // Three map styles; the trailing comma adds none, so valid indices here are 0 to
                // 2.
                CharSequence[] a = {getString(R.string.normal), getString(R.string.empty), getString(R.string._debug),};
                p.setEntries(a);
                p.setEntryValues(a);
                // The map menu stores 3 (offline maps), which is outside this list.
                p.setValueIndex(Settings.Maps_Source_GSubType < a.length ? Settings.Maps_Source_GSubType : 0);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            // A choice made here writes 0, 1 or 2, so it replaces a stored 3.
                            Settings.Maps_Source_GSubType = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }

        //Map source type
        {
            ListPreference p = (ListPreference) findPreference("pr_cat4_type");
            if (p != null) {
                // Three source types in the order listed, so Settings.Maps_Source_Type must be 0
                // to 2.
                CharSequence[] a = {"Google", "Open Street", "TGPS"};
                p.setEntries(a);
                p.setEntryValues(a);
                p.setValueIndex(Settings.Maps_Source_Type);
                p.setSummary(p.getValue());
                class ListChangeListener implements Preference.OnPreferenceChangeListener {
                    public ListPreference lp = null;

                    public ListChangeListener(ListPreference lpp) {
                        lp = lpp;
                    }

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String b = (String) newValue;
                        if ((b != null) && (lp != null)) {
                            lp.setSummary(b);
                            Settings.Maps_Source_Type = lp.findIndexOfValue(b);
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ListChangeListener(p));
            }
        }
        //Advanced
        {
            // A plain entry used as a button. A click opens Act_AdvancedPreferences through
            // Func.Start and returns true to mark the click handled.
            Preference p = findPreference("pr_cat5_adv");
            if (p != null) {
                // Kept in a final local so the anonymous listener can capture it.
                final Context context = this;
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Func.Start(context, Act_AdvancedPreferences.class);
                        return true;
                    }
                });
            }
        }

        //GPS Settings
        {
            Preference p = findPreference("pr_cat5_gps");
            if (p != null) {
                final Context context = this;
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Opens the system location source settings. Any exception, for
                            // example when no activity handles the intent, is caught and ignored,
                            // so the click then does nothing.
                            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(callGPSSettingIntent);
                        } catch (Throwable tt) {
                        }
                        return true;
                    }
                });
            }
        }

        //BT Settings
        {
            Preference p = findPreference("pr_cat5_bt");
            if (p != null) {
                final Context context = this;
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Same approach for the system Bluetooth settings screen.
                            Intent btSettingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            context.startActivity(btSettingsIntent);
                        } catch (Throwable tt) {
                        }
                        return true;
                    }
                });
            }
        }

        //VESP
        {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("pr_cat5_vesp");
            if (p != null) {
                // Vertical speed flag: 1 shows checked, any other value unchecked.
                if (Settings.Misc_ShowVerticalSpeed == 1) {
                    p.setChecked(true);
                } else {
                    p.setChecked(false);
                }
                class ToggleChangeListener implements Preference.OnPreferenceChangeListener {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            Settings.Misc_ShowVerticalSpeed = 1;
                        } else {
                            Settings.Misc_ShowVerticalSpeed = 0;
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ToggleChangeListener());
            }
        }

        //NUIC
        {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("pr_cat5_nuic");
            if (p != null) {
                // Inverted flag: the box is checked when Misc_NoUseInternalCompass is 0. Checking
                // it writes 0 and unchecking it writes 1.
                if (Settings.Misc_NoUseInternalCompass == 0) {
                    p.setChecked(true);
                } else {
                    p.setChecked(false);
                }
                class ToggleChangeListener implements Preference.OnPreferenceChangeListener {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            Settings.Misc_NoUseInternalCompass = 0;
                        } else {
                            Settings.Misc_NoUseInternalCompass = 1;
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ToggleChangeListener());
            }
        }

        //NOCLICK
        {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("pr_cat5_click");
            if (p != null) {
                // Inverted the same way: checked means Misc_NoClick is 0, and unchecking stores 1.
                if (Settings.Misc_NoClick == 0) {
                    p.setChecked(true);
                } else {
                    p.setChecked(false);
                }
                class ToggleChangeListener implements Preference.OnPreferenceChangeListener {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            Settings.Misc_NoClick = 0;
                        } else {
                            Settings.Misc_NoClick = 1;
                        }
                        return true;
                    }
                };
                p.setOnPreferenceChangeListener(new ToggleChangeListener());
            }
        }
    }
}
