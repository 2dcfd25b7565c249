// Stand-in for Google Play Services' ads AdRequest: its builder, and the error code a request that
// gets no ad reports.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		/**
		 * Both setters drop their argument, whereas the real builder keeps it in the request.
		 */
		public Builder setLocation(Location l) { return this; }
		public Builder addTestDevice(String id) { return this; }

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
