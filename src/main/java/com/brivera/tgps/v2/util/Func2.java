/*
 * Ad helpers: pausing a banner view, and loading an interstitial ad that is shown as soon as it
 * arrives.
 */
package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.view.View;

import com.brivera.tgps.v2.gps.GpsInformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Func2
{
  /**
   * Pauses the banner before Func.ReleaseAds removes it.
   */
  public static void PauseAd( View v )
  {
    ((AdView) v).pause();
  }

  /**
   * Loads a full-screen ad and shows it once loaded; a failed load shows the fail message. The
   * listener is Func.MyAdListener, so opening or closing it ends banner ads for the session as
   * with a banner.
   */
  public static void ShowFull( final Activity a )
  {
    final InterstitialAd ia = new InterstitialAd( a );
    ia.setAdUnitId( "ca-app-pub-0000000000000000/0000000000" );
    ia.setAdListener( new Func.MyAdListener( a )
    {
      public void onAdLoaded()
      {
        // show runs only on an ad that reports itself loaded.
        if ( ia.isLoaded() )
          ia.show();
      }

      public void onAdFailedToLoad( int errorCode )
      {
        Func.Fail( act );
      }
    } );
    AdRequest.Builder b = new AdRequest.Builder();
    // GpsInformation.Current.loc is null before any fix; the request then carries no location.
    if ( GpsInformation.Current.loc != null )
    {
      b.setLocation( GpsInformation.Current.loc );
    }
    // Requests made from the emulator receive test ads.
    b.addTestDevice( AdRequest.DEVICE_ID_EMULATOR );
    ia.loadAd( b.build() );
  }
}
