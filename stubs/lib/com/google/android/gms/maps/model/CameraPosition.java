// Stand-in for Google Play Services' maps CameraPosition: where the camera looks (target, zoom,
// tilt, bearing), with its Builder.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		// Stored unchecked; the real class rejects a null target or a tilt outside 0 to 90.
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static class Builder {
		private LatLng target = new LatLng(0, 0);
		private float zoom, tilt, bearing;

		public Builder target(LatLng t) { target = t; return this; }
		public Builder zoom(float z) { zoom = z; return this; }
		public Builder tilt(float t) { tilt = t; return this; }
		public Builder bearing(float b) { bearing = b; return this; }

		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt, bearing);
		}
	}
}
