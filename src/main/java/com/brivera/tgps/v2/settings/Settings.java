/*
 * Keeps the app's configuration in mutable static fields and stores them in a t2s.xml file inside
 * a TurboGPS folder under the root returned by Func.GetStorageRoot. Save writes each field as a
 * string variable under one of ten child elements of the XML root, and Load reads them back from
 * the same elements, clamping some values to defaults. Both methods also carry static fields owned
 * by the NMEA server, tracking, pursuit and waypoint screens. The paid flag is handled apart:
 * DeterminePaidVersion checks a hash of the device ID against the stored "p" value,
 * SavePaidVersion writes it only when the flag is set, and PaidCompleted sets the flag and
 * rewrites the file. Every file method does nothing when the storage root is null and swallows all
 * exceptions, so a failure keeps whatever values were already assigned.
 */
package com.brivera.tgps.v2.settings;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Preferences;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.internet.Act_Tracking;
import com.brivera.tgps.v2.util.Base64Coder;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Settings 
{
	// My paid version or not
	public static boolean PaidVersion = false;
	public static boolean UsePushAds = false;
	/**
	 * Filled either from the "pkey" variable by DeterminePaidVersion or from the key given to
	 * PaidCompleted. SavePaidVersion writes it back only while PaidVersion is true.
	 */
	public static String PayPalPaidKey = new String("");
	
	// Internal IDs
	public static int XYZ_ID = 100; public static int X_ID = 101; public static int Y_ID = 102; public static int Z_ID = 103;
	public static int COMPASS_ID = 201; public static int SPEED_ID = 202; public static int SATELLITES_ID = 203; public static int SATELLITESSNR_ID = 204; public static int FLIGHT_ID = 205; public static int SPEEDOMETER_ID = 206;
	public static int TSC_ID = 104;
	public static int MAP_ID = 300; public static int MAP2_ID = 301;
	public static int ADS_ID = 400;
	public static int MENU_BUTTON_START = 101;
	public static int SEARCH_BOX_ID = 701;
	
	// Settings variables
	public static final int FixedColorBlack = Color.BLACK, FixedColorWhite = Color.WHITE, FixedColorRed = Color.RED, FixedColorBlue = Color.BLUE;

	public static int FGColor = Color.BLACK;
	public static int BGColor = Color.WHITE; 

	public static int ColorRed = Color.BLUE, ColorBlue = 0, ColorCyan = 0, ColorYellow = 0, ColorGray = 0, ColorLtGray = 0;
	public static int FGColorOK = Color.BLUE, FGColorERR = Color.RED;
	
	// Language settings
	public static String[] Languages_Countries = new String[] { "", "US", "GR", "FR", "ES", "DE", "CN", "EG", "PL", "IT", "RU" };
	/**
	 * Index-parallel with Languages_Countries, Languages_Names and Languages_Translators. Index 0
	 * has empty country and locale codes and is the "Automatic" entry, and LanguageIndex selects a
	 * column across all four arrays.
	 */
	public static String[] Languages_Locales = new String[] { "", "en", "el", "fr", "es", "de", "zh", "ar", "pl", "it", "ru" };
	public static String[] Languages_Names = new String[] { "Automatic", "English", "Greek", "French", "Spanish", "German", "Chinese Simplified", "Arabic", "Polish", "Italian", "Russian" };
	public static String[] Languages_Translators = new String[] { "", "Jordan Sample", "Jordan Sample", "Claude Exemple", "Maria Ejemplo", "Hans Beispiel", "Lin Sample", "Layla Sample", "polyglot_user", "Giulia Esempio", "Ivan Primer" };
	/**
	 * Equals the length of the four language arrays. Load resets any stored index of this value or
	 * more to 0, so a stored "12" becomes Automatic.
	 */
	public static int MAX_LANGUAGE = 11;
	
	// User settings
	public static int LanguageIndex = 0;
	/**
	 * Load swaps an empty stored provider back to "Auto", so an empty string never stays here
	 * after a successful load.
	 */
	public static String Provider = new String("Auto");
	public static int AutoStart = 1;
	/**
	 * Load resets either value to 0 when the stored number exceeds 100; for example "250" becomes
	 * 0 while "100" is kept.
	 */
	public static int Gps_MinUpdateTime = 0, Gps_MinUpdateMeters = 0;
	
	/**
	 * All of these except MaxSpeedModeView are written to and read from the "appear" element.
	 * MaxSpeedModeView is never stored, so it starts at 5 each run.
	 */
	public static int FixedDayNightMode = 0, XYZMode = 0, UTMMode = 0, OtherMode = 0, SpeedModeView = 0, BearingView = 0, MaxSpeedModeView = 5, DistanceModeViewLong = 0, DistanceModeViewShort = 0, Name1Size = 0, Name2Size = 0, KeepBacklightOn = 1;
	public static int Maps_Source_Type = 0, Maps_Source_GSubType = 0, Maps_Source_OSubType = 0, Maps_Source_TSubType = 0;
	public static int Misc_NoClick = 0, Misc_NoUseInternalCompass = 0, Misc_ShowVerticalSpeed = 0;
	
	/**
	 * From here through WpReachSeconds, and the PoiCapture fields below, Save and Load neither
	 * write nor read anything. These fields keep their initial values unless other code changes
	 * them.
	 */
	public static int Maps_MarkerSize = 8; 
	public static int Maps_ShowWaypointText = 1; 
	public static int Maps_TrackWidth_Normal = 4, Maps_TrackWidth_Running = 8;
	public static int Maps_RotateOnPlay = 1;
	
	public static int NormalizeTrackMeters = 15;
	public static int TrackChangeAngle = 10;
	public static int TrackChangeSpeed = 5;
	public static int TrackChangeAltitude = 30;
	public static boolean TrackSplitOn1000 = true;
	public static int RecordSplitMax = 3000;
	public static int RecordOnMessages = 30;
	public static boolean RecordOnClicked = false;
	public static boolean RecordOnClick = false;
	public static int RecordOnMessagesReceived = 0;
	public static int WpReachMeters = 15;
	public static int WpReachSeconds = 10;

	public static int PoiCaptureType = 0, PoiCaptureText = 1, PoiCaptureVoice = 0;

	public static int Source_XYZ = 0, Source_HSpeed = 0, Source_Bearing = 0;
	
	// Driving directions
	public static String GD_Language = new String("el");
	public static int GD_AvoidTolls = 0, GD_AvoidFerries = 0, GD_AvoidHighways = 0, GD_Walking = 0;
	public static int GD_SpeakFormat_NText = 0, GD_SpeakFormat_Speech = 0, GD_SpeakFormat_NBeep = 0;
	public static int GD_StreetView = 1;
	
	/**
	 * Hashes the device ID with MD5 and Base64 and compares the result with the "p" variable of
	 * el, setting PaidVersion on a match. The "pkey" value is copied into PayPalPaidKey before the
	 * comparison, so it loads even when the hash differs. A null device ID skips all of this, and
	 * any exception is swallowed, which also leaves the flag unchanged.
	 */
	public static void DeterminePaidVersion(XMLElement el, Context ct)
	{
		// Get IMEI			
		TelephonyManager tManager = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tManager.getDeviceId();	
		
		if (imei != null)
		{
			try 
			{			
				// Create MD5
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(imei.getBytes());
				byte [] arr = md.digest();
				char [] enc = Base64Coder.encode(arr);
				String smd5 = new String(enc);

				// Read for paid version
				PayPalPaidKey = new String(el.FindVariableZ("pkey", false, true).GetValue());
				String str = el.FindVariableZ("p", false, true).GetValue();
				// The flag is only ever raised here, never cleared, so a value set earlier by
				// PaidCompleted survives a mismatch.
				if (str.equals(smd5))
					PaidVersion = true;					
			}
			catch (Throwable t)
			{
			}
		}				
	}	
	
	/**
	 * Writes nothing to el unless PaidVersion is already true. When it is, it rebuilds the same
	 * device-ID hash that DeterminePaidVersion compares against and stores it with the key, so
	 * both methods must hash identically for the check to pass on the next Load.
	 */
	public static void SavePaidVersion(XMLElement el, Context ct)
	{
		// Only a paid version is stored
		if (PaidVersion)
		{						
			// Get IMEI			
			TelephonyManager tManager = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tManager.getDeviceId();	
			
			if (imei != null)
			{
				try 
				{			
					// Create MD5
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(imei.getBytes());
					byte [] arr = md.digest();
					char [] enc = Base64Coder.encode(arr);
					String smd5 = new String(enc);

					// Write paid version
					el.FindVariableZ("p", false, true).SetValue(smd5);
					el.FindVariableZ("pkey", false, true).SetValue(PayPalPaidKey);					
				}
				catch (Throwable t)
				{
				}
			}			
		}				
	}
	
	/**
	 * Marks the app as paid, records the key, and rewrites only the "paid" element of the settings
	 * file. Null arguments or a null storage root return without changing any state.
	 */
	public static void PaidCompleted(Context ct, String Key)
	{
		if (ct == null || Key == null)
			return;
		
		File externalStorage = Func.GetStorageRoot();
		if (externalStorage != null)
		{
			// On paid completed...
			PaidVersion = true;
			PayPalPaidKey = new String(Key);

			// Prepare XML file
			String fullFilename = String.format("%s/TurboGPS/t2s.xml", externalStorage.getAbsoluteFile());

			try
			{
				// Save
				XML xml = new XML(fullFilename);
				XMLElement el = xml.GetRootElement();
				XMLElement elpaid = el.FindElementZ("paid", false, true);
				// Only the paid section is refreshed here. The other groups are written back only
				// as parsed from fullFilename.
				SavePaidVersion(elpaid, ct);
				xml.Save(fullFilename);
				
				// Restart required
				Func.Message(ct, ct.getString(R.string.app_name), ct.getString(R.string.restart_required));
				Func.Msg(ct, ct.getString(R.string.restart_required));			
				Act_Preferences.RequireRestart = true;
			}
			catch (Throwable t)
			{
			}			
		}				
	}
		
	
	/**
	 * Opens the settings file, looks up each group element by name, and overwrites every persisted
	 * variable with the current field values. SavePaidVersion is called last, and xml.Save then
	 * writes the whole tree back to the same path.
	 */
	public static void Save(Context ct)
	{
		File externalStorage = Func.GetStorageRoot();
		if (externalStorage != null)
		{
			// Prepare XML file
			String fullFilename = String.format("%s/TurboGPS/t2s.xml", externalStorage.getAbsoluteFile());

			try
			{
				// Save
				XML xml = new XML(fullFilename);
				XMLElement el = xml.GetRootElement();
				
				XMLElement elLang = el.FindElementZ("lang", false, true);				
				XMLElement elgps = el.FindElementZ("gps", false, true);				
				XMLElement elappear = el.FindElementZ("appear", false, true);
				XMLElement elmaps = el.FindElementZ("maps", false, true);
				XMLElement elmisc = el.FindElementZ("misc", false, true);
				XMLElement eladv = el.FindElementZ("adv", false, true);
				XMLElement elgd = el.FindElementZ("gd", false, true);
				XMLElement elpaid = el.FindElementZ("paid", false, true);
				XMLElement eltrkprs = el.FindElementZ("trkprs", false, true);
				// Load looks up the same ten element names. A key renamed here must be renamed
				// there too, or the value falls back to whatever Load's parsing gives.
				XMLElement elwt = el.FindElementZ("wt", false, true);

				// Language
				elLang.FindVariableZ("idx", false, true).SetValue(String.format("%d", Settings.LanguageIndex));
				
				// GPS
				elgps.FindVariableZ("as", false, true).SetValue(String.format("%d", Settings.AutoStart));				
				elgps.FindVariableZ("pr", false, true).SetValue(Settings.Provider);
				elgps.FindVariableZ("mut", false, true).SetValue(String.format("%d", Settings.Gps_MinUpdateTime));
				elgps.FindVariableZ("mum", false, true).SetValue(String.format("%d", Settings.Gps_MinUpdateMeters));

				// Appearance
				elappear.FindVariableZ("day", false, true).SetValue(String.format("%d", Settings.FixedDayNightMode));
				elappear.FindVariableZ("xyz", false, true).SetValue(String.format("%d", Settings.XYZMode));
				elappear.FindVariableZ("utm", false, true).SetValue(String.format("%d", Settings.UTMMode));
				elappear.FindVariableZ("otm", false, true).SetValue(String.format("%d", Settings.OtherMode));
				elappear.FindVariableZ("speed", false, true).SetValue(String.format("%d", Settings.SpeedModeView));
				elappear.FindVariableZ("bearing", false, true).SetValue(String.format("%d", Settings.BearingView));
				elappear.FindVariableZ("ld", false, true).SetValue(String.format("%d", Settings.DistanceModeViewLong));
				elappear.FindVariableZ("sd", false, true).SetValue(String.format("%d", Settings.DistanceModeViewShort));
				elappear.FindVariableZ("bt", false, true).SetValue(String.format("%d", Settings.Name1Size));
				// Uses the key "st" under "appear". The driving-directions group reuses "st" under
				// "gd", and because they are separate elements they do not collide.
				elappear.FindVariableZ("st", false, true).SetValue(String.format("%d", Settings.Name2Size));
				elappear.FindVariableZ("light", false, true).SetValue(String.format("%d", Settings.KeepBacklightOn));
				
				// Maps
				elmaps.FindVariableZ("type", false, true).SetValue(String.format("%d", Settings.Maps_Source_Type));
				elmaps.FindVariableZ("gset", false, true).SetValue(String.format("%d", Settings.Maps_Source_GSubType));
				elmaps.FindVariableZ("oset", false, true).SetValue(String.format("%d", Settings.Maps_Source_OSubType));
				elmaps.FindVariableZ("tset", false, true).SetValue(String.format("%d", Settings.Maps_Source_TSubType));

				// Misc
				elmisc.FindVariableZ("click", false, true).SetValue(String.format("%d", Settings.Misc_NoClick));
				elmisc.FindVariableZ("nuic", false, true).SetValue(String.format("%d", Settings.Misc_NoUseInternalCompass));
				elmisc.FindVariableZ("vesp", false, true).SetValue(String.format("%d", Settings.Misc_ShowVerticalSpeed));
				// The NMEA server port is a field of Act_NmeaServer, yet it is stored in the misc
				// group. Load restores it there.
				elmisc.FindVariableZ("nmeaserverport", false, true).SetValue(String.format("%d", Act_NmeaServer.TCPPort));

				// Advanced
				eladv.FindVariableZ("src_xyz", false, true).SetValue(String.format("%d", Settings.Source_XYZ));
				eladv.FindVariableZ("src_spd", false, true).SetValue(String.format("%d", Settings.Source_HSpeed));
				eladv.FindVariableZ("src_bea", false, true).SetValue(String.format("%d", Settings.Source_Bearing));

				// Driving Directions
				elgd.FindVariableZ("lang", false, true).SetValue(new String(Settings.GD_Language));
				elgd.FindVariableZ("at", false, true).SetValue(String.format("%d", Settings.GD_AvoidTolls));
				elgd.FindVariableZ("ah", false, true).SetValue(String.format("%d", Settings.GD_AvoidHighways));
				elgd.FindVariableZ("sv", false, true).SetValue(String.format("%d", Settings.GD_StreetView));
				elgd.FindVariableZ("aw", false, true).SetValue(String.format("%d", Settings.GD_Walking));
				elgd.FindVariableZ("st", false, true).SetValue(String.format("%d", Settings.GD_SpeakFormat_NText));
				elgd.FindVariableZ("ss", false, true).SetValue(String.format("%d", Settings.GD_SpeakFormat_Speech));
				elgd.FindVariableZ("sb", false, true).SetValue(String.format("%d", Settings.GD_SpeakFormat_NBeep));				

				// Tracking, Pursuit
				eltrkprs.FindVariableZ("trk_url2", false, true).SetValue(new String(Act_Tracking.PostURL));
				eltrkprs.FindVariableZ("trk_sec", false, true).SetValue(String.valueOf(Act_Tracking.TrackingTimeSec));
				eltrkprs.FindVariableZ("prs_url", false, true).SetValue(new String(Act_Pursuit.PursuitURL));
				eltrkprs.FindVariableZ("prs_sec", false, true).SetValue(String.valueOf(Act_Pursuit.PursuitTimeSec));
				
				// Waypoints
				elwt.FindVariableZ("wypssorttype", false, true).SetValue(String.valueOf(Act_Waypoints.SortType));
				
				// Save paid version
				SavePaidVersion(elpaid, ct);
				
				// Save now
				xml.Save(fullFilename);
			}
			catch (Throwable t)
			{
			}
		}		
	}
	
	// Load preferences
	public static void Load(Context ct)
	{
		// Parses the settings file and copies every stored variable into the static fields,
		// starting with the paid check. When the file cannot be opened, the exception is caught
		// and no field changes, so all defaults remain.
		File externalStorage = Func.GetStorageRoot();
		if (externalStorage != null)
		{
			// Prepare XML file
			String fullFilename = String.format("%s/TurboGPS/t2s.xml", externalStorage.getAbsoluteFile());

			try
			{
				// Load
				FileInputStream fs = new FileInputStream(fullFilename);
				XML xml = new XML(fs);
				// The stream is closed before values are read from the already-built XML tree.
				fs.close();
				XMLElement el = xml.GetRootElement();
				
				XMLElement elLang = el.FindElementZ("lang", false, true);				
				XMLElement elgps = el.FindElementZ("gps", false, true);				
				XMLElement elappear = el.FindElementZ("appear", false, true);
				XMLElement elmaps = el.FindElementZ("maps", false, true);
				XMLElement elmisc = el.FindElementZ("misc", false, true);
				XMLElement elpaid = el.FindElementZ("paid", false, true);
				XMLElement eladv = el.FindElementZ("adv", false, true);
				XMLElement elgd = el.FindElementZ("gd", false, true);
				XMLElement eltrkprs = el.FindElementZ("trkprs", false, true);
				XMLElement elwt = el.FindElementZ("wt", false, true);
				
				// Determine paid version
				DeterminePaidVersion(elpaid, ct);
				
				// Load language
				LanguageIndex = Func.iv(elLang.FindVariableZ("idx", false, true).GetValue());
				if (LanguageIndex >= MAX_LANGUAGE)
					LanguageIndex= 0;
				
				// Load GPS
				AutoStart = Func.iv(elgps.FindVariableZ("as", false, true).GetValue());
				Provider = elgps.FindVariableZ("pr", false, true).GetValue();
				if (Provider.length() == 0)
					Provider = new String("Auto");
				Gps_MinUpdateTime = Func.iv(elgps.FindVariableZ("mut", false, true).GetValue());
				Gps_MinUpdateMeters = Func.iv(elgps.FindVariableZ("mum", false, true).GetValue());
				if (Gps_MinUpdateTime > 100)
					Gps_MinUpdateTime = 0;
				if (Gps_MinUpdateMeters > 100)
					Gps_MinUpdateMeters = 0;
				
				// Load appearance
				FixedDayNightMode = Func.iv(elappear.FindVariableZ("day", false, true).GetValue());
				XYZMode = Func.iv(elappear.FindVariableZ("xyz", false, true).GetValue());
				// Reads happen in a different order from Save, but values are matched by key name,
				// so order does not matter.
				SpeedModeView = Func.iv(elappear.FindVariableZ("speed", false, true).GetValue());
				UTMMode = Func.iv(elappear.FindVariableZ("utm", false, true).GetValue());
				OtherMode = Func.iv(elappear.FindVariableZ("otm", false, true).GetValue());
								
				BearingView = Func.iv(elappear.FindVariableZ("bearing", false, true).GetValue());
				DistanceModeViewLong = Func.iv(elappear.FindVariableZ("ld", false, true).GetValue());
				DistanceModeViewShort = Func.iv(elappear.FindVariableZ("sd", false, true).GetValue());
				Name1Size = Func.iv(elappear.FindVariableZ("bt", false, true).GetValue());
				Name2Size = Func.iv(elappear.FindVariableZ("st", false, true).GetValue());
				KeepBacklightOn = Func.iv(elappear.FindVariableZ("light", false, true).GetValue());
				
				// Load maps
				Maps_Source_Type = Func.iv(elmaps.FindVariableZ("type", false, true).GetValue());
				Maps_Source_GSubType = Func.iv(elmaps.FindVariableZ("gset", false, true).GetValue());
				Maps_Source_OSubType = Func.iv(elmaps.FindVariableZ("oset", false, true).GetValue());
				Maps_Source_TSubType = Func.iv(elmaps.FindVariableZ("tset", false, true).GetValue());

				// Load misc
				Misc_NoClick = Func.iv(elmisc.FindVariableZ("click", false, true).GetValue());
				Misc_NoUseInternalCompass = Func.iv(elmisc.FindVariableZ("nuic", false, true).GetValue());
				Misc_ShowVerticalSpeed = Func.iv(elmisc.FindVariableZ("vesp", false, true).GetValue());
				Act_NmeaServer.TCPPort = Func.iv(elmisc.FindVariableZ("nmeaserverport", false, true).GetValue());
				// A zero or negative stored port, as an empty variable may give, is replaced with
				// 7777.
				if (Act_NmeaServer.TCPPort <= 0)
					Act_NmeaServer.TCPPort = 7777;				
				
				// Load advanced
				Source_XYZ = Func.iv(eladv.FindVariableZ("src_xyz", false, true).GetValue());
				Source_HSpeed = Func.iv(eladv.FindVariableZ("src_spd", false, true).GetValue());
				Source_Bearing = Func.iv(eladv.FindVariableZ("src_bea", false, true).GetValue());

				// Load driving directions
				GD_Language = new String(elgd.FindVariableZ("lang", false, true).GetValue());
				// Only an exactly two-character code is kept. For example "" or "pt-BR" becomes
				// "en", so the field's initial "el" lasts only when Load never gets this far.
				if (GD_Language.length() != 2)
					GD_Language = new String("en");
				GD_AvoidTolls = Func.iv(elgd.FindVariableZ("at", false, true).GetValue());
				GD_AvoidHighways = Func.iv(elgd.FindVariableZ("ah", false, true).GetValue());
				// Unlike its neighbours, this one is read through VariableValue with "1" as the
				// second argument, which matches the field's initial value.
				GD_StreetView = Func.iv(elgd.VariableValue("sv", "1"));
				GD_Walking = Func.iv(elgd.FindVariableZ("aw", false, true).GetValue());
				GD_SpeakFormat_NText = Func.iv(elgd.FindVariableZ("st", false, true).GetValue());
				GD_SpeakFormat_NBeep = Func.iv(elgd.FindVariableZ("sb", false, true).GetValue());
				GD_SpeakFormat_Speech = Func.iv(elgd.FindVariableZ("ss", false, true).GetValue());

				// Tracking, Pursuit
				Act_Tracking.PostURL = eltrkprs.FindVariableZ("trk_url2", false, true).GetValue();
				Act_Tracking.TrackingTimeSec = Func.iv(eltrkprs.FindVariableZ("trk_sec", false, true).GetValue());
				// A zero or negative interval becomes 10 seconds, and the pursuit interval below
				// is clamped the same way.
				if (Act_Tracking.TrackingTimeSec <= 0)
					Act_Tracking.TrackingTimeSec = 10;
				Act_Pursuit.PursuitURL = eltrkprs.FindVariableZ("prs_url", false, true).GetValue();
				Act_Pursuit.PursuitTimeSec = Func.iv(eltrkprs.FindVariableZ("prs_sec", false, true).GetValue());
				if (Act_Pursuit.PursuitTimeSec <= 0)
					Act_Pursuit.PursuitTimeSec = 10;
				
				// Waypoints
				Act_Waypoints.SortType = Func.iv(elwt.FindVariableZ("wypssorttype", false, true).GetValue());
			}
			catch (Throwable t)
			{
			}
		}
	}	
}
