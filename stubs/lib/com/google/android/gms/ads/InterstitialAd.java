// Stand-in for Google Play Services' ads InterstitialAd (full-screen ad). An ad service is not
// rebuilt: no ad is ever served. Every load reports "no fill" to the listener, posted on the main
// thread, so isLoaded stays false and show has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener adListener = null;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored; loadAd without a unit ID does not throw here, as the real class does.
	 */
	public void setAdUnitId(String id) { }

	public void setAdListener(AdListener l) { adListener = l; }

	public void loadAd(AdRequest r) {
		AdView.NoFill(adListener);
	}

	/** No load ever succeeds. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows the loaded ad; there never is one. */
	public void show() {
	}
}
