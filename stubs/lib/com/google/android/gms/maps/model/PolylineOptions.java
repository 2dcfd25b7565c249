// Stand-in for Google Play Services' maps PolylineOptions: the points of a polyline to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng p) {
		points.add(p);
		return this;
	}

	public List<LatLng> getPoints() { return points; }
}
