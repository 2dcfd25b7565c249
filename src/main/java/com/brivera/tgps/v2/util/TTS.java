/*
 * Holds the text that a background speech loop reads, and starts, stops and checks the voice
 * engine. BeginSpeakingThreadX arms SpeakString and starts a TtsEngine, callers then put text in
 * SpeakString, and EndSpeakingX sets it to null so the loop shuts down. CheckDataX sends the voice
 * data check with request code 1, and ActivityResultX handles its result.
 */
package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.brivera.tgps.v2.acts.Act_AdvancedPreferences;

public class TTS
{
	 /**
	  * Loading the class here makes a platform without TextToSpeech fail on first use of TTS, with
	  * a RuntimeException.
	  */
	 static 
	 {
		try
		 {
			 Class.forName("android.speech.tts.TextToSpeech");
		 }
		catch (Exception e)
		 {
			 throw new RuntimeException(e);
		 }
	 }

	public static void	checkAvailable()
	{
	}
	
	/**
	 * Null stops the loop, the empty marker means nothing to say, and any other text is spoken on
	 * the next poll.
	 */
	public static	String		SpeakString	= null;
	public static	String		ESpeakString	= new String("");

	public static synchronized void		EndSpeakingX(Activity activity)
	{
		SpeakString = null;
	}
		
	public static void		BeginSpeakingThreadX(Activity activity)
	{
		// The loop's first poll would read null and shut the engine at once, so the empty marker
		// must be set before starting.
		SpeakString	= ESpeakString;

		(new TtsEngine(activity)).BeginSpeakingThread();
	}	
	
	public static void		CheckDataX(final Activity activity)
	{
		class DataChecker
		{
			public void CheckData(Activity activity)
			{				
				Intent checkIntent = new Intent();
		         checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		         activity.startActivityForResult(checkIntent, 1);
		    }
		}
		
		(new DataChecker()).CheckData(activity);
	}
	
	/**
	 * Marks TTS as available when the voice data check passed, otherwise
	 * asks the user to install the TTS data.
	 */
	public static void		ActivityResultX(final Activity activity, int requestCode, int resultCode, Intent data)
	{
		class ResultHandler
		{
			public void ActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
			{	
		             if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
		             {
		            	 Act_AdvancedPreferences.TTSExist = true;
		             } 
		             else 
		             {
		                 Intent installIntent = new Intent();
	
		                 installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	
		                 activity.startActivity(installIntent);
		             }
			 }
		}
		
		(new ResultHandler()).ActivityResult(activity,requestCode, resultCode, data);
	}
	
}
