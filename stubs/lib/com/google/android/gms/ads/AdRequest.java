// Stand-in for Google Play Services' ads AdRequest: what an ad is asked with (location, test
// devices), and the error code a request that gets no ad reports.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_NO_FILL = 3;

	final Location location;
	final List<String> testDevices;

	private AdRequest(Builder b) {
		location = b.location;
		testDevices = new ArrayList<String>(b.testDevices);
	}

	public static class Builder {
		private Location location = null;
		private final List<String> testDevices = new ArrayList<String>();

		public Builder setLocation(Location l) { location = l; return this; }
		public Builder addTestDevice(String id) { testDevices.add(id); return this; }

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
