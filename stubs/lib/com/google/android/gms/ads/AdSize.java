// Stand-in for Google Play Services' ads AdSize: the banner size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	/** Full width, height by screen: no fixed size. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
