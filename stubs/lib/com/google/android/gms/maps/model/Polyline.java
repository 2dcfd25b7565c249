// Stand-in for Google Play Services' maps Polyline: a line kept by the stand-in GoogleMap until it
// is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final List<LatLng> points;
	private final Runnable onRemove;

	/** onRemove is the owning map's way to drop this line and redraw. */
	public Polyline(PolylineOptions o, Runnable onRemove) {
		points = new ArrayList<LatLng>(o.getPoints());
		this.onRemove = onRemove;
	}

	/**
	 * Returns the stored list itself, whereas the real getPoints gives a snapshot.
	 */
	public List<LatLng> getPoints() { return points; }

	public void remove() {
		if (onRemove != null) onRemove.run();
	}
}
