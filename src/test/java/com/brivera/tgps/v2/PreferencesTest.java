/*
 * Opens the preferences from tab 5 of the main screen and the advanced preferences from their
 * link, then picks values through each preference's change listener. Three effects are checked:
 * the screens started, the values written to the settings text once a screen pauses, and how the
 * dashboard and map settings then behave. Settings are static, so tests reset the fields they
 * depend on or change.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.brivera.tgps.v2.acts.Act_AdvancedPreferences;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_Map;
import com.brivera.tgps.v2.acts.Act_Preferences;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.GR87;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J42 preferences, J43 advanced preferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** The user picks list entry i, ticks a box, or types a text, as the preference dialogs report it. */
	static void Pick(PreferenceActivity a, String key, Object v) {
		Preference p = a.findPreference(key);
		// An Integer is an index into the entry values, so 2 on the language list means its third
		// value.
		if (v instanceof Integer) v = ((ListPreference) p).getEntryValues()[(Integer) v].toString();
		assertTrue(key, p.getOnPreferenceChangeListener().onPreferenceChange(p, v));
		// Stores the value as the list dialog would after an accepted change; check box and text
		// values are not stored here.
		if (p instanceof ListPreference) ((ListPreference) p).setValue((String) v);
	}

	static ActivityController<Act_Preferences> Tab5(Act_Main m) {
		m.getSupportActionBar().selectTab(m.getSupportActionBar().getTabAt(5));
		return SettingsTest.Open(m, Act_Preferences.class);
	}

	@Test
	public void preferencesApplyAndPersist() throws Exception {
		Settings.Source_XYZ = 0;
		// Both sources are static and may have been left on NMEA by NmeaTest; 0 is the Internal
		// entry, so the dashboard shows App.Fix's values.
		Settings.Source_HSpeed = 0;
		Act_Main m = App.Main();
		ActivityController<Act_Preferences> c = Tab5(m);
		Act_Preferences p = c.get();
		assertEquals(11, ((ListPreference) p.findPreference("pr_cat1_lang")).getEntries().length);
		assertTrue(Arrays.asList(((ListPreference) p.findPreference("pr_cat2_provider")).getEntries()).toString().matches("\\[Auto, .*gps.*"));
		// The UTM list has one entry per ellipsoid in GR87.ellipsoid.
		assertEquals(GR87.ellipsoid.size(), ((ListPreference) p.findPreference("pr_cat3_utm")).getEntries().length);
		Pick(p, "pr_cat1_lang", 2);
		assertEquals("Greek\r\n" + Settings.Languages_Translators[2], p.findPreference("pr_cat1_lang").getSummary());
		Pick(p, "pr_cat3_xyz", 1);
		Pick(p, "pr_cat3_speed", 1);
		Pick(p, "pr_cat3_day", 2);
		Pick(p, "pr_cat3_utm", 3);
		Pick(p, "pr_cat4_type", 1);
		Pick(p, "pr_cat2_mum", "25");
		Pick(p, "pr_cat5_nuic", false);
		Pick(p, "pr_cat5_vesp", true);
		assertEquals("25", p.findPreference("pr_cat2_mum").getSummary());
		// The links: advanced preferences, the system's location and Bluetooth settings (the last started comes first).
		ShadowActivity s = shadowOf(p);
		for (String k : new String[] { "pr_cat5_adv", "pr_cat5_gps", "pr_cat5_bt" }) p.findPreference(k).getOnPreferenceClickListener().onPreferenceClick(null);
		// getNextStartedActivity returns the newest start first, so the Bluetooth link, clicked
		// last, is read first.
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, s.getNextStartedActivity().getAction());
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, s.getNextStartedActivity().getAction());
		assertEquals(Act_AdvancedPreferences.class.getName(), s.getNextStartedActivity().getComponent().getClassName());

		// Leaving saves; language and day/night ask for a restart.
		c.pause();
		assertEquals(m.getString(R.string.restart_required), ShadowToast.getTextOfLatestToast());
		String f = SettingsTest.T2sText();
		// Each pick must appear as an attribute of the saved settings text; idx="2" is the
		// language index picked above.
		for (String a : new String[] { "idx=\"2\"", "xyz=\"1\"", "speed=\"1\"", "day=\"2\"", "utm=\"3\"", "type=\"1\"", "mum=\"25\"", "nuic=\"1\"", "vesp=\"1\"" })
			assertTrue(a, f.contains(a));
		// The dashboard applies them: degrees-minutes-seconds, knots.
		App.Fix(37.5, 23.75, 100);
		// 37.5 degrees is 37 degrees, 30 minutes and 0 seconds.
		assertTrue(App.Texts(m.findViewById(Settings.XYZ_ID)).contains("37 30' 0.000'' N"));
		assertTrue(App.Texts(m.findViewById(Settings.SPEED_ID)).toString().contains("Knots"));
		// Cleared because it is static and would carry the restart request into later tests.
		Act_Preferences.RequireRestart = false;
	}

	@Test
	public void advancedPreferencesSavedOnLeaving() throws Exception {
		// With no known engine, turning voice on starts the data check instead of enabling speech
		// at once.
		Act_AdvancedPreferences.TTSExist = false;
		ActivityController<Act_Preferences> c = Tab5(App.Main());
		c.get().findPreference("pr_cat5_adv").getOnPreferenceClickListener().onPreferenceClick(null);
		c.pause();
		ActivityController<Act_AdvancedPreferences> ac = SettingsTest.Open(c.get(), Act_AdvancedPreferences.class);
		Act_AdvancedPreferences a = ac.get();
		// Index 1 of this list is GGA, saved below as src_xyz="1".
		assertEquals("[Internal, GGA, RMC]", Arrays.toString(((ListPreference) a.findPreference("apr_cat1_xyz")).getEntries()));
		Pick(a, "apr_cat1_xyz", 1);
		Pick(a, "apr_cat1_spd", 2);
		Pick(a, "apr_cat1_bea", 1);
		Pick(a, "apr_cat2_gd_lang", "de");
		Pick(a, "apr_cat2_gd_at", true);
		Pick(a, "apr_cat2_gd_ah", true);
		Pick(a, "apr_cat2_gd_sv", false);
		Pick(a, "apr_cat2_gd_text", false);
		Pick(a, "apr_cat2_gd_beep", false);
		// Voice: without a known TTS engine the data check runs first; its pass turns speech on.
		Pick(a, "apr_cat2_gd_voice", true);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, r.intent.getAction());
		assertEquals(1, r.requestCode);
		// Answering request code 1 with a pass result sets TTSExist and turns speech on.
		shadowOf(a).receiveResult(r.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		assertTrue(Act_AdvancedPreferences.TTSExist && Settings.GD_SpeakFormat_Speech == 1);
		// Nothing is written yet, because the advanced screen saves only when it pauses.
		assertFalse(SettingsTest.T2sText().contains("src_xyz=\"1\""));
		ac.pause();
		String f = SettingsTest.T2sText();
		for (String x : new String[] { "src_xyz=\"1\"", "src_spd=\"2\"", "src_bea=\"1\"", "lang=\"de\"", "at=\"1\"", "ah=\"1\"", "sv=\"0\"", "st=\"1\"", "sb=\"1\"", "ss=\"1\"" })
			assertTrue(x, f.contains(x));
	}

	@Test
	public void offlineMapSubtypeFromTheMapMenu() throws Exception {
		Act_Map map = App.Menu(2);
		// Subtype 3 is chosen from the map's menu, a value for which the preferences' subtype list
		// has no entry.
		map.onOptionsItemSelected(new RoboMenuItem(R.id.mg_gsubtype3));
		assertEquals(3, Settings.Maps_Source_GSubType);
		// Preferences open (the subtype list has no offline entry) and leaving them keeps the map's choice.
		ActivityController<Act_Preferences> c = Tab5((Act_Main) Act_Main.ThisAct);
		// The list falls back to showing the normal entry.
		assertEquals(map.getString(R.string.normal), ((ListPreference) c.get().findPreference("pr_cat4_gs")).getValue());
		c.pause();
		// Leaving the preferences must not replace 3 with that shown value.
		assertEquals(3, Settings.Maps_Source_GSubType);
		assertTrue(SettingsTest.T2sText().contains("gset=\"3\""));
	}
}
