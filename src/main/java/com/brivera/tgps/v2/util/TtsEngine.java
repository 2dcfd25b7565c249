/*
 * Creates a TextToSpeech engine and, once it reports success, runs a thread that speaks
 * TTS.SpeakString. The thread picks the app locale or the device default, and falls back to US
 * English. Each second it speaks the current text and resets it to the empty marker. A null value
 * stops and shuts down the engine.
 */
package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

class TtsEngine implements TextToSpeech.OnInitListener
{
	Activity 	activity 	= null;
	
	TextToSpeech 	tts		= null;

	public	TtsEngine(Activity act)
	{
		activity=act;
	}
	
	public	void	BeginSpeakingThread()
	{		
		try
		{
			// If creating the engine throws, the error is swallowed and onInit never starts the
			// loop.
			tts = new TextToSpeech(activity,this);
		}
		catch(Throwable T)
		{
		}
	}
    // Implements TextToSpeech.OnInitListener.
    public void onInit(int status) {
      // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
      if (status == TextToSpeech.SUCCESS)
       {
    	    // The loop starts only on SUCCESS. On ERROR, nothing is ever spoken.
    	    Runnable R = new SpeechLoop(this,activity);

    	    Thread T=new Thread(R);

    	    T.start();
       }
    }
    
    class SpeechLoop implements Runnable
    {
    	final	TtsEngine engine;
    	
    	Activity		activity	= null;
    	
    	public	SpeechLoop(TtsEngine e,Activity act)
    	{
    		engine=e;
    		
    		activity=act;
    	}

		public void run()
		{
			try
			 {
				Locale locale = Func.AppLocale;
				
				if(locale == null)
					locale = Locale.getDefault();
				
				int supported = engine.tts.isLanguageAvailable(locale); 
			             
				if (supported==TextToSpeech.LANG_COUNTRY_AVAILABLE || supported==TextToSpeech.LANG_AVAILABLE || supported==TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) 
		        	{
					engine.tts.setLanguage(locale);
				}
			 	else
					engine.tts.setLanguage(Locale.US);
			
				// A rate of 0.6 is below the normal 1.0, so speech is slower.
				engine.tts.setSpeechRate(0.6f);

				// Poll once a second; a null SpeakString stops the engine
				while(true)
				 {
					try	{Thread.sleep(1000);}catch(Throwable T){}
					
					if(TTS.SpeakString == null)
					 {
						engine.tts.stop();
						
						engine.tts.shutdown();
			    			
						engine.tts=null;
						
						return;
					 }
					
					if(TTS.SpeakString.length() == 0)
						continue;

					try
					 {
						String said = TTS.SpeakString;
						String save = new String(said);

						// QUEUE_FLUSH drops any speech still playing, so the newest text replaces
						// older text.
						engine.tts.speak(save,TextToSpeech.QUEUE_FLUSH,null);
						
						// Reset only what was spoken, so a stop request (null) set meanwhile stays.
						synchronized(TTS.class)
						 {
							// Comparing references means that text assigned during speech is kept
							// for the next poll, even if it has the same words.
							if(TTS.SpeakString == said)
								TTS.SpeakString = TTS.ESpeakString;
						 }
					 }
					catch(Throwable T)
					 {
					 }
				 }
			 }
			catch(Throwable T)
			 {
			 }
		}
    };
}
